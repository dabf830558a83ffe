/*
 * Shows a server's photo and video listing as a grid or a list, loaded page by page. A background
 * LoadFile thread queries one page at a time and posts the merge into allList to the main thread.
 * The handler or handlerUpdateUI then redraws from allList, and the adapters' getView calls start
 * the next page when a set position is bound. A long press or the multi-select item opens an
 * ActionMode whose callback turns on selection; the selected entries then feed download, delete,
 * clean, recover, copy, share and map actions. Delete, clean and recover run as Runnables on the
 * shared worker field and end in handDel or handlerRefresh, which reload from the first page.
 */
package com.zendavel.qphoto.fragment.gridlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.boxremotesercer.BoxServerHelper;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.common.structobject.MediaEntry;
import com.zendavel.common.ui.OnItemSingleClickListener;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.UILApplication;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.BaseFragment;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.medialist.NasStreamContentHandler;
import com.zendavel.qphoto.multizone.MultiZoneManager;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.photo.CopytoAlbumActivity;
import com.zendavel.qphoto.photo.MainPhotosActivity;
import com.zendavel.qphoto.photo.PhotoUrlGenerater;
import com.zendavel.qphoto.photo.QphotoDefaultImageOptions;
import com.zendavel.qphoto.photo.SelectSharedPhotosActivity;
import com.zendavel.qphoto.photoplay.PhotoDetailActivity;
import com.zendavel.qphoto.search.ConditionSearchFragment;
import com.zendavel.qphoto.service.DownloadService;
import com.zendavel.qphoto.transferstatus.DownloadCenter;
import com.zendavel.qphoto.uicomponent.ItemGridAdapter;
import com.zendavel.qphoto.uicomponent.ItemListAdapter;
import com.zendavel.qphoto.uicomponent.OnFileTypeListener;
import com.zendavel.qphoto.uicomponent.OnSortItemListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * ValidFragment lint flags fragments with non-default constructors. When the system recreates this
 * fragment through the empty constructor, the display, menu, album and keyword settings fall back
 * to the field defaults.
 */
@SuppressLint("ValidFragment")
public class GridListFragment extends BaseFragment {

	private static final int DIALOG_DELETE_ITEM = 1;
	private static final int DIALOG_DELETE_EMPTY = 2;

	private ChromeCastManager mCastManager;
	private MediaCastListenerImpl mMediaCastListenerImpl;
	/**
	 * 0 while browsing and 1 while the ActionMode is open. The getView methods read it to show
	 * checkboxes and tints, and the click handlers read it to choose between playing and toggling
	 * selection.
	 */
	protected int mModeAction;
	private MenuItem mediaRouteMenuItem;

	/**
	 * Raw result of the last page query. It stays null until the first LoadFile run, and
	 * onViewCreated uses that null to choose between a fresh load and redrawing data it already
	 * holds.
	 */
	private PhotoListData ListAllData = null;
	/**
	 * All entries loaded so far across pages, in server order; adapter positions index into it.
	 * LoadFile's posted merge and onResume add to it on the main thread.
	 */
	private ArrayList<MediaEntry> allList = new ArrayList<MediaEntry>();

	/**
	 * Starts as the no-op sDummyCallbacks so calls before onAttach do nothing; onDestroy sets it
	 * to null, which handlerRefresh checks before acting.
	 */
	private ViewPageFragmentCallback mCallbacks = sDummyCallbacks;

	private Session session = null;
	private PhotoStationAPI mPhotoStationAPI = null;

	private PhotoAdapter mGridAdapter;
	private PhotoListAdapter mListAdapter = null;
	private GridView mGridView;
	private ListView mListView;
	/**
	 * The counts come from the first page's query; -1 means nothing has been loaded yet.
	 * showPhotos and onResume clamp the photo and video counts to 0 before building the summary
	 * text, and getView compares allCount with the adapter size to decide whether more pages
	 * remain.
	 */
	private int folderCount = -1;
	private int photoCount = -1;
	private int videoCount = -1;
	private int allCount = -1;

	/**
	 * The single worker used for loading, delete, clean and recover. Each new load interrupts the
	 * previous thread, and onDestroy interrupts it and drops the reference.
	 */
	private Thread mProcessThread = null;

	/**
	 * Read from SYSTEMSETTING_INFO on each load and handed to MediaPlayerManager together with the
	 * list when an item is played.
	 */
	private String sortItem = "";
	private String sortOrder = "";

	/**
	 * Cell image width in pixels; 130 until calcGridViewColumnWidth derives it from the fragment
	 * width and GRID_NUMBER.
	 */
	private int gridSize = 130;
	/**
	 * Last page requested, 1-based once a load has run. LoadFile increments it before querying and
	 * decrements it on cancel; handlerUpdateUI decrements it after a failed query so the same page
	 * is asked for again. Both adapters also use it to place their next-page trigger.
	 */
	private int currentPage = 0;
	/**
	 * Return code of the last server call. showPhotos treats 0 as success, which gives the
	 * no-files text, and any other value as a load error.
	 */
	private int queryResult = 0;

	protected ImageLoader imageLoader = null;
	/**
	 * When false, LoadFile skips the query and only redraws. DeleteFile clears it at start and
	 * sets it again once it handles a selected entry, and LoadFile always sets it back to true
	 * when it finishes.
	 */
	private boolean needRefresh = true;
	/**
	 * Set by deletePrepare and cleared by backtoRoot, handDel and the cancel buttons of the
	 * confirmation dialogs.
	 */
	private boolean isDeleteMode = false;

	/**
	 * 0 shows the GridView and 1 the ListView; it picks which adapter showPhotos builds, which one
	 * the selection code updates and which scroll listener records positions.
	 */
	private int displayMode = 0;
	/**
	 * 0 loads photos, 1 loads videos, and any other value loads both. It also decides how allCount
	 * and the summary text are built.
	 */
	private int fileType = Constants.DISPLAY_FILETYPE;

	private GridViewOnScrollEvent gridViewlistener =new GridViewOnScrollEvent();
	private ListViewOnScrollEvent listViewlistener = new ListViewOnScrollEvent();

	/**
	 * First visible position reported by the active view's scroll listener. It is restored with
	 * setSelection when the display mode or grid size changes, and overwritten from
	 * CURRNETDISPLAYIDX in onResume.
	 */
	private int firstImageIdx = 0;
	/**
	 * Chooses which server query LoadFile runs and which removal call DeleteFile makes; 9 is the
	 * value that loads the trash list and gets the trash menus.
	 */
	private int menuType = 0;
	/**
	 * Empty outside an album. The ids -2 and -3 get the recently menu and skip the permission
	 * check; any other value is treated as an album that checkAlbumPermission guards.
	 */
	private String albumId = "";
	private String nameId = "";
	private String albumName = "";
	private int albumProtection=0;
	private String albumOwner="";
	private String keyWord = "";
	/**
	 * Filled from the session in LoadFile and read by checkProtection; until the first load
	 * finishes, isAdmin stays true and userId empty.
	 */
	private boolean isAdmin = true;
	private String userId = "";

	private OnGridModeSortItemListener mGridModeSortItemListener = new OnGridModeSortItemListener();
	private OnGridModeFileTypeListener mGridModeFileTypeListener = new OnGridModeFileTypeListener();
	/**
	 * Rebuilt from allList's selection flags on every action-mode item click. The loading dialog
	 * also uses its size as the denominator of the progress text.
	 */
	protected ArrayList<MediaEntry> mSelectedList = new ArrayList<MediaEntry>();
	/**
	 * Set when add-photo or upload starts, so onResume reloads the album on return; every onResume
	 * clears it.
	 */
	private boolean hasUploadeFile = false;
	private ProgressDialog loadingDialog = null;

	/**
	 * Runs PrepareDownloadList for the selected entries; starting a new download interrupts the
	 * previous thread.
	 */
	private Thread mDownloadThread = null;
	private PrepareDownloadList prepareDownload = null;

	private ActionMode mActionMode = null;
	private SelectAllThread selectAllThread;

	/**
	 * The adapters receive this handler through setActionModeHandler, and onDestroyActionMode
	 * sends it what 5. What 0 adds one to mSelectItemCount for arg1 1 and subtracts one for arg1
	 * 2; what 4 sets the count to arg1; what 5 clears all selection and leaves selection mode.
	 * After any message it retitles the action mode and redraws the adapter for the current
	 * display mode.
	 */
	public Handler mChangeActionModeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if(msg.arg1 == 1) {
						mSelectItemCount++;
					} else if(msg.arg1 == 2) {
						mSelectItemCount--;
					}
					break;
					
				case 4:
					mSelectItemCount = msg.arg1;
					break;
					
				// Leaving selection: the entry flags are cleared on a SelectAllThread and both
				// adapters return to mode 0, so the redraw below hides the checkboxes.
				case 5:
					selectAll(false);
					mModeAction = 0;
					if (null != mListAdapter) {
						mListAdapter.setActionMode(0);
					}
					if (null != mGridAdapter) {
						mGridAdapter.setActionMode(0);
					}
					break;
			}
			
			// The title needs both an attached fragment, for resources, and an open action mode;
			// the count is still kept when either is missing.
			if (isAdded() && null != mActionMode) {
				String textSelected = mActivity.getResources().getString(R.string.str_item_selected);
				mActionMode.setTitle(mSelectItemCount + " " + textSelected);
			}
			
			if (displayMode == 1) {
				DebugLog.log("++ displayMode == Constants.DISPLAY_LISTVIEW mListAdapter.notifyDataSetChanged");

				if (null != mListAdapter) {
					mListAdapter.notifyDataSetChanged();
				}
			} else {
				DebugLog.log("++ displayMode != Constants.DISPLAY_LISTVIEW mGridAdapter.notifyDataSetChanged");

				if (null != mGridAdapter) {
					mGridAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	// Shows, updates and dismisses the loading dialog.
	private Handler handlerLoading = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// -1 opens a dialog that cannot be cancelled by the user, creating it on first
				// use; it stays up until -2 arrives.
				case -1:
					if (loadingDialog == null) {
						loadingDialog = new ProgressDialog(getActivity());
					}
					if (loadingDialog != null) {
						if (isAdded()) {
							String info = getString(R.string.dialogLoading);
							loadingDialog.setMessage(info);
						}
						loadingDialog.setCancelable(false);
						loadingDialog.setCanceledOnTouchOutside(false);
						loadingDialog.show();
					}
					break;

				// Dropping the reference lets the next -1 build a new dialog from the current
				// getActivity().
				case -2:
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog = null;
					break;

				default:
					// Any other value is the index of the file being processed, shown as progress
					// out of mSelectedList.size(). For example, what 3 with 10 selected entries
					// shows the loading text followed by "( 3 / 10 )". Values below 0 or above the
					// size leave the message unchanged.
					int nowFileIdx = msg.what;

					if (isAdded() && nowFileIdx <= mSelectedList.size() && nowFileIdx >= 0) {
						String info = getString(R.string.dialogLoading) + "( " + nowFileIdx + " / " + mSelectedList.size() + " )";
						loadingDialog.setMessage(info);
					}
					break;
			}
		}
	};

	/**
	 * Last step of clean and recover, and the second step after delete: it tells the activity the
	 * operation ended and reloads from page 1. It does nothing once onDestroy has cleared
	 * mCallbacks.
	 */
	private Handler handlerRefresh = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mCallbacks == null) {
				return;
			}
			mCallbacks.onDeleteComplete();
			refresh(true);
		}
	};

	/**
	 * End of DeleteFile: leaves delete mode, notifies the activity and hands over to
	 * handlerRefresh for the reload.
	 */
	private Handler handDel = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			isDeleteMode = false;
			mCallbacks.onDeleteComplete();
			handlerRefresh.sendEmptyMessage(0);
		}
	};

	/**
	 * Runs after a first-page load. It recomputes the column width from the root view's current
	 * width, rebuilds the adapters through showPhotos, signals data complete, and then sets menu
	 * state and title. The page merge that LoadFile posts to this same handler sits earlier in the
	 * queue, so allList is already filled when this runs.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			mFragmentWidth = mRootView.getWidth();
			gridSize = calcGridViewColumnWidth(Constants.GRID_NUMBER);
			
			showPhotos();

			if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
				mCallbacks.onDataComplete();
				handlerDynamicUIComponetContorller.sendEmptyMessage(-1);
			}

			// With the drawer open, the options menu is switched off and the CommonResource
			// refresh and menu-change flags are cleared.
			if (!CommonResource.isDrawerOpen) {
				switchOptionMenuStatus(true);
				DebugLog.log(">>>>>>>> Handler handler>>> switchOptionMenuStatus:true");
			} else {
				switchOptionMenuStatus(false);
				DebugLog.log(">>>>>>>> Handler handler>>> switchOptionMenuStatus:false");
				CommonResource.REFRESHING_STATUS = false;
				CommonResource.CHANGE_MENU_EVENT = false;
			}

			// The title and file-select header change only while the mini player is not
			// fullscreen. In action mode, the header choice depends on ErrorCode.validNASFWversion
			// against 4.1.0, on being in an album and on whether this fragment carries the
			// codition_search_child tag; otherwise the full header is shown.
			if (getActivity() != null && getActivity() instanceof MainPhotosActivity &&
					((MainPhotosActivity)getActivity()).miniPlayerDisplayMode() != MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN) {
				if (Constants.IN_ACTION_MODE == 1) {
					if (ErrorCode.validNASFWversion("4.1.0", mCurrentServer.getFWversion())) {
						if (!albumId.isEmpty()) {
							if (getTag().equals("codition_search_child")) {
								showFileSelectDlg(false);
							} else {
								showFileSelectDlg(true);
							}
						} else {
							showFileSelectDlg(false);
						}
					} else {
						showFileSelectDlg(false);
					}

				} else {
					showFileSelectDlg(true);
				}
			}
		}
	};

	/**
	 * Runs after a later page load. It hands the grown allList to whichever adapters exist instead
	 * of building new ones. A failed query (queryResult not 0) rolls currentPage back first, so
	 * the next trigger requests the same page again.
	 */
	private Handler handlerUpdateUI = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			handlerDynamicUIComponetContorller.sendEmptyMessage(-1);

			if (queryResult != 0) {
				currentPage--;
			}

			if (mGridAdapter != null) {
				mGridAdapter.addList(allList);
				mGridAdapter.setGridSize(gridSize);
				mGridAdapter.notifyDataSetChanged();
			}

			if (mListAdapter != null) {
				mListAdapter.addList(allList);
				mListAdapter.notifyDataSetChanged();
			}

			if (!CommonResource.isDrawerOpen) {
				switchOptionMenuStatus(true);
				DebugLog.log(">>>>>>>> Handler handler>>> switchOptionMenuStatus:true");
			} else {
				switchOptionMenuStatus(false);
				DebugLog.log(">>>>>>>> Handler handler>>> switchOptionMenuStatus:false");
				CommonResource.REFRESHING_STATUS = false;
				CommonResource.CHANGE_MENU_EVENT = false;
			}

			// Same title logic as in handler, but without the firmware check.
			if (getActivity() != null && getActivity() instanceof MainPhotosActivity && ((MainPhotosActivity)getActivity()).miniPlayerDisplayMode() != MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN) {
				if (Constants.IN_ACTION_MODE == 1) {
					if (!albumId.isEmpty()) {
						if (getTag().equals("codition_search_child")) {
							showFileSelectDlg(false);
						} else {
							showFileSelectDlg(true);
						}
					} else {
						showFileSelectDlg(false);
					}
				} else {
					showFileSelectDlg(true);
				}
			}
		}
	};

	/**
	 * Used when the system recreates the fragment; every setting keeps its field default, so
	 * albumId is empty and menuType is 0.
	 */
	public GridListFragment() {

	}
	/**
	 * display and type become displayMode and fileType, menu selects the query, id, name and
	 * nameId describe the album, and input is the search keyword, with null kept as empty.
	 * protection and owner feed checkProtection.
	 */
	@SuppressLint("ValidFragment")
	public GridListFragment(int display, int type, int menu, String id,String name, String nameId, String input,int protection, String owner) {
		displayMode = display;
		fileType = type;
		menuType = menu;
		albumId = id;
		this.nameId = nameId;
		albumName = name;
		albumOwner=owner;
		if (input != null)
			keyWord = input;
		albumProtection=protection;
	}


	/**
	 * Stops any running SelectAllThread and waits for it with join before starting another, so two
	 * threads never write the selection flags at the same time. The join blocks the calling thread
	 * until the old one ends.
	 */
	private void selectAll(boolean isSelectAll) {
		if(selectAllThread!=null) {
			selectAllThread.interrupt();
			try {
				selectAllThread.join();
			} catch (Exception e) {
				DebugLog.log("[Dev]---selectAll:"+getClass().getSimpleName()+" can't join selectAllThread back");
				e.printStackTrace();
			}
		}
		selectAllThread = new SelectAllThread(isSelectAll);
		selectAllThread.start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Rebuilds the menu from scratch on each call, and only while the mini player is not
	 * fullscreen. Cast and multizone items come first when they are available. For menuType 9, the
	 * trash menu is added outside action mode. Otherwise, IN_ACTION_MODE 0 picks the face menu for
	 * SELECTMENU_TYPE 6, or else the grid, recently (-2/-3), smart-album (menu item 5) or album
	 * menu by albumId. IN_ACTION_MODE 1 picks the timeline menus for menu items 5 and 4, or else
	 * the search menu, whose search item is then removed.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getActivity() != null && getActivity() instanceof MainPhotosActivity && 
				((MainPhotosActivity)getActivity()).miniPlayerDisplayMode() != MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN) {
			MenuInflater inflater = getActivity().getMenuInflater();
			menu.clear();
			
			if (MediaPlayerManager.getInstance().canShowChromeCastIcon() && null != mCastManager) {
				inflater.inflate(R.menu.chrome_cast_menu, menu);
				mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
			}

			if (MultiZoneManager.getInstance().isCanShowDeviceOutputMenu()) {
				inflater.inflate(R.menu.action_menu_multizone_item, menu);
	
				MenuItem tItem = menu.findItem(R.id.action_select_output_device);
				if (null != tItem) {
					MultiZoneUtil.menuItemIconChange(tItem,
							MultiZoneManager.getInstance().getRenderDeviceOutputMode(), false);
				}
			}
			
			if (menuType == 9) {
				if (Constants.IN_ACTION_MODE != 1) {
					inflater.inflate(R.menu.trash_action_menu, menu);
				}
			} else {
				if (Constants.IN_ACTION_MODE == 0) {
					if (Constants.SELECTMENU_TYPE != 6) {
						if (albumId.equals("")) {
							inflater.inflate(R.menu.action_menu_grid, menu);
						} else if (albumId.equals("-2") || albumId.equals("-3")) {
							inflater.inflate(R.menu.action_menu_grid_recently, menu);
						} else {
							if (Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE) == 5) {
								inflater.inflate(R.menu.action_menu_grid_smartalbum, menu);
							} else {
								inflater.inflate(R.menu.action_menu_grid_album, menu);
							}
						}
					} else {
						inflater.inflate(R.menu.action_menu_face, menu);
					}
				} else if (Constants.IN_ACTION_MODE == 1) {
					if (Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE) == 5) {
						inflater.inflate(R.menu.action_menu_timeline_smartalbum, menu);
					} else if (Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE) == 4) {
						inflater.inflate(R.menu.action_menu_timeline_album, menu);
					} else {
						inflater.inflate(R.menu.search_menu, menu);
					}
	
					menu.removeItem(R.id.search);
				}
			}

			super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retBack = false;
		switch (item.getItemId()) {
			// Opens selection only if none is open, and registers the mode with MainPhotosActivity
			// when that is the host.
			case R.id.multiple_select:
				if (null == mActionMode) {
					mActionMode = mActivity.startSupportActionMode(new ActionBarCallBack());
					if (getActivity() instanceof MainPhotosActivity) {
						((MainPhotosActivity) getActivity()).setAttachedFragmentActionModeRef(mActionMode);
					}
				}
	
				retBack = true;
				break;
	
			case R.id.refresh:
				refresh(true);
				retBack = true;
				break;
	
			case R.id.sort:
				createSortingDialog();
				retBack = true;
				break;
	
			case R.id.search:
				if (null != mMainPhotoActivity) {
					mMainPhotoActivity.doAction(4);
				}
	
				retBack = true;
				break;
	
			// When the back stack has at least two entries, the one just below the top is looked
			// up by name. If it is a ConditionSearchFragment, that fragment shows the view-mode
			// dialog and the activity's dialog is skipped. For example, with three entries, index
			// 3 - 2 = 1 is checked.
			case R.id.viewMode:
			if (getFragmentManager().getBackStackEntryCount() >= 2) {
				String TagName = getFragmentManager()
						.getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 2)
						.getName();
				if (null != TagName) {
					Fragment tParent = getFragmentManager().findFragmentByTag(TagName);
					if (null != tParent && tParent instanceof ConditionSearchFragment) {
						((ConditionSearchFragment) tParent).createViewModeDialog();
						retBack = true;
						break;
					}
				}
			}
	
			if (null != mMainPhotoActivity) {
				mMainPhotoActivity.createViewModeDialog();
			}
	
			retBack = true;
			break;
	
			// Read-only when the album is protected and the user is neither admin nor owner.
			// Otherwise hasUploadeFile is set so onResume reloads, and the picker opens with the
			// server and album id.
			case R.id.addphoto:
				if (checkAlbumPermission()) {
					Toast.makeText(getActivity(), R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
				} else {
					hasUploadeFile = true;
	
					Intent intentAdd = new Intent();
					intentAdd.putExtra("server", mCurrentServer);
					intentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
					Bundle bundle = new Bundle();
					bundle.putString("albumId", albumId);
					intentAdd.putExtras(bundle);
	
					intentAdd.setClass(getActivity(), SelectSharedPhotosActivity.class);
					startActivity(intentAdd);
				}
	
				retBack = true;
				break;
	
			// Requires both write authority on the session and permission on the album; each
			// failure gives the same read-only toast.
			case R.id.upload:
				if (!checkWritableAuthority(session)) {
					Toast.makeText(getActivity(), R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
				} else if (checkAlbumPermission()) {
					Toast.makeText(getActivity(), R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
				} else if (null != mMainPhotoActivity) {
					hasUploadeFile = true;
					mMainPhotoActivity.doAction(3);
				}
	
				retBack = true;
				break;
	
			default:
				retBack = super.onOptionsItemSelected(item);
				break;
		}

		return retBack;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Popup actions on a single item are routed to OnGridModePopupMenuItemClickListener.
		setPopupMenuItemListener(new OnGridModePopupMenuItemClickListener());

	}

	/**
	 * Reloads from page 1. blockRefress true starts the activity's data-start state; false instead
	 * sends 1 to the dynamic UI handler, which is what onResume uses after an upload. Any open
	 * action mode is closed and the running worker interrupted before the new LoadFile(true)
	 * starts.
	 */
	public void refresh(boolean blockRefress) {

		createFileSelectDlg(false, "", true);

		DebugLog.log(">>>>>>>> refresh >>> switchOptionMenuStatus:false");
		switchOptionMenuStatus(false);
		if (blockRefress) {
			mCallbacks.onDataStart();
		} else {
			handlerDynamicUIComponetContorller.sendEmptyMessage(1);
		}
		if (mActionMode != null) {
			mActionMode.finish();
		}
		if (mProcessThread != null)
			mProcessThread.interrupt();
		mProcessThread = new Thread(new LoadFile(true));
		mProcessThread.start();

	}

	/**
	 * Returns true when the user may not change the current album. Only real albums (not empty, -2
	 * or -3) are checked, and such an album fails when checkProtection returns false.
	 */
	private boolean checkAlbumPermission() {
		boolean albumNoPermission = false;
		if (!albumId.isEmpty() && !albumId.equals("-2")
				&& !albumId.equals("-3")) {
			if (!checkProtection())
				albumNoPermission = true;
		}

		return albumNoPermission;

	}

	/**
	 * An album passes when its protection is 0, when the user is admin, or when userId equals the
	 * album owner. Example: protection 1, isAdmin false, userId "a" and owner "b" gives false.
	 */
	private boolean checkProtection() {

		if (albumProtection == 0)
			return true;

		if (isAdmin)
			return true;
		else {
			if (userId .equals(albumOwner))
				return true;
		}

		return false;
	}
	
	/**
	 * Returns false after leaving delete mode and redrawing; returns true when there was no delete
	 * mode to leave.
	 */
	public boolean backtoRoot() {
		boolean retBack = true;
		if (isDeleteMode) {
			isDeleteMode = false;
			showPhotos();
			mCallbacks.onDeleteComplete();
			retBack = false;
		}
		return retBack;
	}

	public boolean deletePrepare() {
		isDeleteMode = true;
		showPhotos();
		return true;
	}

	/**
	 * Records the orientation in SCREEN_DISPLAY_MODE and lets Utils update GRID_NUMBER; the grid
	 * applies it on the next resetGridSize or showPhotos.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
			Utils.updateGridNumber(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
			Utils.updateGridNumber(false);
		}
	}

	@Override
	public void setFragmentWidth(int width) {
		mFragmentWidth = width;
		resetGridSize();
	}

	/**
	 * Derives the column width from mFragmentWidth and GRID_NUMBER, applies the column count and
	 * scrolls back to firstImageIdx.
	 */
	public void resetGridSize() {

		gridSize = calcGridViewColumnWidth(Constants.GRID_NUMBER);
		if (mGridView != null) {
			mGridView.setNumColumns(Constants.GRID_NUMBER);
			mGridView.setSelection(firstImageIdx);
		}

		if (mGridAdapter != null) {
			mGridAdapter.setGridSize(gridSize);
			mGridAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Needs at least one selected entry in allList; with none, it shows the empty-selection dialog
	 * instead of going on to the authority check and confirmation.
	 */
	public void deleteData() {
		boolean isDeleteEmpty = true;
		for (int i = 0; i < allList.size(); i++) {
			MediaEntry bean = allList.get(i);
			if (bean.isSelect()) {
				isDeleteEmpty = false;
				break;
			}
		}
		if (isDeleteEmpty) {
			showEmptyDeleteDlg();
		} else
			preDeletedFileAuthorityCheck();
	}

	/**
	 * Same selection check as deleteData, leading to the clean confirmation.
	 */
	public void cleanData() {
		boolean isDeleteEmpty = true;
		for (int i = 0; i < allList.size(); i++) {
			MediaEntry bean = allList.get(i);
			if (bean.isSelect()) {
				isDeleteEmpty = false;
				break;
			}
		}
		if (isDeleteEmpty) {
			showEmptyDeleteDlg();
		} else
			showCleanConfirmDlg();
	}

	/**
	 * OK resets the command controller so a cancel left from an earlier run does not stop the new
	 * one, then starts cleanFile on the worker field. Cancel ends selection, through the action
	 * mode or by clearing the flags, leaves delete mode and redraws.
	 */
	protected void showCleanConfirmDlg() {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.str_trashcan_delete_select).setCancelable(false)
				.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCommandResultController.reset();
						mProcessThread = new Thread(new cleanFile());
						mProcessThread.start();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (mActionMode != null) {
							mActionMode.finish();
						} else {
							clearSelectFlags();
						}
						mCallbacks.onDeleteComplete();
						isDeleteMode = false;
						showPhotos();
					}
				}).show();
	}

	/**
	 * Same selection check as deleteData, leading to the recover confirmation.
	 */
	public void recoverData() {
		boolean isDeleteEmpty = true;
		for (int i = 0; i < allList.size(); i++) {
			MediaEntry bean = allList.get(i);
			if (bean.isSelect()) {
				isDeleteEmpty = false;
				break;
			}
		}
		if (isDeleteEmpty) {
			showEmptyDeleteDlg();
		} else
			showRecoverConfirmDlg();
	}

	/**
	 * Same button handling as the clean dialog, but starts recoverFile.
	 */
	protected void showRecoverConfirmDlg() {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.str_trashcan_recover_select).setCancelable(false)
				.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCommandResultController.reset();
						mProcessThread = new Thread(new recoverFile());
						mProcessThread.start();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (mActionMode != null) {
							mActionMode.finish();
						} else {
							clearSelectFlags();
						}
						mCallbacks.onDeleteComplete();
						isDeleteMode = false;
						showPhotos();
					}
				}).show();
	}

	private void clearSelectFlags() {
		for (int i = 0; i < allList.size(); i++) {
			allList.get(i).setSelect(false);
		}
	}

	/**
	 * Shown for every empty-selection case, including download, share, copy and play.
	 */
	protected void showEmptyDeleteDlg() {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.error_selection).setCancelable(false)
				.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Scans the selected entries with Utils.getFileWritableAuthority between data-start and
	 * data-complete calls, and stops at the first one the session may not write. When one is
	 * found, the user is warned but may still continue to the delete confirmation.
	 */
	protected void preDeletedFileAuthorityCheck() {
		mCallbacks.onDataStart();
		boolean userLackOfAuthority = false;
		for (int i = 0; i < allList.size(); i++) {
			if (allList.get(i).isSelect() && !Utils.getFileWritableAuthority(session, allList.get(i))) {
				userLackOfAuthority = true;
				break;
			}
		}
		mCallbacks.onDataComplete();

		if (userLackOfAuthority) {
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.str_user_may_have_no_authority_on_this_actions).setCancelable(false)
					.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showDeleteConfirmDlg();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							if (mActionMode != null) {
								mActionMode.finish();
							} else {
								clearSelectFlags();
							}
							mCallbacks.onDeleteComplete();
							isDeleteMode = false;
							showPhotos();
						}
					}).show();

		} else
			showDeleteConfirmDlg();
	}

	/**
	 * The message is picked in order: remove-from-album by default, delete-into-trash outside real
	 * albums (empty, -2 or -3), and trash delete for menuType 9, which overrides both.
	 */
	protected void showDeleteConfirmDlg() {
		int sting_index = R.string.confirm_to_remove_file;
		if (albumId.isEmpty() || albumId.equals("-2") || albumId.equals("-3"))
			sting_index = R.string.confirm_to_delete_file_into_trash;

		if (menuType == 9) {
			sting_index = R.string.str_trashcan_delete_select;
		}

		new AlertDialog.Builder(getActivity()).setMessage(sting_index).setCancelable(false)
				.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCommandResultController.reset();
						mProcessThread = new Thread(new DeleteFile());
						mProcessThread.start();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (mActionMode != null) {
							mActionMode.finish();
						} else {
							clearSelectFlags();
						}
						mCallbacks.onDeleteComplete();
						isDeleteMode = false;
						showPhotos();
					}
				}).show();
	}

	/**
	 * True only with write authority on the session and permission on the album; it is passed to
	 * the detail screen and to the player as the edit authority.
	 */
	private boolean hasAuthority() {
		boolean hasAuthority = true;
		if (!checkWritableAuthority(session))
			hasAuthority = false;
		else if (checkAlbumPermission()) {
			hasAuthority = false;
		}
		return hasAuthority;
	}

	/**
	 * Does nothing when neither value changes. Otherwise it swaps which view is visible, scrolls
	 * that view to firstImageIdx and signals data complete.
	 */
	public void setDisplayMode(int display, int type) {

		if (displayMode != display || fileType != type) {
			displayMode = display;
			fileType = type;
			if (displayMode == 0) {
				mListView.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.VISIBLE);
				mGridView.setSelection(firstImageIdx);
				isInGridMode = true;
			} else {
				mListView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.INVISIBLE);
				mListView.setSelection(firstImageIdx);
				isInGridMode = false;
			}
			
			if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
				mCallbacks.onDataComplete();
				handlerDynamicUIComponetContorller.sendEmptyMessage(-1);
			}
		}
	}

	/**
	 * Keeps one command controller across attaches, resetting it when it already exists, and binds
	 * it to cancelController so later server calls share its cancel state. The server comes from
	 * the activity intent's "server" extra, and the image loader is built for it. An activity that
	 * does not implement Callbacks stops the attach with IllegalStateException before the loader
	 * is set up.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (mCommandResultController == null) {
			mCommandResultController = new CommandResultController();
		} else {
			mCommandResultController.reset();
		}
		cancelController.setObject(mCommandResultController);

		Intent intent = activity.getIntent();
		if (intent != null) {
			mCurrentServer = intent.getParcelableExtra("server");
		}

		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		imageLoader = Utils.getImageLoaderInstance(activity, mCurrentServer);
		mCallbacks = (ViewPageFragmentCallback) activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRootView = inflater.inflate(R.layout.gridlistview, container, false);
		initDynamicLoadUIComponet((ViewGroup) mRootView);
		// The cast manager is fetched only when Chromecast is enabled; onPrepareOptionsMenu skips
		// the cast button while it is null.
		if (CommonResource.isChromeCastEnable) {
			mCastManager = UILApplication.getCastManager(getActivity());
		}

		return mRootView;
	}

	/**
	 * Clearing mCallbacks turns handlerRefresh into a no-op, and setCancel stops server calls
	 * still in flight. Removing the queued messages and posts keeps the handlers, including
	 * LoadFile's posted merge, from touching views after destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mGridAdapter = null;
		mCallbacks = null;
		if (mProcessThread != null) {
			mProcessThread.interrupt();
			mProcessThread = null;
		}
		
		if (cancelController != null) {
			cancelController.setCancel();
		}

		handlerLoading.removeCallbacksAndMessages(null);
		handler.removeCallbacksAndMessages(null);
		handlerUpdateUI.removeCallbacksAndMessages(null);
		handDel.removeCallbacksAndMessages(null);
		handlerRefresh.removeCallbacksAndMessages(null);

		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nofileLayoutAll = (RelativeLayout) view.findViewById(R.id.noFileLayoutAll);
		// An empty click listener makes the no-file overlay clickable, so taps on it are consumed
		// instead of reaching the views beneath.
		nofileLayoutAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		numberofFiles = (TextView) view.findViewById(R.id.photoCountInfo);

		hasTimelineMode = false;
		mListView = (ListView) view.findViewById(R.id.listPhoto);
		mGridView = (GridView) view.findViewById(R.id.gridPhoto);

		setSortItemListener(mGridModeSortItemListener);
		setFileTypeListener(mGridModeFileTypeListener);

		initSortValue();
		setHasOptionsMenu(true);

		showFileSelectDlg(true);
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		switchOptionMenuStatus(true);
		// A non-null ListAllData means a load already ran, so the list it kept is redrawn instead
		// of queried again.
		if (ListAllData == null) {
			refresh(true);
		} else {
			showPhotos();
		}
	}

	/**
	 * Sets the file-select header and the action bar title. For menuType 9, or when isShow is
	 * false, the header is turned off and the title is the current menu name; outside the trash,
	 * the title is label04 when a keyword is set. With isShow and an album name, a server passing
	 * the 4.1.0 check that is not a TAS device gets the album header, with nameId.isEmpty() as its
	 * first flag. The custom UI leaves the title blank unless nameId is set. Without an album
	 * name, the same split applies using the current menu name.
	 */
	public void showFileSelectDlg(boolean isShow) {

		if (getActivity() != null) {
			if (menuType != 9) {
				if (isShow) {
					if (!albumName.isEmpty()) {
						if (ErrorCode.validNASFWversion("4.1.0", mCurrentServer.getFWversion())
								&& !BoxServerHelper.isTASDevice()) {
							if (Constants.USE_CUSTMIZE_FILE_SELECT_UI) {
								createFileSelectDlg(nameId.isEmpty() ? true : false, albumName, true);
								getActivity().getActionBar().setTitle(nameId.isEmpty() ? "" : albumName);
							} else {
								createFileSelectDlg(nameId.isEmpty() ? true : false, albumName, false);
								getActivity().getActionBar().setTitle(albumName);
							}
						} else {
							createFileSelectDlg(false, albumName, true);
							getActivity().getActionBar().setTitle(albumName);
						}
					} else {
						if (!BoxServerHelper.isTASDevice()) {
							if (Constants.USE_CUSTMIZE_FILE_SELECT_UI) {
								createFileSelectDlg(true,
										Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)),
										true);
								getActivity().getActionBar().setTitle("");
							} else {
								createFileSelectDlg( true,
										Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE))
										, false);
								getActivity().getActionBar().setTitle(
										Utils.getSlecetMenuString(getActivity(),
												Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)));
							}
						} else {
							createFileSelectDlg(false,
									Utils.getSlecetMenuString(getActivity(),
											Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)),
									true);
							getActivity().getActionBar().setTitle(Utils.getSlecetMenuString(getActivity(),
									Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)));
						}
					}
				} else {
					createFileSelectDlg(false, "", true);
					if (keyWord.isEmpty()) {
						getActivity().getActionBar().setTitle(Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)));
					} else {
						getActivity().getActionBar().setTitle(R.string.label04);
					}
				}
			} else {
				createFileSelectDlg(false, "", true);
				getActivity().getActionBar().setTitle(Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)));
			}
		}
	}

	/**
	 * With entries, it builds a new adapter over allList for the current display mode, wires
	 * click, long-click and scroll listeners, shows that view and writes the count summary. With
	 * none, it shows the no-file overlay with a no-files or load-error message chosen by
	 * queryResult. Each call replaces the adapter, so the view starts again from the top.
	 */
	private void showPhotos() {
		if (allList.size() > 0) {
			if (nofileLayoutAll != null)
				nofileLayoutAll.setVisibility(View.INVISIBLE);

			if (displayMode == 0) {
				mGridAdapter = new PhotoAdapter(mActivity, R.layout.photos_sub, allList, session);
				mGridAdapter.setActionModeHandler(mChangeActionModeHandler);
				mGridAdapter.setOnPhotoItemClickListener(new MyPhotoMenuItemClickListener());
				gridSize = calcGridViewColumnWidth(Constants.GRID_NUMBER);
				mGridAdapter.setGridSize(gridSize);
				mGridView.setAdapter(mGridAdapter);
				mGridView.setOnScrollListener(gridViewlistener);

				mGridView.setOnItemClickListener(new OnItemSingleClickListener(new ContentOnItemClickListener()));
				mGridView.setOnItemLongClickListener(new ContentOnItemLongClickListener());
				mGridView.setNumColumns(Constants.GRID_NUMBER);
			} else {
				mListAdapter = new PhotoListAdapter(mActivity, R.layout.photos_list_sub, allList, session);
				mListAdapter.setActionModeHandler(mChangeActionModeHandler);
				mListAdapter.setOnPhotoItemClickListener(new MyPhotoMenuItemClickListener());
				mListView.setAdapter(mListAdapter);
				mListView.setOnScrollListener(listViewlistener);
				mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				mListView.setItemsCanFocus(false);
				mListView.setOnItemClickListener(new OnItemSingleClickListener(new ContentOnItemClickListener()));
				mListView.setOnItemLongClickListener(new ContentOnItemLongClickListener());
			}
			
			// Shows at most one toast per call, when any entry is not yet scanned.
			for (MediaEntry t : allList) {
				if (!t.isScanned()) {
					Toast.makeText(mActivity, R.string.thumbnail_is_not_ready_listmode, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			
			if (displayMode == 0) {
				mListView.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.VISIBLE);
				isInGridMode = true;
			} else {
				mListView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.INVISIBLE);
				isInGridMode = false;
			}

			String textResult = "";
			if (photoCount < 0) {
				photoCount = 0;
			}
			if (videoCount < 0) {
				videoCount = 0;
			}

			// Example: fileType 2 with photoCount 5 and videoCount 3 gives "5 <str_photos> , 3
			// <str_videos>". For menuType 9, only photoCount is shown, with the str_items label,
			// and a zero count leaves the text empty.
			if (isAdded()) {
				if (menuType == 9) {
					if (photoCount > 0 && getActivity()!= null) {

						if (textResult.isEmpty()) {
							textResult = String.valueOf(photoCount) + " " + getString(R.string.str_items);
						} else {
							textResult = textResult + " , " + String.valueOf(photoCount) + " " + getString(R.string.str_items);
						}
					}

				} else {
					if ((fileType == 0 || fileType == 2) && photoCount > 0 && getActivity()!= null) {
						if (textResult.isEmpty()) {
							textResult = String.valueOf(photoCount) + " " + getString(R.string.str_photos);
						} else {
							textResult = textResult + " , " + String.valueOf(photoCount) + " " + getString(R.string.str_photos);
						}
					}

					if ((fileType == 1 || fileType == 2) && videoCount > 0 && getActivity()!= null) {
						if (textResult.isEmpty()) {
							textResult = String.valueOf(videoCount) + " " + getString(R.string.str_videos);
						} else {
							textResult = textResult + " , " + String.valueOf(videoCount) + " " + getString(R.string.str_videos);
						}
					}
				}
				
				if (null != numberofFiles) {
					numberofFiles.setText(textResult);
					numberofFiles.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (nofileLayoutAll != null)
				nofileLayoutAll.setVisibility(View.VISIBLE);
			// queryResult 0 means the query succeeded with nothing in it; any other value shows
			// the loading-error text.
			TextView noSuchTypeofFileTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
			if (queryResult == 0) {
				noSuchTypeofFileTextView.setText(R.string.noAll);
			} else {
				noSuchTypeofFileTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
			}
			if (null != numberofFiles) {
				numberofFiles.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Check if should restore fragment data or usage it.
		DebugLog.log("~ void onResume()");
		// When CURRNETPAGE and CURRNETDISPLAYIDX are both set (not -1), state left in Constants by
		// another screen is taken over: the page index, the first visible position, and any
		// MEDIA_LIST entries beyond allList's length, copied into new MediaEntry objects. Example:
		// with 99 entries in allList and 198 in MEDIA_LIST, entries 99 to 197 are appended.
		if (Constants.CURRNETPAGE != -1 && Constants.CURRNETDISPLAYIDX != -1) {

			DebugLog.log("=========  onResume()  Constants.MEDIA_LIST.size:" + Constants.MEDIA_LIST.size());
			DebugLog.log("=========  onResume()  allList.size:" +allList.size());

			currentPage = Constants.CURRNETPAGE;
			firstImageIdx = Constants.CURRNETDISPLAYIDX;

			if (Constants.MEDIA_LIST.size() > allList.size()) {
				DebugLog.log("~ void onResume() currentPage : " + currentPage);

				for (int i = allList.size(); i < Constants.MEDIA_LIST.size(); i++) {
					MediaEntry item = new MediaEntry(Constants.MEDIA_LIST.get(i));
					allList.add(item);
				}

				DebugLog.log("~ void onResume() allList size : " + allList.size());
			}

			if (mGridAdapter != null) {
				mGridAdapter.addList(allList);
				mGridAdapter.notifyDataSetChanged();
			}

			if (mListAdapter != null) {
				mListAdapter.addList(allList);
				mListAdapter.notifyDataSetChanged();
			}

			String textResult = "";

			if (photoCount < 0) {
				photoCount = 0;
			}
			if (videoCount < 0) {
				videoCount = 0;
			}

			if (isAdded()) {
				if (menuType == 9) {
					if (photoCount > 0 && getActivity()!= null) {

						if (textResult.isEmpty()) {
							textResult = String.valueOf(photoCount) + " " + getString(R.string.str_items);
						} else {
							textResult = textResult + " , " + String.valueOf(photoCount) + " " + getString(R.string.str_items);
						}
					}

				} else {
					if ((fileType == 0 || fileType == 2) && photoCount > 0 && getActivity()!= null) {
						if (textResult.isEmpty()) {
							textResult = String.valueOf(photoCount) + " " + getString(R.string.str_photos);
						} else {
							textResult = textResult + " , " + String.valueOf(photoCount) + " " + getString(R.string.str_photos);
						}
					}

					if ((fileType == 1 || fileType == 2) && videoCount > 0 && getActivity()!= null) {
						if (textResult.isEmpty()) {
							textResult = String.valueOf(videoCount) + " " + getString(R.string.str_videos);
						} else {
							textResult = textResult + " , " + String.valueOf(videoCount) + " " + getString(R.string.str_videos);
						}
					}
				}
				
				numberofFiles.setText(textResult);
			}
			Utils.cleanSlideshowInfo();
		}

		// Returning to the fragment always drops any selection.
		if (mActionMode != null) {
			mActionMode.finish();
		}

		// Only real albums reload after an upload, and they use the non-blocking refresh.
		if (!albumId.isEmpty() && !albumId.equals("-2")
				&& !albumId.equals("-3")) {
			if (hasUploadeFile)
				refresh(false);
		}
		hasUploadeFile = false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Loads a thumbnail into img through the image loader, and only when the session has a server
	 * host. Large or xlarge screens, or LOAD_HIGH_QUALITY_DRAWABLE, get the LARGE thumbnail URL
	 * and cache name; other screens get SMALL. Unscanned entries use the NoCache option sets. The
	 * URL and cache id are stored on the entry. On failure, the progress bar is hidden and
	 * failImgID is shown.
	 */
	private void imageLoaderSet(final MediaEntry fileItem, final ImageView img, final ProgressBar prog, final int failImgID) {
		if (!session.getServerHost().isEmpty()) {
			if (mCurrentServer.getSSL().equals("1")) {
			}

			String imageUrl;
			String imageloader_FileID;
			PhotoUrlGenerater mUrlGen = PhotoUrlGenerater.getInstance();
			if (Constants.SCREEN_SIZE.equals("large") || Constants.SCREEN_SIZE.equals("xlarge") || Constants.LOAD_HIGH_QUALITY_DRAWABLE) {
				imageUrl = mUrlGen.getThumbnailUrl(fileItem, PhotoUrlGenerater.ThumbQuality.LARGE);
				imageloader_FileID = mUrlGen.getThumbnailCacheNam(fileItem, PhotoUrlGenerater.ThumbQuality.LARGE, PhotoUrlGenerater.ImageType.THUMBNAIL);
			} else {
				imageUrl = mUrlGen.getThumbnailUrl(fileItem, PhotoUrlGenerater.ThumbQuality.SMALL);
				imageloader_FileID = mUrlGen.getThumbnailCacheNam(fileItem, PhotoUrlGenerater.ThumbQuality.SMALL, PhotoUrlGenerater.ImageType.THUMBNAIL);
			}

			DisplayImageOptions options = null;
			if ("photo".equals(fileItem.getMediaType())) {
				if(fileItem.isScanned()){
					options = QphotoDefaultImageOptions.optionsPhoto;
				}else{
					options = QphotoDefaultImageOptions.optionsPhotoNoCache;
				}
			} else {
				if(fileItem.isScanned()){
					options = QphotoDefaultImageOptions.optionsVideo;
				}else{
					options = QphotoDefaultImageOptions.optionsVideoNoCache;
				}
			}
			fileItem.setImageUrl(imageUrl);
			fileItem.setImageloader_FileID(imageloader_FileID);
			imageLoader.displayImage(imageUrl, imageloader_FileID, img, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if (null != prog) {
						prog.setVisibility(View.INVISIBLE);
					}

					img.setImageResource(failImgID);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (null != prog) {
						prog.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}

	/**
	 * Maps the labels "0" to "6" to color resources; any other string, like "0", gives white.
	 */
	private int convertLabelToColor(String colorLabel) {
		int color = getActivity().getResources().getColor(R.color.select_white);
		if (colorLabel.equals("0")) {
			color = getActivity().getResources().getColor(R.color.select_white);
		} else if (colorLabel.equals("1")) {
			color = getActivity().getResources().getColor(R.color.select_yellow);
		} else if (colorLabel.equals("2")) {
			color = getActivity().getResources().getColor(R.color.select_red);
		} else if (colorLabel.equals("3")) {
			color = getActivity().getResources().getColor(R.color.select_blue);
		} else if (colorLabel.equals("4")) {
			color = getActivity().getResources().getColor(R.color.select_green);
		} else if (colorLabel.equals("5")) {
			color = getActivity().getResources().getColor(R.color.select_brown);
		} else if (colorLabel.equals("6")) {
			color = getActivity().getResources().getColor(R.color.select_purple);
		}

		return color;
	}

	class ActionBarCallBack implements ActionMode.Callback {
		public int mActionDestroyCount = 0;

		/**
		 * Switches the current adapter into selection mode and inflates a menu by context: trash
		 * for menuType 9, smart-album content for menu item 5, face-by-name for item 6, and the
		 * general menu otherwise.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			++mActionDestroyCount;
			mModeAction = 1;
			if (displayMode == 1) {
				if (null != mListAdapter) {
					mListAdapter.setActionMode(1);
					mListAdapter.notifyDataSetChanged();
				}
			} else {
				if (null != mGridAdapter) {
					mGridAdapter.setActionMode(1);
					mGridAdapter.notifyDataSetChanged();
				}
			}

			MenuInflater inflater = mode.getMenuInflater();
			if (menuType == 9) {
				inflater.inflate(R.menu.trash_multi_select_mode, menu);
			} else if (Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE) == 5) {
				inflater.inflate(R.menu.multi_select_mode_smartalbumcontent, menu);
			} else if (Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE) == 6) {
				inflater.inflate(R.menu.multi_select_mode_face_by_name, menu);
			} else {
				inflater.inflate(R.menu.multi_select_mode, menu);
			}

			return true;
		}

		/**
		 * Returning false reports that the menu was not changed, so nothing is re-prepared after
		 * creation.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Each click rebuilds mSelectedList from allList's flags, so every action sees the
			// current selection. An empty allList shows the empty-selection dialog for any item
			// except select-all, and the click counts as handled.
			if (allList.size() != 0) {
				// get selected item
				if (mSelectedList.size() > 0) {
					mSelectedList.clear();
				}
				for (int i = 0; i < allList.size(); i++) {
					if (allList.get(i).isSelect()) {
						mSelectedList.add(allList.get(i));
					}
				}

				switch (item.getItemId()) {
				
					case R.id.action_mode_play_item:
					{
						// play the selected items through a content handler
						if (0 == mSelectedList.size()) {
							showEmptyDeleteDlg();
						} else {
							NasStreamContentHandler tContent = new NasStreamContentHandler(mCurrentServer, mSelectedList);
							MediaPlayerManager.getInstance().setContentStreaming(tContent, 0, false);
						}
						return true;
					}
					
					// Goes ahead only when CommonResource.checkFile accepts the files, download
					// status allows it and the download service is bound. The loading dialog opens
					// before PrepareDownloadList, which is given handlerLoading, starts on a new
					// thread.
					case R.id.download_menu:
						if (0 == mSelectedList.size()) {
							showEmptyDeleteDlg();
						} else {
							if (!CommonResource.checkFile(mActivity, mSelectedList))
								return true;

							if (Utils.checkDownloadStatus(getActivity(), true) && (null != mDownloadService)) {
								handlerLoading.sendEmptyMessage(-1);
								prepareDownload = new PrepareDownloadList(mSelectedList, handlerLoading);
								if (null != mDownloadThread) {
									mDownloadThread.interrupt();
									mDownloadThread = null;
								}
								mDownloadThread = new Thread(prepareDownload);
								mDownloadThread.start();
							}
						}
						return true;
	
					// A protected album the user cannot change gets a toast; otherwise deleteData
					// runs its own selection and authority checks.
					case R.id.delete_menu:
						if (mSelectedList.size() == 0) {
							showEmptyDeleteDlg();
						} else if (checkAlbumPermission()) {
							Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
						} else
							deleteData();
						return true;
	
					// selectAllMode decides the direction, so repeated clicks alternate between
					// selecting and clearing everything.
					case R.id.select_all_menu:
						if (selectAllMode == SelectAllMode.NOT_SELECT_ALL) {
							selectAll(true);
						} else {
							selectAll(false);
						}
						return true;
	
					case R.id.copy_to_album_menu:
						if (mSelectedList.size() == 0) {
							showEmptyDeleteDlg();
						} else {
							Utils.setSelectList(mSelectedList);
							Intent intent = new Intent();
							intent.setClass(getActivity(), CopytoAlbumActivity.class);
							intent.putExtra("server", mCurrentServer);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
	
						return true;
	
					case R.id.share_now:
						if (mSelectedList.size() == 0) {
							showEmptyDeleteDlg();
						} else {
							addToSharingNow(mCurrentServer, mSelectedList);
						}
						return true;
	
					case R.id.share_link:
						if (mSelectedList.size() == 0) {
							showEmptyDeleteDlg();
						} else {
							addToSharingLinks(mCurrentServer, mSelectedList);
						}
						return true;
	
					case R.id.map_mode:
						if (mSelectedList.size() == 0) {
							showEmptyDeleteDlg();
						} else if (isAdded()) {
							if (!addToMapView(mCurrentServer, mSelectedList)) {
								Toast.makeText(getActivity(), getString(R.string.txtNoLocation), Toast.LENGTH_SHORT).show();
							}
						}
	
						return true;
	
					case R.id.recover_menu:
						if (mSelectedList.size() == 0) {
							showEmptyDeleteDlg();
						} else {
							recoverData();
						}
	
						return true;

				default:
					break;
				}
			} else {
				if (item.getItemId() == R.id.select_all_menu) {
				} else {
					showEmptyDeleteDlg();
				}
				return true;
			}
			// Returning false passes unhandled items on to the default handling.
			return false;
		}

		/**
		 * The count, the adapter selection and selectAllMode reset right away. Clearing the entry
		 * flags and returning the adapters to mode 0 happen through what 5 on
		 * mChangeActionModeHandler after 300 ms.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionDestroyCount = 0;
			mActionMode = null;
			mSelectItemCount = 0;
			
			if (displayMode == 1) {
				if (null != mListAdapter)
					mListAdapter.removeSelection();
			} else {
				if (null != mGridAdapter) {
					if (null != mGridAdapter) {
						mGridAdapter.removeSelection();
					}
				}
			}

			selectAllMode = SelectAllMode.NOT_SELECT_ALL;
			Message msg = mChangeActionModeHandler.obtainMessage(5);
			mChangeActionModeHandler.sendMessageDelayed(msg , 300L);
		}
	}

	class OnGridModeFileTypeListener implements OnFileTypeListener {

		@Override
		public void invokeFileTypeSelect(int type) {
			// A new file type invalidates the loaded pages, so the list reloads from page 1.
			fileType = type;
			refresh(true);
		}

	}

	/**
	 * Acts on mCurrentMenuItem, the entry whose popup was opened, wrapped in a one-element list
	 * for the calls that take lists.
	 */
	private class OnGridModePopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
		ArrayList<MediaEntry> menuItemList = new ArrayList<MediaEntry>();

		@Override
		public boolean onMenuItemClick(MenuItem item) {

			menuItemList.clear();
			menuItemList.add(mCurrentMenuItem);

			switch (item.getItemId()) {
			case R.id.detail_item:
				PhotoDetailActivity.setPhotoItem(mCurrentMenuItem);
				Intent intentDetail = new Intent(getActivity(), PhotoDetailActivity.class);
				intentDetail.putExtra("server", mCurrentServer);
				intentDetail.putExtra("editAuthority", hasAuthority());
				startActivity(intentDetail);
				return true;

			case R.id.download_item:
				if (!CommonResource.checkFile(mActivity, menuItemList))
					return true;

				if (Utils.checkDownloadStatus(getActivity(), true) && (null != mDownloadService)) {
					Intent intents = new Intent(getActivity(), DownloadService.class);
					FileItem fileItem = Utils.toFileItem(mCurrentMenuItem);
					String localPath = Utils.getDownloadFolder(getActivity());
					fileItem.setDownloadDestPath(localPath);
					mDownloadService.addDownloadItem(mCurrentServer, fileItem, CommonResource.getCurrentFolderPath(), true);
					mActivity.startService(intents);
					Intent intentDownloadCenter = new Intent(getActivity(), DownloadCenter.class);
					startActivity(intentDownloadCenter);
				}
				return true;

			// Looks up the entry's position in allList by id; when no id matches, pos ends at
			// allList.size().
			case R.id.play_with_other_app: {
				int pos;
				for (pos = 0; pos < allList.size(); pos++) {
					if (allList.get(pos).getId().equals(mCurrentMenuItem.getId())) {
						break;
					}
				}

				int realIdx = pos;
				MediaPlayerManager.getInstance().setContentStreaming(allList, realIdx, currentPage, allCount, 
						menuType, fileType, 6, sortItem, sortOrder, hasAuthority(), true);
				
				return true;
			}
			case R.id.copy_to_album:
				Utils.setSelectList(menuItemList);
				Intent intent = new Intent();
				intent.setClass(getActivity(), CopytoAlbumActivity.class);
				intent.putExtra("server", mCurrentServer);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;

			// Marks every entry sharing the id as selected, then goes through deleteData's
			// selection and authority checks.
			case R.id.delete_item:
				if (!checkAlbumPermission()) {
					for (int i = 0; i < allList.size(); i++) {
						MediaEntry bean = allList.get(i);
						if (menuItemList.get(0).getId().equals(bean.getId())) {
							bean.setSelect(true);
						}
					}
					deleteData();
				} else {
					Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.share_now:
				addToSharingNow(mCurrentServer, menuItemList);
				return true;

			// Resets the controller, marks the first entry with a matching id, and goes through
			// cleanData's confirmation.
			case R.id.clean_item:

				mCommandResultController.reset();
				for (int i = 0; i < allList.size(); i++) {
					MediaEntry bean = allList.get(i);
					if (mCurrentMenuItem.getId().equals(bean.getId())) {
						bean.setSelect(true);
						break;
					}
				}

				cleanData();
				return true;

			// Same as clean, but goes through recoverData's confirmation.
			case R.id.recover_item:

				mCommandResultController.reset();
				for (int i = 0; i < allList.size(); i++) {
					MediaEntry bean = allList.get(i);
					if (mCurrentMenuItem.getId().equals(bean.getId())) {
						bean.setSelect(true);
						break;
					}
				}

				recoverData();
				return true;

			case R.id.share_link:
				addToSharingLinks(mCurrentServer, menuItemList);
				return true;

			// Consumed without any action.
			case R.id.map_mode:
				return true;
			}

			return false;
		}

	};

	class OnGridModeSortItemListener implements OnSortItemListener {

		@Override
		public void invokeSort(int sortBy, int sortDirection) {
			// Reloads from page 1; LoadFile reads the sort field and order from
			// SYSTEMSETTING_INFO, not from these arguments.
			refresh(true);
		}
	}

	/**
	 * With newData true, it restarts at page 1 and replaces allList; with false, it requests the
	 * next page and appends to it. It always ends by messaging handler or handlerUpdateUI, even
	 * when a cancel or DeleteFile's needRefresh skipped the query.
	 */
	private class LoadFile implements Runnable {
		public boolean newData = true;

		public LoadFile(boolean getNewList) {
			newData = getNewList;
		}

		public void run() {

			if (needRefresh) {

				if (mCommandResultController.isCancelled()) {
					return;
				}

				// Acquiring the session may block on the network, so the cancel state is checked
				// again afterward.
				session = SessionManager.getSingletonObject().acquireSession(mCurrentServer, mCommandResultController);

				if (mCommandResultController.isCancelled()) {
					if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
						mCallbacks.onDataComplete();
						handlerDynamicUIComponetContorller.sendEmptyMessage(-1);
					}

					return;
				}

				isAdmin = session.isAdmin();
				userId = session.getServerUserID();

				if (mPhotoStationAPI == null) {
					mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
				}
				if (ListAllData == null) {
					ListAllData = new PhotoListData();
				} else {
					ListAllData.clear();
				}

				// Example: newData gives 0 and then 1. A next-page run after page 2 gives 3. A
				// negative value left by earlier rollbacks is raised to 0 before the increment.
				if (newData)
					currentPage = 0;

				if (currentPage < 0)
					currentPage = 0;

				currentPage++;

				// From page 2 onward, a next-page run shows the dynamic loading indicator (message
				// 1) instead of the blocking one.
				if (!newData && currentPage >= 2) {
					if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
						handlerDynamicUIComponetContorller.sendEmptyMessage(1);
					}
				}

				// Album menus 4 and 5 have nothing to query without an album id, so the page
				// increment is undone and loading ends.
				if ((menuType == 4 || menuType == 5) && albumId.isEmpty()) {
					currentPage--;
					if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
						mCallbacks.onDataComplete();
						handlerDynamicUIComponetContorller.sendEmptyMessage(-1);
					}

					return;
				}

				sortItem = Constants.SYSTEMSETTING_INFO.getSortBy();
				sortOrder = Constants.SYSTEMSETTING_INFO.getSortOrder();

				cancelController.setObject(mCommandResultController);
				// Menus 0 to 2 pick the photo, video or mixed query by fileType; 4 to 6 query the
				// album; 7 and 8 the recent list; 9 the trash. Any other menuType leaves
				// ListAllData empty and queryResult unchanged.
				if (menuType == 0 || menuType == 1 || menuType == 2) {
					if (fileType == 0)
						queryResult = mPhotoStationAPI.getAllPhotoListXML(ListAllData, sortItem, sortOrder, keyWord,
								Constants.NOW_SELECT_POLICY, currentPage, cancelController);
					else if (fileType == 1)
						queryResult = mPhotoStationAPI.getAllVidoeListXML(ListAllData, sortItem, sortOrder, keyWord,
								Constants.NOW_SELECT_POLICY, currentPage, cancelController);
					else
						queryResult = mPhotoStationAPI.getAllMediaListXML(ListAllData, sortItem, sortOrder, keyWord,
								Constants.NOW_SELECT_POLICY, currentPage, cancelController);
				} else if (menuType == 4 || menuType == 5
						|| menuType == 6) {
					queryResult = mPhotoStationAPI.getAlbumPhotoVideoListXML(ListAllData, currentPage, fileType,
							albumId, nameId, sortItem, sortOrder, keyWord, Constants.NOW_SELECT_POLICY, cancelController);
				} else if (menuType == 7 || menuType == 8) {
					queryResult = mPhotoStationAPI.getAllRecentlyListXML(ListAllData, fileType, albumId, sortItem,
							sortOrder, keyWord, Constants.NOW_SELECT_POLICY, currentPage, cancelController);
				} else if (menuType == 9) {
					queryResult = mPhotoStationAPI.getTrashListXML(ListAllData, sortItem, sortOrder, keyWord,
							Constants.NOW_SELECT_POLICY, currentPage, cancelController);
				}

				// A cancelled query gives its page back so the next attempt asks for the same
				// page.
				if (mCommandResultController.isCancelled()) {
					currentPage--;
					if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
						mCallbacks.onDataComplete();
						handlerDynamicUIComponetContorller.sendEmptyMessage(-1);
					}

					return;
				}

				// The page is copied here and applied to the list on the main thread, where the
				// list is read.
				final ArrayList<MediaEntry> pageList = new ArrayList<MediaEntry>(ListAllData.getList());
				final boolean firstPage = currentPage == 1;
				final int pageFolderCount = ListAllData.getFolderCount();
				final int pagePhotoCount = ListAllData.getPhotoCount();
				final int pageVideoCount = ListAllData.getVideoCount();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (newData) {
							allList.clear();
							folderCount = 0;
							photoCount = 0;
							videoCount = 0;
							allCount = 0;
						}

						// Counts come from the first page only; later pages add entries without
						// changing them. Example: fileType 2 with 40 photos and 20 videos on page
						// 1 gives allCount 60, and loading stops once the adapter holds 60
						// entries.
						if (pageList.size() > 0) {
							allList.addAll(pageList);
							if (firstPage) {
								folderCount = pageFolderCount;
								photoCount = pagePhotoCount;
								videoCount = pageVideoCount;

								if (fileType == 0)
									allCount = photoCount;
								else if (fileType == 1)
									allCount = videoCount;
								else
									allCount = photoCount + videoCount;
							}

							Utils.toMediaList(allList);
						}
					}
				});

			}

			needRefresh = true;

			handler.post(new Runnable() {
				@Override
				public void run() {
					DebugLog.log("photo list size:" + allList.size());
					for (int i = 0; i < allList.size(); i++) {
						String fileName = allList.get(i).getFileName();
						DebugLog.log("photo[" + i + "] fileName:" + fileName);
					}
				}
			});

			// Both messages queue on the main looper behind the posted merge, so the redraw sees
			// the merged list.
			if (newData) {
				handler.sendEmptyMessage(0);
			} else {
				handlerUpdateUI.sendEmptyMessage(0);
			}

		}
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int nextPage);

		public void onDataStart();

		public void onDataComplete();

		public void onDeleteComplete();

		public void onNextPageStart();

		public void onNextPageComplete();

		public int onGetFragmentSize();

		public void onGetNextPage();
	}

	/**
	 * A no-op {@link ViewPageFragmentCallback} used until an activity is
	 * attached.
	 */
	private static ViewPageFragmentCallback sDummyCallbacks = new ViewPageFragmentCallback() {
		public void onItemSelected(int nextPage) {

		}

		public void onDataStart() {

		}

		public void onDataComplete() {

		}

		public void onDeleteComplete() {

		}

		@Override
		public void onNextPageStart() {

		}

		@Override
		public void onNextPageComplete() {

		}

		@Override
		public void onGetNextPage() {
		}

		@Override
		public int onGetFragmentSize() {
			return 0;
		}

	};

	// adapter
	private class PhotoAdapter extends ItemGridAdapter {
		/**
		 * Holds the same MediaEntry objects as allList, refreshed by addList; getView, getCount
		 * and getItem read this copy, not allList.
		 */
		private ArrayList<MediaEntry> subList = null;
		private int mAdapterGridSize = 130;
		private int lineNum = -1;
		private int PHOTO_TYPE_LAYOUT = 0;
		private int VIDEO_TYPE_LAYOUT = 1;

		public PhotoAdapter(Context context, int layoutResourceID, ArrayList<MediaEntry> allList, Session sessionID) {
			super(context, layoutResourceID, allList, sessionID);
			this.subList = new ArrayList<MediaEntry>();
			this.subList.addAll(allList);
		}

		@Override
		public void setGridSize(int GridSize) {
			mAdapterGridSize = GridSize;
		}

		/**
		 * subList receives the entry objects from list itself, so selection flags set on allList
		 * show up here.
		 */
		public void addList(ArrayList<MediaEntry> list) {

			subList.clear();
			for (int i = 0; i < list.size(); i++) {
				MediaEntry item = new MediaEntry();
				item = list.get(i);
				subList.add(item);
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Folders and photos share layout 0 and everything else uses layout 1; an out-of-range
		 * position gives 0.
		 */
		@Override
		public int getItemViewType(int position) {
			int mediaItemType = 0;
			if (subList == null || (subList != null && subList.size() <= position)) {
				return mediaItemType;
			}

			MediaEntry bean = subList.get(position);
			if (bean.getMediaType().equals("photo") || bean.getMediaType().equals("folder")) {
				mediaItemType = PHOTO_TYPE_LAYOUT;
			} else {
				mediaItemType = VIDEO_TYPE_LAYOUT;
			}
			return mediaItemType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (subList == null || (subList != null && subList.size() <= position)) {
				return null;
			}

			// In selection mode, a recycled cell is tinted when its position is set in
			// mSelectedItemsIds; outside it the tint is cleared.
			if (convertView != null) {
				convertView.setBackgroundColor(mModeAction == 1 && mSelectedItemsIds.get(position) ? 0x9934B5E4 : Color.TRANSPARENT);
			}

			PhotoViewHolder photoHolder = null;
			VideoViewHolder videoHolder = null;

			MediaEntry bean = subList.get(position);

			int itemType = getItemViewType(position);

			// Raised to at least 1 so the trigger below stays positive before any load has run.
			if (currentPage < 1)
				currentPage = 1;

			// load the next page when this position is reached
			int nButtom = 99 * currentPage - Constants.GRID_NUMBER*3;
			if (nButtom == position && subList.size() != allCount) {
				mCommandResultController.reset();
				if (mProcessThread != null)
					mProcessThread.interrupt();
				mProcessThread = new Thread(new LoadFile(false));
				mProcessThread.start();
			}

			// A new cell is inflated and its views cached in a holder on the tag; a recycled cell
			// reuses its holder and only its image size is updated.
			if (convertView == null) {
				if (itemType == PHOTO_TYPE_LAYOUT) {
					convertView = View.inflate(getActivity(), R.layout.photos_sub, null);
					photoHolder = new PhotoViewHolder();
					photoHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
					photoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mAdapterGridSize, mAdapterGridSize));
					photoHolder.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
					photoHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
					photoHolder.imgCheck = (ImageView) convertView.findViewById(R.id.item_checkbox);
					convertView.setTag(photoHolder);
				} else {
					convertView = View.inflate(getActivity(), R.layout.videos_sub, null);
					videoHolder = new VideoViewHolder();
					videoHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgVideo);
					videoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
					videoHolder.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
					videoHolder.imgInfo = (ImageView) convertView.findViewById(R.id.imgVideoInfo);
					videoHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDuration);
					videoHolder.imgCheck = (ImageView) convertView.findViewById(R.id.item_checkbox);
					convertView.setTag(videoHolder);
				}
			} else {
				if (itemType == PHOTO_TYPE_LAYOUT) {
					photoHolder = (PhotoViewHolder) convertView.getTag();
					photoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
				} else {
					videoHolder = (VideoViewHolder) convertView.getTag();
					videoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mAdapterGridSize, mAdapterGridSize));
				}
			}

			if (null == bean)
				return convertView;

			if (itemType == PHOTO_TYPE_LAYOUT) {
				imageLoaderSet(bean, photoHolder.imgPhoto, null, R.drawable.ic_photo_grid);

				// Folders show their name; a folder with an empty id gets the placeholder image
				// and no mark.
				if ("folder".equals(bean.getMediaType())) {
					photoHolder.txtTitle.setText(bean.getFileName());
					photoHolder.txtTitle.setVisibility(View.VISIBLE);
					if (Utils.isStringEmpty(bean.getId())) {
						photoHolder.imgMark.setVisibility(View.INVISIBLE);
						photoHolder.imgPhoto.setImageResource(R.drawable.ic_photo_grid);
					}
				} else {
					photoHolder.txtTitle.setVisibility(View.GONE);
					photoHolder.imgMark.setVisibility(View.GONE);
				}

				// In selection mode, the checkbox image follows the entry's flag and is raised
				// above the thumbnail.
				if (mModeAction == 1) {
					if (bean.isSelect()) {
						photoHolder.imgCheck.setImageResource(R.drawable.checkbox_delete_o);
					} else {
						photoHolder.imgCheck.setImageResource(R.drawable.checkbox_delete);
					}

					photoHolder.imgCheck.setVisibility(View.VISIBLE);
					photoHolder.imgCheck.bringToFront();
				} else {
					photoHolder.imgCheck.setVisibility(View.INVISIBLE);
				}
			} else {
				imageLoaderSet(bean, videoHolder.imgPhoto, null, R.drawable.ic_video_grid);

				// A video with an id shows the play mark and its converted duration; one without
				// an id gets the placeholder.
				if ("video".equals(bean.getMediaType())) {
					if (Utils.isStringEmpty(bean.getId())) {
						videoHolder.imgMark.setVisibility(View.INVISIBLE);
						videoHolder.imgPhoto.setImageResource(R.drawable.ic_video_grid);
					} else {
						videoHolder.imgMark.setImageResource(R.drawable.btn_play_list_pressed);
						videoHolder.imgMark.bringToFront();
						videoHolder.imgMark.setVisibility(View.VISIBLE);
						videoHolder.txtDate.setText(Utils.convertDuration(bean.getDuration()));
						videoHolder.txtDate.setVisibility(View.VISIBLE);
					}
				}

				if (mModeAction == 1) {
					videoHolder.imgInfo.setVisibility(View.INVISIBLE);
					if (bean.isSelect()) {
						videoHolder.imgCheck.setImageResource(R.drawable.checkbox_delete_o);
					} else {
						videoHolder.imgCheck.setImageResource(R.drawable.checkbox_delete);
					}
					videoHolder.imgCheck.setVisibility(View.VISIBLE);
					videoHolder.imgCheck.bringToFront();
				} else {
					videoHolder.imgInfo.setVisibility(View.VISIBLE);
					videoHolder.imgCheck.setVisibility(View.INVISIBLE);
				}

				// The info icon passes this entry to mOnPhotoItemClickListener.
				videoHolder.imgInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnPhotoItemClickListener != null) {
							mOnPhotoItemClickListener.onItemClick(v, bean);
						}
					}
				});
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return subList == null ? 0 : subList.size();
		}

		@Override
		public Object getItem(int position) {
			if (subList == null || (subList != null && subList.size() <= position)) {
				return null;
			}

			return subList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * List-mode adapter over the same entries, with title, size, color label, rating and date on
	 * each row.
	 */
	private class PhotoListAdapter extends ItemListAdapter {
		private ArrayList<MediaEntry> subList = null;

		public PhotoListAdapter(Context context, int layoutResourceID, ArrayList<MediaEntry> allList, Session session) {
			super(context, layoutResourceID, allList, session);
			this.subList = new ArrayList<MediaEntry>();
			this.subList.addAll(allList);
		}

		public void addList(ArrayList<MediaEntry> list) {
			subList.clear();
			for (int i = 0; i < list.size(); i++) {
				MediaEntry item = new MediaEntry();
				item = list.get(i);
				subList.add(item);
			}
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (subList == null || (subList != null && subList.size() <= position)) {
				return null;
			}

			// A recycled row is tinted when its position is selected in selection mode and cleared
			// otherwise.
			if (null != convertView) {
				if (mModeAction == 1) {
					convertView.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4 : Color.TRANSPARENT);
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			PhotoViewHolder photoHolder = null;
			MediaEntry bean = subList.get(position);

			if (currentPage < 1)
				currentPage = 1;
			// load the next page when this position is reached
			int nButtom = 99 * currentPage - 9;

			if (nButtom == position && subList.size() != allCount) {
				mCommandResultController.reset();
				if (mProcessThread != null)
					mProcessThread.interrupt();
				mProcessThread = new Thread(new LoadFile(false));
				mProcessThread.start();
			}

			if (null == convertView) {
				convertView = View.inflate(getActivity(), R.layout.photos_list_sub, null);
				photoHolder = new PhotoViewHolder();

				photoHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
				photoHolder.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
				photoHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				photoHolder.txtTitle.setSelected(true);

				photoHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				photoHolder.relativeInfo = (RelativeLayout) convertView.findViewById(R.id.imgPlayLayout);
				photoHolder.imgInfo = (ImageView) convertView.findViewById(R.id.imgPhotoInfo);
				photoHolder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
				photoHolder.txtFileSize = (TextView) convertView.findViewById(R.id.txtFileSize);
				photoHolder.timeLayout = (LinearLayout) convertView.findViewById(R.id.timeLayout);
				photoHolder.colorRatingLayout = (LinearLayout) convertView.findViewById(R.id.colorRatingLayout);
				photoHolder.txtColor = (TextView) convertView.findViewById(R.id.txtColorlabel);
				photoHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);

				convertView.setTag(photoHolder);
				// A newly inflated row for an already selected entry is marked as selected in the
				// adapter while in list mode.
				if (null != bean && bean.isSelect()) {
					if (displayMode == 1) {
						selectView(position, true);
					}
				}
			} else {
				photoHolder = (PhotoViewHolder) convertView.getTag();
			}

			if (null == bean)
				return convertView;

			if ("photo".equals(bean.getMediaType())) {
				imageLoaderSet(bean, photoHolder.imgPhoto, null, R.drawable.ic_photo_list);
				photoHolder.txtDuration.setVisibility(View.GONE);
				photoHolder.imgMark.setVisibility(View.INVISIBLE);
			} else {
				imageLoaderSet(bean, photoHolder.imgPhoto, null, R.drawable.ic_video_list);
				photoHolder.txtDuration.setText(Utils.convertDuration(bean.getDuration()));
				photoHolder.txtDuration.setVisibility(View.VISIBLE);
				photoHolder.imgMark.bringToFront();
				photoHolder.imgMark.setVisibility(View.VISIBLE);
			}

			photoHolder.imgInfo.setVisibility(View.VISIBLE);
			photoHolder.txtTitle.setText(bean.getPictureTitle());

			photoHolder.colorRatingLayout.setVisibility(View.VISIBLE);

			// A successful parse is taken to mean the size string is numeric before Long.valueOf
			// converts it; otherwise the size is hidden.
			boolean isNum = true;
			try {
				NumberFormat.getInstance().parse(bean.getFileSize());
			} catch (ParseException e) {
				isNum = false;
			}

			if (isNum) {
				String fileSize = Utils.readableFileSize(Long.valueOf(bean.getFileSize()));
				photoHolder.txtFileSize.setText(fileSize);
				photoHolder.txtFileSize.setVisibility(View.VISIBLE);
			} else {
				photoHolder.txtFileSize.setVisibility(View.INVISIBLE);
			}

			// Label "0" or an empty label shows the no-label drawable; any other value is colored
			// through convertLabelToColor.
			if (bean.getColorLevel().equals("0") || bean.getColorLevel().isEmpty()) {
				photoHolder.txtColor.setBackgroundResource(R.drawable.ic_color_label_no_l);
			} else {
				photoHolder.txtColor.setBackgroundColor(convertLabelToColor(bean.getColorLevel()));
			}

			// Layer 2 of the rating bar's progress drawable is tinted yellow before the converted
			// star value is set.
			if (null != bean.getRating()) {
				float ratingFloat = Float.parseFloat(CommonResource.convertRatingToStar(bean.getRating()));
				LayerDrawable stars = (LayerDrawable) photoHolder.ratingBar.getProgressDrawable();
				stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
				photoHolder.ratingBar.setRating(ratingFloat);
				photoHolder.ratingBar.setVisibility(View.VISIBLE);
			} else {
				photoHolder.ratingBar.setVisibility(View.INVISIBLE);
			}

			// Servers passing the 4.1.0 check get dateCreated shown as it is; others get it parsed
			// as a number and converted to a date.
			if (ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion())) {
				photoHolder.txtDate.setText(bean.getDateCreated());

			} else
				photoHolder.txtDate.setText(Utils.convertTimeToDate(Long.valueOf(bean.getDateCreated())));

			if (mModeAction == 1) {
				photoHolder.imgInfo.setVisibility(View.INVISIBLE);
			} else {
				photoHolder.imgInfo.setVisibility(View.VISIBLE);
			}

			photoHolder.imgInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnPhotoItemClickListener != null) {
						mOnPhotoItemClickListener.onItemClick(v, bean);
					}
				}
			});

			// Final copy so the listeners below can forward clicks to this row's views.
			final PhotoViewHolder holder = photoHolder;

			photoHolder.relativeInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.imgInfo.performClick();
				}
			});

			// A long press opens selection if it is not already open; returning false leaves the
			// event unconsumed.
			photoHolder.imgPhoto.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mActionMode == null) {
						mActionMode = mActivity.startSupportActionMode(new ActionBarCallBack());
						if (getActivity() instanceof MainPhotosActivity) {
							((MainPhotosActivity) getActivity()).setAttachedFragmentActionModeRef(mActionMode);
						}
					}
					return false;
				}
			});

			photoHolder.imgPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DebugLog.log("onItemClick() called");
					MediaEntry bean = subList.get(position);
					// Outside selection, photos and videos are handed to the player after 10 ms
					// with the whole list and this position; other types do nothing. In selection
					// mode, the entry flag and the adapter selection toggle together.
					if (mModeAction == 0) {
						// list play
						if ("photo".equals(bean.getMediaType())) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									int realIdx = position;
									MediaPlayerManager.getInstance().setContentStreaming(allList, realIdx, currentPage, allCount, 
											menuType, fileType, 6, sortItem, sortOrder, hasAuthority(), false);
								}
							}, 10);
						}
						if ("video".equals(bean.getMediaType())) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									int realIdx = position;
									MediaPlayerManager.getInstance().setContentStreaming(allList, realIdx, currentPage, allCount, 
											menuType, fileType, 6, sortItem, sortOrder, hasAuthority(), false);
								}
							}, 10);
						}
					} else {
						// toggle selection in action mode
						bean.setSelect(!bean.isSelect());

						// Update model
						if (displayMode == 1) {
							mListAdapter.toggleSelection(position);
						}
						else {
							mGridAdapter.toggleSelection(position);
						}
					}

				}
			});

			// The row, the title and the info area all forward to the thumbnail's click and
			// long-click handlers, so each part of the row acts the same way.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.imgPhoto.performClick();
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					holder.imgPhoto.performLongClick();
					return false;
				}
			});

			photoHolder.txtTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.imgPhoto.performClick();
				}
			});

			photoHolder.txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					holder.imgPhoto.performLongClick();
					return false;
				}
			});

			return convertView;
		}

		@Override
		public int getCount() {
			return subList == null ? 0 : subList.size();
		}

		@Override
		public Object getItem(int position) {
			if (subList == null || (subList != null && subList.size() <= position)) {
				return null;
			}

			return subList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * Cached child views of one row or cell, stored as the view's tag. List rows fill most fields;
	 * grid photo cells fill only the image, mark, title and checkbox.
	 */
	static class PhotoViewHolder {
		public ImageView imgPhoto = null;
		public ImageView imgMark = null;
		public TextView txtTitle = null;
		public TextView txtDate = null;
		public CheckBox chk = null;
		public ImageView imgCheck = null;
		public ImageView imgInfo = null;
		public TextView txtDuration = null;
		public RelativeLayout relativeInfo = null;
		public LinearLayout timeLayout = null;
		public LinearLayout colorRatingLayout = null;
		public RatingBar ratingBar = null;
		public TextView txtColor = null;
		public TextView txtFileSize = null;
		public TextView txtCount = null;

	}

	/**
	 * Child views of a grid video cell; txtDate is bound to the duration view.
	 */
	static class VideoViewHolder {
		ImageView imgPhoto = null;
		ImageView imgMark = null;
		ImageView imgInfo = null;
		TextView txtDate = null;
		CheckBox chk = null;
		ImageView imgCheck = null;
		ImageView imgPlay = null;
		TextView txtDuration = null;

	}

	/**
	 * Calls the server's cleanFile for each selected entry, with type 0 for photos and 1 for
	 * anything else, and stops at a cancel. queryResult keeps only the last result, and
	 * handlerRefresh then reloads.
	 */
	private class cleanFile implements Runnable {
		public void run() {
			if (mPhotoStationAPI == null) {
				mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
			}
			PhotoListData deleteData;
			deleteData = new PhotoListData();
			mCallbacks.onDataStart();

			for (int i = 0; i < allList.size(); i++) {
				if (mCommandResultController.isCancelled()) {
					break;
				}

				MediaEntry bean = allList.get(i);
				cancelController.setObject(mCommandResultController);
				if (bean.isSelect()) {
					String fileID = bean.getId();
					if ("photo".equals(bean.getMediaType())) {
						queryResult = mPhotoStationAPI.cleanFile(deleteData, 0, fileID, cancelController);
					} else {
						queryResult = mPhotoStationAPI.cleanFile(deleteData, 1, fileID, cancelController);
					}
				}
			}
			handlerRefresh.sendEmptyMessage(0);
		}
	}

	private class DeleteFile implements Runnable {
		public void run() {
			if (mPhotoStationAPI == null) {
				mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
			}
			PhotoListData deleteData;
			deleteData = new PhotoListData();

			// Stays false unless a selected entry is handled, so the following LoadFile can skip
			// querying when nothing changed.
			needRefresh = false;
			mCallbacks.onDataStart();
			String fileID;

			boolean isSelectAll = true;

			// In the trash, a selection covering every loaded entry is cleaned with two bulk
			// calls, type 0 and type 1, instead of one call per entry.
			if (menuType == 9) {
				for (int i = 0; i < allList.size(); i++) {
					if (false == allList.get(i).isSelect()) {
						isSelectAll = false;
						break;
					}
				}
			}

			if (isSelectAll && menuType == 9) {
				deleteData = new PhotoListData();
				needRefresh = true;
				// Each bulk step checks for a cancel and ends with data complete, skipping the
				// reload message.
				if (mCommandResultController.isCancelled()) {
					mCallbacks.onDataComplete();
					return;
				}

				mCommandResultController.reset();
				cancelController.setObject(mCommandResultController);
				queryResult = mPhotoStationAPI.cleanAllFile(deleteData, 0, cancelController);

				if (mCommandResultController.isCancelled()) {
					mCallbacks.onDataComplete();
					return;
				}

				mCommandResultController.reset();
				queryResult = mPhotoStationAPI.cleanAllFile(deleteData, 1, cancelController);

				if (mCommandResultController.isCancelled()) {
					mCallbacks.onDataComplete();
					return;
				}

				if (displayMode == 1) {
					mListAdapter.selectAllView(false);
				} else {
					mGridAdapter.selectAllView(false);
				}

			} else {
				for (int i = 0; i < allList.size(); i++) {
					if (mCommandResultController.isCancelled()) {
						mCallbacks.onDataComplete();
						return;
					}

					MediaEntry bean = allList.get(i);
					cancelController.setObject(mCommandResultController);
					if (bean.isSelect()) {
						needRefresh = true;
						if ("folder".equals(bean.getMediaType())) {
							// Folders are addressed by the current STACK path plus their name;
							// other entries by their id.
							fileID = Constants.STACK.getCurrent() + bean.getFileName();
						} else {
							fileID = bean.getId();
						}

						// Menus 0, 1, 2, 7 and 8 delete the file itself, 9 cleans it from the
						// trash, and every other menu removes it from albumId.
						if (menuType == 0 || menuType == 1 || menuType == 2 || menuType == 7 || menuType == 8) {
							if ("photo".equals(bean.getMediaType())) {
								mPhotoStationAPI.deleteFile(deleteData, fileID, Constants.NOW_SELECT_POLICY, cancelController);
							} else {
								mPhotoStationAPI.deleteVideo(deleteData, fileID, Constants.NOW_SELECT_POLICY, cancelController);
							}
						} else if (menuType == 9) {
							if ("photo".equals(bean.getMediaType())) {
								mPhotoStationAPI.cleanFile(deleteData, 0, fileID, cancelController);
							} else {
								mPhotoStationAPI.cleanFile(deleteData, 1, fileID, cancelController);
							}
						} else {
							if ("photo".equals(bean.getMediaType())) {
								mPhotoStationAPI.removeFileFromAlbum(deleteData, fileID, albumId,
										Constants.NOW_SELECT_POLICY, cancelController);
							} else {
								mPhotoStationAPI.removeVideoFromAlbum(deleteData, fileID, albumId,
										Constants.NOW_SELECT_POLICY, cancelController);
							}

						}

						// The adapter's selection at index i is dropped as each entry is
						// processed.
						if (displayMode == 1) {
							if (mListAdapter != null)
								mListAdapter.deleteSelection(i);
						} else {
							if (mGridAdapter != null)
								mGridAdapter.deleteSelection(i);
						}
						if (mCommandResultController.isCancelled()) {
							mCallbacks.onDataComplete();
							return;
						}

					}
				}
			}

			// Reached only when nothing was cancelled; handDel then leads to the reload.
			handDel.sendEmptyMessage(0);
		}
	}

	/**
	 * Recovers each selected entry with type 0 for photos and 1 for anything else, using a new
	 * PhotoListData per entry, then hands over to handlerRefresh.
	 */
	private class recoverFile implements Runnable {
		public void run() {
			if (mPhotoStationAPI == null) {
				mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
			}
			PhotoListData deleteData;
			deleteData = new PhotoListData();

			mCallbacks.onDataStart();

			for (int i = 0; i < allList.size(); i++) {
				if (mCommandResultController.isCancelled()) {
					break;
				}

				MediaEntry bean = allList.get(i);
				cancelController.setObject(mCommandResultController);

				deleteData = new PhotoListData();
				if (bean.isSelect()) {
					String fileID = bean.getId();
					if ("photo".equals(bean.getMediaType())) {
						queryResult = mPhotoStationAPI.recoverFile(deleteData, 0, fileID, cancelController);
					} else {
						queryResult = mPhotoStationAPI.recoverFile(deleteData, 1, fileID, cancelController);
					}
				}
			}
			handlerRefresh.sendEmptyMessage(0);
		}
	}

	/**
	 * Used by both views through OnItemSingleClickListener. Outside selection, photos and videos
	 * are handed with the whole list and position to MediaPlayerManager after 10 ms, and folders
	 * do nothing. In selection mode, the entry flag and the adapter selection toggle together so
	 * they stay in step.
	 */
	class ContentOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(final AdapterView<?> parent ,final View view, final int position, final long id) {
			DebugLog.log("onItemClick() called");
			MediaEntry bean = allList.get(position);
			if (mModeAction == 0) {
				// play photo/video
				if ("photo".equals(bean.getMediaType())) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							int realIdx = position;
							MediaPlayerManager.getInstance().
									setContentStreaming(allList, realIdx, currentPage, allCount,
											menuType, fileType, 6, sortItem, sortOrder, hasAuthority(), false);
						}
					}, 10);
				}
				if ("video".equals(bean.getMediaType())) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							int realIdx = position;
							MediaPlayerManager.getInstance().
									setContentStreaming(allList, realIdx, currentPage, allCount,
											menuType, fileType, 6, sortItem, sortOrder, hasAuthority(), false);
						}
					}, 10);
				}
			} else {
				// toggle selection in action mode
				bean.setSelect(!bean.isSelect());

				// Update model
				if (displayMode == 1) {
					mListAdapter.toggleSelection(position);
				}
				else {
					mGridAdapter.toggleSelection(position);
				}
			}
		}
	}

	class ContentOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Opens selection on the first long press; returning false leaves the event
			// unconsumed.
			if (mActionMode == null) {
				mActionMode = mActivity.startSupportActionMode(new ActionBarCallBack());
				if (getActivity() instanceof MainPhotosActivity) {
					((MainPhotosActivity) getActivity()).setAttachedFragmentActionModeRef(mActionMode);
				}
			}
			return false;
		}
	}

	// Selects or deselects all items off the UI thread.
	private class SelectAllThread extends Thread {
		/**
		 * true selects everything, false clears everything.
		 */
		private boolean selecteAll = true;
		private boolean isStop = false;

		public SelectAllThread(boolean selecteAll) {
			this.selecteAll = selecteAll;
		}
		
		/**
		 * Sets isStop before the standard interrupt.
		 */
		@Override
		public void interrupt() {
			isStop = true;
			super.interrupt();
		}
		
		/**
		 * Sets selectAllMode first so the select-all item toggles the right way on the next click,
		 * then updates the adapter's selection and every entry's flag.
		 */
		@Override
		public void run() {
			if (selecteAll) {
				selectAllMode = SelectAllMode.SELECT_ALL;

				if (displayMode == 1) {
					mListAdapter.selectAllView(true);
				} else {
					mGridAdapter.selectAllView(true);
				}
				for (int i = 0; i < allList.size(); i++) {
					allList.get(i).setSelect(true);
				}
			} else {
				selectAllMode = SelectAllMode.NOT_SELECT_ALL;

				if (displayMode == 1) {
					PhotoListAdapter listAdapter = mListAdapter;
					if (null != listAdapter) {
						listAdapter.selectAllView(false);
					}
				} else {
					PhotoAdapter gridAdapter = mGridAdapter;
					if (null != gridAdapter) {
						gridAdapter.selectAllView(false);
					}
				}
				for (int i = 0; i < allList.size(); i++) {
					allList.get(i).setSelect(false);
				}
			}
		}
	}

	/**
	 * List view scroll event.
	 */
	class ListViewOnScrollEvent implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;;

		/**
		 * Acts only while list mode is shown: image loading pauses during a fling and resumes when
		 * idle or when touch scrolling.
		 */
		@Override
		public void onScrollStateChanged(AbsListView listView, int scrollState) {
			if (displayMode != 0) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					imageLoader.pause();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					imageLoader.resume();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.resume();
					break;
				default:
					break;
				}
			}
		}

		// firstVisibleItem :第一个顶部的item position
		// visibleItemCount :可见的item个数
		// totalItemCount :总共的item个数
		@Override
		public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			DebugLog.log("firstVisibleItem: " + firstVisibleItem);

			// Records the top position for restoring after a mode or size change.
			if (displayMode != 0) {
				firstImageIdx = firstVisibleItem;
			}
		}
	}

	class GridViewOnScrollEvent implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;;

		/**
		 * Acts only while grid mode is shown, with the same pause-and-resume rule as the list
		 * listener.
		 */
		@Override
		public void onScrollStateChanged(AbsListView gridView, int scrollState) {
			if (displayMode != 1) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					imageLoader.pause();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					imageLoader.resume();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.resume();
					break;
				default:
					break;
				}
			}
		}

		// firstVisibleItem :第一个顶部的item position
		// visibleItemCount :可见的item个数
		// totalItemCount :总共的item个数
		@Override
		public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Records the grid's top position for setSelection after a mode or column change.
			if (displayMode != 1) {
				firstImageIdx = firstVisibleItem;
			}
		}
	}

}
