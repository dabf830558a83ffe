/*
 * Lists upload tasks from UploadService in a ListView through TransferListItemAdapter and offers
 * bulk actions both from the options menu and from a chooser dialog. Each bulk action asks for
 * confirmation in an AlertDialog, and on OK it calls the service on a new background thread so the
 * UI thread is not blocked. On resume a new adapter is built from the service's current upload
 * list and its progress updates start. A separate loop also starts that posts once a second to a
 * handler, which writes the total task count. On pause both updates are stopped. Starting all
 * incomplete tasks shows a different confirmation when getConnectiveType returns 3 and the
 * "wifi_only" preference is set.
 */
package com.zendavel.qphoto.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.service.UploadService;
import com.zendavel.qphoto.uicomponent.TransferListItemAdapter;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

public class UploadCenter extends BaseActivity {
	private ListView mListView = null;
	private TransferListItemAdapter mAdapter = null;
	private UploadService mUploadService = null;
	private TextView mTextViewTotal = null;
    @Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		getSupportActionBar().setTitle (R.string.upload_center);
		mListView = (ListView) findViewById (R.id.listView_commonlist);
		// The service may still be null here; onResume tries again before building the list.
		mUploadService = CommonResource.getUploadService();
		mTextViewTotal = (TextView) findViewById (R.id.textView_Total);
		mListView.setFastScrollEnabled(true);
		return true;
	}

	@Override
	protected boolean processBackPressed() {
		return false;
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_upload_center;
	}
	
	/**
	 * Both update loops stop before the activity pauses, so neither keeps posting while the screen
	 * is hidden.
	 */
	@Override
    protected void onPause() {
	    if (mAdapter != null){
    	    mAdapter.stopUpdateProgress();
    	}
    	stopUpdateProgress();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        // Retries the lookup in case the service was not ready when the activity was created.
        if (mUploadService == null){
            DebugLog.log("mUploadService == null");
            mUploadService = CommonResource.getUploadService();
        }
              
        if (mUploadService != null && mListView != null){
        	// A fresh adapter is built on every resume, so the list reflects the service's upload
        	// list as it is now. If the service is still null, the list keeps whatever adapter it
        	// had.
        	mAdapter = new TransferListItemAdapter (UploadCenter.this, mUploadService.getUploadList(), 1, selServer);
        	if (mAdapter != null){
    	        mAdapter.startUpdateProgress();
    	        mListView.setAdapter(mAdapter);
        	}
        }
        // Runs even without a service, because the total comes from CommonResource rather than
        // from mUploadService.
        startUpdateProgress();
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
     }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.transfer_status_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Handled actions fall through to return true. Home sets RESULT_OK for the caller and
     * finishes, and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) 
		{	
        	case R.id.remove_all:
                showRemoveAllConfirmDB();
                break;
        	case R.id.remove_completed:
                showRemoveCompleteConfirmDB();
        		break;			
        	case R.id.start_all_incomplete:
        		// Network unavailable gives the normal confirmation. Type 3 with wifi_only true
        		// gives the forced variant. Type 3 with wifi_only false, or any other type, gives
        		// the normal one. The chooser in showActionMenu repeats this same tree.
        		if (QCL_NetworkCheck.networkIsAvailable(this)){
                    if (QCL_NetworkCheck.getConnectiveType()==3){
                        SharedPreferences prefs = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                        if (prefs.getBoolean("wifi_only", false)){
                        	showStartAllForce3GConfirm();
                        } else {
                        	showStartAllConfirmDB();
                        }
                    } else {
                    	showStartAllConfirmDB();
                    }
                } else {
                	showStartAllConfirmDB();
                }
    			break;
        	case R.id.stop_all:
        		showStopAllConfirmDB();
    			break;
	 	    case android.R.id.home:
	     	    setResult (Activity.RESULT_OK);
	     	    finish();
	     	    return true;
        	default:
	    		return super.onOptionsItemSelected(item);
		}
		return true;
    }
    
    /**
     * On OK, a new thread calls startAllIncompletedTasks. Cancel does nothing beyond the dialog's
     * own dismissal.
     */
    protected void showStartAllConfirmDB(){
        AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        startalldialog.setTitle(R.string.str_start_all_incomplete);
        startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
        startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The try covers only creating and starting the thread; exceptions thrown inside
                // run are not caught here.
                try{
                    new Thread (new Runnable(){
                         @Override
                         public void run(){
                             // The null check is done on the worker thread, against the field as
                             // it is when the thread runs.
                             if (mUploadService != null){
                                 mUploadService.startAllIncompletedTasks();
                             }
                          }
                    }).start();

                } catch (Exception e){
                    DebugLog.log(e);
                }
            }
        });
        startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        startalldialog.show();
        
    }
    
    /**
     * Same flow as showStartAllConfirmDB, but it warns with the 3G message and calls the Force3G
     * variant of the service method.
     */
    protected void showStartAllForce3GConfirm(){
        AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        startalldialog.setTitle(R.string.str_start_all_incomplete);
        startalldialog.setMessage(R.string.str_dialog_message_use_3G);
        startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    new Thread (new Runnable(){
                         @Override
                         public void run(){
                             if (mUploadService != null){
                                 mUploadService.startAllIncompletedTasksForce3G();
                             }
                          }
                    }).start();

                } catch (Exception e){
                    DebugLog.log(e);
                }
            }
        });
        startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        startalldialog.show();
        
    }
    
    /**
     * On OK, asks the service on a background thread to overwrite all skipped tasks. Cancel only
     * dismisses.
     */
    protected void showOverwriteAllSkippedConfirmDB(){
        AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(this);
        overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);
        overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
        overwriteAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    new Thread (new Runnable(){
                         @Override
                         public void run(){
                             if (mUploadService != null){
                                 mUploadService.startAllOverwriteSkippedTasks();
                             }
                          }
                    }).start();
                } catch (Exception e){
                    DebugLog.log(e);
                }
            }
        });
        overwriteAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        overwriteAlldialog.show();   
    }

    /**
     * On OK, stops all tasks through the service on a background thread.
     */
    protected void showStopAllConfirmDB(){
        AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(this);
        StopAlldialog.setTitle(R.string.str_stop_all);
        StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
        StopAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                     new Thread (new Runnable(){
                         @Override
                         public void run(){
                             if (mUploadService != null){
                                 mUploadService.stopAllTasks();
                             }
                          }
                    }).start(); 
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        StopAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        StopAlldialog.show(); 
    }
    
    /**
     * On OK, removes every task through the service on a background thread.
     */
    protected void showRemoveAllConfirmDB(){
        AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(this);
        RemoveAlldialog.setTitle(R.string.str_remove_all);
        RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
        RemoveAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                     new Thread (new Runnable(){
                         @Override
                         public void run(){
                             if (mUploadService != null){
                                 mUploadService.removeAllTasks();
                             }
                          }
                    }).start(); 
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        RemoveAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        RemoveAlldialog.show(); 
    }
    
    /**
     * On OK, removes only completed tasks through the service on a background thread.
     */
    protected void showRemoveCompleteConfirmDB(){
        AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);
        RemoveCompletedialog.setTitle(R.string.str_remove_completed);
        RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
        RemoveCompletedialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                     new Thread (new Runnable(){
                         @Override
                         public void run(){
                             if (mUploadService != null){
                                 mUploadService.removeAllCompletedTasks();
                             }
                          }
                    }).start();    
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        RemoveCompletedialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        RemoveCompletedialog.show(); 
    } 
    
    /**
     * Sends a synthetic back key with a null event; if that throws a NullPointerException, the
     * activity finishes directly.
     */
    private android.view.View.OnClickListener backEvent = new android.view.View.OnClickListener() {
        public void onClick(View paramView) {
          try {
            UploadCenter.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
          } catch (NullPointerException e)  {
            UploadCenter.this.finish();
          } 
        }
    };
	 	
	/**
	 * Any failure while showing the chooser is logged and closes the activity.
	 */
	private android.view.View.OnClickListener actionMenuEvent = new android.view.View.OnClickListener() {
        public void onClick(View paramView) {
        	try {
        	  UploadCenter.this.showActionMenu();
        	} catch (Exception e)  {
        	  DebugLog.log(e);
              UploadCenter.this.finish();
            } 
        }
    };
	   
	/**
	 * Does nothing when called off the main thread. Item positions in choices map in order to
	 * cases 0 to 3 below, so reordering the array means reordering the cases too.
	 */
	private void showActionMenu(){
	   if (Looper.myLooper()==Looper.getMainLooper()){
	    final CharSequence[] choices = {
	            getResources().getString(R.string.str_start_all_incomplete),
	            getResources().getString(R.string.str_stop_all),
	            getResources().getString(R.string.str_remove_all),
	            getResources().getString(R.string.str_remove_completed)};
	    AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
	    choiceDialog.setItems(choices, new DialogInterface.OnClickListener() {
	   	    public void onClick(DialogInterface dialogInterface, int item) {  
	   	        dialogInterface.dismiss();   // 關閉dialog
	   	        switch (item){
	   	        case 0:   // Start All Incomplete
	                if (QCL_NetworkCheck.networkIsAvailable(UploadCenter.this)){
	                    if (QCL_NetworkCheck.getConnectiveType()==3){
	                        SharedPreferences prefs = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
	                        if (prefs.getBoolean("wifi_only", false)){
	                        	showStartAllForce3GConfirm();
	                        } else {
	                        	showStartAllConfirmDB();
	                        }
	                    } else {
	                    	showStartAllConfirmDB();
	                    }
	                } else {
	                	showStartAllConfirmDB();
	                }
	   	            break;
	   	        case 1:   // Stop All
	   	        	showStopAllConfirmDB();
	   	            break;
	   	        case 2:   // Remove All
	   	        	showRemoveAllConfirmDB();
                    break;
	   	        case 3:   // Remove Completed
	   	        	showRemoveCompleteConfirmDB();
                    break;
	   	        default:
	    		    break;
	   	        }
	   	    }
	    });
	     
	    AlertDialog alertDlg = choiceDialog.create();
	    alertDlg.show();
	   }
	}
	
	/**
	 * Builds the label from the total-task string, the comma string and the count; for example, a
	 * count of 5 appends "5" after the two resource strings.
	 */
	private Handler mUpdateTotalHandler = new Handler (){
		@Override
		public void handleMessage (Message msg){
			if (mTextViewTotal != null){
				String totalInfo = getString (R.string.str_total_task)+getString (R.string.comma)+CommonResource.getUploadTotalCount();
				mTextViewTotal.setText (totalInfo);
			}
		}
	};
	
	/**
	 * Both fields are volatile because the UI thread writes them and the loop thread reads them.
	 */
	private volatile boolean mStopUpdateProgress = false;
	private volatile Thread mUpdateProgressThread = null;
	/**
	 * Each call resets the flag and replaces the thread reference. An older loop sees that it is
	 * no longer current and exits at its next check, so a quick stop-then-start does not leave two
	 * loops running.
	 */
	public void startUpdateProgress(){
		mStopUpdateProgress = false;
        mUpdateProgressThread = new Thread(new Runnable(){
            @Override
            public void run(){
                // Exits when stopped or when a newer loop has replaced this one; the check comes
                // right after each sleep.
                while (!mStopUpdateProgress && mUpdateProgressThread == Thread.currentThread()){
                    mUpdateTotalHandler.sendEmptyMessage (0);
	                try {
	                    // The loop runs every 1000 ms. An interrupt is only logged and the loop
	                    // continues, so the flag or a newer start is the only way to end it.
	                    Thread.sleep (1000);
	                } catch (InterruptedException e) {
	                    DebugLog.log (e);
	                }
	            }
            }
        });
        mUpdateProgressThread.start();
	}
	
	/**
	 * Only sets the flag, and the reference is not cleared. The loop notices after its current
	 * sleep, up to about a second later.
	 */
	public void stopUpdateProgress(){
    	mStopUpdateProgress = true;
    } 
	
}
