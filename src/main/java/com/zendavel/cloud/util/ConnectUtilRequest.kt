/*
 * Sends one HTTP request on the IO dispatcher and turns the reply into a RequestResult. request
 * sets headers, per-method flags and timeouts, then writes the body for PUT, POST and PATCH. It
 * reads the status: a 200 body becomes Success, a 4xx error body or any other status becomes
 * Error, and a thrown exception becomes Exception. A 5xx reply is retried through resend, which
 * opens a fresh connection with the same settings. The connection variable is replaced on each
 * retry, and the finally block disconnects whichever one is current.
 */
package com.zendavel.cloud.util

import com.zendavel.cloud.QnapCloud
import com.lanmetro.debugtools.DebugLog
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

object ConnectUtil {
    suspend fun request(
        url: String,
        method: String,
        headerProperty: Map<String, String>?,
        data: String = ""
    ): RequestResult = withContext(Dispatchers.IO){
        var connection: HttpURLConnection? = null
        try {
            val currUrl = URL(url)
            // A non-HTTP scheme gives a URLConnection of another type, which is returned as an
            // Exception result instead of failing a cast.
            connection = when (val openConnection = currUrl.openConnection()) {
                is HttpURLConnection -> openConnection
                else -> return@withContext RequestResult.Exception(IllegalArgumentException())
            }
            connection.apply {
                requestMethod = method
                // Headers must be set here, before the body is written or the status is read,
                // because those calls open the connection.
                headerProperty?.forEach { (k, v) -> addRequestProperty(k, v) }
            }

            when (method) {
                "GET", "DELETE" -> {
                    connection.apply {
                        useCaches = false
                        doInput = true
                        doOutput = false
                        readTimeout = 30000
                        connectTimeout = 30000
                    }
                }
                "PUT", "POST", "PATCH" -> {
                    connection.apply {
                        useCaches = false
                        doInput = true
                        doOutput = true
                        readTimeout = 30000
                        connectTimeout = 30000
                    }
                    // Fixed-length streaming needs the exact byte count, so the string is encoded
                    // once and that array's size is reused for the header.
                    data.toByteArray().also {
                        connection.setFixedLengthStreamingMode(it.size)
                        DataOutputStream(connection.outputStream).write(it)
                    }
                }
                else -> {
                    TODO("Not Implemented")
                }
            }
            val resultStrBuilder = StringBuilder()
            var retryCnt = 0
            // At most four passes run: the first response plus up to three retries, and a
            // cancelled coroutine stops the loop early.
            while (retryCnt <= 3 && isActive){
                // Reading responseCode sends the request if it has not been sent yet and blocks
                // until the status line arrives.
                when (connection!!.responseCode){
                    HttpURLConnection.HTTP_OK -> {
                        BufferedReader(InputStreamReader(connection.inputStream)).forEachLine {
                            resultStrBuilder.append("$it\n")
                        }
                        break
                    }
                    in QnapCloud.CLOUD_4XX_ERROR_RANGE -> {
                        // For 4xx replies the body comes from errorStream, and it is kept so the
                        // caller can parse the error payload.
                        BufferedReader(InputStreamReader(connection.errorStream)).forEachLine {
                            resultStrBuilder.append("$it\n")
                        }
                        break
                    }
                    in QnapCloud.CLOUD_5XX_ERROR_RANGE -> {
                        // Server errors are retried with a growing delay
                        retryCnt += 1
                        // The waits are 1 s, 2 s, 3 s and then 4 s; after the fourth 5xx nothing
                        // is resent, and retryCnt 4 ends the loop.
                        delay(retryCnt*1000L)
                        if (retryCnt <= 3) {
                            connection.disconnect()
                            connection = resend(currUrl, method, headerProperty, data)
                        }
                    }
                    else -> {
                        break
                    }
                }
            }
            // Each line read above gets a trailing newline, so the body lines "a" and "b" become
            // "a\nb\n".
            return@withContext if (connection!!.responseCode == HttpURLConnection.HTTP_OK){
                RequestResult.Success(resultStrBuilder.toString())
            }else{
                RequestResult.Error(connection.responseCode, resultStrBuilder.toString())
            }
        }catch (e: Exception){
            DebugLog.log(e)
            return@withContext RequestResult.Exception(e)
        }finally {
            // If the non-HTTP early return fired, connection is still null and the ?. call skips
            // it.
            connection?.disconnect()
        }
    }

    /**
     * Any method other than GET and DELETE writes the body here, so PUT, POST and PATCH behave as
     * they do in request.
     */
    private fun resend(
        url: URL,
        method: String,
        headerProperty: Map<String, String>?,
        data: String
    ): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        headerProperty?.forEach { (k, v) -> conn.addRequestProperty(k, v) }
        conn.useCaches = false
        conn.doInput = true
        conn.readTimeout = 30000
        conn.connectTimeout = 30000
        if (method != "GET" && method != "DELETE") {
            conn.doOutput = true
            data.toByteArray().also {
                conn.setFixedLengthStreamingMode(it.size)
                DataOutputStream(conn.outputStream).write(it)
            }
        }
        return conn
    }
}
