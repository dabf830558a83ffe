/*
 * Shows the download task list from the shared download service and updates a total-count label
 * once a second. Bulk start, stop and remove actions are offered through the options menu or an
 * action chooser. onResume binds a new adapter over the service's download list, then starts both
 * the adapter's progress updates and this activity's count thread; onPause stops both and detaches
 * the cast listener, so the two must stay paired. Each bulk action shows a confirmation dialog,
 * and OK calls the service from a new background thread. Tapping an item opens the player
 * activity; while a cast session is connected and the selected media type is not cast-supported, a
 * choice dialog comes first.
 */
package com.zendavel.qphoto.transferstatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivity;
import com.zendavel.qphoto.service.DownloadService;
import com.zendavel.qphoto.uicomponent.TransferListItem;
import com.zendavel.qphoto.uicomponent.TransferListItemAdapter;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

public class DownloadCenter extends BaseActivity {
	
	/**
	 * Shared download service from CommonResource. It may be null when the activity is set up, so
	 * onResume looks it up again and every use checks for null.
	 */
	private DownloadService mService = null;
    private ListView mListView = null;
    private TransferListItemAdapter mAdapter = null;
    /**
     * Cast manager from the application; when it is null, all cast listener, menu and item-tap
     * cast branches are skipped.
     */
    private ChromeCastManager mCastManager;
    /**
     * Route button returned by the cast manager; set only when the cast menu is inflated.
     */
    private MenuItem mediaRouteMenuItem;
    private TextView mTextViewTotal = null;
    /**
     * Created on the first onResume that has a cast manager and reused after that, so the same
     * object is registered in onResume and removed in onPause and onDestroy.
     */
    private MediaCastListenerImpl mMediaCastListenerImpl;

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(R.string.downloadList);
		mListView = (ListView) findViewById(R.id.listView_commonlist);
		mTextViewTotal = (TextView) findViewById(R.id.textView_Total);
	
    	// May be null here; onResume repeats the lookup when it is.
    	mService = CommonResource.getDownloadService();
    	mCastManager = QphotoApplication.getCastManager(this);
		return true;
	}
	
	@Override
	protected boolean processBackPressed(){
		return false;
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_download_center;
	}
	
	@Override
	protected void onPause(){
	
		DebugLog.log("onPause() called");
		DebugLog.log("mService.setDownloadCenterActivityOn(false)");
		
		// Removes the listener registered in onResume; if onResume never created it, the field is
		// still null.
		if(mCastManager != null)
	        mCastManager.removeCastListener(mMediaCastListenerImpl);
		
		// Stops the progress updates started on this adapter in onResume.
		if(mAdapter != null){
			mAdapter.stopUpdateProgress();
		}	
		// Only sets the stop flag; the count thread leaves its loop at its next check, up to a
		// second later.
		stopUpdateProgress();						
		super.onPause();
	}

	@Override
    public void onResume(){
		DebugLog.log("onResume() called");
		
		if(mCastManager != null){
			mConnectCastManually = false;
			if(mMediaCastListenerImpl == null){
	        	String message = getResources().getString(R.string.connecting);
				mMediaCastListenerImpl = new MediaPlaybackUtils.BaseChromecastListener(this, message, null);
			}
	        mCastManager.setCastListener(mMediaCastListenerImpl);
		}
		
		if(mService == null) {
			DebugLog.log("Download Service == null");
            mService = CommonResource.getDownloadService();
        }
		
		if (mService != null && mListView != null) {
            // A new adapter is built on every resume over the service's current download list,
            // replacing the one from the previous resume.
            mAdapter = new TransferListItemAdapter(this, mService.getDownloadList(), 2, selServer);
            if (mAdapter != null) {
                mAdapter.startUpdateProgress();
				// Item taps go to LocalItemClickListener, which chooses between opening the player
				// and showing the cast warning.
				mAdapter.setTransferItemActionNotifyListener(new LocalItemClickListener());
                mListView.setAdapter(mAdapter);
            }
            mListView.setFastScrollEnabled(true);
        }
		
    	// Starts a new count thread. An older one still sleeping exits at its next check, because
    	// it is no longer the thread held in mUpdateProgressThread.
    	startUpdateProgress();
		super.onResume();
		
	}

    @Override
    protected void onDestroy(){
			DebugLog.log("onDestroy() called");
			// Removes the cast listener again on destroy, matching the removal done in onPause.
			if (mCastManager != null)
		        mCastManager.removeCastListener(mMediaCastListenerImpl);
		    
            super.onDestroy();
    }
	
	/////////////////////////TitleBar Custom Action Button///////////////
    private View.OnClickListener backEvent = new View.OnClickListener(){
		public void onClick(View v){
			try {
				// Sends a back key through onKeyDown with a null event; if that throws
				// NullPointerException, the activity is finished directly instead.
				DownloadCenter.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} catch (NullPointerException e) {
				DownloadCenter.this.finish();
			}
    	}
    };

    private View.OnClickListener actionMenuEvent = new View.OnClickListener(){
		public void onClick(View v){
			try {
				// Any exception from building the chooser is logged and the activity is finished.
				showActionMenu();
    		} catch (Exception e) {
            	DebugLog.log(e);
            	finish();
    		}
    	}
    };
    
    /**
     * The transfer menu is always inflated. The cast menu and its route button are added only when
     * a cast manager exists and isTASDevice returns true.
     */
    public boolean onCreateOptionsMenu(Menu menu){
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.transfer_status_menu, menu);
   	
     	if (mCastManager != null && QCL_BoxServerUtil.isTASDevice()) {
     		inflater.inflate(R.menu.chrome_cast_menu, menu);
     		mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		}
    	return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; unknown ids go to the base class and its result
        // is returned.
        boolean result = true;
        switch (item.getItemId()) {
        	case android.R.id.home:
        		finish();
        		break;
            case R.id.remove_all:
                showRemoveAllConfirmDB();
                break;

            case R.id.remove_completed:
                showRemoveCompleteConfirmDB();
                break;

            case R.id.start_all_incomplete:
            	// Shows the confirmation that calls the force variant when the network is
            	// available, the reported connection type is 3 and the wifi_only preference in
            	// qphoto_preferences is true; otherwise the normal start-all confirmation is
            	// shown. showActionMenu repeats the same test.
            	if (QCL_NetworkCheck.networkIsAvailable(DownloadCenter.this) && QCL_NetworkCheck.getConnectiveType() == 3
                        && getSharedPreferences(
                                "qphoto_preferences", Context.MODE_PRIVATE)
                                .getBoolean("wifi_only",
                                        false) ){
            		showStartAllForce3GConfirm();
            	}
            	else
            		showStartAllConfirmDB();	
                break;

            case R.id.stop_all:
            	showStopAllConfirmDB();
            	break;
            
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    /**
     * OK starts all incomplete tasks on a new background thread, so the click returns at once. The
     * try block covers only creating and starting the thread, not errors thrown inside run.
     */
    protected void showStartAllConfirmDB(){

    	final AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        startalldialog.setTitle(R.string.str_start_all_incomplete);
        startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
        startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
					new Thread(new Runnable() {
					    public void run() {
					         // The field is read again inside the thread, so a null service at
					         // that moment just skips the call.
					         if (mService != null) {
					        	 mService.startAllIncompletedTasks();
					         }
					    }
					}).start();
                } catch (Exception e) {
                	DebugLog.log(e);
                }
            }
        });
        // Cancel adds nothing beyond the dialog's own dismissal.
        startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                
                }
        });
        startalldialog.show();	
    	
    	
    }

    /**
     * Same dialog flow as showStartAllConfirmDB, but with the mobile-data message and a call to
     * startAllIncompletedTasksForce3G.
     */
    protected void showStartAllForce3GConfirm(){

    	final AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        startalldialog.setTitle(R.string.str_start_all_incomplete);
        startalldialog.setMessage(R.string.str_dialog_message_use_3G);
        startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
					new Thread(new Runnable() {
					    public void run() {
					         if (mService != null) {
					        	 mService.startAllIncompletedTasksForce3G();
					         }
					    }
					}).start();
                } catch (Exception e) {
                	DebugLog.log(e);
                }
            }
        });
        startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                
                }
        });
        startalldialog.show();	
    	
    	
    }
    
    /**
     * Same confirm-then-background-thread pattern, calling startAllOverwriteSkippedTasks on OK.
     */
    protected void showOverwriteAllSkippedConfirmDB(){
    	final AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(this);
    	overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);
    	overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
    	overwriteAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 try {
						new Thread(new Runnable() {
						    public void run() {
						         if (mService != null) {
						        	 mService.startAllOverwriteSkippedTasks();
						         }
						    }
						}).start();
	            } catch (Exception e) {
	            	DebugLog.log(e);
	            }
				
			}
		});
    	overwriteAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            
            }
		});
    	overwriteAlldialog.show();
    }
    
    /**
     * Confirms and then calls stopAllTasks on a background thread.
     */
    protected void showStopAllConfirmDB(){
    	final AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(this);
    	StopAlldialog.setTitle(R.string.str_stop_all);
    	StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
    	StopAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					new Thread(new Runnable() {
					    public void run() {
					         if (mService != null) {
					        	 mService.stopAllTasks();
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
     * Confirms and then calls removeAllTasks on a background thread.
     */
    protected void showRemoveAllConfirmDB(){
    	final AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(this);
    	RemoveAlldialog.setTitle(R.string.str_remove_all);
    	RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
    	RemoveAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            try {
					new Thread(new Runnable() {
					    public void run() {
					         if (mService != null) {
					        	 mService.removeAllTasks();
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
     * Confirms and then calls removeAllCompletedTasks on a background thread; tasks that are not
     * completed are left to the service's own rules.
     */
    protected void showRemoveCompleteConfirmDB(){
    	final AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);
    	RemoveCompletedialog.setTitle(R.string.str_remove_completed);
    	RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
    	RemoveCompletedialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					new Thread(new Runnable() {
					    public void run() {
					         if (mService != null) {
					        	 mService.removeAllCompletedTasks();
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
    	
    private void showActionMenu() {
        // The chooser is built only when called on the main thread; from any other thread the
        // method returns without showing anything.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The order of these labels must match the case numbers in the click switch: 0 start,
            // 1 stop, 2 remove all, 3 remove completed.
            CharSequence actions[] = new CharSequence[]{
            		getResources().getString(R.string.str_start_all_incomplete),
            		getResources().getString(R.string.str_stop_all),
                    getResources().getString(R.string.str_remove_all),
                    getResources().getString(R.string.str_remove_completed)
            };

            AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
            choiceDialog.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int item) {
                    // Closes the chooser before the matching confirmation dialog is opened.
                    dialogInterface.dismiss();
                    switch (item) {
                        case 0: // all start
                        	// Same connection and wifi_only test as the start-all menu item.
                        	if (QCL_NetworkCheck.networkIsAvailable(DownloadCenter.this) && QCL_NetworkCheck.getConnectiveType() == 3
                                    && getSharedPreferences(
                                            "qphoto_preferences", Context.MODE_PRIVATE)
                                            .getBoolean("wifi_only",
                                                    false) ){
                        		showStartAllForce3GConfirm();
                        	}
                        	else
                        		showStartAllConfirmDB();	
                        	break;
                        	
                        case 1: // all stop
                        	showStopAllConfirmDB();
                            break;

                        case 2: // all remove                       
                            showRemoveAllConfirmDB();
                            break;

                        case 3: // all remove completed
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
     * Created during activity construction, so it is bound to the main thread's looper and setText
     * runs there. Each message, whatever its code, rewrites the label as the total-task string,
     * the comma string and the count from CommonResource.
     */
    private Handler mUpdateTotalHandler = new Handler() {
        public void handleMessage(Message msg) {
        	
        	if (mTextViewTotal != null) {
        		String totalInfo = getString(R.string.str_total_task) + getString(R.string.comma) + CommonResource.getDownloadTotalCount();
        		mTextViewTotal.setText(totalInfo);
        	}
        }
    };
    
    /**
     * Cleared by startUpdateProgress, set by stopUpdateProgress, and read by the count thread on
     * each pass.
     */
    private boolean mStopUpdateProgress = false;
    /**
     * Holds the one count thread allowed to keep looping; volatile so that a replaced thread sees
     * the new value.
     */
    private volatile Thread mUpdateProgressThread = null;
    
    /**
     * Loops once a second, posting message 0 to mUpdateTotalHandler. Example: onPause sets the
     * flag, then onResume within that second clears it and starts thread B. Thread A wakes, finds
     * B in the field and exits, so only one loop keeps running.
     */
    public void startUpdateProgress() {
        mStopUpdateProgress = false;
        mUpdateProgressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mStopUpdateProgress && Thread.currentThread() == mUpdateProgressThread) {
                	mUpdateTotalHandler.sendEmptyMessage(0);
                	
                    try {
                        // An interrupt is only logged; the loop condition alone decides whether to
                        // continue.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    	DebugLog.log(e);
                    }
                }
            }
        });
        mUpdateProgressThread.start();
    }

    public void stopUpdateProgress() {
        mStopUpdateProgress = true;
    }
    
	public class LocalItemClickListener implements TransferItemActionNotifyListener{
		@Override
		public void actionExecuted(int command, int position, TransferListItem item){
			FileItem file = item.getData();
			String s = file.getDownloadDestPath() + item.getData().getName();
			
			QCL_MediaEntry mCurrentMenuItem = QphotoListPlayerActivity.getContentLocalSelectedItem();
			
			// While casting is connected and the selected item's type is not cast-supported, the
			// warning dialog is shown first. Otherwise the player opens directly, with an empty
			// bundle and IsFromQphoto set to true.
			if(mCastManager != null && mCastManager.isApplicationConnected() && !MediaPlaybackUtils.checkChomeCastSupportType(mCurrentMenuItem, true)){				
				DownloadCenter.this.PostOpenTranferStatusItem();
			}else{
				Intent intentPhoto = new Intent(DownloadCenter.this, QphotoListPlayerActivity.class);
				Bundle b = new Bundle();
				intentPhoto.putExtras(b);
				intentPhoto.putExtra("IsFromQphoto", true);
				startActivity(intentPhoto);
			}
		}
    };
	
	/**
	 * Passes three listeners to the not-supported message: the first opens the player, the second
	 * disconnects the cast session and then opens the player, and the third does nothing.
	 */
	private void PostOpenTranferStatusItem(){
				
		MediaPlaybackUtils.showChromecastNotSupportMessage(this, true, new DialogInterface.OnClickListener() {								
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				Intent intentPhoto = new Intent(DownloadCenter.this, QphotoListPlayerActivity.class);
				Bundle b = new Bundle();
				intentPhoto.putExtras(b);
				intentPhoto.putExtra("IsFromQphoto", true);
				startActivity(intentPhoto);							
			}
		}, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Disconnects first, then opens the same player intent as the first listener.
				if(mCastManager != null)
					mCastManager.disconnect();
				
				Intent intentPhoto = new Intent(DownloadCenter.this, QphotoListPlayerActivity.class);
				Bundle b = new Bundle();
				intentPhoto.putExtras(b);
				intentPhoto.putExtra("IsFromQphoto", true);
				startActivity(intentPhoto);
			}
			
		},new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}
    
}
