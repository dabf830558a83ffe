/*
 * Keeps one server's media list and grows it page by page from the photo station on a background
 * thread. The constructors copy the starting entries and page state. getMoreData and refreshData
 * each start a new LoadFile on its own thread unless one is still loading. LoadFile gets a
 * session, advances the stored page, picks a list request from viewType, menuType and fileType,
 * and fills a PhotoListData buffer. The new entries are appended to mPageData on the main looper,
 * and the caller's handler then gets message 0.
 */
package com.zendavel.qphoto.medialist;

import android.os.Handler;
import android.os.Looper;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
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
	QCL_Server mServer = null;
	PSPageWrapperEntry mPageInfo = null;
	/**
	 * Index into mPageData that getSelectedMediaEntry reads.
	 */
	int		selectedIndex = 0;
	int		totalItemCount = 0;
	/**
	 * Changed only by runnables posted to the main looper, while getPageData hands out this same
	 * list.
	 */
	volatile ArrayList<QCL_MediaEntry> mPageData = null;
	int fileType = 0;
	int viewType = 0;
	boolean hasAuthority = false;
	/**
	 * When true, getMoreData returns without loading.
	 */
	boolean fixedData = false;
	private Thread mProcessThread = null;
	private LoadFile mLoadFileRunnable = null;
	/**
	 * Shared by every load, and given the current load's command controller before each request.
	 */
	private QtsHttpCancelController cancelController = new QtsHttpCancelController();
	private PhotoListData ListAllData = null;

	public NasStreamContentHandler(QCL_Server server, int menuType, int fileType, int vewType, PSPageWrapperEntry pageInfo, boolean hasAuthority, ArrayList<QCL_MediaEntry> playdata) {
		mServer = server;
		// LoadFile advances the page on this new instance, not on the pageInfo passed in.
		mPageInfo = new PSPageWrapperEntry(pageInfo);
		selectedIndex = pageInfo.getSelectedIndex();
		totalItemCount = pageInfo.getTotalItemNumber();
		this.fileType = fileType;
		this.viewType = vewType;
		this.hasAuthority = hasAuthority;
		// For example, 120 entries with a total of 120 gives 120 % 99 = 21, so the list is fixed.
		// 99 entries with a total of 99 gives 0, so it is not fixed and more pages can still be
		// asked for.
		if(playdata.size() % 99 != 0 && playdata.size() == totalItemCount){
			fixedData = true;
		}
		setPlayListData(playdata);
	}

	/**
	 * mPageInfo stays null here, so a later refreshData load stops at its null check and sends no
	 * request.
	 */
	public NasStreamContentHandler(QCL_Server server, ArrayList<QCL_MediaEntry> playdata) {
		mServer = server;
		setPlayListData(playdata);
		totalItemCount = playdata.size();
		fixedData = true;
		
	}

	/**
	 * The contents are replaced in place, so a list already taken from getPageData shows the new
	 * entries. playdata must not be null, or addAll throws.
	 */
	public void setPlayListData(ArrayList<QCL_MediaEntry> playdata) {
		if(mPageData == null){
			mPageData = new ArrayList<>();
		}
		mPageData.clear();
		mPageData.addAll( playdata);
	}

	public QCL_Server getListStreamSource() {
		return mServer;
	}

	public void setSelectedIndex(int selectIndex) {
		selectedIndex = selectIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int getTotalItemCount() {
		return totalItemCount;
	}

	/**
	 * Never goes below zero.
	 */
	public void minusTotalItemCount() {
		if(totalItemCount > 0){
			totalItemCount -= 1;
		}
	}

	public QCL_Server getServer() {
		return mServer;
	}
	
	public boolean isFixedList() {
		return fixedData;
	}

	public QCL_MediaEntry getSelectedMediaEntry() {
		// Returns null when there is no list or when the index is not below its size.
		return (mPageData != null && mPageData.size() > selectedIndex) ? mPageData.get(selectedIndex): null;
	}

	public ArrayList<QCL_MediaEntry> getPageData() {
		return mPageData;
	}
	
	/**
	 * In append mode, a thread left over from a finished load is interrupted and dropped first. An
	 * interrupted LoadFile checks the flag after getting the session and after the request, and
	 * returns without posting results.
	 */
	public void getMoreData(Handler onLoadFinshedHandler) {
		if(fixedData){
			return;
		}
		if(mLoadFileRunnable != null && mLoadFileRunnable.isLoading()){
			return;
		}
		if(mProcessThread != null){
			mProcessThread.interrupt();
			mProcessThread = null;
		}
		DebugLog.log("~ getMoreItem()");
		mLoadFileRunnable = new LoadFile(false, onLoadFinshedHandler);
		mProcessThread = new Thread(mLoadFileRunnable);
		mProcessThread.start();
	}

	
	/**
	 * Ignores fixedData and runs LoadFile with newData true, so the list is cleared before the
	 * next page is appended. The stored page is not reset, so the request still asks for the page
	 * after the one held in mPageInfo.
	 */
	public void refreshData(Handler onLoadFinshedHandler) {
		if(mLoadFileRunnable != null && mLoadFileRunnable.isLoading()){
			return;
		}
		if(mProcessThread != null){
			mProcessThread.interrupt();
			mProcessThread = null;
		}
		DebugLog.log("~ getMoreItem()");
		mLoadFileRunnable = new LoadFile(true, onLoadFinshedHandler);
		mProcessThread = new Thread(mLoadFileRunnable);
		mProcessThread.start();
	}
	
	
	/**
	 * Single-use loader, built fresh for each getMoreData or refreshData call.
	 */
	private class LoadFile implements Runnable {
		/**
		 * Volatile because the caller's thread reads it while this worker writes it.
		 */
		private volatile boolean isLoading = false;
		private boolean newData = false;
		private PhotoStationAPI mPhotoStationAPI = null;
		private Handler onLoadFinshedHandler = null;
		private QCL_Session mSession = null;

		public LoadFile(boolean newdata, Handler onLoadFinshedHandler) {
			newData = newdata;
			this.onLoadFinshedHandler = onLoadFinshedHandler;
		}

		public boolean isLoading() {
			return isLoading;
		}
		@Override
		public void run() {
			// Declared outside the try so the catch can tell whether the stored page was already
			// advanced.
			int currentPage = 0;
			boolean pageAdvanced = false;
			try {
				isLoading = true;

				QBW_CommandResultController commandResultController = new QBW_CommandResultController();
				// If the thread is interrupted during this call, the load ends before any request
				// is sent.
				mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, commandResultController);
				if(Thread.currentThread().isInterrupted()){
					return;
				}
				if (mPageInfo == null) {
					return;
				}
				mPhotoStationAPI = CommonResource.getPhotoStationAPI();
				if (mPhotoStationAPI == null) {
					return;
				}

				// A new PhotoListData buffer is created for each load, so a pending append keeps its own page.
				ListAllData = new PhotoListData();
				if(newData){
					// Posted before the append below, to the same main looper, so a refresh clears
					// the list before the new entries are added.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							mPageData.clear();
						}
					});
				}

				// The page is advanced and stored before the request, so each call fetches the
				// following page. For example, page 2 requests page 3. If the request throws, the
				// stored page is set back.
				currentPage = mPageInfo.getPage();
				currentPage = currentPage + 1;

				mPageInfo.setPage(currentPage);
				pageAdvanced = true;
				DebugLog.log("~viewType:" + viewType + ",currentPage : "  + currentPage);

				cancelController.setObject(commandResultController);

				int menuType = mPageInfo.getMenuType();
				String sortItem = mPageInfo.getSortItem();
				String sortOrder = mPageInfo.getSortOrder();
				mPageInfo.getAlbumContent();
				String nameId = "";
				String albumId = "";
				if(mPageInfo.getAlbumContent() != null) {
					albumId = mPageInfo.getAlbumContent().getAlbumId();
					nameId = mPageInfo.getAlbumContent().getNameId();
				}
				String policy = mPageInfo.getPolicy();
				DebugLog.log("~Constants.ALBUMID:" + albumId);
				// Only view types 0, 1, 5, 6 and 7 send a request. Any other value sends none.
				if(viewType == 0){
					mPhotoStationAPI.getAllPhotoListXML(ListAllData, sortItem, sortOrder, "", policy, currentPage, cancelController);
				}
				else if(viewType == 1){
					DebugLog.log("~Constants.ALBUMID:" + albumId);
					// Always passes 2 as the file type here, whatever fileType holds.
					mPhotoStationAPI.getAlbumPhotoVideoListXML(ListAllData, currentPage, 2, albumId, nameId, sortItem, sortOrder, "", policy, cancelController);
				}
				else if(viewType == 5){ //Timeline
					if(!mPageInfo.hasSearchFilter()) {
						mPhotoStationAPI.getTimelineItemListXML(ListAllData, currentPage, fileType, albumId, nameId, "", policy, cancelController);
					}else{
						mPhotoStationAPI.searchTimelineItemListXML(ListAllData, currentPage, fileType, mPageInfo.getFilterString(), albumId, nameId, "", policy, cancelController);
					}
				}
				else if(viewType == 6) {
					// For menu types 0 to 2, fileType 0 lists photos, 1 lists videos and anything
					// else lists all media. Menu types not covered below send no request.
					if(menuType == 0 || menuType == 1 || menuType == 2) {
						if(fileType == 0) {
							mPhotoStationAPI.getAllPhotoListXML(ListAllData, sortItem, sortOrder, mPageInfo.getFilterString(), policy, currentPage, cancelController);
						} else if (fileType == 1) {
							mPhotoStationAPI.getAllVidoeListXML(ListAllData, sortItem, sortOrder,  mPageInfo.getFilterString(), policy, currentPage, cancelController);
						} else {
							mPhotoStationAPI.getAllMediaListXML(ListAllData, sortItem, sortOrder, mPageInfo.getFilterString(), policy, currentPage, cancelController);
						}
					} else if(menuType == 9) {
						mPhotoStationAPI.getTrashListXML(ListAllData, sortItem, sortOrder, mPageInfo.getFilterString(), policy, currentPage, cancelController);
					} else if (menuType == 4 || menuType == 5) {
						mPhotoStationAPI.getAlbumPhotoVideoListXML(ListAllData, currentPage, fileType, albumId, nameId, sortItem, sortOrder, mPageInfo.getFilterString(), policy, cancelController);
					} else if (menuType == 7 || menuType == 8) {
						mPhotoStationAPI.getAllRecentlyListXML(ListAllData, fileType, albumId, sortItem, sortOrder, mPageInfo.getFilterString(), policy, currentPage, cancelController);
					}
				}
				else if(viewType == 7){ //Folder view
					String currentPath;
					try {
						currentPath = mPageInfo.getPathInfo().getfullPathFromList();
					}catch (Exception e){
						currentPath = SystemConfig.FOLDERVIEW_CURRENT_PATH;
					}
					mPhotoStationAPI.getFolderViewListXML(ListAllData, currentPath, sortItem, sortOrder, policy, currentPage, mPageInfo.getFilterString(), cancelController);
				}

				if(Thread.currentThread().isInterrupted()){
					return;
				}
				// Kept in a final local because a later load replaces ListAllData before this post
				// may run.
				final PhotoListData loadedData = ListAllData;
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An empty page appends nothing and sends no message to the caller's
						// handler.
						if(loadedData.getList().size()>0 ) {
		    				DebugLog.log("~!! photoList.size():"+mPageData.size());
		    				mPageData.addAll(loadedData.getList());
		    				DebugLog.log("~!! photoList.size():"+mPageData.size());
		    				onLoadFinshedHandler.sendEmptyMessage(0);
		    			}
					}
				});

			} catch (Exception ex) {
				ex.printStackTrace();
				// Failures before setPage, such as in acquireSession, leave currentPage at 0.
				// Without this guard the stored page would become -1.
				if (pageAdvanced) {
					mPageInfo.setPage(currentPage - 1);
				}
				isLoading = false;
			}
    		// The posted append may still be waiting on the main thread, so isLoading being false
    		// does not yet mean mPageData holds the new page.
    		isLoading = false;
		}
	}
}
