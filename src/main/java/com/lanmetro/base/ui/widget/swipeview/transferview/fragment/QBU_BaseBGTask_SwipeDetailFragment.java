package com.lanmetro.base.ui.widget.swipeview.transferview.fragment;

import android.widget.ImageView;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_BGTaskStatus;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;

/**
 * Base of the task list pages: holds the listeners that the page hands in.
 */
public abstract class QBU_BaseBGTask_SwipeDetailFragment extends QBU_BaseFragment {

    /**
     * Fills the thumbnail of a row from the row's data.
     */
    public interface OnImageLoadingListener {
        void onImageLoadingRequest(ImageView imageView, Object data);
    }

    /**
     * Lets the page change the status text and colour that a row would show by default.
     */
    public interface OnTransferStatusChangeCallback {
        int OnAcquireStatusColor(int defaultColor, int status, QBU_BGTaskStatus statusItem);

        String OnAcquireStatusString(String defaultString, int status, QBU_BGTaskStatus statusItem, Object data);
    }

    protected QBU_TransferActionNotifyListenerV2 mTransferActionNotifyListener = null;
    protected OnImageLoadingListener mImageLoadingListener = null;
    protected OnTransferStatusChangeCallback mTransferStatusResponseInterface = null;

    public void setTransferActionNotifyListener(QBU_TransferActionNotifyListenerV2 listener) {
        mTransferActionNotifyListener = listener;
    }

    public void setImageLoadingListener(OnImageLoadingListener listener) {
        mImageLoadingListener = listener;
    }

    public void setTransferStatusResponseInterface(OnTransferStatusChangeCallback callback) {
        mTransferStatusResponseInterface = callback;
    }
}
