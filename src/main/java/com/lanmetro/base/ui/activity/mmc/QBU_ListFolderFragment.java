/*
 * Shows the shared folders as a list with a tick on each row and reports the ticked ones. init
 * builds an adapter whose tick icon comes from mSelectedPaths, wires row taps and the add and done
 * buttons, and then asks the subclass to load the list. Ticks are kept as a set of paths apart
 * from the folder list, so a reload of shareFolderList keeps the ticks of any paths that are still
 * in it. The done button collects the folders whose path is ticked and hands them to
 * setMMCContent; deinit calls cancel.
 */
package com.lanmetro.base.ui.activity.mmc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the NAS's shared folders to tick the ones that hold the photos. The subclass loads the
 * list into shareFolderList off the main thread and then sends mUpdateListHandler any message; it
 * stores the ticked folders and then sends mclosePageHandler 1 (done, the page closes with
 * RESULT_OK) or 0 (failed, the page stays). The add button opens the subclass's create-folder
 * page, and the list is loaded again when that page returns RESULT_OK.
 */
public abstract class QBU_ListFolderFragment extends QBU_BaseFragment {

    /** A shared folder: its name and the path that the NAS takes as a photo source. */
    public static class ShareFolder {
        public String name;
        public String path;

        public ShareFolder(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    /**
     * Filled by the subclass and read both by the update handler and by the done button; the
     * adapter shows it only after mUpdateListHandler receives a message.
     */
    protected ArrayList<ShareFolder> shareFolderList = new ArrayList<>();
    /**
     * Ticks are identified by path, not by position; the set keeps each path only once.
     */
    private final Set<String> mSelectedPaths = new LinkedHashSet<>();
    private ArrayAdapter<ShareFolder> mAdapter = null;

    /**
     * The message content is not read; any message refills the adapter with the current contents
     * of shareFolderList, and before init, while mAdapter is null, it is ignored.
     */
    protected Handler mUpdateListHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(new ArrayList<>(shareFolderList));
        }
        return true;
    });

    /**
     * Both result codes are handled on the main thread; if the fragment is no longer attached to
     * an activity, the message is simply consumed, and any value of what other than 1 only shows a
     * toast.
     */
    protected Handler mclosePageHandler = new Handler(Looper.getMainLooper(), msg -> {
        Activity activity = getActivity();
        if (activity == null) {
            return true;
        }
        if (msg.what == 1) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.qbu_content_folder_failed, Toast.LENGTH_SHORT).show();
        }
        return true;
    });

    protected abstract boolean getShareFolderList();

    protected abstract boolean setMMCContent(List<ShareFolder> list);

    protected abstract boolean gotoCreateShareFolderPage();

    protected abstract Drawable getFABBgDrawable();

    protected abstract int getAppSelectNormalIcon();

    protected abstract int getAppSelectedIcon();

    protected abstract void cancel();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_list_folder;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        ListView listView = rootView.findViewById(R.id.qbu_folder_list);
        // ArrayAdapter fills the qbu_folder_name text of each qbu_list_folder_item row; getView
        // then sets the name itself and picks the tick icon by whether the folder's path is in
        // mSelectedPaths.
        mAdapter = new ArrayAdapter<ShareFolder>(rootView.getContext(), R.layout.qbu_list_folder_item, R.id.qbu_folder_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ShareFolder folder = getItem(position);
                ((TextView) row.findViewById(R.id.qbu_folder_name)).setText(folder.name);
                ((ImageView) row.findViewById(R.id.qbu_folder_select)).setImageResource(
                        mSelectedPaths.contains(folder.path) ? getAppSelectedIcon() : getAppSelectNormalIcon());
                return row;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String path = mAdapter.getItem(position).path;
            // Toggles the tick: remove returns false only when the path was not ticked, and only
            // then is the path added, so two taps on a row leave it unticked.
            if (!mSelectedPaths.remove(path)) {
                mSelectedPaths.add(path);
            }
            // Redraws the rows so their tick icons match the set.
            mAdapter.notifyDataSetChanged();
        });
        View addButton = rootView.findViewById(R.id.qbu_folder_add);
        addButton.setBackground(getFABBgDrawable());
        // The list is reloaded through onActivityResult when the create page comes back with
        // RESULT_OK.
        addButton.setOnClickListener(v -> gotoCreateShareFolderPage());
        rootView.findViewById(R.id.qbu_folder_done).setOnClickListener(v -> {
            List<ShareFolder> selected = new ArrayList<>();
            // Walks shareFolderList rather than the set, so the result follows list order and
            // leaves out ticked paths that are not in the current list; with nothing ticked, an
            // empty list is passed.
            for (ShareFolder folder : shareFolderList) {
                if (mSelectedPaths.contains(folder.path)) {
                    selected.add(folder);
                }
            }
            setMMCContent(selected);
        });
        // The list is loaded each time init runs.
        getShareFolderList();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is handled the same way; only RESULT_OK reloads, so a cancelled
        // create page leaves the list as it was.
        if (resultCode == Activity.RESULT_OK) {
            getShareFolderList();
        }
    }

    @Override
    protected void deinit() {
        // Lets the subclass stop its work when the list's views are destroyed.
        cancel();
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_content_folder_title);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }
}
