/*
 * Backs the inherited share-folder picker with photo station calls. init reads the server from the
 * arguments' Intent and fetches the API. getShareFolderList loads folders on a worker thread into
 * the inherited shareFolderList and then signals mUpdateListHandler. setMMCContent sends the
 * chosen folders' paths as the source and, once that is accepted, refreshes related info before
 * posting 1 or 0 to mclosePageHandler. gotoCreateShareFolderPage opens the creation screen with
 * the same server. One cancel controller is shared by these calls, and each request resets it
 * before use.
 */
package com.zendavel.qphoto.login.mmc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PSShareFolderInfo;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.activity.mmc.QBU_ListFolderFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ListFolderFragment extends QBU_ListFolderFragment {

    private QCL_Server currentServer = null;
    private Activity mActivity = null;
    private PhotoStationAPI mPhotoStationAPI = null;
    /**
     * Shared by the list and save requests; since each resets it first, cancel only affects the
     * request in flight.
     */
    private QtsHttpCancelController mControl = new QtsHttpCancelController();

    public ListFolderFragment() {
    }

    @Override
    protected Drawable getFABBgDrawable() {
        return getResources().getDrawable(R.drawable.btn_add_share_folder);
    }

    @Override
    protected boolean getShareFolderList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no API the list is left as it was, but the handler below still fires.
                if (mPhotoStationAPI != null) {
                    try {
                        mControl.reset();
                        List<PSShareFolderInfo.fileItem> list = mPhotoStationAPI.getMMCShareFolder(mControl);
                        // Cleared or created only after the fetch returns, so an empty reply
                        // leaves an empty list, while an exception from the fetch keeps the old
                        // entries.
                        if (shareFolderList != null)
                            shareFolderList.clear();
                        else
                            shareFolderList = new ArrayList<>();

                        if (list != null && list.size() > 0) {
                            for (PSShareFolderInfo.fileItem item : list) {
                                // Each fetched item becomes a ShareFolder built from its title and
                                // prefix, in that order.
                                ShareFolder folder = new ShareFolder(item.cPictureTitle, item.prefix);
                                shareFolderList.add(folder);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Sent on every path, success or failure, so the screen always gets the update
                // signal.
                mUpdateListHandler.sendEmptyMessage(0);
            }
        }).start();
        return true;
    }

    @Override
    protected boolean setMMCContent(final List<ShareFolder> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                // A null or empty selection, or no API, skips the request and reports 0.
                if (mPhotoStationAPI != null && list != null && list.size() != 0) {
                    try {
                        ArrayList<String> pathList = new ArrayList<>();

                        for (ShareFolder folder : list) {
                            // Only each folder's path is sent, in the order of the selection.
                            pathList.add(folder.path);
                        }
                        mControl.reset();
                        result = mPhotoStationAPI.setMMCStationSource(pathList, mControl);
                        // Related info is refreshed only after the source is accepted, and its own
                        // outcome does not change result.
                        if (result)
                            mPhotoStationAPI.updateMMCRelatedInfo(mControl);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                DebugLog.log("0618 setMMCContent result: " + result);
                Message msg = Message.obtain();
                // 1 means success and 0 failure, the same codes the creation fragment posts.
                msg.what = result?1:0;
                mclosePageHandler.sendMessage(msg);
            }
        }).start();
        return true;
    }

    @Override
    protected boolean gotoCreateShareFolderPage() {
        try {
            Intent intent = new Intent();
            // The creation fragment reads the server back under this same "server" key.
            intent.putExtra("server", currentServer);
            intent.setClass(mActivity, CreateShareFolderActivity.class);
            // Request code 1792 marks this launch when its result returns.
            startActivityForResult(intent, 1792);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected int getAppSelectNormalIcon() {
        return R.drawable.ic_qphoto_ic_select_off;
    }

    @Override
    protected int getAppSelectedIcon() {
        return R.drawable.ic_qphoto_ic_select_on;
    }

    @Override
    protected void cancel() {
        // Sets the shared cancel flag, which the next request's reset clears.
        if (mControl != null) {
            mControl.setCancel();
        }

    }

    @Override
    protected boolean init(ViewGroup mRoot) {
        this.mActivity = getActivity();
        Bundle args = getArguments();
        // As with the creation screen, a missing bundle or Intent leaves currentServer null.
        Intent intent = args == null ? null : (Intent) args.getParcelable("Intent");
        if (intent != null)
            this.currentServer = intent.getParcelableExtra("server");

        this.mPhotoStationAPI = CommonResource.getPhotoStationAPI();
        return super.init(mRoot);
    }
}
