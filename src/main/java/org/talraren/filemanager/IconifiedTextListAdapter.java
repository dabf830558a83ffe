package org.talraren.filemanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for file rows. Checkboxes show only while enabled, and on folders only while
 * folder selection is enabled too.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
    private Context mContext;
    private List<IconifiedText> mItems = new ArrayList<IconifiedText>();
    private boolean mCheckBoxEnabled = false;
    private boolean mFolderSelectEnabled = true;

    public IconifiedTextListAdapter(Context context) {
        mContext = context;
    }

    /**
     * The list is kept as given, not copied. The filter flag of the list view is not used.
     */
    public void setListItems(List<IconifiedText> items, boolean filter) {
        mItems = items;
    }

    public void enableCheckBox(boolean enable) {
        mCheckBoxEnabled = enable;
    }

    public void enableFolderSelect(boolean enable) {
        mFolderSelectEnabled = enable;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconifiedTextView view;
        IconifiedText item = mItems.get(position);
        if (convertView instanceof IconifiedTextView) {
            view = (IconifiedTextView) convertView;
            view.setPosition(position);
        } else {
            view = new IconifiedTextView(mContext, item, position);
        }
        view.setText(item.getText());
        view.setInfo(item.getInfo());
        view.setTime(item.getTime());
        view.setIcon(item.getIcon());
        boolean showCheckBox = mCheckBoxEnabled && (mFolderSelectEnabled || !item.isDirectory());
        view.showCheckBox(showCheckBox ? View.VISIBLE : View.GONE);
        // Taps reach the list, which keeps the selection; the box only shows it.
        view.setCheckBoxClickable(false);
        view.setChecked(item.isSelected());
        view.showActionPopupMenu(View.GONE);
        view.showSubImg(false);
        return view;
    }
}
