/*
 * Scans the local network for servers through a SearchController and lists what it finds. Tapping
 * a found server, or the manual-add button, opens the server editor. reScan resets the views,
 * stops any earlier search and clears old results, then runs searchServer on a worker thread.
 * Result lists arrive as messages on updateServerListHandler, which refreshes the list at most
 * once per 500 ms window. A 10 second timer shows the not-found view if nothing has arrived. An OK
 * result from the editor finishes this screen with OK too.
 */
package com.zendavel.qphoto.servermanager;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.common.controller.SearchController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.ui.OnItemSingleClickListener;
import com.zendavel.common.ui.OnSingleClickListener;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.setting.AboutQphoto;
import com.zendavel.qphoto.uicomponent.AutoScanAdapter;

import java.util.ArrayList;

public class SearchLocalServerList extends BaseActivity {
	public static final int DEFAULT_ADMIN_WEB_PORT = 8080;
	public static final int DEFAULT_ADMIN_WEB_SSL_PORT = 443;
	public static final int DEFAULT_WEB_PORT = 80;
	public static final int DEFAULT_WEB_SSL_PORT = 8081;
	public static final int DEFAULT_ADMIN_TOGOBOX_PORT = 8081;

	/**
	 * Request code for every editor launch; onActivityResult only acts on this code with
	 * RESULT_OK.
	 */
	public static final int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;

	public static final int DIALOG_CONFIRM_GOTOCONFIGURE = 1;

	private Handler handler = new Handler();
	/**
	 * Latest non-empty search result, replaced as a whole by each update; read on the main thread
	 * and cleared under its own lock in reScan.
	 */
	private ArrayList<Server> serverList = null;
	/**
	 * Backing list handed to the adapter once; later refreshes refill this same object so the
	 * adapter sees new rows after notifyDataSetChanged.
	 */
	private ArrayList<Server> mArrayServerData = null;
	private ListView listView = null;
	AutoScanAdapter mServerListAdapter = null;

	private RelativeLayout mProgressLayout;
	private LinearLayout serverNotFoundView;
	
	// footer view for the server list
	private TextView emptyTextView = null;

	Handler createhandler = new Handler();

	private SearchController searchController;
	private int mSearchMethod = 3;

	Server serverSelected = null;

	/**
	 * Set at the end of onCreate so the first onResume keeps the progress view that onCreate
	 * showed; every later resume hides it instead.
	 */
	private boolean isOnCreateExecutedBeforeonResume = false;

	/**
	 * Throttle flag: true while a delayed refresh is pending, so a burst of updates schedules only
	 * one refresh.
	 */
	private volatile boolean postWaitingData = false;
	private int POST_WAITING_INTERVAL = 500;
	/**
	 * Message what 1 shows the progress layout and what 2 hides it; other codes are ignored, and
	 * messages are acted on only on the main looper.
	 */
	private Handler mProgressDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
    			switch(msg.what){
    			case 1:
    				if (mProgressLayout != null) {
    					mProgressLayout.setVisibility(View.VISIBLE);
    				}
    				break;
    			case 2:
    				if (mProgressLayout != null) {
    					mProgressLayout.setVisibility(View.GONE);
    				}
    				break;
    			}
			}
		}
	};

	private Handler updateServerListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			ArrayList<Server> newList = null;
			// A null or empty list leaves the previous serverList in place, so an empty update
			// never wipes servers already shown.
			if (msg != null) {
				newList = (ArrayList<Server>)msg.obj;
				if(newList != null && newList.size() > 0 ){
					if (serverList != null) {
						serverList.clear();
					}
					serverList = newList;
				}
			}

			// Example: updates at 0, 100 and 300 ms schedule one refresh at 500 ms, which shows
			// whatever serverList holds then; an update at 600 ms schedules the next one at 1100
			// ms.
			if (!postWaitingData) {
				postWaitingData = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The refresh only happens when servers exist, so the not-found view stays
						// hidden until the timeout decides otherwise.
						if (serverList != null && serverList.size() > 0) {
							mProgressDialog.sendEmptyMessage(2);
							serverNotFoundView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							updateServerListView();
						}
						postWaitingData = false;
					}
				}, POST_WAITING_INTERVAL);
			}


		}
	};

	private Runnable waitResultRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs 10 s after the search starts, or at once if starting it failed; if any server
			// was found it does nothing and the search keeps running.
			if (serverList == null || serverList.isEmpty()) {					
				listView.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);
				serverNotFoundView.setVisibility(View.VISIBLE);
				if(searchController != null){
					searchController.stop();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_local_server_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_qphoto_actionbar);
		getSupportActionBar().setTitle(R.string.str_add_nas);
		mProgressLayout = (RelativeLayout)findViewById(R.id.progressLayout);
		serverNotFoundView = (LinearLayout)findViewById(R.id.linearLayout_ServerNotFound);
		serverNotFoundView.setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.AutoSearchedServerListView); 	
		listView.setLongClickable(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
		listView.setFastScrollEnabled(true);
		emptyTextView = new TextView(this);
		emptyTextView.setOnClickListener(null);
		emptyTextView.setText(" ");
		// A blank footer row is added after the server rows; the click handlers' bounds checks
		// ignore taps on it.
		listView.addFooterView(emptyTextView, null, true);	
		findViewById(R.id.manualAddServerButton).setOnClickListener(new OnSingleClickListener(addServerEvent));
		listView.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);
		// The scan starts before the flag is set; onResume runs after onCreate, so it still sees
		// true.
		reScan();
		isOnCreateExecutedBeforeonResume = true;
	}

	// ---- Interaction with Activity life cycle ----

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log("SearchLocalServerList onResume()");
		if (!isOnCreateExecutedBeforeonResume) {
			// A resume does not restart the scan that onPause stopped; it only hides the progress
			// view, and the user can start a new scan with refresh.
			mProgressDialog.sendEmptyMessage(2);
		} else {
			isOnCreateExecutedBeforeonResume = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		Intent i = new Intent();
		switch (item.getItemId()) {
		case R.id.refresh:
			reScan();
			break;
		// Up navigation goes to the login screen and closes this one instead of popping back.
		case android.R.id.home:
			Intent intent = QPhotoLogin.createIntent(this);
			startActivity(intent);
			finish();
			break;
		case R.id.inforamtion:
			i.setClass(this, AboutQphoto.class);
			startActivity(i);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_server_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.log("SearchLocalServerList onPause()");
		// The search is stopped and dropped on pause; reScan and searchServer create a new
		// controller.
		if(searchController != null){
			searchController.stop();
			searchController =  null;
		}
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other results, including a cancelled editor, keep this screen open with its list
		// unchanged.
		if (requestCode == REQUESTCODE_ADDSERVERFROMSERVERSEARCH
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

//=========*** UDP server search ***===================================
	protected void stopUDPthread() {
		// Called before each editor launch: stops the search, cancels the pending timeout and
		// drops queued updates with what 0, so the list does not change while the editor is open.
		if (searchController != null) {
			this.searchController.stop();
		}
		if (handler != null) {
			this.handler.removeCallbacks(this.waitResultRunnable);
		}
		if (updateServerListHandler != null) {
			updateServerListHandler.removeMessages(0);
		}
	}

	/**
	 * Runs on the worker thread started by reScan. The timeout is posted through handler, which
	 * was created on the main thread, so the view changes happen there. On any exception the
	 * search is stopped and the timeout runs at once to show the not-found view.
	 */
	public void searchServer() throws Exception {
		try {
			searchController = new SearchController(this, mSearchMethod);
			searchController.setUpdateUIHandler(updateServerListHandler);
			searchController.start();
			searchController.search();
			handler.postDelayed(waitResultRunnable, 10000);
		} catch (Exception e) {
			DebugLog.log(e);
			if (searchController != null)
				searchController.stop();
			handler.post(waitResultRunnable);
		}
	}

	private void reScan() {
		listView.setVisibility(View.GONE);
		serverNotFoundView.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);
		
		// Stopping the old search and cancelling its timer stops an earlier 10 s timeout from
		// showing not-found during this new scan.
		if (searchController != null)
			searchController.stop();
		
		if (handler != null) {
			handler.removeCallbacks(waitResultRunnable);
		}
		
		if (updateServerListHandler != null) {
			updateServerListHandler.removeMessages(0);
		}
		
		// Cleared under the list's own lock, the same one updateServerListView holds while
		// copying.
		if (serverList != null) {
			if (serverList.size() > 0) {
				synchronized (serverList) {
					serverList.clear();
				}
			}
		}
		
		// Setting up and starting the search happens off the UI thread; failures that escape
		// searchServer still show the not-found view.
		new Thread(new Runnable() {
			public void run() {
				try {
					searchServer();
				} catch (Exception e) {
					DebugLog.log(e);
					handler.post(waitResultRunnable);
				}
			}

		}).start();

	}

	/**
	 * Copies serverList into mArrayServerData. The first call builds the adapter and wires the
	 * click, selection and focus listeners; later calls only notify the adapter. Called only from
	 * the delayed refresh, after it has checked that serverList is non-empty.
	 */
	private void updateServerListView() {
		if (listView != null) {
			if (mArrayServerData == null) {
				mArrayServerData = new ArrayList<Server>();
			} else {
				mArrayServerData.clear();
			}
			synchronized (serverList) {
				mArrayServerData.addAll(serverList);
			}
			if (mServerListAdapter == null) {
				mServerListAdapter = new AutoScanAdapter(this, mArrayServerData);
				mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
				listView.setAdapter(mServerListAdapter);
				listView.setOnItemClickListener(new OnItemSingleClickListener(autoSearchListOnItemClick));
				listView.setOnItemSelectedListener(autoSearchListOnItemSelected);
				listView.setItemsCanFocus(true);
				listView.setSelection(0);
			} else {
				mServerListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		new AlertDialog.Builder(this);
		return null;
	}
	
	/**
	 * Returns false only for model names starting with "nmp" in any case, such as "NMP-100"; null
	 * or empty names return true.
	 */
	private boolean supportDeviceModelName(String modelName){
		if( modelName != null && !modelName.equals("") ){
			if(modelName.toLowerCase().startsWith("nmp"))
				return false;
		}
		return true;	
	}

	//-------------------------Event Handler-----------------------------------------
	public Handler clickServerItemHandler = new Handler(){
		// Receives row clicks from the adapter with the row position in arg1, and opens the editor
		// the same way as autoSearchListOnItemClick.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int position = msg.arg1;
			DebugLog.log("position: "+position);
			// Positions past the copied rows are ignored, so a stale position cannot index out of
			// range.
			if(mArrayServerData != null && position < mArrayServerData.size()){
				serverSelected = mArrayServerData.get(position);
				if (serverSelected != null) {
					stopUDPthread();
					Intent serverEdit = EditServer.createIntent(SearchLocalServerList.this, serverSelected, true, 0);
					startActivityForResult(serverEdit, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
				}
			}
		}
	};
		
	AdapterView.OnItemClickListener autoSearchListOnItemClick =  new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				DebugLog.log("position: "+position);
				// The blank footer sits after the shown rows, so this bounds check ignores taps on
				// it.
				if(mArrayServerData != null && position < mArrayServerData.size()){
					serverSelected = mArrayServerData.get(position);
					if (serverSelected != null) {
						stopUDPthread();
						Intent serverEdit = EditServer.createIntent(SearchLocalServerList.this, serverSelected, true, 0);
						startActivityForResult(serverEdit, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
					}
				}
			}		
	};
	AdapterView.OnItemSelectedListener autoSearchListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Moves focus from the previously focused row to the newly selected one, so key
			// navigation follows the selection.
			if (parent.getFocusedChild() != null) {
				parent.getFocusedChild().setFocusable(false);
			}
			if (view != null) {
				view.setFocusable(true);
				view.requestFocus();						
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {				
		}
	};
	
	private View.OnClickListener addServerEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopUDPthread();
			// A null server opens the editor for manual entry; the editor's result is handled in
			// onActivityResult like a picked server.
			Intent serverEdit = EditServer.createIntent(SearchLocalServerList.this, null, true, 0);
			startActivityForResult(serverEdit, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
		}
	};
	
	private View.OnClickListener backEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes a null event to onKeyDown; if that throws NullPointerException, the activity
			// simply finishes.
			try {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}catch (NullPointerException ex){
				finish();
			}
		}
	};
	
	private View.OnClickListener rescanServer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reScan();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the login screen and finishes this one, then still passes the key to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = QPhotoLogin.createIntent(this);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
