/*
 * Supplies the entries of a view-mode chooser, each an icon and a label, built once in the
 * constructor. Timeline and folder entries appear only when their flags are set, followed always
 * by grid and list. Labels come from a string resource array by fixed index, and getView binds
 * each position to the matching icon and label.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;

import java.util.ArrayList;
import java.util.List;

public class ViewModeAdapter extends BaseAdapter {
	private static final String TAG = "ImageAdapter";
	private Context mContext;
	private boolean mHasFolderView = true;
	private boolean mHasTimelineView = true;
	/**
	 * These two lists run in parallel, so index i in one matches index i in the other, and
	 * getCount uses the icon list's size.
	 */
	final List<Integer> iconList = new ArrayList<Integer>();
	final List<String> textList = new ArrayList<String>();
		
	public ViewModeAdapter(Context context,boolean hasFolderView,boolean hasTimelineView) {
		mContext = context;
		mHasFolderView = hasFolderView;
		mHasTimelineView = hasTimelineView;
		// The array must have at least five entries, because index 4 is read when the folder view
		// is present. Index 3 is not read here.
		String item[] = mContext.getResources().getStringArray(R.array.view_mode_items);

		// Resulting order: with both flags set, timeline, folder, grid, list gives a count of 4;
		// with neither set, grid, list gives a count of 2.
		if (hasTimelineView) {
			textList.add(item[0]);
			iconList.add(R.drawable.btn_timeline_viewmode_effect);
		}

		if (hasFolderView){
			textList.add(item[4]);
			iconList.add(R.drawable.btn_folder_viewmode_effect);
		}

		textList.add(item[1]);
		textList.add(item[2]);
		
		iconList.add(R.drawable.btn_grid_viewmode_effect);
		iconList.add(R.drawable.btn_list_viewmode_effect);
		
	
	}
	
	@Override
	public int getCount() {
        return iconList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	static class ViewHolder{
		ImageView imgMenu = null;
		TextView txtIcon = null;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder ;
        // The row is inflated and its views found only once; the holder in the tag lets recycled
        // views skip the lookups.
        if (convertView == null) {          
        	convertView = View.inflate( mContext, R.layout.widget_view_mode_content, null);
        	
        	holder = new ViewHolder();
        	
        	LinearLayout relaGrid = (LinearLayout) convertView.findViewById(R.id.relaGrid);        	
        	holder.imgMenu = (ImageView)relaGrid.findViewById(R.id.chooseImage);   
        	// setPadding takes pixels, so this is 8 px whatever the screen density.
        	holder.imgMenu.setPadding(8, 8, 8, 8); 
        	holder.txtIcon = (TextView)relaGrid.findViewById(R.id.chooseText);
        	convertView.setTag(holder);
            
        } else{
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Both icon and text are set on every call because a recycled view still shows its
        // previous position's content.
        holder.imgMenu.setImageResource(this.iconList.get(position));
        holder.txtIcon.setText(this.textList.get(position));  
        
        return convertView;
	}

}
