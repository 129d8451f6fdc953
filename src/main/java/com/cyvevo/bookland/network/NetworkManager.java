/*
 * Wraps Apache HttpClient calls behind one shared instance. Each GET or POST goes through
 * executeHTTPRequest, which first checks for a connected Wi-Fi or mobile network. It then builds a
 * new client with 40-second timeouts and an https scheme on port 443, and returns the raw
 * response. The ForString variants pass that response to getStringFromResponse to read its body as
 * text. Status codes are only logged, so callers decide what a non-success response means.
 */
package com.cyvevo.bookland.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.OSTLogger;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Executes HTTP requests.
 * 
 */
public class NetworkManager {

	public static final String LOG_TAG = NetworkManager.class.getSimpleName();

	/**
	 * Context captured from the first getInstance call; it is used only to reach the connectivity
	 * service.
	 */
	private final Context context;

	public static final String NO_INTERNET_DETAIL_MESSAGE = "no internet";

	protected NetworkManager(Context context) {

		this.context = context;
	}

	private static volatile NetworkManager instance;

	/**
	 * Double-checked locking on the volatile field creates a single shared instance. The context
	 * passed on later calls is ignored, so the first caller's context is kept for the life of the
	 * instance.
	 */
	public static NetworkManager getInstance(Context context) {

		if (instance == null) {
			synchronized (NetworkManager.class) {
				if (instance == null) {
					instance = new NetworkManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns whether there has connection (either by wifi, or by mobile network) to internet.
	 * 
	 * @return
	 */
	public boolean isInternetAvailable() {

		// Wi-Fi is checked first; the mobile scan only runs when no Wi-Fi entry is connected.
		return isWiFiAvailable() || isMobileInternetAvailable();
	}

	/**
	 * Returns whether there has wifi connection to internet.
	 * 
	 * @return
	 */
	public boolean isWiFiAvailable() {

		boolean available = false;
		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = connectionManager.getAllNetworkInfo();

		// Matches on type name case-insensitively and stops at the first connected Wi-Fi entry; an
		// empty array leaves the result false.
		for (NetworkInfo networkInfo : netInfo) {
			if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
				if (networkInfo.isConnected()) {
					available = true;
					break;
				}
			}
		}

		return available;
	}

	/**
	 * Returns whether there has mobile network connection to internet.
	 * 
	 * @return
	 */
	public boolean isMobileInternetAvailable() {

		boolean available = false;
		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = connectionManager.getAllNetworkInfo();
		// Same scan as the Wi-Fi check, but for entries named MOBILE.
		for (NetworkInfo networkInfo : netInfo) {
			if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (networkInfo.isConnected()) {
					available = true;
					break;
				}
			}
		}
		return available;
	}

	/**
	 * Executes HTTP GET request for the url.
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public HttpResponse executeHTTPGET(String url) throws IOException {

		return executeHTTPRequest(new HttpGet(url));
	}
	
	/**
	 * Executes HTTP GET request for the uri.
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public String executeHTTPGETForString(String url) throws IOException, InterruptedException {
		
		HttpResponse response = executeHTTPGET(url);
		// No status check happens before reading, so the body of a non-success response is
		// returned as well.
		return getStringFromResponse(response);
	}
	
	/**
	 * Executes HTTP POST request for the url.
	 * @param uri
	 * @param entity
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public String executeHTTPPostForString(String uri, HttpEntity entity) throws IOException, InterruptedException {
		HttpResponse response = executeHTTPPost(uri, entity);
		return getStringFromResponse(response);
	}

	/**
	 * Executes HTTP POST request for the url.
	 * 
	 * @param uri
	 * @param entity
	 * @return
	 * @throws IOException
	 */
	public HttpResponse executeHTTPPost(String uri, HttpEntity entity) throws IOException {

		HttpPost postReqest = new HttpPost(uri);
		// A null entity sends the POST with no body rather than failing.
		if (entity != null)
			postReqest.setEntity(entity);
		
		return executeHTTPRequest(postReqest);
	}

	public static String getStringFromResponse(HttpResponse response) throws IOException, InterruptedException {

		// Reads the whole entity stream into a single string in memory.
		String responseString = FileUtils.streamToString(response.getEntity().getContent());
		// responses may carry session tokens and keys, so only the length is logged
		OSTLogger.d(LOG_TAG, "response string length: " + (responseString == null ? 0 : responseString.length()));
		return responseString;
	}

	protected HttpClient createHTTPClient() {
		
		HttpClient httpClient = null;
			if (httpClient == null) {
			
				httpClient = new DefaultHttpClient();
			}
			SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
			// Each new client gets https on port 443 through TlsSniSocketFactory, replacing any
			// https entry already in that client's registry.
			schemeRegistry.register(new Scheme("https", new TlsSniSocketFactory(), 443));

		HttpParams params = httpClient.getParams();
		// Both the connect timeout and the socket read timeout are 40000 ms, so a stalled request
		// fails with an IOException after 40 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 40000);
		HttpConnectionParams.setSoTimeout(params, 40000);
		return httpClient;

	}
	
	/**
	 * Executes HTTP request.
	 * 
	 * @param reqest
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public HttpResponse executeHTTPRequest(HttpRequestBase reqest) throws ClientProtocolException, IOException {

		// The connectivity check runs before any client is built. An offline device therefore
		// fails at once with the NO_INTERNET_DETAIL_MESSAGE text, which callers can match.
		if (!isInternetAvailable()) {

			throw new IOException(NO_INTERNET_DETAIL_MESSAGE);
		}

		HttpResponse response;
		// A fresh client per request means no pooled connections or cookies carry over between
		// calls.
		HttpClient client = createHTTPClient();

		OSTLogger.d(LOG_TAG, "executing " + reqest.getMethod() + " : " + reqest.getURI());
		response = client.execute(reqest);

		StatusLine statusLine = response.getStatusLine();
		OSTLogger.d(LOG_TAG, "response code: " + statusLine.getStatusCode() + "; reason phrase: " + statusLine.getReasonPhrase());

		return response;
	}

	/**
	 * Socket factory whose two createSocket overrides hand out sockets from its own TLS context,
	 * built over the given trust store, rather than from the parent's setup.
	 */
	static class MySSLSocketFactory extends SSLSocketFactory {

		/**
		 * Runs right after the super call and before the rest of the constructor body, which is
		 * why the constructor declares NoSuchAlgorithmException.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {

			super(truststore);

			// validate server certificates against the given trust store
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);

			// No key managers are passed, so no client certificate is offered; the null random
			// source lets the platform default be used.
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {

			// Layers TLS over an already connected socket; autoClose decides whether closing the
			// TLS socket also closes the underlying one.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {

			return sslContext.getSocketFactory().createSocket();
		}
	}

}
