/*
 * Runs a small HTTP/1.1 server on a free local port so that other devices on the network can fetch
 * NAS URLs and local files through the phone. getTransferUrl records a source under a short hex id
 * in a shared map and returns an address on the phone's first non-loopback IPv4 address. An accept
 * thread hands each connection to a thread of its own, where serve reads the request line and the
 * Range header. It then relays the request to the source URL, sends the file, or answers 404 for
 * an unknown id. getTransferUrl returns null until startHttpServer has run, and stopHttpServer
 * closes the socket and forgets every recorded source.
 */
package com.zendavel.TransferHttpServer.Service;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * A small HTTP server on the phone that hands NAS addresses and local files on to players on the
 * network (cast devices, renderers) as plain http: getTransferUrl gives an address on this server
 * for a URL or a file path, and a request to it is answered from there (range requests passed
 * on), with the NAS's certificate settings for https.
 */
public class TransferHttpServer {
    private final Context mContext;
    /**
     * Maps each id to its source. getTransferUrl writes it on the caller's thread and the serving
     * threads read it, so it must be a concurrent map.
     */
    private final Map<String, String> mSources = new ConcurrentHashMap<>();
    private ServerSocket mServerSocket = null;
    /**
     * relay reads this when it sets up the certificate check. A later startHttpServer call
     * replaces it, even when the server is already listening.
     */
    private String mServerID = "";

    public TransferHttpServer(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Starts listening (once); serverID picks the NAS whose certificate settings apply. */
    public synchronized boolean startHttpServer(String serverID) {
        // Set before the listening check, so a call with another server id takes effect without
        // reopening the socket.
        mServerID = serverID;
        if (isHttpServerListening()) {
            return true;
        }
        try {
            // Port 0 lets the system pick any free port; getTransferUrl reads back the port it
            // chose.
            mServerSocket = new ServerSocket(0);
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        }
        Thread acceptThread = new Thread(() -> {
            // Once stopHttpServer closes the socket, accept throws, the exception is logged, and
            // the next check finds no open socket, which ends the loop.
            while (isHttpServerListening()) {
                try {
                    Socket socket = mServerSocket.accept();
                    // Each connection gets its own thread, so one long stream does not hold up the
                    // other players.
                    new Thread(() -> serve(socket)).start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        // A daemon thread, so this thread alone does not keep the runtime from exiting.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return true;
    }

    public synchronized void stopHttpServer() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        mServerSocket = null;
        // Clearing the sources makes every earlier transfer address answer 404, even after the
        // server is started again.
        mSources.clear();
    }

    public boolean isHttpServerListening() {
        // Read into a local once, so the null check and isClosed apply to the same socket even if
        // stopHttpServer runs in between.
        ServerSocket serverSocket = mServerSocket;
        return serverSocket != null && !serverSocket.isClosed();
    }

    /** The address on this server that serves url (http(s) or a file path), or null when stopped. */
    public String getTransferUrl(String url) {
        ServerSocket serverSocket = mServerSocket;
        if (url == null || serverSocket == null) {
            return null;
        }
        // The id is the URL's hash with the sign bit cleared, written in hex, so a given URL
        // always maps to the same id. A hash of -1, for example, becomes 7fffffff.
        String id = Integer.toHexString(url.hashCode() & 0x7fffffff);
        mSources.put(id, url);
        // The host address is worked out again on each call, so it follows the phone's current
        // network.
        return "http://" + getLocalAddress() + ":" + serverSocket.getLocalPort() + "/" + id;
    }

    private static String getLocalAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "127.0.0.1";
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            // The request line splits on spaces into method, path and version, so request[0] is
            // the method and request[1] the path.
            String[] request = reader.readLine().split(" ");
            String range = null;
            // Headers are read up to the blank line that ends them. Only Range is kept, taken
            // after its 6-character name and trimmed.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            // The leading slash is dropped to get the id. A path with a query, or an unknown id,
            // finds nothing and gets the 404 below.
            String source = mSources.get(request[1].substring(1));
            OutputStream out = client.getOutputStream();
            if (source == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else if (source.startsWith("http")) {
                relay(source, range, request[0], out);
            } else {
                sendFile(new File(source.replaceFirst("^file://", "")), range, request[0], out);
            }
            out.flush();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void relay(String source, String range, String method, OutputStream out) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        if (connection instanceof HttpsURLConnection) {
            // The certificate handling uses the NAS id that was last passed to startHttpServer.
            new HttpRequestSSLUtil(mContext, mServerID, true).setConnectionInfo((HttpsURLConnection) connection);
        }
        if (range != null) {
            // The player's Range is passed on unchanged, so the NAS can answer 206 with its own
            // Content-Range, which is copied back below.
            connection.setRequestProperty("Range", range);
        }
        int code = connection.getResponseCode();
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + connection.getResponseMessage() + "\r\n");
        // Only these four headers are passed back. Every response adds Connection: close, because
        // each connection serves a single request.
        for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
            if (connection.getHeaderField(name) != null) {
                head.append(name).append(": ").append(connection.getHeaderField(name)).append("\r\n");
            }
        }
        out.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        try {
            if (!"HEAD".equals(method)) {
                // A status of 400 or more carries its body in getErrorStream, and a HEAD request
                // gets the headers only. Long.MAX_VALUE copies until the source ends.
                copy(code >= 400 ? connection.getErrorStream() : connection.getInputStream(), out, Long.MAX_VALUE);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void sendFile(File file, String range, String method, OutputStream out) throws Exception {
        if (!file.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        // Without a Range header the whole file is sent, from 0 to length - 1.
        long length = file.length(), start = 0, end = length - 1;
        String status = "200 OK";
        if (range != null && range.startsWith("bytes=")) {
            // Worked examples for a 1000-byte file: bytes=100-199 gives 100 to 199, which is 100
            // bytes. bytes=900- gives 900 to 999, and the suffix form bytes=-100 also gives 900 to
            // 999. An end past the file is clamped to 999. The -1 limit keeps an empty end as an
            // empty string instead of dropping it.
            String[] bounds = range.substring(6).split("-", -1);
            start = bounds[0].isEmpty() ? length - Long.parseLong(bounds[1]) : Long.parseLong(bounds[0]);
            end = bounds[0].isEmpty() || bounds[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(bounds[1]), length - 1);
            status = "206 Partial Content";
        }
        // The type is guessed from the file name's extension, with application/octet-stream when
        // the extension is unknown.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
                + "\r\nContent-Length: " + (end - start + 1) + "\r\nAccept-Ranges: bytes\r\n"
                + (status.startsWith("206") ? "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n" : "")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(method)) {
            try (InputStream in = new FileInputStream(file)) {
                // Skipping to start and then copying exactly end - start + 1 bytes makes the body
                // match the Content-Length sent above.
                in.skip(start);
                copy(in, out, end - start + 1);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, long count) throws Exception {
        // A null stream, which getErrorStream can return, leaves the response with headers and no
        // body.
        if (in == null) {
            return;
        }
        byte[] buffer = new byte[64 * 1024];
        // Each pass reads at most the remaining count, so no more than count bytes are written.
        // The loop also stops when the source ends.
        for (int read; count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0; count -= read) {
            out.write(buffer, 0, read);
        }
        in.close();
    }
}
