/*
 * Shows the upload or download queue, chosen by an int argument, as a grouped swipe list and lets
 * the user start, pause, retry, remove and open transfers. onResume fetches the matching service
 * and fills the list; a worker thread then posts a message each second to mUpdateTotalHandler,
 * which rebuilds the list and the total line until onPause stops it. Row actions reach
 * actionExecuted and go to per-status handlers that may ask the user before changing a task's
 * network, overwrite or certificate setting and restarting it. Menu items run bulk service calls
 * on a background thread after confirmation.
 */
package com.zendavel.qphoto.backgroundtask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivity;
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivityV2;
import com.zendavel.qphoto.service.DownloadService;
import com.zendavel.qphoto.service.QphotoDownloadTask;
import com.zendavel.qphoto.service.QphotoUploadTask;
import com.zendavel.qphoto.service.UploadService;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_BGTaskStatus;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;
import com.lanmetro.base.ui.widget.swipeview.transferview.fragment.QBU_BGTaskSwipeDetailFragment;
import com.lanmetro.base.ui.widget.swipeview.transferview.fragment.QBU_BaseBGTask_SwipeDetailFragment;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fragment over the base swipe detail list that also acts as its own action, image-loading and
 * status callback, so the base class calls back into the methods of this class.
 */
public class QphotoBackGroundTaskDetail extends QBU_BGTaskSwipeDetailFragment implements QBU_TransferActionNotifyListenerV2, QBU_BaseBGTask_SwipeDetailFragment.OnImageLoadingListener, QBU_BaseBGTask_SwipeDetailFragment.OnTransferStatusChangeCallback
{
	/**
	 * Argument key under which newInstance stores the task type and onAttach reads it back.
	 */
	public static final String BACKGROUND_TASK_TYPE_STRING = "back_groupd_task_type";
	/**
	 * Value onAttach falls back to when no type was given; in that mode no title is set, no
	 * service is fetched and the bottom text is cleared on every refresh.
	 */
	public static final int BACKGROUND_TASK_NONE = -1;
	public static final int BACKGROUND_TASK_UPLOAD = 0;
	public static final int BACKGROUND_TASK_DOWNLOAD = 1;

	/**
	 * Holds one of the BACKGROUND_TASK_* values; nearly every method branches on it, including the
	 * background threads the dialogs start.
	 */
	private int mTaskMode = -1; //upload or download
	/**
	 * Null when the application supplies no cast manager; every use in this class checks for null
	 * first.
	 */
	private ChromeCastManager mCastManager = null;
	/**
	 * Created lazily on the first onResume and reused; registered on each resume and removed on
	 * pause and destroy.
	 */
	private MediaCastListenerImpl mMediaCastListenerImpl;

	/**
	 * Both services are fetched only in onResume, and only for the current mode, so they are null
	 * before it and the other mode's field stays null; updateUIByItemList and the row actions rely
	 * on onResume having run.
	 */
	private DownloadService mDownloadService = null;
	private UploadService mUploadService = null;
	/**
	 * Group ids passed to addGroupParent for the completed and incomplete headers;
	 * updateUIByItemList attaches each task row to whichever of them it saw last.
	 */
	protected int GroupCompleteTaskGroupId = 10000000;
	protected int GroupIncompleteTaskGroupId = 20000000;
	/**
	 * Shared between the main thread and the refresh worker, hence volatile; the flag stops every
	 * worker, while the token lets only the newest worker keep running.
	 */
	private volatile boolean mStopUpdateProgress = false;
	private volatile Object mUpdateProgressToken = null;

	/**
	 * Puts the task type into the argument bundle so it is kept with the fragment's arguments when
	 * the fragment is re-created; onAttach reads it back into mTaskMode.
	 */
	public static QphotoBackGroundTaskDetail newInstance(int taskType)
	{
		QphotoBackGroundTaskDetail f = new QphotoBackGroundTaskDetail();

		Bundle args = new Bundle();
		args.putInt(BACKGROUND_TASK_TYPE_STRING, taskType);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Without arguments mTaskMode keeps -1, the none mode; a bundle missing the key also
		// yields -1.
		if(getArguments() != null)
			mTaskMode = getArguments().getInt(BACKGROUND_TASK_TYPE_STRING, -1);

		mCastManager = QphotoApplication.getCastManager(getActivity());

		// Stores into a static field, so all instances share the loader returned for the most
		// recently attached one.
		mImageLoader = Utils.getImageLoaderInstance(getActivity());
	}

	@Override
	protected boolean hasFragmentOptionsMenu()
	{
		return true;
	}

	@Override
	protected boolean init(ViewGroup containerView)
	{
		// A failed base init stops here, before the MIME table is parsed and any listener is
		// registered.
		boolean isSuccessful = super.init(containerView);

		if(!isSuccessful)
			return false;

		// Parses the MIME table now so HandleItemOpen can look up types later; a parse failure
		// throws and aborts init.
		getMimeTypes();

		setUseStableID(true);
		// These three calls register this fragment with the base class through the interfaces it
		// implements, so row actions, thumbnail requests and status labels come back to the
		// methods below.
		setTransferActionNotifyListener(this);
		setImageLoadingListener(this);
		setTransferStatusResponseInterface(this);

		setActionBarDisplayHomeAsUpEnabled(true);

		Log.i("QphotoBGTaskDetail", "init()");
		
		return true;
	}

	@Override
	protected void deinit()
	{

	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig)
    {
    }

	@Override
	public String getActionBarTitleString()
	{
		// Stays empty for the none mode.
		String title = "";
		if(mTaskMode == BACKGROUND_TASK_UPLOAD)
			title = getResources().getString(R.string.upload_center);
		else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
			title = getResources().getString(R.string.downloadList);

		return title;
	}

	@Override
	public String getActionBarSubtitleString()
	{
		return null;
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.transfer_status_menu, menu);
		// The cast button is added only when a cast manager exists and
		// QCL_BoxServerUtil.isTASDevice() is true; the transfer menu is always inflated.
		if(mCastManager != null && QCL_BoxServerUtil.isTASDevice()) {
			inflater.inflate(R.menu.chrome_cast_menu, menu);
			mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		}
	}

	@Override
	public boolean processBackPressed()
	{
		boolean isProcessed = false;

		return isProcessed;
	}

	/**
	 * Rebuilds the list from scratch on each call: it clears all rows, then walks the items in
	 * order, where a header item opens a group and each task item becomes a child of the latest
	 * group. Example: items [task A, incomplete header, task B, completed header, task C] give A
	 * dropped, B under 20000000 and C under 10000000. Each child's time, server, progress, byte
	 * counts and speed are read from the current mode's service. A null list just clears the view.
	 */
	protected void updateUIByItemList(ArrayList<FileItem> mDataList)
	{
		clearAllData();

		// 0 means no header has been seen yet; it is the guard that drops task rows preceding any
		// header.
		int CurrentGroup = 0;
		if(mDataList != null)
		{
			for(FileItem t : mDataList)
			{
				long itemId = 0;

				switch(t.getListType())
				{
					case 0: // task item
						if(CurrentGroup == 0)
						{
							continue;
						}
						// The long item id is cast to int because addGroupChild takes an int.
						itemId = t.getItemId();
						String startTime = "";

						if(mTaskMode == BACKGROUND_TASK_UPLOAD)
							startTime = mUploadService.getInsertTime(t);
						else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
							startTime = mDownloadService.getInsertTime(t);

						String serverName = "";
                        if(mTaskMode == BACKGROUND_TASK_UPLOAD)
                            serverName = mUploadService.getServerName(t);
						else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
							serverName = mDownloadService.getServerName(t);

						String displayPath = getDisplayPathByMode(t);
						int progress = 0;

						if(mTaskMode == BACKGROUND_TASK_UPLOAD)
							progress = mUploadService.getProgress(t);
						else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
							progress = mDownloadService.getProgress(t);

						// Total and transferred bytes and the average speed are passed straight to
						// the row; the fragment does no arithmetic on them.
						long totalSize = 0;
						long transferSize = 0;
						float avgSpeed = 0;
						if(mTaskMode == BACKGROUND_TASK_UPLOAD)
						{
							totalSize = mUploadService.getTotalFileLengthInBytes(t);
							transferSize = mUploadService.getTransferedFileLengthInBytes(t);
							avgSpeed = mUploadService.getAverageSpeed(t);
						}
						else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD) {
							totalSize = mDownloadService.getTotalFileLengthInBytes(t);
							transferSize = mDownloadService.getTransferedFileLengthInBytes(t);
							avgSpeed = mDownloadService.getAverageSpeed(t);
						}
						// t itself is attached as the row's payload; onImageLoadingRequest and
						// actionExecuted expect a FileItem in that role and ignore anything else.
						addGroupChild(CurrentGroup, (int)itemId, t.getName(), startTime, serverName, displayPath, t.mTransferStatus,
								progress, transferSize, totalSize, avgSpeed, t);
						break;
					case 1: // incomplete tasks header
						addGroupParent(getActivity().getString(R.string.str_incomplete_tasks), GroupIncompleteTaskGroupId);
						CurrentGroup = GroupIncompleteTaskGroupId;
						break;
					case 2: // completed tasks header
						addGroupParent(getActivity().getString(R.string.str_completed_tasks), GroupCompleteTaskGroupId);
						CurrentGroup = GroupCompleteTaskGroupId;
						break;
                    default:
                        break;
				}
			}
		}

		// One notify after the whole rebuild, so the view is refreshed once per call rather than
		// once per row.
		notifyDataSetChanged();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The cast listener is registered on every resume because onPause removes it.
		if(mCastManager != null) {
			if(mMediaCastListenerImpl == null) {
				String message = getResources().getString(R.string.connecting);
				mMediaCastListenerImpl = new MediaPlaybackUtils.BaseChromecastListener(getActivity(), message, null);
			}
			mCastManager.setCastListener(mMediaCastListenerImpl);
		}
		// The service is fetched first and the list is filled from it, since updateUIByItemList
		// reads per-item details from the same field.
		switch(mTaskMode)
		{
		case BACKGROUND_TASK_UPLOAD:
			mUploadService = CommonResource.getUploadService();
			updateUIByItemList(mUploadService.getUploadList());
			break;
		case BACKGROUND_TASK_DOWNLOAD:
			mDownloadService = CommonResource.getDownloadService();
			updateUIByItemList(mDownloadService.getDownloadList());
			break;
        }

		// Starts the once-a-second refresh that onPause stops; its first message comes almost at
		// once, on top of the fill above.
		startUpdateProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mCastManager != null) {
			mCastManager.removeCastListener(mMediaCastListenerImpl);
		}
		// Stopping here keeps the worker from rebuilding the list while the fragment is paused.
		stopUpdateProgress();
	}

	/**
	 * Starts a new thread that posts message 0 to mUpdateTotalHandler every 1000 ms. It runs until
	 * stopUpdateProgress sets the flag or a later call starts its successor.
	 */
	public void startUpdateProgress()
	{
		mStopUpdateProgress = false;
		// A fresh token per call: an older worker still sleeping sees a different token and exits,
		// even though the flag was just reset to false, so after its next check only the newest
		// worker keeps posting.
		final Object token = new Object();
		mUpdateProgressToken = token;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(mStopUpdateProgress == false && mUpdateProgressToken == token)
				{
					// Posts to mUpdateTotalHandler, which handles the message on its own Looper's
					// thread, not on this worker.
					mUpdateTotalHandler.sendEmptyMessage(0);

					try
					{
						Thread.sleep(1000);
					}
					catch(InterruptedException e)
					{
						// An interrupt is only logged; the loop goes on and checks the flag and
						// token again.
						DebugLog.log(e);
					}
				}
			}
		}).start();
	}

	public void stopUpdateProgress()
	{
		// Drops refreshes already queued; the flag then ends the worker at its next check, at most
		// about one sleep later.
		mUpdateTotalHandler.removeMessages(0);
		mStopUpdateProgress = true;
	}

	/**
	 * Static, so shared by all instances; onAttach overwrites it each time.
	 */
	static ImageLoader mImageLoader;

	private MenuItem mediaRouteMenuItem = null;
	public void onDestroy()
	{
		if(mCastManager != null) {
			mCastManager.removeCastListener(mMediaCastListenerImpl);
		}
		super.onDestroy();
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates the fragment; every message, whatever its what value, triggers one full
	 * refresh.
	 */
	private Handler mUpdateTotalHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String totalInfo = "";

			// Drops messages that arrive after the fragment is detached or being removed, since
			// getString and the list need an attached activity.
			if(isAdded() == false || isRemoving() == true || getActivity() == null)
				return;

			if(mTaskMode == BACKGROUND_TASK_UPLOAD)
			{
				// The bottom line is the total label, the comma string and the count from
				// CommonResource; the list is then rebuilt from the service's current list.
				totalInfo = getString(R.string.str_total_task) + getString(R.string.comma) + CommonResource.getUploadTotalCount();
				updateUIByItemList(mUploadService.getUploadList());
			}
			else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
			{
				totalInfo = getString(R.string.str_total_task) + getString(R.string.comma) + CommonResource.getDownloadTotalCount();
				updateUIByItemList(mDownloadService.getDownloadList());
			}

			// In none mode totalInfo stays empty, so the bottom text is cleared every second.
			setBottomText(totalInfo);
		}
	};

	/**
	 * Asks before starting every incomplete task; on OK the service call runs on a new thread so
	 * it does not block the UI thread, and the null check skips it when the current mode's service
	 * was never fetched. Cancel does nothing.
	 */
	protected void showStartAllConfirmDB()
	{
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(getActivity());
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
		startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							if(mTaskMode == BACKGROUND_TASK_UPLOAD)
							{
								if(mUploadService != null)
									mUploadService.startAllIncompletedTasks();
							}
							else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
							{
								if(mDownloadService != null)
									mDownloadService.startAllIncompletedTasks();
							}
						}
					}).start();
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		startalldialog.show();
	}

	/**
	 * Same flow as showStartAllConfirmDB, but the message asks about the mobile network and OK
	 * calls the services' Force3G variant; doOptionsItemSelected picks this one on mobile data
	 * with the wifi_only preference set.
	 */
	protected void showStartAllForce3GConfirm()
	{
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(getActivity());
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_dialog_message_use_3G);
		startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							if(mTaskMode == BACKGROUND_TASK_UPLOAD)
							{
								if(mUploadService != null)
									mUploadService.startAllIncompletedTasksForce3G();
							}
							else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
							{
								if(mDownloadService != null)
									mDownloadService.startAllIncompletedTasksForce3G();
							}
						}
					}).start();
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		startalldialog.show();
	}

	@SuppressWarnings("unused")
	protected void showOverwriteAllSkippedConfirmDB()
	{
		AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(getActivity());
		overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);
		overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
		overwriteAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							if(mTaskMode == BACKGROUND_TASK_UPLOAD)
							{
								if(mUploadService != null)
									mUploadService.startAllOverwriteSkippedTasks();
							}
							else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
							{
								if(mDownloadService != null)
									mDownloadService.startAllOverwriteSkippedTasks();
							}
						}
					}).start();
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		overwriteAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		overwriteAlldialog.show();
	}

	/**
	 * Stops all incomplete tasks of the current mode after confirmation, off the UI thread; cancel
	 * does nothing.
	 */
	protected void showStopAllConfirmDB()
	{
		AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(getActivity());
		StopAlldialog.setTitle(R.string.str_stop_all);
		StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
		StopAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							if(mTaskMode == BACKGROUND_TASK_UPLOAD)
							{
								if(mUploadService != null)
									mUploadService.stopAllTasks();
							}
							else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
							{
								if(mDownloadService != null)
									mDownloadService.stopAllTasks();
							}
						}
					}).start();
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		StopAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		StopAlldialog.show();
	}

	/**
	 * Removes every task of the current mode, complete or not, after confirmation; the call runs
	 * on its own thread and the list shows the change at the next one-second refresh.
	 */
	protected void showRemoveAllConfirmDB()
	{
		AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(getActivity());
		RemoveAlldialog.setTitle(R.string.str_remove_all);
		RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
		RemoveAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							if(mTaskMode == BACKGROUND_TASK_UPLOAD)
							{
								if(mUploadService != null)
									mUploadService.removeAllTasks();
							}
							else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
							{
								if(mDownloadService != null)
									mDownloadService.removeAllTasks();
							}
						}
					}).start();
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		RemoveAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		RemoveAlldialog.show();
	}

	/**
	 * Removes only the completed tasks of the current mode, with the same threading and cancel
	 * behaviour as the remove-all dialog.
	 */
	protected void showRemoveCompleteConfirmDB()
	{
		AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(getActivity());
		RemoveCompletedialog.setTitle(R.string.str_remove_completed);
		RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
		RemoveCompletedialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							if(mTaskMode == BACKGROUND_TASK_UPLOAD)
							{
								if(mUploadService != null)
									mUploadService.removeAllCompletedTasks();
							}
							else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
							{
								if(mDownloadService != null)
									mDownloadService.removeAllCompletedTasks();
							}
						}
					}).start();
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		RemoveCompletedialog.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		RemoveCompletedialog.show();
	}

	/**
	 * Called with the row payload; anything that is not a FileItem, or a missing loader, leaves
	 * the ImageView untouched.
	 */
	@Override
	public void onImageLoadingRequest(ImageView imageView, Object attached)
	{
		if(attached instanceof FileItem)
		{
			if(mImageLoader != null)
			{
				FileItem data = (FileItem)attached;
				DisplayImageOptions displayImageOptions;

				// Only the exact type string "image" selects photo options; every other type gets
				// the video options.
				if(data.getType().equals("image"))
					displayImageOptions = QphotoDefaultImageOptions.optionsPhoto;
				else
					displayImageOptions = QphotoDefaultImageOptions.optionsVideo;

				if(mTaskMode == BACKGROUND_TASK_UPLOAD)
				{
					String filepath = "file://" + data.getPath();
					mImageLoader.displayImage(filepath, imageView, displayImageOptions);
				}
				else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
				{
					mImageLoader.displayImage(((FileItem)data).getImageUrl(), imageView, displayImageOptions);
				}
			}
		}
	}

	/**
	 * Dispatches row commands by number. Retry and resume both go through status-checking
	 * handlers, while pause and remove call the service directly. Commands not listed, and data
	 * that is not a FileItem, are ignored.
	 */
	@Override
	public void actionExecuted(int command, Object data)
	{
		if(data instanceof FileItem)
		{
			// 3 and 4: retry commands
			if((command == 3) || (command == 4))
			{
				if(mTaskMode == BACKGROUND_TASK_UPLOAD)
				{
					HandleUploadTaskRetry((FileItem) data);
				}
				else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
				{
					HandleDownloadRetry((FileItem) data);
				}
			}
			else if(command == 2) // pause
			{
				if(mTaskMode == BACKGROUND_TASK_UPLOAD)
					mUploadService.stopItem((FileItem)data);
				else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
					mDownloadService.stopItem((FileItem)data);
			}
			else if(command == 1) // resume
			{
				if(mTaskMode == BACKGROUND_TASK_UPLOAD)
					HandleUploadStart((FileItem)data);
				else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
					HandleDownloadStart((FileItem) data);
			}
			else if(command == 7) // open
			{
				// Open is passed on in either mode, but HandleItemOpen acts only for completed
				// downloads.
				HandleItemOpen((FileItem)data);
			}
			else if(command == 5) // remove
			{
				if(mTaskMode == BACKGROUND_TASK_UPLOAD)
					mUploadService.removeItem((FileItem)data);
				else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
					mDownloadService.removeItem((FileItem)data);
			}
		}
	}

	@Override
	public void actionDelayExecuted(int command, Object data)
	{

	}

	/**
	 * Chooses what to do from the item's status before restarting it: status 7 asks about the
	 * mobile network and on confirm sets network policy 0 and forced 3G on the task; status 6 asks
	 * about overwriting and sets the overwrite rule; status 12 asks about the certificate. Any
	 * other status restarts the item at once. fileItem is non-null here because actionExecuted
	 * passes only values that passed instanceof. If getTask returns null, the item is still
	 * restarted, just without the changed setting.
	 */
	protected void HandleUploadTaskRetry(final FileItem fileItem)
	{
		if(fileItem.mTransferStatus == 7)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(R.string.app_name);
			dialog.setMessage(R.string.str_dialog_message_use_3G);
			dialog.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								QphotoUploadTask task = mUploadService.getTask(fileItem);
								if(task != null)
								{
									// The task settings change before startItem so the restarted
									// transfer runs with them.
									task.setNetworkPolicy(0);
									task.setForce3GTransfer(true);
								}
								mUploadService.startItem(fileItem);
							}
							catch(Exception e)
							{
								DebugLog.log(e);
							}
						}
					});
			dialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			dialog.show();
		}
		else if(fileItem.mTransferStatus == 6)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(R.string.app_name);
			dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
			dialog.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								QphotoUploadTask task = mUploadService.getTask(fileItem);
								if(task != null)
									task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
								mUploadService.startItem(fileItem);
							}
							catch(Exception e)
							{
								DebugLog.log(e);
							}
						}
					});
			dialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			dialog.show();
		}
		else if(fileItem.mTransferStatus == 12)
		{
			// Unlike the two dialogs above, both buttons restart the item: confirm first marks the
			// certificate as accepted, cancel restarts it without that mark.
			QBU_DialogManager.showMessageDialog2WithVersionCheck(getActivity(),
					getActivity().getString(R.string.verify_certificate),
					getActivity().getString(R.string.cannot_confirm_address_is_secure),
					false,
					"",
					null,
					getActivity().getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							QphotoUploadTask task = mUploadService.getTask(fileItem);
							if(task != null)
								task.setSSLCertificatePass(true);
							mUploadService.startItem(fileItem);
						}
					},
					getActivity().getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							mUploadService.startItem(fileItem);
						}
					});
		}
		else
		{
			mUploadService.startItem(fileItem);
		}
	}

	/**
	 * Same status dispatch as HandleUploadTaskRetry, against the download service; a null item
	 * does nothing.
	 */
	protected void HandleDownloadRetry(final FileItem fileItem)
	{
		if(fileItem != null)
		{
			if(fileItem.mTransferStatus == 7)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.app_name);
				dialog.setMessage(R.string.str_dialog_message_use_3G);
				dialog.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									QphotoDownloadTask task = mDownloadService.getTask(fileItem);
									if(task != null)
									{
										task.setNetworkPolicy(0);
										task.setForce3GTransfer(true);
									}
									mDownloadService.startItem(fileItem);
								}
								catch(Exception e)
								{
									DebugLog.log(e);
								}
							}
						});
				dialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

				dialog.show();
			}
			else if(fileItem.mTransferStatus == 6)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.app_name);
				dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
				dialog.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									QphotoDownloadTask task = mDownloadService.getTask(fileItem);
									if(task != null)
										task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
									mDownloadService.startItem(fileItem);
								}
								catch(Exception e)
								{
									DebugLog.log(e);
								}
							}
						});
				dialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
				dialog.show();
			}
			else if(fileItem.mTransferStatus == 12)
			{
				QBU_DialogManager.showMessageDialog2WithVersionCheck(getActivity(),
						getActivity().getResources().getString(R.string.verify_certificate),
						getActivity().getString(R.string.cannot_confirm_address_is_secure),
						false,
						"",
						null,
						getActivity().getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								QphotoDownloadTask task = mDownloadService.getTask(fileItem);
								if(task != null)
									task.setSSLCertificatePass(true);
								if(mDownloadService != null)
									mDownloadService.startItem(fileItem);
							}
						},
						getActivity().getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								if(mDownloadService != null)
									mDownloadService.startItem(fileItem);
							}
						});
			}
			else
			{
				mDownloadService.startItem(fileItem);
			}
		}
	}

	/**
	 * Used for the resume command; it repeats the status dispatch of HandleUploadTaskRetry, so a
	 * paused upload in status 6, 7 or 12 also gets the matching dialog first.
	 */
	protected void HandleUploadStart(final FileItem fileItem)
	{
		if(fileItem != null)
		{
			if(fileItem.mTransferStatus == 7)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.app_name);
				dialog.setMessage(R.string.str_dialog_message_use_3G);
				dialog.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									QphotoUploadTask task = mUploadService.getTask(fileItem);
									if(task != null)
									{
										task.setNetworkPolicy(0);
										task.setForce3GTransfer(true);
									}
									mUploadService.startItem(fileItem);
								}
								catch(Exception e)
								{
									DebugLog.log(e);
								}
							}
						});
				dialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

				dialog.show();
			}
			else if(fileItem.mTransferStatus == 6)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.app_name);
				dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
				dialog.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									QphotoUploadTask task = mUploadService.getTask(fileItem);
									if(task != null)
										task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
									mUploadService.startItem(fileItem);
								}
								catch(Exception e)
								{
									DebugLog.log(e);
								}
							}
						});
				dialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
				dialog.show();
			}
			else if(fileItem.mTransferStatus == 12)
			{
				QBU_DialogManager.showMessageDialog2WithVersionCheck(getActivity(),
						getActivity().getResources().getString(R.string.verify_certificate),
						getActivity().getResources().getString(R.string.cannot_confirm_address_is_secure),
						false,
						"",
						null,
						getActivity().getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								QphotoUploadTask task = mUploadService.getTask(fileItem);
								if(task != null)
									task.setSSLCertificatePass(true);
								mUploadService.startItem(fileItem);
							}
						},
						getActivity().getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								mUploadService.startItem(fileItem);
							}
						});
			}
			else
			{
				mUploadService.startItem(fileItem);
			}
		}
	}

	/**
	 * Download counterpart of HandleUploadStart; its plain-start branch also skips the call when
	 * the download service is null.
	 */
	protected void HandleDownloadStart(final FileItem fileItem)
	{
		if(fileItem != null)
		{
			if(fileItem.mTransferStatus == 7)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.app_name);
				dialog.setMessage(R.string.str_dialog_message_use_3G);
				dialog.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									QphotoDownloadTask task = mDownloadService.getTask(fileItem);
									if(task != null)
									{
										task.setNetworkPolicy(0);
										task.setForce3GTransfer(true);
									}
									mDownloadService.startItem(fileItem);
								}
								catch(Exception e)
								{
									DebugLog.log(e);
								}
							}
						});
				dialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

				dialog.show();
			}
			else if(fileItem.mTransferStatus == 6)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.app_name);
				dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
				dialog.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									QphotoDownloadTask task = mDownloadService.getTask(fileItem);
									if(task != null)
										task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
									mDownloadService.startItem(fileItem);
								}
								catch(Exception e)
								{
									DebugLog.log(e);
								}
							}
						});
				dialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
				dialog.show();
			}
			else if(fileItem.mTransferStatus == 12)
			{
				QBU_DialogManager.showMessageDialog2WithVersionCheck(getActivity(),
						getActivity().getResources().getString(R.string.verify_certificate),
						getActivity().getResources().getString(R.string.cannot_confirm_address_is_secure),
						false,
						"",
						null,
						getActivity().getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								QphotoDownloadTask task = mDownloadService.getTask(fileItem);
								if(task != null)
									task.setSSLCertificatePass(true);
								if(mDownloadService != null)
									mDownloadService.startItem(fileItem);
							}
						},
						getActivity().getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								if(mDownloadService != null)
									mDownloadService.startItem(fileItem);
							}
						});
			}
			else
			{
				if(mDownloadService != null)
					mDownloadService.startItem(fileItem);
			}
		}
	}

	/**
	 * Filled by getMimeTypes during init and read by HandleItemOpen to set the entry's MIME type.
	 */
	private MimeTypes mMimeTypes;

	/**
	 * Loads R.xml.mimetypes through MimeTypeParser; parse and I/O errors are logged and rethrown
	 * as RuntimeException, which ends init with a crash, and the finally block closes the parser
	 * on every path.
	 */
	private void getMimeTypes()
	{
        MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = getActivity().getResources().getXml(R.xml.mimetypes);
		try
		{
			mMimeTypes = mtp.fromXmlResource(in);
		}
		catch(XmlPullParserException e)
		{
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		}
		catch(IOException e)
		{
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Opens a finished download in the list player; only download mode with status 2 acts. It
	 * builds one QCL_MediaEntry for the downloaded file, sets it as the player's list at index 0,
	 * then starts the player, unless a cast session is connected and checkChomeCastSupportType
	 * rejects the entry, in which case PostOpenTranferStatusItem asks the user first.
	 */
	protected void HandleItemOpen(FileItem item)
	{
		if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
		{
			if(item.mTransferStatus == 2) //completed
			{
				ArrayList<QCL_MediaEntry> photoList = new ArrayList<>();
				QCL_MediaEntry bean = new QCL_MediaEntry();
				FileItem fileInfo = item;
				int i;
				String type;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes only the image header, so outWidth and outHeight are filled without
				// allocating pixels; BitmapFactory sets them to -1 when the file cannot be
				// decoded, and that -1 is stored as the size.
				options.inJustDecodeBounds = true;
				type = mMimeTypes.getMimeType(fileInfo.getName());
				// Video is decided by file name through CommonResource.isVideo, not by the MIME
				// type looked up above.
				if(CommonResource.isVideo(fileInfo.getName()))
				{
					bean.setMediaType("video");
					MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
					// The dimensions stay "0" when the retriever cannot open the file, because
					// that exception is swallowed.
					String height = "0";
					String width = "0";
					try
                    {
                        metaRetriever.setDataSource(fileInfo.getDownloadDestPath() + fileInfo.getName());
                        height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    } catch (Exception e){}
                    finally
                    {
                        // Released in finally so the retriever is freed after a failure as well; a
                        // failing release is ignored too.
                        try { metaRetriever.release(); } catch (Exception e) {}
                    }
					bean.setWidth(width);
					bean.setHeight(height);
				} else {
                    BitmapFactory.decodeFile(fileInfo.getDownloadDestPath() + fileInfo.getName(), options);
                    i = options.outWidth;
                    bean.setWidth(Integer.toString(i));
                    i = options.outHeight;
                    bean.setHeight(Integer.toString(i));
                    bean.setMediaType("photo");
                }
				bean.setFileName(fileInfo.getName());
				bean.setPictureTitle(fileInfo.getName());
				bean.setPrefix(fileInfo.getDownloadDestPath());
				bean.setPath(fileInfo.getDownloadDestPath() + fileInfo.getName());
				bean.setPlayUrl("file://" + bean.getPath());
				bean.setMime(type);
				// Duration is requested for every entry, photos included.
				bean.setDuration(String.valueOf(FileUtils.getLocalVideoDuration(bean.getPath())));
				bean.setFileSize(fileInfo.getSize());
				// All three date fields take the transfer's completion time, not the file's own
				// timestamps.
				bean.setDateTime(fileInfo.getCompleteTime());
				bean.setDateModified(fileInfo.getCompleteTime());
				bean.setDateCreated(fileInfo.getCompleteTime());
                bean.setLocalFile(true);

                photoList.add(bean);
                // The list is set before either launch path so the player, whether started here or
                // from PostOpenTranferStatusItem, opens this single entry at index 0.
                QphotoListPlayerActivityV2.setPlayList(MediaPlayListV2.prepareList().withSource(1).setContents(photoList).atIndex(0).Build(getActivity()), 0);

                // Only a connected cast session with an unsupported entry triggers the prompt;
                // without a cast manager or a connection the player opens directly.
                if(mCastManager!= null && mCastManager.isApplicationConnected()
                        && !MediaPlaybackUtils.checkChomeCastSupportType(bean, true)){
                    PostOpenTranferStatusItem();
                } else {
                    // The bundle is empty; the only extra the player gets is IsFromQphoto set to
                    // true.
                    Intent intentPhoto = new Intent(getActivity(), QphotoListPlayerActivityV2.class);
                    Bundle b = new Bundle();

                    intentPhoto.putExtras(b);

                    intentPhoto.putExtra("IsFromQphoto", true);
                    startActivity(intentPhoto);
                }
			}
		}
	}

	/**
	 * Shows the cast-unsupported message with three listeners: the first opens the player while
	 * keeping the cast session, the second disconnects the cast and then opens it, and the third
	 * does nothing. Both opening paths rely on the play list HandleItemOpen already set.
	 */
	private void PostOpenTranferStatusItem()
	{
		MediaPlaybackUtils.showChromecastNotSupportMessage(getActivity(), true, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intentPhoto = new Intent(getActivity(), QphotoListPlayerActivityV2.class);
                Bundle b = new Bundle();

                intentPhoto.putExtras(b);
                intentPhoto.putExtra("IsFromQphoto", true);
                startActivity(intentPhoto);

            }
        },
				new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						if(mCastManager != null){
							mCastManager.disconnect();
						}
                        Intent intentPhoto = new Intent(getActivity(), QphotoListPlayerActivityV2.class);
                        Bundle b = new Bundle();

                        intentPhoto.putExtras(b);
                        intentPhoto.putExtra("IsFromQphoto", true);
                        startActivity(intentPhoto);
                    }
                },
				new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                } );
	}

	/**
	 * Replaces only the labels for status 2 and 3 with mode-specific text; other codes keep the
	 * base class's default. In none mode status 2 or 3 yields an empty string because neither
	 * branch matches. Example: a download in status 3 shows the download-failed-waiting-for-retry
	 * text instead of the default.
	 */
	@Override
	public String OnAcquireStatusString(String defaultString, int statusCode, QBU_BGTaskStatus status, Object data)
	{
		String modifiedString = "";

		switch(statusCode)
		{
		case 2: // completed
			if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
			{
				modifiedString = getString(R.string.downloaded);
			}
			else if(mTaskMode == BACKGROUND_TASK_UPLOAD)
			{
				modifiedString = getString(R.string.uploaded);
			}
			break;
		case 3: // failed
			if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
			{
				modifiedString = getString(R.string.str_download_failed_waiting_for_retry);
			}
			else if(mTaskMode == BACKGROUND_TASK_UPLOAD)
			{
				modifiedString = getString(R.string.str_upload_failed_waiting_for_retry);
			}
			break;
		default:
			modifiedString = defaultString;
			break;
		}
		return modifiedString;
	}

	/**
	 * Every status keeps the base class's color.
	 */
	@Override
	public int OnAcquireStatusColor(int defaultColor,  int statusCode, QBU_BGTaskStatus status)
	{
		int modifiedColor = defaultColor;
		return modifiedColor;
	}

	/**
	 * Each handled item opens a confirmation dialog and returns true; other ids go to the
	 * Fragment's onOptionsItemSelected and return its result.
	 */
	@Override
	protected boolean doOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.start_all_incomplete:
				// connective type 3: mobile network
				if((getActivity() != null) && (QCL_NetworkCheck.networkIsAvailable(getActivity()) && (QCL_NetworkCheck.getConnectiveType() == 3)))
				{
					// Read from the qphoto_preferences file in private mode (0); a missing
					// wifi_only key counts as false.
					SharedPreferences settings = getActivity().getSharedPreferences("qphoto_preferences", 0);
					boolean wifi_only = settings.getBoolean("wifi_only", false);
					// On mobile data with wifi_only set, the dialog offering the Force3G start is
					// shown; without mobile data, or with the preference off, the normal start
					// dialog is used.
					if(wifi_only == true)
					{
						showStartAllForce3GConfirm();
					}
					else
					{
						showStartAllConfirmDB();
					}
				}
				else
				{
					showStartAllConfirmDB();
				}
				break;
			case R.id.stop_all:
				showStopAllConfirmDB();
				break;
			case R.id.remove_all:
				showRemoveAllConfirmDB();
				break;

			case R.id.remove_completed:
				showRemoveCompleteConfirmDB();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the destination text shown on each row and recomputes it on every refresh. For
	 * uploads with no album and no target path it uses today's date as yyyy-MM-dd, so the text
	 * follows the current day rather than the upload's. User policy "0" prefixes the session's
	 * default upload path or /Multimedia/, "1" and "2" use fixed home folders, and any other
	 * policy leaves it empty. Example: policy "0" with default path "Photos/" gives "/Photos/"
	 * followed by the date.
	 */
	protected String getDisplayPathByMode(FileItem data)
	{
		String displayTargetPath = "";
		if(mTaskMode == BACKGROUND_TASK_UPLOAD)
		{
			if(data.getAlbumId().equals(""))
			{
                if(data.getTargetPath().isEmpty())
                {
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String date = sDateFormat.format(new Date());
                    if(data.getUserPolicy().equals("0")) {
                        // The default path is joined to the date with no separator added, so it
                        // must end with one for the date to read as a folder.
                        if(CommonResource.getSelectedSession() != null && !CommonResource.getSelectedSession().getDefaultUploadPath().equals(""))
                            displayTargetPath = "/" + CommonResource.getSelectedSession().getDefaultUploadPath() + date;
                        else
                            displayTargetPath = "/Multimedia/" + date;
                    } else if(data.getUserPolicy().equals("1"))
                        displayTargetPath = "homes/admin/" + date;
                    else if(data.getUserPolicy().equals("2")){
                        displayTargetPath = "homes/admin/.Qsync/" + date;
                    }
                }
                else
                {
                    displayTargetPath = "/"+data.getTargetPath();
                }

			}
			else
			{
				// With an album but no target path, the album name goes under /Multimedia/; a set
				// target path always wins, prefixed with a slash.
				if(data.getTargetPath().equals(""))
				{
					displayTargetPath = "/Multimedia/"+data.getAlbumName();
				}
				else
				{
					displayTargetPath = "/"+data.getTargetPath();
				}
			}
		}
		else if(mTaskMode == BACKGROUND_TASK_DOWNLOAD)
		{
			// Downloads show the item's original path unchanged.
			displayTargetPath = data.getOriginalPath();
		}
		return displayTargetPath;
	}

	@Override
	protected void doPrepareOptionsMenu(Menu menu)
	{

	}
}
