/*
 * Builds the advanced photo search screen: a list of search conditions, each edited through a
 * dialog item class, which `getFilterString` turns into one filter string when the search action
 * runs. The main page activity is then asked to show the results. Tag and camera conditions need
 * lists from the photo station first. Clicking either one starts a background fetch through
 * `prepareDataList`, which shows and removes the waiting dialog through `mLoadingProgress`, fills
 * the dialog item and then posts `showDialog` back to the UI thread. Only the latest fetch is
 * kept, and starting another or pressing a key on the waiting dialog cancels it.
 */
package com.zendavel.qphoto.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.search.component.AdvanceSearchItemViewHolder;
import com.zendavel.qphoto.search.component.BaseAdvanceSearchFragment;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.BaseDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ColorLabelSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DateRangePickDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DimensionCompareDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.FileSizeCompareDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ListMultiSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ListSingleSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ListTextMultiSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ListTextSingleSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.RatingCompareDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.TextInputDialogItem;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSQueryStringHelper;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

import java.util.ArrayList;
import java.util.TreeMap;

public class QphotoAdvanceSearchFragment extends BaseAdvanceSearchFragment {

    /**
     * Thread and task of the latest list fetch. `prepareDataList` always sets them together, so
     * whenever the thread is non-null the task is too. Neither is cleared after a fetch ends, so a
     * later cancel just interrupts a finished thread and flags a finished task.
     */
    Thread mProcessThread=null;
    CancelRunable currentTask=null;
    /**
     * Waiting-dialog handler built once in `init`; the fetch tasks send it messages from their
     * worker thread.
     */
    Handler mLoadingProgress = null;

    /**
     * Localized labels, stored as each condition is added, so that `OnSearchItemClick` can match a
     * clicked item by title. For menu type 11, `tag` and `camera` stay null, so `equals` is false
     * and those clicks fall through to the superclass.
     */
    String takenTime;
    String tag;
    String rating;
    String colorLabel;
    String camera;
    String size;
    String resolution;
    String description;

    /**
     * Stores the entry built with `copyWithoutPositionInfo` from `pageInfo` under the
     * "page_content" key.
     */
    public static QphotoAdvanceSearchFragment newInstance(PSPageWrapperEntry pageInfo){
        QphotoAdvanceSearchFragment fragment=new QphotoAdvanceSearchFragment();
        Bundle data=new Bundle();
        data.putParcelable("page_content",
                new PSPageWrapperEntry.Builder()
                    .copyWithoutPositionInfo(pageInfo)
                    .build()
        );
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    protected boolean init(ViewGroup container) {
        // Stops before creating the dialog handler or the condition list if base setup fails.
        if(!super.init(container)){
            return false;
        }

        // Created only on the first init, so later init calls reuse the same handler.
        if(mLoadingProgress==null){
            mLoadingProgress = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(),"",false, new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Any key pressed while the waiting dialog shows cancels the running fetch.
                    // Returning true marks the key as consumed, so the dialog is not closed by the
                    // key itself.
                    if (mProcessThread != null) {
                        mProcessThread.interrupt();
                        currentTask.cancel();
                    }
                    return true;
                }
            });
        }

        prepareAdvSearchList();

        return true;
    }

    protected void prepareAdvSearchList(){
        // Fills the list only when it is empty, so running init again does not add the conditions
        // twice.
        if(getSearchItemCount()==0){
            addAdvanceSearchItem(takenTime=getString(R.string.edit_photo_date_taken), DateRangePickDialogItem.class);
            if(mPageInfo.getMenuType()!=11){//menu type 11 has no tag, rating, color label or camera search
                addAdvanceSearchItem(tag=getString(R.string.edit_photo_tag), ListTextMultiSelectDialogItem.class);
                addAdvanceSearchItem(rating=getString(R.string.edit_photo_rating), RatingCompareDialogItem.class);
                addAdvanceSearchItem(colorLabel=getString(R.string.edit_photo_colorlabel), ColorLabelSelectDialogItem.class);
                addAdvanceSearchItem(camera=getString(R.string.edit_photo_exif_camera_producer),ListTextSingleSelectDialogItem.class);
            }
            addAdvanceSearchItem(size= getString(R.string.edit_photo_size),FileSizeCompareDialogItem.class);
            addAdvanceSearchItem(resolution= getString(R.string.edit_photo_dimensions),DimensionCompareDialogItem.class);
            if(mPageInfo.getMenuType()!=11){
                addAdvanceSearchItem(description= getString(R.string.edit_photo_description),TextInputDialogItem.class);
            }
        }
    }

    @Override
    protected void doSearch() {
        // The filter is built from the current conditions and stored on `mPageInfo` before
        // navigation. If the host is not the main page activity, the filter is saved but no result
        // page opens.
        Log.i("Adv Search",getFilterString());
        mPageInfo.setFilterString(getFilterString());
        if(getActivity() instanceof QphotoMainPageActivity){
            ((QphotoMainPageActivity)getActivity()).enterSearchResult(mPageInfo);
        }
    }

    /**
     * Walks every condition and skips those whose data is not initialized, then maps each dialog
     * type to one builder call. The search bar text is added last as a title.
     */
    protected String getFilterString(){
        PSQueryStringHelper.FilterStringBuilder filterString=new PSQueryStringHelper.FilterStringBuilder();
        if(settingList!=null){
            for(AdvanceSearchItemViewHolder itemHolder:settingList.values()){
                BaseDialogItem searchCondition=itemHolder.getSearchCondition();
                if(searchCondition.isDataInitialized()){
                    if(searchCondition instanceof DateRangePickDialogItem) {
                        filterString.addTimeRange(((DateRangePickDialogItem)searchCondition).fromTime,
                                ((DateRangePickDialogItem)searchCondition).toTime);
                    }else if(searchCondition instanceof DateRangePickDialogItem) {

                    }else if(searchCondition instanceof ListMultiSelectDialogItem){
                        ListMultiSelectDialogItem listCondition=((ListMultiSelectDialogItem)searchCondition);
                        // The keys are the selected indexes, visited in ascending order. For
                        // example, with selectable list [a, b, c] and keys {0, 2}, a tag item adds
                        // tags a and c.
                        TreeMap<Integer,Integer> seletIndexMap=listCondition.getSeletIndexMap();
                        ArrayList<String> selist=listCondition.getSelectableList();
                        for(int index:seletIndexMap.keySet()){
                            // Color labels and tags both reach this branch and are told apart only
                            // here.
                            if(searchCondition instanceof ColorLabelSelectDialogItem) {
                                filterString.addColorLabel(selist.get(index));
                            }else{
                                filterString.addTAG(selist.get(index));
                            }
                        }
                    }else if(searchCondition instanceof RatingCompareDialogItem) {
                        filterString.addRating( ((RatingCompareDialogItem)searchCondition).rating);

                    }else if(searchCondition instanceof ListSingleSelectDialogItem){
                        ListSingleSelectDialogItem listCondition=((ListSingleSelectDialogItem)searchCondition);
                        ArrayList<String> selist=listCondition.getSelectableList();
                        // `selectIndex` must be a valid position in the selectable list for the
                        // chosen camera maker.
                        filterString.addCameraMaker(selist.get(listCondition.selectIndex));
                    }else if(searchCondition instanceof FileSizeCompareDialogItem) {
                        FileSizeCompareDialogItem sizeCondition=(FileSizeCompareDialogItem)searchCondition;
                        filterString.addFileSize(sizeCondition.value,sizeCondition.unit,sizeCondition.getCompareType());
                    }else if(searchCondition instanceof DimensionCompareDialogItem) {
                        DimensionCompareDialogItem sizeCondition=(DimensionCompareDialogItem)searchCondition;
                        filterString.addDimension(sizeCondition.width,sizeCondition.height,sizeCondition.getCompareType());
                    }else if(searchCondition instanceof TextInputDialogItem){
                        filterString.addDescription(((TextInputDialogItem)searchCondition).inputText);
                    }
                }
            }
        }

        // Blank or missing search bar text adds no title condition.
        if(getSearchBarSearchText()!=null && !getSearchBarSearchText().isEmpty()){
            filterString.addTitle(getSearchBarSearchText());
        }

        return filterString.Build();
    }

    @Override
    public void OnSearchItemClick(BaseDialogItem itemInfo,final AdvanceSearchItemViewHolder viewHolder) {
        // Tag and camera dialogs open only after their list is fetched. The runnable passed in is
        // posted to the UI thread when the fetch succeeds.
        if(itemInfo.title.equals(camera)){
            prepareDataList(new GetCameraMakerList((ListTextSingleSelectDialogItem)itemInfo, new Runnable() {
                @Override
                public void run() {
                    showDialog(viewHolder);
                }
            }));
        }else if(itemInfo.title.equals(tag)){
            prepareDataList(new GetTagList((ListTextMultiSelectDialogItem)itemInfo, new Runnable() {
                @Override
                public void run() {
                    showDialog(viewHolder);
                }
            }));
        }else{
            super.OnSearchItemClick(itemInfo, viewHolder);
        }
    }

    @Override
    public String getActionBarTitleString() {
        // Returns an empty title while the fragment has no activity.
        if(getActivity()!=null){
            return getActivity().getString(R.string.str_adv_search);
        }
        return "";
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.action_menu_adv_search, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Only the search and clear-setting items are handled here. Any other item returns false
        // so it can be handled elsewhere.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.search:
                doSearch();
                break;
            case R.id.clear_setting:
                resetAllCondition();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean processBackPressed() {
        // Hides the keyboard but returns false, leaving the back press unhandled by this fragment.
        hideKeyboard();
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_advance_search;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the global `IN_ACTION_MODE` flag to 0 whenever this fragment leaves its activity.
        Constants.IN_ACTION_MODE = 0;
    }

    /**
     * Cancels any earlier fetch (interrupt plus cancel flag) before the new task replaces it and
     * starts on a fresh thread.
     */
    protected void prepareDataList(CancelRunable runableEvent){
        if(mProcessThread!=null) {
             mProcessThread.interrupt();
            currentTask.cancel();
        }
        currentTask=runableEvent;
        mProcessThread = new Thread(currentTask);
        mProcessThread.start();
    }

    /**
     * `cancel` only sets a flag. Each task checks it after its network call, so a canceled fetch
     * still runs to the end but then leaves the dialog item alone and shows no dialog.
     */
    abstract class  CancelRunable implements Runnable{
        boolean isCanceled=false;

        public void cancel() {
            isCanceled=true;
        }
    }

    class GetCameraMakerList extends CancelRunable{
        ListTextSingleSelectDialogItem cameraItem;
        Runnable postEvent=null;

        public GetCameraMakerList(ListTextSingleSelectDialogItem item, Runnable afterGetList){
            cameraItem=item;
            postEvent=afterGetList;
        }

        ArrayList<String> CameraBrandList=new ArrayList<>();

        public ArrayList<String> getList() {
            return CameraBrandList;
        }

        @Override
        public void run() {
            // 1 shows the waiting dialog, 2 removes it
            mLoadingProgress.sendEmptyMessage(1);
            QtsHttpCancelController cancelController = new QtsHttpCancelController();
            // A fresh list per run. It is handed to `getCameraBrand` to be filled and then given
            // to the dialog item.
            CameraBrandList=new ArrayList<>();
            PhotoStationAPI photoStationAPI=CommonResource.getPhotoStationAPI();
            // With no API available, the waiting dialog is removed and no condition dialog opens.
            if(photoStationAPI==null) {
                mLoadingProgress.sendEmptyMessage(2);
                return;
            }
            photoStationAPI.getCameraBrand(CameraBrandList,cancelController);
            // The waiting dialog is removed before the cancel check, so it also goes away for
            // canceled runs.
            mLoadingProgress.sendEmptyMessage(2);

            // Replaces the item's selectable list, then posts `showDialog` to the UI thread. If
            // the fragment has lost its activity, nothing is shown.
            if(CameraBrandList!=null && postEvent!=null && !isCanceled){
                cameraItem.setSelectableList(CameraBrandList);
                Activity activity=getActivity();
                if(activity!=null) activity.runOnUiThread(postEvent);
            }
        }

    }

    class GetTagList extends CancelRunable{
        ListTextMultiSelectDialogItem tagItem;
        Runnable postEvent=null;
        /**
         * Each click builds a new `GetTagList`, so this list starts empty for every fetch.
         */
        ArrayList<String> TagList=new ArrayList<>();
        public GetTagList(ListTextMultiSelectDialogItem item, Runnable afterGetList){
            tagItem=item;
            postEvent=afterGetList;
        }

        public ArrayList<String> getList() {
            return TagList;
        }

        @Override
        public void run() {
            // 1 shows the waiting dialog, 2 removes it
            mLoadingProgress.sendEmptyMessage(1);
            QtsHttpCancelController cancelController = new QtsHttpCancelController();
            ArrayList<String> rawList=new ArrayList<>();
            PhotoStationAPI photoStationAPI=CommonResource.getPhotoStationAPI();
            if(photoStationAPI==null) {
                mLoadingProgress.sendEmptyMessage(2);
                return;
            }
            photoStationAPI.getTagList(rawList,cancelController);

            for(String tag:rawList){
                // Empty tag names from the server are dropped before the list reaches the dialog.
                if(!tag.isEmpty()){
                    TagList.add(tag);
                }
            }
            mLoadingProgress.sendEmptyMessage(2);

            if(TagList!=null && postEvent!=null && !isCanceled){
                // Hands the filtered tags to the item through `addListSelectable`, then posts
                // `showDialog` as in the camera task.
                tagItem.addListSelectable(TagList);
                Activity activity=getActivity();
                if(activity!=null) activity.runOnUiThread(postEvent);
            }
        }

    }
}
