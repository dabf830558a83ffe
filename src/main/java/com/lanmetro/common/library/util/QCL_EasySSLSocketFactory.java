package com.lanmetro.common.library.util;

import android.content.Context;

import com.lanmetro.util.HttpRequestSSLUtil;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * HTTPS sockets for the upload clients. They trust what the login trusts for the server named by
 * the context and server id (HttpRequestSSLUtil): a certificate valid for the system's CAs, or the
 * NAS's own certificate that the user accepted and CertificateHelper keeps for that server. With
 * no server named, only CA-valid certificates pass.
 */
public class QCL_EasySSLSocketFactory implements LayeredSocketFactory {
    private SSLContext mSSLContext = null;
    private Context mContext = null;
    private String mServerUniqueId = "";

    public QCL_EasySSLSocketFactory() {
    }

    public QCL_EasySSLSocketFactory(Context context, String serverUniqueId) {
        mContext = context;
        mServerUniqueId = serverUniqueId;
    }

    private SSLContext getSSLContext() throws IOException {
        if (mSSLContext == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new HttpRequestSSLUtil(mContext, mServerUniqueId)}, null);
                mSSLContext = context;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return mSSLContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return true;
    }
}
