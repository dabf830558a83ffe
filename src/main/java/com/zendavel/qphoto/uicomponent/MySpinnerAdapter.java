/*
 * Supplies spinner views from a string array. The closed spinner shows a fixed main title above
 * the subtitle at the selected position, while the open dropdown lists the subtitles alone. Both
 * view methods inflate a layout once, keep its text views in a tag holder and rebind the text on
 * reuse. The constructor's array is both the ArrayAdapter data and mSubTitleList, so positions
 * index the same entries.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Constants;

public class MySpinnerAdapter extends ArrayAdapter<String> {
    private int PORTRAIT_TYPE_LAYOUT = 0;
    private int LANDSCAPE_TYPE_LAYOUT = 1;
    /**
     * Same array passed to the ArrayAdapter, so every adapter position is a valid index here.
     */
    private String[] mSubTitleList;
    private String mMainTitle;
    private Context mContext;

    public MySpinnerAdapter(Context context, int textViewResourceId, String[] objects, String MainTitle) {
        super(context, textViewResourceId, objects);
        mSubTitleList = objects;
        mMainTitle = MainTitle;
        mContext = context;
    }

    /**
     * The closed spinner view is built by getCustomView rather than by the ArrayAdapter default
     * layout.
     */
    public View getView( int position, View convertView, ViewGroup parent) {
        return  getCustomView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        if(Constants.SCREEN_DISPLAY_MODE == "LANDSCAPE")
            return LANDSCAPE_TYPE_LAYOUT;
        else
            return PORTRAIT_TYPE_LAYOUT;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
    /**
     * New rows inflate customspinner_item with no parent. A recycled view's holder is reused and
     * both texts are reset, the main text always to mMainTitle.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        getItemViewType(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.customspinner_item, null);
            viewHolder= new ViewHolder();
            viewHolder.txtMain = (TextView)convertView.findViewById(R.id.TextViewMain);
            viewHolder.txtSub = (TextView)convertView.findViewById(R.id.TextViewSub);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.txtMain.setText(mMainTitle);
        viewHolder.txtSub.setText(mSubTitleList[position]);

        return convertView;
    }

    /**
     * Dropdown rows inflate spinner_item against parent without attaching and show only the
     * subtitle for position.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropDownViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            viewHolder= new DropDownViewHolder();
            viewHolder.mTitle = (TextView) convertView.findViewById(R.id.TextView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (DropDownViewHolder)convertView.getTag();
        }
        viewHolder.mTitle.setText(mSubTitleList[position]);

        return convertView;
    }

    class ViewHolder {
        TextView txtMain;
        TextView txtSub;
    }


    public class DropDownViewHolder{
        TextView mTitle;
    }
}
