/*
 * Lets the user pick slideshow background music from the device's audio library and saves the
 * picks to a local database table. onCreate reads the saved picks into bgmList and shows a loading
 * dialog. onStart runs the storage permission check, and a grant starts LoadBGM on a worker
 * thread, which fills list from MediaStore and marks the saved paths as selected. handBGM then
 * dismisses the dialog and attaches the adapter on the UI thread. Row taps flip each entry's
 * selected flag, and OK runs SaveBGM, which rewrites the table before handSave closes the screen.
 */
package com.zendavel.qphoto.setting;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.bean.BGMBean;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.database.QCL_SlideshowMusicListDatabaseManager;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/*
 *  This class used to organize all BGM (background music)
 */

public class PickBGMActivity extends ListActivity implements
		EasyPermissions.PermissionCallbacks{
	private Button btnBack = null;
	private Button btnOk = null;
	private ClickHandler click = null;
	/**
	 * Audio entries shown in the list, in MediaStore cursor order; the adapter, the row click
	 * listener and SaveBGM all index into it by position.
	 */
	private ArrayList<BGMBean> list = new ArrayList<BGMBean>();
	private BGMAdapter bgmAdp = null;
	private ProgressDialog prog = null;
    private ListView mListView;
    /**
     * Entries already saved in the database, used only to pre-check matching paths while list is
     * built.
     */
    private ArrayList<BGMBean> bgmList = new ArrayList<>();
	private QBU_DynamicPermission mPermissionChecker = null;
	/**
	 * onStart runs each time the activity becomes visible, so this flag keeps a later permission
	 * grant from starting a second LoadBGM that would append every track to list a second time.
	 */
	private boolean mLoadStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bgm_pick_main);
		click = new ClickHandler();
		bgmAdp = new BGMAdapter();
		initUI();
		checkSelectedBGMs();
		// The dialog stays up until handBGM dismisses it after LoadBGM finishes. It appears before
		// the permission check in onStart, so a denial must dismiss it before finishing the
		// activity.
		prog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.dialogLoading),false);
	}
	/**
	 * Loads the saved name and path rows into bgmList. It runs in onCreate, before onStart can
	 * start LoadBGM, so pre-selection always sees this data. An exception is only printed and can
	 * leave bgmList partly filled.
	 */
	private void checkSelectedBGMs()
	{
		QCL_SlideshowMusicListDatabaseManager database = new QCL_SlideshowMusicListDatabaseManager(this, "qhoto_db", null, 4);
		Cursor cursor = null;
		try {
			cursor = database.queryAll();
			if(cursor!=null)
				cursor.moveToFirst();

			bgmList.clear();
			if(cursor!=null) {
				for (int i = 0; i < cursor.getCount(); i++) {
					String n = cursor.getString(cursor.getColumnIndex("Name"));
					String p = cursor.getString(cursor.getColumnIndex("Path"));
					BGMBean bgm = new BGMBean(n, p);
					bgmList.add(bgm);
					cursor.moveToNext();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor!=null)
				cursor.close();
		}
		database.close();
	}

	@Override
    protected void onStart() {
        super.onStart();

		if(mPermissionChecker == null){
			mPermissionChecker = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
				@Override
				public void onPermissionsGranted() {
					if (mLoadStarted)
						return;
					mLoadStarted = true;
					new Thread(new LoadBGM()).start();
				}

				@Override
				public void onPermissionsDenied(ArrayList<Integer> requestCodes) {
					Toast.makeText(PickBGMActivity.this, PickBGMActivity.this.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
					if(prog!=null)
						prog.dismiss();
					PickBGMActivity.this.finish();
				}
			});
		}
		// The request code depends on whether the device runs Android 13 (Tiramisu) or later.
		mPermissionChecker.checkPermission( QCL_AndroidVersion.isTiramisuOrLatter()?230:200);


    }

	private void initUI() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(click);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(click);
		
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(new MyListViewClickListener());
	}
	
	class MyListViewClickListener implements AdapterView.OnItemClickListener{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				DebugLog.log("BGMAdapter onItemClick position: "+position);
				// The position indexes list directly, so the list order must match what the
				// adapter shows. The state is copied into the bean so that SaveBGM can read it and
				// getView can restore it when the row is recycled.
				BGMBean pair = list.get(position);
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.chk.toggle();
				pair.setSelect(holder.chk.isChecked());
			}
	}

	/**
	 * Runs on the LoadBGM worker thread. Column indexes 1 to 4 follow the order of mediaColumns,
	 * so that array and the getString/getInt indexes must change together.
	 */
	private void loadAllMusic() {
		String[] mediaColumns = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.DURATION };
		Cursor cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mediaColumns, null, null, null);
		if (null == cursor) {
			return;
		}
		if(cursor.getCount()>0) {
			cursor.moveToFirst();
			for (int n = 0; n < cursor.getCount(); n++) {
				String path = cursor.getString(1);
				String name = cursor.getString(2);
				int isMusic = cursor.getInt(3);
				int duration = cursor.getInt(4);
				// A track needs a nonzero IS_MUSIC and a positive duration, so an entry with
				// IS_MUSIC 1 and duration 0 is left out.
				if (isMusic != 0 && duration > 0) {
					BGMBean info = new BGMBean(name, path);
					DebugLog.log("BGM: "+info.toString());
					// Matching is by exact path, so a saved file that was moved is no longer
					// pre-selected.
					for(int i=0;i<bgmList.size();i++){
						if(info.getPath().equals(bgmList.get(i).getPath()))
							info.setSelect(true);
					}
					list.add(info);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
	}
	/**
	 * The message goes out only after loadAllMusic returns, so list is complete before any adapter
	 * reads it.
	 */
	private class LoadBGM implements Runnable{
		@Override
		public void run() {
			loadAllMusic();
			handBGM.sendEmptyMessage(0);
		}
	}
	/**
	 * This field is initialised while the activity is being constructed on the main thread, so the
	 * Handler delivers on the UI thread, where dismissing the dialog and setting the adapter must
	 * happen.
	 */
	private Handler handBGM = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			if(prog!=null)
				prog.dismiss();
			setListAdapter(bgmAdp);

		}
	};
	private class BGMAdapter extends BaseAdapter{
		@Override
		public int getCount() {				
			return list.size();
		}
		@Override
		public Object getItem(int position) {				
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {				
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			DebugLog.log("BGMAdapter position: "+position);
			if(list!=null&&(list==null||list.size()>position)) {
				BGMBean pair = list.get(position);
				if (convertView == null) {
					convertView = View.inflate(PickBGMActivity.this, R.layout.bgm_pick_sub, null);
					holder = new ViewHolder();
					holder.chk = (CheckBox) convertView.findViewById(R.id.chk);
					holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (pair != null) {
					holder.chk.setChecked(pair.isSelect());
					holder.txtName.setText(pair.getName());
				}
				return convertView;
			}
			return null;
		}
	}
	private class ClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == btnBack) {
				PickBGMActivity.this.finish();
				overridePendingTransition(R.anim.lr1, R.anim.lr2);
			}
			if (v == btnOk) {		
				// The dialog is dismissed in handSave once the save thread finishes.
				prog = ProgressDialog.show(PickBGMActivity.this, getString(R.string.app_name), getString(R.string.dialogSaving),false);
				new Thread(new SaveBGM()).start();
			}
		}
	}
	/**
	 * Reuses the back button handler so closing after a save gets the same finish and slide
	 * transition.
	 */
	private Handler handSave = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			if(prog!=null)
				prog.dismiss();
			btnBack.performClick();		
		}
	};
	private class SaveBGM implements Runnable{
		@Override
		public void run() {
			
			QCL_SlideshowMusicListDatabaseManager database = new QCL_SlideshowMusicListDatabaseManager(PickBGMActivity.this, "qhoto_db", null, 4);
			ContentValues cv = null;
			String name = "";
			String path = "";

			// The whole table is cleared before the selected entries are inserted again. A saved
			// path that did not show up in the MediaStore scan is therefore dropped on save.
			database.deleteAll();

			for(int i=0;i<list.size();i++){
				BGMBean pair = list.get(i);					
				if(pair.isSelect()){
					cv = new ContentValues();
					name = pair.getName();
					path = pair.getPath();
					cv.put("Name", name);
					cv.put("Path", path);
					database.insert(cv);
				}
			}
			
			database.close();
			handSave.sendEmptyMessage(0);
		}
	}
	static class ViewHolder {
		CheckBox chk;
		TextView txtName;
	}

	/**
	 * Also runs the back button handler, so the lr1/lr2 transition is applied.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		btnBack.performClick();
	}


	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		if(mPermissionChecker !=null) {
			mPermissionChecker.onPermissionsDenied(requestCode, perms);
		}
	}

	/**
	 * Routes the system result through EasyPermissions to the checker, which then calls the
	 * QBU_DynamicPermissionCallback set up in onStart.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(mPermissionChecker !=null) {
			EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mPermissionChecker);
		}else{
			DebugToast.show(this,"mPermissionChecker is null",Toast.LENGTH_SHORT);
		}
	}
}
