package org.quaravia.pfff.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A country pack's download button; its main text tells whether the pack is downloading.
 */
public class DownloadButton extends Button {

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMainText(String text) {
        setText(text);
    }
}
