/*
 * Static helper hub for the photo app. It decodes and shows bitmaps, downloads server files to
 * local paths, and looks up content URIs and thumbnails in the MediaStore. It checks free storage
 * against a user-set download-folder limit, tracks transfer counters that drive a summary
 * notification, and builds login-error dialogs that save server records on a background thread. It
 * also runs a local transfer HTTP server and builds server connection objects. Every piece of
 * state is a static field shared by all callers, such as the transfer counters, the notification
 * handler and context, the bound upload service, the selected session and the transfer server
 * instance. Counters must be filled through setDownloadInfo/setUploadInfo and the display counts
 * raised before updateNotification will post anything; updateNotification starts a ten-minute
 * timer whose callback forces another summary update.
 */
package com.zendavel.qphoto.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import com.zendavel.qphoto.service.UploadService;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.photostation.PSVolumeInfo;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.controller.FileController;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.servermanager.QidControllerManager;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.mmc.QBU_UserHomeFolderVolumePoolItem;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.notification.QBU_RemoteView_TransferStatus;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class CommonResource 
{
	/**
	 * Logs a message when this anonymous object is finalized; because a static final field keeps
	 * it reachable, that can only happen once the class itself is unloaded.
	 */
	@SuppressWarnings("deprecation")
	private static final Object FINAL = new Object() {
	@Override
		protected void finalize() throws Throwable {
			super.finalize();
			DebugLog.log("com.zendavel.qphoto.mediacenter.common.CommonResource has been finalized!!!");
		}
	};
	
	/**
	 * Session shared by every caller through getSelectedSession/setSelectedSession; it is null
	 * until set.
	 */
	private static QCL_Session selectedSession;
	
	public static final String QPHOTO_AGENT_NAME = "QNAP Qphoto for Android";
	public static final String SESSION_EXTRA_INFO_APP_BUILD_NUM = "APP_BUILD_NUM";
	
	/**
	 * Folder path segments, joined by getCurrentFolderPath with no separator added between them.
	 */
	private static LinkedList<String> currentFolderPath;
	private static int currentAudioIndex = 0;
    /**
     * Only showFocusPhotoThread is started by this class; the next and previous photo threads are
     * just stored for callers to fetch.
     */
    private static Thread  showFocusPhotoThread = null;
    private static Thread  getNextPhotoThread = null;
    private static Thread  getpreviousPhotoThread = null;
    /**
     * Holds the last dialog built by showFW407AlertDiallog; its OK button dismisses whatever
     * dialog this field holds at click time, so building a second one retargets the first one's
     * button.
     */
    private static AlertDialog displayAlertDlg;

    private static PhotoStationAPI mPhotoStationAPI;
    /**
     * Application context captured when the class loads; the service binding, QCL_File paths and
     * the transfer task count all use it instead of a caller's activity.
     */
    private static Context mContext = QphotoApplication.getContext();
    
	public static final int WINDOW_DEFAULT_HEIGHT  = 800;
	public static final int WINDOW_DEFAULT_WIDTH = 480;
	public static final int FULL_PHOTO_NONE_MODE = 0;
	public static final int FULL_PHOTO_VERTICAL_MODE = 1;
	public static final int FULL_PHOTO_HORIZONTAL_MODE = 2;
	public static final int NORMAL_VIEW_MODE = 1;
	public static final int FULL_VIEW_MODE = 0;
	
	/**
	 * Source modes for a photo list; the FW3/FW4 prefixes split album, search, timeline, grid,
	 * folder and local-folder sources.
	 */
	public static final int INPUT_MODE_ALLPHOTO = 0;
	public static final int INPUT_MODE_FW4_ALBUMPHOTO = 1;
	public static final int INPUT_MODE_FW4_SEARCH  = 2;
	public static final int INPUT_MODE_FW3_PHOTO = 3;
	public static final int INPUT_MODE_FW3_SEARCH  = 4;
	public static final int INPUT_MODE_FW4_TIMELINE = 5;
	public static final int INPUT_MODE_FW4_GRID_LIST = 6;
	public static final int INPUT_MODE_FW4_FOLDER = 7;
	public static final int INPUT_MODE_LOCAL_FOLDER = 8;

	public final static String MULTIMEDIA_FOLDER = "Multimedia";
	public final static String HOMES_FOLDER = "homes";
	public final static String MULTIMEDIA_FOLDER_OLDFW = "Qmultimedia";

	////////////<<<<<<Check if over the download folder size limit>>>>>>////////////
	public final static int CONFIG_SIZE_GREATER_THAN_DOWNLOAD_FOLDER_USED_SIZE = 0;
	/**
	 * Result codes of checkDownloadFolderAvailableSize; checkLocalSpace treats only
	 * CONFIG_SIZE_GREATER_THAN_DOWNLOAD_FOLDER_USED_SIZE (0) and
	 * STORAGE_SIZE_LESS_THAN_CONFIG_SIZE_OVER_FILESIZE (4) as room to download.
	 */
	public final static int CONFIG_SIZE_LESS_THAN_DOWNLOAD_FOLDER_USED_SIZE = 1;
	public final static int STORAGE_SIZE_LESS_THAN_CONFIG_SIZE = 2;
	public final static int NO_SPACE_LEFT_ON_DEVICE = 3;
	public final static int STORAGE_SIZE_LESS_THAN_CONFIG_SIZE_OVER_FILESIZE = 4;

	/**
	 * Intent actions given to the login activity by the buttons of showConfirmDialog.
	 */
	public final static String ACTION_LOGOUT = "logout";
	public final static String ACTION_FROM_SPLASH = "fromSplash";

	public final static String ACTION_QID_LOGIN = "qidlogin";
	public final static String ACTION_TRY_TUTK = "connecttutk";
	
	public static boolean isSettingSlideShowDurationChanged = false;
	
	public static boolean REFRESHING_STATUS = false;
	public static boolean CHANGE_MENU_EVENT = false;
	
	public static boolean loadBGMList = true;
	public static boolean isChromeCastEnable = true;
	
	/**
	 * Notification IDs for each service, plus one for the transfer summary; this class posts and
	 * cancels only NOTIFICATION_TRANSFER_SUMMARY_ID, on the channel named by
	 * NOTIFICATION_CHANNEL_ID.
	 */
	public static final int NOTIFICATION_AUDIO_SERVICE_ID = 111111;
	public static final int NOTIFICATION_DOWNLOAD_SERVICE_ID = 222222;
	public static final int NOTIFICATION_UPLOAD_SERVICE_ID = 333333;
	public static final int NOTIFICATION_QSYNC_SERVICE_ID = 444444;
	public static final int NOTIFICATION_TRANSFER_SUMMARY_ID = 555555;
	public static final String NOTIFICATION_CHANNEL_ID = "QPHOTO_NOTIFICATION";
	
	/**
	 * Holds the last dialog shown by showLoadingProgressDialog; showing another replaces the
	 * reference without dismissing the earlier one.
	 */
	private static ProgressDialog loadingProgressDialog = null;

	/**
	 * Download totals are replaced together by setDownloadInfo. mDownloadDisplayCompleteCount
	 * counts completions since the last posted summary and goes back to zero after each post.
	 */
	private static int mDownloadTotalCount = 0;
	private static int mDownloadCompletedCount = 0;
	private static int mDownloadFailedCount = 0;
	private static int mDownloadIncompleteCount = 0;
	private static int mDownloadDisplayCompleteCount = 0;

	/**
	 * Upload counters, kept the same way as the download set above.
	 */
	private static int mUploadTotalCount = 0;
	private static int mUploadCompletedCount = 0;
	private static int mUploadFailedCount = 0;
	private static int mUploadIncompleteCount = 0;
	private static int mUploadDisplayCompleteCount = 0;

	/**
	 * Adds one upload completion to the next summary text; updateNotification reads this count and
	 * resets it after posting.
	 */
	public static void increaseUploadDisplayCompleteCount()
	{
		mUploadDisplayCompleteCount++;
	}

	public static void increaseDownloadDisplayCompleteCount()
	{
		mDownloadDisplayCompleteCount++;
	}

	/**
	 * Called only after a summary is posted, so each notification reports completions since the
	 * one before it.
	 */
	private static void resetUploadDisplayCompleteCount()
	{
		mUploadDisplayCompleteCount = 0;
	}

	private static void resetDownloadDisplayCompleteCount()
	{
		mDownloadDisplayCompleteCount = 0;
	}

	public static Thread getShowFocusPhotoThread() {
		return showFocusPhotoThread;
	}

	/**
	 * Interrupts the previous thread if it is still alive, then stores and starts the new one.
	 * Interrupting only asks the old thread to stop, so both may run briefly. The argument must be
	 * non-null and not yet started, or start() throws.
	 */
	public static void setShowFocusPhotoThread(Thread showfocusphotothread) {
		if(CommonResource.showFocusPhotoThread != null) 
			if(CommonResource.showFocusPhotoThread.isAlive())
			{				
				CommonResource.showFocusPhotoThread.interrupt();
			}
		CommonResource.showFocusPhotoThread = showfocusphotothread;
		CommonResource.showFocusPhotoThread.start();
	}
	/**
	 * Only stores the thread; unlike setShowFocusPhotoThread it neither starts it nor interrupts
	 * the one it replaces.
	 */
	public static void setGetNextPhotoThread(Thread getNextPhotoThread) {
		CommonResource.getNextPhotoThread = getNextPhotoThread;
	}

	public static Thread getGetNextPhotoThread() {
		return getNextPhotoThread;
	}
	
	public static void setGetpreviousPhotoThread(Thread getpreviousPhotoThread) {
		CommonResource.getpreviousPhotoThread = getpreviousPhotoThread;
	}

	public static Thread getGetpreviousPhotoThread() {
		return getpreviousPhotoThread;
	}
	
	/**
	 * Sample size 1 decodes at full resolution.
	 */
	public static ImageView getImageViewbyFile(ImageView imageView , File localFile)
	{
		return getImageViewbyFile(imageView , localFile, 1);
	}

	/**
	 * inSampleSize 4 decodes at a quarter of each dimension, so a 4000x3000 file becomes 1000x750.
	 * BitmapFactory returns null when the file cannot be decoded, and that null is passed back.
	 */
	public static Bitmap getBitmapByFile(File localFile, int inSampleSize){
		Bitmap bm = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		bm = BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
		return bm;
	}

	/**
	 * Decodes like getBitmapByFile, then puts the bitmap into the given view; a failed decode sets
	 * null, which clears the view.
	 */
	public static ImageView getImageViewbyFile(ImageView imageView , File localFile, int inSampleSize)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		Bitmap bm = BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);

        imageView.setImageBitmap(bm);
		return imageView;
	}
	
	/**
	 * Decodes at full size and turns landscape images 90 degrees so they fill a portrait screen:
	 * 4000x3000 becomes 3000x4000, while 3000x4000 is left as it is. A file that fails to decode
	 * gives a null bitmap, and getWidth then throws.
	 */
	public static ImageView getFullImageViewbyFile(ImageView imageView , File localFile)
	{				
		Bitmap bmp = BitmapFactory.decodeFile(localFile.getAbsolutePath());
		int srcWidth = bmp.getWidth(); // 取 BitMap 資訊  
        int srcHeight = bmp.getHeight();
		Matrix matrix = new Matrix();
		if( srcWidth > srcHeight ) //让横图旋转成竖图
		{
			matrix.setRotate(90);			

		}
		Bitmap bitMap = Bitmap.createBitmap( bmp, 0, 0, srcWidth, srcHeight, matrix, true);
		imageView.setImageBitmap(bitMap);
				
		return imageView;
	}
	
	/**
	 * Streams the URL into a sibling file named with a "temp" suffix, then moves it onto
	 * localFile, so a partial download never sits under the final name. localFile is returned
	 * whether or not the download worked, so callers must check that it exists. It should not
	 * exist yet: Commons IO moveFile refuses an existing destination, and that IOException is only
	 * printed.
	 */
	public static File getFileFromServer(File localFile , String url)
	{		
		try {  
	          URL myFileUrl = new URL(url);		          
	          
	          //openConnection() 方法用来创建一个到远程服务器的连接。
	          URLConnection conn = myFileUrl.openConnection();		          
	          //connect() 方法用来打开到 Web 服务器的连接
	          conn.connect();		          
	          conn.getContentLength();
	          
	          //getInputStream() 返回了一个输入流对象
	          File tempfile = new File( localFile.getAbsoluteFile()+"temp" );
	          // try-with-resources closes both streams even when a read or write throws; the temp
	          // file is then left in place and the move is skipped.
	          try (InputStream is = conn.getInputStream();
	               FileOutputStream output = new FileOutputStream(tempfile)) {
	          byte data[] = new byte[8192];
	          int count = 0;
	          // Copies through an 8 KB buffer until read returns end of stream.
	          while ((count = is.read(data)) > 0) {
	              output.write(data, 0, count);
	          }
	          output.flush();
	          output.close();
	          }
	          FileUtils.moveFile(tempfile, localFile);	                     
		      return localFile;
		    } catch (FileNotFoundException fnf){
		      DebugLog.log(fnf);
		    } catch (MalformedURLException mue) {
		       DebugLog.log(mue);
		    } catch (IOException e) {
		      e.printStackTrace();
		    }
		return localFile;
	}
	
		
	/**
	 * Appends thumbnail query parameters with "&", so the item path must already carry a query
	 * string: "...?id=7" becomes "...?id=7&type=thumb&size=s100".
	 */
	public static File getSmallAlbumFileFromServer(File localFile , FileItem fileitem)
	{		
		return getFileFromServer(localFile , fileitem.getPath() + "&type=thumb&size=s100");		
	}
	
	public static void setCurrentFolderPath(LinkedList<String> currentFolderPath)
	{
		CommonResource.currentFolderPath = currentFolderPath;
	}
	
	/**
	 * Joins the segments as they are, so each one must carry its own slash: ["/Multimedia",
	 * "/Trip"] gives "/Multimedia/Trip". A null list gives an empty string.
	 */
	public static String getCurrentFolderPath()
	{
		String currentFolderPathString="";
		
		if(currentFolderPath == null)
		{
			currentFolderPathString = "";
		}
		else{
			
			Iterator<String> listIt = currentFolderPath.iterator();
			while(listIt.hasNext())
			{
				currentFolderPathString =currentFolderPathString +  listIt.next();
			}
		}
		
		return currentFolderPathString;
	}
	
	public static void setCurrentAudioIndex(int currentAudioIndex)
	{
		CommonResource.currentAudioIndex = currentAudioIndex;
	}
	
	public static int getCurrentAudioIndex()
	{
		return currentAudioIndex;
	}
	
	/**
	 * True only in the mounted read-write state; a card mounted read-only reports
	 * MEDIA_MOUNTED_READ_ONLY and returns false.
	 */
	public static boolean isExternalStorageExist(){
		String extstate = Environment.getExternalStorageState(); 
		
		if (extstate.equals(Environment.MEDIA_MOUNTED))
		{
			return true;
		}
		
		return false;
	}
	
	public static long getExternalFreeSpace(){
        File mSDCardPath = Environment.getExternalStorageDirectory(); 
        StatFs stat = new StatFs(mSDCardPath.getPath());        
        // The block size is cast to long before the multiply so large cards do not overflow int:
        // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000 bytes, above
        // Integer.MAX_VALUE.
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}
	
	public static void showLoadingProgressDialog( Context context ){    
		// Indeterminate and not cancelable; the dialog is only closed through
		// dismissLoadingProgressDialog.
		loadingProgressDialog = ProgressDialog.show(context, null, context.getResources().getString( R.string.dialogLoading ) , true, false);		    		
	}
	
	public static void showLoadingProgressDialog( Context context , boolean isInDeterminate , boolean isCancelable){    
		loadingProgressDialog = ProgressDialog.show(context, null, context.getResources().getString( R.string.dialogLoading ) , isInDeterminate, isCancelable);		    		
	}
	
	/**
	 * Safe to call when nothing was shown; a dialog that is already gone is left alone.
	 */
	public static void dismissLoadingProgressDialog(){
		if ( loadingProgressDialog != null && loadingProgressDialog.isShowing())
		{
			loadingProgressDialog.dismiss();
		}		
	}
	
	/**
	 * Turns the form-encoding '+' for a space into %20 for URL paths, replacing every occurrence:
	 * "my+trip+1.jpg" becomes "my%20trip%201.jpg". A null string throws.
	 */
	public static String replaceBlank(String str) {
        if (str.contains("+")) {        	
        	str = str.replace("+", "%20");
        }
        return str;
 }
	
	private static void saveFile(File photoFile, Bitmap bm) {		
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(photoFile);
				// Always re-encodes as JPEG at quality 100, whatever the file's extension.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

    /**
     * Check remain space is available for file list or not
     * @param context
     * @param mList is MediaEntryList
     * @param downloadPath is download path
     * @return is available for download in localfolder
     */
    public static boolean checkMediaFileListDownlodAvailable(Context context, ArrayList<QCL_MediaEntry> mList, String downloadPath) {
        long entryTotalSize = 0;
        // Adds up the entry sizes in bytes; a size string that is not numeric throws
        // NumberFormatException out of this method.
        for (int i = 0; i < mList.size(); i++) {
            QCL_MediaEntry entry = mList.get(i);
            entryTotalSize += Long.parseLong(entry.getFileSize());
        }

        boolean ret = checkLocalSpace(context, downloadPath, entryTotalSize);
        if (!ret) {
            final Context c = context;
            // A path inside the app's local folder counts as the device being full; any other path
            // counts as the folder quota being reached.
            final int warningStringId = downloadPath.contains("/Qphoto/localfolder/") ? R.string.str_out_of_space : R.string.quota_limit_exceeded;
            // The toast goes through the main looper so this check can run on a worker thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(c, c.getString(warningStringId), Toast.LENGTH_SHORT).show();
                }
            });
        }
        return ret;
    }

    @Deprecated
	public static boolean checkDownloadFolderAvailable(Context context, boolean isNeedToToast)
	{
		File tmp_file;

        try {
            tmp_file = new File( Environment.getExternalStorageDirectory().getAbsoluteFile()+"/Qphoto/localfolder/");

            if(tmp_file.exists())
            {
                return true;
            }
            else
            if( isNeedToToast ) Toast.makeText(context,  context.getString( R.string.str_no_available_storage ) , Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Content URIs use the DISPLAY_NAME column, file URIs their last path segment, and any other
	 * scheme a name like unknown_<segment>_<timestamp>. An exception is logged and the last
	 * assigned name is returned, "unknown" if none was set; a URI with no scheme lands in that
	 * path.
	 */
	public static String getFileNameByUri(Uri uri, ContentResolver cr)
	{
		String filename = "unknown";
		Cursor cursor = null;
		
		try{
			if( uri.getScheme().toString().compareTo("content") == 0 )
			{
				cursor = cr.query(uri, null, null, null, null);
				if( cursor.moveToFirst() )
				{
					int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					filename = Uri.parse( cursor.getString(column_index) ).getLastPathSegment().toString();
					// When the DISPLAY_NAME column exists, its raw value becomes the result.
					if( column_index >= 0 )
						filename = cursor.getString( column_index );
				}
			}
			else if( uri.getScheme().compareTo("file") == 0 )
				filename =  uri.getLastPathSegment().toString();
			else
			{
				Date thisData = new Date(System.currentTimeMillis());  
				SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");  
				// Slashes and colons in the timestamp become dashes, so the name adds no path
				// separators.
				String dateString=sdFormatter.format(thisData).replace("/","-").replace(":","-");
		    	filename = "unknown_" + uri.getLastPathSegment().toString() +"_"+ dateString;
			}
		}catch(Exception e)
		{
			DebugLog.log(e);
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}
				
		return filename;
	}

    /**
     * get file's content uri by absolute path
     * @param path is file absolute path
     * @param context is used to query the media store
     * @return photo's content uri, or null if not found
     */
    public static Uri getContentUriForFilePath(String path, Context context) {
        String[] cols = { MediaStore.Images.Media._ID};
        Cursor cursor = null;
        Uri contentUri = null;
        try {
            cursor = context.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols,
                            MediaStore.Images.Media.DATA + " = ?",
                            new String[] { path }, null);

            if (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return contentUri;
    }

    /**
     * Copies the URIs one by one in list order; IO failures are caught inside
     * saveFileToDownloadFolder, so one bad file does not stop the rest.
     */
    public static void saveFilesToDownloadFolder (Context context, ArrayList<Uri> imageUris, ContentResolver resolver) {
        for (int i = 0; i < imageUris.size(); i++) {
            Uri imageUri = imageUris.get(i);
            saveFileToDownloadFolder(context, imageUri, resolver);
        }
    }

    /**
     * Copies a content URI into the download folder under its display name through a 1 KB buffer.
     * A file with the same name is overwritten, since FileOutputStream truncates it.
     */
    public static void saveFileToDownloadFolder (Context context, Uri imageUri, ContentResolver resolver) {
        String fileName = "";
        InputStream is = null;
        OutputStream os = null;
        try {
            if ((imageUri == null) || (imageUri.equals("")) || (resolver == null)) {
                DebugLog.log("Save file to download folder failed");
            } else {
                is = new BufferedInputStream(resolver.openInputStream(imageUri));
                fileName = getFileNameByUri(imageUri, resolver);
                String downloadFolder = Utils.getDownloadFolder(context);
                File destFile = new QCL_File(mContext, downloadFolder, fileName);
                // A display name such as "../x.jpg" that resolves outside the download folder is
                // refused before any file is created.
                if (!isInsideFolder(new QCL_File(mContext, downloadFolder), destFile)) {
                    DebugLog.log("Save file to download folder failed, invalid file name: " + fileName);
                    return;
                }
                os = new BufferedOutputStream(new FileOutputStream(destFile));
                byte[] buffer = new byte[1024];
                int readLength;
                while ((readLength = is.read(buffer)) != -1) {
                    os.write(buffer, 0, readLength);
                }
            }
        } catch (FileNotFoundException e) {
            DebugLog.log(e);
        } catch (IOException ioe) {
            DebugLog.log(ioe);
        } finally {
            // Each stream is closed in its own try, so a failing close on one still lets the other
            // close.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe2) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ioe2) {
            }
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links first. The trailing
     * separator stops a sibling with a shared prefix from passing: base "/sdcard/dl" becomes
     * "/sdcard/dl/", so "/sdcard/dl2/a.jpg" returns false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.startsWith(base);
    }
	
	/**
	 * Not cancelable, so the single OK button is the only way to close it; it needs an activity
	 * context and the UI thread.
	 */
	public static void showMessageAlarm(Context context , String title , String displaystring)
	{
		AlertDialog.Builder bad = new AlertDialog.Builder(context).setCancelable(false);
        bad.setTitle( title ).setMessage(displaystring)
            .setPositiveButton(context.getResources().getString( R.string.str_ok ),
                    new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {                        	
                        	dialog.dismiss();
                        }
                    })
            .create().show();
	}	
	
	/**
	 * Replaces all four download totals at once; updateNotification compares completed plus failed
	 * against the total to decide when the batch is finished.
	 */
	public static void setDownloadInfo(int iTotalCount, int iCompletedCount, int iFailedCount, int iIncompleteCount)
	{
		mDownloadTotalCount = iTotalCount;
		mDownloadCompletedCount = iCompletedCount;
		mDownloadFailedCount = iFailedCount;
		mDownloadIncompleteCount = iIncompleteCount;	
	}
	
	public static int getDownloadTotalCount()
	{
		return mDownloadTotalCount;
	}
	
	public static int getDownloadCompletedCount()
	{
		return mDownloadCompletedCount;
	}
	
	public static int getDownloadFailedCount()
	{
		return mDownloadFailedCount;
	}
	
	public static int getDownloadIncompleteCount()
	{
		return mDownloadIncompleteCount;
	}
	
	/**
	 * Same contract as setDownloadInfo, for uploads.
	 */
	public static void setUploadInfo(int iTotalCount, int iCompletedCount, int iFailedCount, int iIncompleteCount)
	{
		mUploadTotalCount = iTotalCount;
		mUploadCompletedCount = iCompletedCount;
		mUploadFailedCount = iFailedCount;
		mUploadIncompleteCount = iIncompleteCount;	
	}
	
	public static int getUploadTotalCount()
	{
		return mUploadTotalCount;
	}
	
	public static int getUploadCompletedCount()
	{
		return mUploadCompletedCount;
	}
	
	public static int getUploadFailedCount()
	{
		return mUploadFailedCount;
	}
	
	public static int getUploadIncompleteCount()
	{
		return mUploadIncompleteCount;
	}
	
	private static UploadService mUploadService = null;
	private static ServiceConnection mUploadServiceConnection = null;

	/**
	 * The bound older upload service. The first call binds it, so the service is null until the
	 * connection comes up.
	 */
	public static UploadService getUploadService() {
		if (mUploadServiceConnection == null && mContext != null) {
			// The connection is created once, and a non-null connection stops any further bind
			// call; after a disconnect the service stays null until the system reconnects this
			// same binding.
			mUploadServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// The cast needs the binder to be UploadService.MyBinder, which holds for a
					// service bound inside the same process.
					mUploadService = ((UploadService.MyBinder) service).getService();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					mUploadService = null;
				}
			};
			mContext.bindService(new Intent(mContext, UploadService.class), mUploadServiceConnection, Context.BIND_AUTO_CREATE);
		}
		return mUploadService;
	}

	public static File getAvailableCacheDir(Context context) {
		// Delegates the choice of cache location to SystemConfig.
		return SystemConfig.getAvailableCacheDirectory(context);
	}

	/**
	 * Counts uncompleted tasks across all transfers with the application context. Any exception
	 * leaves the count at zero, so a failure reads as "no tasks".
	 */
	public static boolean hasTransferTasks(QCL_Server server) {
		long taskCount = 0L;
		try {
			taskCount = TransferHelper.getOverallTransferTaskUncompleteCount(mContext);
		} catch (Exception e) {}
		if (taskCount > 0L) {
			return true;
		}
		return false;
	}
	
	/**
	 * Created once per process by initNotificationChannel and then reused.
	 */
	static NotificationChannel mQphotoNotificationChannel;

    /**
     * Side length in pixels of the square thumbnails that bitmapOverlay returns.
     */
    private static int mCalcGridViewColumnWidth = 96;
	private static String mCurrentExtractFolderPath = "";
    /**
     * Ten minutes: 10 x 60 x 1000 = 600,000 ms.
     */
    private static int mNotificationTime = 10*60*1000;
	/**
	 * True while a delayed summary update is queued; updateNotification starts the timer whenever
	 * it sees false.
	 */
	private static boolean timerWirking = false;
	/**
	 * Context the delayed runnable posts with; startNotificationTimer sets it and
	 * stopNotificationTimer clears it.
	 */
	private static Context notificationContext = null;
	private static Handler handlerCheckNotification = null;
	/**
	 * Runs on the main looper when the timer ends and forces a summary post whatever the
	 * completion state.
	 */
	private static Runnable updateTransferStatusRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			DebugLog.log("run() >>>>>>>> 10 min coming");
			CommonResource.updateNotification(notificationContext, true);
		}
	};

	/**
	 * Queues one forced summary update ten minutes ahead on the main looper, so the callback runs
	 * on the UI thread whatever thread calls this.
	 */
	public static void startNotificationTimer(Context context)
	{
		notificationContext = context;

		// The context was stored before this check, so a null argument also clears
		// notificationContext.
		if(context == null)
        {
            return;
        }

		// With the channel turned off, no timer is queued and the flag is cleared, so the next
		// updateNotification tries to start it again.
		if(!QCL_NotificationHelper.isNotificationChannelEnabled(context, CommonResource.NOTIFICATION_CHANNEL_ID))
		{
			Log.i("hk 0426 download", "startNotificationTimer preference false");
			timerWirking = false;
			return;
		}

		// Removes any queued callback, so at most one update is ever pending.
		stopNotificationTimer();//kill all handler first
		// stopNotificationTimer() clears notificationContext; keep it for the pending update
		notificationContext = context;

        if(handlerCheckNotification == null)
        {
			handlerCheckNotification = new Handler(Looper.getMainLooper());
        }

		if(handlerCheckNotification != null)
		{
			DebugLog.log("run() postDelayed >>>>>>>>");
			timerWirking = true;
			handlerCheckNotification.postDelayed(updateTransferStatusRunnable, (mNotificationTime));
		}
	}

	/**
	 * Cancels the queued update; notificationContext is cleared even when no handler was ever
	 * created.
	 */
	public static void stopNotificationTimer()
	{
		if(handlerCheckNotification != null)
		{
			Log.i("hk 0426 download","stopNotificationTimer");
			handlerCheckNotification.removeCallbacks(updateTransferStatusRunnable);
			timerWirking = false;
		}
		notificationContext = null;
	}

	/**
	 * Posts or clears the transfer summary from the shared counters. Example: downloads total 5,
	 * completed 4, failed 1, display 2, and no uploads. Both totals are not zero, the display
	 * count is above zero, and 4 + 1 == 5, so the summary is posted, both display counts reset,
	 * and the timer stops because each direction is finished.
	 */
	public static void updateNotification(Context context, boolean forceUpdateNotification)
    {
        if(context == null)
        {
            return;
        }

        int iAllDownload = 0;
        int iAllUpload = 0;
        int iFailDownload = 0;
        int iFailUpload = 0;

        int iAllCompleteUpload = 0;
        int iAllCompleteDownload = 0;
		int iDisCompleteUpload = 0;
		int iDisCompleteDownload = 0;
        try
		{
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, QphotoBackgroundTaskActivityV2.class);
            notificationIntent.putExtra("bg_task_page_type", 0);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			iAllDownload = mDownloadTotalCount;
			iAllUpload = mUploadTotalCount;

			iFailDownload = mDownloadFailedCount;
			iFailUpload = mUploadFailedCount;

			iAllCompleteUpload = mUploadCompletedCount;
			iAllCompleteDownload = mDownloadCompletedCount;

			iDisCompleteUpload = mUploadDisplayCompleteCount;
			iDisCompleteDownload = mDownloadDisplayCompleteCount;
			
			Log.i("hk 0426 download","All task :"+ iAllDownload + " fail :"+ mDownloadFailedCount+" AllComplete :"+ mDownloadCompletedCount+" disCompelete :"+ mDownloadDisplayCompleteCount);
			Log.i("hk 0426 upload","All task :"+ iAllDownload + " fail :"+ mDownloadFailedCount+" AllComplete :"+ mDownloadCompletedCount+" disCompelete :"+ mDownloadDisplayCompleteCount);

			// With no downloads and no uploads left, the summary is removed and the timer stops.
			if(iAllDownload <=0)
			{
				if(iAllUpload <=0)
				{
					stopNotificationTimer();
					mNotificationManager.cancel(CommonResource.NOTIFICATION_TRANSFER_SUMMARY_ID);
					return;
				}
			}

			// No new completions since the last post: the timer stops and the notification already
			// shown stays as it is.
			if(iDisCompleteUpload<=0 && iDisCompleteDownload<=0)
			{
				stopNotificationTimer();
				return;
			}

			// Makes sure a forced update stays queued while transfers are in progress.
			if(timerWirking == false)
			{
				DebugLog.log("updateNotification timerWirking == false > start timer ***");
				CommonResource.startNotificationTimer(context);
			}

			String strText = "";

			// Posts when forced, or when one direction is finished (completed + failed == total)
			// and has new completions. Uploads total 3, completed 2, failed 0 gives 2 != 3, so
			// nothing is posted unless forced or the downloads are finished.
			if(forceUpdateNotification == true ||
					(iAllCompleteUpload + iFailUpload == iAllUpload && iDisCompleteUpload >0) ||
					(iAllCompleteDownload + iFailDownload == iAllDownload && iDisCompleteDownload >0))
			{
				// The text is built from the display counts, that is, completions since the last
				// post, not from the totals.
				strText = QBU_RemoteView_TransferStatus.getTransferStatusMessageString(context, mDownloadDisplayCompleteCount, mUploadDisplayCompleteCount, 0);

				Notification notification =null;

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// From Android O a notification needs a channel, so it is created before the
					// builder names it.
					initNotificationChannel(context );
					notification = new Notification.Builder(context, CommonResource.NOTIFICATION_CHANNEL_ID)
							.setSmallIcon(R.drawable.ic_launcher_qphoto)
							.setContentTitle(context.getString(R.string.qbu_background_task))
							.setContentText(strText)
							.setContentIntent(contentIntent)
							.build();
				}
				else
				{
					// Before Android O there are no channels, so the builder takes no channel ID.
					notification = new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.ic_launcher_qphoto)
							.setContentTitle(context.getString(R.string.qbu_background_task))
							.setContentText(strText)
							.setContentIntent(contentIntent)
							.build();
				}

				// Posted only while the user keeps the channel enabled. The display counts reset
				// below either way, so completions made while it is off never show in a later
				// summary.
				if(QCL_NotificationHelper.isNotificationChannelEnabled(context, CommonResource.NOTIFICATION_CHANNEL_ID))
				{
					mNotificationManager.notify(CommonResource.NOTIFICATION_TRANSFER_SUMMARY_ID, notification);
				}
                resetUploadDisplayCompleteCount();
                resetDownloadDisplayCompleteCount();

				// Both directions finished, so no further timed refresh is needed.
				if(iAllCompleteDownload + iFailDownload == iAllDownload && iAllCompleteUpload + iFailUpload == iAllUpload)
				{
					DebugLog.log("updateNotification iAllDownload == d && iAllUpload == u && iAllAutoUpload == au > stop timer");
					stopNotificationTimer();
				}
			}

		} catch (Exception e)
		{
			DebugLog.log(e);
		}
	}
	
	/**
	 * Does nothing below Android O. The channel is created once and cached, and any failure is
	 * only printed.
	 */
	public static void initNotificationChannel(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return;
		}
		try
		{
			//Channels
			if (mQphotoNotificationChannel == null)
			{
				mQphotoNotificationChannel =new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.channel_name_uploads_and_downloads), NotificationManager.IMPORTANCE_DEFAULT);
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.createNotificationChannel(mQphotoNotificationChannel);
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The extension picks the images or the video table, and any other type returns null at once.
	 * The row ID is looked up by exact DATA path; a photo gets its micro thumbnail, and a video
	 * gets its micro thumbnail with the video icon drawn over it at the grid size. Null means no
	 * row was found or an error occurred.
	 */
	public static Bitmap getMediaStoreThumbnail(Context context, String filepath){
		
		String ext = "";
		long _id = -1;
		Cursor mCursor = null;
		Bitmap bmp = null;
		try {
			int dot = filepath.lastIndexOf('.');
			// The dot must follow the first character and come before the last, so ".jpg" and
			// "photo." yield no extension.
			if(dot>0 && dot<filepath.length()-1){
				ext = filepath.substring(dot+1).toLowerCase();
			}
			if(MimeHelper.PHOTO_TYPE_LIST.get(ext)!=null){
				String[] proj = { MediaStore.Images.Media._ID };
				mCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
						MediaStore.Images.Media.DATA + "=? ",
						new String[] {filepath}, null);
			}else if(MimeHelper.VIDEO_TYPE_LIST.get(ext)!=null){
				String[] proj = { MediaStore.Video.Media._ID };
				mCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
						MediaStore.Video.Media.DATA + "=? ",
						new String[] {filepath}, null);
			}else{
				return null;
			}
			// Got it ?
			if (mCursor != null && mCursor.moveToFirst()) {
				_id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.MediaColumns._ID));
				mCursor.close();
			}
			// -1 is the "no matching row" marker set before the query.
			if(_id>-1){
				// Yes, now create the thumbnail file reference
				if(MimeHelper.PHOTO_TYPE_LIST.get(ext)!=null){
					bmp = MediaStore.Images.Thumbnails.getThumbnail(
				            context.getContentResolver(),_id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				}else if(MimeHelper.VIDEO_TYPE_LIST.get(ext)!=null){
					Bitmap sourceBitmap = MediaStore.Video.Thumbnails.getThumbnail(
						        context.getContentResolver(), 
						        _id, 
						        MediaStore.Images.Thumbnails.MICRO_KIND, 
						        null);
					bmp = bitmapOverlay(sourceBitmap, BitmapFactory.decodeResource(context.getResources(),R.drawable.video_icon));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null)
				mCursor.close();
		}
		return bmp;
	}

	/**
	 * Stretches bitmap2 to bitmap1's size, draws it on top, then scales the result to a square of
	 * mCalcGridViewColumnWidth. The aspect ratio is not kept: 320x240 becomes 96x96. Any
	 * exception, such as a null bitmap1, returns null.
	 */
	public static Bitmap bitmapOverlay(Bitmap bitmap1, Bitmap bitmap2) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), bitmap1.getConfig());
			bitmap2 = Bitmap.createScaledBitmap(bitmap2, bitmap1.getWidth(), bitmap1.getHeight(), false);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(bitmap1, 0, 0, null);
			canvas.drawBitmap(bitmap2, 0, 0, null);
			bitmap2.recycle();
			bitmap = Bitmap.createScaledBitmap(bitmap, mCalcGridViewColumnWidth, mCalcGridViewColumnWidth, false);
			return bitmap;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Lowercases the extension before the lookup, so "IMG_1.JPG" matches "jpg". The dot rule is
	 * the same as in getMediaStoreThumbnail, and exceptions, including a null name, return false.
	 */
	public static boolean isImage(String filename)
	{
		try {
			
			int n = filename.lastIndexOf('.');
			String extension = "";
			if( n > 0 && n < filename.length()-1 )
				extension = filename.substring(n+1).toLowerCase();
				
			// MIME type: get file mime type from file extension type list
			if( MimeHelper.PHOTO_TYPE_LIST.get(extension) != null )
				return true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return false;
	}

	  /**
	   * Returns the string form of the media row's own content URI, not of a thumbnail, for
	   * example the images URI plus "/57". Null means the type is neither photo nor video or the
	   * path is not indexed.
	   */
	  public static String getMediaStoreThumbnailContentUriPath(Context context, String filepath){
			String ext = "";
			String id;
			Cursor mCursor = null;
			String contentUri = null;
			try {
				int dot = filepath.lastIndexOf('.');
				if(dot>0 && dot<filepath.length()-1){
					ext = filepath.substring(dot+1).toLowerCase();
				}
				if(MimeHelper.PHOTO_TYPE_LIST.get(ext)!=null){
					String[] proj = { MediaStore.Images.Media._ID };
					mCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
							MediaStore.Images.Media.DATA + "=? ",
							new String[] {filepath}, null);
					if (mCursor != null && mCursor.moveToFirst()) {
						int _id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
						id = String.valueOf(_id);
						Uri baseUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
						contentUri = Uri.withAppendedPath(baseUri, id).toString();
					}
				}else if(MimeHelper.VIDEO_TYPE_LIST.get(ext)!=null){
					String[] proj = { MediaStore.Video.Media._ID };
					mCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
							MediaStore.Video.Media.DATA + "=? ",
							new String[] {filepath}, null);
					if (mCursor != null && mCursor.moveToFirst()) {
						int _id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media._ID));		
						id = String.valueOf(_id);
						Uri baseUri = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
						contentUri = Uri.withAppendedPath(baseUri, id).toString();
					}
				}
			}catch (Exception e) {
				DebugLog.log(e);
			} finally {
				if (mCursor != null)
					mCursor.close();
			}
			DebugLog.log("uri: "+ contentUri);
			return contentUri;
	}
	
	/**
	 * The checks run in order. A missing folder returns 0. No free space, including a StatFs
	 * failure, returns 3. Incoming plus used above the limit returns 1. Free space below the limit
	 * returns 4 if the data still fits, otherwise 2. Anything else returns 0. A limit of 0 turns
	 * the limit checks off. Example: 10 GB limit, 1 GB used, 5 GB free, 2 GB incoming: 3 GB is
	 * within the limit and 5 GB free is below 10, and 2 GB fits, so 4.
	 */
	public static int checkDownloadFolderAvailableSize(Context context, long dataSize)
	{
		QCL_File tmp_file = new QCL_File(context, Utils.getDownloadFolder(context));
        if(tmp_file.exists())
        {
        	SharedPreferences _settings = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        	// The limit is stored as a string of bytes; a value that is not numeric throws
        	// NumberFormatException out of this method.
        	long configAvailableSpace = Long.parseLong(_settings.getString("local_folder_size", "0"));
			long sdAvailableSpace = 0;
        	
        	try {
        		StatFs stat_fs = new StatFs( tmp_file.getPath() );
				sdAvailableSpace = (long) stat_fs.getBlockSize() * (long) stat_fs.getAvailableBlocks();
			} catch (Exception e) {			
				e.printStackTrace();
			}
        	
			long pathSize = 0;
			try {
				// Bytes already used under the folder; a failure leaves 0, which makes the quota
				// check more lenient.
				pathSize = QCL_FileSizeConvert.getFileListSize(tmp_file);
			} catch (Exception e) {
				DebugLog.log(e);
			}

			if (sdAvailableSpace == 0 )
			{
				return NO_SPACE_LEFT_ON_DEVICE;
			}
			else if(dataSize + pathSize > configAvailableSpace && configAvailableSpace != 0)
			{
                DebugLog.log("adjustSize: " + dataSize + ", pathSize: " + pathSize + ", configavailable: " + configAvailableSpace);
				return CONFIG_SIZE_LESS_THAN_DOWNLOAD_FOLDER_USED_SIZE;
			}
			else if(sdAvailableSpace < configAvailableSpace && configAvailableSpace != 0) {
				if (dataSize <= sdAvailableSpace) {
                    return STORAGE_SIZE_LESS_THAN_CONFIG_SIZE_OVER_FILESIZE;
                }
				return STORAGE_SIZE_LESS_THAN_CONFIG_SIZE;
			}
        }
		return CONFIG_SIZE_GREATER_THAN_DOWNLOAD_FOLDER_USED_SIZE;
	}

	/**
	 * A path that is not an existing directory is replaced by its parent: ".../localfolder/a.jpg"
	 * becomes ".../localfolder/". Paths under the download folder go through the quota check; any
	 * other existing folder passes when dataSize fits its free bytes, and one that does not exist
	 * fails.
	 */
	public static boolean checkLocalSpace(Context context, String path, long dataSize)
	{
        String currentPath = new String(path);

		File tmp_file;
		long adjustSize = dataSize;

        try {
            tmp_file = new File(currentPath);
            if (!tmp_file.isDirectory())
            {
                currentPath = tmp_file.getParent() + "/";
                tmp_file = new File(currentPath);
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        }

		// A substring test, so every subfolder of the download folder also gets the quota check.
		if (currentPath.contains (Utils.getDownloadFolder(context))) {
			int DownloadFolderAvailableSize = checkDownloadFolderAvailableSize(context, adjustSize);
			
			if (DownloadFolderAvailableSize == CONFIG_SIZE_GREATER_THAN_DOWNLOAD_FOLDER_USED_SIZE || DownloadFolderAvailableSize == STORAGE_SIZE_LESS_THAN_CONFIG_SIZE_OVER_FILESIZE) {
				return true;
			}			
		}
		else 
        if(tmp_file.exists())
        {
			DebugLog.log("path.getPath(): " + tmp_file.getPath());
			StatFs stat_fs = new StatFs( tmp_file.getPath() );
			long availableSize =0;
			// Both branches store the values in long locals first, so the product is computed in
			// 64 bits either way.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				long blockSize = stat_fs.getBlockSizeLong();
				DebugLog.log("blockSize: " + blockSize);
				long availableBlocks = stat_fs.getAvailableBlocksLong();
				DebugLog.log("availableBlocks: " + availableBlocks);
				availableSize = blockSize * availableBlocks;
			}
			else
			{
				long blockSize = stat_fs.getBlockSize();
				DebugLog.log("blockSize: " + blockSize);
				long availableBlocks = stat_fs.getAvailableBlocks();
				DebugLog.log("availableBlocks: " + availableBlocks);
				availableSize = blockSize * availableBlocks;
			}
			DebugLog.log("Path available size: " + availableSize);
        	if( availableSize>=0 && adjustSize <= availableSize )
        		return true;
        }
		return false;
	}
	
	/**
	 * Ratings use steps of 20, so 60 becomes "3". Any other value, such as 50, and the empty
	 * string give "0", while text that is not numeric throws.
	 */
	public static String convertRatingToStar( String rating ) {
		if( rating.isEmpty() )
			return "0";
		
		int iRating = Integer.parseInt( rating );
		
		switch( iRating )
		{
			case 20	: return "1"; 
			case 40	: return "2"; 
			case 60	: return "3"; 
			case 80	: return "4"; 
			case 100: return "5"; 
			default: return "0";
		}	
	}
	
	/**
	 * The inverse of convertRatingToStar: "3" becomes "60", and anything outside 1 to 5 becomes
	 * "0".
	 */
	public static String convertStarToRating( String star ) {
		int iStar = Integer.parseInt(star);
		
		switch( iStar )
		{
			case 1: return "20"; 
			case 2: return "40";
			case 3: return "60";
			case 4: return "80";
			case 5: return "100";
			default: return "0";
		}
	}
	
	/**
	 * Codes 1 to 6 map to fixed colours, and "0" or any unknown code to white; a null label throws
	 * in the string switch.
	 */
	public static int convertLabelToColor( Context context, String label )
	{
		switch (label){
			case "1":
				return context.getResources().getColor( R.color.select_yellow );
			case "2":
				return context.getResources().getColor( R.color.select_red );				
			case "3":
				return context.getResources().getColor( R.color.select_blue );
			case "4":
				return context.getResources().getColor( R.color.select_green );
			case "5":
				return context.getResources().getColor( R.color.select_brown );
			case "6":
				return context.getResources().getColor( R.color.select_purple );
			case "0":
			default:
				return context.getResources().getColor( R.color.select_white );
		}
	}

	/**
	 * Shows the login-error dialog on the UI thread with up to three buttons: another connection
	 * route, keep, and logout. It returns without a dialog when no server controller is available.
	 * Every button closes the dialog first, and only "keep" saves the server record.
	 */
	public static void showConfirmDialog(final Activity hostActivity , String title, String displaystring, final QCL_Server updateServer, final QCL_Server selServer, final QCL_Session updateSession, final String updateServerID, final QCL_DomainIPList domainIPList, QBW_CommandResultController commResultCtrl )
	{
		try
		{
			if(QPhotoManager.getServerController(hostActivity) == null || hostActivity == null)
			{
				return;
			}
			
			hostActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{				
					if(hostActivity != null)
					{		        		
		        		try {	
			    			final View loginErrorView = View.inflate(hostActivity, R.layout.qbu_widget_login_error_dialog, null);
			    			TextView textView_error_info = (TextView) loginErrorView.findViewById(R.id.textView_error_info);
			    			textView_error_info.setText( displaystring );
			    			
			    			AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
			    			builder.setCancelable(false);
			    			final AlertDialog isTheSameNASAlertDlg = builder.setView(loginErrorView).create();
			    			
			    			Button button_UseOtherConnection = (Button)loginErrorView.findViewById(R.id.button_UseOtherConnection);
			    			
			    			DebugLog.log("[Qphoto]---(0819)showConfirmDialog() cloud vlink status: " + commResultCtrl.getCloudWithVlinkStatus());
			    			
			    			// 1.No blank deviceName
			    			if (!TextUtils.isEmpty(QCL_QNAPCommonResource.getDeviceNameFromServer(updateServer)))
			    			{
			    				// 2. Has vlink Id: use cloudlink to connect this server
			    				if (!updateServer.getVlinkId().isEmpty()) {
			    					button_UseOtherConnection.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View view)
										{
											isTheSameNASAlertDlg.dismiss();

											Intent myIntent = QPhotoLogin.createIntent(hostActivity);
											myIntent.setAction(ACTION_TRY_TUTK);
											hostActivity.startActivity(myIntent);

										}
									});
									
									button_UseOtherConnection.setText(R.string.use_cloudlink_to_connect);
			    				} // No vlink Id and no device Id: sign in with QID
			    				else if (updateServer.getDeviceId().isEmpty()) 
			    				{			    					
		    						button_UseOtherConnection.setOnClickListener(new View.OnClickListener()
		    	    				{
		    							@Override
		    			    			public void onClick(View v) 
		    			    			{
											SystemConfig.UPDATE_SERVERLIST = true;
											
		    			    				isTheSameNASAlertDlg.dismiss();
		    			    				Intent myIntent = QPhotoLogin.createIntent(hostActivity);
											myIntent.setAction( ACTION_QID_LOGIN );
											Bundle mBundle = new Bundle();
											// The login screen gets the server to sign in for
											// through the "targetServer" extra.
											mBundle.putParcelable("targetServer",updateServer );
											myIntent.putExtras(mBundle);

		    			    				hostActivity.startActivity(myIntent);	    			    					
		    			    			}
		    	    				});
			    					button_UseOtherConnection.setText(R.string.qid_signin);
			    				}else {
			    					button_UseOtherConnection.setVisibility(View.GONE);
			    				}
			    			}else {
			    				button_UseOtherConnection.setVisibility(View.GONE);
			    			}
			    			
			    			Button button_Modify = (Button)loginErrorView.findViewById(R.id.button_Modify);
							button_Modify.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									isTheSameNASAlertDlg.dismiss();

									// When validNASFWversion rejects the firmware against "4.1.0"
									// and the domain IP is unknown, a warning dialog is shown as
									// well; the save below runs either way.
									if (!TextUtils.isEmpty(updateServer.getFWversion())) {
										if (!QCL_FirmwareParserUtil.validNASFWversion("4.1.0", updateServer.getFWversion())) {
											if (updateServer.isUnknownDomainIP()) {
												String displaystring = hostActivity.getResources().getString(R.string.fw_407_message);
												showFW407AlertDiallog(hostActivity, displaystring);
											}
										}
									}
									// Update the stored server in a new thread
									new Thread(new updateServerList(hostActivity , updateServer, selServer, updateSession, updateServerID,domainIPList)).start();
								}
							});
							button_Modify.setText(R.string.keep);
							
							Button button_Save_anyway = (Button)loginErrorView.findViewById(R.id.button_Save_anyway);
							button_Save_anyway.setOnClickListener(new View.OnClickListener()
			    			{
								@Override
								public void onClick(View view)
								{
									isTheSameNASAlertDlg.dismiss();
		    			    		// The logout button only starts the login activity with
		    			    		// ACTION_LOGOUT, leaving the stored record unchanged.
		    			    		Intent myIntent = QPhotoLogin.createIntent(hostActivity);
	    							myIntent .setAction( ACTION_LOGOUT );
		    				    	hostActivity.startActivity( myIntent );		    			    			
		    			    	}
			    			});
				        	button_Save_anyway.setText(R.string.menu_logout);			        	
				        				        		
			        		isTheSameNASAlertDlg.show();
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		}		    				        			
					}				
				}
			});	
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}
	}
	
	/**
	 * Merges fresh address data into a stored server and saves it. When domainIPList is present it
	 * fills local IPs, device name, DDNS list, external IP and ports; the record is then marked
	 * confirmed, given the session password and written under ServerID. If the QID controller has
	 * cloud devices, the merged result is written again under the server's own unique ID.
	 */
	public static class updateServerList implements Runnable{
		Context context;  
		QCL_Server server;
		QCL_Server selServer;
		QCL_Session session;
		String ServerID;
		QCL_DomainIPList domainIPList;
		public updateServerList(Context context , QCL_Server multi_server, QCL_Server selserver, QCL_Session session ,String ServerID, QCL_DomainIPList domainIPList){
			this.context = context;
			this.server = multi_server;
			this.session = session;
			this.ServerID = ServerID;
			this.domainIPList = domainIPList;
			this.selServer = selserver;
		}
		
		@Override
		public void run()
		{

			QBW_ServerController serverCtrl = QPhotoManager.getServerController(context);
			if(serverCtrl == null)
			{
				return;
			}

			if(domainIPList != null)
			{	
				server.setLocalIP(domainIPList.getLanIPsHashMap());
				
				// Set myqnapcloud device name to server 
				String deviceName = "";
				// An explicit cloud device name wins; otherwise one is derived from the cloud DDNS
				// name.
				if (!TextUtils.isEmpty(domainIPList.getMyqnapcloudDeviceName()))
					deviceName = domainIPList.getMyqnapcloudDeviceName();
				else 
					deviceName = QCL_QNAPCommonResource.getDeviceNameFromMyqnapcloudDDNS(domainIPList.getMyCloudNas());
				
				server.setDeviceName(deviceName);
				
				ArrayList<String> tmpList = domainIPList.getDdnsList();
				// A missing DDNS list starts empty, so the cloud name can still be added.
				if( tmpList == null )
					tmpList = new ArrayList<>();
				if( ! TextUtils.isEmpty(domainIPList.getMyCloudNas()) )
					tmpList.add( domainIPList.getMyCloudNas() );
				server.setAllDdnsToList( tmpList );
				
				server.setExternalIP( domainIPList.getExtIP() );
				// A port is overwritten only when its field is non-empty; text that is not numeric
				// throws, and the thread ends before anything is saved.
				if( !domainIPList.getInnerPort().isEmpty() )
						server.setInternalHttpPort( Integer.parseInt( domainIPList.getInnerPort() ) );
				if( !domainIPList.getInnerPortSsl().isEmpty() )
					server.setInternalHttpsPort( Integer.parseInt( domainIPList.getInnerPortSsl() ) );
				if( !domainIPList.getExternalPort().isEmpty() )
					server.setExternalHttpPort( Integer.parseInt( domainIPList.getExternalPort() ) );
				if( !domainIPList.getExternalPortSsl().isEmpty() )
					server.setExternalHttpsPort( Integer.parseInt( domainIPList.getExternalPortSsl() ) );
			}
				
			server.setUnknownDomainIP( false );
			server.setVlinkId( server.getVlinkId() );
			server.setMappedLocalPort( server.getMappedLocalPort() );
			
			server.setSameNasConfirmSuccess( true);
			
			// With no session the stored password is kept.
			if( session != null )
				server.setPassword( session.getPassword() );

			server.setLoginRefresh("");
			server.updateModifiedTime();
			
			serverCtrl.updateServer(ServerID, server);
			// Tells server-list screens to reload.
			SystemConfig.UPDATE_SERVERLIST = true;
			
			QBW_QidController qid_ctl = QidControllerManager.getInstance( context );
			// Skipped when no cloud devices are known, so the record is saved only once.
			if( qid_ctl.getCloudDeviceListCount() != 0 )
			{				
				server = qid_ctl.updateSimilarCloudDeviceToServer( server );				
				serverCtrl.updateServer( server.getUniqueID(), server);				
			}
		}
	}

	/**
	 * The context must be an Activity, because it is cast to post to the UI thread. The
	 * login-error layout is reused with its other two buttons hidden, and the last one becomes OK.
	 */
	public static void showFW407AlertDiallog(final Context mContext , final String displaystring)
	{
		Activity act = (Activity) mContext;
		act.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try {				       
			        	Context applicationContext = mContext.getApplicationContext();
			        	if(applicationContext != null)
			        	{	        		
			    			final View loginErrorView = View.inflate(mContext, R.layout.qbu_widget_login_error_dialog, null);
			    			TextView textView_error_info = (TextView) loginErrorView.findViewById(R.id.textView_error_info);
			    			textView_error_info.setText( displaystring );
			    			
			    			Button button_UseOtherConnection = (Button)loginErrorView.findViewById(R.id.button_UseOtherConnection);
			    			button_UseOtherConnection.setVisibility( View.GONE );
			    			
			    			Button button_Modify = (Button)loginErrorView.findViewById(R.id.button_Modify);
			    			button_Modify.setVisibility( View.GONE );
			    			
			    			Button button_Save_anyway = (Button)loginErrorView.findViewById(R.id.button_Save_anyway);
			    			button_Save_anyway.setOnClickListener(new View.OnClickListener()
			    			{
			    			    @Override
			    			    public void onClick(View v) 
			    			    {			
			    			    	displayAlertDlg.dismiss();			
			    			    }
			    			});
			    			button_Save_anyway.setText(R.string.ok);
			    			
			    			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			    			builder.setCancelable(false);
			    			// Kept in the static field so the OK listener created above can reach
			    			// the dialog it belongs to.
			    			displayAlertDlg = builder.setView(loginErrorView).create();			    			
			    			
			        			displayAlertDlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
			        			
			        		displayAlertDlg.show();
			        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	

	public static QCL_Session getSelectedSession() {
		return selectedSession;
	}

	public static void setSelectedSession(QCL_Session selectedSession) {
		CommonResource.selectedSession = selectedSession;
	}	
	/**
	 * The partial file is the destination path plus the name plus ".download", so the path must
	 * end with a separator: "/sdcard/dl/" and "a.jpg" give "/sdcard/dl/a.jpg.download".
	 */
	public static void deleteTempDownloadFile(FileItem file) {
		String filePath = file.getDownloadDestPath()+file.getName()+".download";
		File tempFile = new File(filePath);
		if(tempFile.exists()){
			tempFile.delete();
		}
	}

	public static boolean isCloudlinkConnection(QCL_Session curSession){
		
		return (curSession!=null&&curSession.getServerHost().equals("127.0.0.1"));
		
	}
	/**
	 * The extension comes from Utils.getPhotoVideoExtention and is lowercased before the lookup.
	 */
	public static boolean isVideo(String filename)
	{
		String extension = Utils.getPhotoVideoExtention(filename).toLowerCase();
				
		// MIME type: get file mime type from file extension type list
		if( MimeHelper.VIDEO_TYPE_LIST.get(extension) != null )
			return true;
		
		return false;
	}
	
	/**
	 * Keeps only the part after the last slash when that slash is neither the first nor the last
	 * character: "/a/b.jpg" gives "b.jpg", while "/b.jpg" and "/a/" come back unchanged.
	 */
	public static String getFileName(String filePath) {
		int lastSlash = filePath.lastIndexOf('/');
		
		if(lastSlash>0 && lastSlash<filePath.length()-1){
			filePath = filePath.substring(lastSlash+1);
		}
		return filePath;
	}

	/**
	 * "/" stays "/", "/a/b/" gives "/a", "/a" gives "/", and a name with no slash, such as "a", is
	 * returned as it is.
	 */
	public static String getParent( String filePath )
	{
		if( TextUtils.equals("/", filePath) )
			return filePath;

		if( filePath.endsWith("/") )
			filePath = filePath.substring( 0, filePath.length()-1 );
		int lastSlash = filePath.lastIndexOf('/');
		String slashFolderPath = "";
		
		if(lastSlash>0 ){
			slashFolderPath = filePath.substring(0, lastSlash);
		}
		else
		if( lastSlash == 0 )
		{
			slashFolderPath = "/";
		}
		else
			slashFolderPath = filePath;
		
		
		return slashFolderPath;
		
	}
	/**
	 * Cuts at the last dot after the first character: "a.tar.gz" gives "a.tar", ".hidden" stays
	 * ".hidden", and null gives an empty string.
	 */
	public static String getNoExtentionName(String filename){
		if( filename == null )
			return "";

		int dot_index = filename.lastIndexOf(".");
		String noExtention = filename;
		
		if( dot_index > 0)
			noExtention = filename.substring(0, dot_index);

		return noExtention;
	}
	
	/**
	 * The single transfer server instance; it is non-null only while started or starting.
	 */
	private static TransferHttpServer mTransferHttpServer = null;
	
	public static boolean isTransferHttpServerStarted()
	{
		if( mTransferHttpServer == null )
			return false;
		return mTransferHttpServer.isHttpServerListening();
	}
	
	/**
	 * "On" creates the server if needed and starts it for serverID, and a failed start drops the
	 * instance so the next call builds a fresh one. "Off" stops the server, clears it and always
	 * returns true.
	 */
	public static boolean startTransferHttpServer(Context context, boolean onOff, String serverID)
	{
		if( onOff )
		{
			if( mTransferHttpServer == null )
				mTransferHttpServer = new TransferHttpServer(context);
			
			if( mTransferHttpServer.startHttpServer(serverID) )
					return true;
			else
			{
				mTransferHttpServer = null;
				return false;
			}
		}
		else
		{
			if( mTransferHttpServer != null )
				mTransferHttpServer.stopHttpServer();
			mTransferHttpServer = null;
			return true;
		}
	}
	
	/**
	 * Starts the server if needed and returns the rewritten URL. The original URL is returned when
	 * the server failed to start or has no mapping, and a null URL is returned without starting
	 * anything.
	 */
	public static String getUrlFromTransferHttpServer(Context context, String url, String serverID)
	{
		if( url == null )
			return url;

		startTransferHttpServer(context, true, serverID);
		if( mTransferHttpServer == null )
			return url;

		String transferUrl = mTransferHttpServer.getTransferUrl(url);
		if( transferUrl != null )
			return transferUrl;
		
		return url;
	}

	/**
	 * Delegates SSL setup to HttpRequestSSLUtil; a failure is only logged and the connection is
	 * used as it is.
	 */
	public static void setConnectionInfo(HttpsURLConnection connection, String serverID, boolean keepCertificate, Context context) {
		try
		{
			DebugLog.log("SSLcert qhoto setSSLConnectionInfo() called serverID:"+serverID + "  mKeepCertificate:"+ keepCertificate);
			new HttpRequestSSLUtil(context, serverID, keepCertificate).setConnectionInfo(connection);
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}
	}

	public static PhotoStationAPI getPhotoStationAPI() {
		return mPhotoStationAPI;
	}

	public static void setPhotoStationAPI(PhotoStationAPI mPhotoStationAPI) {
		CommonResource.mPhotoStationAPI = mPhotoStationAPI;
	}
	
	/**
	 * Runs once per install, and only on a TAS device: it sets the marker, then sets the limit to
	 * "0", which checkDownloadFolderAvailableSize treats as no limit.
	 */
	public static void resetTASDownloadFolderSize(Context context) {
		if (!(QCL_BoxServerUtil.isTASDevice())) {
			return;
		}
		SharedPreferences _settings = context.getSharedPreferences("qphoto_preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = _settings.edit();
		int resetTASFolderSize = _settings.getInt("reset_tas_folder_size", 0);
		if (resetTASFolderSize == 0) {
			editor.putInt("reset_tas_folder_size", 1).commit();
			editor.putString("local_folder_size", "0").commit();
		}
	}
	
	/**
	 * The same one-time marker pattern, turning auto login off.
	 */
	public static void resetTASAutoLogin(Context context) {
		if (!(QCL_BoxServerUtil.isTASDevice())) {
			return;
		}
		SharedPreferences _settings = context.getSharedPreferences("qphoto_preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = _settings.edit();
		int resetTASAutoLogin = _settings.getInt("reset_tas_auto_login", 0);
		if (resetTASAutoLogin == 0) {
			editor.putInt("reset_tas_auto_login", 1).commit();
			editor.putBoolean("auto_login", false).commit();
		}
	}

	/**
	 * Keeps the case and returns the text after the last dot: "a.JPG" gives "JPG". With no dot
	 * after the first character, such as "name" or ".x", the whole input is returned.
	 */
	public static String getExtention( String filename )
	{
		int lastdot = filename.lastIndexOf(".");
		if(lastdot > 0){
			filename = filename.substring(lastdot+1, filename.length());
		}
		return filename;
	}
	public static boolean isCloudlinkConnect(Context context, QCL_Server server) {
		boolean isCloudlink = false;

		try {
			if(QCL_NetworkCheck.networkIsAvailable(context) && server !=null){
				if(server.getLastConnectAddr()!=null && !server.getLastConnectAddr().isEmpty()){
					String ip = server.getLastConnectAddr();
					if(ip != null && !ip.isEmpty() && ip.equals("127.0.0.1"))
					isCloudlink = true;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return isCloudlink;
	}

	/**
	 * Copies the volume fields into a list item. The type is set first, so an item with that type
	 * is still returned if a later read throws.
	 */
	public static QBU_UserHomeFolderVolumePoolItem convertVolumeItem(PSVolumeInfo.volumeDetail voluleDetailEntry) {
		QBU_UserHomeFolderVolumePoolItem item = new QBU_UserHomeFolderVolumePoolItem();

		try{
			item.type = QBU_UserHomeFolderVolumePoolItem.TYPE_VOLUME;
			item.volumeLabel = voluleDetailEntry.volumeLabel;
			item.volumeValue = voluleDetailEntry.volumeValue;
			item.is_default_volume = voluleDetailEntry.is_default_volume;
			item.FolderCounter = voluleDetailEntry.FolderCounter;
			item.freeSize = voluleDetailEntry.freeSize;
		}catch (Exception e){
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Same pattern for a storage pool: type, ID, capacity and free bytes.
	 */
	public static QBU_UserHomeFolderVolumePoolItem convertPoolItem(PSVolumeInfo.poolDetail poolDetailEntry) {
		QBU_UserHomeFolderVolumePoolItem item = new QBU_UserHomeFolderVolumePoolItem();

		try{
			item.type = QBU_UserHomeFolderVolumePoolItem.TYPE_POOL;
			item.poolID = poolDetailEntry.poolID;
			item.capacity_bytes = poolDetailEntry.capacity_bytes;
			item.freesize_bytes = poolDetailEntry.freesize_bytes;
		}catch (Exception e){
			e.printStackTrace();
		}

		return item;
	}
	/**
	 * Overload with no CN address and isFixedCnAddress false.
	 */
	public static QtsHttpServerInfo generateQtsHttpServerInfo(String hostName, QCL_Server server){
		return generateQtsHttpServerInfo(hostName, "", false, server);
	}
	/**
	 * Converts the host name to an IP through QCL_BoxServerUtil and copies credentials, SSL
	 * settings and the unique ID from the server. Remember is set only when the flag equals "1",
	 * and the qtoken is copied when present. Any exception returns null.
	 */
	public static QtsHttpServerInfo generateQtsHttpServerInfo(String hostName, String cnAddress, boolean isFixedCnAddress, QCL_Server server){
		QtsHttpServerInfo serverInfo = null;
		try{
			String host = QCL_BoxServerUtil.transferHostNameToIP(hostName);
			serverInfo = new QtsHttpServerInfo(host, server.getUsername(), server.getPassword(), server.isSSL(), cnAddress, server.getUniqueID(), server.isSslCertificatePass(), isFixedCnAddress);
			if(server.getDoRememberPassword().equals("1"))
				serverInfo.setRemember(true);
			if(!TextUtils.isEmpty(server.getQtoken()))
				serverInfo.setQtoken(server.getQtoken());
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
		return serverInfo;
	}

	/**
	 * The port goes to the SSL or plain slot according to server.isSSL(). The client's public IP
	 * is forwarded only for a loopback host that has cloud connection info. Loopback gets a 120 s
	 * timeout and other hosts 30 s. A sysPort that is not numeric makes the result null.
	 */
	public static QtsHttpServer generateQtsHttpServer(Context context, QtsHttpServerInfo serverInfo, QCL_Server server, String hostName, String sysPort, VlinkController1_1 qbw_vlinkController1_1) {
		QtsHttpServer qtsHttpServer = new QtsHttpServer(serverInfo , context);
		try{
			if (server.isSSL()){
				qtsHttpServer.setSystemSSLPortNum(Integer.valueOf(sysPort));
			}else{
				qtsHttpServer.setSystemPortNum(Integer.valueOf(sysPort));
			}
			qtsHttpServer.setXForwardIp(hostName.equalsIgnoreCase("127.0.0.1") && qbw_vlinkController1_1 != null && qbw_vlinkController1_1.getCloudDeviceConnectionInfo() !=null ? qbw_vlinkController1_1.getCloudDeviceConnectionInfo().getClientPublicIp():"");
			qtsHttpServer.setTimeout(hostName.equals("127.0.0.1")?120*1000:30*1000);
		}catch (Exception e){
			e.printStackTrace();
			qtsHttpServer = null;
		}
		return qtsHttpServer;
	}

	public static void createDownloadFolder(){
		try{
			// Folders are created parent first, then the temp directory.
			FileController.mkdir("Qphoto");
			FileController.mkdir("Qphoto/localfolder");
			FileController.mkdir("Qphoto/tmp");
			FileController.createTempDirectory();
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * A null context gives false. From Android 13 the POST_NOTIFICATIONS runtime permission
	 * decides; below that, whether notifications are enabled for the app.
	 */
	public static boolean hasPushNotifyPermission(Context context){
		if (context == null) {
			return false;
		}

		// On Android 13 and above, the POST_NOTIFICATIONS runtime permission is required to show notifications.
		if (QCL_AndroidVersion.isTiramisuOrLatter()){
			return EasyPermissions.hasPermissions(context, Manifest.permission.POST_NOTIFICATIONS);
		}else{
			// lower than Android13
			return QCL_NotificationHelper.isNotificationPermissionEnable(context);
		}
	}

	/**
	 * Acts only for QBU_Toolbar activities, and any other activity never gets a callback. On
	 * Android 13 and later it starts a permission request through the installed helper. Below
	 * that, it calls back true only when notifications are already enabled and gives no callback
	 * otherwise.
	 */
	public static void checkPushNotifyPermission(Activity activity, boolean isIgnoreDeniedDialog, PermissionCallback callback){
		if(activity instanceof QBU_Toolbar) {
			QBU_Toolbar qbuToolbar = (QBU_Toolbar)activity;
			qbuToolbar.setQbuDynamicPermission(new QBU_DynamicPermission(activity, new QBU_DynamicPermissionCallback() {
				@Override
				public void onPermissionsGranted() {
					if(callback != null) callback.checkPermissionStatus(true);
				}

				@Override
				public void onPermissionsDenied(ArrayList<Integer> deniedRequestList) {
					// The denial toast is left out when the caller asked to ignore the denied
					// dialog; the callback still receives false.
					if(!isIgnoreDeniedDialog) {
						Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
					}

					if(callback != null) callback.checkPermissionStatus(false);
				}

				@Override
				public boolean ignoreDeniedDialog() {
					return isIgnoreDeniedDialog;
				}
			}));

			// above Android 13 (Android Tiramisu 13) 需要多申請 POST_NOTIFICATIONS (pushNotify) 的權限
			if(QCL_AndroidVersion.isTiramisuOrLatter()) {
				qbuToolbar.getQbuDynamicPermission().checkPermission(220);
			}else{
				if(QCL_NotificationHelper.isNotificationPermissionEnable(activity)){
					if(callback !=null) callback.checkPermissionStatus(true);
				}
			}
		}
	}

	/**
	 * Substring test for either of two domain suffixes, each preceded by a dot, so the match can
	 * fall anywhere in the path; a null path throws.
	 */
	public static boolean containMyQNAPCloudPathChina(String path){
		// path example: alpha-myqnapcloud.cn or myqnapcloud.cn
		return path.contains(".myqnapcloud.cn") || path.contains(".alpha-myqnapcloud.cn");
	}

	/**
	 * Returns true for every session.
	 */
	public static boolean canEnableChromecastFunction(QCL_Session session){
		return true;
	}
}
