package com.ralvodor.lib.net;

import android.content.Context;

import com.ralvodor.lib.R;
import com.ralvodor.lib.utils.DialogUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;

/**
 * Holds either an HTTP reply (status code and body) or a failed attempt (code NO_SERVER_RESPONSE,
 * null body, and the exception).
 */
public class ServerResponse {
	/**
	 * -1 is never a valid HTTP status, so it cannot collide with a real reply.
	 */
	public final static int NO_SERVER_RESPONSE = -1;
	public final static int STATUS_CODE_SERVER_ERROR = 500;
	public final static int STATUS_CODE_ERROR_MESSAGE = 422;
    public final static int STATUS_CODE_SERVER_CONFLICT = 409;
    public final static int STATUS_CODE_UNAUTHORIZED = 401;
    public final static int STATUS_CODE_NOT_FOUND = 404;
    public final static int STATUS_CODE_LOCKED = 423;

	private static final String TAG = ServerResponse.class.getSimpleName();
	
	public final int mResponseCode;
	public final String mResponseBody;
	public final Throwable mThrowable;
	
	/**
	 * create a new server response object
	 * @param responseCode the response status code from the server
	 * @param responseBody the body of the server response
	 * @param e any exception that occurred during the request
	 */
	public ServerResponse(int responseCode, String responseBody, Throwable e) {
		mResponseCode = responseCode;
		mResponseBody = responseBody;
		mThrowable = e;
	}
	
	/**
	 * create a new server response object
	 * @param responseCode the response status code from the server
	 * @param responseBody the body of the server response
	 */
	public ServerResponse(int responseCode, String responseBody) {
		this(responseCode, responseBody, null);
	}
	
	/**
	 * create a new server response object
	 * @param e the exception
	 */
	public ServerResponse(Throwable e) {
		this(NO_SERVER_RESPONSE, null, e);
	}

	public static boolean isServerSuccessResponse(ServerResponse serverResponse) {
        if (null == serverResponse) { return false; }
        // Only exactly 200 counts; 201 or 204 report false. The throwable is not consulted.
        return serverResponse.mResponseCode == HttpStatus.SC_OK;
	}
	
	/**
	 * A failure built from an HttpResponseException stores -1 as its code, so the exception's own
	 * status is checked too. For example, an HttpResponseException with 404 matches
	 * isNotFoundResponse. A null response gives false.
	 */
	private static boolean isServerResponseWithHttpStatusCode(
			ServerResponse serverResponse, int httpStatusCode) {
		if (null == serverResponse) { return false; }
		if (serverResponse.mResponseCode == httpStatusCode) {
			return true;
		} else if  (serverResponse.mThrowable != null) {
			if (serverResponse.mThrowable instanceof HttpResponseException) {
				return (((HttpResponseException) serverResponse.mThrowable)
						.getStatusCode() == httpStatusCode);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public static boolean isUnhandledServerErrorResponse(ServerResponse serverResponse) {
		return isServerResponseWithHttpStatusCode(serverResponse, STATUS_CODE_SERVER_ERROR);
	}
	
	public static boolean isServerErrorMessageResponse(ServerResponse serverResponse) {
		return isServerResponseWithHttpStatusCode(serverResponse, STATUS_CODE_ERROR_MESSAGE);
	}

    public static boolean isServerConflictResponse(ServerResponse serverResponse) {
        return isServerResponseWithHttpStatusCode(serverResponse, STATUS_CODE_SERVER_CONFLICT);
    }

    public static boolean isUnauthorizedResponse(ServerResponse serverResponse) {
        return isServerResponseWithHttpStatusCode(serverResponse, STATUS_CODE_UNAUTHORIZED);
    }

    public static boolean isNotFoundResponse(ServerResponse serverResponse) {
        return isServerResponseWithHttpStatusCode(serverResponse, STATUS_CODE_NOT_FOUND);
    }

    public static boolean isLockedErrorMessageResponse(ServerResponse serverResponse) {
        return isServerResponseWithHttpStatusCode(serverResponse, STATUS_CODE_LOCKED);
    }

	public static boolean isServerTimeoutResponse(ServerResponse serverResponse) {
		if (null == serverResponse) { return false; }
		return isServerTimeoutException(serverResponse.mThrowable);
	}
	
	/**
	 * SocketTimeoutException is not a SocketException subclass, so a timeout never counts as a
	 * missing internet connection.
	 */
	public static boolean isServerTimeoutException(Throwable t) {
		if (null == t) { return false; }
		return (t instanceof SocketTimeoutException);
	}
	
	public static boolean isServerDownResponse(ServerResponse serverResponse) {
		if (null == serverResponse) { return false; }
		return isServerDownException(serverResponse.mThrowable);
	}

	public static boolean isServerDownException(Throwable t) {
        // Server-down detection is not implemented; no exception is treated as the server being down.
        return false;
	}
	 
	public static boolean isNoInternetConnectionResponse(ServerResponse serverResponse) {
		if (null == serverResponse) { return false; }
		return isNoInternetConnectionException(serverResponse.mThrowable);
	}

	/**
	 * determine if the exception was caused by no internet connection on the device
	 * @param t a throwable
	 * @return true if the throwable looks like it represents no internet connection
	 */
	public static boolean isNoInternetConnectionException(Throwable t) {
		if (null == t) { return false; }
		// instanceof also matches subclasses, e.g. ConnectException under SocketException.
		return ((t instanceof SocketException )
				|| (t instanceof UnknownHostException) || (t instanceof HttpHostConnectException));
	}

	
	/**
	 *  Determine an appropriate error message for the given server response.
	 * @param c a context used to retrieve string values
	 * @param response a server response
	 * @return the error message which can be displayed to the user
	 * @throws UserNotLoggedInException if the error indicates that the user is not logged in
	 */
	public static String getErrorMessageForServerResponse(Context c,
			ServerResponse response) throws UserNotLoggedInException {
		// Uses the generic error string as the default message.
		return getErrorMessageForServerResponse(c, response, c.getString(R.string.error_occurred));
	}
	
	/**
	 * Checks run in order and the first match wins. A null response matches none and returns the
	 * default; 500, 409 and other codes also fall through to the default.
	 */
	public static String getErrorMessageForServerResponse(Context c,
			ServerResponse response, String defaultErrorMessage) throws UserNotLoggedInException {
		String errorMessage = defaultErrorMessage;
		if (ServerResponse.isNoInternetConnectionResponse(response)) {
			errorMessage = c.getString(R.string.please_ensure_you_have_an_internet_connection_and_try_again);
		} else if (ServerResponse.isServerDownResponse(response)) {
			errorMessage = c.getString(R.string.error_server_maintenance_please_try_again_soon);
		} else if (ServerResponse.isServerErrorMessageResponse(response)) {
			try {
				// The 422 body is parsed for a server-supplied message. An empty result or
				// unparseable JSON keeps the default.
				String serverErrorMessage = DialogUtil.extractErrorFromJson(response.mResponseBody);
				if (!StringUtil.isNullOrEmpty(serverErrorMessage)) {
					errorMessage = serverErrorMessage;
				}
			} catch (JSONException e) {
				Log.handleException(TAG, e);
			}
		} else if (ServerResponse.isUnauthorizedResponse(response)) {
			// 401 is reported by throwing rather than by a message, so callers must catch it to
			// send the user to log in again.
			throw new UserNotLoggedInException("Not logged in any more.");
		}
		
		return errorMessage;
	}
}
