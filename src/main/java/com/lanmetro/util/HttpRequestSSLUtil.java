/*
 * Configures HTTPS connections, both HttpsURLConnection and OkHttp, to use this object as the only
 * trust manager plus a hostname verifier built here. During the TLS handshake checkServerTrusted
 * can record the leaf certificate for serverId. It also parses the leaf's CN into commonName,
 * checks the chain against the platform's default trust store, falls back to a stored certificate
 * comparison, and sets verifyStatus. The hostname verifier later reads verifyStatus and
 * commonName, so its answer depends on checkServerTrusted having run first on the same instance.
 * Both fields are shared mutable state across connections that use one instance.
 */
package com.lanmetro.util;

import android.content.Context;

import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.cerificate.SslCertification;
import com.lanmetro.debugtools.DebugLog;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Sets up certificate and host name verification for HTTPS connections to a server.
 */

public class HttpRequestSSLUtil  implements X509TrustManager {

    public final static int STATE_CONNECTION_TIMEOUT = 4;
    public final static int STATE_RESULT_ERROR = 2;
    public final static int STATE_RESULT_OK = 1;
    public final static int STATE_NETWORK_DISCONNECTED = 3;
    public final static int STATE_UNEXCEPTED_EXCEPTION = 8;

    public final static String DEFAULT_COMMANDSSL = "https://127.0.0.1/";

    public final static int DEFAULT_TIMEOUT = 6*1000;
    /**
     * Effect on the hostname verifier: NONE and WHITE_LIST accept any host, CERTIFICATE_VALID
     * accepts only a host equal to the parsed common name, and FAIL rejects every host.
     */
    public final static int STATE_VERIFY_NONE = 0;
    public final static int STATE_VERIFY_CERTIFICATE_VALID = 1;
    public final static int STATE_VERIFY_WHITE_LIST = 2;
    public final static int STATE_VERIFY_FAIL = 3;
    // one of the STATE_VERIFY_* values
    private int verifyStatus = STATE_VERIFY_FAIL;


    /**
     * Built lazily by sslContext, it holds this instance as its one element and is reused by every
     * later context.
     */
    private TrustManager[] trustManager;
    /**
     * When true, checkServerTrusted stores the leaf certificate under serverId and marks the
     * status as WHITE_LIST.
     */
    private boolean keepCertificate = false;

    private Context context;
    /**
     * Filled from the leaf certificate's subject CN during checkServerTrusted; it stays empty
     * until a handshake supplies a CN.
     */
    private String commonName = "";
    private String serverId = "";

    public HttpRequestSSLUtil(Context context) {
        this(context,"",false);
    }

    public HttpRequestSSLUtil(Context context,String serverid)
    {
        this(context, serverid, false);
    }

    /**
     * A null context is not stored, leaving the field null when it is later passed to
     * CertificateHelper.addCertification.
     */
    public HttpRequestSSLUtil(Context context,String serverid,boolean certificate)
    {
        if(context!=null)
        {
            this.context = context;
        }
        keepCertificate = certificate;
        this.serverId = serverid;
    }


    public String  getCommonName()
    {
        return this.commonName;
    }



    /**
     * A null connection is skipped. Each call builds a fresh SSLContext, but all of them share
     * this trust manager and its state.
     */
    public void setConnectionInfo(HttpsURLConnection connetion)
    {

        if(connetion!=null)
        {
            connetion. setHostnameVerifier(hostnameVerifier());
        }

        if(connetion!=null)
        {
            connetion.setSSLSocketFactory(sslContext().getSocketFactory());
        }
    }

    /**
     * The same checks for connections that OkHttp makes.
     */
    public void setConnectionInfo(OkHttpClient.Builder builder)
    {
        // Passing this as the X509TrustManager makes OkHttp use the same checkServerTrusted logic
        // as the HttpsURLConnection path.
        builder.hostnameVerifier(hostnameVerifier());
        builder.sslSocketFactory(sslContext().getSocketFactory(), this);
    }

    private HostnameVerifier hostnameVerifier()
    {
            return new HostnameVerifier()
            {
                public boolean verify(String hostname, SSLSession session)
                {
                    boolean flag = false;
                    // For example, after a chain matched a stored certificate (WHITE_LIST), any
                    // hostname returns true.
                    if(verifyStatus == STATE_VERIFY_WHITE_LIST || verifyStatus == STATE_VERIFY_NONE) {
                        flag = true;

                    }
                    else if(verifyStatus ==STATE_VERIFY_CERTIFICATE_VALID ){

                        if(commonName!=null && !commonName.isEmpty() &&  commonName.equals(hostname))
                        {
                            flag = true;
                        }

                    }
                    return flag;
                }
            };
    }

    private SSLContext sslContext()
    {
        SSLContext sc = null;
        if(trustManager == null)
        {
            TrustManager[] tm = {this};
            trustManager = tm;
        }

        try
        {
            // If getInstance or init throws, the exception is only logged and null is returned to
            // the caller.
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManager, new SecureRandom());
        }
        catch (NoSuchAlgorithmException e)
        {
            DebugLog.log(e);
        }
        catch (KeyManagementException e)
        {
            DebugLog.log(e);
        }

        return sc;
    }

    /**
     * Only logs; it throws nothing for any client chain.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        DebugLog.log(" checkClientTrusted() called");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
    {
        DebugLog.log(" checkServerTrusted() called");
        // no check
        if (verifyStatus == STATE_VERIFY_NONE)
            return;

        //assert could be disabled when release app, so this action needs to added.
        assert x509Certificates != null;
        if(x509Certificates == null)
        {
            verifyStatus = STATE_VERIFY_FAIL;
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        // Copies the leaf (index 0) fields as strings and saves them keyed by serverId, so a later
        // checkChain on the same server compares against this record.
        if(keepCertificate)
        {
            SslCertification keep = new SslCertification();
            keep.setServerUid(serverId);
            keep.setIssuerDN(x509Certificates[0].getIssuerDN().toString());
            keep.setNotAfter(x509Certificates[0].getNotAfter().toString());
            keep.setNotBefore(x509Certificates[0].getNotBefore().toString());
            keep.setPublicKey(x509Certificates[0].getPublicKey().toString());
            keep.setSubjectDN(x509Certificates[0].getSubjectDN().toString());
            CertificateHelper.addCertification(serverId,keep,context);
            verifyStatus = STATE_VERIFY_WHITE_LIST;
        }

        // Holds the whole subject DN string, not just the common name.
        String getCommonName  = x509Certificates[0].getSubjectDN().toString();

        if(getCommonName!=null && !getCommonName.isEmpty() )
        {
            int cnPost =  getCommonName.indexOf("CN=") ;//SubjectDN [subject=CN=127.0.0.1
            if(cnPost>=0)
            {
                String str = getCommonName.substring(cnPost+3);
                int postTail = str.indexOf(",");
                if(postTail>=0)
                {
                    str = str.substring(0, postTail);
                }

                this.commonName = str;
            }
        }

        assert x509Certificates.length > 0;
        if(x509Certificates.length <= 0)
        {
            verifyStatus = STATE_VERIFY_FAIL;
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        try {

            // init with a null KeyStore loads the platform's default trusted roots, and every
            // returned manager must accept the chain, or its CertificateException reaches the
            // catch below.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init((KeyStore) null);
            for (TrustManager trustManager1 : trustManagerFactory.getTrustManagers()) {
                ((X509TrustManager) trustManager1).checkServerTrusted(x509Certificates, authType);
            }

        }
        catch(CertificateException ce){
            // A chain the platform rejects is still accepted if its leaf matches the stored
            // certificate for serverId; otherwise the status becomes FAIL and the handshake
            // aborts.
            if(checkChain(x509Certificates)){
                verifyStatus = STATE_VERIFY_WHITE_LIST;
                return;
            }else{
                verifyStatus = STATE_VERIFY_FAIL;
                DebugLog.log(ce);
                throw new CertificateException(ce);
            }
        }
        catch(Exception ex){
            // Any other error, such as a missing algorithm, also sets FAIL and surfaces as a
            // CertificateException.
            verifyStatus = STATE_VERIFY_FAIL;
            DebugLog.log(ex);
            throw new CertificateException(ex);
        }

        // Once the platform accepts the chain without keepCertificate, a stored match gives
        // WHITE_LIST; otherwise CERTIFICATE_VALID makes the hostname verifier require host == CN.
        // With keepCertificate the WHITE_LIST set above remains.
        if(!keepCertificate){
            if(checkChain(x509Certificates)){
                verifyStatus = STATE_VERIFY_WHITE_LIST;
            } else{
                verifyStatus = STATE_VERIFY_CERTIFICATE_VALID;
            }
        }

    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        DebugLog.log(" getAcceptedIssuers() called");
        return null;
    }

    /**
     * Setting STATE_VERIFY_NONE before connecting makes checkServerTrusted return at once and the
     * verifier accept any host. Later handshakes may overwrite the value.
     */
    public void setVerifierState(int verifierState)
    {
        verifyStatus = verifierState;
    }

    /**
     * Matches when the leaf's public key, subject DN and issuer DN strings all equal the stored
     * record. It is false when nothing is stored or the chain is null or empty.
     */
    private boolean checkChain(X509Certificate[] chain) {
        boolean isTheSame = false;
        SslCertification keep = null;
        keep = CertificateHelper.getCertification(serverId);

        if( keep != null && chain != null && chain.length > 0
                && chain[0].getPublicKey().toString().equals(keep.getPublicKey())
                && chain[0].getSubjectDN().toString().equals(keep.getSubjectDN())
                && chain[0].getIssuerDN().toString().equals(keep.getIssuerDN())) {
            isTheSame = true;
        }

        return isTheSame;
    }
}
