/*
 * Turns storage volume state changes into VolumeChangeInfo events and sends them into a
 * callbackFlow producer. It also keeps a uuid-to-path map shared with QCL_VolumeChangeHelper and
 * guarded by its lock. That map lets an unmount event report the path last seen while mounted,
 * even when the volume no longer has a directory.
 */
package com.lanmetro.common.library.sdcard

import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume

import com.lanmetro.common.library.sdcard.QCL_VolumeChangeHelper.VolumeChangeInfo
import com.lanmetro.debugtools.DebugLog

import kotlinx.coroutines.channels.ProducerScope

class VolumeCallback(private val callbackFlowScope: ProducerScope<VolumeChangeInfo>):
    StorageManager.StorageVolumeCallback() {

    override fun onStateChanged(volume: StorageVolume) {
        DebugLog.log("storageVolumeCallbackFlow onStateChange, uuid:${volume.uuid}, state:${volume.state}")
        var event = "unmounted"
        // A null uuid becomes an empty string, so all uuid-less volumes share a single map entry.
        val uuid = volume.uuid?:""
        var path = volume.directory?.absolutePath
        // When there is no directory, the code falls back to the path cached when the volume was
        // last mounted.
        if (path == null)
            synchronized(QCL_VolumeChangeHelper.uuidLock){
                path = QCL_VolumeChangeHelper.uuidPathMap[uuid] ?: ""
            }
        //cannot send event without path
        if (path.isNullOrEmpty()) {
            DebugLog.log("storageVolumeCallbackFlow state chagne event is ignored, uuid:${volume.uuid}, state:${volume.state}")
            return
        }
        // Only mounted and read-only-mounted states count as "mounted". Every other state,
        // including unlisted ones, is reported as "unmounted".
        when(volume.state){
            Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY -> event =
                "mounted"
            Environment.MEDIA_UNMOUNTED, Environment.MEDIA_EJECTING, Environment.MEDIA_REMOVED, Environment.MEDIA_BAD_REMOVAL -> event =
                "unmounted"
            else -> event = "unmounted"
        }
        // trySend does not suspend. If the channel is full or closed, the event is dropped without
        // throwing.
        callbackFlowScope.trySend(
            VolumeChangeInfo(
                uuid,
                path,
                event
            )
        )

        // The map is updated after sending. A mount records the path and anything else removes it,
        // so a second unmount with no directory is ignored at the path check above.
        if (event == "mounted")
            synchronized(QCL_VolumeChangeHelper.uuidLock){
                QCL_VolumeChangeHelper.uuidPathMap[uuid] = path
            }
        else
            synchronized(QCL_VolumeChangeHelper.uuidLock){
                QCL_VolumeChangeHelper.uuidPathMap.remove(uuid)
            }
    }
}
