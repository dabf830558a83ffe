/*
 * Fetches images for Universal Image Loader with an HTTP POST through Apache HttpClient, using the
 * connect and read timeouts given to the constructor. Each getStream call builds a fresh client
 * with those timeouts, an RFC 2109 cookie policy, a credentials entry for any scope and three
 * fixed request headers. A non-200 reply shuts the client down and raises IOException. Otherwise
 * the response body is returned wrapped in buffered and flushed streams.
 */
package tw.com.zallatec.android.http;

import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AuthImageDownloader implements ImageDownloader 
{
	/**
	 * Timeouts are in milliseconds and apply to every client that getStream creates.
	 */
	private int connectTimeout;
	private int readTimeout;

	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5 * 1000; // milliseconds
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 20 * 1000; // milliseconds
	
    public AuthImageDownloader() 
    {
        this(DEFAULT_HTTP_CONNECT_TIMEOUT, DEFAULT_HTTP_READ_TIMEOUT);
    }

    public AuthImageDownloader(int connectTimeout, int readTimeout) 
    {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }	
	
	@Override
	public InputStream getStream(String imageUri, Object extra)
			throws IOException 
	{
		// Building new parameters and a new client on each call keeps connections and cookies from
		// being shared between downloads.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, readTimeout);

		HttpClient client = new DefaultHttpClient(httpParams);

		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);

		// The cast holds because the client was just created as a DefaultHttpClient, which extends
		// AbstractHttpClient.
		CredentialsProvider cp = ((AbstractHttpClient) client).getCredentialsProvider();
		cp.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("", ""));		
		
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
        nvps.add(new BasicNameValuePair("Connection", "close"));
        nvps.add(new BasicNameValuePair("Accept", "image/jpeg"));
        nvps.add(new BasicNameValuePair("Authorization", "Basic"));
        
        HttpPost post = new HttpPost(imageUri);
        // setHeader replaces any earlier header with the same name, so each name is sent once.
        for (NameValuePair nvp : nvps) post.setHeader(nvp.getName(), nvp.getValue());
        HttpResponse response = client.execute(post);
        int status = response.getStatusLine().getStatusCode();
        // Any status other than 200 fails, including other 2xx codes.
        if (status != HttpStatus.SC_OK) {
            client.getConnectionManager().shutdown();
            throw new IOException("Image request failed with HTTP status " + status + ": " + imageUri);
        }
        		
		// The client stays open on success so the caller can still read the entity stream.
		return new FlushedInputStream(new BufferedInputStream(response.getEntity().getContent()));
	}
}
