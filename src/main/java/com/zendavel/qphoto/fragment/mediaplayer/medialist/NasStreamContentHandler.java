/*
 * Holds the media list a player works through and fetches further pages of it from the NAS on a
 * background thread. The constructors fill mPageData through setPlayListData and decide whether
 * the list is fixed. getMoreData and refreshData each start a LoadFile runnable. It acquires a
 * session, advances the page number stored in mPageInfo, and picks a PhotoStationAPI listing call
 * from viewType, menuType and fileType. It then posts the page to the main looper, where it is
 * appended to mPageData, or replaces it on refresh. selectedIndex indexes into mPageData, while
 * totalItemCount is a separate count that only minusTotalItemCount lowers.
 */
package com.zendavel.qphoto.fragment.mediaplayer.medialist;

import android.os.Handler;
import android.os.Looper;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class NasStreamContentHandler {
    QCL_Server mServer=null;
    PSPageWrapperEntry mPageInfo=null;

    int selectedIndex=0;

    int totalItemCount=0;
    /**
     * Created once and afterwards only cleared and refilled, so the list returned by getPageData
     * keeps seeing later pages; LoadFile changes it only from the main thread.
     */
    volatile ArrayList<QCL_MediaEntry> mPageData=null;
    int fileType;
    int viewType;
    boolean hasAuthority=false;

    /**
     * When true, getMoreData returns at once; refreshData does not check it.
     */
    boolean fixedData=false;

    private Thread mProcessThread = null;

    /**
     * The latest load; a new load is refused while this one reports isLoading.
     */
    private LoadFile mLoadFileRunnable = null;
    /**
     * Shared by every load; each run points it at its own command result controller before sending
     * the request.
     */
    private QtsHttpCancelController cancelController;
    /**
     * Reused across loads and cleared at the start of each run, which is why LoadFile copies its
     * list before posting.
     */
    private PhotoListData ListAllData;

    public NasStreamContentHandler(QCL_Server qclServer,int index, int pFileType, int pViewType, PSPageWrapperEntry pageInfo,   boolean hasAuthority,ArrayList<QCL_MediaEntry> data) {
        cancelController=new QtsHttpCancelController();
        ListAllData=null;
        mServer=qclServer;
        mPageInfo=new PSPageWrapperEntry(pageInfo);
        selectedIndex=pageInfo.getSelectedIndex();
        totalItemCount=pageInfo.getTotalItemNumber();
        fileType=pFileType;
        viewType=pViewType;
        this.hasAuthority=hasAuthority;
        // The list counts as complete only when its size is not a multiple of 99 and matches the
        // server total. For example, 150 of 150 is fixed, 99 of 99 is not, and 150 of 300 is not.
        if((data.size()%99)!=0){
            if(data.size()==totalItemCount)
                fixedData=true;
        }
        setPlayListData(data);
    }

    /**
     * Without page info mPageInfo stays null, so getMoreData returns at once because the list is
     * fixed. A refreshData run acquires a session and then returns on the null check without
     * loading.
     */
    public NasStreamContentHandler(QCL_Server qclServer,ArrayList<QCL_MediaEntry> data){
        cancelController=new QtsHttpCancelController();
        ListAllData=null;
        mServer=qclServer;
        setPlayListData(data);
        totalItemCount=data.size();
        fixedData=true;
    }

    /**
     * Replaces the contents in place rather than swapping the reference, creating the list on
     * first use.
     */
    public void setPlayListData(ArrayList<QCL_MediaEntry> data){
        if(mPageData==null){
            mPageData = new ArrayList<>();
        }
        mPageData.clear();
        mPageData.addAll(data);
    }

    public QCL_Server getListStreamSource(){
        return mServer;
    }

    public void setSelectedIndex(int index){
        selectedIndex=index;
    }

    public int getSelectedIndex(){
        return selectedIndex;
    }

    public int getTotalItemCount(){
        return totalItemCount;
    }

    /**
     * Never goes below zero, so extra calls on an empty count do nothing.
     */
    public void minusTotalItemCount(){
       if(totalItemCount>0){
           totalItemCount--;
       }
    }

    public QCL_Server getServer(){
        return mServer;
    }
    public boolean isFixedList(){
        return fixedData;
    }

    /**
     * Gives null when there is no list or selectedIndex is at or past its end.
     */
    public QCL_MediaEntry getSelectedMediaEntry(){
        if(mPageData==null || mPageData.size()<=selectedIndex)
            return null;
        return mPageData.get(selectedIndex);
    }

    public  ArrayList<QCL_MediaEntry> getPageData(){
        return  mPageData;
    }
    /**
     * Appends the next page, or does nothing for a fixed list or while a load is running. The
     * finished handler gets message 0 only if the page held items.
     */
    public void getMoreData(final Handler onLoadFinshedHandler){
        if(fixedData)
            return;
        if (mLoadFileRunnable != null && mLoadFileRunnable.isLoading())
            return;

        // Stop last thread request
        if(mProcessThread != null){
            // Interrupting the previous thread makes its isInterrupted checks end that run before
            // it posts anything.
            mProcessThread.interrupt();
            mProcessThread = null;
        }
        DebugLog.log("~ getMoreItem()");
        mLoadFileRunnable=new LoadFile(false,onLoadFinshedHandler);
        mProcessThread = new Thread(mLoadFileRunnable);
        mProcessThread.start();
    }

    /**
     * Same as getMoreData, but it runs even on a fixed list and clears mPageData before the
     * fetched page is added. It still requests the page after the one stored in mPageInfo.
     */
    public void refreshData(final Handler onLoadFinshedHandler){
        if (mLoadFileRunnable != null && mLoadFileRunnable.isLoading())
            return;

        // Stop last thread request
        if(mProcessThread != null){
            mProcessThread.interrupt();
            mProcessThread = null;
        }
        DebugLog.log("~ getMoreItem()");
        mLoadFileRunnable=new LoadFile(true,onLoadFinshedHandler);
        mProcessThread = new Thread(mLoadFileRunnable);
        mProcessThread.start();
    }

    private class LoadFile implements Runnable {
        private boolean newData;

        /**
         * Written on the worker thread and read by getMoreData and refreshData on the caller's
         * thread, hence volatile.
         */
        private  volatile boolean isLoading = false;

        private Handler onLoadFinshedHandler;
        private PhotoStationAPI mPhotoStationAPI;
        private QCL_Session mSession = null;

        public LoadFile(boolean flag, Handler onLoadFinshedHandler_){
            mPhotoStationAPI = null;
            newData=flag;
            onLoadFinshedHandler=onLoadFinshedHandler_;
        }

        public boolean isLoading(){
            return isLoading;
        }

        @Override
        public void run() {
            // Declared outside the try so the catch block can see whether the page was advanced
            // and undo it.
            int currentPage = 0;
            boolean pageAdvanced = false;
            try {
                isLoading = true;
                QBW_CommandResultController cmdResultController = new QBW_CommandResultController();
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cmdResultController);
                // Returning here leaves the stored page unchanged; the finally block still clears
                // isLoading.
                if (Thread.currentThread().isInterrupted() || (mPageInfo == null))
                    return;
                mPhotoStationAPI = CommonResource.getPhotoStationAPI();
                if (mPhotoStationAPI == null) {
                    return;
                }
                if (ListAllData == null) {
                    ListAllData = new PhotoListData();
                } else {
                    ListAllData.clear();
                }

                // The page is advanced before the request, e.g. a stored page 2 requests page 3.
                // If the request throws, the stored page is set back.
                currentPage =mPageInfo.getPage()+1;
                mPageInfo.setPage(currentPage);
                pageAdvanced = true;
                DebugLog.log("~viewType:"+viewType+",currentPage : " + currentPage);
                // Placing this run's controller in cancelController lets a cancel through that
                // controller reach this request.
                cancelController.setObject(cmdResultController);
                int menuType = mPageInfo.getMenuType();
                String sortField = mPageInfo.getSortItem();
                String order = mPageInfo.getSortOrder();
                // These stay empty unless the page info carries album content.
                String albumId = "";
                String nameId = "";
                if (mPageInfo.getAlbumContent() != null) {
                    albumId = mPageInfo.getAlbumContent().getAlbumId();
                    nameId = mPageInfo.getAlbumContent().getNameId();
                }
                String filter = mPageInfo.getPolicy();
                DebugLog.log("~Constants.ALBUMID:" + albumId);
                // Any viewType other than 0, 1, 5, 6 or 7 sends no request, so the page is empty.
                // On refresh the list is still cleared, but the handler gets no message.
                if (viewType == 0) {
                    mPhotoStationAPI.getAllPhotoListXML(ListAllData, sortField, order, "", filter, currentPage, cancelController);
                } else if (viewType == 1) {
                    DebugLog.log("~Constants.ALBUMID:" + albumId);
                    mPhotoStationAPI.getAlbumPhotoVideoListXML(ListAllData, currentPage, 2, albumId,
                            nameId, sortField, order, "", filter, cancelController);
                } else if(viewType == 5){
                    if(!mPageInfo.hasSearchFilter()) {//!mPageInfo.hasSearchFilter()表示無搜尋條件
                        mPhotoStationAPI.getTimelineItemListXML(ListAllData, currentPage, fileType, albumId, nameId, "", filter, cancelController);
                    }else {
                        mPhotoStationAPI.searchTimelineItemListXML(ListAllData, currentPage,fileType,mPageInfo.getFilterString(), albumId, nameId, "", filter, cancelController);
                    }
                }  else if(viewType == 6) {
                    // A menuType outside these groups also sends no request, giving an empty page.
                    if (menuType == 0 ||
                            menuType == 1 ||
                            menuType == 2) {
                        if (fileType == 0) {
                            mPhotoStationAPI.getAllPhotoListXML(ListAllData, sortField, order, mPageInfo.getFilterString(), filter, currentPage, cancelController);
                        } else if (fileType == 1) {
                            mPhotoStationAPI.getAllVidoeListXML(ListAllData, sortField, order, mPageInfo.getFilterString(), filter, currentPage, cancelController);
                        } else {
                            mPhotoStationAPI.getAllMediaListXML(ListAllData, sortField, order, mPageInfo.getFilterString(), filter, currentPage, cancelController);
                        }
                    } else if (menuType == 4
                            || menuType == 5) {
                        mPhotoStationAPI.getAlbumPhotoVideoListXML(ListAllData, currentPage, fileType, albumId, nameId, sortField, order, mPageInfo.getFilterString(), filter, cancelController);
                    } else if (menuType == 9 || menuType == 10) {
                        mPhotoStationAPI.getAllRecentlyListXML(ListAllData, fileType, albumId, sortField, order, mPageInfo.getFilterString(), filter, currentPage, cancelController);
                    } else if (menuType == 11) {
                        mPhotoStationAPI.getTrashListXML(ListAllData, sortField, order, mPageInfo.getFilterString(), filter, currentPage, cancelController);
                    }
                } else if(viewType == 7){
                    String folderPath="" ;
                    // Any exception while building the path, such as missing path info, leaves
                    // folderPath empty and the request still goes out.
                    try {
                        folderPath=mPageInfo.getPathInfo().getfullPathFromList();
                    } catch (Exception e) {
                    }
                    mPhotoStationAPI.getFolderViewListXML(ListAllData, folderPath, sortField, order, filter, currentPage, mPageInfo.getFilterString(), cancelController);
                }
                // An interrupt that arrives during the request drops the page without posting, but
                // the stored page stays advanced.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // Copied on this thread because the next load clears ListAllData before this post
                // may run.
                final ArrayList<QCL_MediaEntry> pageList = new ArrayList<QCL_MediaEntry>(ListAllData.getList());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(newData) {
                            mPageData.clear();
                        }
                        // An empty page adds nothing and sends no message, so the caller is not
                        // told that the load ended.
                        if (pageList.size() > 0) {
                            DebugLog.log("~!! photoList.size():" + mPageData.size());
                            mPageData.addAll(pageList);
                            DebugLog.log("~!! photoList.size():" + mPageData.size());
                            onLoadFinshedHandler.sendEmptyMessage(0);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // If the exception came before setPage, pageAdvanced is still false and the stored
                // page is not lowered.
                if (pageAdvanced) {
                    mPageInfo.setPage(currentPage - 1);
                }
            } finally {
                // Cleared here so the next load may start, even though the posted main-thread
                // update may not have run yet.
                isLoading = false;
            }
        }
    }



}
