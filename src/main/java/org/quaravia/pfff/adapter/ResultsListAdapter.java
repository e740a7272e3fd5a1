/*
 * Binds a list of Factsheet items to list rows, each showing an HTML-rendered title and an
 * optional thumbnail. Each row view is inflated once, and its child views are cached in a
 * ViewHolder kept as the view's tag, so recycled rows skip the lookups. The thumbnail is the first
 * image of the factsheet, loaded by URL through the shared ImageLoader.
 */
package org.quaravia.pfff.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.quaravia.pfff.R;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.model.Factsheet;
import org.quaravia.pfff.model.FactsheetImage;

public class ResultsListAdapter extends ArrayAdapter<Factsheet> {
	private LayoutInflater inflater;
	/**
	 * The same list reference given to the superclass; getItemByPosition reads rows straight from
	 * it.
	 */
	private ArrayList<Factsheet> allItems;
	private int viewResourceId;
	private DataHelper dh;
	
	/**
	 * Caches the two child views of a row so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {
		public TextView title;
		public ImageView thumbnail;
	}
	
	public ResultsListAdapter(Context context, int viewResourceId, ArrayList<Factsheet> items) {
		super(context, viewResourceId, items);
		
		this.allItems = items;
		this.inflater = LayoutInflater.from(context);
		this.viewResourceId = viewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null) {
			// Passing false for attachToRoot leaves attaching the row to the list view itself;
			// parent still supplies the layout params.
			convertView = this.inflater.inflate(this.viewResourceId, parent, false);
			
			holder = new ViewHolder();
			
			holder.title = convertView.findViewById(R.id.entry_title);
			holder.thumbnail = convertView.findViewById(R.id.entry_thumbnail);
			
			convertView.setTag(holder);
			
		} else {
			// A recycled row always carries the holder set when it was inflated, so the cast
			// holds.
			holder = (ViewHolder) convertView.getTag();
		}
		
		Factsheet item = this.getItemByPosition(position);
		
		if(item != null) {
			// Titles may carry markup, so they are rendered from HTML rather than shown as raw
			// text.
			holder.title.setText(Html.fromHtml(item.title));
			
			List<FactsheetImage> allImages = item.getAllImages();
			if(allImages != null && allImages.size() > 0) {
				FactsheetImage firstImage = allImages.get(0);
				
				// The country's base URL and the filename are joined as-is, with no separator
				// added between them.
				String uri = item.country.factsheetImageBaseURL + firstImage.filename;
				ImageLoader il = ImageLoader.getInstance();
				
				il.displayImage(uri, holder.thumbnail);
				// Needed because this row may have been hidden while it showed a factsheet with no
				// images.
				holder.thumbnail.setVisibility(View.VISIBLE);
			} else {
				// A recycled row may still show the thumbnail of the factsheet it showed before.
				holder.thumbnail.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	public void setDataHelper(DataHelper dataHelper) {
		this.dh = dataHelper;
	}
	
	/**
	 * ArrayList.get throws IndexOutOfBoundsException for a position outside the list.
	 */
	private Factsheet getItemByPosition(int position) {
		return this.allItems.get(position);
	}

}
