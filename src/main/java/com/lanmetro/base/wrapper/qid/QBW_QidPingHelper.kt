/*
 * Keeps one app-wide helper that probes which side, China or not, answers a geo lookup. pingGeoApi
 * starts two threads, one per side, and each asks for geo info with a 3000 timeout. The first
 * thread to succeed claims the response; if the stored region differs from its side, it saves the
 * new region and tells the cloud controller to switch side. init must run before getInstance.
 */
package com.lanmetro.base.wrapper.qid

import android.content.Context
import com.zendavel.qnapcloudlinkp2p.CloudAPIController
import com.zendavel.tutkcontroller.VlinkController1_1
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil
import com.lanmetro.debugtools.DebugLog

class QBW_QidPingHelper(private val ctx: Context) {

    @Volatile
    var hasResponse: Boolean = false

    @Volatile
    var pingThreadCount: Int = 0

    companion object {
        @Volatile
        private var helperInstance: QBW_QidPingHelper? = null

        /**
         * Throws when init has not run yet.
         */
        fun getInstance(): QBW_QidPingHelper {
            return synchronized(this) {
                helperInstance
                        ?: throw RuntimeException("error")
            }
        }

        fun init(ctx: Context) {
            synchronized(this) {
                // Later init calls keep the first instance and its context.
                if (helperInstance == null) {
                    helperInstance = QBW_QidPingHelper(ctx)
                }
            }
        }
    }

    @Synchronized
    fun pingGeoApi() {
        // While threads from an earlier call are still running, the call does nothing.
        if (pingThreadCount > 0) return

        for (i in 0..1) {
            try {
                object : Thread() {
                    override fun run() {
                        DebugLog.log("updateInfo() i: $i")
                        DebugLog.log("updateInfo() 1 pingThreadCount: $pingThreadCount")
                        val vlinkController = VlinkController1_1(ctx.applicationContext)
                        // Thread 0 queries with false and thread 1 with true; claimResponse checks
                        // and sets hasResponse under the lock, so only the first success goes on
                        // to updateInfo.
                        if (vlinkController.getGeoInfo(i == 1, 3000) && claimResponse()) {
                            hasResponse = true
                            updateInfo(i == 1)
                        } else {
                            hasResponse = false
                        }
                        // Inside the thread, this is the Thread, so the helper is named to lock
                        // it; the decrement waits until pingGeoApi releases the lock, so it never
                        // runs before the matching increment.
                        synchronized(this@QBW_QidPingHelper) { pingThreadCount-- }
                        DebugLog.log("updateInfo() 2 pingThreadCount: $pingThreadCount")
                    }
                }.start()
                // Counted after start; if creating a thread throws, the loop stops and only the
                // threads already started are counted.
                pingThreadCount++
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        }
    }

    @Synchronized
    private fun claimResponse(): Boolean {
        if (hasResponse) return false
        hasResponse = true
        return true
    }

    private fun updateInfo(isInChina: Boolean) {
        DebugLog.log("updateInfo() isInChina: $isInChina")
        DebugLog.log("updateInfo() getCurrentRegion: " + QCL_RegionUtil.getCurrentRegion(ctx))
        if (QCL_RegionUtil.isInChina(ctx) != isInChina) {
            DebugLog.log("updateInfo() side change! update db and QUTK!!!")
            // 1 is stored for China and 0 otherwise.
            QCL_RegionUtil.setCurrentSelectRegionToDB(ctx, if (isInChina) 1 else 0)
            CloudAPIController.getInstance().SetSide(ctx)
        }
    }
}
