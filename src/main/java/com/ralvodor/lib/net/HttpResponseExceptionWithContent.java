/*
 * Carries an HTTP error status together with the response body. The body is read into a string
 * when the exception is built, so callers can still inspect it after the request that produced it
 * has been aborted.
 */
package com.ralvodor.lib.net;

import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

public class HttpResponseExceptionWithContent extends HttpResponseException {


	private static final long serialVersionUID = -4956527575691401565L;
	private static final String TAG = HttpResponseExceptionWithContent.class.getSimpleName();
	private String mContent;
	
	public HttpResponseExceptionWithContent(int statusCode, String reasonPhrase, HttpEntity entity) {
        super(statusCode, reasonPhrase);
        
        // The entity is read here, before the caller's finally block aborts the request. If
        // reading fails, the content becomes an empty string so that constructing the exception
        // never throws.
        try {
        	mContent = StringUtil.convertEntityToString(entity);
        } catch (IOException io) {
        	Log.warning(TAG, "Error converting stream to string: %s", io.getMessage());
        	mContent = "";
        }
	}
	
	public String getResponseContent() {
		return mContent;
	}
}
