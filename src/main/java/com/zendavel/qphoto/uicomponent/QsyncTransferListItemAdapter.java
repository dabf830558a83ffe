/*
 * Feeds an adapter view with upload-task rows and two summary header rows, choosing a layout from
 * each task's list type. Tasks arrive through the constructor or setViewList, which append them.
 * They also arrive through a polling thread started by startUpdateProgress, which posts the
 * service's upload list each second to a Handler that swaps the list in and refreshes the views.
 * Task rows get a type icon or thumbnail through the shared ImageLoader and a label chosen from
 * the task's status code. Their pause, remove, play and retry taps go to QsyncService, with
 * confirmation dialogs for status 7 and 5.
 */
package com.zendavel.qphoto.uicomponent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.qsync.QsyncService;
import com.zendavel.qphoto.qsync.QsyncUploadTask;
import com.zendavel.qphoto.transferstatus.QsyncTransferItemActionNotifyListener;

import java.io.IOException;
import java.util.ArrayList;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class QsyncTransferListItemAdapter extends BaseAdapter{
	public static final int MODE_UPLOAD				= 1;
	public static final int MODE_DOWNLOAD			= 2;
	
	public int mMode		= MODE_UPLOAD;
	
	private ArrayList<QsyncUploadTask> mTaskList	= null;
	private Context mContext 						= null;
	private LayoutInflater mInflater 				= null;
	
	public Handler mHandler			= new Handler();
	/**
	 * Read by the polling loop at the top of each pass; stopUpdateProgress sets it true to end the
	 * loop.
	 */
	private boolean mStopUpdateProgress	= false;
	private QsyncService mQsyncService		= null;
	private int mStatus;
	/**
	 * One processor instance, shared by the display options of every non-image row.
	 */
	private ThumbnailProcessor mThumbnailProcessor		= new ThumbnailProcessor();
	/**
	 * Static, so every adapter instance uses the same ImageLoader singleton.
	 */
	static ImageLoader mImageLoader 		= ImageLoader.getInstance();
    private volatile Drawable mPicDrawable;
    /**
     * Icons returned by iconfilter; they are loaded in the constructor only when the context is
     * non-null and otherwise stay null.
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
    private volatile Drawable mUndefinedDrawable;

	private MimeTypes mMimeTypes;
	
	/**
	 * Loads the icons and parses the MIME type XML. mTaskList stays null until enqueue or a poll
	 * sets it, so getCount needs one of those to have run first.
	 */
	public QsyncTransferListItemAdapter(Context context)
	{
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(context != null)
        {
        	mDocDrawable = context.getResources().getDrawable(R.drawable.ico_file_doc);
        	
            mXlsDrawable = context.getResources().getDrawable(R.drawable.ico_file_xls);

            mHtmlDrawable = context.getResources().getDrawable(R.drawable.ico_file_html);

            mPdfDrawable = context.getResources().getDrawable(R.drawable.ico_file_pdf);

            mPptDrawable = context.getResources().getDrawable(R.drawable.ico_file_ppt);

            mTxtDrawable = context.getResources().getDrawable(R.drawable.ico_file_txt);

            mPhotoDrawable = context.getResources().getDrawable(R.drawable.ico_file_pic);

            mAudioDrawable = context.getResources().getDrawable(R.drawable.ico_file_music);

            mVideoDrawable = context.getResources().getDrawable(R.drawable.ico_file_movie);

            mUndefinedDrawable = context.getResources().getDrawable(R.drawable.ico_file_undefined);

        }
		// Throws RuntimeException if the XML cannot be parsed, so construction fails instead of
		// going on without MIME types.
		getMimeTypes();
	}
	
	/**
	 * Runs the one-argument constructor first so icons and MIME types are ready, then records the
	 * mode and appends the non-null tasks of itemList.
	 */
	public QsyncTransferListItemAdapter(Context context, ArrayList<QsyncUploadTask> itemList, int mode)
	{
		this(context);
		mMode = mode;
		enqueue(itemList);
	}

    /**
     * Tests the named office, web, pdf and txt extensions first, then the photo, audio and video
     * maps from CommonResource; anything else gets the undefined icon. Matching is case-sensitive,
     * so callers pass lowercase extensions.
     */
    public Drawable iconfilter(String extension) {
		//Doc
		if (extension.equals("doc") || extension.equals("docx")) {
			return mDocDrawable;
		}
		//Xls
		if (extension.equals("xls") || extension.equals("xlsx")) {
			return mXlsDrawable;
		}
		//html
		if (extension.equals("htm") || extension.equals("html")) {
			return mHtmlDrawable;
		}
		//pdf
		if (extension.equals("pdf")) {
			return mPdfDrawable;
		}
		//ppt
		if (extension.equals("ppt") || extension.equals("pptx")) {
			return mPptDrawable;
		}
		//txt
		if (extension.equals("txt")) {
			return mTxtDrawable;
		}
		//photo
		if (CommonResource.PHOTO_TYPE_LIST.get(extension) != null) {
			return mPhotoDrawable;
		}
		//music
		if (CommonResource.AUDIO_TYPE_LIST.get(extension) != null) {
			return mAudioDrawable;
		}
		//video
		if (CommonResource.VIDEO_TYPE_LIST.get(extension) != null) {
			return mVideoDrawable;
		}
		
		return mUndefinedDrawable;
    }
    
    /**
     * Uses the same order of checks as iconfilter but returns the resource id, which
     * DisplayImageOptions needs for its stub, empty-URI and failure images. For "report.PDF",
     * showTask passes "pdf" and gets ico_file_pdf.
     */
    public int iconFilterResourceId(String extension) {
		//Doc
		if (extension.equals("doc") || extension.equals("docx")) {
			return R.drawable.ico_file_doc;
		}
		//Xls
		if (extension.equals("xls") || extension.equals("xlsx")) {
			return R.drawable.ico_file_xls;
		}
		//html
		if (extension.equals("htm") || extension.equals("html")) {
			return R.drawable.ico_file_html;
		}
		//pdf
		if (extension.equals("pdf")) {
			return R.drawable.ico_file_pdf;
		}
		//ppt
		if (extension.equals("ppt") || extension.equals("pptx")) {
			return R.drawable.ico_file_ppt;
		}
		//txt
		if (extension.equals("txt")) {
			return R.drawable.ico_file_txt;
		}
		//photo
		if (CommonResource.PHOTO_TYPE_LIST.get(extension) != null) {
			return R.drawable.ico_file_pic;
		}
		//music
		if (CommonResource.AUDIO_TYPE_LIST.get(extension) != null) {
			return R.drawable.ico_file_music;
		}
		//video
		if (CommonResource.VIDEO_TYPE_LIST.get(extension) != null) {
			return R.drawable.ico_file_movie;
		}
		
		return R.drawable.ico_file_undefined;
    }
	
	/**
	 * Starts a thread that fetches QsyncService's upload list about once a second and posts it to
	 * mNotifyDataSetChangedHandler, so the list is only swapped on the handler's thread. It clears
	 * the stop flag first so a start works after a stop. Each call starts another thread reading
	 * the same flag.
	 */
	public void startUpdateProgress()
	{
		mStopUpdateProgress = false;
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				while(!mStopUpdateProgress){
					ArrayList<QsyncUploadTask> taskList = QsyncService.getUploadList();
					Message msg = Message.obtain();
					// A null list from the service is skipped, so the adapter keeps showing its
					// previous list.
					if(msg!=null && taskList != null){						
						msg.obj = taskList;						
						mNotifyDataSetChangedHandler.sendMessage(msg);
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						DebugLog.log(e);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Only sets the flag; the polling thread sees it after its current sleep, so one more update
	 * may still arrive.
	 */
	public void stopUpdateProgress()
	{
		mStopUpdateProgress = true;
	}
	
	/**
	 * Delegates to enqueue, so tasks are appended, not replaced: with 3 tasks held, passing [a,
	 * null, b] leaves 5.
	 */
	public void setViewList(ArrayList<QsyncUploadTask> itemList)
	{
		enqueue(itemList);
	}
	
	/**
	 * Returns the live list, not a copy; after a poll it is the very list object the service
	 * returned.
	 */
	public ArrayList<QsyncUploadTask> getList()
	{
		return mTaskList;
	}

	/**
	 * Created on the thread that builds the adapter, so that thread's Looper runs handleMessage.
	 * Swapping mTaskList here keeps list changes and notifyDataSetChanged on the same thread as
	 * getView.
	 */
	private Handler mNotifyDataSetChangedHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mTaskList = (ArrayList<QsyncUploadTask>)msg.obj;
			notifyDataSetChanged();
		}
	};
	
	@Override
	public int getCount() {
		return mTaskList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTaskList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not follow a task when the list is refreshed.
		return position;
	}

	/**
	 * For a null task, or a list type other than 0, 1 or 2, the incoming convertView is returned
	 * unchanged.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final QsyncUploadTask data = mTaskList.get(position);
		if(data != null){
			// list type: 0 = task, 1 = incomplete header, 2 = completed header
			switch(data.getListType()){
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
	
	public void setTransferItemActionNotifyListener(QsyncTransferItemActionNotifyListener actionNotifyListner)
	{
	}
	
	/**
	 * Maps a position to its index counted from the end: with 5 tasks, position 1 gives 3. An
	 * empty list or an out-of-range position gives 0.
	 */
	private int reversePosition(int position)
	{
		int reversePos = 0;
		if(mTaskList != null && mTaskList.size() > 0)
		{
			if(position < mTaskList.size())
				reversePos = mTaskList.size() - 1 - position;
		}
		return reversePos;
	}
	
	
	/**
	 * Creates the backing list on first use, then adds each non-null item in order. A null
	 * itemList is ignored, so the list can stay empty but is not null afterwards.
	 */
	private void enqueue(ArrayList<QsyncUploadTask> itemList)
	{
		if(mTaskList == null)
			mTaskList = new ArrayList<QsyncUploadTask>();
		
		if(itemList != null)
		{
			for(QsyncUploadTask item : itemList)
			{
				if(item != null)
					mTaskList.add(item);
			}
		}
	}
	
	/**
	 * Reads the mimetypes XML resource through mContext, so the context must be non-null when the
	 * constructor reaches this call.
	 */
	private void getMimeTypes(){
		MimeTypeParser mtp = new MimeTypeParser();
		
		XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (IOException e) {
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
	}
	
	/**
	 * Always inflates a fresh header and ignores convertView. Tag 1 marks it so that showTask will
	 * not reuse it as a task row.
	 */
	private View showIncompleteTaskHeader(int position, View convertView, QsyncUploadTask data){
		
		View v = mInflater.inflate(R.layout.listview_item_incomplete_summary_header, null, false);
		v.setTag(1);
		final TextView text = (TextView)v.findViewById(R.id.textView_IncompleteSummary);
		
		if(text != null){
			text.setText(CommonResource.getAutoPhotoUploadIncompleteCount());
		}
		
		return v;
	}

	/**
	 * Works like the incomplete header, but is tagged 2 and shows the completed count.
	 */
	private View showCompletedTaskHeader(int position, View convertView, QsyncUploadTask data){
		View v = mInflater.inflate(R.layout.listview_item_completed_summary_header, null, false);
		v.setTag(2);
		final TextView text = (TextView)v.findViewById(R.id.textView_CompletedSummary);
		
		if(text != null){
			text.setText(CommonResource.getAutoPhotoUploadCompletedCount());
		}
		
		
		return v;
	}
	
	/**
	 * Reuses convertView only when its tag is 0, because header views are plain layouts and
	 * casting them to QsyncTransferListItem would fail. Every view built here carries an Integer
	 * tag, which the unboxing below relies on.
	 */
	private QsyncTransferListItem showTask(final int position, View convertView, QsyncUploadTask data){
		QsyncTransferListItem listItem;
		
		if (convertView == null) {					
			listItem = (QsyncTransferListItem)mInflater.inflate(R.layout.widget_listitem_qsynctransfer, null, false);
		}
		else 
		{
			final int mode = (Integer) convertView.getTag();
			if (mode == 0) {
				listItem = (QsyncTransferListItem)convertView;
			} 
			else {
				listItem = (QsyncTransferListItem)mInflater.inflate(R.layout.widget_listitem_qsynctransfer, null, false);
			}
		}
		
		listItem.setTag(0);
		listItem.setData(data, position, mStatus);
		
		listItem.setTextTargetPath(data.getDisplayRemoteFolderPath());
		listItem.setFileName(data.getLocalFileName());
		listItem.setNasName(data.getServer().getName());
		listItem.setProgress(data.getProgress());
		listItem.setTextStartTime(data.getInsertTime());

		// New listeners are attached on every bind; they take the task from the item passed to
		// actionExecuted rather than capturing data here.
		listItem.setTransferItemRemoveActionNotifyListener(new RemoveItemActionNotifyListener());
		listItem.setTransferItemPauseActionNotifyListener(new StopItemActionNotifyListener());
		listItem.setTransferItemPlayActionNotifyListener(new PlayItemActionNotifyListener());
		listItem.setTransferItemRetryActionNotifyListener(new RetryItemActionNotifyListener());
		
		//set status
		switch(data.getStatus()){
		case 0:
			listItem.setTextStatus(R.string.wating);
			listItem.showWaitingStatus();
			break;
		case 1:
			listItem.setTextStatus(R.string.uploaded);
			listItem.showTransferSuccessStatus();
			break;
		case 2:
			listItem.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
			listItem.showTransferFailedStatus();
			break;
		case 3:
			listItem.setTextStatus(R.string.uploading);
			listItem.showTransferringStatus();
			break;
		case 4:
			listItem.setTextStatus(R.string.str_stopped);
			listItem.showTransferStoppedStatus();
			break;
		case 5:
			listItem.setTextStatus(R.string.str_upload_skipped);
			listItem.showTransferSkippedStatus();
			break;
		case 7:
			listItem.setTextStatus(R.string.str_paused_wifi_only);
			listItem.showTransferFailedWifiOnlyStatus();
			break;
		case 9:
			listItem.setTextStatus(R.string.str_failed_authentication_failure);
			listItem.showTransferFailedStatus();
			break;
		default:
			listItem.setTextStatus(R.string.wating);
			listItem.showWaitingStatus();
			break;
		}
		
		listItem.setTextTransferedSize(data.getTransferedFileLengthInBytes());
		listItem.setTextTotalSize(data.getLocalFileSizeInBytes());
		listItem.setAverageSpeed(data.getAverageSpeed());

		// without a dot the whole file name is used as the extension
		int lastIndexOfDot = data.getLocalFileName().lastIndexOf(".");
		String ExtenstionType = "";
		// For "/x/a.b.JPG" the last dot wins, giving "JPG", which is lowercased before the icon
		// lookup.
		ExtenstionType = data.getLocalFileName().substring(lastIndexOfDot+1);
		
		// Images load from the MediaStore thumbnail path; other files are decoded from the local
		// path and passed through ThumbnailProcessor. Both show the type icon while loading, for
		// an empty URI and on failure.
		if(CommonResource.isImage(data.getLocalFileName())){
			String thumbnailPath = CommonResource.getMediaStoreThumbnailContentUriPath(mContext, data.getLocalFileName());
			DebugLog.log("thumbnailPath: " + thumbnailPath);
			// Cached in memory only; RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4,
			// halving bitmap memory per row.
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(iconFilterResourceId(ExtenstionType.toLowerCase()))
				.showImageForEmptyUri(iconFilterResourceId(ExtenstionType.toLowerCase()))
				.showImageOnFail(iconFilterResourceId(ExtenstionType.toLowerCase()))
				.cacheInMemory(true)
				.cacheOnDisc(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			
			mImageLoader.displayImage(thumbnailPath, listItem.getItemImageView(), displayImageOptions);
		}
		else{
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(iconFilterResourceId(ExtenstionType.toLowerCase()))
				.showImageForEmptyUri(iconFilterResourceId(ExtenstionType.toLowerCase()))
				.showImageOnFail(iconFilterResourceId(ExtenstionType.toLowerCase()))
				.cacheInMemory(true)
				.cacheOnDisc(false)
				.preProcessor(mThumbnailProcessor)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			
			mImageLoader.displayImage("file://" + data.getLocalFileName(), listItem.getItemImageView(), displayImageOptions);
		}


		return listItem;
	}
	
	/**
	 * A pause tap stops the row's task in QsyncService.
	 */
	private class StopItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, QsyncTransferListItem item) {
			QsyncService.stopTask(item.getData());
		}
	
	}
	
	/**
	 * A remove tap removes the row's task from QsyncService.
	 */
	private class RemoveItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, QsyncTransferListItem item) {
			QsyncService.removeTask(item.getData());
		}
	
	}
	
	/**
	 * For status 7, asks before changing the network settings; for status 5, asks before
	 * overwriting; otherwise restarts the task at once. A null task does nothing, and declining a
	 * dialog leaves the task unchanged.
	 */
	private class RetryItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, QsyncTransferListItem item) {
			final QsyncUploadTask task = item.getData();
			if(task != null)
			{
				// status 7: paused because of Wi-Fi only policy
				if(task.getStatus() == 7)
				{
					AlertDialog.Builder dialog	= new AlertDialog.Builder(mContext );
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_use_3G);
					dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {				
							try{
								// Changes this task's network settings before starting it;
								// exceptions from starting are only logged.
								task.setNetworkPolicy(0);
								task.setForce3GTransfer(true);
								QsyncService.startTask(task);
							}catch(Exception e){
								DebugLog.log(e);
							}			
						}
					});
					dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							
						}
					});
					dialog.show();
				}
				else{
					// status 5: upload skipped
					if(task.getStatus() == 5){
						AlertDialog.Builder dialog	= new AlertDialog.Builder(mContext );
						dialog.setTitle(R.string.app_name);
						dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
						dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {				
								try{
									// Sets overwrite policy 0 only after the user confirms, then
									// restarts the task.
									task.setOverwritePolicy(0);
									QsyncService.startTask(task);
								} 
								catch(Exception e){
									DebugLog.log(e);
								}			
							}
						});
						dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
								
							}
						});
						dialog.show();
					}
					else{
							QsyncService.startTask(task);
					}
				}
			}
			
		}
		
	}

	/**
	 * Follows the same decision flow as RetryItemActionNotifyListener: status 7 and 5 need
	 * confirmation, and any other status starts the task directly.
	 */
	private class PlayItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
	{

		@Override
		public void actionExecuted(int command, int position, final QsyncTransferListItem item) {
			final QsyncUploadTask task = item.getData();

			
			if(task != null)
			{
				// status 7: paused because of Wi-Fi only policy
				if(task.getStatus() == 7)
				{
					AlertDialog.Builder dialog	= new AlertDialog.Builder(mContext );
					dialog.setTitle(R.string.app_name);
					dialog.setMessage(R.string.str_dialog_message_use_3G);
					dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {				
							try{
								task.setNetworkPolicy(0);
								task.setForce3GTransfer(true);
								QsyncService.startTask(task);
							}catch(Exception e){
								DebugLog.log(e);
							}			
						}
					});
					dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							
						}
					});
					dialog.show();
				}
				else{
					// status 5: upload skipped
					if(task.getStatus() == 5){
						AlertDialog.Builder dialog	= new AlertDialog.Builder(mContext );
						dialog.setTitle(R.string.app_name);
						dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
						dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {				
								try{
									task.setOverwritePolicy(0);
									QsyncService.startTask(task);
								} 
								catch(Exception e){
									DebugLog.log(e);
								}			
							}
						});
						dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
								
							}
						});
						dialog.show();
					}
					else{
							QsyncService.startTask(task);
					}
				}
			}
		}
		
	}
	
	/**
	 * Serves as the pre-processor for non-image files. It overlays the video_icon drawable on the
	 * decoded bitmap through CommonResource.bitmapOverlay, decoding that drawable again for each
	 * bitmap.
	 */
	public final class ThumbnailProcessor implements BitmapProcessor {
		@Override
		public Bitmap process(Bitmap bitmap) {			
         Bitmap videoBitmap = bitmap;
         return CommonResource.bitmapOverlay(videoBitmap, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.video_icon));
		}
	}
}
