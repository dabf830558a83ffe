/*
 * Shows the details of one media entry in two tabs, one for file details and one for EXIF data,
 * and lets a user with edit authority change its title, description, tags, rating and color label
 * on the server. The owner hands over the entry through setInfoItem or setInfoItemTransCan, while
 * initDetailItemLayout builds the view holders; updateDetailContent fills everything once both
 * have happened, in either order. A click on an editable row goes from detailContentViewHolder to
 * onDetailItemClick, which opens an edit dialog. The dialog gives the new value to an
 * EditTextRunnable on a new thread, which acquires a session, calls PhotoStationAPI, updates the
 * entry on success and posts a refresh and the owner callback back to the UI thread. The runnables
 * share mPhotoStationAPI, mCommandResultController and cancelController.
 */
package com.zendavel.qphoto.fragment.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.widget.viewholder.BaseMediaGridItemHolder;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.activity.fragment.QBU_DetailFragment;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

public class QphotoDetailFragment extends QBU_DetailFragment implements OnDetailItemClickListener {

    /**
     * Codes for the editable rows. They are matched in onDetailItemClick and also sent to the
     * owner's OnDetailMenuItemClick(int, ...) after an edit finishes, the same method that
     * receives grid menu item ids from onMenuIconClick.
     */
    public static final int DETAIL_TIITLE_CLICKED = -1;
    public static final int DETAIL_DESCRIPTION_CLICKED = -2;
    public static final int DETAIL_RATTING_CLICKED = -3;
    public static final int DETAIL_TAG_CLICKED = -4;
    public static final int DETAIL_COLOR_LABEL_CLICKED = -5;

    /**
     * Added to every row code wherever one is sent or matched, so with 0 the codes pass through
     * unchanged. The holder, the switch and the runnable callbacks must keep using the same sums.
     */
    private static final int DEATIL_CLICK_EVENT_SHIFT = 0;

    /**
     * Entry on display. While it is null, updateDetailContent does nothing. The edit runnables
     * change its fields in place from a background thread once the server accepts an edit.
     */
    private QCL_MediaEntry mInfoItem = null;
    /**
     * Menu resource for the icon grid. A value above 0 builds the grid from that menu, and 0 or
     * below clears the grid.
     */
    private int mInfoItemMenuID = 0;
    private QCL_Server mServer = null;
    /**
     * Decides whether row clicks open edit dialogs or show a no-permission toast, and whether the
     * tag and description rows show the add hint.
     */
    private boolean mEditAuthority = false;
    /**
     * Text shown for any EXIF field that is null or empty, and for every EXIF field when the entry
     * is not a photo.
     */
    private static String EXIF_DEAFAULT_VALUE = "--";
    /**
     * Progress dialog from the last text edit dialog. Its runnable also receives it and dismisses
     * it when the server call returns.
     */
    private ProgressDialog mProg = null;
    private ViewGroup mDetailViewGroup = null;
    private ViewGroup mExifViewGroup = null;

    private BaseMediaGridItemHolder mIcon = null;

    private detatilContainerHeader mDetailHeader = null;
    private detailContentViewHolder mFileDetail = null;
    private photoExifHolder mExifDetail = null;

    private PhotoStationAPI mPhotoStationAPI = null;
    /**
     * Shared by every edit runnable. Each run checks isCancelled before and after acquiring a
     * session and resets the controller between the steps.
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    /**
     * Wraps mCommandResultController and is passed to each PhotoStationAPI edit call.
     */
    private QtsHttpCancelController cancelController = new QtsHttpCancelController();

    private QphotoDetailFragmentMenuItemClickCallback mInfoITemClickCallBack = null;

    /**
     * Set only by the two setters. When it is true, fillContent hides the rating, color label,
     * description and tag rows of a remote entry.
     */
    private boolean isInTrashCan = false;
    /**
     * Index of the chosen color radio button, from 0 to 6. It is sent to the server as a string,
     * and fillContent shows "0" as no label.
     */
    private int colorSelect = 0;

    /**
     * The server is stored under "QCL_Server" and read back in initDetailItemLayout. No
     * "editAuthority" key is stored, so that lookup falls back to the current mEditAuthority.
     */
    public static QphotoDetailFragment newInstance(QCL_Server server) {
        QphotoDetailFragment fragment = new QphotoDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable("QCL_Server", server);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Can run before the view exists. updateDetailContent then returns early, and
     * initDetailItemLayout fills the view later from these fields.
     */
    public void setInfoItem(QCL_MediaEntry info, boolean isEditAuthority, int infoItemMenuID, QphotoDetailFragmentMenuItemClickCallback callback) {
        mInfoItem = info;
        mEditAuthority = isEditAuthority;
        mInfoItemMenuID = infoItemMenuID;
        mInfoITemClickCallBack = callback;
        isInTrashCan = false;
        updateDetailContent();
    }

    /**
     * Same as setInfoItem, but marks the entry as being in the trash can, so fillContent hides its
     * editable rows.
     */
    public void setInfoItemTransCan(QCL_MediaEntry info, boolean isEditAuthority, int infoItemMenuID, QphotoDetailFragmentMenuItemClickCallback callback) {
        mInfoItem = info;
        mEditAuthority = isEditAuthority;
        mInfoItemMenuID = infoItemMenuID;
        mInfoITemClickCallBack = callback;
        isInTrashCan = true;
        updateDetailContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runnables still working after destroy check this callback for null on the UI thread, so
        // they skip notifying the owner.
        mInfoITemClickCallBack = null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    protected int getDetailContentContainerResId() {
        return R.layout.widget_file_detail_container;
    }

    @Override
    protected int getDetailItemIconResId() {
        return R.layout.base_media_square_grid_icon;
    }

    @Override
    protected boolean hasPlayWithThirdPartyButton() {
        return false;
    }

    @Override
    protected void onMenuIconClick(int menuItemId) {
        // Forwards grid menu clicks together with the current entry, and does nothing while no
        // callback is set.
        if (mInfoITemClickCallBack != null)
            mInfoITemClickCallBack.OnDetailMenuItemClick(menuItemId, mInfoItem);
    }

    @Override
    protected void onMenuIconClick(MenuItem menuItem) {
        if (mInfoITemClickCallBack != null)
            mInfoITemClickCallBack.OnDetailMenuItemClick(menuItem, mInfoItem);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected boolean initDetailItemLayout(View parentView, View detailItemIconLayout, View detailContentLayout) {
        // Depends on the arguments that newInstance sets, because getParcelable is called on the
        // bundle directly.
        Bundle argument = getArguments();
        mServer = argument.getParcelable("QCL_Server");
        // A missing key keeps any mEditAuthority value given to setInfoItem before the layout existed.
        mEditAuthority = argument.getBoolean("editAuthority", mEditAuthority);
        mIcon = new BaseMediaGridItemHolder(detailItemIconLayout);

        mDetailViewGroup = (ViewGroup) detailContentLayout.findViewById(R.id.file_description);
        mExifViewGroup = (ViewGroup) detailContentLayout.findViewById(R.id.exif_description);
        ViewGroup group = (ViewGroup) detailContentLayout.findViewById(R.id.qphoto_detail_container_header);
        mDetailHeader = new detatilContainerHeader(group);

        // Tapping a header tab moves the underline and shows only that tab's content group.
        mDetailHeader.detailHeaderViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDetailHeader.setDetailSelected();
                mDetailViewGroup.setVisibility(View.VISIBLE);
                mExifViewGroup.setVisibility(View.GONE);
            }
        });

        mDetailHeader.exifHeaderViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDetailHeader.setExifSelected();
                mDetailViewGroup.setVisibility(View.GONE);
                mExifViewGroup.setVisibility(View.VISIBLE);
            }
        });

        // The holders must exist before updateDetailContent runs, since it returns early while any
        // of them is null.
        mFileDetail = new detailContentViewHolder(mDetailViewGroup);
        mExifDetail = new photoExifHolder(mExifViewGroup);
        updateDetailContent();
        return true;
    }

    /**
     * Called from both setters, from initDetailItemLayout and on the UI thread after each edit,
     * and it always switches back to the Details tab. It returns at once until the entry and all
     * three holders are present.
     */
    protected void updateDetailContent() {
        if (mInfoItem == null || mDetailHeader == null || mFileDetail == null || mExifDetail == null)
            return;

        setItemName(mInfoItem.getPictureTitle());
        // Only remote entries get a click listener on the title. No listener is set here for local
        // files.
        if (!mInfoItem.isLocalFile()) {
            mItemNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDetailItemClick(DETAIL_TIITLE_CLICKED + DEATIL_CLICK_EVENT_SHIFT);
                }
            });
        }
        // Loads the thumbnail into the icon holder's image view.
        PhotoDisplayUtil.getInstance().DisplayThumbImage(mInfoItem, mServer, mIcon.itemImg, null, 0);

        // Drops the detail, map, selection, mode switch and media route items from the menu before
        // they reach the grid. For example, a menu with detail, delete and share gives a grid of
        // delete and share. If every item is dropped, the list stays empty and setGridIconMenuList
        // is not called.
        if (mInfoItemMenuID > 0) {
            ArrayList<GridMenuIconItem> menuList = generateIconListFromMenuResource(getActivity(), mInfoItemMenuID);
            ArrayList<GridMenuIconItem> filterList = new ArrayList<GridMenuIconItem>();

            for (GridMenuIconItem icon : menuList) {
                switch (icon.iconId) {
                    case R.id.detail:
                    case R.id.detail_item:
                    case R.id.map:
                    case R.id.map_mode:
                    case R.id.media_route_menu_item_custom:
                    case R.id.select_all_menu:
                    case R.id.switch_mode:
                        break;
                    default:
                        filterList.add(icon);
                        break;
                }
            }
            if (filterList.size() > 0)
                setGridIconMenuList(filterList);
        } else {
            setGridIconMenuList(null);
        }

        // Each refresh resets to the Details tab and hides the EXIF group.
        mDetailHeader.setDetailSelected();
        mDetailViewGroup.setVisibility(View.VISIBLE);
        mExifViewGroup.setVisibility(View.GONE);
        mFileDetail.fillContent(getActivity(), mInfoItem, mServer, mEditAuthority, isInTrashCan);
        // Registers this fragment with the holder so that clicks on the row groups reach
        // onDetailItemClick.
        mFileDetail.setmItemClickListener(this);
        mExifDetail.fileContent(mInfoItem);
    }

    @Override
    public void onDetailItemClick(final int action) {
        // Without edit authority every row click only shows a toast, and no dialog opens.
        if (!mEditAuthority) {
            Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (action) {
            case (DETAIL_TIITLE_CLICKED + DEATIL_CLICK_EVENT_SHIFT):
                // A title may not be empty, so cantEmpty is true, and the current title is used
                // both as the message and as the starting text. The description and tag dialogs
                // show a hint as the message and allow an empty value, which clears the field.
                createEditDetailMessageDialog(getString(R.string.edit_photo_name), mInfoItem.getPictureTitle(), mInfoItem.getPictureTitle(), true, new editTitle());
                break;
            case (DETAIL_DESCRIPTION_CLICKED + DEATIL_CLICK_EVENT_SHIFT):
                createEditDetailMessageDialog(getString(R.string.edit_photo_add_description), getString(R.string.edit_photo_add_description_hint), mInfoItem.getComment(), false, new editDescription());
                break;
            case (DETAIL_TAG_CLICKED + DEATIL_CLICK_EVENT_SHIFT):
                createEditDetailMessageDialog(getString(R.string.edit_photo_add_tag), getString(R.string.edit_photo_add_tag_hint), mInfoItem.getKeywords(), false, new editTag());
                break;
            case (DETAIL_RATTING_CLICKED + DEATIL_CLICK_EVENT_SHIFT):
                // Every click creates a new runnable, so the value and progress dialog of one edit
                // never carry over into the next.
                createEditRattingDialog(new editRating());
                break;
            case (DETAIL_COLOR_LABEL_CLICKED + DEATIL_CLICK_EVENT_SHIFT):
                createEditColorLabelDialog(new editColorLabel());
                break;
            default:
                break;
        }
    }

    /**
     * Carries the entered value and the progress dialog from a dialog to the background thread.
     * The dialog sets both before it starts the thread.
     */
    private abstract class EditTextRunnable implements Runnable {
        protected String editContent = "";
        protected ProgressDialog loadingProgress = null;

        public void setEditContent(String content) {
            editContent = content;
        }

        public void setLoadingProgress(ProgressDialog pd) {
            loadingProgress = pd;
        }
    }

    /**
     * Sends a new title. The four other runnables follow the same steps with a different API call
     * and entry setter.
     */
    private class editTitle extends EditTextRunnable {
        @Override
        public void run() {
            // Resolves the API once, from the shared CommonResource instance or else a new
            // instance bound to this server, and keeps it for later edits.
            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = CommonResource.getPhotoStationAPI();
                if (mPhotoStationAPI == null)
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }

            // A controller already cancelled stops the edit before any session work is done.
            if (mCommandResultController.isCancelled()) {
                return;
            }

            // Reset so the session step reports only its own cancellation.
            mCommandResultController.reset();

            // If the controller is cancelled during session acquisition, the edit stops before the
            // API call.
            QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
            if (mCommandResultController.isCancelled()) {
                return;
            }
            mCommandResultController.reset();

            // The API call sees cancellation through cancelController, which now wraps the freshly
            // reset result controller.
            cancelController.setObject(mCommandResultController);

            // A return value of 0 counts as success, and only then does the local entry take the
            // new title. Otherwise it keeps the old title, but the refresh and the callback still
            // run.
            if (mPhotoStationAPI.editTitle(mInfoItem.getId(), editContent, mInfoItem.getMediaType(), cancelController) == 0)
                mInfoItem.setPictureTitle(editContent);

            // Dismissed whether or not the edit succeeded.
            if (loadingProgress != null)
                loadingProgress.dismiss();

            // The fragment can be detached by the time the call returns. If so, there is no
            // refresh and no callback.
            Activity activity = getActivity();
            if (activity == null)
                return;
            // Repaints from the entry on the UI thread, then tells the owner which row changed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDetailContent();
                    if (mInfoITemClickCallBack != null)
                        mInfoITemClickCallBack.OnDetailMenuItemClick(DETAIL_TIITLE_CLICKED + DEATIL_CLICK_EVENT_SHIFT, mInfoItem);
                }
            });
        }
    }

    private class editDescription extends EditTextRunnable {
        @Override
        public void run() {
            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = CommonResource.getPhotoStationAPI();
                if (mPhotoStationAPI == null)
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }

            if (mCommandResultController.isCancelled()) {
                return;
            }

            mCommandResultController.reset();

            QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
            if (mCommandResultController.isCancelled()) {
                return;
            }
            mCommandResultController.reset();

            cancelController.setObject(mCommandResultController);

            // Same steps as editTitle, but the description call also sends
            // SystemConfig.NOW_SELECT_POLICY.
            if (mPhotoStationAPI.editDescription(mInfoItem.getId(), editContent, mInfoItem.getMediaType(), SystemConfig.NOW_SELECT_POLICY, cancelController) == 0)
                mInfoItem.setComment(editContent);

            if (loadingProgress != null)
                loadingProgress.dismiss();

            Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDetailContent();
                    if (mInfoITemClickCallBack != null)
                        mInfoITemClickCallBack.OnDetailMenuItemClick(DETAIL_DESCRIPTION_CLICKED + DEATIL_CLICK_EVENT_SHIFT, mInfoItem);
                }
            });
        }
    }

    private class editTag extends EditTextRunnable {
        @Override
        public void run() {
            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = CommonResource.getPhotoStationAPI();
                if (mPhotoStationAPI == null)
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }

            if (mCommandResultController.isCancelled()) {
                return;
            }

            mCommandResultController.reset();

            QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
            if (mCommandResultController.isCancelled()) {
                return;
            }
            mCommandResultController.reset();

            cancelController.setObject(mCommandResultController);

            // On success the keywords take the text exactly as typed.
            if (mPhotoStationAPI.editTag(mInfoItem.getId(), editContent, mInfoItem.getMediaType(), false, cancelController) == 0)
                mInfoItem.setKeywords(editContent);

            if (loadingProgress != null)
                loadingProgress.dismiss();

            Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDetailContent();
                    if (mInfoITemClickCallBack != null)
                        mInfoITemClickCallBack.OnDetailMenuItemClick(DETAIL_TAG_CLICKED + DEATIL_CLICK_EVENT_SHIFT, mInfoItem);
                }
            });
        }
    }

    private class editRating extends EditTextRunnable {
        @Override
        public void run() {
            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = CommonResource.getPhotoStationAPI();
                if (mPhotoStationAPI == null)
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }

            if (mCommandResultController.isCancelled()) {
                return;
            }

            mCommandResultController.reset();

            QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
            if (mCommandResultController.isCancelled()) {
                return;
            }
            mCommandResultController.reset();

            cancelController.setObject(mCommandResultController);

            // editContent already holds the value from convertStarToRating in the rating dialog,
            // so it is stored unchanged on success.
            if (mPhotoStationAPI.editRating(mInfoItem.getId(), editContent, mInfoItem.getMediaType(), cancelController) == 0)
                mInfoItem.setRating(editContent);

            if (loadingProgress != null)
                loadingProgress.dismiss();

            Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDetailContent();
                    if (mInfoITemClickCallBack != null)
                        mInfoITemClickCallBack.OnDetailMenuItemClick(DETAIL_RATTING_CLICKED + DEATIL_CLICK_EVENT_SHIFT, mInfoItem);
                }
            });
        }
    }

    private class editColorLabel extends EditTextRunnable {
        @Override
        public void run() {
            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = CommonResource.getPhotoStationAPI();
                if (mPhotoStationAPI == null)
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }

            if (mCommandResultController.isCancelled()) {
                return;
            }

            if (mCommandResultController.isCancelled()) {
                return;
            }
            mCommandResultController.reset();

            QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
            if (mCommandResultController.isCancelled()) {
                return;
            }
            mCommandResultController.reset();

            cancelController.setObject(mCommandResultController);

            // editContent is the radio index as a string, for example "3", and on success it
            // becomes the entry's color level.
            if (mPhotoStationAPI.editColorLabel(mInfoItem.getId(), editContent, mInfoItem.getMediaType(), cancelController) == 0)
                mInfoItem.setColorLevel(editContent);

            if (loadingProgress != null)
                loadingProgress.dismiss();

            Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDetailContent();
                    if (mInfoITemClickCallBack != null)
                        mInfoITemClickCallBack.OnDetailMenuItemClick(DETAIL_COLOR_LABEL_CLICKED + DEATIL_CLICK_EVENT_SHIFT, mInfoItem);
                }
            });
        }
    }

    /**
     * Builds an AlertDialog with an EditText holding defaultEditText. On OK it starts editRunnable
     * on a new thread with the typed text, unless cantEmpty is set and the text is empty. Returns
     * without a dialog when the fragment has no activity.
     */
    public void createEditDetailMessageDialog(String title, String message, String defaultEditText, final boolean cantEmpty,
                                              final EditTextRunnable editRunnable) {
        if (getActivity() == null)
            return;

        final EditText et = new EditText(getActivity());
        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setText(defaultEditText);
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setView(et).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    // An empty value with cantEmpty only shows a warning. The alert closes as
                    // usual on its positive button and no edit is sent.
                    if (et.getText().toString().isEmpty() && cantEmpty) {
                        QBU_MessageDialog.show(getActivity(), R.string.warning, R.string.edit_photo_name_is_empty);
                    } else {
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0);

                        String strLoading = getString(R.string.dialogLoading);
                        mProg = ProgressDialog.show(getActivity(), "", strLoading, false);

                        // The text is read when OK is pressed and both values are set before the
                        // thread starts, so the runnable never reads them half set.
                        editRunnable.setEditContent(et.getText().toString());
                        editRunnable.setLoadingProgress(mProg);
                        new Thread(editRunnable).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mProg.dismiss();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).show();
        // Focuses the field and opens the keyboard 200 ms after the dialog is shown, not at once.
        et.requestFocus();
        et.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, 0);
            }
        }, 200);
    }

    /**
     * Shows seven radio buttons, indexes 0 to 6, with the entry's current level checked. OK sends
     * the chosen index through editRunnable on a new thread.
     */
    public void createEditColorLabelDialog(final EditTextRunnable editRunnable) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.colorlabel_edit_dialog, null);

        final Dialog mEditColorLabelDialog = new Dialog(getActivity());

        mEditColorLabelDialog.setContentView(layout);
        mEditColorLabelDialog.setTitle(R.string.edit_photo_colorlabel);
        mEditColorLabelDialog.setCancelable(true);

        final RadioButton[] mColorLabelBtn = new RadioButton[]{
                (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn0), (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn1),
                (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn2), (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn3),
                (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn4), (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn5),
                (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn6)
        };

        // An empty color level means no label
        try {
            // The parsed level indexes the seven buttons directly, so it must be between 0 and 6.
            // For example, "4" checks radio_btn4, and a non-number falls back to button 0.
            colorSelect = Integer.parseInt(mInfoItem.getColorLevel());
        } catch (NumberFormatException e) {
            colorSelect = 0;
        }

        mColorLabelBtn[colorSelect].setChecked(true);

        for (int i = 0; i < mColorLabelBtn.length; i++) {

            // Keeps exactly one button checked by hand. A click checks that button, unchecks the
            // other six and records its index; tapping radio_btn2, for example, sets colorSelect
            // to 2.
            mColorLabelBtn[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    for (int i = 0; i < mColorLabelBtn.length; i++) {

                        if (v == mColorLabelBtn[i]) {
                            colorSelect = i;
                            mColorLabelBtn[i].setChecked(true);
                        } else {
                            mColorLabelBtn[i].setChecked(false);
                        }

                    }

                }

            });
        }


        ((Button) mEditColorLabelDialog.findViewById(R.id.btn_OK)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the picker, shows a progress dialog and sends the selected index as text.
                mEditColorLabelDialog.dismiss();
                String strLoading = getString(R.string.dialogLoading);
                ProgressDialog prog = ProgressDialog.show(getActivity(), "", strLoading, false);

                editRunnable.setLoadingProgress(prog);
                editRunnable.setEditContent(String.valueOf(colorSelect));

                new Thread(editRunnable).start();
            }
        });

        ((Button) mEditColorLabelDialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mEditColorLabelDialog.dismiss();
            }
        });
        mEditColorLabelDialog.show();
    }

    /**
     * Shows a RatingBar set to the entry's current star count, and OK sends the converted rating
     * through editRunnable on a new thread.
     */
    public void createEditRattingDialog(final EditTextRunnable editRunnable) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.ratingbar_edit_dialog, null);

        final Dialog mEditRatingDialog = new Dialog(getActivity());

        mEditRatingDialog.setContentView(layout);
        mEditRatingDialog.setTitle(R.string.edit_photo_rating);
        mEditRatingDialog.setCancelable(true);

        final RatingBar mRatingBar = (RatingBar) mEditRatingDialog.findViewById(R.id.dialog_ratingbar);
        // The stored rating is converted to a star count string and then parsed as a float for the
        // bar.
        mRatingBar.setRating(Float.parseFloat(CommonResource.convertRatingToStar(mInfoItem.getRating())));

        ((Button) mEditRatingDialog.findViewById(R.id.btn_OK)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mEditRatingDialog.dismiss();
                String strLoading = getString(R.string.dialogLoading);
                ProgressDialog prog = ProgressDialog.show(getActivity(), "", strLoading, false);

                editRunnable.setLoadingProgress(prog);
                // The cast to int drops any fraction, so 3.5 stars becomes "3" before it is
                // converted back to the stored rating form.
                String newRatting = CommonResource.convertStarToRating(String.valueOf((int) mRatingBar.getRating()));

                editRunnable.setEditContent(newRatting);

                new Thread(editRunnable).start();
            }
        });

        ((Button) mEditRatingDialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mEditRatingDialog.dismiss();
            }
        });
        mEditRatingDialog.show();
    }


    /**
     * Holds the rows of the Details tab. The color label, rating, tag and description groups use
     * this holder as their click listener and report the row code to mItemClickListener.
     */
    public static class detailContentViewHolder implements View.OnClickListener {
        ViewGroup colorLabelGroup = null;
        TextView colorLabel = null;
        ViewGroup ratingGroup = null;
        RatingBar ratingBar = null;
        ViewGroup typeGroup = null;
        TextView typeText = null;
        ViewGroup dimensionGroup = null;
        TextView dimensionText = null;
        ViewGroup sizeGroup = null;
        TextView sizeText = null;
        ViewGroup dateModifiedGroup = null;
        TextView dateModifiedText = null;
        ViewGroup dateTakenGroup = null;
        TextView dateTakenText = null;
        ViewGroup dateImportedGroup = null;
        TextView dateImportedText = null;
        ViewGroup pathGroup = null;
        TextView pathText = null;
        ViewGroup descriptionGroup = null;
        TextView descroptionText = null;
        ViewGroup tagGroup = null;
        TextView tagText = null;

        private OnDetailItemClickListener mItemClickListener = null;


        public detailContentViewHolder(View targetView) {
            // With a null target every field stays null.
            if (targetView == null)
                return;

            colorLabelGroup = (ViewGroup) targetView.findViewById(R.id.colorlabel_group);
            if (colorLabelGroup != null) {
                colorLabel = (TextView) colorLabelGroup.findViewById(R.id.colorLabelIcon);
                colorLabelGroup.setOnClickListener(this);
            }

            ratingGroup = (ViewGroup) targetView.findViewById(R.id.rating_group);
            if (ratingGroup != null) {
                ratingBar = (RatingBar) ratingGroup.findViewById(R.id.rating_bar);
                ratingGroup.setOnClickListener(this);
            }

            typeGroup = (ViewGroup) targetView.findViewById(R.id.type_group);
            if (typeGroup != null) {
                typeText = (TextView) typeGroup.findViewById(R.id.type_text);
            }

            dimensionGroup = (ViewGroup) targetView.findViewById(R.id.dimension_group);
            if (dimensionGroup != null) {
                dimensionText = (TextView) dimensionGroup.findViewById(R.id.dimension_text);
            }

            sizeGroup = (ViewGroup) targetView.findViewById(R.id.size_group);
            if (sizeGroup != null) {
                sizeText = (TextView) sizeGroup.findViewById(R.id.size_text);
            }

            dateModifiedGroup = (ViewGroup) targetView.findViewById(R.id.modified_date_group);
            if (dateModifiedGroup != null) {
                dateModifiedText = (TextView) dateModifiedGroup.findViewById(R.id.modified_date_text);
            }

            dateTakenGroup = (ViewGroup) targetView.findViewById(R.id.date_taken_group);
            if (dateTakenGroup != null) {
                dateTakenText = (TextView) dateTakenGroup.findViewById(R.id.date_taken_text);
            }

            dateImportedGroup = (ViewGroup) targetView.findViewById(R.id.date_imported_group);
            if (dateImportedGroup != null) {
                dateImportedText = (TextView) dateImportedGroup.findViewById(R.id.date_imported_text);
            }

            pathGroup = (ViewGroup) targetView.findViewById(R.id.path_group);
            if (pathGroup != null) {
                pathText = (TextView) pathGroup.findViewById(R.id.path_text);
            }

            tagGroup = (ViewGroup) targetView.findViewById(R.id.tag_group);
            if (tagGroup != null) {
                tagText = (TextView) tagGroup.findViewById(R.id.tag_text);
                tagGroup.setOnClickListener(this);
            }

            descriptionGroup = (ViewGroup) targetView.findViewById(R.id.description_group);
            if (descriptionGroup != null) {
                descroptionText = (TextView) descriptionGroup.findViewById(R.id.description_text);
                descriptionGroup.setOnClickListener(this);
            }
        }

        public void setmItemClickListener(OnDetailItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }

        /**
         * Fills every row from the entry. Row visibility depends on whether the entry is local and
         * whether it is in the trash can. Rating and color label are set only for remote entries.
         */
        public void fillContent(Context context, QCL_MediaEntry infoItem, QCL_Server server, boolean isEditAuthority, boolean isInTrashCan) {
            pathText.setText(infoItem.getPrefix());
            typeText.setText(infoItem.getMime());
            // Width and height joined, for example "4000 X 3000".
            dimensionText.setText(infoItem.getWidth() + " X " + infoItem.getHeight());
            float convertRating = 0;

            try {
                // A numeric size string is formatted by QCL_FileSizeConvert, and any other text is
                // shown as it came.
                sizeText.setText(QCL_FileSizeConvert.convertToStringRepresentation(context, Long.valueOf(infoItem.getFileSize())));
            } catch (NumberFormatException e) {
                sizeText.setText(infoItem.getFileSize());
            }

            // When validNASFWversion accepts the server firmware against "4.1.0", the three dates
            // are shown as given. Otherwise each is parsed as a long and formatted by
            // Utils.convertTimeToDate. Without a server they are shown raw.
            if (server != null) {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0", server.getFWversion())) {
                    dateModifiedText.setText(infoItem.getDateModified());
                    dateImportedText.setText(infoItem.getAddToDbTime());
                    dateTakenText.setText(infoItem.getDateTime());
                } else {
                    dateModifiedText.setText(Utils.convertTimeToDate(Long.valueOf(infoItem.getDateModified())));
                    dateImportedText.setText(Utils.convertTimeToDate(Long.valueOf(infoItem.getAddToDbTime())));
                    dateTakenText.setText(Utils.convertTimeToDate(Long.valueOf(infoItem.getDateTime())));
                }
            } else {
                dateModifiedText.setText(infoItem.getDateModified());
                dateImportedText.setText(infoItem.getAddToDbTime());
                dateTakenText.setText(infoItem.getDateTime());
            }

            String addString = context.getString(R.string.edit_photo_hint);

            tagText.setText(infoItem.getKeywords());
            // The add hint appears only for users with edit authority, and an empty hint
            // otherwise.
            tagText.setHint(isEditAuthority ? addString : "");
            descroptionText.setText(infoItem.getComment());
            descroptionText.setHint(isEditAuthority ? addString : "");

            // Local files hide six rows. Remote entries in the trash hide four rows and leave the
            // imported and taken date rows as they were. All other remote entries show all six
            // rows.
            if (infoItem.isLocalFile()) {
                ratingGroup.setVisibility(View.GONE);
                colorLabelGroup.setVisibility(View.GONE);
                descriptionGroup.setVisibility(View.GONE);
                dateImportedGroup.setVisibility(View.GONE);
                tagGroup.setVisibility(View.GONE);
                dateTakenGroup.setVisibility(View.GONE);
            } else {
                if (isInTrashCan) {
                    ratingGroup.setVisibility(View.GONE);
                    colorLabelGroup.setVisibility(View.GONE);
                    descriptionGroup.setVisibility(View.GONE);
                    tagGroup.setVisibility(View.GONE);
                } else {
                    ratingGroup.setVisibility(View.VISIBLE);
                    colorLabelGroup.setVisibility(View.VISIBLE);
                    descriptionGroup.setVisibility(View.VISIBLE);
                    dateImportedGroup.setVisibility(View.VISIBLE);
                    tagGroup.setVisibility(View.VISIBLE);
                    dateTakenGroup.setVisibility(View.VISIBLE);
                }

                // Runs for every remote entry, including ones in the trash, even though those rows
                // may be hidden.
                convertRating = Float.parseFloat(CommonResource.convertRatingToStar(infoItem.getRating()));
                ratingBar.setRating(convertRating);

                // "0" or an empty level shows the no-label drawable. Any other level is turned
                // into a color by convertLabelToColor.
                if (infoItem.getColorLevel().equals("0") || infoItem.getColorLevel().isEmpty()) {
                    colorLabel.setBackgroundResource(R.drawable.ic_color_label_no_l);
                } else {
                    colorLabel.setBackgroundColor(CommonResource.convertLabelToColor(context, infoItem.getColorLevel()));
                }

                descroptionText.setText(infoItem.getComment());
                descroptionText.setHint(!isEditAuthority ? "" : addString);
            }
        }

        /**
         * Maps the clicked group to its row code. Without a listener the click is ignored.
         */
        @Override
        public void onClick(View v) {
            if (mItemClickListener == null)
                return;

            if (v == tagGroup) {
                mItemClickListener.onDetailItemClick(DETAIL_TAG_CLICKED + DEATIL_CLICK_EVENT_SHIFT);
            } else if (v == descriptionGroup) {
                mItemClickListener.onDetailItemClick(DETAIL_DESCRIPTION_CLICKED + DEATIL_CLICK_EVENT_SHIFT);
            } else if (v == ratingGroup) {
                mItemClickListener.onDetailItemClick(DETAIL_RATTING_CLICKED + DEATIL_CLICK_EVENT_SHIFT);
            } else if (v == colorLabelGroup) {
                mItemClickListener.onDetailItemClick(DETAIL_COLOR_LABEL_CLICKED + DEATIL_CLICK_EVENT_SHIFT);
            }
        }
    }

    /**
     * Holds the two tab headers, and each setter shows one tab's underline and hides the other's.
     */
    public static class detatilContainerHeader {
        ViewGroup detailHeaderViewGroup = null;
        ViewGroup exifHeaderViewGroup = null;
        TextView detatilUnderLine = null;
        TextView exifUnderLine = null;

        /**
         * Both header groups must be in the layout, because their underlines are looked up inside
         * them. An underline may be missing, which the setters allow for.
         */
        detatilContainerHeader(View targetView) {
            detailHeaderViewGroup = (ViewGroup) targetView.findViewById(R.id.file_detail_layout_header_viewgroup);
            detatilUnderLine = (TextView) detailHeaderViewGroup.findViewById(R.id.file_detail_header_underline);
            exifHeaderViewGroup = (ViewGroup) targetView.findViewById(R.id.ile_exif_layout_header_viewgroup);
            exifUnderLine = (TextView) exifHeaderViewGroup.findViewById(R.id.exif_detail_header_underline);
        }

        public void setDetailSelected() {
            if (detatilUnderLine != null) {
                detatilUnderLine.setVisibility(View.VISIBLE);
            }

            if (exifUnderLine != null) {
                exifUnderLine.setVisibility(View.GONE);
            }
        }

        public void setExifSelected() {
            if (detatilUnderLine != null) {
                detatilUnderLine.setVisibility(View.GONE);
            }

            if (exifUnderLine != null) {
                exifUnderLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the EXIF text views. fileContent fills them from the entry for remote photos, or from
     * the file itself for local photos.
     */
    public static class photoExifHolder {
        TextView cameraModel = null;
        TextView aperture = null;
        TextView focalLength = null;
        TextView exposureTime = null;
        TextView iso = null;
        TextView flashType = null;
        TextView whiteBalance = null;
        TextView meteringMode = null;
        TextView cameraMaker = null;
        TextView lensInfo = null;

        photoExifHolder(View targetView) {
            cameraModel = (TextView) targetView.findViewById(R.id.photo_exif_camera_model_text);
            aperture = (TextView) targetView.findViewById(R.id.photo_exif_aperture_text);
            focalLength = (TextView) targetView.findViewById(R.id.photo_exif_focal_length_text);
            exposureTime = (TextView) targetView.findViewById(R.id.photo_exif_exposure_time_text);
            iso = (TextView) targetView.findViewById(R.id.photo_exif_iso_text);
            flashType = (TextView) targetView.findViewById(R.id.photo_exif_flash_type_text);
            whiteBalance = (TextView) targetView.findViewById(R.id.photo_exif_white_balance_text);
            meteringMode = (TextView) targetView.findViewById(R.id.photo_exif_light_metering_mode_text);
            cameraMaker = (TextView) targetView.findViewById(R.id.photo_exif_camera_maker_text);
            lensInfo = (TextView) targetView.findViewById(R.id.photo_exif_lens_info_text);
        }

        /**
         * Only entries whose media type is "photo" get EXIF values. Every other type shows the
         * placeholder in all fields.
         */
        public void fileContent(QCL_MediaEntry infoItem) {
            if (infoItem.getMediaType().equals("photo")) {
                String newCameraModel = "";
                String newAperture = "";
                String newFocalLength = "";
                String newExposureTime = "";
                String newIso = "";
                String newFlashType = "";
                String newWhiteBalance = "";
                String newMeteringMode = "";
                String newCameraMaker = "";
                String newLensInfo = "";

                // Remote values come from the entry. Local values are read from the file at
                // getPath, and if reading fails they stay empty and show as the placeholder.
                if (!infoItem.isLocalFile()) {
                    newCameraModel = infoItem.getModel();
                    newAperture = infoItem.getAperture();
                    newFocalLength = infoItem.getFocalLength();
                    newExposureTime = infoItem.getExposure();
                    newIso = infoItem.getISO();
                    newFlashType = infoItem.getFlashFiring();
                    newWhiteBalance = infoItem.getWhiteBalance();
                    newMeteringMode = infoItem.getMeteringMode();
                    newCameraMaker = infoItem.getMaker();
                    newLensInfo = infoItem.getLensInfo();
                } else {
                    try {
                        ExifInterface exifInterface = new ExifInterface(infoItem.getPath());

                        newCameraModel = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                        newAperture = exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER);
                        newFocalLength = exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                        newExposureTime = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                        newIso = exifInterface.getAttribute(ExifInterface.TAG_ISO);
                        newFlashType = exifInterface.getAttribute(ExifInterface.TAG_FLASH);
                        newWhiteBalance = exifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
                        newMeteringMode = exifInterface.getAttribute(ExifInterface.TAG_METERING_MODE);
                        newCameraMaker = exifInterface.getAttribute(ExifInterface.TAG_MAKE);
                        // The lens model is read by its tag name string.
                        newLensInfo = exifInterface.getAttribute("LensModel");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Rounds the aperture to one decimal half up, so "1.79999" becomes "1.8". A
                    // null, empty or fractional value throws, is caught, and is kept as it was.
                    newAperture = new BigDecimal(newAperture).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Rounds a decimal focal length to two places, so "4.2" becomes "4.20". A
                    // fraction throws here and is handled by the next step.
                    newFocalLength = new BigDecimal(newFocalLength).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Divides a fraction such as "4150/1000" and rounds it to "4.15". A null value
                    // throws on contains and is caught, leaving null.
                    if (newFocalLength.contains("/")) {
                        String[] splitValue = newFocalLength.split("/");
                        newFocalLength = new BigDecimal(Double.parseDouble(splitValue[0]) / Double.parseDouble(splitValue[1])).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A decimal exposure below 1 is shown as a reciprocal. For example, "0.004" gives
                // 1/0.004 = 250, shown as "1/250". Zero, values of 1 or more and values that are
                // already fractions are kept.
                if (newExposureTime != null && !newExposureTime.contains("/")) {
                    try {
                        double d = Double.parseDouble(newExposureTime);
                        if (d < 1 && d != 0) {
                            d = 1 / d;
                            newExposureTime = "1/" + (String.format("%.0f", d));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Each value goes through the null and empty check, so a missing tag shows the
                // placeholder.
                fillStringWithCheck(cameraModel, newCameraModel);
                fillStringWithCheck(aperture, newAperture);
                fillStringWithCheck(focalLength, newFocalLength);
                fillStringWithCheck(exposureTime, newExposureTime);
                fillStringWithCheck(iso, newIso);
                fillStringWithCheck(flashType, newFlashType);
                fillStringWithCheck(whiteBalance, newWhiteBalance);
                fillStringWithCheck(meteringMode, newMeteringMode);
                fillStringWithCheck(cameraMaker, newCameraMaker);
                fillStringWithCheck(lensInfo, newLensInfo);

            } else {
                cameraModel.setText(EXIF_DEAFAULT_VALUE);
                aperture.setText(EXIF_DEAFAULT_VALUE);
                focalLength.setText(EXIF_DEAFAULT_VALUE);
                exposureTime.setText(EXIF_DEAFAULT_VALUE);
                iso.setText(EXIF_DEAFAULT_VALUE);
                flashType.setText(EXIF_DEAFAULT_VALUE);
                whiteBalance.setText(EXIF_DEAFAULT_VALUE);
                meteringMode.setText(EXIF_DEAFAULT_VALUE);
                cameraMaker.setText(EXIF_DEAFAULT_VALUE);
                lensInfo.setText(EXIF_DEAFAULT_VALUE);
            }
        }

        /**
         * Shows s when it has text, and otherwise shows the placeholder.
         */
        private void fillStringWithCheck(TextView view, String s) {
            if (s != null && !s.isEmpty()) {
                view.setText(s);
            } else {
                view.setText(EXIF_DEAFAULT_VALUE);
            }
        }
    }

}
