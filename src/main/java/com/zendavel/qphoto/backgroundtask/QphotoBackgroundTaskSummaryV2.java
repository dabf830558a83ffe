/*
 * Shows the background-task summary as one upload row and one download row, each with its count of
 * uncompleted tasks and the latest transfer speed. Counts come from the transfer service's task
 * lists on resume and from onTaskStructChange afterwards, while speeds come from
 * onTaskProgressChange. Each update is stored in a field, and refreshSummary then redraws the
 * matching row through that row's refresh listener. The fragment registers as a transfer-state
 * listener on the upload and download managers in onResume and unregisters in onPause. Tapping a
 * row asks the host activity for the matching detail fragment.
 */
package com.zendavel.qphoto.backgroundtask;

import android.content.res.Configuration;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskListSummary;
import com.zendavel.qphoto.service.transfer_v2.manager.TaskManager;
import com.zendavel.qphoto.service.transfer_v2.manager.TransferStateListener;
import com.zendavel.qphoto.service.transfer_v2.manager.UploadTaskManager;
import com.lanmetro.base.ui.activity.backgroundtask.QBU_BGTaskSummaryFragment;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

public class QphotoBackgroundTaskSummaryV2 extends QBU_BGTaskSummaryFragment implements TransferStateListener {

    private Boolean isInited = false;
    /**
     * Row ids returned by addTaskSummaryItem; -1 means the row is not yet added, which stops
     * prepareSummary from adding duplicate rows on each resume. Clicks compare the tapped position
     * with these ids.
     */
    private int UploadSummaryID = -1;
    private int DownloadSummaryID = -1;
    /**
     * Stays null until the service first delivers task lists; until then the row listener leaves
     * the row unchanged.
     */
    private TaskListSummary UploadSummary = null;
    /**
     * Latest speed from onTaskProgressChange. The upload row's listener shows it and then resets
     * it to 0, so a row redrawn without a newer progress event shows zero speed.
     */
    private float uploadAvgSpeed = 0;
    private TaskListSummary DownloadSummary = null;
    private float downloadAvgSpeed = 0;

    @Override
    protected boolean init(ViewGroup rootView) {
        if(!super.init(rootView)) {
            return false;
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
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

    /**
     * Adds the two rows only once, then loads fresh counts from the transfer service
     * asynchronously and resets both speeds to 0 before redrawing each row.
     */
    public void prepareSummary() {
        String uploadSummaryTitle = getActivity().getString(R.string.upload);
        if(UploadSummaryID ==-1)
        UploadSummaryID = addTaskSummaryItem(uploadSummaryTitle,R.layout.qbu_base_backgroundtask_summary_item, QphotoSummaryHolder.class, new OnCustomLayoutRefreshListener() {
            @Override
            public void OnCustomLayoutRefresh(RecyclerView.ViewHolder holder, int position) {
                if(! (holder instanceof QphotoSummaryHolder)) {
                    return;
                }
                QphotoSummaryHolder qphotoSummaryHolder = (QphotoSummaryHolder)holder;
                if(UploadSummary == null) {
                    return;
                }
                qphotoSummaryHolder.summaryContent1.setText(Integer.toString(UploadSummary.getUncompletedCount()));
                // The float speed is cast to long before conversion, so fractions are dropped:
                // 1500.7 is shown as 1500.
                String speedString = QCL_FileSizeConvert.convertToStringRepresentation(getActivity(),(long)uploadAvgSpeed);
                // For example, a progress event of 2048.0 sets uploadAvgSpeed, the next redraw
                // shows the converted 2048, and this reset makes the redraw after that show 0
                // unless another event arrives first.
                if(uploadAvgSpeed > 0) {
                    uploadAvgSpeed = 0;
                }
                qphotoSummaryHolder.summaryContent2.setText(speedString);
            }
        });
        String downloadSummaryTitle = getActivity().getString(R.string.download);
        if(DownloadSummaryID ==-1)
            DownloadSummaryID = addTaskSummaryItem(downloadSummaryTitle,R.layout.qbu_base_backgroundtask_summary_item, QphotoSummaryHolder.class, new OnCustomLayoutRefreshListener() {
                @Override
                public void OnCustomLayoutRefresh(RecyclerView.ViewHolder holder, int position) {
                    if(! (holder instanceof QphotoSummaryHolder)) {
                        return;
                    }
                    QphotoSummaryHolder qphotoSummaryHolder = (QphotoSummaryHolder)holder;
                    if(DownloadSummary == null) {
                        return;
                    }
                    qphotoSummaryHolder.summaryContent1.setText(Integer.toString(DownloadSummary.getUncompletedCount()));
                    String speedString = QCL_FileSizeConvert.convertToStringRepresentation(getActivity(),(long)downloadAvgSpeed);
                    if(downloadAvgSpeed > 0) {
                        downloadAvgSpeed = 0;
                    }
                    qphotoSummaryHolder.summaryContent2.setText(speedString);
                }
            });

        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 service) {
                UploadTaskManager.UploadTaskList uploadTaskList = service.doWith(TransferServiceV2.Upload).getTaskList();
                // Each summary is built from the sizes of the manager's uncompleted and complete
                // lists.
                UploadSummary = new TaskListSummary(uploadTaskList.uncompleted.size(),uploadTaskList.complete.size());
                TaskManager.TaskList downloadTaskList = service.doWith(TransferServiceV2.Download).getTaskList();
                DownloadSummary = new TaskListSummary(downloadTaskList.uncompleted.size(),downloadTaskList.complete.size());
                 uploadAvgSpeed = 0;
               refreshSummary(UploadSummaryID);
                 downloadAvgSpeed = 0;
                refreshSummary(DownloadSummaryID);
            }
        });
    }

    /**
     * prepareSummary runs before this fragment registers as a listener, so both rows exist and
     * hold current counts before callbacks start refreshing them.
     */
    @Override
    public void onResume() {
        super.onResume();

        prepareSummary();

        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 service) {
                service.doWith(TransferServiceV2.Upload).addTransStateListener(QphotoBackgroundTaskSummaryV2.this);
                service.doWith(TransferServiceV2.Download).addTransStateListener(QphotoBackgroundTaskSummaryV2.this);
            }
        });

    }

    @Override
    public void onTaskStatusChange(int targetType, int accountID, final int status) {

    }

    /**
     * Paired with the registration in onResume: callbacks stop while the fragment is paused, and
     * the next resume registers again.
     */
    @Override
    public void onPause() {
        super.onPause();
        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 service) {
                service.doWith(TransferServiceV2.Upload).removeTransferStateListener(QphotoBackgroundTaskSummaryV2.this);
                service.doWith(TransferServiceV2.Download).removeTransferStateListener(QphotoBackgroundTaskSummaryV2.this);
            }
        });
    }

    // targetType: 0 = upload, 1 = download
    @Override
    public void onTaskStructChange(int targetType, TaskManager.TaskList taskList) {
        // The new summary is stored right away, and the row redraw is posted to the UI thread
        // through runOnUiThread.
        switch(targetType) {
            case 1: {
                DownloadSummary = new TaskListSummary(taskList.uncompleted.size(),taskList.complete.size());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshSummary(DownloadSummaryID);
                    }
                });
            }   break;

            case 0: {
                UploadSummary = new TaskListSummary(taskList.uncompleted.size(),taskList.complete.size());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshSummary(UploadSummaryID);
                    }
                });
            } break;
        }
    }

    @Override
    public void onTaskProgressChange(int targetType, int accountID, long transferredSize, long totalSize, float speed) {
        switch(targetType) {
            case 1: {
                downloadAvgSpeed = speed;
                refreshSummary(DownloadSummaryID);
            }   break;

            case 0: {
                uploadAvgSpeed = speed;
                refreshSummary(UploadSummaryID);
            } break;
        }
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
    public void OnSummaryItemClicked(int clickPos) {
        Log.i("OnSummaryItemClicked","position:"+clickPos);
        if(clickPos == UploadSummaryID) {
            if(getActivity() instanceof QphotoBackgroundTaskActivityV2) {
                Fragment fragment = ((QphotoBackgroundTaskActivityV2)getActivity()).getFragmentByCondition(QphotoBackgroundTaskActivityV2.BACKGROUND_TASK_UPLOAD_DETAIL);
                ((QphotoBackgroundTaskActivityV2)getActivity()).replaceFragmentToMainContainer(fragment,true);
            }
        }else if(clickPos == DownloadSummaryID) {
            if(getActivity() instanceof QphotoBackgroundTaskActivityV2) {
                Fragment fragment = ((QphotoBackgroundTaskActivityV2)getActivity()).getFragmentByCondition((QphotoBackgroundTaskActivityV2.BACKGROUND_TASK_DOWNLOAD_DETAIL));
                ((QphotoBackgroundTaskActivityV2)getActivity()).replaceFragmentToMainContainer(fragment,true);
            }

        }
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * Row holder for both summary rows. The constructor relabels the two inherited title views as
     * queue count and current transfer rate, which match what the refresh listeners write into
     * summaryContent1 and summaryContent2.
     */
    public static class QphotoSummaryHolder extends DefaultChildViewHolder {


        public QphotoSummaryHolder(View itemView) {
            super(itemView);
            summaryTittle1.setText(itemView.getContext().getString(R.string.str_in_queue));
            summaryTittle2.setText(itemView.getContext().getString(R.string.str_current_transfer_rate));
        }

    }

}
