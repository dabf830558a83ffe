/*
 * Loads photo and video images with Glide and shows them in views, and builds the request URLs and
 * cache keys those loads use for both server entries and files on the device. The Display* and
 * thumbnail methods work out a URL and a cache name from an entry and a session, then hand off to
 * displayImage. displayImage maps the image type to a placeholder, an error drawable, a disk-cache
 * strategy and whether to skip the memory cache. The class is a singleton, and init must run
 * before getInstance returns anything but null. A worker thread looks up sessions away from the
 * main thread. Static helpers show dialogs that read and write SharedPreferences for the download
 * resolution and the slideshow timer.
 */
package com.zendavel.qphoto.mediaplayback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.GlideApp;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.glidelib.ssl.ServerUrlWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

public class PhotoDisplayUtil {
    /**
     * Stays null until init is called, and after that holds the single instance.
     */
    protected static PhotoDisplayUtil mInstance = null;
    /**
     * Holds the application context, so the long-lived singleton never keeps a reference to an
     * Activity.
     */
    protected Context mContext = null;
    /**
     * Worker thread that the server-based DisplayThumbImage posts its session lookups to;
     * getTaskSubmitSingleThread also hands it out.
     */
    protected QCL_EasyHandlerThread mThread = null;
    private static final String TAG = "VideoPlaybackUtil";

    // cache_name
    public final static String SEVER_THUMBNAIL_CACHE_NAME_FORMAT_STRING	   			= "%s-%s-%s-%s-%s-%s";
    /**
     * Original-image key made from the entry ID, orientation and date modified, so a rotated or
     * edited photo gets a new key. It has no server ID and no size.
     */
    public final static String SEVER__ORIGINAL_IMG_CACHE_NAME_FORMAT_STRING	   		= "%s-photo-origin-%s-%s";
    /**
     * Local-file key made from the file name, orientation and date modified; no server part is
     * needed because the file is on the device.
     */
    public final static String LOCAL_FILE_THUMBNAIL_CACHE_NAME_FORMAT_STRING		= "%s-%s-%s";

    /**
     * Private, so the only way to create the instance is through init.
     */
    private PhotoDisplayUtil(Context context){
        mContext=context.getApplicationContext();
        // The callback returns true for every message, so plain messages are consumed and do
        // nothing; the real work arrives as Runnables posted to the thread's handler.
        mThread= new QCL_EasyHandlerThread(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        });
    }
    /**
     * The first call wins. Later calls keep the existing instance even if they pass a different
     * context.
     */
    public static void init(Context context){
        if(mInstance==null){
            mInstance= new PhotoDisplayUtil(context);
        }
    }
    /**
     * Returns null if init has not run yet.
     */
    public static PhotoDisplayUtil getInstance(){
        return mInstance;
    }

    /**
     * Every view-bound display path ends here. A null session or server is allowed: the load still
     * goes ahead, keyed by the URL, with an empty header map. A failImgID above zero replaces the
     * type's default error drawable.
     */
    public void displayImage(QCL_Session session,String url, String cache_name, QphotoDefaultImageOptions.Type imageType, final ImageView imgTarget, final ProgressBar prog, int failImgID, RequestListener<Bitmap> requestListener){

        // This check only logs; the request below is still made.
        if(session==null || session.getServer()==null){
            DebugLog.log("session or server = null");
        }

        Context context=mContext;

        GlideApp.with(context)
                .asBitmap()
                .placeholder(getDefaultImage(imageType))
                .error(failImgID>0?failImgID:getDefaultErrorImage(imageType))
                .diskCacheStrategy(getDiskCacheStrategy(imageType))
                .skipMemoryCache(isSkipMemoryCache(imageType))
                .load(new ServerUrlWrapper((session!=null && session.getServer()!=null)?session.getServer().getUniqueID():url,url,cache_name,getHeaderList(session)))
                .listener(requestListener==null?new defaultImageLoadingListener(imgTarget,prog,failImgID):requestListener)
                .into(imgTarget);

    }

    /**
     * Fetches a bitmap with no target view through submit, so the result reaches only
     * requestListener. The memory cache is always skipped, whatever imageType says. Without a
     * session or server no request is made and the listener is never called.
     */
    public void loadImage(QCL_Session session,String url, String cache_name,QphotoDefaultImageOptions.Type imageType,RequestListener<Bitmap> requestListener){

        if(session!=null && session.getServer()!=null) {
            GlideApp
                    .with(mContext)
                    .asBitmap()
                    .load(new ServerUrlWrapper(session.getServer().getUniqueID(),url, cache_name, getHeaderList(session)))
                    .diskCacheStrategy(getDiskCacheStrategy(imageType))
                    .skipMemoryCache(true)
                    .listener(requestListener)
                    .submit();
        }else{
            DebugLog.log("session or server = null");
        }
    }
    /**
     * Uses neither the disk cache nor the memory cache, so each call decodes the file again.
     */
    public void loadLocalImage(File file, RequestListener<Bitmap> requestListener){
        GlideApp
                .with(mContext)
                .asBitmap()
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(requestListener)
                .submit();
    }

    /**
     * Local entries use the play URL and the local key format, so session may be null for them.
     * Remote entries need a non-null session, because session.getServer() is called.
     */
    public void DisplayThumbImage(QCL_MediaEntry entry, QCL_Session session , final ImageView imgTarget, final ProgressBar prog,int failImgID){

        String url;
        String cachename;
        if(entry.isLocalFile()) {
            url = entry.getPlayUrl();
            cachename = getThumbnailCacheName(null,entry);
        }else {
            url = getThumbnailUrl(session, entry);
            cachename = getThumbnailCacheName(session.getServer(),entry);
        }

        // Passes a null listener, so displayImage uses the default listener, which hides prog when
        // loading ends.
        displayImage(session,url,cachename, QphotoDefaultImageOptions.getThumbDisplayOption(entry),imgTarget,prog,failImgID,null);
    }
    /**
     * Glide clears its memory cache on the main thread only, so a call from another thread (the
     * player saves a rotation in the background) is passed to it.
     */
    public void clearMemoryCache(){
        // Posting makes the clear asynchronous: the cache is emptied some time after this method
        // returns, even when it is called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> GlideApp.get(mContext).clearMemory());
    }
    /**
     * Delegates down to the no-argument clear, which empties the whole Glide memory cache.
     */
    public void clearMemoryCache(String uniquestring){
        clearMemoryCache(uniquestring,false);
    }
    /**
     * Calls the full clear without looking at either argument.
     */
    public void clearMemoryCache(String uniquestring,boolean onlyMatchSession){
        clearMemoryCache();
    }
    /**
     * Shows an album cover. An empty cover type or "photo" becomes "photo", and any other value
     * becomes "video". That normalised type picks both the request and the placeholder and error
     * images.
     */
    public void DisplayThumbImage(PhotoAlbumEntry entry, QCL_Session session , final ImageView imgTarget, final ProgressBar prog,int failImgID){

        String cover_type=entry.getCoverType();
        if(cover_type.isEmpty() || cover_type.equals("photo")){
            cover_type="photo";
        }else
        {
            cover_type="video";
        }
        // The size code is "1" when high-quality drawables are on and "2" otherwise, the same
        // codes used elsewhere in this class. The action is always "display".
        String url = PSRequestConfig.formatThumbnailRequestString(session, entry.getAlbumCover(), cover_type, Constants.LOAD_HIGH_QUALITY_DRAWABLE?"1":"2", "display");
        String cachename = String.format(SEVER_THUMBNAIL_CACHE_NAME_FORMAT_STRING, session.getServer().getUniqueID(),cover_type,entry,Constants.LOAD_HIGH_QUALITY_DRAWABLE?"1":"2","1",entry.getDateModified());

        // Maps the normalised cover type onto the PHOTO or VIDEO default-image set.
        displayImage(session,url,cachename,cover_type.equals("photo")? QphotoDefaultImageOptions.Type.PHOTO:   QphotoDefaultImageOptions.Type.VIDEO,imgTarget,prog,failImgID,null);

    }
    /**
     * Local entries use their play URL. Remote entries build a URL with the given size, or a
     * download URL when isOrignImg is set. A remote entry without a server gets an empty cache
     * name from getImageCacheName.
     */
    public void DisplayImage(QCL_MediaEntry entry, QCL_Session session , final ImageView imgTarget,String size, boolean isOrignImg,QphotoDefaultImageOptions.Type imageType, final ProgressBar prog, int failImgID, RequestListener<Bitmap> requestListener){
        if(session==null || session.getServer()==null){
            DebugLog.log("session or server = null");
        }
        String url = entry.isLocalFile() ? entry.getPlayUrl() : getImageUrl(session, entry,size,isOrignImg);


        // Passes a null server when the session is null; for a remote entry the key then comes
        // back as "".
        String cachename = getImageCacheName(session!=null? session.getServer():null, entry,size);
        displayImage(session,url,cachename,imageType,imgTarget,prog,failImgID,requestListener);
    }
    /**
     * Overload with no listener. The delegate logs the null session again and then uses the
     * default listener.
     */
    public void DisplayImage(QCL_MediaEntry entry, QCL_Session session , final ImageView imgTarget,String size, boolean isOrignImg,QphotoDefaultImageOptions.Type imageType, final ProgressBar prog, int failImgID){
        if(session==null || session.getServer()==null){
            DebugLog.log("session or server = null");
        }
        DisplayImage(entry, session , imgTarget,size, isOrignImg, imageType,  prog,failImgID,null);
    }
    /**
     * Local entries return at once, before any Glide call, so the view is left as it was. Remote
     * entries request photo.php with a=download and f set to the entry ID.
     */
    public void DisplayOriginImage(QCL_MediaEntry entry, QCL_Session session , final ImageView imgTarget,QphotoDefaultImageOptions.Type imageType, final ProgressBar prog, int failImgID, RequestListener<Bitmap> requestListener) {
        if(entry.isLocalFile()){
            return;
        }
        if(session!=null && session.getServer()!=null){
            String url = PSRequestConfig.formatHttpRequestString(session, "photo.php",
                    String.format("&a=%s&f=%s", "download", entry.getId()));
            // The original-image key leaves out the server and size, so the same entry ID,
            // orientation and date give the same key on any server.
            String cache_name = String.format(SEVER__ORIGINAL_IMG_CACHE_NAME_FORMAT_STRING, entry.getId(),entry.getOrientation(), entry.getDateModified());
            displayImage(session,url,cache_name,imageType,imgTarget,prog,failImgID,requestListener);
        }else{
            DebugLog.log("session or server = null");
        }
    }
    /**
     * Local entries are shown at once on the calling thread. Remote entries first obtain a session
     * on the worker thread and then display on the main thread.
     */
    public void DisplayThumbImage( final QCL_MediaEntry entry, final QCL_Server server , final ImageView imgTarget, final ProgressBar prog,int failImgID){
        if(entry.isLocalFile()){
            // The cast is needed because a bare null would match both the QCL_Session overload and
            // this QCL_Server overload.
            DisplayThumbImage(entry,(QCL_Session)null,imgTarget,prog,failImgID);
            return;
        }

        // Acquire the session off the main thread, then display on the main thread
        mThread.useHandler().post(new Runnable() {
            @Override
            public void run() {
                // The session manager is called on the worker thread, never on the caller's
                // thread.
                final QCL_Session session=QBW_SessionManager.acquireSingletonObject().acquireSession(server,new QBW_CommandResultController());
                // Posting through a main-looper handler makes Glide's into() and the view updates
                // run on the UI thread.
                final Handler handler= new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DisplayThumbImage(entry,session,imgTarget,prog,failImgID);
                    }
                });

            }
        });
    }
    /**
     * Builds the QCL_File with the view's context but runs Glide with the application context.
     * Placeholder, error image and caching all follow imageType.
     */
    public void DisplayLocalThumbImage(String imagePath,String uuid, QphotoDefaultImageOptions.Type imageType, ImageView imageView){
        Context context=imageView.getContext();
        QCL_File file= new QCL_File( context,imagePath);
        GlideApp.with(mContext)
                .asBitmap()
                .placeholder(getDefaultImage(imageType))
                .error(getDefaultErrorImage(imageType))
                .diskCacheStrategy(getDiskCacheStrategy(imageType))
                .skipMemoryCache(isSkipMemoryCache(imageType))
                .load(file)
                .into(imageView);
    }
    /**
     * Same as the typed variant but fixed to LOCAL_PHOTO: no disk cache, memory cache kept, the
     * photo-grid placeholder, and ic_photo_list as the error image.
     */
    public void DisplayLocalThumbImage(String imagePath,String uuid, ImageView imageView){
        QphotoDefaultImageOptions.Type imageType= QphotoDefaultImageOptions.Type.LOCAL_PHOTO;
        Context context=imageView.getContext();
        QCL_File file= new QCL_File( context,imagePath);
        GlideApp.with(mContext)
                .asBitmap()
                .placeholder(getDefaultImage(imageType))
                .error(R.drawable.ic_photo_list)
                .diskCacheStrategy(getDiskCacheStrategy(imageType))
                .skipMemoryCache(isSkipMemoryCache(imageType))
                .load(file)
                .into(imageView);
    }
    /**
     * A thumbnail URL is an image URL at the quality size code, with no cache-busting parameter.
     */
    public String getThumbnailUrl(QCL_Session session, QCL_MediaEntry entry, boolean isOriginImage){
        return getThumbnailUrl(session,entry,isOriginImage,false);
    }
    public String getThumbnailUrl(QCL_Session session, QCL_MediaEntry entry, boolean isOriginImage,boolean avoidCache){

        String size=Constants.LOAD_HIGH_QUALITY_DRAWABLE?"1":"2";
        return getImageUrl(session,entry,size,isOriginImage,avoidCache);
    }

    public String getImageUrl(QCL_Session session, QCL_MediaEntry entry, String size,boolean isOriginImage) {
        return getImageUrl(session,entry,size,isOriginImage,false);
    }
    /**
     * On a TAS device whose server isTVRemoteByAuto, it returns a local-transfer path at size 400
     * or 100, depending on the quality flag, and skips the rest. Otherwise it builds a thumbnail
     * or download request from the entry ID, falling back to the play URL.
     */
    public String getImageUrl(QCL_Session session, QCL_MediaEntry entry, String size,boolean isOriginImage,boolean avoidCache) {
        // On a TAS device the session must be non-null, because getServer() is called on it
        // without a check.
        if(QCL_BoxServerUtil.isTASDevice()){
            QCL_Server server=session.getServer();
            int localTranferThumbnailSize=Constants.LOAD_HIGH_QUALITY_DRAWABLE? QCL_BoxServerUtil.TAS_THUMBNAIL_SIZE_400: QCL_BoxServerUtil.TAS_THUMBNAIL_SIZE_100;
            if(server.isTVRemoteByAuto()){
                return QCL_BoxServerUtil.getTasThumbnailLocalTransferPath(server, entry.getPrefix(),entry.getRealPath(),entry.getFileName(),localTranferThumbnailSize);
            }
        }
        // Any media type other than "photo", unknown ones included, is requested as "video".
        String cover_type=entry.getMediaType();
        if(cover_type.equals("photo")){
            cover_type="photo";
        }else
        {
            cover_type="video";
        }
        String action_request_str= isOriginImage?"download":"display";

        // An entry with a null or empty ID falls back to its play URL, which then gets the same
        // cache-busting treatment.
        String url = entry.getId()!=null && !entry.getId().isEmpty()?PSRequestConfig.formatThumbnailRequestString(session, entry.getId(), cover_type, size, action_request_str):entry.getPlayUrl();
        // A timestamp parameter keeps the URL from being served from cache
        return avoidCache?url+"&cT_Avoid_UrL_Cache="+System.currentTimeMillis():url;
    }
    /**
     * Default thumbnail URL: not the original image and no cache-busting parameter.
     */
    public String getThumbnailUrl(QCL_Session session, QCL_MediaEntry entry){
        return getThumbnailUrl(session,entry,false);
    }
    /**
     * Uses the same quality code as getThumbnailUrl, so a thumbnail's URL and its cache key agree
     * on size.
     */
    public String getThumbnailCacheName(QCL_Server server,QCL_MediaEntry entry){
        return getImageCacheName(server,entry, Constants.LOAD_HIGH_QUALITY_DRAWABLE?"1":"2");
    }
    /**
     * Example: a remote photo on server "S1" with ID "42", size "1", orientation 0 and date 123
     * becomes "S1-photo-42-1-0-123". Here only "video" maps to video and any other type to photo,
     * which is the reverse default of getImageUrl.
     */
    public String getImageCacheName(QCL_Server server,QCL_MediaEntry entry, String size) {
        String uniquestring=server!=null?server.getUniqueID():"NullServer";
        String cache_type;
        String cache_name;
        if(entry.isLocalFile()) {
            cache_name = String.format(LOCAL_FILE_THUMBNAIL_CACHE_NAME_FORMAT_STRING, entry.getFileName(), entry.getOrientation(), entry.getDateModified());
        }else {
            if(server==null){
                // A remote entry without a server has no key and gets the empty string.
                return "";
            }
            cache_type = entry.getMediaType().equals("video") ? "video" : "photo";
            cache_name = String.format(SEVER_THUMBNAIL_CACHE_NAME_FORMAT_STRING, uniquestring, cache_type, entry.getId(), size, entry.getOrientation(), entry.getDateModified());
        }

        return cache_name;
    }


    /**
     * Does nothing unless the context is an Activity. The dialog is built on the UI thread; it
     * preselects the saved resolution and reports the chosen row index to singChoiceClickListener
     * when the user confirms.
     */
    public static void showDownloadImageResolutionDialog( final Context context, final DialogInterface.OnClickListener singChoiceClickListener){
        try{
            if(context!=null && (context instanceof Activity)){
                Activity act=(Activity)context;
                Runnable runnable=new Runnable(){
                    @Override
                    public void run() {

                        if (context != null) {

                            View view = View.inflate(context, R.layout.qbu_checkbox_footer_item, null);
                            TextView tv = (TextView) view.findViewById(R.id.textView_RememberSetting_Descriptor);
                            tv.setText(context.getString(R.string.str_remember_setting));
                            final CheckBox cb_remember_setting = (CheckBox) view.findViewById(R.id.checkBox_RememberSetting);

                            final SharedPreferences mPreferences = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                            // Falls back to "32" when no resolution has been saved.
                            String defaultvalue=mPreferences.getString("download_resolution_for_image","32");
                            String value_new_set[] = context.getResources().getStringArray(R.array.image_download_resolution_value_set);
                            // If the saved value is not in the value set, the last index is
                            // preselected.
                            int  default_select = value_new_set.length-1;
                            for (int ii = 0; ii < value_new_set.length; ii++) {
                                if (value_new_set[ii].equals(defaultvalue)) {
                                    default_select = ii;
                                    break;
                                }
                            }
                            String[] image_download_resolution_string_set = context.getResources().getStringArray(R.array.image_download_resolution_string_set);
                            // Only the first length-1 labels are shown, but the value array keeps
                            // its full length, so row i still maps to value[i].
                            image_download_resolution_string_set= Arrays.copyOfRange(image_download_resolution_string_set,0,image_download_resolution_string_set.length-1);
                            final String value[]=value_new_set;
                            final int confirmIndex=default_select;
                            // One listener handles both events. A which of zero or more is a row
                            // tap and only records the index. BUTTON_POSITIVE is negative and
                            // confirms. index starts at the preselected row, so confirming without
                            // a tap uses that row.
                            DialogInterface.OnClickListener o=new DialogInterface.OnClickListener() {

                                int index=confirmIndex;
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which >= 0) {
                                        index = which;
                                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                        if (cb_remember_setting.isChecked()) {
                                            // Saves only when "remember" is ticked. commit writes
                                            // synchronously on the UI thread.
                                            mPreferences.edit().putString("download_resolution_for_image", value[index]).commit();
                                        }
                                        if(singChoiceClickListener!=null){
                                            // The callback receives the row index, not the value
                                            // string.
                                            singChoiceClickListener.onClick(dialog,index);
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // The dialog cannot be cancelled, so only confirm or cancel closes it.
                            // The negative button's null listener just dismisses.
                            builder.setCancelable(false);
                            builder.setTitle(context.getString(R.string.str_download_resolution_image));
                            builder.setSingleChoiceItems(image_download_resolution_string_set, default_select, o);
                            builder.setView(view);
                            builder.setPositiveButton(context.getResources().getString(R.string.confirm), o);
                            builder.setNegativeButton(context.getResources().getString(R.string.cancel),null);

                            AlertDialog	mAlertDialog = builder.create();
                            mAlertDialog.setCanceledOnTouchOutside(false);
                            mAlertDialog.show();
                        }
                    }

                };
                // runOnUiThread runs the Runnable at once when already on the UI thread and posts
                // it otherwise.
                act.runOnUiThread(runnable);
            }
        }catch (Exception e){
            // Any exception thrown while scheduling is logged and swallowed, and the caller gets
            // no signal.
            DebugLog.log(e);
        }

    }
    /**
     * Shows the slideshow-timer tip with a "do not show again" box. Each toggle of the box writes
     * the preference immediately, and OK goes to PositiveBtnListner.
     */
    private void showSlideShowDurationTips(final Activity context,
                                           DialogInterface.OnClickListener PositiveBtnListner) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                View mTipsView;
                AlertDialog.Builder mTipsDialogBuilder;
                LayoutInflater inflater = LayoutInflater.from(context);
                mTipsView = inflater.inflate(R.layout.widget_checkbox_framelayout, null);
                CheckBox doNotShowAgain = (CheckBox) mTipsView.findViewById(R.id.checkbox);
                doNotShowAgain.setText(R.string.str_do_not_show_this_message_again);
                doNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        DebugLog.log("isChecked: " + isChecked);
                        SharedPreferences downloadPreference = SystemConfig.getQphotoPreference(context);
                        SharedPreferences.Editor editor = downloadPreference.edit();

                        if (isChecked) {
                            // Stores 0 when the box is ticked and 1 when it is unticked, under
                            // show_slideshow_timer_message.
                            editor.putInt("show_slideshow_timer_message", 0).commit();
                        } else {
                            editor.putInt("show_slideshow_timer_message", 1).commit();
                        }
                    }
                });

                mTipsDialogBuilder = new AlertDialog.Builder(context);
                mTipsDialogBuilder.setTitle(R.string.musictimer);
                mTipsDialogBuilder.setMessage(R.string.musictimer_message).setView(mTipsView).setCancelable(false)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // The dialog is not cancelable, so Back is handled here. Returning
                                // true for every key consumes all keys, not just Back.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        }).setPositiveButton(android.R.string.ok, PositiveBtnListner);
                AlertDialog mAlertDialog = mTipsDialogBuilder.create();
                mAlertDialog.show();
            }
        };

        // On the main thread the dialog is shown synchronously; otherwise it is handed to the UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        }
        else {
            if (context instanceof Activity) {
                context.runOnUiThread(runnable);
            }
            else {

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(runnable);
            }

        }

    }
    /**
     * list holds the labels and listV the values, in parallel. The saved value, "5000" by default,
     * picks the preselected row, or row 0 if it is missing. Choosing a row saves its value and
     * calls onClickListener with the parsed number in place of an index. Example: picking the row
     * whose value is "5000" calls onClick(dialog, 5000).
     */
    public static AlertDialog showSlideshowTimePicker(Context context, final DialogInterface.OnClickListener onClickListener){

        String list[] =    context.getResources().getStringArray(R.array.slideshow_timer);
        String listV[] = context.getResources().getStringArray(R.array.slideshow_timerV);
        String title = context.getResources().getString(R.string.musictimer);
        final SharedPreferences entryPreference = SystemConfig.getQphotoPreference(context);

        String defaultSetting = entryPreference.getString("slideshow_timer", "5000");
        int setting = 0;
        // Loops over list.length but indexes listV, so the two arrays must be at least the same
        // length.
        for (int i = 0; i < list.length; i++) {
            if (listV[i].equals(defaultSetting)) {
                setting = i;
                break;
            }
        }
        return showSingleChoiceDialog2(context, title, list, setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = entryPreference.edit();
                if (listV[which] != null) {
                    editor.putString("slideshow_timer", listV[which]);
                    editor.commit();
                }
                // parseInt throws NumberFormatException if a value is not an integer. The int
                // passed on is the value itself, not the row.
                int value=Integer.parseInt(listV[which]);
                onClickListener.onClick( dialog,value);
            }
        });
    }
    /**
     * Returns the dialog, which may be shown later on the main thread, so the caller can get it
     * before it is visible. It returns null for a null context or when building fails.
     */
    static AlertDialog showSingleChoiceDialog2( final Context context,
                                               final String title,
                                               final String[] items,
                                               final int checkedItem,
                                               final DialogInterface.OnClickListener singChoiceClickListener) {

        if (context != null) try {

            AlertDialog	mAlertDialog;
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the callback, so the callback sees it
                        // already closing.
                        dialog.dismiss();
                        if(singChoiceClickListener!=null){
                            singChoiceClickListener.onClick(dialog,which);
                        }

                    }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.cancel), null);

                mAlertDialog = builder.create();
                mAlertDialog.setCanceledOnTouchOutside(false);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        mAlertDialog.show();
                    }
                };


                if(context instanceof Activity ){
                    Window window = mAlertDialog.getWindow();
                    // An Activity context gets an application-panel window and is shown through
                    // runOnUiThread.
                    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);

                    ((Activity) context).runOnUiThread(runnable);
                }else{

                    // Without an activity the dialog needs a system alert window
                    Window window = mAlertDialog.getWindow();
                    // When the show is posted to the main looper, any exception from show() is
                    // thrown outside this try/catch.
                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        runnable.run();
                    }
                    else {

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(runnable);
                    }
                }

                // Returned right away, whether show() has already run or is still queued.
                return mAlertDialog;
            }

        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Returns the same worker thread that the server-based DisplayThumbImage uses for session
     * lookups.
     */
    public QCL_EasyHandlerThread getTaskSubmitSingleThread(){
        return mThread;
    }
    /**
     * Only the two NO_CACHE types and the two high-quality NO_CACHE and CACHE_DISK_TOO_LARGE types
     * skip the memory cache. The NO_DISK_CACHE and local types still use it.
     */
    private boolean isSkipMemoryCache(QphotoDefaultImageOptions.Type imageType){
        switch (imageType){

            case PHOTO_NO_CACHE:
            case VIDEO_NO_CACHE:
            case HIGH_QUALITY_NO_CACHE:
            case HIGH_QUALITY_CACHE_DISK_TOO_LARGE:
                return true;
        }
        return false;
    }
    /**
     * Types that must not persist, namely the no-disk, no-cache and local types, get NONE. All
     * others get RESOURCE, which keeps the decoded, transformed result on disk.
     */
    private DiskCacheStrategy getDiskCacheStrategy(QphotoDefaultImageOptions.Type imageType){
        switch (imageType){
            case PHOTO_NO_DISK_CACHE:
            case VIDEO_NO_DISK_CACHE:
            case LOCAL_PHOTO:
            case LOCAL_VIDEO:
            case HIGH_QUALITY_NO_DISK_CACHE:
            case PHOTO_NO_CACHE:
            case VIDEO_NO_CACHE:
            case HIGH_QUALITY_NO_CACHE:
            case HIGH_QUALITY_CACHE_DISK_TOO_LARGE:
                return DiskCacheStrategy.NONE;
            default:
                return DiskCacheStrategy.RESOURCE;
        }
    }

    /**
     * The high-quality types return -1 in place of a drawable ID. Every non-video type not listed,
     * LOCAL_PHOTO included, gets the photo-grid placeholder.
     */
    private int getDefaultImage(QphotoDefaultImageOptions.Type imageType){

        switch (imageType){
            case VIDEO:
            case VIDEO_NO_DISK_CACHE:
            case VIDEO_NO_CACHE:
            case LOCAL_VIDEO:
                return R.drawable.ic_video_grid;
            case HIGH_QUALITY:
            case HIGH_QUALITY_NO_DISK_CACHE:
                return -1;
            case HIGH_QUALITY_NO_CACHE:
            case HIGH_QUALITY_CACHE_DISK_TOO_LARGE:
                return -1;
        }
        return R.drawable.ic_photo_grid;
    }

    /**
     * Video types fall back to the video-grid image and everything else to photo_default_error.
     * displayImage uses this only when failImgID is not above zero.
     */
    private int getDefaultErrorImage(QphotoDefaultImageOptions.Type imageType){

        switch (imageType){
            case VIDEO:
            case VIDEO_NO_DISK_CACHE:
            case VIDEO_NO_CACHE:
            case LOCAL_VIDEO:
                return R.drawable.ic_video_grid;
            default:{
                return R.drawable.photo_default_error;
            }

        }
    }
    /**
     * Builds a fresh map on each call. It is empty for a null session; otherwise its only entry is
     * x-Forwarded-For taken from the session.
     */
    private HashMap<String, String>  getHeaderList(QCL_Session session){
        HashMap<String, String> header_list=new HashMap<String,String>();
        if(session!=null){
            header_list.put("x-Forwarded-For",session.getXForwardIp());
        }
        return header_list;
    }







    /**
     * Raw-typed default listener that hides the progress bar on success and failure and can set a
     * failure image. Both callbacks return false, so Glide still applies the result or its own
     * error drawable to the target.
     */
    static class defaultImageLoadingListener implements RequestListener {

        int failImgID=0;
        ImageView imgTarget= null;
        ProgressBar mProgressBar=null;
        long downloadTimeStart=0l;
        public defaultImageLoadingListener(ImageView imgage,ProgressBar progressBar,int ImageResourceID){
            imgTarget=imgage;
            mProgressBar=progressBar;
            failImgID=ImageResourceID;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            if(mProgressBar!=null){
                mProgressBar.setVisibility( View.INVISIBLE);
            }
            // 0 means no failure image. When displayImage passed a positive ID, Glide's error
            // drawable is that same ID, so the two agree.
            if(failImgID!=0 ){

                imgTarget.setImageResource(failImgID);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            if(mProgressBar!=null){
                mProgressBar.setVisibility( View.INVISIBLE);
            }
            return false;
        }
    }

}
