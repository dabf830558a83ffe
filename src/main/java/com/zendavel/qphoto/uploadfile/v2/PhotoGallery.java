/*
 * Lets the user pick photos and videos from the device's DCIM folders in a checkbox grid, then
 * queues the picked ones as upload tasks to the transfer service. On start, a worker thread
 * queries the media store for images and then videos, sorts them by modification date, and builds
 * a parallel list of upload file items. It then signals a main-thread handler that installs the
 * grid adapter. The adapter's constructor seeds a map from grid position to selection flag, and
 * the item clicks, the select-all button and the upload thread all read and write that map by the
 * same index. Upload runs on a second worker thread, after which another handler opens the
 * background task page and finishes this screen.
 */
package com.zendavel.qphoto.uploadfile.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.GlideApp;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.controller.FileUploadController;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.uploadfile.UploadPathSelector;
import com.zendavel.qphoto.uploadfile.component.MediaDataStore;
import com.zendavel.qphoto.wrapper.stationapi.PSAlbumWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PathInfoWrapper;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PhotoGallery extends BaseActivity {
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog for files that
	 * SystemConfig.canPhotoUpload rejected.
	 */
	private final static int DIALOG_FILE_TOO_SMALL = 1;

	private GridView gridView = null;
	/**
	 * One entry per media file, filled by the loading thread and later read by the adapter; its
	 * index is the grid position.
	 */
	private ArrayList<MediaDataStore> mListMediaDataStore = new ArrayList<MediaDataStore>();
	/**
	 * FileItem for the entry of mListMediaDataStore at the same index, possibly null; the upload
	 * thread takes its files from here.
	 */
	private ArrayList<FileItem> mListMediaFiles = new ArrayList<FileItem>();
	/**
	 * Selection by grid position; keys 0 to count-1 are all put to false when the adapter is
	 * built, so from then on size() equals the number of media entries.
	 */
	private Map<Integer, Boolean> isSelectedGallery = new HashMap<Integer, Boolean>();
	
	/**
	 * Thumbnail side length in pixels, replaced by the screen-derived width in
	 * initMainFrameControl and again on rotation.
	 */
	private int calcGridViewColumnWidth = 100;
	private boolean scrollTouch = false;
	private boolean scrollFling = false;
	private boolean selectAll = false;
	
	private LocalPhotoGallerySimpleAdapter localPhotoGalleryAdapter = null;

	private ProgressDialog mLoadingProgressDialog = null;

	private String albumId = "";
	private String albumName = "";
	private String path = "";

	/**
	 * Created with the activity on the main thread, so messages sent here by the loading thread
	 * are handled on the UI thread where the grid may be touched. It builds the adapter the first
	 * time and afterwards only refreshes width and data.
	 */
	private Handler PrepareItemsCompleteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if(gridView!=null) {
				if(localPhotoGalleryAdapter==null) {
					localPhotoGalleryAdapter = new LocalPhotoGallerySimpleAdapter(PhotoGallery.this, mListMediaDataStore, R.layout.gridview_photo_item, calcGridViewColumnWidth);
				}else{
					localPhotoGalleryAdapter.setGridViewColumnWidthChange(calcGridViewColumnWidth);
					localPhotoGalleryAdapter.notifyDataSetChanged();
				}

				gridView.setAdapter(localPhotoGalleryAdapter);
				gridView.refreshDrawableState();
				gridView.setSelector(android.R.color.transparent);
				gridView.setLongClickable(false);

				gridView.setColumnWidth(calcGridViewColumnWidth);
				gridView.setOnItemClickListener(cbEvent);
				gridView.setNumColumns(Constants.GRID_NUMBER);
				gridView.setOnScrollListener(new GridViewOnScrollEvent());
			}

			// The loading dialog shown in initMainFrameControl is closed here, once both lists are
			// ready.
			if (mLoadingProgressDialog!=null&&mLoadingProgressDialog.isShowing())
				mLoadingProgressDialog.dismiss();
		}
	};

	/**
	 * Handled on the UI thread after the upload thread has gone through the selection; it closes
	 * the dialog and leaves for the background task page.
	 */
	private Handler PrepareUploadCompleteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mLoadingProgressDialog!=null&&mLoadingProgressDialog.isShowing())
				mLoadingProgressDialog.dismiss();

			Intent intent = new Intent(PhotoGallery.this, QphotoBackgroundTaskActivityV2.class);
			// CLEAR_TOP brings an existing background task activity in the task forward and closes
			// the screens above it instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtra("bg_task_page_type", 2);
			startActivity(intent);
			// RESULT_OK tells the calling screen an upload was started before this one closes.
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.photo_gallery;
	}
	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent != null) {
                // Album id and name fall back to empty strings when the page_content extra or its
                // album is absent; path keeps its empty default when there is no path info.
                PSPageWrapperEntry item = intent.getExtras().getParcelable("page_content");
            PSAlbumWrapperEntry album = (item!=null)?(item.getAlbumContent()):(null);
            albumId = (album!=null)?(album.getAlbumId()):("");
            albumName = (album!=null)?(album.getAlbumName()):("");
            if(item!=null&&item.getPathInfo()!=null){
                path = item.getPathInfo().getfullPathFromList();
            }
		}
		
		gridView = (GridView) findViewById(R.id.PhotoListGridView);

		// The field starts at 100 and is replaced here by the width computed from the current
		// screen.
		calcGridViewColumnWidth = calcGridViewColumnWidth();
		
		findViewById(R.id.btn_upload_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// containsValue(true) is false both when nothing is checked and when the map is
				// still empty because loading has not finished, so either case only shows a toast.
				if(isSelectedGallery.containsValue(true)){
					if(mLoadingProgressDialog==null) {
						mLoadingProgressDialog = new ProgressDialog(PhotoGallery.this);
					}else if(mLoadingProgressDialog.isShowing()) {
						mLoadingProgressDialog.dismiss();
					}
					Button btnUpload = (Button)findViewById(R.id.btn_upload_gallery);

					// For PS version 5 logins, unless SELECTMENU_TYPE is 3, the target folder is
					// first picked in UploadPathSelector and arrives as msg.obj; otherwise the
					// path read from the intent is used.
					if(QPhotoManager.getInstance().isLoginPSVersion5()&& SystemConfig.SELECTMENU_TYPE!=3){
						UploadPathSelector.showUploadPathSelector(PhotoGallery.this, selServer,new Handler(){
							@Override
							public void handleMessage(Message msg) {
								if(msg.what==UploadPathSelector.MSG_SELECT_PATH_SUCCESS){
									path = (String)msg.obj;
									Button btnUploadGallery = (Button)findViewById(R.id.btn_upload_gallery);
									// Disabling the button keeps a second tap from starting
									// another upload thread for the same selection.
									btnUploadGallery.setEnabled(false);
									startUpload();
								}
							}
						}, SystemConfig.SELECTMENU_TYPE);
					}else{
						btnUpload.setEnabled(false);
						startUpload();
					}
				}else{
					Toast.makeText(PhotoGallery.this, getString(R.string.error_selection), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		findViewById(R.id.btn_SelectAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button flips between selecting and clearing; selecting skips files marked
				// too small and shows the size dialog once if any were skipped.
				selectAll = !selectAll;
				
				if(selectAll){
					boolean isShowDlg = false;
					// The loop bound is the map size, which the adapter constructor makes equal to
					// the number of media entries.
					for(int i=0; i<isSelectedGallery.size(); i++) {
						MediaDataStore dataStore = mListMediaDataStore.get(i);
						if(dataStore.isSizeTooSmall()) {
							isSelectedGallery.put(i, false);
							isShowDlg = true;
						}else{
							isSelectedGallery.put(i, true);
						}
					}
					if(isShowDlg)
						showDialog(DIALOG_FILE_TOO_SMALL);
				}else{
					for(int i=0; i<isSelectedGallery.size(); i++)
						isSelectedGallery.put(i, false);
				}
				
				// notifyDataSetChanged makes getView rebind every visible checkbox from the map.
				localPhotoGalleryAdapter.notifyDataSetChanged();
			}
		});



		// An uncancelable loading dialog blocks the screen until PrepareItemsCompleteHandler
		// dismisses it.
		if(mLoadingProgressDialog==null) {
			mLoadingProgressDialog = new ProgressDialog(PhotoGallery.this);
		}else if(mLoadingProgressDialog.isShowing()) {
			mLoadingProgressDialog.dismiss();
		}
		mLoadingProgressDialog.setMessage(getString(R.string.loading));
		mLoadingProgressDialog.setCanceledOnTouchOutside(false);
		mLoadingProgressDialog.setCancelable(false);
		mLoadingProgressDialog.show();

		// Media store queries and FileItem building run off the UI thread; the lists reach the
		// grid only through the handler afterwards.
		Thread prepareItemsThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// Images are appended before videos, but the sort that follows decides the final
				// order.
				loadImage(mListMediaDataStore);
				loadVideo(mListMediaDataStore);

				// Sorting happens before mListMediaFiles is built, so both lists follow the same
				// date order. Entries for which no FileItem is returned keep a null, so that the
				// indices of the two lists stay the same.
				Collections.sort(mListMediaDataStore, new DateModifiedComparator());

				for(MediaDataStore dataStore : mListMediaDataStore){
					FileItem item = FileUploadController.getGalleryMediaFileItem(dataStore.getData());
					mListMediaFiles.add(item);
				}

				if(PrepareItemsCompleteHandler!=null) {
					PrepareItemsCompleteHandler.sendEmptyMessage(0);
				}
			}
		});
		prepareItemsThread.start();

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape and portrait set the shared display mode and grid count; any other orientation
		// leaves them as they are.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)  
        {  
            Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
            Utils.updateGridNumber(true);
        }  
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)  
        {
        	Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
        	Utils.updateGridNumber(false);
        }

		// resetGridSize comes last so the column width is computed from whatever
		// Constants.GRID_NUMBER holds after Utils.updateGridNumber.
		resetGridSize();
	}

	/**
	 * Recomputes the thumbnail width and pushes it to both the grid and the adapter, then scrolls
	 * back to the first item the scroll listener last saw as visible.
	 */
	public void resetGridSize() {
		calcGridViewColumnWidth = calcGridViewColumnWidth();
		
		if (gridView != null) {
			gridView.setColumnWidth(calcGridViewColumnWidth);
			gridView.setNumColumns(Constants.GRID_NUMBER);
			gridView.setSelection(mFirstVisibleItem);
		}
		
		if(localPhotoGalleryAdapter!=null) {
			localPhotoGalleryAdapter.setGridViewColumnWidthChange(calcGridViewColumnWidth);
			localPhotoGalleryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Written by GridViewOnScrollEvent.onScroll; resetGridSize reads mFirstVisibleItem to keep the
	 * scroll position across rotation.
	 */
	public int mFirstVisibleItem=0;
	public int mVisibleItemCount = 30;
	/**
	 * Pauses Glide requests while the grid flings and resumes them on touch scroll or when
	 * scrolling stops, so thumbnails are not fetched for cells that fly past.
	 */
	class GridViewOnScrollEvent implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {

				case SCROLL_STATE_FLING: {
					Log.i("onScrollStateChanged","SCROLL_STATE_FLING");
					scrollFling = true;
					GlideApp.with(PhotoGallery.this).pauseRequests();
				} break;

				case SCROLL_STATE_TOUCH_SCROLL: {
					Log.i("onScrollStateChanged","SCROLL_STATE_TOUCH_SCROLL");
					prevoiusViewFirstPosition = view.getFirstVisiblePosition();
					scrollTouch = true;
					GlideApp.with(PhotoGallery.this).resumeRequests();
				} break;

				case SCROLL_STATE_IDLE: {
					Log.i("onScrollStateChanged","SCROLL_STATE_IDLE");
					scrollTouch = false;
					Log.i("Scroll","Scroll up: "+((lastViewFirstPosition-prevoiusViewFirstPosition>0)?true:false));
					scrollFling = false;
					GlideApp.with(PhotoGallery.this).resumeRequests();
				} break;

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			Log.i("onScroll: ", "visibleItemCount: " + visibleItemCount
					+ ", firstVisibleItem: " + firstVisibleItem);

			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
		}

	}
	
	/**
	 * Clicking a cell that is marked too small forces it unselected and shows the size dialog; any
	 * other cell toggles its checkbox and stores the new state under the same position.
	 */
	AdapterView.OnItemClickListener cbEvent = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            MediaDataStore dataStore = mListMediaDataStore.get(position);
			// The tag is the holder set in getView, so the checkbox toggled belongs to the clicked
			// cell.
			LocalPhotoGallerySimpleAdapter.GalleryViewHolder holder = (LocalPhotoGallerySimpleAdapter.GalleryViewHolder)v.getTag();
			DebugLog.log("image position: "+holder.position);
			DebugLog.log("image path: "+holder.path);
			if(dataStore!=null) {
				if(dataStore.isSizeTooSmall()) {
					isSelectedGallery.put(position, false);
					showDialog(DIALOG_FILE_TOO_SMALL);
				}else{
					holder.cBox.toggle();
					isSelectedGallery.put(position, holder.cBox.isChecked());
				}
			}
        }
    };

	/**
	 * mLoadingProgressDialog is already set here, as initMainFrameControl creates it before any
	 * click can arrive.
	 */
	private void startUpload() {
		mLoadingProgressDialog.setMessage(getString(R.string.loading));
		mLoadingProgressDialog.setCanceledOnTouchOutside(false);
		mLoadingProgressDialog.setCancelable(false);
		mLoadingProgressDialog.show();

		Thread prepareUploadThread = new Thread(new Runnable() {
			@Override
			public void run() {

				CommonResource.initNotificationChannel(PhotoGallery.this);

				String target_path = path;

				// The user policy is looked up once for the target path and shared by every queued
				// item.
				String userPolicy = PathInfoWrapper.getUserPolicyByPath(target_path);

				// Selection is keyed by grid position, which matches the index in
				// mListMediaDataStore and mListMediaFiles. The loop runs on a background thread and
				// only items mapped to true that have a file item are queued.
				for(int i=0; i<isSelectedGallery.size(); i++) {

					if(isSelectedGallery.get(i)==true && mListMediaFiles.get(i)!=null){

						FileItem fileItem = mListMediaFiles.get(i);

						// Each FileItem gets this screen's album and target folder before its
						// values are copied into the task.
						fileItem.setAlbumId(albumId);
						fileItem.setAlbumName(albumName);
						fileItem.setUserPolicy(userPolicy);
						fileItem.setTargetPath(target_path);

						int networkPolicy = TransferHelper.getNetworkPolicy(PhotoGallery.this);

						// Long.parseLong needs getSize to hold a decimal number; any other text
						// throws NumberFormatException on this thread.
						final TransferTask newTask = new TransferTask.Builder()
								.setName(fileItem.getName())
								.setServerID(selServer.getUniqueID())
								.setAction(TransferTask.Action.UPLOAD)
								.setLocalFilePath(fileItem.getPath())
								.setRemoteFilePath(target_path)
								.setAlbumId(fileItem.getAlbumId())
								.setFileSize(Long.parseLong(fileItem.getSize()))
								.setNetworkPolicy(networkPolicy)
								.Build();

						// The task is handed to the service's Upload handle inside the callback
						// that receives the service.
						QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
							@Override
							public void OnServiceAvailable(TransferServiceV2 service) {
								service.doAsyncWith(TransferServiceV2.Upload).addTask(newTask);
							}
						});
					}
				}

				// Sent once the loop ends, whether or not any item was queued; the handler closes
				// the screen either way.
				PrepareUploadCompleteHandler.sendEmptyMessage(0);
			}
		});
		prepareUploadThread.start();
	}
	
	/**
	 * Used by the activity's managed dialogs: built on the first showDialog call for an id and
	 * reused for later calls with that id; unknown ids get null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
				
		switch(id) {
		case DIALOG_FILE_TOO_SMALL :
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The message is the NAS info helper's upload restriction text; OK only closes the
				// dialog.
				builder.setMessage(QPhotoManager.getInstance().getNasInfoHelper().getUploadRestrictString(this))
					.setCancelable(false)
					.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				dialog = builder.create();
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onDestroy(){
		// The adapter's finalize override logs and calls super; any Throwable from it is logged so
		// destruction still proceeds.
		if (localPhotoGalleryAdapter!=null) {
			try {
				localPhotoGalleryAdapter.finalize();
			} catch (Throwable e) {
				DebugLog.log(e);
			}
			localPhotoGalleryAdapter = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Divides the screen width in pixels by the column count and subtracts 4, using integer
	 * division; e.g. 1080 px with GRID_NUMBER 4 gives 1080 / 4 - 4 = 266.
	 */
	private int calcGridViewColumnWidth() {
		int screenResolutionWidth = 0;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenResolutionWidth = dm.widthPixels;
		
		return screenResolutionWidth / Constants.GRID_NUMBER - 4;
	}
	
	/**
	 * Appends one image entry per media store row whose path contains dcim and marks each too
	 * small or not. Returns 1 after the query ran, or 0 when the list is null, the cursor is null
	 * or an exception was caught; the cursor is closed in every case.
	 */
	private int loadImage(ArrayList<MediaDataStore> mListMediaDataStore) {
		Cursor imageCursor = null;
		if(null != mListMediaDataStore) {
			try {
				Boolean isPS4 = false;
				if (selServer == null || QCL_FirmwareParserUtil.validNASFWversion("4.1.0", selServer.getFWversion())) {
					isPS4 = true;
				}

				String[] CONTENT_PROJECTION = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH };
				// SQLite LIKE ignores ASCII case by default, so this also matches DCIM.
				String where = MediaStore.Images.Media.DATA + " LIKE '%dcim%'";				
				imageCursor = this.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						, CONTENT_PROJECTION
						, where
						, null, MediaStore.Images.Media._ID);

				// inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without
				// allocating pixels; one options object serves every row.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
							
				if (imageCursor == null) 
					return 0;
				
				int columnIndexID = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				final int columnIndexData = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int columnIndexDate = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
				int columnIndexHeight = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
				int columnIndexWidth = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
				int count = imageCursor.getCount();
				imageCursor.moveToFirst();

				// moveToNext returning false ends the loop after the last row.
				if (count > 0) {
					for(int i=0; i <= count;) {
						MediaDataStore dataStore = new MediaDataStore();
						int nPhotoID = 0;
						int height = 0, width = 0;
						
						nPhotoID = imageCursor.getInt(columnIndexID);
						dataStore.setID(nPhotoID);
						dataStore.setData(imageCursor.getString(columnIndexData));
						dataStore.setDateModified(imageCursor.getLong(columnIndexDate));
						dataStore.setType("image");
						
						height = imageCursor.getInt(columnIndexHeight);
						width = imageCursor.getInt(columnIndexWidth);
						
						// fall back to decoding the file header when the media store has no dimensions
						if(height==0 || width==0) {
							BitmapFactory.decodeFile(dataStore.getData(), options);
							height = options.outHeight;
							width = options.outWidth;
						}
						// The flag set here is what the click and select-all handlers check before
						// allowing a selection.
						if(SystemConfig.canPhotoUpload(width, height))
							dataStore.setSizeTooSmall(false);
						else
							dataStore.setSizeTooSmall(true);
						
						mListMediaDataStore.add(dataStore);
						
						i++;
						
						if(!imageCursor.moveToNext()) break;
					}
				}
				return 1;
			} catch (Exception ex) {
				DebugLog.log(ex);
			} finally {
				if (imageCursor != null) {
					imageCursor.close();
				}
			}
		}
		return 0;
	}
	
	/**
	 * Works like loadImage for videos under DCIM paths, but reads no dimensions and makes no size
	 * check.
	 */
	private int loadVideo(ArrayList<MediaDataStore> mListMediaDataStore) {
		Cursor videoCursor = null;
		if(null != mListMediaDataStore ) {
			try {
				String[] CONTENT_PROJECTION_VIDEO = new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED};
				String where = MediaStore.Video.Media.DATA + " LIKE '%dcim%'";
				videoCursor = this.getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						, CONTENT_PROJECTION_VIDEO
						, where
						, null, MediaStore.Video.Media._ID);


				if (videoCursor==null) 
					return 0;
				
				int columnIndexID = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				final int columnIndexData = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				int columnIndexDateModified = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
				int count = videoCursor.getCount();
				videoCursor.moveToFirst();

				if (count > 0) {
					for(int i=0; i <= count;) {
						MediaDataStore dataStore = new MediaDataStore();
						int nVideoID = 0;
						
						nVideoID = videoCursor.getInt(columnIndexID);
						dataStore.setID(nVideoID);
						dataStore.setData(videoCursor.getString(columnIndexData));
						dataStore.setDateModified(videoCursor.getLong(columnIndexDateModified));
						dataStore.setType("video");
						
						mListMediaDataStore.add(dataStore);
						
						i++;
						
						if(!videoCursor.moveToNext()) break;
					}
				}
				return 1;
			} catch (Exception ex) {
				DebugLog.log(ex);
			} finally {
				if(videoCursor!=null)
					videoCursor.close();
			}
		}
		return 0;
	}

	/**
	 * Shows a thumbnail of the local file at uri in imageView through PhotoDisplayUtil.
	 */
	private void imageLoaderSet(String uri, ImageView imageView, QphotoDefaultImageOptions.Type type, ProgressBar progressBar) {
		PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(uri, "", imageView);
	}

	/**
	 * Grid adapter over the shared media list; it reads and writes the activity's
	 * isSelectedGallery map directly, so checkbox state survives view recycling.
	 */
	public class LocalPhotoGallerySimpleAdapter extends BaseAdapter{
		private static final int DEFAULT_THREAD_POOL_SIZE = 15;
		private ArrayList<MediaDataStore> photoList = null;
		private LayoutInflater layoutInflater = null;
		private int resourceId = -1;
		private Context context = null;
		private int calcGridViewColumnWidth = 0;

		public LocalPhotoGallerySimpleAdapter(Context context, ArrayList<MediaDataStore> photoList, int resourceId, int gridViewColumnWidth)
		{	
			this.context = context;
			this.resourceId = resourceId;
			this.calcGridViewColumnWidth = gridViewColumnWidth;
			this.photoList = photoList;
			layoutInflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			// Seeding every index with false lets getView and the upload thread unbox get(i) for
			// any position.
			for(int i=0; i<this.photoList.size(); i++)
				isSelectedGallery.put(i, false);
		}
		
		/**
		 * Public override so onDestroy can call it; it only logs and defers to Object.finalize.
		 */
		@Override
		public void finalize() throws Throwable{
			DebugLog.log("finalize() called");
			
			super.finalize();
		}

		public int getCount()
		{
			return photoList.size();
		}

		public Object getItem(int position)
		{
			if(position<photoList.size() && position != 0){
				 return photoList.get(position);
			}
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Cached child views of one grid cell, stored as that cell's tag.
		 */
		private class GalleryViewHolder{
			public ImageView image;
            public ImageView playIcon;
            public CheckBox cBox;
			public int position;
			public String path;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try{
				GalleryViewHolder holder;
	
				// A cell is inflated only when no recycled view is offered; otherwise its holder
				// is taken from the tag.
				if (convertView == null)
				{
					holder = new GalleryViewHolder();
					convertView = layoutInflater.inflate(resourceId, null);
					holder.image = ((ImageView)convertView.findViewById(R.id.ItemImage));
					holder.image.setLayoutParams(new FrameLayout.LayoutParams(calcGridViewColumnWidth, calcGridViewColumnWidth));
					holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holder.playIcon =((ImageView)convertView.findViewById(R.id.playIcon));
					holder.cBox = ((CheckBox)convertView.findViewById(R.id.gallery_checkbox));
	
					convertView.setTag(holder);
				}else
					holder = (GalleryViewHolder)convertView.getTag();

                MediaDataStore dataStore = photoList.get(position);
                if(dataStore.getType().equals("video")) {
                    holder.playIcon.setVisibility(View.VISIBLE);
					imageLoaderSet(dataStore.getData(), holder.image, QphotoDefaultImageOptions.Type.LOCAL_VIDEO, null);
                }else{
                    holder.playIcon.setVisibility(View.GONE);
					imageLoaderSet(dataStore.getData(), holder.image, QphotoDefaultImageOptions.Type.LOCAL_PHOTO, null);
                }

                // The size is set again on every bind because a recycled cell may still have the
                // width from before a rotation.
                holder.image.setLayoutParams(new FrameLayout.LayoutParams(calcGridViewColumnWidth, calcGridViewColumnWidth));
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                
                // Recycled cells keep their old check state, so it is restored from the map by
                // position on each bind.
                holder.cBox.setChecked(isSelectedGallery.get(position));
			}catch(Exception ex){
				DebugLog.log(ex);
			}
			
			return convertView;
		}	
		
		public void setGridViewColumnWidthChange(int width){
			this.calcGridViewColumnWidth = width;
		}
	}	

	//  force gc to release memory
	@Override
	protected void onResume() {
		super.onResume();
		// A session that is no longer initialised ends this screen with RESULT_CANCELED.
		if (QBW_SessionManager.getSingletonObject().isInited() == false)
		{
			setResult(RESULT_CANCELED);
			finish();
		}

		System.gc();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	/**
	 * Orders entries by their getDateModified strings, compared case-insensitively with the second
	 * against the first so larger values come first; e.g. "20" sorts before "19".
	 */
	private class DateModifiedComparator implements Comparator<Object> {
	      @Override
	      public int compare(Object object1, Object object2) {
	         MediaDataStore one = (MediaDataStore)object1;
	         MediaDataStore two = (MediaDataStore)object2;

	         String s1 = one.getDateModified();
	         String s2 = two.getDateModified();
	         return s2.toLowerCase().compareTo(s1.toLowerCase());
	       }
	   } // end comparator class
}
