/*
 * Links the inherited share-folder creation screen to the photo station API. init reads the server
 * from the Intent stored in the arguments and fetches the API. getDiskVolumeList then queries
 * volumes on the caller's thread, while createShareFolder sends its request on a worker thread and
 * posts 1 or 0 to the inherited mclosePageHandler. Both requests share one cancel controller and
 * reset it before use, and both do nothing useful until init has set the API.
 */
package com.zendavel.qphoto.login.mmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.activity.mmc.QBU_CreateShareFolderFragment;
import com.lanmetro.base.ui.activity.mmc.QBU_UserHomeFolderVolumePoolItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.List;

public class CreateShareFolderFragment extends QBU_CreateShareFolderFragment {

    private QCL_Server currentServer = null;
    private Activity mActivity = null;
    private PhotoStationAPI mPhotoStationAPI = null;
    /**
     * One controller serves every request; because each request resets it first, a cancel only
     * stops the request already in flight.
     */
    private QtsHttpCancelController mControl = new QtsHttpCancelController();

    public CreateShareFolderFragment() {
        super();
    }

    @Override
    protected void cancel() {
        if (mControl != null) {
            mControl.setCancel();
        }

    }

    @Override
    protected String getUplpadFileDisplayInfo() {
        return getResources().getString(R.string.str_photos_upload) + "/"+ getResources().getString(R.string.str_videos_upload);
    }

    @Override
    protected boolean createShareFolder(final String folderName, final QBU_UserHomeFolderVolumePoolItem volume) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when the API is missing, the name is empty, the reply is false or an
                // exception is thrown, so every failure reaches the handler as what == 0.
                int result = 0;
                if (mPhotoStationAPI != null && !TextUtils.isEmpty(folderName)) {
                    try {
                        mControl.reset();
                        // For a volume item, volumeValue is sent as the location, otherwise
                        // poolID; the boolean tells the API which of the two it gets.
                        boolean retStatus = mPhotoStationAPI.createShareFolder(folderName, volume.isVolume(), volume.isVolume()?volume.volumeValue:volume.poolID, mControl);
                        if (retStatus)
                            result = 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Message msg = Message.obtain();
                msg.what = result;
                mclosePageHandler.sendMessage(msg);
            }
        }).start();
        // Always false at once, since the real outcome only arrives later through the handler
        // message.
        return false;
    }

    @Override
    protected List<QBU_UserHomeFolderVolumePoolItem> getDiskVolumeList() {
        // Without the API from init there is nothing to query; callers get null here, just as they
        // do after an exception.
        if (mPhotoStationAPI == null)
            return null;

        List<QBU_UserHomeFolderVolumePoolItem> result = null;
        try {
            mControl.reset();
            result = mPhotoStationAPI.getDiskVolumeList(mControl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected boolean init(ViewGroup mRoot) {
        this.mActivity = getActivity();
        // Each init starts with a fresh controller, so no cancel flag carries over from before.
        this.mControl = new QtsHttpCancelController();
        Bundle args = getArguments();
        // A missing bundle or Intent leaves currentServer null rather than failing.
        Intent intent = args == null ? null : (Intent) args.getParcelable("Intent");
        if (intent != null)
            this.currentServer = intent.getParcelableExtra("server");

        this.mPhotoStationAPI = CommonResource.getPhotoStationAPI();
        // Base setup runs last, so the API is already set when it runs.
        return super.init(mRoot);
    }
}
