/*
 * Wraps one shared Apache HttpClient, built once during static initialization from pooled
 * connection settings, a scheme registry and two interceptors, and exposes blocking GET, DELETE,
 * PUT, POST and file-download helpers over it. Each helper builds a request, passes it through
 * addCookiesAndHttpHeaders to attach the app headers and the application's stored cookies,
 * executes it, reads the body into a string or file, and aborts the request in a finally block.
 * GET and DELETE go through executeHttpGetOrDelete, which throws for any status other than 200,
 * while PUT and POST return the status and body whatever the code. Multipart uploads skip the
 * shared client and write the body by hand on an HttpURLConnection. Static fields initialize in
 * textual order, so the params, interceptors and registry must be declared before the client
 * field.
 */
package com.ralvodor.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.facebook.android.Util;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class NetUtil {
    private static final String  TAG                         = NetUtil.class.getSimpleName();

    private static final int MAX_ROUTES 					 = 4;
	
	/**
	 * Values callers pass as contentType to executeHttpPut and executeHttpPost, which set them as
	 * the Content-Type header.
	 */
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
	
	/**
	 * Fallback used by the keep-alive strategy in createHttpClient when the server sends no usable
	 * Keep-Alive timeout.
	 */
	private static final int DEFAULT_KEEP_ALIVE_IN_SECONDS = 10;

	private static final int DEFAULT_PORT = 80;

	private static final int DEFAULT_SSL_PORT = 443;
	
	private static final boolean SHOW_REQUEST_HEADERS = false;
	private static final boolean SHOW_RESPONSE_HEADERS = false;
	
	// request and response intercepters must be defined before the default client is created, which uses them
	// interceptor to add gzip and other common headers
	private static final HttpRequestInterceptor sRequestInterceptor = new HttpRequestInterceptor() {

		// Runs on every request sent through the default client, after addCookiesAndHttpHeaders.
		// Each header is added only when absent, so a caller that set its own Accept or
		// Accept-Encoding keeps it.
		public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
			Log.verbose(TAG,  "Request uri: %s", request.getRequestLine().getUri());
            if (!request.containsHeader("Accept")) {
                request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml,application/json;");
            }
            if (!request.containsHeader("Accept-Encoding")) {
            	request.addHeader("Accept-Encoding", "gzip,deflate,identity");
            }
		}
	};
	
	// interceptor to extract gzip header in the response and then to uncompress the response if it was gzip
	private static final HttpResponseInterceptor sResponseInterceptor = new HttpResponseInterceptor() {

		public void process(final HttpResponse response, final HttpContext context)
			throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
             Header ceheader = entity == null ? null : entity.getContentEncoding();  // no body, e.g. 204
             // Only gzip is unwrapped; any other encoding leaves the entity untouched.
             if (ceheader != null) {
                 HeaderElement[] codecs = ceheader.getElements();
                 for (int i = 0; i < codecs.length; i++) {
                     if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                         Log.verbose(TAG, "Server response has been gzip'd - decompressing...");
                         // Returns right after wrapping, so the entity is wrapped at most once
                         // even if gzip is listed more than once.
                         response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                         return;
                     }
                 }
             }
		}
	};
	
	/**
	 * One parameter set, shared by the connection manager and the client created from it.
	 */
	private static final BasicHttpParams sDefaultHttpParams = new BasicHttpParams();
	
	private static final int HTTP_CONNECTION_TIMEOUT = 20000;
	
	private static final int HTTP_SOCKET_TIMEOUT = 45000;
    
    private static final int SOCKET_BUFFER_SIZE_FOR_OLD_PHONES = 8192;
    
    private static final int MAX_CONNECTIONS = 40;
        
    static {
    	HttpConnectionParams.setConnectionTimeout(sDefaultHttpParams, HTTP_CONNECTION_TIMEOUT); // 20 seconds
    	HttpConnectionParams.setSoTimeout(sDefaultHttpParams, HTTP_SOCKET_TIMEOUT); // 45 seconds
    	// Before a pooled connection is reused, it is checked for having been closed by the
    	// server. This costs a little time on each request.
    	HttpConnectionParams.setStaleCheckingEnabled(sDefaultHttpParams, true);
        // HTTP/1.1 keeps connections persistent by default, which lets the pool and the keep-alive
        // strategy reuse them.
        HttpProtocolParams.setVersion(sDefaultHttpParams, HttpVersion.HTTP_1_1);
        
        // smaller socket buffer on old phones
        if (EnvUtil.sdkVersion() < android.os.Build.VERSION_CODES.ECLAIR_MR1) {
    	    HttpConnectionParams.setSocketBufferSize(sDefaultHttpParams, SOCKET_BUFFER_SIZE_FOR_OLD_PHONES);
        }
        
		// limits for the pool of re-usable HTTP connections
		ConnManagerParams.setMaxTotalConnections(sDefaultHttpParams, MAX_CONNECTIONS); // 40 max connections
		// Every route gets the same cap of 10 out of the 40 total, so requests to one host can
		// hold at most a quarter of the pool.
		ConnManagerParams.setMaxConnectionsPerRoute(sDefaultHttpParams, new ConnPerRoute() {

			@Override
			public int getMaxForRoute(HttpRoute route) {
				return 10;
			}
    	});
    }
	
	/**
	 * Assigned as a side effect of createHttpClient and used by every request made through the
	 * default client.
	 */
	private static ThreadSafeClientConnManager sConnectionManager;
	
    private static final SchemeRegistry sSchemeRegistry;
    
    static {
    	sSchemeRegistry = new SchemeRegistry();
	    // Standard schemes: https through the platform SSL factory on 443, and plain http on 80.
	    sSchemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), DEFAULT_SSL_PORT));
	    sSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), DEFAULT_PORT));
	    
	    // The extra scheme exists only in debug builds that are not pointed at production.
	    if (RalvodorApplication.getMainApp().debug() && !RalvodorApplication.getMainApp().connectToProd()) {
	    	// enable https with a self signed certificate on the debug port 8443
	    	try {
	    		// SchemeRegistry keys schemes by name, so this replaces the "https" entry
	    		// registered above. In such builds, https URLs without an explicit port default to
	    		// 8443 and use this factory. If construction throws, the standard https scheme
	    		// stays in place.
	    		sSchemeRegistry.register(new Scheme("https", new SelfSignedSSLSocketFactory(), 8443));
	    	} catch (GeneralSecurityException e) {
	    		Log.warning(TAG, "Could not create custom SSL socket factory: %s", e.getMessage());
	    	}
	    }
    }    

	// created last, after the params, interceptors and scheme registry it uses
	private static DefaultHttpClient sDefaultHttpClient = createHttpClient();

    /**
     * Builds the connection manager and client from the static params and registry, attaches both
     * interceptors, and installs the keep-alive strategy.
     */
    private static DefaultHttpClient createHttpClient() {
    	// http connection manager
    	Log.verbose(TAG, "Creating new http connection manager");
    	// The thread-safe manager lets several threads execute on the one client at once, each
    	// borrowing its own connection from the pool.
    	sConnectionManager = new ThreadSafeClientConnManager(sDefaultHttpParams, sSchemeRegistry);
    	
    	Log.verbose(TAG, "Creating new http client");
        DefaultHttpClient dhc = new DefaultHttpClient(sConnectionManager, sDefaultHttpParams);
        dhc.addRequestInterceptor(sRequestInterceptor);
        dhc.addResponseInterceptor(sResponseInterceptor);
        // use the server's keep alive timeout if it sends one, otherwise 10 seconds
    	dhc.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
    	    @Override
    	    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
    	    	// Walks the elements of every Keep-Alive header; for example "timeout=5, max=100"
    	    	// yields the elements timeout and max.
    	    	HeaderElementIterator it = new BasicHeaderElementIterator(
    	                response.headerIterator("Keep-Alive"));
    	        while (it.hasNext()) {
    	            HeaderElement he = it.nextElement();
    	            String param = he.getName();
    	            String value = he.getValue();
    	            if (value != null && param.equalsIgnoreCase("timeout")) {
    	                try {
    	                	// The timeout is given in seconds and converted to milliseconds, for
    	                	// example timeout=5 gives 5 times MS_PER_SECOND. An unparseable value
    	                	// is skipped and the loop moves on to the next element.
    	                	return Long.parseLong(value) * Constants.MS_PER_SECOND;
    	                } catch(NumberFormatException ignore) {
    	                }
    	            }
    	        }
    	        return DEFAULT_KEEP_ALIVE_IN_SECONDS * Constants.MS_PER_SECOND;
    	    }
    	});
   	 	
    	return dhc;
    }
    
    /** Accepts every certificate; used only for the self signed debug server */
    private static class FullX509TrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
    }
    
    /**
     * Socket factory for the debug https scheme. Both createSocket overrides hand out sockets from
     * mFactory, which is built from the TLS context set up in the constructor.
     */
    private static class SelfSignedSSLSocketFactory extends SSLSocketFactory {

		private final javax.net.ssl.SSLSocketFactory mFactory;
		
		/**
		 * Alters certificate trust verification to allow for HTTPS with self signed certificate or custom certificate
		 * @throws GeneralSecurityException
		 */
		public SelfSignedSSLSocketFactory() throws GeneralSecurityException {
			super((KeyStore) null);
			
			setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
			
			SSLContext sslContext = SSLContext.getInstance("TLS");
			TrustManager[] tm = new TrustManager[] { new FullX509TrustManager() };
			sslContext.init(null, tm, new SecureRandom());

			mFactory = sslContext.getSocketFactory();
		}
		
		@Override
		public Socket createSocket() throws IOException {
			return mFactory.createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException {
			return mFactory.createSocket(socket, host, port, autoClose);
		}
		
		/** Allow all connections to be secure, i.e. https */
		@Override
        public boolean isSecure(Socket sock) throws IllegalArgumentException {
            return true;
        }
    }
    
    /** Entity wrapper that decompresses gzip'd content */
    private static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException {
			// Each call wraps a new decompressing stream around the wrapped entity's raw content.
			return new LoggingGZIPInputStream(wrappedEntity.getContent());
		}

		/** length of the decompressed content is not known */
		@Override
		public long getContentLength() {
			// The wrapped entity's length is the compressed size, which would understate what a
			// reader receives. downloadFileSynchronouslyWithUpdates therefore sees -1 for gzip
			// responses.
			return -1;
		}
    }
    
    /** GZIP input stream that logs the compression ratio when closed */
    private static class LoggingGZIPInputStream extends GZIPInputStream {

		private static final String TAG = LoggingGZIPInputStream.class.getSimpleName();

		public LoggingGZIPInputStream(InputStream is) throws IOException {
			super(is);
		}

		@Override
		public void close() throws IOException {
			// The inflater counters must be read before super.close, which ends the inflater. read
			// is the compressed bytes consumed and written is the decompressed bytes produced.
			long read = inf.getBytesRead();
			long written = inf.getBytesWritten();
			// For example, read 2000 and written 10000 give (1 - 0.2) * 100 = 80.0 percent.
			float ratio = (1.0f - (float) read / written) * 100.0f;
			Log.verbose(TAG, "Bytes read: %d, bytes written: %d, comp ratio: %2.1f%%", read, written, ratio);
			super.close();
		}
    }
    
    /**
     * Clear the client's cookies.
     */
    public static void clearDefaultClientCookies() {
    	// Clears only the client's own store. The cookie list kept by RalvodorApplication, which
    	// addCookiesAndHttpHeaders sends, is left unchanged.
    	CookieStore cs = sDefaultHttpClient.getCookieStore();
    	if (cs != null) {
    		cs.clear();
    	}
    }
    
	/**
	 * Execute the specified HTTP get or delete operation and return the response entity
	 * @param httpOperation
	 * @return response entity
	 * @throws IOException if the request fails or the response code is not 200
	 */
	private static HttpEntity executeHttpGetOrDelete(HttpRequestBase httpOperation) throws IOException {
		Log.verbose(TAG, "Http operation starting: %s", httpOperation.getURI().toString());
		HttpClient client = sDefaultHttpClient;
		// App headers and cookies are attached before execute. The request interceptor then adds
		// its Accept headers during execute.
		addCookiesAndHttpHeaders(httpOperation);
		HttpResponse httpResponse = client.execute(httpOperation);
		final int responseCode = httpResponse.getStatusLine().getStatusCode();
		// Only 200 counts as success, so 201, 204 and any other status throw. The exception reads
		// the response body so the caller can still get it through getResponseContent.
		if (responseCode != HttpStatus.SC_OK) {
			throw new HttpResponseExceptionWithContent(responseCode, "Invalid http response code " + responseCode, httpResponse.getEntity());
		} else {
			Log.verbose(TAG, "Http operation complete for: %s", httpOperation.getURI().toString());
			// The entity is returned unread. Callers must consume it before their finally block
			// aborts the request, or the data is lost.
			return httpResponse.getEntity();
		}
	}
	
	private static ServerResponse executeHttpPutOrPost(HttpEntityEnclosingRequestBase httpOperation, final String contentType, final String body) throws IOException {
		Log.verbose(TAG, "Http post to: %s", httpOperation.getURI().toString());
		// The body is sent as UTF-8 bytes. A null body throws NullPointerException here, before
		// any network work.
		final byte[] bodyBytes = body.getBytes("UTF-8");
		httpOperation.setEntity(new ByteArrayEntity(bodyBytes));
		// setHeader replaces any Content-Type already on the request instead of adding a second
		// one.
		httpOperation.setHeader("Content-Type", contentType);
		addCookiesAndHttpHeaders(httpOperation);
		DefaultHttpClient client = sDefaultHttpClient;
		HttpResponse httpResponse = client.execute(httpOperation);
		// store away any cookies returned by the server
		List<Cookie> cookies = client.getCookieStore().getCookies();
		RalvodorApplication.getMainApp().updateCookies(cookies); // update the cookies in the shared application
		
		// process server response
		final int responseCode = httpResponse.getStatusLine().getStatusCode();
		Log.verbose(TAG, "Http post complete for: %s", httpOperation.getURI().toString());
		String responseString = StringUtil.convertEntityToString(httpResponse.getEntity());
		return new ServerResponse(responseCode, responseString);
	}
	
    /** Execute an HTTP delete request and return a ServerResponse of data */
    public static ServerResponse executeHttpDelete(URI uri) throws IOException {
    	HttpDelete httpOperation = new HttpDelete(uri);
    	try {
    		HttpEntity entity = executeHttpGetOrDelete(httpOperation);
    		String responseString = StringUtil.convertEntityToString(entity);
    		// The status is always SC_OK because executeHttpGetOrDelete throws for any other code.
    		return new ServerResponse(HttpStatus.SC_OK, responseString);
    	} finally {
    		// Aborting in finally frees the connection even when an exception escapes. The body
    		// has already been read into a string by then, so aborting afterwards loses nothing.
    		httpOperation.abort();
    	}
    }

	/**
	 * Same flow as executeHttpPost but with PUT: the body is sent, any status is returned, and the
	 * request is aborted once the response string has been read.
	 */
	public static ServerResponse executeHttpPut(URI uri, final String contentType, final String body) throws IOException {
		HttpPut httpOperation = new HttpPut(uri);
		try {
			return executeHttpPutOrPost(httpOperation, contentType, body);
		} finally {
			httpOperation.abort();
		}
	}
	
    public static ServerResponse executeHttpPost(URI uri, final String contentType, final String body) throws IOException {
    	HttpPost httpOperation = new HttpPost(uri);
    	try {
    		return executeHttpPutOrPost(httpOperation, contentType, body);
    	} finally {
    		httpOperation.abort();
    	}
    }
    
    /**
     * Posts the bundle as multipart form data. Byte array values in the bundle are uploaded as
     * JPEG images, the other values are encoded as form fields.
     * 
     * @param url
     * @param params
     * @return
     * @throws IOException
     */
    public static ServerResponse executeMultipartHttpPost(String url, Bundle params) throws IOException {
    	// Delimits the parts of the multipart body. It must not occur inside any field value or
    	// uploaded byte array.
    	String strBoundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
        String endLine = "\r\n";

        Bundle dataparams = new Bundle();
	    // Collects only the byte array values. For values of other types, getByteArray returns
	    // null, so they are skipped here and left to Util.encodePostBody.
	    for (String key : params.keySet()) {
        	if (params.getByteArray(key) != null) {
        		dataparams.putByteArray(key, params.getByteArray(key));
        	}
        }
        
        String versionName = RalvodorApplication.getMainApp().getApplicationVersion(RalvodorApplication.getContext());
        
        String xRalvodorAppValue = RalvodorApplication.getMainApp().getXRalvodorAppValue();
        
        // This uses HttpURLConnection directly, so the shared client's pool, timeouts,
        // interceptors and cookie store do not apply. The app headers below are set by hand in the
        // same way as addCookiesAndHttpHeaders.
        HttpURLConnection conn= (HttpURLConnection)new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.addRequestProperty("X-RALVODOR-APP", xRalvodorAppValue);
        conn.addRequestProperty("X-RALVODOR-APP-VERSION", versionName);
        conn.setRequestProperty("User-Agent", getUserAgentString(versionName));
        
        final String contentType = "multipart/form-data;boundary=" + strBoundary;
        conn.setRequestProperty("Content-Type", contentType);
        if (EnvUtil.getInstance().isAppPartOfSystemImage()) {
        	conn.addRequestProperty("X-RALVODOR-PRELOAD", EnvUtil.getDeviceManufacturerAsUpperCase());
        }
        List<Cookie> cookies = RalvodorApplication.getMainApp().getCookies();
		if (!cookies.isEmpty()) {
			
			for (int i=0; i < cookies.size(); i++) {
				Cookie c = cookies.get(i);
				// Same cookie format as addCookiesAndHttpHeaders: one Cookie header per cookie, as
				// name=value; domain=host.
				final String cookieString = new StringBuilder().append(c.getName()).append("=").append(c.getValue()).append("; domain=").append(c.getDomain()).toString();
				conn.addRequestProperty("Cookie", cookieString);
			}
		}
        
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.connect();
        OutputStream os = null;
        try {
        	os=new BufferedOutputStream(conn.getOutputStream());

            // Body layout: an opening delimiter, then the text fields produced by
            // Util.encodePostBody, then a delimiter before the file parts.
            os.write(("--" + strBoundary + endLine).getBytes("UTF-8"));
            os.write(Util.encodePostBody(params, strBoundary).getBytes("UTF-8"));
            os.write((endLine + "--" + strBoundary + endLine).getBytes("UTF-8"));


            if (!dataparams.isEmpty()) {
                // Each byte array becomes its own part, named by its bundle key and labelled as
                // image.jpg with type image/jpeg, whatever the bytes actually hold. A delimiter
                // follows each part.
                for (String key: dataparams.keySet()) {
                	byte[] data = dataparams.getByteArray(key);
                    os.write(("Content-Disposition: form-data; name=\"" + key +
                            "\"; filename=\"" + "image.jpg" + "\"" + endLine).getBytes("UTF-8"));
                    os.write(("Content-Length: " + data.length + endLine).getBytes("UTF-8"));
                    os.write(("Content-Type: " + "image/jpeg" + endLine + endLine).getBytes("UTF-8"));
                    os.write(data);

                    os.write((endLine + "--" + strBoundary + endLine).getBytes("UTF-8"));
                }
            }
            os.flush();
        } finally {
        	// The output stream is closed whether or not writing succeeded.
        	FileUtil.close(os);
        }

        String response;
        try {
        	// HttpURLConnection throws FileNotFoundException from getInputStream for some error
        	// statuses. In that case the error body is read from the error stream instead.
        	response = StringUtil.convertStreamToString(conn.getInputStream());
        } catch (FileNotFoundException io) {
        	response = StringUtil.convertStreamToString(conn.getErrorStream());
        }
        // The status is read after the body, so the ServerResponse carries both the code and the
        // text of error responses.
        return new ServerResponse(conn.getResponseCode(), response);
    }
	
	/**
	 * The app headers and Cookie headers are added, so calling this twice on one request would
	 * duplicate them. User-Agent and Connection are set, replacing any earlier value. The version
	 * and cookies are read from the application on each call.
	 */
	private static void addCookiesAndHttpHeaders(HttpRequestBase httpre) {
		String versionName = RalvodorApplication.getMainApp().getApplicationVersion(RalvodorApplication.getContext());
		String xRalvodorAppValue = RalvodorApplication.getMainApp().getXRalvodorAppValue();
		httpre.addHeader(new BasicHeader("X-RALVODOR-APP", xRalvodorAppValue));
		httpre.addHeader(new BasicHeader("X-RALVODOR-APP-VERSION", versionName));
		
		httpre.setHeader("User-Agent", getUserAgentString(versionName));
		httpre.setHeader("Connection", "Keep-Alive");
		
		// if app is preloaded, specify manufacturer in a header
        if (EnvUtil.getInstance().isAppPartOfSystemImage()) {
        	httpre.addHeader(new BasicHeader("X-RALVODOR-PRELOAD", EnvUtil.getDeviceManufacturerAsUpperCase()));
        }
		
		List<Cookie> cookies = RalvodorApplication.getMainApp().getCookies();
		if (!cookies.isEmpty()) {
			
			for (int i=0; i < cookies.size(); i++) {
				Cookie c = cookies.get(i);
				final String cookieString = new StringBuilder().append(c.getName()).append("=").append(c.getValue()).append("; domain=").append(c.getDomain()).toString(); 
				httpre.addHeader("Cookie", cookieString);
			}
		}
	}
	
	private static String getUserAgentString(final String versionName) {
        // Joins the application's user agent and the version with a space; for example "Agent" and
        // "2.1" give "Agent 2.1".
        StringBuilder sb = new StringBuilder(RalvodorApplication.getMainApp().getUserAgent());
        sb.append(" ").append(versionName);
        return sb.toString();
	}
	
	/** Callback interface used to notify interested parties that a file download is in-progress */
	public static interface DownloadUpdates {
		/** called when some data has been downloaded and you can now check on the progress */
		public void onDownloadProgressUpdate();
	}
	
	/**
	 * Saves the file in the specified download uri to a local file on the device, for speed and efficiency using raw
	 * IO streams (no string conversions here).
	 * 
	 * @param uri uri to download file from 
	 * @param destFile to save downloaded data to
	 * @throws IOException 
	 * @throws InterruptedException 
	 */	
	public static void downloadFileSynchronously(URI uri, File destFile) throws IOException, InterruptedException {
		// No callback is passed, so no updates fire. numUpdates is 1 so the chunk division in the
		// method below has a non-zero divisor.
		downloadFileSynchronouslyWithUpdates(uri, destFile, null, 1);
	}
	
    /**
     * Size of both stream buffers and of the read array, so each read moves at most 4096 bytes.
     */
    private static final int FILE_DOWNLOAD_BUFFER_SIZE = 4096;

	
	/**
	 * Saves the file in the specified download uri to a local file on the device, for speed and efficiency using raw
	 * IO streams (no string conversions here).
	 * 
	 * @param uri uri to download file from 
	 * @param destFile to save downloaded data to
	 * @param updates callback to receive download progress updates (if not interested, set null)
	 * @param numUpdates how many updates should be received (must be positive)
	 * @throws IOException 
	 * @throws InterruptedException 
	 */	
	public static void downloadFileSynchronouslyWithUpdates(URI uri, File destFile, DownloadUpdates updates, int numUpdates) throws IOException, InterruptedException {
		InputStream is = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpGet op = new HttpGet(uri);
		try {
			HttpEntity entity = executeHttpGetOrDelete(op);
			// This is -1 when the length is unknown, as it is for gzip responses wrapped by
			// GzipDecompressingEntity.
			final long totalDownloadSize = entity.getContentLength();			
			// For example, 10000 bytes with 4 updates gives a chunk of 2501, so callbacks fire
			// once the total passes 2501, 5002 and 7503. With length -1 and numUpdates 1, the
			// chunk is 0, so every read fires a callback.
			final long updateChunkSize = (totalDownloadSize / numUpdates) + 1;
			long nextUpdateSize = updateChunkSize;
              
			is = entity.getContent();
			bis = new BufferedInputStream(is, FILE_DOWNLOAD_BUFFER_SIZE);
			bos = new BufferedOutputStream(new FileOutputStream(destFile), FILE_DOWNLOAD_BUFFER_SIZE);
			
			// Read it all down... and save it to the file
			int bytesReadThisTime, totalBytesRead = 0;
			byte[] buffer = new byte[FILE_DOWNLOAD_BUFFER_SIZE];
			// read returns -1 at end of stream. It never returns 0 here, because the requested
			// length is never zero.
			while ((bytesReadThisTime = bis.read(buffer, 0, FILE_DOWNLOAD_BUFFER_SIZE)) > 0) {
				// Interruption is checked only after each read returns. A read that is blocked
				// waiting on the network is not interrupted by this check.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException(String.format("Download of %s interrupted.", uri.getPath()));
				}
				bos.write(buffer, 0, bytesReadThisTime);
				totalBytesRead += bytesReadThisTime;
				// The comparison is strict, so a total landing exactly on the threshold waits for
				// the next read.
				if ((updates != null) && (totalBytesRead > nextUpdateSize)) {
					Log.verbose(TAG, "Posting download update: [%d/%d]", totalBytesRead, totalDownloadSize);
					updates.onDownloadProgressUpdate();
					nextUpdateSize = nextUpdateSize + updateChunkSize;
				}
			}
			Log.verbose(TAG, "Completed download with %d bytes", totalBytesRead);
		} finally {
			// This final callback runs on success, failure and interruption alike, so a listener
			// always hears about the end.
			if (updates != null) {
				updates.onDownloadProgressUpdate();
			}
			FileUtil.close(is);
			FileUtil.close(bis);
			FileUtil.close(bos);
			// Aborting after the streams are closed releases the pooled connection, whether or not
			// the whole body was read.
			op.abort();
		}
	}
	
	/**
	 * Execute a GET http operation and grab the response back as a string
	 * @param uri 
	 * @return response string
	 * @throws IOException
	 */
    public static String executeHttpGetToString(URI uri) throws IOException {
    	// A non-200 status throws HttpResponseExceptionWithContent, carrying the error body,
    	// instead of returning a string.
    	HttpGet httpOperation = new HttpGet(uri);
    	try {
    		HttpEntity entity = executeHttpGetOrDelete(httpOperation);
    		return StringUtil.convertEntityToString(entity);
    	} finally {
    		httpOperation.abort();
    	}
    }

	/**
	 * Returns false when the connectivity service or the wifi network info is unavailable.
	 * Otherwise it reports only the wifi network's own connected state, not whether wifi is the
	 * active network.
	 */
	public static boolean isOnWifi(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
		    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    if (wifi != null) {
				return wifi.isConnected();
		    }
		}
		return false;
	}
}
