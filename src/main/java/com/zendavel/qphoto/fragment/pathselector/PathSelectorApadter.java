/*
 * Feeds a ListView with the folders of the current level, optionally headed by a ".." entry for
 * going up one level. setFolderList replaces the rows and loads the two icons from resources on
 * first use. getView inflates a row or recycles one, then shows the return icon for the ".." entry
 * and the folder icon for every other row.
 */
package com.zendavel.qphoto.fragment.pathselector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qphoto.R;

import java.util.ArrayList;

public class PathSelectorApadter extends BaseAdapter {
    Context mContext = null;
    Drawable mFolderDrawable = null;
    Drawable mReturnDrawable = null;
    /**
     * Rows currently shown; setFolderList copies the caller's entries into this list rather than
     * keeping the caller's list.
     */
    ArrayList<PathContainer> mCurrentFolderList = new ArrayList<PathContainer>();
    /**
     * Marker real path for the ".." row; getView matches it by reference, which works because that
     * row is built from this same constant.
     */
    static final String BACK_TO_UP_LEVEL = "PathSelectAdapter-back-to-upper-level" ;
    public PathSelectorApadter(Context mContext) {
        super();
        this.mContext = mContext;
    }

    public void setFolderList(ArrayList<PathContainer> folderList , boolean showBackEntry) {
        mCurrentFolderList.clear();

        // When true, the ".." row takes position 0 and every folder shifts down by one, which the
        // fragment's click handler accounts for.
        if (showBackEntry) {
            mCurrentFolderList.add(new PathContainer( ".." , BACK_TO_UP_LEVEL ));
        }

        mCurrentFolderList.addAll(folderList);
        // Icons are read only once; without a Context they stay null and rows show no image.
        if (mFolderDrawable == null) {
            if (mContext != null) {
                mFolderDrawable = mContext.getResources().getDrawable(R.drawable.ic_folder_r);
                mReturnDrawable = mContext.getResources().getDrawable(R.drawable.ico_undo);
            }
        }
    }

    @Override
    public int getCount() {
        return mCurrentFolderList.size();
    }

    @Override
    public Object getItem(int position) {
        if (mCurrentFolderList.size() > 0) {
            return mCurrentFolderList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        folderItemViewHodler mHodler;
        PathContainer mFolder = (PathContainer) getItem(position);
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.hd_folder_listview_item, null);
            mHodler = new folderItemViewHodler();
            mHodler.mfolderImage = (ImageView) convertView.findViewById(R.id.listImage);
            mHodler.mfolderImage.setImageDrawable(mFolderDrawable);
            mHodler.mFolderName = (TextView) convertView.findViewById(R.id.ItemTitle);
            mHodler.mFolderName.setSelected(true);
            convertView.setTag(mHodler);
        }

        // Reading the holder back after the branch covers both new and recycled rows.
        mHodler = (folderItemViewHodler) convertView.getTag();

        if (mFolder.realPath == BACK_TO_UP_LEVEL) {
            mHodler.mfolderImage.setImageDrawable(mReturnDrawable);
        } else {
            mHodler.mfolderImage.setImageDrawable(mFolderDrawable);
        }
        mHodler.mFolderName.setText(mFolder.displayPath);
        return convertView;
    }

    class folderItemViewHodler {
        public ImageView mfolderImage = null;
        public TextView mFolderName = null;
    }
}
