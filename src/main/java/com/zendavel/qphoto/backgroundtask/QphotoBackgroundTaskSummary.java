/*
 * Builds a summary list with one download row and one upload row. Each row's refresh listener
 * fetches its service from CommonResource when needed and writes the incomplete count and transfer
 * rate into the row holder. prepareSummary runs once per fragment instance and starts a thread
 * that starts any missing service and polls until both exist. The thread then registers the
 * fragment as a transfer listener if it is resumed, and refreshes both rows. Transfer callbacks
 * post row refreshes to the UI thread. onResume and onPause add and remove the listeners, and a
 * row click asks the activity to show the matching detail page.
 */
package com.zendavel.qphoto.backgroundtask;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.SummaryInfo;
import com.zendavel.qphoto.service.DownloadService;
import com.zendavel.qphoto.service.UploadService;
import com.lanmetro.base.ui.activity.backgroundtask.QBU_BGTaskSummaryFragment;

public class QphotoBackgroundTaskSummary extends QBU_BGTaskSummaryFragment implements DownloadService.OnDownloadTransferListener,UploadService.OnUploadTransferListener{
    private DownloadService mDownloadService = null;
    private UploadService mUploadService = null;
    /**
     * Stays true after the first init, so a later init call on the same instance does not add
     * duplicate rows or start a second polling thread.
     */
    private Boolean isInited = false;
    /**
     * Row ids come from addTaskSummaryItem and stay -1 until prepareSummary adds the rows.
     * Transfer callbacks skip refreshing while an id is -1, and OnSummaryItemClicked compares
     * clicked positions against these ids.
     */
    private int UploadSummayID=-1;
    private int DownloadSUmmaryID=-1;
    /**
     * Kept so onDestroy can interrupt the polling loop.
     */
    private Thread mInitServiceThread=null;

    @Override
    protected boolean init(ViewGroup containerView) {
        if(!super.init(containerView))
            return false;
        if(!isInited) {
            isInited=true;
            prepareSummary();
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    public void prepareSummary(){
        String downloadSummaryString=getActivity().getString(R.string.download);
        DownloadSUmmaryID=addTaskSummaryItem(downloadSummaryString, R.layout.qbu_base_backgroundtask_summary_item, QphotoSummaryHolder.class,
                new OnCustomLayoutRefreshListener() {
                    @Override
                    public void OnCustomLayoutRefresh(RecyclerView.ViewHolder viewHolder, int position) {
                        // The holder class is passed to addTaskSummaryItem, so this check only
                        // guards the cast.
                        if(viewHolder instanceof  QphotoSummaryHolder){
                            QphotoSummaryHolder tHolder=(QphotoSummaryHolder)viewHolder;
                            // The polling thread may not have found the service yet. The listener
                            // looks it up again, and if it is still null the row keeps its current
                            // text.
                            if(mDownloadService==null) {
                                mDownloadService = CommonResource.getDownloadService();
                            }

                            if(mDownloadService!=null){
                                SummaryInfo summaryInfo=mDownloadService.getDownloadStatusInfo();
                                if(summaryInfo!=null){
                                    tHolder.summaryContent1.setText(summaryInfo.getIncompleteCount());
                                    tHolder.summaryContent2.setText(summaryInfo.getTransferRate());
                                }
                            }
                        }
                    }
                });
        String uploadSummaryString=getActivity().getString(R.string.upload);
        UploadSummayID=addTaskSummaryItem(uploadSummaryString, R.layout.qbu_base_backgroundtask_summary_item, QphotoSummaryHolder.class, new OnCustomLayoutRefreshListener() {
            @Override
            public void OnCustomLayoutRefresh(RecyclerView.ViewHolder viewHolder, int position) {
                if(viewHolder instanceof  QphotoSummaryHolder) {
                    QphotoSummaryHolder tHolder = (QphotoSummaryHolder) viewHolder;
                    if(mUploadService==null) {
                        mUploadService=CommonResource.getUploadService();
                    }

                    if(mUploadService!=null){
                        SummaryInfo summaryInfo=mUploadService.getUploadStatusInfo();
                        if(summaryInfo!=null){
                            tHolder.summaryContent1.setText(summaryInfo.getIncompleteCount());
                            tHolder.summaryContent2.setText(summaryInfo.getTransferRate());
                        }

                    }
                }
            }
        });

        // Polling runs off the UI thread because it sleeps between lookups until both services are
        // found.
        mInitServiceThread=new Thread(new Runnable() {
            @Override
            public void run() {
                mDownloadService = CommonResource.getDownloadService();
                if (mDownloadService == null) {
                    CommonResource.startDownloadService(getActivity());
                }
                mUploadService = CommonResource.getUploadService();
                if (mUploadService == null) {
                    CommonResource.startUploadService(getActivity());
                }
                // Checks again every 200 ms. An interrupt from onDestroy makes sleep throw, which
                // ends the loop even if a service is still missing.
                while (mDownloadService == null || mUploadService == null) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    mDownloadService = CommonResource.getDownloadService();
                    mUploadService = CommonResource.getUploadService();
                    Log.i("mInitServiceThread","Successfully get Service:");
                }

                // After an interrupt, one service may still be null. Registration then does
                // nothing, but both rows are still refreshed. A fragment paused meanwhile is not
                // registered here; its next onResume registers it.
                synchronized (QphotoBackgroundTaskSummary.this) {
                    // Holds the fragment's monitor, the same lock the synchronized
                    // unRegisterServiceListener takes. This keeps the isResumed check and the
                    // registration from interleaving with onPause's unregistration.
                    if (isResumed())
                        registerServiceListener();
                }
                refreshSummary(DownloadSUmmaryID);
                refreshSummary(UploadSummayID);
            }
        });
        mInitServiceThread.start();


    }

    /**
     * Sets fixed labels for the two value fields ("in queue" and "current transfer rate"). The
     * refresh listeners fill in the values.
     */
    public static class QphotoSummaryHolder extends DefaultChildViewHolder {
        public QphotoSummaryHolder(View itemView) {
            super(itemView);
            summaryTittle1.setText(itemView.getContext().getString(R.string.str_in_queue));
            summaryTittle2.setText(itemView.getContext().getString(R.string.str_current_transfer_rate));
        }
    }

    @Override
    public void onDownloadTransfer(final int incompleteCount,final float transferRate) {
        Log.i("onDownloadTransfer","incompleteCount :"+incompleteCount+"  transferRate:"+transferRate);
        if(DownloadSUmmaryID!=-1){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshSummary(DownloadSUmmaryID);
                }
            });
        }
    }

    @Override
    public void onUploadTransfer(final int incompleteCount,final float transferRate) {
        Log.i("onUploadTransfer","incompleteCount :"+incompleteCount+"  transferRate:"+transferRate);
        if(UploadSummayID!=-1){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshSummary(UploadSummayID);
                }
            });
        }
    }

    @Override
    public void OnSummaryItemClicked(int position) {
        Log.i("OnSummaryItemClicked","position:"+position);
        if(position==UploadSummayID){
            if(getActivity() instanceof QphotoBackgroundTaskActivity){
                Fragment uploadDetailFragment=((QphotoBackgroundTaskActivity)getActivity()).getFragmentByCondition(QphotoBackgroundTaskActivity.BACKGROUND_TASK_UPLOAD_DETAIL);
                ((QphotoBackgroundTaskActivity)getActivity()).replaceFragmentToMainContainer(uploadDetailFragment,true);
            }

        }else if(position==DownloadSUmmaryID){
            if(getActivity() instanceof QphotoBackgroundTaskActivity){
                Fragment uploadDetailFragment=((QphotoBackgroundTaskActivity)getActivity()).getFragmentByCondition(QphotoBackgroundTaskActivity.BACKGROUND_TASK_DOWNLOAD_DETAIL);
                ((QphotoBackgroundTaskActivity)getActivity()).replaceFragmentToMainContainer(uploadDetailFragment,true);
            }
        }
    }

    private void registerServiceListener() {
        // Registers only when both services are known, so with one missing neither gets a
        // listener. A resume before polling finishes registers nothing, and the thread registers
        // once both are found, if the fragment is still resumed.
        if (mDownloadService != null && mUploadService != null) {
            Log.i("0930hk","registerServiceListener");
                mDownloadService.setOnDownloadTransferListener(this,true);
                mUploadService.setOnUploadTransferListener(this,true);
        }
    }

    /**
     * Synchronized on the fragment so it cannot run while the polling thread is inside its
     * check-and-register block.
     */
    private synchronized void unRegisterServiceListener() {
        if (mDownloadService != null && mUploadService != null) {
                Log.i("0930hk","unRegisterServiceListener");
                mDownloadService.setOnDownloadTransferListener(this, false);
                mUploadService.setOnUploadTransferListener(this, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerServiceListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterServiceListener();
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.qbu_background_task);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        mInitServiceThread.interrupt();
        mInitServiceThread=null;
    }
}
