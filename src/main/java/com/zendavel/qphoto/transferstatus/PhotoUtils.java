/*
 * Static helpers for the transfer-status screens. They identify images by the hash code of a path
 * string. This lets a path be matched against album items by comparing hashes of their thumbnail
 * paths. They also prompt the user to grant folder write access, showing a dialog when storage
 * volumes are known and a toast otherwise.
 */
package com.zendavel.qphoto.transferstatus;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.component.FileItem;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_StorageInfo;

import java.util.List;

public class PhotoUtils
{
    /**
     * Hashes the thumbnail path, not a file path, so lookups against album items go by thumbnail.
     */
    public static int getFileHashCode(QCL_DeviceAlbumItem a_curImage)
    {
        return a_curImage.getThumbnailPath().hashCode();
    }

    public static int getFileHashCode(FileItem image)
    {
        return image.getPath().hashCode();
    }

    public static int getFileHashCode(String path)
    {
        return path.hashCode();
    }

    /**
     * Walks the list in order and returns the index of the first item whose thumbnail-path hash
     * equals the path's hash. It returns -1 for a null list, a null path or no match.
     */
    public static int findFileItemInList(List<QCL_DeviceAlbumItem> fileList, String path)
    {
        if (fileList == null || path == null)
        {
            return -1;
        }
        // The path is hashed once outside the loop; each item is hashed per step.
        int pathHashcode = getFileHashCode(path);

        int index = 0;
        for (QCL_DeviceAlbumItem curImage : fileList)
        {
            if (pathHashcode == getFileHashCode(curImage))
            {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static boolean isStringNotEmpty(String input)
    {
        return (input != null && !input.isEmpty());
    }


    /**
     * The dialog message starts as the bare path. It is replaced by the formatted permission
     * prompt only when some storage volume contains the path. Confirming starts the folder picker,
     * and cancelling shows the no-permission toast.
     */
    public static void showChooseDocumentFolderForPermission(final Activity activity, final String absolutePath)
    {

        String finalPath=absolutePath;
        final String appName = activity.getString(R.string.app_name);
        List<QCL_StorageInfo> storageInfos = QCL_SAFFunc.getStorageInfo(activity);
        if (storageInfos != null && storageInfos.size()>0)
        {
            for (QCL_StorageInfo storageInfo : storageInfos)
            {
                // Only the first volume that holds the path is used, because the loop breaks after
                // formatting.
                if (QCL_StorageHelper.isHasSubPath(absolutePath,storageInfo.mAbsolutePath))
                {
                    String uuid = storageInfo.mUUID;
                        // The format arguments are the path, the volume UUID and the app name, in
                        // that order.
                        String message = String.format(activity.getResources()
                                .getString(R.string.ask_folder_write_permission),
                                absolutePath, uuid, appName);
                        finalPath=message;
                        break;
                }
            }

            // The dialog appears whenever storage info exists, even if no volume matched, and then
            // it shows the raw path as its message.
            QBU_DialogManagerV2.showMessageImageDialog(activity, activity.getResources().getString(R.string.app_name), finalPath, activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Passes 100 as the second argument of the folder-permission request.
                    QCL_SAFFunc.chooseDocumentFolderForPermission(activity, 100);
                }
            }, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The app name fills both placeholders of the notification text.
                    Toast.makeText(activity, activity.getString(R.string.str_user_have_no_write_permission_notification, appName, appName), Toast.LENGTH_LONG).show();
                }
            });
        }else
        {
            //show Toast
            String message = activity.getString(R.string.str_user_have_no_write_permission_notification, appName, appName);
            // With no storage info, no dialog is offered and only this toast appears.
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
