/*
 * Renders a list of JSON items by their "term" string, with a letter header above the first row of
 * each run of terms that share a first letter. getView chooses the header by comparing a row's
 * first letter with the previous row's, so headers mark whole groups only when the list is ordered
 * by first letter. As a SectionIndexer it offers the letters a to z for fast scrolling and maps a
 * letter to the first item whose term starts with it. Rows reuse recycled views through a
 * ViewHolder kept in the view's tag.
 */
package org.quaravia.pfff.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import org.quaravia.pfff.R;
import org.json.JSONObject;

public class BrowseListAdapter extends ArrayAdapter<JSONObject> implements SectionIndexer {

    /**
     * Section index i is the letter at index i of this string, so getSections and
     * getPositionForSection must agree on it.
     */
    private static String sections = "abcdefghijklmnopqrstuvwxyz";

    private ArrayList<JSONObject> allItems;
    private LayoutInflater inflater;
    private int viewResourceId;

    public BrowseListAdapter(Context context, int viewResourceId, ArrayList<JSONObject> items) {
        super(context, viewResourceId, items);

        // Keeps the list handed to the superclass so getView and getPositionForSection can read it
        // directly.
        allItems = items;
        inflater = LayoutInflater.from(context);
        this.viewResourceId = viewResourceId;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        JSONObject item;

        if (convertView == null) {
            convertView = inflater.inflate(viewResourceId, parent, false);
            holder = new ViewHolder();
            holder.commonName = convertView.findViewById(R.id.browse_common);
            holder.section = convertView.findViewById(R.id.section);
            holder.sectionText = convertView.findViewById(R.id.section_text);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        item = getItemByPosition(position);

        if (item != null) {
            String term = item.optString("term");
            
            if (term != null && term.length() != 0) {
                // Letters are compared in upper case, so "apple" and "Avocado" fall under one
                // header.
                char firstChar = term.toUpperCase().charAt(0);

                // set or hide sections
                if (position == 0) {
                    setSection(holder, term);
                } else {
                    // A recycled view may still show a header from an earlier row, so every branch
                    // below either sets the header or hides it.
                    String preTerm = allItems.get(position - 1).optString("term");

                    if (preTerm != null && preTerm.length() != 0) {
                        char preFirstChar = preTerm.toUpperCase().charAt(0);

                        if (firstChar != preFirstChar) {
                            setSection(holder, term);
                        } else {
                            holder.section.setVisibility(View.GONE);
                        }
                    } else {
                        // After an empty term the row starts its letter, as the first row does.
                        setSection(holder, term);
                    }
                }

                holder.commonName.setText(term);
            } else {
                // An empty term shows as an empty row without a header.
                holder.commonName.setText(term);
                holder.section.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private void setSection(ViewHolder holder, String label) {
        // The header shows the upper-cased first character, e.g. "banana" shows "B".
        holder.sectionText.setText(label.substring(0,1).toUpperCase());
        holder.section.setVisibility(View.VISIBLE);
    }

    @Override
    public Object[] getSections() {
        String[] sectionsArr = new String[sections.length()];

        for (int i = 0; i < sections.length(); i++)
          sectionsArr[i] = "" + sections.charAt(i);

        return sectionsArr;
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < allItems.size(); i++) {
            String t = allItems.get(i).optString("term");

            // Terms are matched by their lower-cased first character; for section 1 ('b'), the
            // first term starting with b or B is returned.
            if (t != null && t.length() > 0 && t.toLowerCase().charAt(0) == sections.charAt(section)) {
                return i;
            }
        }

        // With no match the scroller jumps to the top.
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position reports section 0.
        return 0;
    }

    private static class ViewHolder {
        public TextView commonName;
        public LinearLayout section;
        public TextView sectionText;
    }

    private JSONObject getItemByPosition(int position) {
        return allItems.get(position);
    }
}
