/*
 * Receives shared content Uris, copies each one into the app's external cache directory, and
 * queues an upload of each copy to a chosen NAS folder. onCreate reads the Uris, server id and
 * upload path from the launching Intent, and falls back to the stored share-target preferences
 * when no server id is given. It then waits for the transfer service before running
 * AsyncProcessActionSendTask. The task looks up the server once, copies and queues each Uri in
 * turn on a worker thread, and finishes the activity in onPostExecute, so the activity stays up
 * only until every Uri has been handled.
 */
package com.zendavel.qphoto.uploadfile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ActionSendActivity extends AppCompatActivity {
    ArrayList<Uri> uriArrayList = null;


    /**
     * Extra keys read by onCreate; they hold the same strings as the keys of
     * PickServerFolderPathActivity, so a result Intent from there carries values this activity can
     * read.
     */
    public static final String SELECT_SERVER_ID = "Select_Sever_Id";
    public static final String UPLOAD_PATH = "Upload Path";

    /**
     * Launches with an explicit Uri list, server id and path; because the action is not
     * ACTION_SEND, onCreate keeps the list from EXTRA_STREAM as is and uses the given server
     * instead of the preferences.
     */
    public static void startForResult(Activity activity,String serverUniqueId,String uploadPath,ArrayList<Uri> uris,int requestCode){
        Intent i = new Intent();
        i.setClass(activity, ActionSendActivity.class);
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
        i.putExtra(SELECT_SERVER_ID,serverUniqueId);
        i.putExtra(UPLOAD_PATH,uploadPath);

        activity.startActivityForResult(i, requestCode);

    }

    /**
     * Back is ignored, so the transparent screen stays until the task calls finish.
     */
    @Override
    public void onBackPressed() {
      //do nothing
    }

    /**
     * Created in onCreate and executed once the transfer service is available.
     */
    AsyncProcessActionSendTask mTask = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qbu_transparent_dialog);

        Intent i = getIntent();
        uriArrayList = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String serverUniqueId = i.getStringExtra(ActionSendActivity.SELECT_SERVER_ID);
        String uploadPath = i.getStringExtra(ActionSendActivity.UPLOAD_PATH);
        // A file shared from another app comes as one Uri, and goes to the NAS and folder chosen
        // in the settings.
        if (Intent.ACTION_SEND.equals(i.getAction())) {
            uriArrayList = new ArrayList<>();
            uriArrayList.add((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // The preferences are used only when no server id was passed; a passed id with a null path
        // is kept as is, and the task then skips the upload.
        if (serverUniqueId == null) {
            serverUniqueId = SystemConfig.getQphotoPreference(this).getString(SystemConfig.PREFERENCES_ACTION_SEND_TARGET_NAS_ID, null);
            uploadPath = SystemConfig.getQphotoPreference(this).getString(SystemConfig.PREFERENCES_ACTION_SEND_TARGET_UPLOAD_PATH, null);
        }

        // Built before the service is bound, holding its own copy of the Uri list.
        mTask = new AsyncProcessActionSendTask(serverUniqueId,uploadPath,uriArrayList);
        // The task queues its uploads from a worker thread, so the service is bound first.
        QPhotoManager.getInstance(this).acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 service) {
                mTask.execute();
            }
        });
    }

    /**
     * Each Uri is copied and queued one at a time in list order on the worker thread.
     */
    class AsyncProcessActionSendTask extends AsyncTask<Void,Void,Void> {
        String mServerId=null;
        String mUploadPath=null;
        ArrayList<Uri> uriList = null;
        /**
         * Copies the list, so later changes to the caller's list do not change what is uploaded;
         * the list itself must not be null, or addAll throws.
         */
        AsyncProcessActionSendTask(String serverUniqueId,String uploadPath,ArrayList<Uri> list){
            mServerId = serverUniqueId;
            mUploadPath = uploadPath;

            uriList = new ArrayList<>();
            uriList.addAll(list);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // With no server id or no path nothing is copied or queued, and onPostExecute still
            // closes the activity.
            if(mServerId == null || mUploadPath==null){

            }else {
                QBW_ServerController sc = new QBW_ServerController(getApplicationContext());
                // Looked up once for all Uris; a null result still lets each file be copied to the
                // cache, but no upload is queued for it.
                QCL_Server server = sc.getServer(mServerId);
                ContentResolver contentResolver = getContentResolver();

                for(Uri uri:uriList) {

                    doProcessUri(ActionSendActivity.this,uri, server, contentResolver,mUploadPath);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after every Uri has been handled, and returns to the caller
            // with no result set.
            finish();
        }

        /**
         * Streams one Uri into a cache file named by CommonResource.getFileNameByUri, then builds
         * an UPLOAD TransferTask that points at that file and the remote folder. An IOException
         * while opening or reading the content is logged and ends the work for this Uri only, and
         * both streams are closed in finally whether or not the copy succeeded.
         */
        private void doProcessUri(final Context context,Uri uri, QCL_Server server, ContentResolver contentResolver,String uploadPath){
            InputStream input = null;
            OutputStream output = null;
            try {
                if (uri == null || uri.equals("") || contentResolver == null) {
                    DebugLog.log("Save file to Nas failed");
                } else{
                    CommonResource.initNotificationChannel(ActionSendActivity.this);

                    input = new BufferedInputStream(contentResolver.openInputStream(uri));

                    String fileNameWithOutEx = CommonResource.getFileNameByUri(uri,contentResolver);
                    File cacheDir = context.getExternalCacheDir();
                    File file = new File(cacheDir, fileNameWithOutEx);
                    // When the external cache dir is unavailable, the base falls back to the
                    // canonical form of the empty path, which is the process working directory.
                    String basePath = (cacheDir != null ? cacheDir : new File("")).getCanonicalPath();
                    // Rejects names that resolve outside the cache dir: with cache /c and name
                    // ../x the file resolves to /x, which does not start with /c/, so nothing is
                    // written or queued.
                    if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                        DebugLog.log("Save file to Nas failed");
                        return;
                    }
                    output = new BufferedOutputStream(new FileOutputStream(file));
                    // Copies in 1 KB chunks until read returns -1; flush writes out the buffered
                    // tail before file.length() is read for the task.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = input.read(buffer)) != -1)
                    {
                        output.write(buffer, 0, length);
                    }
                    output.flush();


                    if (server != null) {
                        // The network policy is read when the task is built and stored in it.
                        int policy = TransferHelper.getNetworkPolicy(ActionSendActivity.this);
                        final TransferTask newTask = new TransferTask.Builder()
                                .setName(fileNameWithOutEx)

                                .setServerID(server.getUniqueID())
                                .setAction(TransferTask.Action.UPLOAD)
                                .setLocalFilePath(file.getAbsolutePath())
                                .setRemoteFilePath(uploadPath)
                                .setFileSize(file.length())
                                .setNetworkPolicy(policy)
                                .Build();

                        // The task carries only the local path, so the upload reads the cached
                        // copy later rather than this stream.
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 service) {
                                service.doAsyncWith(TransferServiceV2.Upload).addTask(newTask);
                            }
                        });
                    }else{
                        DebugLog.log("QCL_Session == nullSave file failed");
                    }
                }

            } catch (FileNotFoundException e) {
                DebugLog.log(e);
            } catch (IOException e) {
                DebugLog.log(e);
            } finally {
                // Close failures are swallowed so that a failure on one stream does not stop the
                // other from being closed.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

    }
}
