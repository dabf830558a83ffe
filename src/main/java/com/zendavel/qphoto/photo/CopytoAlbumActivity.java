/*
 * Lets the user pick an album on the photo server for a set of selected media entries, or just
 * hand an album id back to the caller. initMainFrameControl builds the list with a header row that
 * opens a new-album dialog, then starts a LoadFile thread. That thread acquires a session, fetches
 * the album list and posts to handlerAlbum, which rebuilds the adapter on the main thread and
 * hides the progress overlay. Tapping a row checks permission, then either returns the id or
 * confirms and runs CopyToCollectionAsyncTask. The selection and page mode are static, so they are
 * set through setSelectList and setPageMode before the screen opens; creating an album reruns the
 * load.
 */
package com.zendavel.qphoto.photo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttpapi.photostation.AddMediaToAlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.AlbumConfig;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.uicomponent.ItemBaseAdapter;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CopytoAlbumActivity extends BaseActivity {
	/**
	 * In COPY_PHOTO_FROM_NAS mode a tapped album receives the static selection; in any other mode
	 * the tap only returns the album id as SELECT_ALBUM_ID with RESULT_OK.
	 */
	public static final int COPY_PHOTO_FROM_NAS= 1;
	public static final int COPY_PHOTO_FROM_MOBILE = 2;

	/**
	 * Taken from the "server" intent extra and used for every session acquisition, the API object,
	 * the SSL check and the thumbnail key prefix.
	 */
	private QCL_Server SelServer =null;
	/**
	 * Stays -1 until a load returns at least one album, then holds that count.
	 */
	private int albumCount = -1;
	private int currentPage = 0;
	private AsyncTask<String, ?, ?> mCreateAlbumAsyncTask = null;
	private AsyncTask<String, ?, ?> mCopyToAlbumAsyncTask = null;
	protected Thread mProcessThread = null;
	private boolean needRefresh = true;
	private String sortItem = "";
	private String sortOrder = "";
	private int queryResult = 0;
	private QCL_Session session=null;
	/**
	 * One result controller is shared by the load thread and both tasks; cancelController wraps it
	 * and is re-pointed at it before each request, and LoadFile reads its cancel flag after
	 * fetching.
	 */
	private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
	private QtsHttpCancelController cancelController = new QtsHttpCancelController();

	/**
	 * Replaced by reference with the fetched list in LoadFile; clicks index this list, while the
	 * adapter shows its own copy made from the same list when the handler runs.
	 */
	private ArrayList<PhotoAlbumEntry> listAlbum = new ArrayList<PhotoAlbumEntry>();

	private ListView mListAlbum = null;
	private PhotoAlbumData ListAllAlbum = null;
	private PhotoStationAPI mPhotoStationAPI = null;
	private RelativeLayout progressLayoutAll = null;
	private RelativeLayout nofileLayoutAll = null;
	private AlbumAdapter mListAlbumAdapter = null;
	/**
	 * Static, so the mode and selection outlive a single instance and carry over to the next
	 * launch unless reset.
	 */
	private static int mPageMode = COPY_PHOTO_FROM_NAS;
	private static ArrayList<QCL_MediaEntry> mSelectItemList;
	/**
	 * Filled from the session in LoadFile before the list is posted, so rows can only be tapped
	 * once these hold the session's values.
	 */
	private boolean mIsAdmin = true;
	private String mUserId = "";

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		this.getSupportActionBar().setTitle(R.string.str_add_to_album);
		cancelController.setObject(mCommandResultController);
		Intent intent = getIntent();
		if(intent!=null){
			// SelServer stays null when there is no intent.
			SelServer = intent.getParcelableExtra("server");
		}

		initLayout();

		//init data.
		mProcessThread = new Thread(new LoadFile(true));
		// The thread does the network work; its result returns to the UI only through
		// handlerAlbum.
		mProcessThread.start();
		return true;
	}

	/**
	 * Reuses the one static list. A null argument leaves the selection empty and the mode
	 * unchanged; a non-null one copies the entries and forces COPY_PHOTO_FROM_NAS, so setPageMode
	 * must come after this call to pick another mode.
	 */
	public static void setSelectList(ArrayList selList){

		if(mSelectItemList == null){
			mSelectItemList = new ArrayList<QCL_MediaEntry>();
		}else{
			mSelectItemList.clear();
		}

		if(selList != null) {
			mSelectItemList.addAll(selList);
			mPageMode = COPY_PHOTO_FROM_NAS;
		}
	}

	public static void setPageMode(int mode){
		mPageMode = mode;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Finishes without setting a result.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* If the session manager is not initialised, close this screen. */
		if(QBW_SessionManager.getSingletonObject().isInited() == false) {
			// The caller sees a cancel when the session manager is not ready.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the create task keeps its onPostExecute from starting a reload after the
		// screen is gone.
		if(mCreateAlbumAsyncTask != null && !mCreateAlbumAsyncTask.isCancelled()){
			mCreateAlbumAsyncTask.cancel(true);
		}

		if(handlerAlbum != null){
			// Drops a pending load message so handleMessage does not touch the views of a
			// destroyed screen.
			handlerAlbum.removeCallbacksAndMessages(null);
		}

		// The static selection is emptied and released here, so the next launch needs
		// setSelectList again.
		mSelectItemList.clear();
		mSelectItemList = null;
	}

	private void initLayout(){
		this.currentPage = 0;

		mListAlbum=(ListView)findViewById(R.id.listAlbum);
		mListAlbum.setOnItemClickListener(new AlbumItemClickListener());

		// The header becomes list position 0, which is why clicks map album rows to position - 1.
		View headerItem = View.inflate(this,R.layout.copy_album_header_item, null);
		headerItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				createCollectionDialog();
			}
		});
		mListAlbum.addHeaderView(headerItem);

		this.progressLayoutAll = (RelativeLayout)findViewById(R.id.progLayoutAll);
		// Empty listeners make both overlays consume taps, so rows beneath them cannot be clicked
		// while they show.
		this.progressLayoutAll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
			}
		});
		this.nofileLayoutAll = (RelativeLayout) this.findViewById(R.id.noFileLayoutAll);
		this.nofileLayoutAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			}
		});
		// The overlay stays up until handlerAlbum hides it after the first load.
		if(this.progressLayoutAll != null)
			this.progressLayoutAll.setVisibility(View.VISIBLE);
	}

	/**
	 * A true result stops the selection with a no-permission toast. It is true for an empty id,
	 * for the ids "-2" and "-3", or when checkProtection returns false (a protected album of
	 * another user, as PSAuthorityHelper.checkAlbumProtection has it).
	 */
	private boolean checkAlbumPermission(PhotoAlbumEntry entry){
		// For example, an id of "5" whose protection status is "0" passes every test, so the
		// method returns false and the tap proceeds.
		String photoAlbumId = entry.getPhotoAlbumId();
		if(photoAlbumId.isEmpty()
				|| photoAlbumId.equals("-2")
				|| photoAlbumId.equals("-3")
				|| !checkProtection(entry)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Status "0" means unprotected. Any other status is allowed for an admin or for the album
	 * owner: status "1", not admin, user id u1 and owner u2 gives false. A status that is not an
	 * integer makes parseInt throw NumberFormatException.
	 */
	private boolean checkProtection(PhotoAlbumEntry entry){
		int protectionStatus = Integer.parseInt(entry.getProtectionStatus());
		if(protectionStatus == 0) return true;

		String albumSuperOwner = entry.getmOwner();
		if(!mIsAdmin && !mUserId.equals(albumSuperOwner)){
			return false;
		}else{
			return true;
		}
	}

	class AlbumItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			final PhotoAlbumEntry entry=listAlbum.get(position-1); // position is shifted by the list header

			if(checkAlbumPermission(entry)){
				Toast.makeText(CopytoAlbumActivity.this, R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
			}else {
				// Album-picker mode: the id goes back to the caller and no copy is made.
				if(mPageMode != COPY_PHOTO_FROM_NAS){
					String albumId = "";
					if(entry != null) albumId = entry.getPhotoAlbumId();
					Intent intent = new Intent();
					intent.putExtra("SELECT_ALBUM_ID", albumId);
					setResult(RESULT_OK, intent);
					finish();
					return;
				}

				createCopyAlbumDialog(entry);
			}
		}
	}

	/**
	 * The message shows the selection size and album title; confirming starts the copy for that
	 * album's id. Any exception while building the dialog is printed and no dialog appears.
	 */
	public void createCopyAlbumDialog(final PhotoAlbumEntry targetAlbum) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.copy_to_album_menu);
			builder.setMessage(String.format(getResources().getString(R.string.copy_files_to_album), mSelectItemList.size(), targetAlbum.getAlbumTitle()));

			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String albumId = targetAlbum.getPhotoAlbumId();
							copyItemToCollection(albumId);
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prompts for a name and creates the album on confirm; the confirm button stays disabled while
	 * the field is empty.
	 */
	public void createCollectionDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final EditText editText = new EditText(this);
		editText.setHint(R.string.album_name);

		builder.setView(editText);
		builder.setTitle(R.string.new_album);

		builder.setPositiveButton(R.string.confirm,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String collectionName = editText.getText().toString();
					createNewCollection(collectionName);
				}
		});

		builder.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		// getButton only returns the button after show(), so this lookup has to follow
		// dialog.show().
		final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if(editText.getText().toString().equals(""))
			positiveButton.setEnabled(false);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only a fully empty string disables confirm; a name of spaces is accepted.
				if (s.toString().equals("")) {
					positiveButton.setEnabled(false);
				} else {
					positiveButton.setEnabled(true);
				}
			}
		});
	}

	public void createNewCollection(String albumName){
		// Each call makes a new task; the field keeps only the latest, which onDestroy cancels.
		mCreateAlbumAsyncTask = new CreateCollectionAsyncTask();
		mCreateAlbumAsyncTask.execute(albumName);
	}

	public void copyItemToCollection(String albumId){
		mCopyToAlbumAsyncTask = new CopyToCollectionAsyncTask();
		mCopyToAlbumAsyncTask.execute(albumId);
	}

	/**
	 * Creates an album, then reloads the list so the new album appears.
	 */
	private class CreateCollectionAsyncTask extends AsyncTask<String, Void, Boolean>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			CopytoAlbumActivity.this.showProgressLayout(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String albumName = params[0];
			CopytoAlbumActivity.this.session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
			PhotoAlbumData ListMyPhotoAlbum = new PhotoAlbumData();
			AlbumConfig config = new AlbumConfig();
			cancelController.setObject(mCommandResultController);

			config.setAlbumName(albumName);

			try {
				// An invalid-parameter exception is only printed, and the server result is not
				// read.
				mPhotoStationAPI.createAlbum(ListMyPhotoAlbum, config, cancelController);
			} catch (QtsHttpParameterInvalidException e) {
				e.printStackTrace();
			}

			// The result is true on every path, so onPostExecute always reloads.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// The overlay stays visible; handlerAlbum hides it when the reload posts.
				startLoadData(true);
			}else{
				CopytoAlbumActivity.this.showProgressLayout(false);
			}
		}
	}

	/**
	 * Sends the static selection to one album, photos and videos in separate requests, and closes
	 * the screen on success.
	 */
	private class CopyToCollectionAsyncTask extends AsyncTask<String, Void, Boolean>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			CopytoAlbumActivity.this.showProgressLayout(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String albumId = params[0];
			CopytoAlbumActivity.this.session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
			PhotoListData ListPhotoData= new PhotoListData();
			AddMediaToAlbumConfig config = new AddMediaToAlbumConfig();
			config.setAlbumId(albumId);

			// Entries are sorted by media type: 3 photos, 1 video and 1 of another type give a
			// photo list of 3 and a video list of 1; the other entry is skipped.
			for(int index=0; index < mSelectItemList.size(); index++){
				QCL_MediaEntry entry = mSelectItemList.get(index);
				if("photo".equals(entry.getMediaType())){
					config.getPhotoList().add(Utils.convertEntryToData(entry));
				}else if("video".equals(entry.getMediaType())){
					config.getVideoList().add(Utils.convertEntryToData(entry));
				}
			}

			// The shared controller is reset and re-attached just before the add requests.
			mCommandResultController.reset();
			cancelController.setObject(mCommandResultController);

			// added starts true and is ANDed with each request's result, where only 0 counts as
			// success. A request with an empty list is skipped, so a selection with no photos or
			// videos returns true and closes the screen without a call.
			boolean added = true;
			if(config.getPhotoList().size()>0) {
				added &= mPhotoStationAPI.addPhotosToAlbum(ListPhotoData, config, SystemConfig.NOW_SELECT_POLICY, cancelController) == 0;
			}

			if(config.getVideoList().size()>0) {
				added &= mPhotoStationAPI.addVideosToAlbum(ListPhotoData, config, SystemConfig.NOW_SELECT_POLICY, cancelController) == 0;
			}

			// The screen finishes once both requests return, unless one of them failed: then it
			// stays with the progress hidden.
			return added;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// Closes without setting a result.
				finish();
			}else{
				CopytoAlbumActivity.this.showProgressLayout(false);
			}
		}
	}

	/**
	 * Background load of the album list; the handler is its only route back to the UI.
	 */
	private class LoadFile implements Runnable {
		public boolean newData;

		public LoadFile(boolean newData) {
			this.newData = newData;
		}

		@Override
		public void run() {
			// The session is acquired on this thread; the tasks later replace the field with their
			// own acquisitions.
			session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
			// The API object is built once and reused by both tasks.
			if(mPhotoStationAPI == null)
				mPhotoStationAPI = new PhotoStationAPI(CopytoAlbumActivity.this, SelServer);

			// Both values feed checkProtection when a row is tapped.
			mIsAdmin = session.isAdmin();
			mUserId = session.getServerUserID();

			// The container is reused across reloads and emptied first.
			if(ListAllAlbum == null) {
				ListAllAlbum = new PhotoAlbumData();
			}else{
				ListAllAlbum.clear();
			}

			cancelController.setObject(mCommandResultController);
			mPhotoStationAPI.getAlbumListXML(ListAllAlbum, "0", 1, 10000, false, false, cancelController);

			// A cancelled fetch returns before posting, so the list is not rebuilt and the overlay
			// stays visible.
			if(mCommandResultController.isCancelled())	return;

			// An empty result leaves listAlbum and albumCount unchanged, so the rows from the
			// previous load are shown again.
			if(ListAllAlbum.getAlbumList().size() > 0) {
				listAlbum = ListAllAlbum.getAlbumList();
				albumCount = ListAllAlbum.getAlbumList().size();
			}
			needRefresh = true;
			// Views may only be changed on the main thread, so the result goes through the
			// handler.
			handlerAlbum.sendEmptyMessage(0);
		}
	}

	/**
	 * Created with the activity, so its messages run on the UI thread; each one rebuilds the rows
	 * and hides both overlays.
	 */
	private Handler handlerAlbum = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (listAlbum != null) {
				mListAlbum.setVisibility(View.VISIBLE);
				showAllAlbums();
				if (nofileLayoutAll != null) {
					nofileLayoutAll.setVisibility(View.INVISIBLE);
				}
			}

			showProgressLayout(false);
		}
	};

	/**
	 * Runs a new load thread; the create task uses it to refresh after adding an album.
	 */
	protected void startLoadData(boolean isRefresh) {
		mProcessThread = new Thread(new LoadFile(isRefresh));
		mProcessThread.start();
	}

	protected void showProgressLayout(boolean isShow){
		if(progressLayoutAll != null) {
			if (isShow == true) {
				progressLayoutAll.setVisibility(View.VISIBLE);
			} else {
				progressLayoutAll.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Shows the empty-state overlay with the no-albums text.
	 */
	protected void showNoFileMode(){
		if(nofileLayoutAll != null)
			nofileLayoutAll.setVisibility(View.VISIBLE);
		TextView noFileText = (TextView)this.findViewById(R.id.NoSuchTypeofFileTextView);
		noFileText.setText(R.string.noAll);

	}

	/**
	 * A fresh adapter is built on every load; it copies listAlbum at this moment.
	 */
	private void showAllAlbums() {
		mListAlbumAdapter = new AlbumAdapter(listAlbum);
		mListAlbum.setAdapter(mListAlbumAdapter);
	}

	/**
	 * Binds album rows from its own copy of the list made at construction.
	 */
	private class AlbumAdapter extends ItemBaseAdapter
	{
		private ArrayList<PhotoAlbumEntry> subList=null;
		private int lineNum = -1;

		public AlbumAdapter(ArrayList<PhotoAlbumEntry> AlbumListEntrys) {
			subList = new ArrayList<PhotoAlbumEntry>();
			subList.addAll(AlbumListEntrys);
		}

		@Override
		public int getCount() {
			return subList.size();
		}

		@Override
		public Object getItem(int position) {
			return subList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A position past the copy's end returns null instead of a row.
			if(subList==null || subList.size() <= position) return null;

			PhotoAlbumEntry PhotoAlbumEntry = subList.get(position);
			// New rows are inflated and their views cached in a ViewHolder tag; recycled rows
			// reuse the cached views.
			if(convertView==null)
			{
				convertView = View.inflate(CopytoAlbumActivity.this, R.layout.copy_list_adapter, null);
				holder = new ViewHolder();
				holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
				holder.imgPhotoBk = (ImageView) convertView.findViewById(R.id.imgPhotoBk);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtCollectionTitle);
				holder.txtCount = (TextView) convertView.findViewById(R.id.txtCollectionCount);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtTitle.setSelected(true);

			if(PhotoAlbumEntry != null)
			{
				holder.txtTitle.setText(PhotoAlbumEntry.getAlbumTitle());
				String photoCount = "";
				String videoCount = "";
				String countStr = "";
				// For photo count "12" and video count "3" the line reads "12 <photos> , 3
				// <videos>". On a device where isTASDevice is true the video part is left out, and
				// an empty count omits its part.
				if(!PhotoAlbumEntry.getPhotoCount().isEmpty()) photoCount = PhotoAlbumEntry.getPhotoCount()+" "+getString(R.string.str_photos);
				if(!PhotoAlbumEntry.getVideoCount().isEmpty() && !QCL_BoxServerUtil.isTASDevice()) videoCount = PhotoAlbumEntry.getVideoCount()+" "+getString(R.string.str_videos);

				if(!photoCount.isEmpty()) {
					if (!videoCount.isEmpty()) { // photo and video
						countStr = photoCount + " , " + videoCount;
					}else{
						countStr = photoCount;
					}
				} else {
					if (!videoCount.isEmpty()) { // only video
						countStr = videoCount;
					}
				}

				holder.txtCount.setText(countStr);

				// An album with no cover shows the grid icon; otherwise the cover loads with the
				// list icon as its default.
				if(PhotoAlbumEntry.getAlbumCover().equals("")) {
					holder.imgPhoto.setImageResource(R.drawable.ic_album_grid);
				} else {
					imageLoaderSet(PhotoAlbumEntry.getAlbumCover(), holder.imgPhoto, null, R.drawable.ic_album_list, PhotoAlbumEntry.getCoverType(), false, PhotoAlbumEntry.getAlbumTitle(), PhotoAlbumEntry.getDateModified());
				}

			}
			return convertView;
		}

	}

	static class ViewHolder {
		ImageView imgPhoto = null;
		ImageView imgPhotoBk = null;
		TextView txtTitle= null;
		TextView txtCount= null;
	}

	/**
	 * Builds the thumbnail URL and a key string for one cover and hands both to PhotoDisplayUtil.
	 * It returns early when the session host is empty. Both strings are filled only when
	 * validNASFWversion accepts "4.0.0" against the session's firmware; otherwise empty strings
	 * are passed on.
	 */
	private void imageLoaderSet(String photoId,
								ImageView imgPhotoMin,
								final ProgressBar progressBar,
								int defaultImage,
								String mediaType,
								boolean useHighQualityPhoto,
								String albumTitle,
								String modifiedDate){

		if(session.getServerHost().isEmpty())
			return;

		String thumbUri = "";
		String fileName = "";
		boolean isSsl = false;
		// The SSL value "1" switches the URL scheme to https.
		if(SelServer.getSSL().equals("1")){
			isSsl = true;
		}

		try {
			String schemes = "http";
			if(isSsl){
				schemes = "https";
			}

			// The title goes into the key string URL-encoded and then through replaceBlank. UTF-8
			// is a charset every Java platform provides, so the catch below does not run for this
			// call.
			String mAlbumTitle = URLEncoder.encode(albumTitle,"UTF-8");
			mAlbumTitle = Utils.replaceBlank(mAlbumTitle);
			String from = "0";
			if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
				if (mediaType.equals("video")) {
					// Large or xlarge screens, or LOAD_HIGH_QUALITY_DRAWABLE, request s=1; other
					// devices request s=2. The key records the same value.
					if (Constants.SCREEN_SIZE.equals("large") || Constants.SCREEN_SIZE.equals("xlarge") || Constants.LOAD_HIGH_QUALITY_DRAWABLE) {
						thumbUri = String.format(schemes + "://%s:%s/photo/api/thumb.php?s=1&m=display&t=video&f=%s&sid=%s&from=gphone&h=" + from,
								session.getServerHost(),
								session.getPortInt(),
								photoId,
								session.getSid());

						// The key string is the server's unique id followed by v for video, p for
						// a forced high-quality photo or a for other photos, then the cover id, s
						// and t values, encoded title and modified date.
						fileName = String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s", SelServer.getUniqueID(), photoId, 1, 1, mAlbumTitle, modifiedDate);
					} else {
						thumbUri = String.format(schemes+"://%s:%s/photo/api/thumb.php?s=2&m=display&t=video&f=%s&sid=%s&from=gphone&h=" + from,
								session.getServerHost(),
								session.getPortInt(),
								photoId,
								session.getSid());

						fileName = String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s", SelServer.getUniqueID(), photoId, 2, 1, mAlbumTitle, modifiedDate);
					}
				}else {
					// useHighQualityPhoto selects s=1 whatever the screen; the adapter always
					// passes false.
					if(useHighQualityPhoto){
						thumbUri = String.format(schemes+"://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=" + from,
								session.getServerHost(),
								session.getPortInt(),
								photoId,
								session.getSid());
						fileName = String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s", SelServer.getUniqueID(), photoId, 1, 1, mAlbumTitle, modifiedDate);
					}else if(Constants.SCREEN_SIZE.equals("large") || Constants.SCREEN_SIZE.equals("xlarge") || Constants.LOAD_HIGH_QUALITY_DRAWABLE){
						thumbUri = String.format(schemes+"://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=" + from,
								session.getServerHost(),
								session.getPortInt(),
								photoId,
								session.getSid());
						fileName = String.format("%sa&f=%s&s=%d&t=%d&n=%s&mt=%s", SelServer.getUniqueID(), photoId, 1, 1, mAlbumTitle, modifiedDate);
					}else {
						thumbUri = String.format(schemes+"://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=" + from,
								session.getServerHost(),
								session.getPortInt(),
								photoId,
								session.getSid());
						fileName = String.format("%sa&f=%s&s=%d&t=%d&n=%s&mt=%s", SelServer.getUniqueID(), photoId, 2, 1, mAlbumTitle, modifiedDate);
					}
				}
			}
			// Both callbacks return false, so Glide still performs its own result handling, and
			// they only hide the progress bar. The adapter passes a null bar, which the checks
			// allow.
			RequestListener listener = new RequestListener<Bitmap>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					return false;
				}

				@Override
				public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					return false;
				}
			};

			PhotoDisplayUtil.getInstance().displayImage(session, thumbUri, fileName, QphotoDefaultImageOptions.Type.ALBUM, imgPhotoMin, progressBar, defaultImage, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.copy_album_activity;
	}

	@Override
	protected boolean processBackPressed() {
		return false;
	}

}
