/*
 * Hosts the search results in one child fragment, chosen from the page's menu type and the current
 * display mode. `init` picks a starting mode and builds the child, unless a child has already
 * reported focus through `notifyFragmentOnFocus`. Menu types 4 to 8 with no album content get an
 * album list, and menu 3 gets a folder view. Any other case gets a timeline (mode 2) or a
 * grid/list view (modes 0 and 1). The view-mode dialog writes the chosen mode to the global
 * `Constants.DISPLAY_MODE`. Each child swap replaces the content frame and adds a child back-stack
 * entry.
 */
package com.zendavel.qphoto.search;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.fragment.QphotoSwtichFileTypePageFragment;
import com.zendavel.qphoto.fragment.album.QphotoAlbumListFragment;
import com.zendavel.qphoto.fragment.folderview.QphotoFolderViewFragment;
import com.zendavel.qphoto.fragment.gridlist.QphotoGridListFragment;
import com.zendavel.qphoto.fragment.timelineview.QphotoTimelineViewFragment;
import com.zendavel.qphoto.mainpage.QphotoPageFragmentGetFocusNotifyInterface;
import com.zendavel.qphoto.uicomponent.ViewModeAdapter;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;

public class QphotoSearchResultParent extends QphotoBaseFragment implements QphotoPageFragmentGetFocusNotifyInterface {
    /**
     * Set only by `notifyFragmentOnFocus`. While it is non-null, `init` does not rebuild the
     * child.
     */
    private Fragment mMainContent = null;
    public static final String SEARCH_CHILD_FRAGMENT_TAG="search_result_child";

    /**
     * 0 and 1 go to the grid/list fragment as its mode, and 2 selects the timeline.
     * `createViewModeFragment` builds nothing for 3.
     */
    int displayMode=0;
    public static QphotoSearchResultParent newInstance(PSPageWrapperEntry allPhotoInfo){
        QphotoSearchResultParent allPhotoFrag=new QphotoSearchResultParent();
        Bundle data=new Bundle();
        // Stores the given entry under the "page_content" key.
        data.putParcelable("page_content", allPhotoInfo);
        allPhotoFrag.setArguments(data);
        return allPhotoFrag;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the global `IN_ACTION_MODE` flag to 0 when the view is destroyed.
        Constants.IN_ACTION_MODE = 0;
    }

    @Override
    public void notifyFragmentOnFocus(QphotoBaseFragment currentFragment) {
        mMainContent=currentFragment;
        Log.i("hk0615","Search Result Current focus fragment :"+currentFragment);
    }

    @Override
    protected boolean init(ViewGroup container) {
        if(!super.init(container)){
            return false;
        }

        // Without page info, `displayMode` keeps its default of 0.
        if (getCurrentPageInfo() != null) {
            // Menu type 11 always starts in display mode 1. Other menus start in the global
            // Constants.DISPLAY_MODE, or in the timeline (2) when that is the folder mode 3, which
            // createViewModeFragment does not build.
            if (mPageInfo.getMenuType() == 11) {
                displayMode = 1;
            } else {
                displayMode = Constants.DISPLAY_MODE == 3 ? 2 : Constants.DISPLAY_MODE;
            }
        }

        if(mMainContent==null){
            displaySearchResult();
        }

        return true;
    }

    @Override
    protected void deinit() {
    }

    /**
     * Sets the mode and rebuilds the child. For mode 3, no fragment is created and `switchContent`
     * leaves the current child in place.
     */
    public void setSearchContentViewStyle(int mode){
        displayMode = mode;
        switchContent(createViewModeFragment());
    }

    public void createViewModeDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.widget_view_mode, null);
        int type = getCurrentPageInfo().getMenuType();
        // False only for menu types 7 and 8; passed to `ViewModeAdapter`.
        boolean isClose = type != 7 && type != 8;
        ViewModeAdapter viewAdapter = new ViewModeAdapter(getActivity(), false, isClose);

        ListView mListView = (ListView) contentView.findViewById(R.id.listItem);
        mListView.setAdapter(viewAdapter);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.view_mode_menu);
        dialogBuilder.setView(contentView);
        final AlertDialog newAlbugmDialog = dialogBuilder.create();
        newAlbugmDialog.setCanceledOnTouchOutside(true);
        newAlbugmDialog.show();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // map the list position to a display mode
                if(position==0){//timeline
                    displayMode = 2;
                }else if(position==1){
                    displayMode = 0;
                }else if(position==2){
                    displayMode = 1;
                }else if(position==3){
                    displayMode = 3;
                }
                // Saved globally, so later result screens start in this mode.
                Constants.DISPLAY_MODE=displayMode;

                // Switching between 0 and 1 while a grid/list child is shown happens in place with
                // no new transaction. Any other choice rebuilds the child through
                // `displaySearchResult`.
                if(mMainContent instanceof QphotoGridListFragment && (displayMode==0 || displayMode==1)){
                    ((QphotoGridListFragment)mMainContent).changeDisplayMode(displayMode);
                }else{
                    displaySearchResult();
                }

                // Closed only after the new mode has been applied.
                newAlbugmDialog.dismiss();
            }
        });
    }

    /**
     * Album-type menus show the album list until an album is chosen, that is, until
     * `getAlbumContent` is non-null. After that, they use the view-mode fragment like other menus.
     */
    protected void displaySearchResult(){
        Fragment fragment=null;
        int menuType=mPageInfo.getMenuType();
        if(menuType==4||
                menuType==5||
                menuType==6||
                menuType==7||
                menuType==8){
            if(mPageInfo.getAlbumContent()==null){
                fragment=QphotoAlbumListFragment.newInstance(mPageInfo);
            }else{
                fragment=createViewModeFragment();
            }
        }else if(menuType==3){
                fragment=QphotoFolderViewFragment.newInstance(mPageInfo);
        }else{
            fragment=createViewModeFragment();
        }

        switchContent(fragment);
    }

    public void switchContent(Fragment fragment) {
        if (fragment == null) return;
        // Every swap replaces the frame under `SEARCH_CHILD_FRAGMENT_TAG` and adds an entry to the
        // child back stack.
        getChildFragmentManager().beginTransaction().replace(R.id.search_content_frame, fragment,SEARCH_CHILD_FRAGMENT_TAG).addToBackStack(null).commit();
    }

    private Fragment createViewModeFragment(){
        // A null result makes `switchContent` do nothing.
        if (mPageInfo == null) return null;

        QphotoSwtichFileTypePageFragment viewFragment = null;
        // The mode is written into `mPageInfo` before the child is created from it.
        mPageInfo.setDisplayMode(displayMode);
        if (displayMode == 2) {
            viewFragment = QphotoTimelineViewFragment.newInstance(mPageInfo);
        } else if (displayMode == 0 || displayMode == 1) {
            viewFragment = QphotoGridListFragment.newInstance(mPageInfo, displayMode);
        }

        return viewFragment;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // This fragment has no menu items of its own, so no item is handled.
        return false;
    }

    @Override
    public boolean processBackPressed() {
        // Back presses are not handled by this container.
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public String getActionBarTitleString() {
        // No title or subtitle is supplied by this container.
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_search_result_container;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }
}
