/*
 * Uploads an array of CaseData as one multipart/form-data POST carrying a token header. Each part
 * is streamed under a fixed total content length. The JSON reply is then logged, and the action
 * reports true only for HTTP 200. The coroutine scope is checked after each buffer write so that
 * cancellation aborts the upload.
 */
package com.lanmetro.dcs

import android.util.Log

import com.lanmetro.dcs.pojo.CaseData

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import org.json.JSONObject

internal class SendCaseDataAction(private val targetUrl:String, private val token:String, private val datas:Array<CaseData>, private val scope: CoroutineScope) :
    () -> Boolean {
    /**
     * Exceptions inside runCatching, including cancellation from ensureActive, are caught and give
     * false. URL parsing and JSONObject parsing sit outside it and throw to the caller.
     */
    override fun invoke(): Boolean {
        var openOK = false
        val url = URL(targetUrl)
        // A non-HTTP URL makes the cast null, so the method returns false.
        var con = url.openConnection() as? HttpURLConnection
        if (con != null) {
            with(con) {
                var result = kotlin.runCatching {
                    con.requestMethod = "POST"
                    doInput = true
                    doOutput = true
                    useCaches = false
                    val uuid = UUID.randomUUID()
                    addRequestProperty("Content-Type", "multipart/form-data; boundary=${uuid}")
                    addRequestProperty("X-DCS-Q-TOKEN", token)

                    val boundaryFlags = mutableListOf<ByteArray>()
                    datas.forEach {
                        // The first part header has no leading CRLF. Each later header starts with
                        // CRLF, which ends the previous part's data.
                        boundaryFlags.add("${if (boundaryFlags.isEmpty()) "" else "\r\n"}--${uuid}\r\nContent-Disposition: form-data; name=\"${it.name}\"; filename=\"${it.fileName}\"\r\nContent-Type: ${it.mime}\r\n\r\n"
                            .encodeToByteArray())
                    }

                    val boundaryEndFlag = "\n--${uuid}--\r\n".encodeToByteArray()
                    // Fixed-length mode requires exactly this many bytes to be written, so each
                    // CaseData.size must equal what its dataStream yields. For example, headers of
                    // 120 and 118 bytes, data of 1000 and 500 bytes, and an end marker of 42 bytes
                    // give 1780.
                    val totalSize = boundaryFlags.sumOf { it.size } + datas.sumOf { it.size } + boundaryEndFlag.size
                    con.setFixedLengthStreamingMode(totalSize)
                    Log.d("DCS", "Total size ${totalSize}")

                    // Each part's header stream is placed before its data stream, and the closing
                    // boundary comes last.
                    val streamSizes = mutableListOf<InputStream>()
                    datas.forEachIndexed { index, caseData ->
                        streamSizes.add(ByteArrayInputStream(boundaryFlags[index]))
                        streamSizes.add(caseData.dataStream)
                    }
                    streamSizes.add(ByteArrayInputStream(boundaryEndFlag))

                    val cos = con.outputStream
                    val buffer = ByteArray(4096)
                    streamSizes.forEach {
                        // A read result of zero or less ends the current stream, which is then
                        // closed.
                        while (true) {
                            val count = it.read(buffer)
                            if (count > 0) {
                                cos.write(buffer, 0, count)
                                scope.ensureActive()
                            } else {
                                it.close()
                                break
                            }
                        }
                    }

                    // In the HTTP 2xx range the body is read from inputStream; otherwise it is
                    // read from errorStream.
                    val result = if (con.responseCode in 200..299) {
                         con.inputStream.bufferedReader().use {
                            it.readText()
                        }
                    } else {
                         con.errorStream.bufferedReader().use {
                            it.readText()
                        }
                    }
                    Pair(con.responseCode, result)
                }
                // On failure, every data stream is closed, and any errors raised while closing are
                // ignored.
                result.exceptionOrNull()?.let {
                    try {
                        datas.forEach { it.dataStream.close() }
                    } catch (e: Exception) {}
                    it.printStackTrace()
                }
                result.getOrNull()?.let { ret ->
                    val obj = JSONObject(ret.second)
                    // The JSON "code" field is used if present; otherwise the HTTP status is used.
                    val code = obj.optString("code", ret.first.toString())
                    val msg = if (obj.has("msg")){
                        obj.getString("msg")
                    } else {
                        ""
                    }
                    Log.d("DCS", "sendCaseData result: code:${code}, msg:${msg}")
                    // Only exactly 200 counts as success. Other 2xx codes are logged but return
                    // false.
                    openOK = ret.first == HttpURLConnection.HTTP_OK
                }
            }
        }
        return openOK
    }

}
