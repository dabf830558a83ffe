/*
 * Sends a single HTTP request to a URL fixed at construction and returns the result in one of
 * three shapes: a two-slot String array whose first slot is a numeric status, a one-slot array or
 * decoded object with an integer error code and HTTP status written to a result controller, or a
 * downloaded file. Constructors set the URL, timeout, optional body and optional server, and the
 * setters add headers, a progress listener or a forwarded address. All of these must be set before
 * the request runs. Nearly every entry point first calls checkNetworkConnected. The running flag
 * is the only state that one thread can change while another thread's download is in progress.
 */
package com.zendavel.qdk.qtshttpapi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.common.library.util.QCL_CommandHelper;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_PercentageListener;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Each instance holds one URL and one request configuration. Apart from execute2, every request
 * method builds its own HttpURLConnection from these fields, so one instance can be executed more
 * than once.
 */
public class Command
{
    private static final String TAG = "Command";

    public static int IO_BUFFER_SIZE = 1024 * 1024;
    private Context context;
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds. Every constructor
     * and setTimeout replace zero or negative values with this 30000 default.
     */
    private int timeout = 30000;
    /**
     * Only used as given when the constructor receives a null URL suffix.
     */
    private String requestURL = "http://127.0.0.1/";
    /**
     * Stays an empty string unless a constructor gets a non-empty body. Only execute(String...)
     * passes it on to the POST path, and getCommand appends it to the URL.
     */
    private String postData = "";
    private QCL_PercentageListener percentageListener = null;
    /**
     * Reset to true at the start of each getFileExecute call and cleared by CancelGetFile. It is
     * volatile so that the download loop sees a clear made from another thread between reads.
     */
    private volatile boolean running = true;
    /**
     * Read once in the constructor. It is sent as User-Agent only when it is non-empty.
     */
    private String appUserAgentName = "";
    /**
     * Sent as X-Forwarded-For by every HttpURLConnection path, but only when it is non-empty.
     * execute2 does not send it.
     */
    private String mXForwardIp = "";
    /**
     * Passed to the network check together with the context. It stays null unless a server-taking
     * constructor receives a non-null one.
     */
    private QCL_Server server = null;

    /**
     * Extra headers added after the fixed ones. HashMap iteration order is unspecified, so the
     * headers are sent in no defined order.
     */
    private HashMap<String, String> mRequestPropertyList = null;

    public Command(Context ctx, String strGet)
    {
        if(ctx != null)
            context = ctx;
        if(strGet != null)
            requestURL = "http" + strGet;
        else
            requestURL = "http://127.0.0.1/";
        appUserAgentName = QCL_CommandHelper.getAPPUserAgentName(context);
    }

    public Command(Context ctx, String strGet, int timeout_ms)
    {
        // Delegates the URL and user-agent setup, then overrides the timeout. A value such as 0 or
        // -5 falls back to 30000.
        this(ctx, strGet);
        if(timeout_ms > 0)
            this.timeout = timeout_ms;
        else
            this.timeout = 30000;
    }

    public Command(Context ctx, String strGet, int timeout_ms, QCL_Server server)
    {
        this(ctx, strGet);
        if(timeout_ms > 0)
            this.timeout = timeout_ms;
        else
            this.timeout = 30000;

        // A null server is ignored, so the field keeps its null default.
        if(server != null)
            this.server = server;
    }

    /**
     * Repeats the URL logic of the two-argument constructor instead of delegating to it. A null or
     * empty postData leaves the field as "".
     */
    public Command(Context ctx, String strGet, String postData)
    {
        if(ctx != null)
            context = ctx;

        if(strGet != null)
            requestURL = "http" + strGet;
        else
            requestURL = "http://127.0.0.1/";

        if(postData != null)
        {
            if(!postData.equals(""))
                this.postData = postData;
        }
        appUserAgentName = QCL_CommandHelper.getAPPUserAgentName(context);
    }

    public Command(Context ctx, String strGet, String postData, int timeout_ms)
    {
        // The body constructor runs first, then only the timeout is adjusted, with the same
        // non-positive fallback.
        this(ctx, strGet, postData);
        if(timeout_ms > 0)
            this.timeout = timeout_ms;
        else
            this.timeout = 30000;
    }

    public Command(Context ctx, String strGet, String postData, int timeout_ms, QCL_Server server)
    {
        // Same as the four-argument body constructor, and it also records a non-null server for
        // the network check.
        this(ctx, strGet, postData);
        if(timeout_ms > 0)
            this.timeout = timeout_ms;
        else
            this.timeout = 30000;

        if(server != null)
            this.server = server;
    }

    public void setXForwardIp(String ip)
    {
        mXForwardIp = ip;
    }

    /**
     * The map reference is kept, so entries the caller changes before a request runs are the ones
     * that get sent.
     */
    public void setRequestPropertyMap(HashMap<String, String> map)
    {
        mRequestPropertyList = map;
    }

    /**
     * Uses Apache's DefaultHttpClient rather than HttpURLConnection, so the custom headers, user
     * agent and forwarded address are not sent. Slot 0 is "3" when the network check fails, "1"
     * with the UTF-8 body on status 200, "2" with the status code as text for any other status,
     * "8" on a protocol error and "4" on any other IOException.
     */
    public String[] execute2()
    {
        if(!checkNetworkConnected())
        {
            String[] response = new String[2];
            response[0] = String.valueOf(3);
            response[1] = null;
            return response;
        }

        DebugLog.log("+++++++++++++++");
        HttpGet httpGet = new HttpGet(requestURL);
        BasicHttpParams httpParams = new BasicHttpParams();
        // The same timeout bounds both establishing the connection and each wait for data on the
        // socket.
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        String[] response;
        try
        {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // Only exactly 200 counts as success. A 204 reply, for instance, yields {"2", "204"}
            // and the body is not read.
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
                String outputString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                response = new String[2];
                response[0] = String.valueOf(1);
                response[1] = outputString;
            } else
            {
                response = new String[2];
                response[0] = String.valueOf(2);
                response[1] = String.valueOf(httpResponse.getStatusLine().getStatusCode());
            }
        } catch(ClientProtocolException e)
        {
            DebugLog.log(e);
            response = new String[2];
            response[0] = String.valueOf(8);
            response[1] = null;
        } catch(IOException e)
        {
            DebugLog.log(e);
            response = new String[2];
            response[0] = String.valueOf(4);
            response[1] = null;
        } finally
        {
            // Runs on success and on failure, releasing the client's connections before the result
            // is returned.
            httpClient.getConnectionManager().shutdown();
        }
        DebugLog.log("----------------");
        return response;
    }

    /**
     * method must be non-null. Only the exact, case-sensitive string "POST" sends the stored body
     * through post. Any other value, "post" included, performs a GET. When there is no network,
     * the controller receives 85 and the method returns null without trying the request.
     */
    public String[] execute(String method, QBW_CommandResultController cmdResultController)
    {
        if(!checkNetworkConnected())
        {
            if(cmdResultController != null)
                cmdResultController.setErrorCode(85);
            return null;
        }

        if(method.equals("POST"))
            return post(requestURL, postData, cmdResultController);

        return get(requestURL, cmdResultController);
    }

    public String[] execute(String method, boolean skipNetworkCheck, QBW_CommandResultController cmdResultController)
    {
        // checkNetworkConnected is evaluated first and therefore always runs. When
        // skipNetworkCheck is true, its result is simply ignored and the request proceeds.
        if(!checkNetworkConnected() && !skipNetworkCheck)
        {
            if(cmdResultController != null)
                cmdResultController.setErrorCode(85);
            return null;
        }

        if(method.equals("POST"))
            return post(requestURL, postData, cmdResultController);

        return get(requestURL, cmdResultController);
    }

    /**
     * The same dispatch as the controller form, but the failure is reported in the returned array
     * instead: {"3", null} when there is no network.
     */
    public String[] execute(String method)
    {
        if(!checkNetworkConnected())
        {
            String[] response = new String[2];
            response[0] = String.valueOf(3);
            response[1] = null;
            return response;
        }

        if(method.equals("POST"))
            return post(requestURL, postData);

        return get(requestURL);
    }

    /**
     * A plain GET through HttpURLConnection. Unlike get, it joins the lines without separators, so
     * a body "a\nb" comes back as "ab". Slot 0 is "3" when offline, "1" on success, "8" for a
     * malformed URL and "4" for any other I/O failure, including an HTTP error status that makes
     * getInputStream throw.
     */
    public String[] execute()
    {
        if(!checkNetworkConnected())
        {
            String[] response = new String[2];
            response[0] = String.valueOf(3);
            response[1] = null;
            return response;
        }

        String[] response = null;

        HttpURLConnection con = null;
        BufferedReader br = null;
        try
        {
            URL url = new URL(requestURL);
            con = (HttpURLConnection) url.openConnection();

            con.setUseCaches(false);
            con.setDoOutput(false);
            con.setDoInput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            if(appUserAgentName != null && appUserAgentName.length() > 0)
                con.setRequestProperty("User-Agent", appUserAgentName);

            if(mXForwardIp != null && mXForwardIp.length() > 0)
            {
                con.setRequestProperty("X-Forwarded-For", mXForwardIp);
            }

            // addRequestProperty appends a value instead of replacing one. A map key that matches
            // a fixed header such as Connection therefore adds a second value for that header.
            if(mRequestPropertyList != null)
            {
                for(String key : mRequestPropertyList.keySet())
                {
                    con.addRequestProperty(key, mRequestPropertyList.get(key));
                }
            }

            // The timeouts must be set before getInputStream, because that call opens the
            // connection implicitly.
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            // InputStreamReader is built without a charset, so the body is decoded with the
            // platform default charset, not the UTF-8 named in the request headers.
            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String readline;
            String readstring = new String();

            while((readline = br.readLine()) != null)
            {
                readstring += readline;
            }

            response = new String[2];
            response[0] = String.valueOf(1);
            response[1] = readstring;
        } catch(MalformedURLException e)
        {
            response = new String[2];
            response[0] = String.valueOf(8);
            response[1] = null;
        } catch(IOException e)
        {
            response = new String[2];
            response[0] = String.valueOf(4);
            response[1] = null;
        } finally
        {
            // A failed close overwrites any earlier result with {"8", null}, even after a
            // successful read.
            if(br != null)
            {
                try
                {
                    br.close();
                } catch(IOException _ignored)
                {
                    DebugLog.log(_ignored);
                    response = new String[2];
                    response[0] = String.valueOf(8);
                    response[1] = null;
                }
            }

            if(con != null)
                con.disconnect();
        }

        return response;
    }

    /**
     * Adds nothing of its own. Results and exceptions are exactly those of getBitmapFromServer.
     */
    public Bitmap getBitmapExecute(String file, QBW_CommandResultController cmdResultController) throws OutOfMemoryError, Exception
    {
        Bitmap bitmap = getBitmapFromServer(file, cmdResultController);

        return bitmap;
    }

    /**
     * Works cache-first. When a cache directory and a file name are both available, a cached file
     * with that name is decoded without touching the network. Otherwise the image is downloaded,
     * decoded and written into the cache. Without a directory or name, the image is downloaded and
     * not cached. The controller receives 81 for a decoded bitmap, 89 when decoding yields null,
     * 85 when offline, and codes from the exceptions otherwise. OutOfMemoryError is not caught: it
     * runs the finally block and then skips the controller update.
     */
    public Bitmap getBitmapFromServer(String file, QBW_CommandResultController cmdResultController) throws OutOfMemoryError, Exception
    {

        InputStream in = null;
        HttpURLConnection con = null;
        int responseCode = 0;
        // 96 is the starting value. Every branch overwrites it, unless an exception other than
        // those caught below escapes.
        int errorCode = 96;
        BitmapFactory.Options options = null;
        Bitmap bmp = null;

        try
        {

            String dirPath = QCL_QNAPCommonResource.getAvailableCacheDirPath(context);

            options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves
            // decoded memory but drops alpha. inSampleSize 1 decodes at full resolution.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inSampleSize = 1;

            if(!dirPath.equals("") && file != null && !file.equals(""))
            {
                QCL_File thumbnailFile = new QCL_File(context, dirPath, file);

                if(thumbnailFile.exists())
                {
                    // A cached file that exists but cannot be decoded gives 89 and a null bitmap.
                    // The method does not fall back to the network in that case.
                    bmp = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), options);
                    if(bmp != null)
                    {
                        errorCode = 81;
                    } else
                        errorCode = 89;

                } else
                {
                    if(checkNetworkConnected())
                    {
                        URL url = new URL(requestURL);
                        con = (HttpURLConnection) url.openConnection();

                        if(appUserAgentName != null && appUserAgentName.length() > 0)
                            con.setRequestProperty("User-Agent", appUserAgentName);

                        if(mXForwardIp != null && mXForwardIp.length() > 0) {
                            con.setRequestProperty("X-Forwarded-For", mXForwardIp);
                        }

                        if(mRequestPropertyList != null)
                        {
                            for(String key : mRequestPropertyList.keySet())
                            {
                                con.addRequestProperty(key, mRequestPropertyList.get(key));
                            }
                        }

                        con.setConnectTimeout(timeout);
                        con.setReadTimeout(timeout);

                        // The controller gets the live connection before connect(), so it holds
                        // that connection for the whole transfer.
                        if(cmdResultController != null)
                            cmdResultController.setHttpUrlConnection(con);

                        con.connect();

                        in = con.getInputStream();
                        // decodeStream returns null when the response body is not a decodable
                        // image, which leads to 89 and to nothing being cached.
                        bmp = BitmapFactory.decodeStream(in, null, options);

                        if(bmp != null)
                        {
                            // Cache the downloaded bitmap for later requests
                            OutputStream out = new FileOutputStream(thumbnailFile);
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();

                            errorCode = 81;
                        } else
                            errorCode = 89;
                    } else
                    {
                        errorCode = 85;
                    }
                }
            } else
            {
                // The network-only path, taken when there is no cache directory or the file name
                // is null or empty. It mirrors the download branch above but caches nothing.
                if(checkNetworkConnected())
                {
                    URL url = new URL(requestURL);
                    con = (HttpURLConnection) url.openConnection();

                    if(appUserAgentName != null && appUserAgentName.length() > 0)
                        con.setRequestProperty("User-Agent", appUserAgentName);

                    if(mXForwardIp != null && mXForwardIp.length() > 0) {
                        con.setRequestProperty("X-Forwarded-For", mXForwardIp);
                    }

                    if(mRequestPropertyList != null)
                    {
                        for(String key : mRequestPropertyList.keySet())
                        {
                            con.addRequestProperty(key, mRequestPropertyList.get(key));
                        }
                    }

                    con.setConnectTimeout(timeout);
                    con.setReadTimeout(timeout);

                    if(cmdResultController != null)
                        cmdResultController.setHttpUrlConnection(con);

                    con.connect();

                    in = con.getInputStream();
                    bmp = BitmapFactory.decodeStream(in, null, options);

                    if(bmp != null)
                        errorCode = 81;
                    else
                        errorCode = 89;
                } else
                {
                    errorCode = 85;
                }
            }
        } catch(SocketException e)
        {
            DebugLog.log(e);
            errorCode = 98;
        } catch(SocketTimeoutException e)
        {
            DebugLog.log(e);
            errorCode = 84;
        } catch(FileNotFoundException e)
        {
            DebugLog.log(e);
            errorCode = 97;
        } catch(java.net.MalformedURLException e)
        {
            DebugLog.log(e);
            errorCode = 80;
        } catch(IOException ie)
        {
            DebugLog.log(ie);
            System.gc();
            errorCode = 96;
        } finally
        {
            // If closing the stream fails, 96 replaces whatever code the request produced,
            // including 81.
            if(in != null)
            {
                try
                {
                    in.close();
                } catch(IOException e)
                {
                    DebugLog.log(e);
                    errorCode = 96;
                }
            }

            // The HTTP status is read only after a 97, so the controller sees the real code, for
            // example 404. In every other outcome the status stays 0.
            if(errorCode == 97 && con != null)
            {
                try
                {
                    responseCode = con.getResponseCode();
                } catch(IOException e)
                {
                    DebugLog.log(e);
                    errorCode = 96;
                }
            }
        }

        if(cmdResultController != null)
        {
            cmdResultController.setErrorCode(errorCode);
            cmdResultController.setNetworkStatusCode(responseCode);
        }

        return bmp;
    }

    /**
     * Downloads the whole body into memory. toByteArray never returns null, so a completed read
     * always gives 81, and an empty body gives a zero-length array. The other codes follow
     * getBitmapFromServer: 85 when offline, and 98, 84, 97, 80 or 96 from the exceptions.
     */
    public byte[] getBytesFromServer(QBW_CommandResultController cmdResultController) throws OutOfMemoryError, Exception
    {

        InputStream in = null;
        HttpURLConnection con = null;
        int responseCode = 0;
        int errorCode = 96;
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try
        {

            if(checkNetworkConnected())
            {
                URL url = new URL(requestURL);
                con = (HttpURLConnection) url.openConnection();

                if(appUserAgentName != null && appUserAgentName.length() > 0)
                    con.setRequestProperty("User-Agent", appUserAgentName);

                if(mXForwardIp != null && mXForwardIp.length() > 0) {
                    con.setRequestProperty("X-Forwarded-For", mXForwardIp);
                }

                if(mRequestPropertyList != null)
                {
                    for(String key : mRequestPropertyList.keySet())
                    {
                        con.addRequestProperty(key, mRequestPropertyList.get(key));
                    }
                }

                con.setConnectTimeout(timeout);
                con.setReadTimeout(timeout);

                if(cmdResultController != null)
                    cmdResultController.setHttpUrlConnection(con);

                con.connect();

                in = con.getInputStream();

                byte[] buf = new byte[1024];
                int len;

                // InputStream.read returns -1 at the end of the stream, which ends the loop. Each
                // pass copies at most 1024 bytes into the buffer.
                while((len = in.read(buf, 0, 1024)) >= 0)
                {
                    bos.write(buf, 0, len);
                }

                bytes = bos.toByteArray();

                if(bytes != null)
                    errorCode = 81;
                else
                    errorCode = 89;
            } else
            {
                errorCode = 85;
            }

        } catch(SocketException e)
        {
            DebugLog.log(e);
            errorCode = 98;
        } catch(SocketTimeoutException e)
        {
            DebugLog.log(e);
            errorCode = 84;
        } catch(FileNotFoundException e)
        {
            DebugLog.log(e);
            errorCode = 97;
        } catch(java.net.MalformedURLException e)
        {
            DebugLog.log(e);
            errorCode = 80;
        } catch(IOException ie)
        {
            DebugLog.log(ie);
            System.gc();
            errorCode = 96;
        } finally
        {
            if(in != null)
            {
                try
                {
                    in.close();
                } catch(IOException e)
                {
                    DebugLog.log(e);
                    errorCode = 96;
                }
            }

            // As in the bitmap method, the status code is looked up only for 97, so 0 is reported
            // for every other result.
            if(errorCode == 97 && con != null)
            {
                try
                {
                    responseCode = con.getResponseCode();
                } catch(IOException e)
                {
                    DebugLog.log(e);
                    errorCode = 96;
                }
            }
        }

        if(cmdResultController != null)
        {
            cmdResultController.setErrorCode(errorCode);
            cmdResultController.setNetworkStatusCode(responseCode);
        }

        return bytes;
    }

    /**
     * Always overwrites an existing file and reports to no controller. Only the returned length
     * tells the caller whether the download worked.
     */
    public int getFileExecute(QCL_File file)
    {
        return getFileExecute(file, true, null);
    }

    /**
     * Streams the body into a hidden temporary file in the target's directory and accepts it only
     * if its size equals the server's Content-Length. It then replaces the target and stamps the
     * modification time. The method returns the content length on success and 0 on failure. When
     * isOverwrite is false and the target exists, it returns the content length without
     * downloading. The returns for that skipped case and for a failed rename skip the controller
     * update, although the finally block still cleans up.
     */
    public int getFileExecute(QCL_File file, boolean isOverwrite, QBW_CommandResultController cmdResultController)
    {
        HttpURLConnection con = null;
        FileOutputStream outputStream = null;
        QCL_File tempFile = null;
        int errorCode = 96;
        int responseCode = 0;
        int totalLength = 0;

        if(!checkNetworkConnected())
        {
            if(cmdResultController != null)
                cmdResultController.setErrorCode(85);

            return totalLength;
        }

        // Resetting here means a CancelGetFile call made before this download starts has no effect
        // on it.
        running = true;
        // uptimeMillis is monotonic, so changes to the wall clock cannot distort the speed
        // calculation.
        long startTime = SystemClock.uptimeMillis();
        int lastTime = 0;
        if(percentageListener != null)
            percentageListener.notifyAverageSpeed(0);
        try
        {
            URL url = new URL(requestURL);
            con = (HttpURLConnection) url.openConnection();

            if(appUserAgentName != null && appUserAgentName.length() > 0)
                con.setRequestProperty("User-Agent", appUserAgentName);

            if(mXForwardIp != null && mXForwardIp.length() > 0) {
                con.setRequestProperty("X-Forwarded-For", mXForwardIp);
            }

            if(mRequestPropertyList != null)
            {
                for(String key : mRequestPropertyList.keySet())
                {
                    con.addRequestProperty(key, mRequestPropertyList.get(key));
                }
            }

            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            if(cmdResultController != null)
                cmdResultController.setHttpUrlConnection(con);

            con.connect();

            // getContentLength gives -1 when the length is unknown or larger than an int. No file
            // length equals -1, so such a download ends in the failure branch.
            totalLength = con.getContentLength();

            // Download into a hidden temporary file next to the target
            tempFile = new QCL_File(context, file.getParent() + "/." + file.getName() + ".temp");

            // A temporary file left by an earlier run is removed before writing starts.
            if(tempFile.exists())
                tempFile.delete();

            if(isOverwrite || file == null || !file.exists())
            {
                InputStream is = con.getInputStream();
                outputStream = (FileOutputStream) tempFile.getOutputStream(false);
                byte[] buff = new byte[8192];
                int buffLength = 0;
                int writeBytes = 0;
                boolean isCanceled = false;

                while(true)
                {
                    buffLength = is.read(buff);

                    // writeBytes is only advanced inside this branch, so progress is tracked only
                    // when a listener is set. It also stops once the declared length is reached.
                    // For example, with totalLength 1,000,000, after 61 reads of 8192 bytes
                    // writeBytes is 499,712, and percent is int(49.97) = 49.
                    if(percentageListener != null && buffLength > 0 && writeBytes < totalLength)
                    {
                        writeBytes += buffLength;
                        percentageListener.notifyInfo(writeBytes);

                        int percent = (int) ((float) writeBytes / (float) totalLength * 100f);
                        percentageListener.notifyProgress(percent);

                        // Reads are usually smaller than 10% of the file, so several reads can
                        // share one multiple of ten, and that percentage is then logged more than
                        // once.
                        if(percent % 10 == 0)
                        {
                            DebugLog.log("Get file percentage: " + percent + ", total length: " + totalLength + ", writeBytes: " + writeBytes);
                        }

                         float elapsedTime = (float) (SystemClock.uptimeMillis() - startTime) / (float) 1000;
                         int curTime = (int) elapsedTime;

                         // The speed is reported at most once per whole-second change of elapsed
                         // time, in bytes per second. For example, 3,000,000 bytes after 2.5 s
                         // gives curTime 2 and a speed of 1,200,000.
                         if(curTime != lastTime) {
                             float averageSpeed = (float) writeBytes / elapsedTime;
                             percentageListener.notifyAverageSpeed(averageSpeed);
                             lastTime = curTime;
                         }
                    }

                    // A positive read is written before anything else is checked. The loop then
                    // stops for a controller cancel (setting isCanceled), or when running has been
                    // cleared, or at end of stream, where read returns -1 and the code skips
                    // straight to the break.
                    if(buffLength > 0)
                    {
                        outputStream.write(buff, 0, buffLength);

                        if(cmdResultController != null && cmdResultController.isCancelled())
                        {
                            isCanceled = true;
                            break;
                        }

                        if(running)
                            continue;
                    }
                    break;
                }
                // Flushed before the file length is compared, so that the length reflects
                // everything written.
                outputStream.flush();

                // Any cancelled or stopped transfer leaves the temporary file shorter than the
                // declared length, so it fails here.
                if(tempFile.length() == totalLength)
                {
                    String ct = null;

                    if(file.exists())
                        file.delete();
                    // Below Android P, QCL_FileUtils.moveFile is used. From P on, a rename is
                    // used. If the rename fails and the target does not exist, the method returns
                    // 0 without updating the controller.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P )
                    {
                        QCL_FileUtils.moveFile(tempFile, file);
                    }
                    else if(!tempFile.renameTo(file) && !file.exists())
                    {
                        return 0;
                    }
                    // Formatting the current time and parsing it back drops the milliseconds. For
                    // example, 5,789 ms past a minute becomes 5,000, so the stamp is the current
                    // time truncated to the second.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    ct = sdf.format(new Date(System.currentTimeMillis()));
                    file.setLastModified(new Date(ct).getTime());
                    errorCode = 81;
                    DebugLog.log("Download file success");
                } else
                {
                    // Zeroed so that the caller sees 0 on failure, even though the server reported
                    // a length.
                    totalLength = 0;
                    tempFile.delete();
                    DebugLog.log("Download file failed");

                    // Only a cancel through the controller gives 94. A stop through CancelGetFile
                    // leaves isCanceled false and reports 89.
                    if(isCanceled)
                        errorCode = 94;
                    else
                        errorCode = 89;
                }
            } else
            {
                // Existing file is kept when overwriting is not allowed
                return totalLength;
            }

        } catch(FileNotFoundException e)
        {
            DebugLog.log(e);
            totalLength = 0;
            errorCode = 97;
        } catch(java.net.MalformedURLException e)
        {
            DebugLog.log(e);
            totalLength = 0;
            errorCode = 80;
        }  catch(java.net.ConnectException e)
        {
            DebugLog.log(e);
            errorCode = 103;
        } catch(IOException e)
        {
            DebugLog.log(e);
            totalLength = 0;
            errorCode = 96;
        } finally
        {

            // The stream is closed before the temporary file is deleted below.
            if(outputStream != null)
            {
                try
                {
                    outputStream.close();
                    outputStream = null;
                } catch(IOException e)
                {
                    DebugLog.log(e);
                    errorCode = 96;
                }
            }

            if(errorCode == 97 && con != null)
            {
                try
                {
                    responseCode = con.getResponseCode();
                } catch(IOException e)
                {
                    DebugLog.log(e);
                    errorCode = 96;
                }
            }

            // Runs in every outcome. After a successful move or rename the temporary file is
            // usually gone, and after a failure or an early return the partial file is removed
            // here.
            if(tempFile != null && tempFile.exists())
                tempFile.delete();

            if(con != null)
                con.disconnect();
        }

        if(cmdResultController != null)
        {
            cmdResultController.setErrorCode(errorCode);
            cmdResultController.setNetworkStatusCode(responseCode);
        }

        return totalLength;
    }

    /* Returns the content length reported by the server, or 0 on failure. */
    public int getFileSize(QBW_CommandResultController cmdResultController)
    {
        // The method only connects and reads the headers. The body is never read, and the default
        // request method of HttpURLConnection is GET.
        if(!checkNetworkConnected())
        {
            if(cmdResultController != null)
                cmdResultController.setErrorCode(85);

            return 0;
        }

        int errorCode = 80;
        int responseCode = 0;
        int totalLength = 0;

        HttpURLConnection con = null;
        try
        {
            URL url = new URL(requestURL);
            con = (HttpURLConnection) url.openConnection();

            if(appUserAgentName != null && appUserAgentName.length() > 0)
                con.setRequestProperty("User-Agent", appUserAgentName);

            if(mXForwardIp != null && mXForwardIp.length() > 0) {
                con.setRequestProperty("X-Forwarded-For", mXForwardIp);
            }

            if(mRequestPropertyList != null)
            {
                for(String key : mRequestPropertyList.keySet())
                {
                    con.addRequestProperty(key, mRequestPropertyList.get(key));
                }
            }

            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            if(cmdResultController != null)
                cmdResultController.setHttpUrlConnection(con);

            con.connect();

            // This is -1 when the server sends no usable length, and that -1 is returned as it is,
            // with code 81.
            totalLength = con.getContentLength();
            errorCode = 81;
        } catch(FileNotFoundException e)
        {
            DebugLog.log(e);
            errorCode = 97;
        } catch(java.net.MalformedURLException e)
        {
            DebugLog.log(e);
            errorCode = 80;
        } catch(IOException e)
        {
            DebugLog.log(e);
            errorCode = 96;
        } finally
        {

            // As in the other methods, the HTTP status is fetched only after a
            // FileNotFoundException has set 97.
            if(errorCode == 97 && con != null)
            {
                try
                {
                    responseCode = con.getResponseCode();
                } catch(IOException e)
                {
                    DebugLog.log(e);
                    errorCode = 96;
                }
            }

            if(con != null)
                con.disconnect();
        }

        if(cmdResultController != null)
        {
            cmdResultController.setErrorCode(errorCode);
            cmdResultController.setNetworkStatusCode(responseCode);
        }

        return totalLength;
    }

    public String getCommand()
    {
        return requestURL + postData;
    }

    /**
     * Affects only requests started after the call. Zero or negative values restore 30000.
     */
    public void setTimeout(int ms)
    {
        if(ms > 0)
            this.timeout = ms;
        else
            this.timeout = 30000;
    }

    /**
     * Only getFileExecute reports to this listener, giving bytes written, percent and average
     * speed.
     */
    public void setPercentageListener(QCL_PercentageListener listener)
    {
        percentageListener = listener;
    }

    /**
     * The download loop sees this after its current read returns. The call has no effect if it
     * comes before getFileExecute starts, because that method sets running back to true.
     */
    public void CancelGetFile()
    {
        running = false;
    }

    /**
     * Posts to the url argument, not to the stored URL. The parameter postData shadows the field.
     * Slot 0 is "1" with the body on success and "8" with null on any exception, including an HTTP
     * error status.
     */
    public String[] post(String url, String postData)
    {

        String[] response = null;
        HttpURLConnection con = null;
        BufferedReader br = null;
        DataOutputStream dos = null;

        try
        {
            URL strUrl = new URL(url);
            con = (HttpURLConnection) strUrl.openConnection();
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            if(appUserAgentName != null && appUserAgentName.length() > 0)
                con.setRequestProperty("User-Agent", appUserAgentName);

            if(mXForwardIp != null && mXForwardIp.length() > 0) {
                con.setRequestProperty("X-Forwarded-For", mXForwardIp);
            }

            if(mRequestPropertyList != null)
            {
                for(String key : mRequestPropertyList.keySet())
                {
                    con.addRequestProperty(key, mRequestPropertyList.get(key));
                }
            }

            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            // DataOutputStream.writeBytes keeps only the low byte of each char. postData therefore
            // has to be ASCII, for example already URL-encoded text. A null body sends no request
            // body at all.
            if(postData != null)
            {
                // getOutputStream opens the connection and commits the headers. Every header and
                // timeout must be set before this line.
                dos = new DataOutputStream(con.getOutputStream());
                dos.writeBytes(postData);
                dos.flush();
            }

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String readline;
            StringBuilder sb = new StringBuilder();
            while((readline = br.readLine()) != null)
            {
                // Each line gets "\n" appended, so the result ends with a newline even when the
                // server's body does not.
                sb.append(readline + "\n");
            }

            String outputString = sb.toString();
            response = new String[2];
            response[0] = String.valueOf(1);
            response[1] = outputString;
        } catch(Exception e)
        {
            DebugLog.log(e);
            response = new String[2];
            response[0] = String.valueOf(8);
            response[1] = null;
        } finally
        {
            if(br != null)
            {
                try
                {
                    br.close();
                } catch(IOException _ignored)
                {
                    DebugLog.log(_ignored);
                    response = new String[2];
                    response[0] = String.valueOf(8);
                    response[1] = null;
                }
            }

            if(dos != null)
            {
                try
                {
                    dos.close();
                } catch(IOException _ignored)
                {
                    DebugLog.log(_ignored);
                    response = new String[2];
                    response[0] = String.valueOf(8);
                    response[1] = null;
                }
            }

            if(con != null)
                con.disconnect();
        }
        return response;
    }

    /**
     * Unlike the two-argument form, this returns a one-element array holding just the body, and
     * returns null on any failure, cancel or empty reply. The outcome goes to the controller: 81
     * for a non-empty body, 94 for a cancel, 89 for an empty body, 112 for a redirect, 84 for a
     * timeout, 97 for an HTTP error status, 103 for a refused connection and 88 for anything else.
     */
    public String[] post(String url, String postData, QBW_CommandResultController cmdResultController)
    {
        String[] response = null;
        HttpURLConnection con = null;
        BufferedReader br = null;
        DataOutputStream dos = null;
        int errorCode = 80;
        int responseCode = 0;
        try
        {
            URL strUrl = new URL(url);
            con = (HttpURLConnection) strUrl.openConnection();
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            if(appUserAgentName != null && appUserAgentName.length() > 0)
                con.setRequestProperty("User-Agent", appUserAgentName);

            if(mXForwardIp != null && mXForwardIp.length() > 0) {
                con.setRequestProperty("X-Forwarded-For", mXForwardIp);
            }

            if(mRequestPropertyList != null)
            {
                for(String key : mRequestPropertyList.keySet())
                {
                    con.addRequestProperty(key, mRequestPropertyList.get(key));
                }
            }

            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            if(cmdResultController != null)
                cmdResultController.setHttpUrlConnection(con);

            if(postData != null)
            {
                dos = new DataOutputStream(con.getOutputStream());
                dos.writeBytes(postData);
                dos.flush();
            }

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String readline;
            StringBuilder sb = new StringBuilder();
            String outputString = null;
            boolean isCanceled = false;
            // The redirect check runs only for plain "http:" URLs, and only when the request has
            // not already been cancelled. When the helper returns redirect info, the controller
            // gets 112 and the redirect address and port, and the method returns null. The finally
            // block still closes the streams, but the later error-code write is skipped.
            if(con != null && url != null && url.startsWith("http:") &&
                    (cmdResultController == null || !cmdResultController.isCancelled()))
            {
                QCL_RedirectInfo redirectInfo = QCL_HelperUtil.getRedirectAddress(con, url);
                if(redirectInfo != null)
                {
                    errorCode = 112;
                    cmdResultController.setErrorCode(errorCode);
                    cmdResultController.setRedirectIpAddress(redirectInfo.getRedirectIp());
                    cmdResultController.setRedirectPort(redirectInfo.getRedirectPort());
                    return null;
                }
            }

            // Cancellation is checked after each line. A cancel discards all text read so far, so
            // the code then takes the 94 branch.
            while((readline = br.readLine()) != null)
            {
                sb.append(readline + "\n");

                if(cmdResultController != null && cmdResultController.isCancelled())
                {
                    sb = null;
                    isCanceled = true;
                    break;
                }
            }

            if(sb != null)
                outputString = sb.toString();
            else
                outputString = "";

            // outputString is never null at this point. A body made of a single empty line still
            // becomes "\n", which is non-empty and counts as success.
            if(outputString != null && !outputString.equals(""))
            {
                errorCode = 81;
                response = new String[1];
                response[0] = outputString;
            }
            else if(isCanceled)
            {
                errorCode = 94;
            }
            else
            {
                errorCode = 89;
            }
        } catch(SocketTimeoutException e)
        {
            DebugLog.log(e);
            errorCode = 84;
        } catch(FileNotFoundException e)
        {
            DebugLog.log(e);
            errorCode = 97;
        } catch(java.net.ConnectException e)
        {
            DebugLog.log(e);
            errorCode = 103;
        } catch(Exception e)
        {
            DebugLog.log(e);
            errorCode = 88;
        } finally
        {

            // A failure to close either stream replaces the outcome with 96, even after success.
            if(br != null)
            {
                try
                {
                    br.close();
                } catch(IOException _ignored)
                {
                    DebugLog.log(_ignored);
                    errorCode = 96;
                }
            }

            if(dos != null)
            {
                try
                {
                    dos.close();
                } catch(IOException _ignored)
                {
                    DebugLog.log(_ignored);
                    errorCode = 96;
                }
            }

            // The HTTP status is read only for 97, so the controller gets 0 for every other
            // outcome.
            if(errorCode == 97 && con != null)
            {
                try
                {
                    responseCode = con.getResponseCode();
                } catch(IOException _ignored)
                {
                    DebugLog.log(_ignored);
                    errorCode = 96;
                }
            }

            if(con != null)
                con.disconnect();

        }

        if(cmdResultController != null)
        {
            cmdResultController.setErrorCode(errorCode);
            cmdResultController.setNetworkStatusCode(responseCode);
        }

        return response;
    }

    /**
     * A GET to the url argument, shaped like the two-argument post. Slot 0 is "1" with the
     * newline-terminated body, or "8" with null on any exception.
     */
    public String[] get(String url)
    {

        String[] response = null;
        HttpURLConnection con = null;
        BufferedReader br = null;

        try
        {
            URL strUrl = new URL(url);
            con = (HttpURLConnection) strUrl.openConnection();

            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            if(appUserAgentName != null && appUserAgentName.length() > 0)
                con.setRequestProperty("User-Agent", appUserAgentName);

            if(mXForwardIp != null && mXForwardIp.length() > 0) {
                con.setRequestProperty("X-Forwarded-For", mXForwardIp);
            }

            if(mRequestPropertyList != null)
            {
                for(String key : mRequestPropertyList.keySet())
                {
                    con.addRequestProperty(key, mRequestPropertyList.get(key));
                }
            }

            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String readline;
            StringBuilder sb = new StringBuilder();
            while((readline = br.readLine()) != null)
            {
                sb.append(readline + "\n");
            }

            String outputString = sb.toString();
            response = new String[2];
            response[0] = String.valueOf(1);
            response[1] = outputString;
        } catch(Exception e)
        {
            DebugLog.log(e);
            response = new String[2];
            response[0] = String.valueOf(8);
            response[1] = null;
        } finally
        {
            if(br != null)
            {
                try
                {
                    br.close();
                } catch(IOException _ignored)
                {
                    DebugLog.log(_ignored);
                    response = new String[2];
                    response[0] = String.valueOf(8);
                    response[1] = null;
                }
            }

            if(con != null)
                con.disconnect();
        }
        return response;
    }

    /**
     * Mirrors the controller form of post, without a request body. It uses the same redirect
     * check, the same per-line cancel check, the same one-element result and the same mapping of
     * error codes.
     */
    public String[] get(String url, QBW_CommandResultController cmdResultController)
    {
        String[] response = null;
        HttpURLConnection con = null;
        BufferedReader br = null;
        int responseCode = 0;
        int errorCode = 80;
        try
        {
            URL strUrl = new URL(url);
            con = (HttpURLConnection) strUrl.openConnection();

            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            if(appUserAgentName != null && appUserAgentName.length() > 0)
                con.setRequestProperty("User-Agent", appUserAgentName);

            if(mXForwardIp != null && mXForwardIp.length() > 0) {
                con.setRequestProperty("X-Forwarded-For", mXForwardIp);
            }

            if(mRequestPropertyList != null)
            {
                for(String key : mRequestPropertyList.keySet())
                {
                    con.addRequestProperty(key, mRequestPropertyList.get(key));
                }
            }

            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            if(cmdResultController != null)
                cmdResultController.setHttpUrlConnection(con);

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String readline;
            StringBuilder sb = new StringBuilder();
            String outputString = null;
            boolean isCanceled = false;
            // Same rule as in post: only "http:" URLs that have not been cancelled are checked. A
            // reported redirect stores 112 plus the address and port on the controller and returns
            // null.
            if(con != null && url != null && url.startsWith("http:") &&
                    (cmdResultController == null || !cmdResultController.isCancelled()))
            {
                QCL_RedirectInfo redirectInfo = QCL_HelperUtil.getRedirectAddress(con, url);
                if(redirectInfo != null)
                {
                    errorCode = 112;
                    cmdResultController.setErrorCode(errorCode);
                    cmdResultController.setRedirectIpAddress(redirectInfo.getRedirectIp());
                    cmdResultController.setRedirectPort(redirectInfo.getRedirectPort());
                    return null;
                }
            }

            while((readline = br.readLine()) != null)
            {
                sb.append(readline + "\n");

                if(cmdResultController != null && cmdResultController.isCancelled())
                {
                    sb = null;
                    isCanceled = true;
                    break;
                }
            }

            if(sb != null)
                outputString = sb.toString();
            else
                outputString = "";

            // Because cancelling discards the partial text, a request cancelled mid-read reaches
            // 94 rather than 81.
            if(outputString != null && !outputString.equals(""))
            {
                errorCode = 81;
                response = new String[1];
                response[0] = outputString;
            }
            else if(isCanceled)
            {
                errorCode = 94;
            }
            else
            {
                errorCode = 89;
            }
        } catch(SocketTimeoutException e)
        {
            DebugLog.log(e);
            errorCode = 84;
        } catch(FileNotFoundException e)
        {
            DebugLog.log(e);
            errorCode = 97;
        } catch(java.net.ConnectException e)
        {
            DebugLog.log(e);
            errorCode = 103;
        } catch(Exception e)
        {
            DebugLog.log(e);
            errorCode = 88;
        } finally
        {
            if(br != null)
            {
                try
                {
                    br.close();
                } catch(IOException _ignored)
                {
                    DebugLog.log(_ignored);
                    errorCode = 96;
                }
            }

            if(errorCode == 97 && con != null)
            {
                try
                {
                    responseCode = con.getResponseCode();
                } catch(IOException _ignored)
                {
                    DebugLog.log(_ignored);
                    errorCode = 96;
                }
            }

            if(con != null)
                con.disconnect();
        }

        if(cmdResultController != null)
        {
            cmdResultController.setErrorCode(errorCode);
            cmdResultController.setNetworkStatusCode(responseCode);
        }

        return response;
    }

    /**
     * Passes the stored context and server to the availability helper. Both may be null when the
     * constructors received none.
     */
    public boolean checkNetworkConnected()
    {
        return QBW_NetworkUtil.checkNetworkAvailable(context, server);
    }
}
