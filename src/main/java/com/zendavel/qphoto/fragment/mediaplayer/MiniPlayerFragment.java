/*
 * Hosts the media player UI in three view states (minimized, expanded and full screen) and keeps
 * it in step with the playback controller through Otto bus events. PlayListChangeEvent and
 * PlayStateEvent posts update mPlayList, mIndex and mPlayState. Those fields drive the gallery
 * strip, both control panels, the action bar counter and the no-content layout. User input from
 * the panels, gallery and menus goes back out as numbered UI actions through the inherited
 * sendUIAction, or as posts to MediaPlayerManagerV2. A child fragment picked by play mode renders
 * the content, and changeViewState is the one path between states, asking the user to confirm
 * marked deletions before the player shrinks or closes.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.PageContentControlInterface;
import com.zendavel.qphoto.fragment.QPhotoOperationManager;
import com.zendavel.qphoto.fragment.QPhotoOperationManagerCallback;
import com.zendavel.qphoto.fragment.detail.QphotoDetailFragmentMenuItemClickCallback;
import com.zendavel.qphoto.fragment.detail.QphotoInfoIconClickInterface;
import com.zendavel.qphoto.fragment.mediaplayer.component.ControlNotifyCallback;
import com.zendavel.qphoto.fragment.mediaplayer.component.PanelControl;
import com.zendavel.qphoto.fragment.mediaplayer.component.PlayerMiniPanelHolder;
import com.zendavel.qphoto.fragment.mediaplayer.component.PlayerPanelHolder;
import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayListChangeEvent;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.fragment.timelineview.ChildFragmentCallback;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.multizone.MultiZoneManagerV2;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.transferstatus.PhotoUtils;
import com.zendavel.qphoto.uicomponent.SingleClickListener;
import com.zendavel.qphoto.wrapper.stationapi.PSAuthorityHelper;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_DrawerWithRight;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.recycleview.galley.QBU_RecycleGalley;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides being the player UI, it is the view-state controller that others query and subscribe to,
 * the receiver of child-fragment lifecycle callbacks through onChildViewCreated, and the
 * EasyPermissions callback target that forwards permission results to mPermissionChecker.
 */
public class MiniPlayerFragment extends BasePlayerUIFragment implements MiniPlayerViewStateCtrl, ControlNotifyCallback, ChildFragmentCallback<BasePlayerUIFragment>, EasyPermissions.PermissionCallbacks{
    //region Data Member
    //region  View State Data
    private NoContentLayoutHolder mNoContentHolder;
    /**
     * Loading indicator: shown on controller request 2, and hidden on request 3, on every index
     * change, when the active child's view is created and when the player closes.
     */
    private ViewGroup mProgressView;
    /**
     * Full-size touch catcher made visible only by Minimize; in the expanded state a tap on it
     * switches to full screen.
     */
    private ViewGroup mBlockTouchView;
    /**
     * Created in onViewCreated, so checkAutoHideState must not run before the view exists.
     */
    private AutoHideHelper mAutoHideHelper;
    /**
     * Entry waiting for a download-folder grant; set before the folder chooser opens and read back
     * in onActivityResult to retry the download.
     */
    private QCL_MediaEntry mSelectedBean;
    /**
     * Starts minimized; only changeViewState assigns it, after the state-specific layout work has
     * run.
     */
    int mViewState = VIEW_STATE_MINIMIZE;

    /**
     * Whether the full-screen overlay is meant to be visible; toggled by
     * handleOverlayShowHideRequest and required true for the auto-hide countdown to start.
     */
    private boolean isOverlayOnScreen = true;
    /**
     * Mini panel and full panel share one PanelEventListener, so the same panel action codes reach
     * mPanelEventListener from either panel.
     */
    private PlayerMiniPanelHolder mMiniPlayerPanel = null;
    private PlayerPanelHolder mFullScreenPanel = null;
    /**
     * Parent fragment or hosting activity that hears view-state changes and leave-with-delete
     * requests; cleared in onDetach, so every use checks it for null except the confirm button in
     * showLeaveDeleteDialog.
     */
    private MiniPlayerStateChangeCallback mStateCallback = null;
    /**
     * Listeners registered through addListener; changeViewState walks a copy, so a listener may
     * add or remove listeners while it is being notified.
     */
    private List<ViewStateChangeListener> listeners = new ArrayList<>();
    //endregion
    //region View Component
    private View mPlayerRegion = null;
    /**
     * Full-screen overlay whose visibility follows isOverlayOnScreen, but only while in full
     * screen.
     */
    private ViewGroup mOverlayUIRegion = null;
    /**
     * Container the child player fragment is placed into by replaceFragment.
     */
    private View mFragmentReplaceView = null;
    /**
     * Thumbnail strip bound to the play list entries, with the current index marked selected.
     */
    private QBU_RecycleGalley mGallery = null;
    /**
     * Label showing the remote render device; its position relative to the gallery swaps with
     * orientation.
     */
    private TextView mRemoteDevice = null;
    //endregion
    //region Dimension Data
    private int minimizedLayoutSize = 0;
    //endregion
    //region Player Status & List
    private int mPlayMode = -1;
    /**
     * Index into mPlayList of the item now playing; -1 is treated as no item by onIndexChange.
     */
    private int mIndex = 0;
    /**
     * Last state seen from PlayStateEvent; -1 until the first event, so the first real state
     * always triggers the panel and screen-on updates.
     */
    private int mPlayState = -1;
    /**
     * Null means no list; set and cleared only by handlePlayListChange, and also nulled before a
     * leave-delete dialog so the retried state change skips the dialog.
     */
    private MediaPlayListV2 mPlayList = null;
    //endregion
    //region child fragment related
    private BasePlayerUIFragment currentFragment = null;
    //endregion
    private QphotoInfoIconClickInterface mDetailCallbacks = null;
    /**
     * Set by the multizone menu callbacks; while true the overlay does not auto-hide.
     */
    private boolean isMultizoneMenuOpen = false;
    private boolean isOverflowMenuOpen  = false;
    private boolean isGalleryScroll     = false;
    private boolean isDisplayVRContent  = false;
    /**
     * Makes the mark-delete hint appear once per player session; ClosePlayer resets it.
     */
    private boolean isFirstDeleteClicked = false;
    /**
     * True while the child shows a rotated photo; back press and the option menu both handle this
     * case first.
     */
    private boolean isPhotoRotated = false;
    /**
     * Set after a rotation is saved or a leave-delete is confirmed; when the player closes it asks
     * the state callback to refresh page data.
     */
    private boolean isDataContentChanged = false;
    /**
     * Holds the permission request in flight so the permission result callbacks can route to it;
     * replaced on each download menu tap.
     */
    QBU_DynamicPermission mPermissionChecker = null;
    /**
     * Reference to this fragment, used to launch the media-store delete intent from inside the
     * anonymous operation callback.
     */
    private Fragment mFragment=this;

    //endregion

    //region Constance
    private static final int VIEW_STATE_MINIMIZE = 0;
    /**
     * States are ordered values: 0 minimized, 1 expanded mini panel, 2 full screen.
     */
    private static final int VIEW_STATE_EXPANDED = 1;
    private static final int VIEW_STATE_FULLSCREEN = 2;
    //endregion

    //region override fragment method
    @Override
    public void onAttach(Context context) {
        // A parent fragment implementing the callback is taken first, but an AppCompatActivity
        // context is then cast to MiniPlayerStateChangeCallback and replaces it, so the activity
        // wins when both apply.
        super.onAttach(context);
        if(getParentFragment() != null && getParentFragment() instanceof MiniPlayerStateChangeCallback){
            mStateCallback = (MiniPlayerStateChangeCallback)getParentFragment();
        }
        if(context instanceof AppCompatActivity){
            mStateCallback = (MiniPlayerStateChangeCallback)context;
        }

        if(context instanceof QphotoInfoIconClickInterface){
            mDetailCallbacks = (QphotoInfoIconClickInterface)context;
        }
    }

    /**
     * Dropping the callback here keeps a detached fragment from calling into its old host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mStateCallback = null;
    }

    /**
     * Enables the options menu so onPrepareOptionsMenu and onOptionsItemSelected are called; both
     * only act in full screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_miniplayer, container, false);
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * Consumes back in priority order: leave photo rotation first, then let the child fragment
     * handle it, then step down from full screen to expanded. Returning false lets the host handle
     * back, for example in the expanded or minimized state.
     */
    @Override
    public boolean processBackPress() {
        if(isPhotoRotated){
            isPhotoRotated = false;
            sendUIAction(73, null);
            return true;
        }
        if(currentFragment!=null && currentFragment.processBackPress()){
            return true;
        }else{
            if(mViewState == VIEW_STATE_FULLSCREEN){
                changeViewState(VIEW_STATE_EXPANDED);
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Wires both control panels to the shared panel listener and prepares the gallery. A gallery
     * tap asks the controller to play the tapped position only when it differs from mIndex.
     * Reaching the end of the gallery sends the same action that handlePlayStateChange sends when
     * the list can load more. The minimized size comes from the theme's list item height, giving a
     * square mini player.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View miniPanelView = view.findViewById(R.id.mini_panel_overlay);
        mMiniPlayerPanel = new PlayerMiniPanelHolder(miniPanelView);
        BindPanelListener(mMiniPlayerPanel);

        mPlayerRegion = view.findViewById(R.id.playContentLayout);
        mOverlayUIRegion = view.findViewById(R.id.overlayUILayout);

        View fullPanelView = view.findViewById(R.id.player_control_panel);
        mFullScreenPanel = new PlayerPanelHolder(fullPanelView);
        BindPanelListener(mFullScreenPanel);

        mGallery = view.findViewById(R.id.player_gallery);
        mGallery.setGalleyLayout(new QBU_HolderLayoutPair(GalleryHolder.class, R.layout.qphoto_base_gallery_item));
        mGallery.setOnItemClickListener(new QBU_RecycleGalley.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object obj) {
                if (mIndex != position) {
                    sendUIAction(5, position);
                }
            }
        });
        mGallery.setOnDataEndReachedListener(new QBU_RecycleGalley.OnDataEndReachedListener() {
            @Override
            public void OnDataEndReached(int position) {
                sendUIAction(70, null);
            }
        });
        mGallery.setScrollStateListener(new QBU_RecycleGalley.OnGalleryScrollListener() {
            @Override
            public void OnGalleryScroll(boolean isScroll) {
                isGalleryScroll = isScroll;
                checkAutoHideState();
            }
        });
        mGallery.prepare();
        mRemoteDevice = view.findViewById(R.id.textView_remote_deviceName);
        ViewGroup noContentView = view.findViewById(R.id.noContentLayout);
        mNoContentHolder = new NoContentLayoutHolder(noContentView);

        minimizedLayoutSize = QCL_CommonFunctions.getAttributeResInInt(getContext(), android.R.attr.listPreferredItemHeight);
        mFragmentReplaceView = view.findViewById(R.id.miniplayer_photofragment_replace_target);
        mProgressView = view.findViewById(R.id.MinplayerProgLayout);
        mBlockTouchView = view.findViewById(R.id.block_touch_layout);
        mBlockTouchView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClickTrigger(View v) {
                if (mViewState == VIEW_STATE_FULLSCREEN || mViewState == VIEW_STATE_EXPANDED) {
                    changeViewState(mViewState == VIEW_STATE_FULLSCREEN ? VIEW_STATE_EXPANDED : VIEW_STATE_FULLSCREEN);
                }
             }});

        mAutoHideHelper = new AutoHideHelper();
    }

    /**
     * Clearing the gallery data here keeps the adapter from holding old play items while the view
     * is rebuilt.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mGallery.data().clear();
    }

    /**
     * Handles two results. A confirmed media-store delete reports success to the operation
     * callback, which refreshes the list. A folder-chooser result resolves the picked document URI
     * to a path; if resolving throws, dir keeps its initial value. When the picked folder is the
     * one permission is needed for, it becomes the download folder, the grant is persisted, and
     * the download of mSelectedBean is retried. Otherwise a toast names the folder the user must
     * pick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentPath) {
        if(requestCode != QBW_ChooseFolderWithPermission.REQUEST_CODE_CHOOSE_FOLDER){
            if(requestCode == SystemConfig.REQUEST_DELETE_BY_MEDIASTORE && requestCode == SystemConfig.REQUEST_DELETE_BY_MEDIASTORE && resultCode == Activity.RESULT_OK) {
                mQPhotoOperationManagerCallback.onOperationEnd(QPhotoOperationManagerCallback.EndReason.REASON_SUCCESS);
            }
        }else{
            Context context = getContext();
            String dir = "";
            try {
                dir = QCL_SAFFunc.getAbsolutePath(context, intentPath.getData(), true);
                dir = QBW_ChooseFolderWithPermission.formatDir(dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(QBW_ChooseFolderWithPermission.isPermissionChooseTargetFolder(dir)) {
                Toast.makeText(context, getString(R.string.permission_need_access_permission, dir), Toast.LENGTH_SHORT).show();
                QBW_ChooseFolderWithPermission.setAsDownloadFolderPath(context, dir);
                QBW_ChooseFolderWithPermission.shouldSetDocumentFolderPermission(getActivity(), requestCode, resultCode, intentPath);
                QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
                QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(QphotoPlayerOptionMenuFunctionExecuter.ACTION_DOWNLOAD_TO_DOWNLOAD_FOLDER, getActivity(), server, mSelectedBean);
            }else{
                Toast.makeText(context, getString(R.string.permission_folder_not_get, QBW_ChooseFolderWithPermission.getPermissionChooseFolder()), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The menu is built only in full screen. While a photo is rotated the normal player menu is
     * replaced by the rotate-confirm menu, after clearing whatever was inflated before.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(mViewState == VIEW_STATE_FULLSCREEN) {
            MenuInflater inflater = getActivity().getMenuInflater();
            if(!isPhotoRotated) {
                MediaPlayerManagerV2.getInstance().prepareOptionMenu(menu, inflater);
            }else{
                menu.clear();
                inflater.inflate(R.menu.action_menu_image_rotated, menu);
            }
        }
    }

    /**
     * In full screen the detail item opens the info panel for the current entry, with edit rights
     * granted only if the account can write this page and the entry is not a local file. Other
     * items try this fragment's handlers first, then the manager's.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(mViewState == VIEW_STATE_FULLSCREEN) {
            if (item.getItemId() == R.id.detail && mDetailCallbacks != null && mPlayList != null && mPlayList.size() > 0) {
                PlayInfo info = mPlayList.get(mIndex);
                if (info == null) {
                    return true;
                }
                boolean isWritable = PSAuthorityHelper.getWritableAuthority(QPhotoManager.getInstance().getNasInfoHelper().getCurrentLoginInfo(), QPhotoManager.getInstance().getCurrentServer(), mPlayList.getPageInfo(), SystemConfig.SELECTMENU_TYPE);
                mDetailCallbacks.OnInfoIconClick(info.entry, isWritable && !info.isLocalFile(), -1, mDetailMenuClickListener);
                return false;
            }
            if(doOptionsItemSelected(item)){
                return true;
            }else if(MediaPlayerManagerV2.getInstance().handleOptionsItemSelected(item)){
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on the entry at mIndex, after a bounds check so an empty or shrunken list returns
     * false. Download actions ask for runtime permission only below Android 13. Delete has two
     * behaviors. For source type 1 it confirms and deletes the local file at once. Otherwise it
     * toggles a delete mark on the item, refreshes that gallery cell and shows a one-time hint;
     * marked items are only acted on when leaving full screen through showLeaveDeleteDialog.
     */
    protected boolean doOptionsItemSelected(MenuItem item) {
        if(mPlayList == null){
            return false;
        }
        if (mIndex >= 0 && mIndex < mPlayList.size()) {
            PlayInfo playInfo = mPlayList.get(mIndex);
            QCL_MediaEntry bean = playInfo.entry;
            QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
            if(server == null && (mPlayList.getSourceType() == 0 || mPlayList.getSourceType() == 0)){
                return false;
            }
            switch (item.getItemId()) {
                case android.R.id.home:
                    return true;
                case R.id.download_to_dcim:
                    if(QCL_AndroidVersion.isTiramisuOrLatter()){
                        downloadToDcim(bean, server);
                    }else{
                        mPermissionChecker = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(QphotoPlayerOptionMenuFunctionExecuter.ACTION_DOWNLOPAD_TO_DCIM, getActivity(), server, bean);
                            }

                            @Override
                            public void onPermissionsDenied(ArrayList<Integer> resultList) {
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.str_collection_no_permission),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        mPermissionChecker.checkPermission(new ArrayList<Integer>(){{add(200);}});
                    }
                    return true;
                case R.id.download_to_downloadfolder:
                    if(QCL_AndroidVersion.isTiramisuOrLatter()){
                        downloadToDownloadFolder(this, bean, server);
                    }else{
                        Fragment f = this;
                        mPermissionChecker = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                downloadToDownloadFolder(f, bean, server);
                            }

                            @Override
                            public void onPermissionsDenied(ArrayList<Integer> resultList) {
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.str_collection_no_permission),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        mPermissionChecker.checkPermission(new ArrayList<Integer>(){{add(200);}});
                    }
                    return true;
                case R.id.confirm_rotate:
                    return currentFragment.handleParentPassOptionItemClick(item);
                case R.id.share:
                    QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(QphotoPlayerOptionMenuFunctionExecuter.ACTION_SHARE, getActivity(), server, bean);
                    return true;
                case R.id.email:
                    QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(QphotoPlayerOptionMenuFunctionExecuter.ACTION_MAIL, getActivity(), server, bean);
                    return true;
                case R.id.copy_to_nas:
                    QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(QphotoPlayerOptionMenuFunctionExecuter.ACTION_COPY_TO_NAS, getActivity(), server, bean);
                    return true;
                case R.id.map:
                    QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(QphotoPlayerOptionMenuFunctionExecuter.ACTION_MAP, getActivity(), server, bean);
                    return true;
                case R.id.delete:
                    if(mPlayList.getSourceType() == 1){
                        QBU_DialogManagerV2.showMessageDialog(getActivity(),
                                getString(R.string.confrimDelete),
                                getString(R.string.str_trashcan_delete_select),
                                false,
                                "",
                                null,
                                R.string.btnOK,
                                R.string.cancel,
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ArrayList deleteFileList = new ArrayList<>();
                                        deleteFileList.add(bean);
                                        QPhotoOperationManager.getInstance(getActivity()).deleteLocalFile(QPhotoOperationManager.ArrayListItemType.QCL_MediaEntry, deleteFileList, QPhotoOperationManager.DeleteType.TYPE_NORMAL, mQPhotoOperationManagerCallback);
                                    }
                                },
                                null);
                        return true;

                    }

                    if(!isFirstDeleteClicked){
                        isFirstDeleteClicked = true;
                        QBU_DialogManagerV2.showMessageDialog(getActivity(),
                                getString(R.string.app_name),
                                getString(R.string.str_player_select_mark_delete_hint));
                    }
                    playInfo.markDelete(!playInfo.isMarkDelete());
                    mGallery.data().update(mIndex);
                    return currentFragment.handleParentPassOptionItemClick(item);
            }
        }
        return false;
    }
    /**
     * From Android 11 the download folder may need a user grant: if the folder check returns -1,
     * the folder chooser opens and the entry is parked in mSelectedBean for onActivityResult;
     * otherwise, and on older versions, the download starts at once.
     */
    private void downloadToDownloadFolder(Fragment f, QCL_MediaEntry bean, QCL_Server server) {
        String strDownloadFolder = Utils.getDownloadFolder(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            QCL_File downloadPath = new QCL_File(getContext(), strDownloadFolder);
            if (downloadPath.existsAndPermission() == -1) {
                QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(f, strDownloadFolder);
                mSelectedBean = bean;
            } else {
                QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(QphotoPlayerOptionMenuFunctionExecuter.ACTION_DOWNLOAD_TO_DOWNLOAD_FOLDER, getActivity(), server, bean);
            }
        } else {
            QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(QphotoPlayerOptionMenuFunctionExecuter.ACTION_DOWNLOAD_TO_DOWNLOAD_FOLDER, getActivity(), server, bean);
        }
    }



    /**
     * Used on Android 13 and later, where the DCIM download runs without the runtime permission
     * step.
     */
    private void downloadToDcim(QCL_MediaEntry bean, QCL_Server server) {
        QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(QphotoPlayerOptionMenuFunctionExecuter.ACTION_DOWNLOPAD_TO_DCIM, getActivity(), server, bean);
    }


    /**
     * This fragment is the manager's player controller only between onStart and onStop, when
     * onStop clears it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        MediaPlayerManagerV2.getInstance().setPlayerCtrl(this);
    }

    /**
     * The multizone listener is added on resume but removed only in onStop, so it stays active
     * while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        MultiZoneManagerV2.getInstance().addListeners(mMenuOepnListner);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        MultiZoneManagerV2.getInstance().removeListeners(mMenuOepnListner);
        MediaPlayerManagerV2.getInstance().setPlayerCtrl(null);
        super.onStop();
    }
    //endregion

    //region view state ctrl
    @Override
    public void changeViewState(int newViewState, ViewStateChangeListener listener) {
        // Re-entering the current state does nothing.
        if(mViewState == newViewState){
            return;
        }

        switch (newViewState){
            case VIEW_STATE_EXPANDED:
                // Leaving full screen in play mode 0 with marked items shows the delete dialog
                // instead of changing state. The list is nulled first, so when the dialog's
                // runnable calls changeViewState again the mark check finds no list and the change
                // goes through.
                if(mPlayMode == 0 && mViewState == VIEW_STATE_FULLSCREEN && mPlayList!=null){
                    List<PlayInfo> markDeleteList = mPlayList.getMarkDeleteItemList();
                    if(markDeleteList.size() > 0) {
                        //prepare clear data
                        PSPageWrapperEntry data = mPlayList.getPageInfo();
                        int sourceType = mPlayList.getSourceType();
                        mPlayList = null;

                        showLeaveDeleteDialog(data, sourceType, markDeleteList, new Runnable() {
                            @Override
                            public void run() {
                                changeViewState(VIEW_STATE_EXPANDED);
                            }
                        });
                        return;//just skip current change event
                    }
                }
                Minimize();
                break;
            case VIEW_STATE_FULLSCREEN:
                ExpandFullScreen();
                break;
            case VIEW_STATE_MINIMIZE:
                // Closing always checks for marked items, in any play mode, by the same
                // dialog-then-retry route.
                if(mPlayList!=null){
                    List<PlayInfo> markDeleteList = mPlayList.getMarkDeleteItemList();
                    if(markDeleteList.size() > 0) {
                        //prepare clear data
                        PSPageWrapperEntry data = mPlayList.getPageInfo();
                        int sourceType = mPlayList.getSourceType();
                        mPlayList = null;

                        showLeaveDeleteDialog(data, sourceType, markDeleteList, new Runnable() {
                            @Override
                            public void run() {
                                changeViewState(VIEW_STATE_MINIMIZE);
                            }
                        });
                        return;//just skip current change event
                    }
                }
                // Checked before ClosePlayer, because ClosePlayer resets isDataContentChanged.
                if(isDataContentChanged && mStateCallback!=null){
                    mStateCallback.OnLeavePlayerAndNeedToRefreshPageData();
                }
                ClosePlayer();
               break;
            default:
                return;
        }
        // The host callback and the one-off listener run before mViewState is updated, so the
        // one-off listener gets the old and new states as its two arguments.
        notifyStateChange(newViewState);
        if(listener!=null){
            listener.OnPlayerViewStateChanged(mViewState, newViewState);
        }
        int oldViewState = mViewState;
        mViewState = newViewState;
        // Registered listeners hear of the change once the field holds the new state, so one that
        // changes the state again is not overwritten here.
        for(ViewStateChangeListener l : new ArrayList<>(listeners)){
            l.OnPlayerViewStateChanged(oldViewState, newViewState);
        }
        // In play mode 0 an expanded state is passed through at once: for example leaving full
        // screen runs Minimize, records expanded, then recurses into minimize, which closes the
        // player and sets mPlayMode to -1 so the check fails on the way out.
        checkListStatus();
        updateActionBarTitle();

        //in play mode 0 the expanded state is not kept, change state again to close the player
        if(mPlayMode == 0 && mViewState == VIEW_STATE_EXPANDED){
            changeViewState(VIEW_STATE_MINIMIZE);
        }
    }

    /**
     * Convenience form with no one-off listener.
     */
    public void changeViewState(int newViewState) {
       changeViewState(newViewState, null);
    }

    /**
     * Entering full screen shows the overlay again and clears the menu and scroll flags that would
     * block auto-hide. It also lays the gallery out for the current orientation and stretches the
     * player region to fill its parent.
     */
    private void ExpandFullScreen(){
        mFragmentReplaceView.setVisibility(View.VISIBLE);
        isOverlayOnScreen = true;
        mOverlayUIRegion.setVisibility(View.VISIBLE);
        isMultizoneMenuOpen = false;
        isGalleryScroll = false;
        mMiniPlayerPanel.show(false);
        mBlockTouchView.setVisibility(View.GONE);
        doOnOrientationChange(getResources().getConfiguration().orientation);

        ViewGroup.LayoutParams params = mPlayerRegion.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mPlayerRegion.setLayoutParams(params);
        mPlayerRegion.requestLayout();

    }



    /**
     * Edits the player region's existing LayoutParams in place to the square minimized size and
     * requests a layout. It hides the overlay, shows the touch catcher and the mini panel.
     */
    private void Minimize(){
        ViewGroup.LayoutParams params = mPlayerRegion.getLayoutParams();
        params.width = minimizedLayoutSize;
        params.height = minimizedLayoutSize;

        mPlayerRegion.requestLayout();

        mOverlayUIRegion.setVisibility(View.GONE);
        mBlockTouchView.setVisibility(View.VISIBLE);
        mMiniPlayerPanel.show(true);
    }

    /**
     * Ends the session: removes the child fragment, sets the play mode to -1, empties the gallery,
     * resets the seek bar with -1 values, sends UI action 7, drops keep-screen-on and clears every
     * per-session flag.
     */
    private void ClosePlayer(){
        if(currentFragment != null){
            getChildFragmentManager().beginTransaction().remove(currentFragment).commit();
        }
        currentFragment = null;
        mPlayMode = -1;
        if(mGallery != null){
            mGallery.data().clear();
        }
        mProgressView.setVisibility(View.GONE);
        updatePanelSeekState(-1, -1,false, false);
        sendUIAction(7, null);
        setKeepScreenOn(false);
        isDisplayVRContent  = false;
        isFirstDeleteClicked = false;
        isPhotoRotated = false;
        isDataContentChanged = false;
    }

    /**
     * currentFragment is set before the commit so onChildViewCreated can recognise the new child
     * by identity. The commit is asynchronous, so the child's view appears later.
     */
    private void replaceFragment(BasePlayerUIFragment fragment, boolean addStack){
        currentFragment = fragment;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.miniplayer_photofragment_replace_target, currentFragment, null);
        if(addStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Flips the intended overlay visibility and applies it.
     */
    private void handleOverlayShowHideRequest(){
        isOverlayOnScreen = !isOverlayOnScreen;
        showPanelOverLay(isOverlayOnScreen);
    }

    /**
     * Only in full screen inside a QBU_Toolbar activity are the system bars dimmed and the overlay
     * region toggled. Showing the overlay in any state re-checks the auto-hide countdown.
     */
    private void showPanelOverLay(boolean isShow){
        if(mViewState == VIEW_STATE_FULLSCREEN && getActivity() instanceof QBU_Toolbar){
            ((QBU_Toolbar) getActivity()).fullscreenOnSystemBarDimmedMode(!isShow);
            if(mOverlayUIRegion != null){
                mOverlayUIRegion.setVisibility(isShow? View.VISIBLE : View.GONE);
            }
        }
        if(isShow){
            checkAutoHideState();
        }
    }

    /**
     * A missing or empty list shows the no-content layout for the current view state, and the
     * panel titles are refreshed in either case.
     */
    private void checkListStatus(){
        if(mPlayList == null || mPlayList.size() == 0){
            mNoContentHolder.showNoContent(true, mViewState);
        }else{
            mNoContentHolder.showNoContent(false, mViewState);
        }
        updatePanelTitle();
    }

    /**
     * Wraps the no-content container and its mini and full-screen variants. In the minimized state
     * the container is shown but neither variant is changed; in the expanded and full-screen
     * states exactly one variant is visible.
     */
    private class NoContentLayoutHolder {
        public View miniNoContent;
        public View fullScreenNoContent;
        public View itemView;
        public NoContentLayoutHolder(View root) {
            itemView  = root;
            fullScreenNoContent = itemView.findViewById(R.id.noContentFull);
            miniNoContent = itemView.findViewById(R.id.noContentMini);
        }

        public void showNoContent(boolean isShow, int viewState){
            if(isShow){
                itemView.setVisibility(View.VISIBLE);
                switch (viewState){
                    case VIEW_STATE_MINIMIZE:
                        break;
                    case VIEW_STATE_EXPANDED:
                        miniNoContent.setVisibility(View.VISIBLE);
                        fullScreenNoContent.setVisibility(View.GONE);
                        break;
                    case VIEW_STATE_FULLSCREEN:
                        miniNoContent.setVisibility(View.GONE);
                        fullScreenNoContent.setVisibility(View.VISIBLE);
                        break;
                }
            }else{
                itemView.setVisibility(View.GONE);
            }
        }

    }
    //endregion

    //region play view state
    public int getViewState(){
        return mViewState;
    }

    /**
     * Compares against the state values 0, 1 or 2.
     */
    public boolean isState(int targetViewState){
        return mViewState==targetViewState;
    }

    /**
     * Delegates to the state callback; without one the player is never full-screen-only.
     */
    public boolean isFullScreenOnly(){
        if(mStateCallback!=null) {
            return mStateCallback.isFullScreenOnly();
        }
        return false;
    }

    /**
     * Listeners are kept in a list, so adding one twice makes it hear each change twice.
     */
    @Override
    public void addListener(ViewStateChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ViewStateChangeListener listener) {
        listeners.remove(listener);
    }
    /**
     * Tells the host about the new state before mViewState changes.
     */
    private void notifyStateChange(int newViewState){
        if(mStateCallback!=null){
            mStateCallback.OnMiniPlayerViewStateChange(newViewState);
        }
    }
    //endregion

    //region panel event dlg

    private void BindPanelListener(PanelControl panel){
        // Binding is skipped if the panel listener is null; the field initializer sets it before
        // onViewCreated runs.
        if(mPanelEventListener != null){
            panel.setPanelEventListener(mPanelEventListener);
        }
    }

    /**
     * Trigger 68 is the only one handled; it toggles the overlay.
     */
    @Override
    public void OnTriggerAction(int msgId, Object... args) {
        switch (msgId){
            case 68:{
                handleOverlayShowHideRequest();
            }break;
        }
    }

    /**
     * Otto subscriber for controller play-state posts. A state change updates both panels, the
     * auto-hide countdown and keep-screen-on. An index change refreshes the media type and titles,
     * requests more items when the list can load more at the new index, and moves the gallery
     * selection and the prev/next buttons.
     */
    @Subscribe
    public void handlePlayStateChange(PlayStateEvent eventData){
        int newPlayIdx = eventData.playIdx;
        int newPlayState = eventData.state;
        if(newPlayState != mPlayState){
            updatePanelPlayState(newPlayState);
            mPlayState = newPlayState;
            checkAutoHideState();
            updateScreenOnState(mPlayState, isDisplayVRContent);
        }

        if(newPlayIdx != mIndex){
            mIndex = newPlayIdx;
            onIndexChange(newPlayIdx);
            if(mPlayList!=null && mPlayList.canLoadMore(mIndex)){
                sendUIAction(70, null);
            }
            updatePanelTitle();
            updateActionBarTitle();
            mGallery.data().setSelect(mIndex, true);
            doPanelPrevNextUpdate();
        }
    }

    /**
     * The screen is kept on for state 3 or while VR content is displayed; for example VR content
     * with a state other than 3 still keeps it on.
     */
    private void updateScreenOnState(int newPlayState, boolean isDisplayVRContent){
        boolean screenOn = false;
        if(isDisplayVRContent || newPlayState == 3){
            screenOn = true;
        }

        setKeepScreenOn(screenOn);
    }

    /**
     * Needs an attached activity; when detached nothing happens and the window flag stays as it
     * was.
     */
    private void setKeepScreenOn(boolean isKeepOn){
        if(getActivity()!=null) {
            if (isKeepOn) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * The countdown runs only when the state is 3, the overlay is showing, play mode is 0 and no
     * multizone menu, overflow menu or gallery scroll is active. Any failed condition cancels a
     * pending hide, so a call on each relevant change keeps the countdown in sync.
     */
    private void checkAutoHideState(){
        boolean needStartHideCounter = mPlayState == 3
                && isOverlayOnScreen //overlay show on screen
                && mPlayMode == 0
                && !isMultizoneMenuOpen //if multi zone menu still open
                && !isOverflowMenuOpen  //if player overflow menu still open
                && !isGalleryScroll; //if gallery is scrolling
        if(needStartHideCounter){
            mAutoHideHelper.startCountDown();
        }else{
            mAutoHideHelper.cancel();
        }
    }

    /**
     * States 1, 2 and 3 install the posted list and index; source type 1024 lists are not mirrored
     * into the gallery. State 0 clears the list and gallery. After either, the no-content view,
     * the gallery selection (passing true only for state 1), the prev/next buttons and the action
     * bar counter are updated. Other states change no data but still run these refreshes.
     */
    @Subscribe
    public void handlePlayListChange(PlayListChangeEvent updateEvent){
        switch (updateEvent.state){
            case 1:
            case 2:
            case 3:{
                mPlayList = updateEvent.playList;
                mIndex = updateEvent.index;
                onIndexChange(mIndex);
                if(mPlayList.canLoadMore(mIndex)){
                    sendUIAction(70, null);
                }
                if(updateEvent.playList.getSourceType() != 1024) {
                    mGallery.data().addList(mPlayList.getList(), true);
                }
            }break;
            case 0:{
                mPlayList=null;
                mGallery.data().clear();
            }break;
        }
        checkListStatus();
        if(mGallery !=null && updateEvent.playList!=null && updateEvent.playList.getSourceType()!=1024 ){
            if(updateEvent.state == 1){
                mGallery.data().setSelect(mIndex, true);
            }else{
                mGallery.data().setSelect(mIndex, false);
            }
        }
        doPanelPrevNextUpdate();
        updateActionBarTitle();
    }

    /**
     * Dispatches controller UI requests. Request 1 updates the seek bar, or resets it with -1
     * values when no SeekState is attached. Request 13 shows or hides the remote device label.
     * Requests 9, 7 and 8 toggle, show or hide the overlay. Requests 2 and 3 show or hide the
     * loading view. Request 6 rebuilds the options menu.
     */
    @Subscribe
    public void handleControllerUIRequest(PlayCtrl.UIRequestEvent eventData){
        switch (eventData.request){
            case 1:{
                if(eventData.object instanceof PlayCtrl.SeekState){
                    PlayCtrl.SeekState seekInfo = (PlayCtrl.SeekState)eventData.object;
                    updatePanelSeekState(seekInfo.progress, seekInfo.duration, seekInfo.allowChange, seekInfo.isPostSeekMode);
                }else{
                    updatePanelSeekState(-1, -1, false, false);
                }
            }break;
            case 13:{
                if(eventData.object!=null){
                    showRemoteDeviceName((String) eventData.object);
                }else{
                    showRemoteDeviceName(null);
                }
            }break;
            case 9:{
                handleOverlayShowHideRequest();
            }break;
            case 3:{
                mProgressView.setVisibility(View.GONE);
            }break;
            case 2:{
                mProgressView.setVisibility(View.VISIBLE);
            }break;
            case 7:{
                isOverlayOnScreen = true;
                showPanelOverLay(true);
            }break;
            case 8:{
                isOverlayOnScreen = false;
                showPanelOverLay(false);
            }break;
            case 6:{
                ActionBar sb= getSupportActionBarWithCheck();
                if(sb!=null){
                    sb.invalidateOptionsMenu();
                }
            }break;
        }
    }

    /**
     * Response 7 carries an int; a non-zero value enters rotate mode, shows that value as the
     * action bar title and hides the gallery, while zero restores the title and gallery. Response
     * 8 ends rotation, marks data as changed and redraws the current gallery cell. Responses 3 to
     * 6 set the VR flag, and 5 and 6 also disable or enable the play, rotate and option buttons.
     * Unknown responses return before the screen-on update.
     */
    @Subscribe
    public void HandlerUIResponse(PlayCtrl.UIResponseEvent eventData){
        switch (eventData.response){
            case 7:{
                isPhotoRotated = ((int)eventData.object)!=0;
                mFullScreenPanel.enterRotateMode(((int)eventData.object)!=0);

                ActionBar sb= getSupportActionBarWithCheck();
                if(sb!=null){
                    sb.invalidateOptionsMenu();
                }
                if(isPhotoRotated){
                    if(sb!=null){
                        sb.setTitle(Integer.toString(((int)eventData.object)));
                    }
                    mGallery.setVisibility(View.GONE);
                }else{
                    updateActionBarTitle();
                    mGallery.setVisibility(View.VISIBLE);
                }
            }break;
            case 8:{
                isPhotoRotated = false;
                isDataContentChanged = true;
                mFullScreenPanel.enterRotateMode(false);

                ActionBar sb= getSupportActionBarWithCheck();
                if(sb!=null){
                    sb.invalidateOptionsMenu();
                }
                updateActionBarTitle();
                mGallery.setVisibility(View.VISIBLE);
                mGallery.data().update(mIndex);
            }break;
            case 4: {
                isDisplayVRContent = false;
            }break;
            case 3:{
                isDisplayVRContent = true;
            }break;
            case 5:{
                if(mFullScreenPanel !=null){
                    mFullScreenPanel.setPlayPauseEnable(false);
                    mFullScreenPanel.setRotateBtn(false);
                    mFullScreenPanel.setOptionBtn(false);
                }
                isDisplayVRContent = true;
            }break;
            case 6: {
                if(mFullScreenPanel !=null){
                    mFullScreenPanel.setPlayPauseEnable(true);
                    mFullScreenPanel.setRotateBtn(true);
                    mFullScreenPanel.setOptionBtn(true);
                }
                isDisplayVRContent = false;
            }break;
            default:
                return;
        }
        updateScreenOnState(mPlayState, isDisplayVRContent);
    }

    /**
     * In any mode other than 0 a hidden overlay is brought back and the countdown cancelled,
     * because auto-hide applies only to mode 0. If the current child already suits the mode (the
     * preview pager for 0, the remote player for 1 and 2) only a ModeChangeResponse is posted;
     * otherwise a new child is created and the response follows from onChildViewCreated.
     */
    @Subscribe
    public void handlePlayModeRequest(MediaPlayerManagerV2.RequestPlayMode changePlayModeEvent){
        int newPlayMode = changePlayModeEvent.playMode;
        if(newPlayMode != mPlayMode){
            mPlayMode = newPlayMode;
        }

        if(mPlayMode != 0 && !isOverlayOnScreen){
            handleOverlayShowHideRequest();
            mAutoHideHelper.cancel();
        }

        if(currentFragment == null){
            switchChildFragment(newPlayMode, changePlayModeEvent.object);
        }else {
            boolean isGalleryDetailSnyc = false;
            switch (mPlayMode) {
                case 0:
                    isGalleryDetailSnyc = currentFragment instanceof PreviewSwipeViewPagerFragment;
                    break;
                case 1:
                case 2:
                    isGalleryDetailSnyc = currentFragment instanceof RemotePlayerFragment;
                    break;

            }
            if (isGalleryDetailSnyc) {
                MediaPlayerManagerV2.getInstance().postEvent(new MediaPlayerManagerV2.ModeChangeResponse(mPlayMode, null));
            } else {
                switchChildFragment(mPlayMode, changePlayModeEvent.object);
            }
        }
    }
    //endregion

    //region ui logical function
    private void onIndexChange(int newIndex){
        // Index -1 or a missing entry sets media type 0 on the full panel; with no list the panel
        // is left unchanged.
        mProgressView.setVisibility(View.GONE);
        if(newIndex == -1){
            updatePanelMediaType(0);
            return;
        }

        if(mPlayList == null ){
            return;
        }

        PlayInfo data = mPlayList.get(newIndex);
        if(data!=null){
            updatePanelMediaType(data.type);
        }else{
            updatePanelMediaType(0);
        }
    }

    /**
     * A null name hides the label; otherwise the name is placed into the remote-device string
     * resource.
     */
    public void showRemoteDeviceName(String deviceName) {
        if (mRemoteDevice != null) {
            if (deviceName != null) {
                mRemoteDevice.setText(getResources().getString(R.string.remote_device_name, deviceName));
                mRemoteDevice.setVisibility(View.VISIBLE);
            } else
                mRemoteDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Modes 1 and 2 share RemotePlayerFragment; mode 0 uses the swipe pager.
     */
    protected void switchChildFragment(int newPlayMode, Object object){
        BasePlayerUIFragment fragment = null;
        switch (newPlayMode) {
            case 0: {
                fragment = new PreviewSwipeViewPagerFragment();
            }break;
            case 1:
            case 2:{
                fragment = new RemotePlayerFragment();
            }break;
        }
        replaceFragment(fragment, false);
    }



    /**
     * Without a list both titles show a dash placeholder; an out-of-range index leaves them as
     * they were.
     */
    private void updatePanelTitle(){
        if(mMiniPlayerPanel == null || mFullScreenPanel == null){
            return;
        }

        if(mPlayList == null){
            mFullScreenPanel.updatePanelTitle("----");
            mMiniPlayerPanel.updatePanelTitle("----");
            return;
        }
        if(mIndex < 0 || mIndex >= mPlayList.size()){
            return;
        }
        String name = mPlayList.get(mIndex).entry.getPictureTitle();
        mFullScreenPanel.updatePanelTitle(name);
        mMiniPlayerPanel.updatePanelTitle(name);
    }

    /**
     * Only full screen shows a counter. It is 1-based over the list's realSize: mIndex 2 with
     * realSize 10 gives 3/10, drawn white through an HTML font tag; with no list it reads 0/0.
     */
    private void updateActionBarTitle(){
        if(mViewState != VIEW_STATE_FULLSCREEN){
            return;
        }
        ActionBar sb= getSupportActionBarWithCheck();
        if(sb==null){
            return;
        }
        if(mPlayList != null) {
            sb.setTitle(Html.fromHtml("<font color='#ffffff'>" + (mIndex + 1) + "/" + mPlayList.realSize() + "</font>"));
        }else{
            sb.setTitle(Html.fromHtml("<font color='#ffffff'>0/0</font>"));
        }
    }

    /**
     * Lets the full panel switch controls by media type; the mini panel is not affected.
     */
    private void updatePanelMediaType(int newMediaType){
        if(mFullScreenPanel ==null){
            return;
        }

        mFullScreenPanel.updatePanelStateByType(newMediaType);
    }

    /**
     * Progress and duration of -1 are what ClosePlayer and a missing SeekState pass to reset the
     * bar.
     */
    private void updatePanelSeekState(int progress, int duration, boolean allowChangeSeek, boolean isPostSeekMode){
        if(mFullScreenPanel ==null){
            return;
        }
        mFullScreenPanel.setPostSeekMode(isPostSeekMode);
        mFullScreenPanel.updateSeekState(progress, duration, allowChangeSeek);
    }

    /**
     * Both panels show the same play state; nothing happens until both exist.
     */
    private void updatePanelPlayState(int buttonType){
        if(mMiniPlayerPanel == null || mFullScreenPanel ==null){
            return;
        }

        mFullScreenPanel.setPanelPlayState(buttonType);
        mMiniPlayerPanel.setPanelPlayState(buttonType);
    }
    //endregion

    //region auto hide mode
    private class AutoHideHelper implements Handler.Callback{
        /**
         * Posts message 0 on the main looper. startCountDown cancels first so at most one hide is
         * pending, and each call restarts the 4000 ms wait. On delivery the overlay is hidden only
         * if it is still showing and play mode is still 0.
         */
        public static final int AUTO_HIDE_MS = 4000;
        Handler handler = new Handler(Looper.getMainLooper(), this);

        public void startCountDown(){
            cancel();
            handler.sendEmptyMessageDelayed(0, AUTO_HIDE_MS);
        }

        public void cancel(){
            handler.removeMessages(0);
        }

        @Override
        public boolean handleMessage(Message item) {
            if(isOverlayOnScreen && mPlayMode == 0){
                handleOverlayShowHideRequest();
            }
            return true;
        }
    }

    //endregion

    //region UI function
    //region Option menu open state.
    private ActionBar getSupportActionBarWithCheck(){
        // Returns null when detached or finishing so callers can skip action bar work; otherwise
        // it assumes an AppCompatActivity host.
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        } else {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
    }

    /**
     * Views of a replaced child that arrive late are ignored by the identity check. Only the
     * current child triggers the mode response and hides the loading view.
     */
    public void onChildViewCreated(BasePlayerUIFragment view) {
        if(currentFragment == view){
            MediaPlayerManagerV2.getInstance().postEvent(new MediaPlayerManagerV2.ModeChangeResponse(mPlayMode, null));
            if(mProgressView!=null){
                mProgressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Nothing needs undoing when a child view goes away.
     */
    @Override
    public void onChildViewDestroy(BasePlayerUIFragment view) {
    }

    /**
     * Same effect as the multizone listener's show or hide callback.
     */
    public void onOptionMenuOpenStateChange(boolean isMenuOpen){
        isMultizoneMenuOpen = isMenuOpen;
        //overlay hide checking
        checkAutoHideState();
    }
    //endregion

    //region UI ViewState changing
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the gallery layout on rotation without recreating the fragment.
        super.onConfigurationChanged(newConfig);
        doOnOrientationChange(newConfig.orientation);
    }

    /**
     * Landscape puts the device label at the top with a vertical gallery below it; portrait puts
     * the gallery at the top with the label underneath. addRule with 0 removes a rule, so each
     * branch clears the other's anchors. It returns early if the views are not bound yet.
     */
    private void doOnOrientationChange(int orientation){
        if(mGallery == null || mRemoteDevice == null){
            return;
        }
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                mGallery.changeGalleryOrientation(1);
                RelativeLayout.LayoutParams testLP = (RelativeLayout.LayoutParams) mGallery.getLayoutParams();
                testLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                testLP.addRule(RelativeLayout.BELOW, R.id.textView_remote_deviceName);
                mGallery.setLayoutParams(testLP);

                testLP = (RelativeLayout.LayoutParams) mRemoteDevice.getLayoutParams();
                testLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                testLP.addRule(RelativeLayout.BELOW, 0);
                mRemoteDevice.setLayoutParams(testLP);
            }
            break;
            case Configuration.ORIENTATION_PORTRAIT: {
                mGallery.changeGalleryOrientation(0);
                RelativeLayout.LayoutParams testLP = (RelativeLayout.LayoutParams) mGallery.getLayoutParams();
                testLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                testLP.addRule(RelativeLayout.BELOW, 0);
                mGallery.setLayoutParams(testLP);

                testLP = (RelativeLayout.LayoutParams) mRemoteDevice.getLayoutParams();
                testLP.addRule(RelativeLayout.BELOW, R.id.player_gallery);
                testLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                mRemoteDevice.setLayoutParams(testLP);
            }
            break;
        }
    }
    //endregion
    //endregion

    //region option on coming callback
    MultiZoneManagerV2.DeviceMultiZoneListener mMenuOepnListner = new MultiZoneManagerV2.DeviceMultiZoneListener() {
        // Device selection needs nothing here; only the menu's visibility affects auto-hide.
        @Override
        public void onDeviceSelect(QCL_RenderDeviceInfo deviceItem) {

        }

        @Override
        public void onMenuShowHide(boolean isShow) {
            isMultizoneMenuOpen = isShow;
            checkAutoHideState();
        }
    };

    /**
     * Gallery cell: media type 1 hides the play icon and type 2 shows it, and a delete badge
     * reflects the mark. Local files use a cached thumbnail keyed by file name and last-modified
     * time, falling back to the original file without a cache key. Remote entries load through the
     * current server. The selection frame follows the gallery focus.
     */
    public static class GalleryHolder extends QBU_RecycleGalley.GalleryHolderBase {
        public ImageView galleyImage;
        public View selectEffect;
        public View playIcon;
        public View deleteIcon;
        public GalleryHolder(View root) {
            super(root);
            galleyImage = root.findViewById(R.id.gallery_img);
            selectEffect = root.findViewById(R.id.select_effect);
            playIcon = root.findViewById(R.id.video_play_icon);
            deleteIcon = root.findViewById(R.id.delete_icon);
        }

        @Override
        public void onDataBind(Object data) {
            if(data instanceof PlayInfo){
                PlayInfo playItem = (PlayInfo)data;
                switch (playItem.type){
                    case 1:{
                        playIcon.setVisibility(View.GONE);
                    }break;
                    case 2:{
                        playIcon.setVisibility(View.VISIBLE);
                    }break;
                }
                deleteIcon.setVisibility(playItem.isMarkDelete()? View.VISIBLE: View.GONE);
                if(playItem.isLocalFile()){
                    QCL_MediaEntry entry = playItem.entry;
                    File fileItem = new File(entry.getPath());
                    String hashKey = ExtraThumbnailHelper.getLocalCacheName(entry.getFileName(), fileItem.lastModified());
                    File galleyThumb = ExtraThumbnailHelper.getThumbnailFile(itemView.getContext(), hashKey);
                    if(galleyThumb!=null){
                        PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(galleyThumb.getAbsolutePath(), hashKey, galleyImage);
                    }else{
                        PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(playItem.entry.getPath(), "", galleyImage);
                    }
                }else{
                    PhotoDisplayUtil.getInstance().DisplayThumbImage(playItem.entry, QPhotoManager.getInstance().getCurrentServer(), galleyImage, null, R.drawable.ic_photo_list);
                }
            }
        }

        @Override
        public void onItemGetSelectionFocus(Object data, boolean isViewTarget) {
            selectEffect.setVisibility(isViewTarget? View.VISIBLE: View.GONE);
        }
    }

    /**
     * On success, work moves to the UI thread: UI action 71 is sent with the current index, and
     * the main page's current fragment is refreshed when it supports content control. A missing SD
     * card grant opens the document folder chooser. A media-store delete grant launches the system
     * confirmation, whose result returns to onActivityResult.
     */
    private QPhotoOperationManagerCallback mQPhotoOperationManagerCallback = new QPhotoOperationManagerCallback() {
        @Override
        public void onOperationStart() {

        }

        @Override
        public void onOperationEnd(EndReason endReason) {
            if (endReason == EndReason.REASON_SUCCESS) {
                Activity actiivty = getActivity();
                if (actiivty != null) {
                    actiivty.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendUIAction(71, mIndex);

                            Fragment fragment = null;
                            if(actiivty instanceof QphotoMainPageActivity){
                                fragment = ((QphotoMainPageActivity)actiivty).getCurrentPageFragment();
                            }
                            if (fragment != null && fragment instanceof PageContentControlInterface) {
                                ((PageContentControlInterface) fragment).refreshContents(0);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onOperationProcessing(int i) {
        }

        @Override
        public void onSDCardNoPermission(String path) {
            if (getActivity() != null) {
                PhotoUtils.showChooseDocumentFolderForPermission(getActivity(), path);
            }
        }

        @Override
        public void onMediaStoreDeletePermissionGrant(PendingIntent pi) {
            try {
                mFragment.startIntentSenderForResult(pi.getIntentSender(),
                        SystemConfig.REQUEST_DELETE_BY_MEDIASTORE,
                        null, 0, 0, 0, null);
            } catch (Exception e) {

            }
        }
    };

    //endregion
    //region Panel Action Handle
    private QphotoDetailFragmentMenuItemClickCallback mDetailMenuClickListener = new QphotoDetailFragmentMenuItemClickCallback() {
        // Acts only when bean is the same object as the entry now playing. Sort type -1 refreshes
        // the panel title; other values are ignored. The MenuItem variant closes the right drawer
        // on the UI thread when the host is a drawer activity.
        @Override
        public void OnDetailMenuItemClick(int sortType, QCL_MediaEntry bean){
            if(mPlayList == null){
                return;
            }

            if(mPlayList.get(mIndex).entry == bean){
                if(sortType <= 0) {
                    switch (sortType) {
                        case -1: {
                            updatePanelTitle();
                        }
                    }
                }
            }
        }

        @Override
        public void OnDetailMenuItemClick(MenuItem item, QCL_MediaEntry bean) {
            if(mPlayList == null){
                return;
            }
            if(mPlayList.get(mIndex).entry == bean){
                if(getActivity() instanceof QBU_DrawerWithRight) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((QBU_DrawerWithRight)getActivity()).openRightDrawer(false);
                        }
                    });
                }
            }
        }
    };

    /**
     * Translates panel actions into controller UI actions; action 7 minimizes, and action 72 posts
     * request 14 directly with the seek value. Every action, known or not, re-runs
     * checkAutoHideState, so touching the panel restarts the hide countdown, and false is always
     * returned.
     */
    private PanelControl.PanelEventListener mPanelEventListener = new PanelControl.PanelEventListener() {
        @Override
        public boolean OnPanelAction(int action, Object... args) {
            switch (action) {
                case 1:{
                    sendUIAction(1, null);
                }break;
                case 2:{
                    sendUIAction(2, null);
                }break;
                case 3:{
                    sendUIAction(3, null);
                }break;
                case 4:{
                    sendUIAction(4, null);
                }break;
                case 6:{
                    int seekValue = (int)args[0];
                    sendUIAction(6, seekValue);
                }break;
                case 7:{
                    changeViewState(VIEW_STATE_MINIMIZE);
                }break;
                case 72:{
                    int seekValue = (int)args[0];
                    MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIRequestEvent(14, seekValue));
                }break;
                case 64:{
                    sendUIAction(64, null);
                }break;
                case 65:{
                    sendUIAction(65, null);
                }break;
                case 66:{
                    sendUIAction(66, getActivity());
                }break;
                case 67:{
                    sendUIAction(67, getActivity());
                }break;

            }
            checkAutoHideState();
            return false;
        }
    };

    //endregion

    private void doPanelPrevNextUpdate(){
        // With no list the prev/next state is 0; otherwise it is derived from the index and the
        // list's realSize.
        int panelState = 0;
        if(mPlayList!=null) {
            panelState = MediaPlaybackUtils.getPanelPrevNextState(mIndex, mPlayList.realSize());
        }
        if(mFullScreenPanel !=null){
            mFullScreenPanel.updatePrevNextState(panelState);
        }
        if(mMiniPlayerPanel!=null){
            mMiniPlayerPanel.updatePrevNextState(panelState);
        }
    }

    /**
     * Returns null when detached or finishing, so callers must handle a missing context.
     */
    @Override
    public Context getActivityContext() {
        if(getActivity()!=null && !getActivity().isFinishing()){
            return getActivity();
        }else{
            return null;
        }
    }

    /**
     * Results go to EasyPermissions with the pending checker as receiver; without a checker they
     * are dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(mPermissionChecker!=null){
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mPermissionChecker);
        }
    }

    /**
     * Grants are handled by mPermissionChecker's own callback, so this one does nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * Denials are passed to the pending checker, which shows the no-permission toast set up in
     * doOptionsItemSelected.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(mPermissionChecker!=null){
            mPermissionChecker.onPermissionsDenied(requestCode, perms);
        }
    }

    /**
     * Wording is trash-can deletion for menu type 11 and move-to-trash otherwise. The dialog
     * cannot be cancelled, so the user must choose. Confirm marks data as changed and hands the
     * list and the retry task to the state callback; Cancel runs the retry task at once, which
     * completes the view-state change that was put on hold.
     */
    public void showLeaveDeleteDialog(PSPageWrapperEntry pageInfo, int soruceType, List<PlayInfo> markDeleteList, Runnable taskAfterClick){
        String msg = null;
        if(pageInfo!=null && pageInfo.getMenuType() == 11){
            msg =getString(R.string.str_trashcan_delete_select);
        }

        if(msg==null) {
            msg=getString(R.string.confirm_to_delete_file_into_trash);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        isDataContentChanged = true;
                        mStateCallback.OnLeaveDeletePlayListItem(pageInfo, soruceType, markDeleteList, taskAfterClick);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        taskAfterClick.run();
                    }
                });
        final AlertDialog alertDlg = builder.create();
        alertDlg.show();
    }
}
