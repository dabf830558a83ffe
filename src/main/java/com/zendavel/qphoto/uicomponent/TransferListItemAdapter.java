/*
 * Backs a ListView of file transfers, in upload or download mode, turning each FileItem into a
 * task row or one of two summary header rows. Rows are filled from the upload or download service
 * taken at construction: progress, speed, sizes, start time, target path and a thumbnail drawn
 * through the shared image loader. startUpdateProgress runs a background loop that copies the
 * service's transfer list every second and posts it to a handler, which replaces the adapter's
 * list and refreshes the view on the handler's thread. Row buttons reach small listener classes
 * that stop, remove, retry or open a transfer, some after a confirmation dialog that first changes
 * the task's network, overwrite or certificate settings.
 */
package com.zendavel.qphoto.uicomponent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList;
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivity;
import com.zendavel.qphoto.service.DownloadService;
import com.zendavel.qphoto.service.QphotoDownloadTask;
import com.zendavel.qphoto.service.QphotoUploadTask;
import com.zendavel.qphoto.service.UploadService;
import com.zendavel.qphoto.transferstatus.SelectedListener;
import com.zendavel.qphoto.transferstatus.TransferItemActionNotifyListener;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class TransferListItemAdapter extends BaseAdapter {
	/**
	 * Static, so every adapter instance shares whichever loader the most recent constructor
	 * fetched; showTask draws every thumbnail through it.
	 */
	static ImageLoader mImageLoader;
	private MimeTypes mMimeTypes;
	/**
	 * Selects upload or download behaviour everywhere below. Callers set it with MODE_UPLOAD or
	 * MODE_DOWNLOAD, but the code compares it with UPLOAD_MODE and DOWNLOAD_MODE; both pairs hold
	 * 1 and 2, so they must stay equal.
	 */
	public int mMode = MODE_UPLOAD;
	private LayoutInflater mInflater;
	private TransferItemActionNotifyListener mListener;
	/**
	 * Rows in display order. It starts null, enqueue creates it and appends to it, and each poll
	 * replaces it whole with a fresh copy of the service's list.
	 */
	private ArrayList<FileItem> mItemList = null;
	private Map<Integer, Boolean> mIsSelectedItem = new HashMap<Integer, Boolean>(); 
	private Context mContext;

	public Handler mHandler = new Handler();
	
	private int mStatus;
	/**
	 * Mirrors an index so the last item comes first: with 5 items, position 1 maps to 5-1-1 = 3. A
	 * null or empty list, or a position at or past the end, yields 0.
	 */
	private int reversePosition(int position)
	{
		if(mItemList != null && mItemList.size()>0 && position<mItemList.size())
			return mItemList.size()-1-position;
		else 
			return 0;
	}
	
	/**
	 * Icons for each file category, loaded once in the constructor so iconfilter can return them
	 * without reading resources for every row.
	 */
	private volatile Drawable mDocDrawable;
	private volatile Drawable mXlsDrawable;
	private volatile Drawable mHtmlDrawable;
	private volatile Drawable mPdfDrawable;
	private volatile Drawable mPptDrawable;
	private volatile Drawable mTxtDrawable;
	private volatile Drawable mPhotoDrawable;
	private volatile Drawable mAudioDrawable;
	private volatile Drawable mVideoDrawable;
	private volatile Drawable mPicDrawable;
	private volatile Drawable mUndefinedDrawable;
	
	
	/**
	 * Builds the adapter in upload mode with no item list yet. It loads the icons, takes the
	 * shared services and image loader, prepares the thumbnail options and parses the MIME table,
	 * which throws a RuntimeException if the XML cannot be read.
	 */
	public TransferListItemAdapter(Context context, QCL_Server server) 
	{
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Icons load only when a context is given; without one they stay null, and iconfilter
		// would then return null.
		if(context!=null)
		{
			mDocDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_doc);
			mXlsDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_excel);
			mHtmlDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_html);
			mPdfDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_pdf);
			mPptDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_ppt);
			mTxtDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_text);
			mPhotoDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_image);
			mAudioDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_audio);
			mVideoDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_video);
			mUndefinedDrawable = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_unknow);
			
			
		}

		// The services are read once here; polling, row binding and every button action use these
		// references.
		mDownloadService = CommonResource.getDownloadService();
		mUploadService = CommonResource.getUploadService();
		SelServer = server;
		
		mImageLoader = Utils.getImageLoaderInstance(mContext);
		
		// Photo thumbnails show the grid photo placeholder while loading or when the URI is empty.
		// They are cached in memory and on disk, decoded with an integer down-sampling factor and
		// stored in RGB_565, which takes two bytes per pixel instead of four.
		optionsPhoto = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_photo_grid)
		.showImageForEmptyUri(R.drawable.ic_photo_grid)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		
		// Same settings for video rows; only the placeholder image differs.
		optionsVideo = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_video_grid)
		.showImageForEmptyUri(R.drawable.ic_video_grid)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
				
		getMimeTypes();
	}
	
	
	
	/**
	 * Runs the base constructor, which leaves MODE_UPLOAD, then sets the given mode and appends
	 * the items, skipping nulls.
	 */
	public TransferListItemAdapter(Context context, ArrayList<FileItem> itemList, int mode, QCL_Server server) 
	{
		this(context, server);
		mMode = mode;
		enqueue(itemList);

		
		
	}
	

	/**
	 * Public mode values that callers pass to the four-argument constructor or write to mMode.
	 */
	public final static int MODE_UPLOAD = 1;
	public final static int MODE_DOWNLOAD = 2;
	private final int UPLOAD_MODE = 1;
	private final int DOWNLOAD_MODE = 2;

	private DownloadService mDownloadService = null;
	private UploadService mUploadService = null;
	
	/**
	 * Both are built in the constructor; showTask picks one for each row based on the item's type.
	 */
	private DisplayImageOptions optionsPhoto;
	private DisplayImageOptions optionsVideo;

	private QCL_Server SelServer;
	/**
	 * Maps a lower-case file extension to an icon. The comparisons are exact and case-sensitive,
	 * so "PDF" misses the named cases, goes on to the photo, audio and video lookups, and ends at
	 * the undefined icon unless a list holds it. Document types are tested first, so they win over
	 * any MimeHelper list entry. Type must not be null.
	 */
	public Drawable iconfilter(String Type){
		Drawable result;
		
		if(Type.equals("doc") || Type.equals("docx")){
			result = this.mDocDrawable;
		}else if(Type.equals("xls") || Type.equals("xlsx")){
			result = this.mXlsDrawable;
			
		}else if(Type.equals("htm") || Type.equals("html")){
			result = this.mHtmlDrawable;
			
		}else if(Type.equals("pdf")){
			result = this.mPdfDrawable;
			
		}else if(Type.equals("ppt") || Type.equals("pptx")){
			result = this.mPptDrawable;
			
		}else if(Type.equals("txt")){
			result = this.mTxtDrawable;
			
		}else if(MimeHelper.PHOTO_TYPE_LIST.get(Type) != null){
			result = this.mPhotoDrawable;
			
		}else if(MimeHelper.AUDIO_TYPE_LIST.get(Type) != null){
			result = this.mAudioDrawable;
			
		}else if(MimeHelper.VIDEO_TYPE_LIST.get(Type) != null){
			result = this.mVideoDrawable;
		}else{
			result = this.mUndefinedDrawable;
		}
		return result;
	}

	/**
	 * One flag shared by every polling thread. Setting it ends each loop at its next check, which
	 * can come up to one sleep, about a second, later.
	 */
	private boolean mStopUpdateProgress = false;
	
	// Polls the service's transfer list once a second and hands a copy to the UI thread
	public void startUpdateProgress()
	{
		// Each call starts another thread. All of them watch this one flag, so a single
		// stopUpdateProgress ends them all.
		mStopUpdateProgress = false;
		new Thread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				
				while(!mStopUpdateProgress)
				{
					// Message.obtain reuses a message from the global pool when one is free.
					Message msg = Message.obtain();
					if(msg!=null)
					{
						// A new list is built on each tick, so the UI thread gets its own list
						// rather than the service's live one; the FileItem objects inside are
						// still shared.
						ArrayList<FileItem> list = new ArrayList<FileItem>();
						// In a mode other than the two known ones the list stays empty, and the
						// next refresh shows no rows.
						if(mMode==UPLOAD_MODE)
						{
							list.addAll(mUploadService.getUploadList());
						}
						else if(mMode==DOWNLOAD_MODE)
						{
							list.addAll(mDownloadService.getDownloadList());
						}
						msg.obj = list;
						// Sending hands the list to the handler's thread, where it replaces the
						// adapter's list and the view is refreshed.
						mNotifyDataSetChangedHandler.sendMessage(msg);
					}
					
					try 
					{
						// One-second polling interval. An interrupt is only logged, and the loop
						// carries on until the flag is set.
						Thread.sleep(1000);
					} 
					catch (InterruptedException e)
					{
						DebugLog.log(e);
					}
				}
			}
		}).start();
		
	}
	
	/**
	 * Only sets the flag. A list that is already being built may still be posted before the thread
	 * exits.
	 */
	public void stopUpdateProgress()
	{
		mStopUpdateProgress = true;
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that built the adapter, normally the UI thread.
	 */
	private Handler mNotifyDataSetChangedHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// A null payload is ignored, leaving the current list and view as they are.
			if(msg.obj!=null)
			{
				// Replaces rather than merges, so items added through setViewList are gone after
				// the next poll.
				mItemList = (ArrayList<FileItem>)msg.obj;
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Appends to the current list instead of replacing it; duplicates are kept and nulls are
	 * skipped.
	 */
	public void setViewList(ArrayList<FileItem> itemList)
	{
		enqueue(itemList);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers show up in the adapter.
	 */
	public ArrayList<FileItem> getList() {
		return mItemList;
	}
	
	/**
	 * Needs mItemList to exist. That holds after the four-argument constructor, a setViewList call
	 * or the first poll.
	 */
	@Override
	public int getCount() 
	{
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mItemList.get(position);
	}

	/**
	 * The position is the id, so ids do not stay stable across polls that reorder or replace the
	 * list.
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * Picks the row kind from the item's list type. For a null item, or a list type outside 0 to
	 * 2, the recycled view is returned unchanged, and it may be null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		FileItem data = mItemList.get(position);
		
		if(data!=null)
		{
			// 0: transfer task, 1: incomplete header, 2: completed header
			switch (data.getListType()) {
			case 0:
				convertView = showTask(position, convertView, data);
				break;
				
			case 1:
				convertView = showIncompleteTaskHeader(position, convertView, data);
				break;
			case 2:
				convertView = showCompletedTaskHeader(position, convertView, data);
				break;	
			}
		}
		return convertView;
	}
	
	/**
	 * Headers are always inflated fresh and never reuse convertView. Tag 1 marks them so showTask
	 * will not reuse them as task rows. The number shown is the service-wide incomplete total from
	 * CommonResource, not a count of this adapter's rows.
	 */
	private View showIncompleteTaskHeader(int position, View convertView, FileItem data)
	{
		View row = mInflater.inflate(R.layout.listview_item_incomplete_summary_header, null, false);
		row.setTag(1);
		TextView text = (TextView) row.findViewById(R.id.textView_IncompleteSummary);  
		if(text!=null)
		{
			if(mMode == UPLOAD_MODE)
				text.setText(Integer.toString(CommonResource.getUploadIncompleteCount()));
			else if(mMode == DOWNLOAD_MODE)
				text.setText(Integer.toString(CommonResource.getDownloadIncompleteCount()));
		}
		
		return row;
	}
	
	/**
	 * Works like the incomplete header, but the row is tagged 2 and shows the completed total.
	 */
	private View showCompletedTaskHeader(int position, View convertView, FileItem data)
	{
		View row = mInflater.inflate(R.layout.listview_item_completed_summary_header, null, false);
		row.setTag(2);
		TextView text = (TextView) row.findViewById(R.id.textView_CompletedSummary);
		if(text!=null)
		{
			if(mMode == UPLOAD_MODE)
				text.setText(Integer.toString(CommonResource.getUploadCompletedCount()));
			else if(mMode == DOWNLOAD_MODE)
				text.setText(Integer.toString(CommonResource.getDownloadCompletedCount()));
		}
		return row;
	}

	/**
	 * Binds one transfer to a row in this order: reuse or inflate, target path text, status text
	 * and look, figures from the service, button listeners, then the thumbnail. Every task row is
	 * tagged 0, so later calls can tell it is reusable.
	 */
	private TransferListItem showTask(int position, View convertView, FileItem data) {

		TransferListItem row;
		
		if(convertView==null)
		{
			// Inflated without a parent; the layout's root must be a TransferListItem for the cast
			// to succeed.
			row = (TransferListItem)mInflater.inflate(R.layout.widget_listitem_transfer, null, false);
		}
		else
		{
			// Only task rows (tag 0) can be reused; header rows need a fresh task view
			int viewtype =(Integer) convertView.getTag();
			if (viewtype == 0)
				row = (TransferListItem)convertView;
			else
				row = (TransferListItem)mInflater.inflate(R.layout.widget_listitem_transfer, null, false);
		}
		
		row.setTag(0);

		row.setData(data, position, mStatus);
		// Builds the destination shown with the file name. For an upload with no album, an
		// explicit target path wins, prefixed with "/"; otherwise the user policy picks a dated
		// folder. For an upload to an album, it is the explicit path, else /Multimedia/ plus the
		// album name. For a download, it is the item's original path as given.
		String displayTargetPath = "";
		if(mMode == UPLOAD_MODE)
			if(data.getAlbumId().equals("")){
				if(data.getTargetPath().isEmpty()){
					// Today's date in yyyy-MM-dd form. It is appended straight after the folder
					// with no separator, so any slash must come from the folder string.
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");    
					String date = sDateFormat.format(new Date());
					// Policy "0" uses the session's default upload path when one is set, else
					// /Multimedia/; "1" and "2" use fixed home folders. Any other policy leaves
					// the text empty. Example: a default path of "Camera/" gives "/Camera/"
					// followed by the date.
					if(data.getUserPolicy().equals("0")){
						if(CommonResource.getSelectedSession()!=null && !CommonResource.getSelectedSession().getDefaultUploadPath().equals("")){
							displayTargetPath = "/"+CommonResource.getSelectedSession().getDefaultUploadPath() + date;
						}else{
							displayTargetPath = "/Multimedia/"+ date;
						}
						
					}else if(data.getUserPolicy().equals("1")){
						displayTargetPath = "homes/admin/"+ date;
					}else if(data.getUserPolicy().equals("2")){
						displayTargetPath = "homes/admin/.Qsync/"+ date;
					}
				}else
					displayTargetPath = "/"+data.getTargetPath();
			}else{
				if(data.getTargetPath().equals(""))
					displayTargetPath = "/Multimedia/"+data.getAlbumName();
				else
					displayTargetPath = "/"+data.getTargetPath();
			}
		else if(mMode == DOWNLOAD_MODE)
			displayTargetPath = data.getOriginalPath();
		row.setTextTargetPath(displayTargetPath);
		row.setFileName(data.getName());
		
		// Row taps go to a new ListItemSelectedListener attached on each bind.
		row.setSelectedListener(new ListItemSelectedListener());
		
		
		// Maps the transfer status to status text and the row's look. Codes 1 and 4 both show the
		// transferring look, with uploading and downloading text respectively. Code 2 picks the
		// success look for the current mode. Codes 3, 9 and 12 share the failed look, and 7 shows
		// the Wi-Fi-only pause. Unlisted codes, such as 8, fall to the waiting state used for 0.
		switch(data.mTransferStatus)
		{
		case 0:
			row.setTextStatus(R.string.wating);
			row.showWaitingStatus();
			break;
		case 1:
			row.setTextStatus(R.string.uploading);
			row.showTransferringStatus();
			break;
		case 2:
			if(mMode == UPLOAD_MODE){
				row.setTextStatus(R.string.uploaded);
				row.showUploadSuccessStatus();
			}else if(mMode == DOWNLOAD_MODE){
				row.setTextStatus(R.string.downloaded);
				row.showDownloadSuccessStatus();
			}
			break;
		case 3:
			if(mMode == UPLOAD_MODE){
				row.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
			}
			else if(mMode == DOWNLOAD_MODE){
				row.setTextStatus(R.string.str_download_failed_waiting_for_retry);
			}
			row.showTransferFailedStatus();
			break;
		case 4:
			row.setTextStatus(R.string.downloading);
			row.showTransferringStatus();
		break;
		case 5:
			row.setTextStatus(R.string.str_stopped);
			row.showTransferStoppedStatus();
		break;
		case 6:
			if(mMode == UPLOAD_MODE){
				row.setTextStatus(R.string.str_upload_skipped);
			}else if(mMode == DOWNLOAD_MODE){
					row.setTextStatus(R.string.str_download_skipped);
			}
			row.showTransferSkippedStatus();
		break;
		case 7:
			if(mMode == UPLOAD_MODE){
				row.setTextStatus(R.string.str_paused_wifi_only);
				
			}else if(mMode == DOWNLOAD_MODE){
					row.setTextStatus(R.string.str_paused_wifi_only);
			}
			row.showTransferFailedWifiOnlyStatus();
		break;
		case 9:
			if(mMode == UPLOAD_MODE){
				row.setTextStatus(R.string.str_failed_authentication_failure);
			}else if(mMode == DOWNLOAD_MODE){
				row.setTextStatus(R.string.str_failed_authentication_failure);
			}
			row.showTransferFailedStatus();
		break;
		case 12:
			if(mMode == UPLOAD_MODE){
				row.setTextStatus(R.string.str_failed_sslcertificate_failure);
			}else if(mMode == DOWNLOAD_MODE){
				row.setTextStatus(R.string.str_failed_sslcertificate_failure);
			}
			row.showTransferFailedStatus();
		break;
		default:
			row.setTextStatus(R.string.wating);
			row.showWaitingStatus();
			break;
		}
		// Only items typed "image" get the photo placeholder; every other type, audio included,
		// gets the video one.
		DisplayImageOptions displayImageOptions;
		if (data.getType().equals("image"))
			displayImageOptions = optionsPhoto;
		else
			displayImageOptions = optionsVideo;
		if(mMode == UPLOAD_MODE)
		{
			row.setNasName(mUploadService.getServerName(data));
			row.setAverageSpeed(mUploadService.getAverageSpeed(data));
			row.setProgress(mUploadService.getProgress(data));
			// The pause button is hidden at full progress. Progress is read from the service a
			// second time here, so it can differ from the value just shown.
			if(mUploadService.getProgress(data)==100){
				row.showPauseButton(false);
			}
			row.setTextTotalSize(mUploadService.getTotalFileLengthInBytes(data));
			row.setTextStartTime(mUploadService.getInsertTime(data));
			// A completed transfer shows its full size as transferred, so the row reads total of
			// total even if the service's byte counter differs.
			if (data.mTransferStatus == 2)
				row.setTextTransferedSize(mUploadService.getTotalFileLengthInBytes(data));
			else
				row.setTextTransferedSize(mUploadService.getTransferedFileLengthInBytes(data));
			// New listener objects are attached on every bind. They keep no row state and act on
			// whatever item the row reports when a button is pressed.
			row.setTransferItemRemoveActionNotifyListener(new RemoveUploadItemActionNotifyListener());
			row.setTransferItemRetryActionNotifyListener(new RetryUploadItemActionNotifyListener());
			row.setTransferItemPauseActionNotifyListener(new StopUploadItemActionNotifyListener());
			row.setTransferItemPlayActionNotifyListener(new PlayUploadItemActionNotifyListener());
			
			
			
			
			String filepath;	

			// Uploads come from local files, so the thumbnail loads from the local path as a file
			// URI.
			filepath = "file://"+data.getPath();


			mImageLoader.displayImage(filepath, row.getItemImageView(), displayImageOptions);
		}
		else if(mMode == DOWNLOAD_MODE)
		{
			row.setNasName(mDownloadService.getServerName(data));
			row.setAverageSpeed(mDownloadService.getAverageSpeed(data));
			row.setProgress(mDownloadService.getProgress(data));
			row.setTextTotalSize(mDownloadService.getTotalFileLengthInBytes(data));
			row.setTextStartTime(mDownloadService.getInsertTime(data));
			if (data.mTransferStatus == 2)
				row.setTextTransferedSize(mDownloadService.getTotalFileLengthInBytes(data));
			else
				row.setTextTransferedSize(mDownloadService.getTransferedFileLengthInBytes(data));
			// Only download rows get the open action.
			row.setTransferItemRemoveActionNotifyListener(new RemoveDownloadItemActionNotifyListener());
			row.setTransferItemRetryActionNotifyListener(new RetryDownloadItemActionNotifyListener());
			row.setTransferItemOpenActionNotifyListener(new OpenDownloadItemActionNotifyListener());
			row.setTransferItemPauseActionNotifyListener(new StopDownloadItemActionNotifyListener());
			row.setTransferItemPlayActionNotifyListener(new PlayDownloadItemActionNotifyListener());

			// Download thumbnails load from the item's image URL, and the file id is passed to the
			// loader with it.
			mImageLoader.displayImage(data.getImageUrl(), data.getImageloader_FileID(), row.getItemImageView(), displayImageOptions);
		}
		
		
		
		
		
		return row;
	}
	
	/**
	 * Stop action for downloads: passes the row's item to the download service.
	 */
	private class StopDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, TransferListItem item) {
			mDownloadService.stopItem(item.getData());		
		}	
	}
	
	
	private class StopUploadItemActionNotifyListener implements TransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, TransferListItem item) {
			mUploadService.stopItem(item.getData());			
		}	
	}
	
	/**
	 * Opens a downloaded file in whatever app handles its MIME type. The path joins the
	 * destination folder and the name with no separator, so the folder string must end with one.
	 * If no activity can be started, for example when no app matches, the exception is logged and
	 * dropped.
	 */
	private class OpenDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, TransferListItem item) {
			if(mMode == DOWNLOAD_MODE)
			{
				// The type comes from the file name through the parsed table, and the intent
				// carries whatever the lookup returns.
				String type = mMimeTypes.getMimeType(item.getData().getName());
				
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			    Uri data = Uri.fromFile(new File(item.getData().getDownloadDestPath()+item.getData().getName()));
			    intent.setDataAndType(data, type);
			    try {
			        mContext.startActivity(intent);
			    } catch (Exception e) {
			        DebugLog.log(e);
			    }
		    }
		}
	}
	
	/**
	 * Row tap handler. Only a completed download (status 2) does anything. It describes the file
	 * as one media entry, installs a one-item playlist on the player activity, then calls the
	 * adapter's listener, if one is set, with command 0 and position 0. All other taps, completed
	 * uploads included, are ignored.
	 */
	class ListItemSelectedListener implements SelectedListener
	{
		@Override
		public void notifyItemSelected(TransferListItem item)
		{
			
			if(mMode == DOWNLOAD_MODE)
			{
				if( item.getData().mTransferStatus == 2)
				{
					ArrayList<QCL_MediaEntry> photoList = new ArrayList<QCL_MediaEntry>();
					QCL_MediaEntry bean = new QCL_MediaEntry();
					
					FileItem fileInfo = item.getData();
		    		// Decoding bounds only reads the image's dimensions without allocating its
		    		// pixels.
		    		BitmapFactory.Options options = new BitmapFactory.Options();
		    		options.inJustDecodeBounds = true;	    		
		    		int Width = 0;
					int Height = 0;
					String type = mMimeTypes.getMimeType(fileInfo.getName());
					if(CommonResource.isVideo(fileInfo.getName()))
					{
						bean.setMediaType("video");
						MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
					    String height = "0";
					    String width = "0";
					    // If the retriever cannot open or read the file, the exception is ignored
					    // and both sizes stay "0".
					    try {
					        metaRetriever.setDataSource(fileInfo.getDownloadDestPath()+fileInfo.getName());
					    	height = metaRetriever.extractMetadata(19);
					        width = metaRetriever.extractMetadata(18);
					    } 
					    catch(Exception e){
					    	
					    }
					    
					    bean.setWidth(width);
						bean.setHeight(height);
					}
					else
					{
						// Anything not judged a video is treated as a photo, and its size is read
						// from the file header.
						BitmapFactory.decodeFile(fileInfo.getDownloadDestPath()+fileInfo.getName(), options);
			    		Width = options.outWidth;
			    		bean.setWidth(Integer.toString(Width));
			    		Height = options.outHeight;
			    		bean.setHeight(Integer.toString(Height));
			    		bean.setMediaType("photo");
					}
					bean.setFileName(item.getData().getName());
					bean.setPictureTitle(item.getData().getName());
					bean.setPrefix(item.getData().getDownloadDestPath());
					bean.setPath(item.getData().getDownloadDestPath()+item.getData().getName());
					bean.setPlayUrl("file://" + bean.getPath());
					bean.setMime(type);
					// Duration is asked for photos as well; the bean stores whatever the helper
					// returns for that path.
					bean.setDuration(String.valueOf(FileUtils.getLocalVideoDuration(bean.getPath())));
					bean.setFileSize(fileInfo.getSize());
					// All three date fields take the transfer's completion time.
					bean.setDateTime(fileInfo.getCompleteTime());
					bean.setDateModified(fileInfo.getCompleteTime());
					bean.setDateCreated(fileInfo.getCompleteTime());
					bean.setLocalFile(true);
					photoList.add(bean);
					// A playlist holding only this file, so the player starts on it.
					MediaPlayList tList = new MediaPlayList("QPHOTO_DOWNLOANDFOLDER_PLAYLIST", MediaPlayList.ListSource.LocalFolder, 0, photoList);
					// Static setters: the player activity reads this playlist when it starts.
					// Nothing in this method launches it.
					QphotoListPlayerActivity.setPlayList(null, tList, tList.getCurrentIndex(), tList.getAllItemCount());
					QphotoListPlayerActivity.shouldRemoveMiniPlayerBeforePlayer();
					if(mListener!=null)
						mListener.actionExecuted(0, 0, item);
				}
			}
			else if(mMode == UPLOAD_MODE){
				if( item.getData().mTransferStatus == 2)
				{
					
				}
			}
		}		
	}
	
	/**
	 * Removes the item through the download service. This adapter's list changes only when a poll
	 * delivers the service's updated list.
	 */
	private class RemoveDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, TransferListItem item) {
			mDownloadService.removeItem(item.getData());
						
		}		
	}
	
	private class RemoveUploadItemActionNotifyListener implements TransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, TransferListItem item) {
			mUploadService.removeItem(item.getData());
					
		}		
	}
	
	/**
	 * Retry for downloads, chosen by status. 7 (paused for Wi-Fi only) asks before using mobile
	 * data, and on confirm sets network policy 0 and the forced mobile transfer flag. 6 (skipped)
	 * asks before overwriting, and on confirm sets the overwrite rule. 12 (certificate failure)
	 * asks whether to accept the certificate. Any other status restarts at once. Cancel on the
	 * first two dialogs leaves the item untouched.
	 */
	private class RetryDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, TransferListItem item) {
			final FileItem fileItem = item.getData();
			if (fileItem != null) {
				if(fileItem.mTransferStatus==7){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.app_name);
                    dialog.setMessage(R.string.str_dialog_message_use_3G);
                    dialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                QphotoDownloadTask task = mDownloadService.getTask(fileItem);
                                // The task may be missing. The item is started either way, and an
                                // exception from either step is logged.
                                if(task!=null){
                                    task.setNetworkPolicy(0);
                                    task.setForce3GTransfer(true);
                                }
                                mDownloadService.startItem(fileItem);
                            }catch (Exception e){
                                DebugLog.log(e);
                            }

                        }
                    });

                    dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                }else if(fileItem.mTransferStatus==6){
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
					dialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								QphotoDownloadTask task = mDownloadService.getTask(fileItem);
								if(task!=null){
									task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
								}
								mDownloadService.startItem(fileItem);
							}catch (Exception e){
								DebugLog.log(e);
							}
							
						}
					});
					 
					dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					dialog.show();
				}else if(fileItem.mTransferStatus == 12){
					QBU_DialogManager.showMessageDialog2(mContext,
							mContext.getResources().getString(R.string.verify_certificate),
							String.format(mContext.getResources().getString(R.string.cannot_confirm_address_is_secure),
									mContext.getResources().getString(R.string.app_name)),
									false, "", null,
							mContext.getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Accepting marks the task to pass certificate checks, then
									// restarts it.
									QphotoDownloadTask task = mDownloadService.getTask(fileItem);
									if(task != null){
										task.setSSLCertificatePass(true);
									}
									if(mDownloadService != null){
										mDownloadService.startItem(fileItem);
									}
								}
							},
							mContext.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel restarts the item too, but without the certificate
									// pass, so the same check runs again.
									if(mDownloadService != null){
										mDownloadService.startItem(fileItem);
									}
								}
							});
				}else {
					mDownloadService.startItem(fileItem);
				}
			}
		}		
	}
	
	/**
	 * Upload version of the download retry: the same three dialogs and settings, applied to the
	 * upload task through the upload service.
	 */
	private class RetryUploadItemActionNotifyListener implements TransferItemActionNotifyListener
	{
		@Override
		public void actionExecuted(int command, int position, TransferListItem item)
		{
			final FileItem fileItem = item.getData();
			if (fileItem != null) {
				if(fileItem.mTransferStatus==7){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.app_name);
                    dialog.setMessage(R.string.str_dialog_message_use_3G);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                QphotoUploadTask task = mUploadService.getTask(fileItem);
                                if(task!=null){
                                    task.setNetworkPolicy(0);
                                    task.setForce3GTransfer(true);
                                }
                                mUploadService.startItem(fileItem);
                            }catch (Exception e){
                                DebugLog.log(e);
                            }

                        }
                    });

                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                }else if(fileItem.mTransferStatus==6){
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
					dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
							QphotoUploadTask task = mUploadService.getTask(fileItem);
							if(task!=null){
								task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
							}
							mUploadService.startItem(fileItem);
					}catch (Exception e){
								DebugLog.log(e);
							}
					}
					});
					 
					dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					dialog.show();
				}else if(fileItem.mTransferStatus == 12){
					QBU_DialogManager.showMessageDialog2(mContext,
							mContext.getResources().getString(R.string.verify_certificate),
							String.format(mContext.getResources().getString(R.string.cannot_confirm_address_is_secure),
									mContext.getResources().getString(R.string.app_name)),
									false, "", null,
							mContext.getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									QphotoUploadTask task = mUploadService.getTask(fileItem);
									if(task != null){
										task.setSSLCertificatePass(true);
									}
									mUploadService.startItem(fileItem);
								}
							},
							mContext.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mUploadService.startItem(fileItem);
								}
							});
				}else {
					mUploadService.startItem(fileItem);
				}
			}
		}		
	}
	
	/**
	 * Runs the same status checks, dialogs and restart as the upload retry, so a change to one
	 * should be made in the other.
	 */
	private class PlayUploadItemActionNotifyListener implements TransferItemActionNotifyListener
	{
		@Override
		public void actionExecuted(int command, int position, TransferListItem item)
		{
			final FileItem fileItem = item.getData();
			if (fileItem != null) {
				if(fileItem.mTransferStatus==7){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.app_name);
                    dialog.setMessage(R.string.str_dialog_message_use_3G);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                QphotoUploadTask task = mUploadService.getTask(fileItem);
                                if(task!=null){
                                    task.setNetworkPolicy(0);
                                    task.setForce3GTransfer(true);
                                }
                                mUploadService.startItem(fileItem);
                            }catch (Exception e){
                                DebugLog.log(e);
                            }

                        }
                    });

                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                }else if(fileItem.mTransferStatus==6){
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
					dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
							QphotoUploadTask task = mUploadService.getTask(fileItem);
							if(task!=null){
								task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
							}
							mUploadService.startItem(fileItem);
					}catch (Exception e){
								DebugLog.log(e);
							}
					}
					});
					 
					dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
						}
					});
					dialog.show();
				}else if(fileItem.mTransferStatus == 12){
					QBU_DialogManager.showMessageDialog2(mContext,
							mContext.getResources().getString(R.string.verify_certificate),
							String.format(mContext.getResources().getString(R.string.cannot_confirm_address_is_secure),
									mContext.getResources().getString(R.string.app_name)),
									false, "", null,
							mContext.getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									QphotoUploadTask task = mUploadService.getTask(fileItem);
									if(task != null){
										task.setSSLCertificatePass(true);
									}
									mUploadService.startItem(fileItem);
								}
							},
							mContext.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									mUploadService.startItem(fileItem);
								}
							});
				}else {
					mUploadService.startItem(fileItem);					
				}
			}
		}
	}
	
	/**
	 * Runs the same status checks, dialogs and restart as the download retry, so a change to one
	 * should be made in the other.
	 */
	private class PlayDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, TransferListItem item) {
			final FileItem fileItem = item.getData();
			if (fileItem != null) {
				if(fileItem.mTransferStatus==7){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.app_name);
                    dialog.setMessage(R.string.str_dialog_message_use_3G);
                    dialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                QphotoDownloadTask task = mDownloadService.getTask(fileItem);
                                if(task!=null){
                                    task.setNetworkPolicy(0);
                                    task.setForce3GTransfer(true);
                                }
                                mDownloadService.startItem(fileItem);
                            }catch (Exception e){
                                DebugLog.log(e);
                            }

                        }
                    });

                    dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                }else if(fileItem.mTransferStatus==6){
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
					dialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								QphotoDownloadTask task = mDownloadService.getTask(fileItem);
								if(task!=null){
									task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
								}
								mDownloadService.startItem(fileItem);
							}catch (Exception e){
								DebugLog.log(e);
							}
							
						}
					});
					 
					dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					dialog.show();
				}else if(fileItem.mTransferStatus == 12){
					QBU_DialogManager.showMessageDialog2(mContext,
							mContext.getResources().getString(R.string.verify_certificate),
							String.format(mContext.getResources().getString(R.string.cannot_confirm_address_is_secure),
									mContext.getResources().getString(R.string.app_name)),
									false, "", null,
							mContext.getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									QphotoDownloadTask task = mDownloadService.getTask(fileItem);
									if(task != null){
										task.setSSLCertificatePass(true);
									}
									if(mDownloadService != null){
										mDownloadService.startItem(fileItem);
									}
								}
							},
							mContext.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(mDownloadService != null){
										mDownloadService.startItem(fileItem);
									}
								}
							});
				}else if(mDownloadService != null){
					mDownloadService.startItem(fileItem);
				}
			}
		}
	}

	/**
	 * Set by the owner; it is called after a completed download has been set up for playback.
	 */
	public void setTransferItemActionNotifyListener(TransferItemActionNotifyListener actionNotifyListner)
	{
		mListener = actionNotifyListner;
	}
	
	/**
	 * Creates the list on first use, then appends each non-null item in order and keeps the
	 * existing items.
	 */
	private void enqueue(ArrayList<FileItem> itemList)
	{
		if(mItemList==null)
			mItemList = new ArrayList<FileItem>();
		if(itemList!=null)
			for (FileItem item : itemList) 
			{
				if(item!=null)
					mItemList.add(item);
			}
	}
	
	/**
	 * Loads the MIME table from the app's XML resource. Parse and read errors both become
	 * RuntimeExceptions, so a bad resource makes construction fail.
	 */
	private void getMimeTypes()
	{
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
		
		try 
		{
			mMimeTypes = mtp.fromXmlResource(in);
		} 
		catch (XmlPullParserException e) 
		{
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} 
		catch (IOException e) 
		{
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
		finally
		{
			// Runs on success and on both failure paths, so the resource parser is always
			// released.
			in.close();
		}

	}
}
