package org.quaravia.pfff.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A section's action button, such as share by SMS.
 */
public class ActionButton extends Button {

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
