/*
 * Deletes local photos and videos on a background thread and reports each outcome through a
 * callback. Items of either supported type are first reduced to FileItems that hold only a path.
 * On Android versions above Q, the whole batch goes to MediaStore, which sends back a
 * PendingIntent through the callback. On older versions, each file is deleted through a granted
 * external storage location when the first file's folder lies under one, or else with a plain File
 * delete. Each deleted file is then removed from MediaStore and, for backup deletions, from the
 * transfer database. A new request interrupts the running thread before starting its own.
 */
package com.zendavel.qphoto.fragment;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.transferstatus.PhotoUtils;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.sdcard.QCL_ExternalStoragePermissionInfo;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class QPhotoOperationManager {

    private Context mContext = null;

    private DeleteFileThread mDeleteFileThread = null;

    private static QPhotoOperationManager sInstance = null;

    /**
     * Creates the shared instance on first use. The method is synchronized so that concurrent
     * first calls cannot build two instances. Only the context passed on the first call is kept,
     * and later contexts are ignored.
     */
    public static synchronized QPhotoOperationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QPhotoOperationManager(context);
        }
        return sInstance;
    }

    private QPhotoOperationManager(Context context) {
        mContext = context;
    }

    public enum ArrayListItemType {
        QCL_DeviceAlbumItem,
        QCL_MediaEntry,
    }

    public enum DeleteType {
        TYPE_NORMAL,
        TYPE_BACKUPTONAS,
    }

    /**
     * Turns each element into a FileItem that has only its path set: the thumbnail path for device
     * album items, or the media path for media entries. Each element is cast to the type named by
     * the enum, so an element of another class throws ClassCastException. An empty list gives an
     * empty result.
     */
    public ArrayList<FileItem> convertClass(ArrayListItemType type, ArrayList<? extends Object> list) {
        ArrayList<FileItem> list1 = new ArrayList<>();
        for (Object obj : list) {

            switch (type) {
                case QCL_DeviceAlbumItem: {
                    QCL_DeviceAlbumItem info = (QCL_DeviceAlbumItem) obj;
                    FileItem item = new FileItem();
                    item.setPath(info.getThumbnailPath());
                    list1.add(item);
                }
                break;
                case QCL_MediaEntry: {
                    QCL_MediaEntry info = (QCL_MediaEntry) obj;
                    FileItem item = new FileItem();
                    item.setPath(info.getPath());
                    list1.add(item);
                }
                break;
            }
        }

        return list1;

    }

    /**
     * Synchronized so that checking, interrupting and replacing mDeleteFileThread happen as one
     * step. Conversion runs on the caller's thread, while deletion and every callback run later on
     * the new thread.
     */
    public synchronized void deleteLocalFile(ArrayListItemType arrayListItemType, ArrayList<? extends Object> convertFileItemArrayList, DeleteType deleteType, QPhotoOperationManagerCallback iqPhotoOperationManagerCallback) {
        ArrayList<FileItem> convertList = convertClass(arrayListItemType, convertFileItemArrayList);
        if (mDeleteFileThread != null) {
            mDeleteFileThread.interrupt();
        }
        mDeleteFileThread = new DeleteFileThread(convertList, deleteType, iqPhotoOperationManagerCallback);
        mDeleteFileThread.start();
    }

    private class DeleteFileThread extends Thread {
        private ArrayList<FileItem> mProcessList = new ArrayList<>();
        private DeleteType mDeleteType = DeleteType.TYPE_NORMAL;
        private QPhotoOperationManagerCallback mCallback = null;

        public DeleteFileThread(ArrayList<FileItem> list, DeleteType type, QPhotoOperationManagerCallback callback) {
            if (mProcessList == null) {
                mProcessList = new ArrayList<FileItem>();
            }
            // The items are copied into this thread's own list, so later changes to the caller's
            // list do not affect this run.
            mProcessList.addAll(list);
            mDeleteType = type;
            mCallback = callback;
        }

        @Override
        public void run() {
            // An empty list deletes nothing and triggers no callback.
            if (mProcessList != null && mProcessList.size() >= 1) {
                String path = mProcessList.get(0).getPath();
                File firstFile = new File(path);
                // The storage permission is chosen from the first item's parent folder alone and
                // then used for every item in the batch.
                String parentPath = firstFile.getParent();
                QCL_ExternalStoragePermissionInfo permissionInfo = null;
                List<QCL_ExternalStoragePermissionInfo> externalAuthoredStorages = QCL_SAFFunc.getExternalStoragePermissionInfo(mContext);
                if (externalAuthoredStorages != null && externalAuthoredStorages.size() > 0) {
                    for (QCL_ExternalStoragePermissionInfo externalStoragePermissionInfo : externalAuthoredStorages) {
                        // Takes the first granted storage for which isHasSubPath accepts the
                        // folder. If none matches, permissionInfo stays null.
                        if (parentPath != null && !parentPath.isEmpty() && QCL_StorageHelper.isHasSubPath(parentPath, externalStoragePermissionInfo.mAbsolutePath)) {
                            permissionInfo = externalStoragePermissionInfo;
                            break;
                        }
                    }
                }
                // Above Android Q, all paths go to MediaStore in one request. This branch never
                // reports success; it reports an end event only on an exception, as a failure.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    try {
                        List<String> listToDelete = new ArrayList<>();
                        for (int i = 0; i < mProcessList.size(); i++) {
                            listToDelete.add(mProcessList.get(i).getPath());
                        }
                        // The user has to grant the deletion through the PendingIntent delivered here
                        QBW_ChooseFolderWithPermission.deleteFileByMediaStore(mContext, listToDelete, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                // Only a non-null message is forwarded, and its obj is cast to
                                // PendingIntent.
                                if (message != null) {
                                    PendingIntent intent = (PendingIntent) message.obj;
                                    if (mCallback != null) {
                                        mCallback.onMediaStoreDeletePermissionGrant(intent);
                                    }
                                }
                                return false;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mCallback != null) {
                            mCallback.onOperationEnd(QPhotoOperationManagerCallback.EndReason.REASON_FAIL);
                        }
                    } finally {
                        // The list is cleared whether or not the request was handed off.
                        if (mProcessList != null) {
                            mProcessList.clear();
                        }
                    }
                    return;
                }
                try {
                    for (int i = 0; i < mProcessList.size(); i++) {
                        boolean isDeleted = false;
                        FileItem item = mProcessList.get(i);
                        File file = new File(item.getPath());
                        String fileName = file.getName();
                        String sdRootPath = file.getParent();
                        // When a storage grant matched, the file is first deleted through the
                        // document API. A plain File delete is tried when that fails or when there
                        // is no grant.
                        if (permissionInfo != null) {
                            isDeleted = QCL_SAFFunc.deleteExternalStorageDocumentFile(mContext, permissionInfo, sdRootPath, fileName);
                        }
                        if (!isDeleted) {
                            isDeleted = file.delete();
                        }
                        // If a file cannot be deleted and there is no grant, the whole batch
                        // stops: the callback learns which folder lacks permission, the remaining
                        // items are skipped and no end event is sent. With a grant, a file that
                        // fails is simply skipped.
                        if (!isDeleted && permissionInfo == null) {
                            if (mCallback != null) {
                                mCallback.onSDCardNoPermission(sdRootPath);
                            }
                            return;
                        } else if (isDeleted) {
                            // Only files that were actually removed are purged from MediaStore
                            // and, for backup deletions, from the backup status table.
                            deleteFileFromMediaStore(mContext.getContentResolver(), file);
                            if (mDeleteType == DeleteType.TYPE_BACKUPTONAS) {
                                //delete back up status
                                int dbKey = PhotoUtils.getFileHashCode(item.getPath());
                                FileTransferDB.getInstance(mContext).backUpToNas().delete(String.valueOf(dbKey));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the batch with a failure event, and files already deleted
                    // stay deleted.
                    e.printStackTrace();
                    if (mCallback != null) {
                        mCallback.onOperationEnd(QPhotoOperationManagerCallback.EndReason.REASON_FAIL);
                    }
                    return;
                } finally {
                    if (mProcessList != null) {
                        mProcessList.clear();
                    }
                }
                // Success is reported once the loop finishes, even if some files were skipped
                // after a failed delete under a grant.
                if (mCallback != null) {
                    mCallback.onOperationEnd(QPhotoOperationManagerCallback.EndReason.REASON_SUCCESS);
                }
            }
        }
    }

    private void deleteFileFromMediaStore(ContentResolver contentResolver, File file) {
        // The file has been removed successfully so remove it from the mediastore as well
        try {
            // Removes any image or video row whose DATA column equals the file's path; both tables
            // are tried because the file's media type is not known here. Errors are printed and
            // swallowed, so the file still counts as deleted.
            contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
            contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
