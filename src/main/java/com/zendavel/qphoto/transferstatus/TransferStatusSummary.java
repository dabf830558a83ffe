/*
 * Shows a summary of download and upload activity in two panels, each with an incomplete-task
 * count and a transfer rate, and opens the matching detail screen when a panel is tapped.
 * initMainFrameControl binds the views through init and then starts a background thread. Every 500
 * ms that thread posts an empty message to a main-thread handler while the page is resumed. It
 * also fetches both services from CommonResource and starts any that is missing. The handler
 * copies each service's SummaryInfo into the text views, and onResume and onPause toggle the flag
 * that gates those messages.
 */
package com.zendavel.qphoto.transferstatus;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.SummaryInfo;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.service.DownloadService;
import com.zendavel.qphoto.service.UploadService;
import com.lanmetro.debugtools.DebugLog;

public class TransferStatusSummary extends BaseActivity
{
    private RelativeLayout mRelativeLayoutSummaryInfo_Download = null;
    private RelativeLayout mRelativeLayoutSummaryInfo_Upload = null; 
    private DownloadService mDownloadService = null;
    private UploadService mUploadService = null;    
    private TextView mTextViewIncompleteCount_Download = null;
    private TextView mTextViewTransferRate_Download = null;
    private TextView mTextViewIncompleteCount_Upload = null;
    private TextView mTextViewTransferRate_Upload = null;
    /**
     * The refresh loop thread; it lives until onDestroy interrupts it, across pauses and resumes.
     */
    private Thread mProcessSummaryInfoThread = null;
    /**
     * Written on the main thread in onResume and onPause and read by the refresh thread; it gates
     * only the UI messages, not the service lookups.
     */
    private boolean mTransferStatusSummaryPageOn = false;
    
    /**
     * Gives pressed feedback on a panel: blue on down, white again on move or up. Returning false
     * leaves the event unconsumed, so the click listener set in init still fires.
     */
    private View.OnTouchListener layoutTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch (View v, MotionEvent event){
            DebugLog.log ("v: "+v);
            DebugLog.log ("event: "+event);
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(Color.rgb (12,127,171));
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(Color.rgb (255,255,255));
                    break;
            }
            return false;
        }
    };

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {  
        init();
        getSupportActionBar().setTitle(R.string.qbu_background_task);
        // init runs first so the text views the handler writes are already bound when the thread
        // starts posting.
        mProcessSummaryInfoThread = new Thread(ProcessSummaryInfoRunnable);
        mProcessSummaryInfoThread.start();
        return true;
    }
    
    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.layout_summary_info;
    }    
    
    private Runnable ProcessSummaryInfoRunnable = new Runnable(){
        public void run(){
            try{
                while (true){
                    // While paused, no refresh is requested, but the services below are still
                    // looked up and restarted if absent.
                    if (mTransferStatusSummaryPageOn){
                        summaryInfoHandler.sendEmptyMessage(0);
                    }
                    // These fields are shared with the handler, which reads them on the main
                    // thread and fills them itself if they are still null.
                    mDownloadService = CommonResource.getDownloadService();
                    if (mDownloadService == null){
                        CommonResource.startDownloadService(TransferStatusSummary.this);
                    }
                    mUploadService = CommonResource.getUploadService();
                    if (mUploadService == null){
                        CommonResource.startUploadService(TransferStatusSummary.this);
                    }
                    // An interrupt during or before this sleep throws InterruptedException, which
                    // is caught outside the loop, so onDestroy's interrupt ends the thread.
                    Thread.sleep(500);
                }
            } catch (InterruptedException e){
                DebugLog.log (e);
            }
        }
    };    
    
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity, and messages from the refresh thread run there.
     */
    private Handler summaryInfoHandler = new Handler (){
        @Override
        public void handleMessage (Message msg){
            // Text views may only be touched on the main thread; on any other looper the message
            // is ignored.
            if (Looper.myLooper()==Looper.getMainLooper()){
                if (mDownloadService == null){
                    mDownloadService = CommonResource.getDownloadService();
                }
                if (mUploadService == null){
                    mUploadService = CommonResource.getUploadService();
                }
                // Each panel updates on its own, so a missing service or a null SummaryInfo leaves
                // that panel's last text in place.
                if (mDownloadService != null) {
                    SummaryInfo downloadInfo = mDownloadService.getDownloadStatusInfo();
                    if (downloadInfo != null){
                        mTextViewIncompleteCount_Download.setText(downloadInfo.getIncompleteCount());
                        mTextViewTransferRate_Download.setText(downloadInfo.getTransferRate());
                    }                    
                }
                if (mUploadService != null){
                    SummaryInfo uploadInfo = mUploadService.getUploadStatusInfo();
                    if (uploadInfo != null){
                        mTextViewIncompleteCount_Upload.setText(uploadInfo.getIncompleteCount());
                        mTextViewTransferRate_Upload.setText(uploadInfo.getTransferRate());
                    } 
                }
            }
        }
    };    
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops the refresh loop; without this the thread would keep restarting services after the
        // screen is gone.
        if (mProcessSummaryInfoThread != null){
            mProcessSummaryInfoThread.interrupt();
        }
        DebugLog.log ("onDestroy");
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // Pausing stops UI messages only; the thread keeps running until onDestroy.
        mTransferStatusSummaryPageOn = false;
        DebugLog.log ("Pause");
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        mTransferStatusSummaryPageOn = true;
        DebugLog.log ("onResume");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
          
          switch (item.getItemId()) {
          case android.R.id.home:
              finish();
              return true;
          }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both panels are included layouts that share child ids, so each TextView is looked up inside
     * its own panel. Any exception is logged and leaves the remaining fields null.
     */
    private void init()
    {
        try {
            mRelativeLayoutSummaryInfo_Upload = (RelativeLayout) findViewById (R.id.include_summary_info_upload);
            if (mRelativeLayoutSummaryInfo_Upload != null){
                mTextViewIncompleteCount_Upload = (TextView)(TextView) mRelativeLayoutSummaryInfo_Upload.findViewById(R.id.textView_IncompleteCount);
                mTextViewTransferRate_Upload = (TextView)(TextView) mRelativeLayoutSummaryInfo_Upload.findViewById(R.id.textView_TransferRate);
                if (mTextViewTransferRate_Upload != null){
                    // Placeholder rate until the first refresh replaces it.
                    mTextViewTransferRate_Upload.setText("0KB/s");
                }
                mRelativeLayoutSummaryInfo_Upload.setOnClickListener (new View.OnClickListener() {
                      public void onClick(View v) {
                          Intent intent = new Intent(TransferStatusSummary.this, UploadCenter.class);
                          // With CLEAR_TOP, if UploadCenter is already in the task, the activities
                          // above it are cleared rather than stacking a second copy.
                          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          TransferStatusSummary.this.startActivity(intent);
                      }
                });
                mRelativeLayoutSummaryInfo_Upload.setOnTouchListener (layoutTouch);
            }
            mRelativeLayoutSummaryInfo_Download = (RelativeLayout) findViewById (R.id.include_summary_info_download);
            if (mRelativeLayoutSummaryInfo_Download !=null){
                mTextViewIncompleteCount_Download = (TextView)(TextView) mRelativeLayoutSummaryInfo_Download.findViewById(R.id.textView_IncompleteCount);
                mTextViewTransferRate_Download = (TextView)(TextView) mRelativeLayoutSummaryInfo_Download.findViewById(R.id.textView_TransferRate);
                if (mTextViewTransferRate_Download != null){
                    mTextViewTransferRate_Download.setText("0KB/s");
                }
                mRelativeLayoutSummaryInfo_Download.setOnClickListener (new View.OnClickListener() {
                      public void onClick(View v) {
                          Intent intent = new Intent(TransferStatusSummary.this, DownloadCenter.class);
                          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          TransferStatusSummary.this.startActivity(intent);
                      }
                });             
                mRelativeLayoutSummaryInfo_Download.setOnTouchListener (layoutTouch);
            }
        } catch (Exception e) {
            DebugLog.log (e);
        }
    }
    
    /**
     * Simulates the back key with a null event; if that throws a NullPointerException, the
     * activity finishes directly instead.
     */
    private android.view.View.OnClickListener backEvent = new android.view.View.OnClickListener() {
        public void onClick(View paramView) {
            try {
                TransferStatusSummary.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                TransferStatusSummary.this.finish();
            }
        }
    };
}
