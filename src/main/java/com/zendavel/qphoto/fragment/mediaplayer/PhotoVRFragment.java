/*
 * Shows one media entry as an image in a PhotoVRView. The entry travels in the arguments bundle
 * and is read back in onAttach. Once the view exists, the fragment posts a UIResponseEvent
 * carrying the view to MediaPlayerManagerV2 and loads the image. In onDestroyView it cancels any
 * pending session task, shuts the view down and posts a second event. Rendering follows onResume
 * and onPause.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.wrapper.AsyncAcquireSessionTask;
import com.lanmetro.base.ui.vrwidget.PhotoVRView;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

public class PhotoVRFragment extends Fragment implements View.OnLayoutChangeListener {
    private QCL_MediaEntry mEntry;
    private PhotoVRView mVrView = null;
    private AsyncAcquireSessionTask mTask = null;
    private boolean isLoaded = false;

    /**
     * Stores the entry as a Parcelable argument under ImageEntry, which onAttach reads back.
     */
    public static PhotoVRFragment newInstance(QCL_MediaEntry imageEntry){
        PhotoVRFragment photoVRFragment = new PhotoVRFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ImageEntry", imageEntry);
        photoVRFragment.setArguments(bundle);
        return photoVRFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        // Without arguments, mEntry stays null.
        if(bundle != null){
            mEntry = bundle.getParcelable("ImageEntry");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_vr_view, container, false);
        mVrView = (PhotoVRView) view.findViewById(R.id.photo_vr_view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // inform the controller that the VR view was generated
        MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(5, mVrView));
        showVRImage(mEntry);
    }

    /**
     * Rendering runs only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        mVrView.resumeRendering();
    }

    @Override
    public void onPause() {
        // Rendering is paused before super.onPause() runs.
        mVrView.pauseRendering();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any session request still in flight, so its callback won't load into a view that
        // is shut down next.
        if(mTask != null) {
            mTask.cancelTask(true);
            mTask = null;
        }
        mVrView.shutdown();
        mVrView.removeOnLayoutChangeListener(this);
        // inform the controller that the VR view was destroyed
        MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(6, mVrView));
    }

    /**
     * Loads the image into the VR view, from the local path or from the server url.
     * @param entry
     */
    private void showVRImage(QCL_MediaEntry entry)
    {
        // Local files load by path at once; remote entries first acquire a session on the current
        // server, and the image URL is built from it in onPostExecute.
        if(entry.isLocalFile())
        {
            mVrView.loadImage(entry.getPath());
        }else{
            QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
            mTask = new AsyncAcquireSessionTask() {
                @Override
                protected void onPostExecute(QCL_Session session) {
                    String imgUrl = PhotoDisplayUtil.getInstance().getImageUrl(session, entry, "default", false);
                    // An https URL is rewritten through getUrlFromTransferHttpServer, using the
                    // activity and the current server's unique ID, before loading.
                    if (imgUrl.startsWith("https://")) {
                        QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
                        imgUrl = CommonResource.getUrlFromTransferHttpServer(getActivity(), imgUrl, server.getUniqueID());
                    }
                    mVrView.loadImage(imgUrl);
                }
            };
            // The task is kept in mTask so that onDestroyView can cancel it.
            mTask.execute(server);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Loads only once, the first time the layout's right edge lies past its bottom edge and
        // both are positive, for example right 1920 and bottom 1080; isLoaded blocks reloads on
        // later layout passes.
        if(right > bottom && bottom > 0 && right > 0 && !isLoaded){
            isLoaded = true;
            showVRImage(mEntry);
        }
    }
}
