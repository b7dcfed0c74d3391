package com.ralvodor.lib.net;

import android.os.Handler;

import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.Log;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Provides a generic way to make POST/PUT/DELETE calls to a server/url path and return a ServerResponse
 * when the request is finished.
 */
public class RequestLoader {
    /**
     * The loader that made the request is passed back so one callback can serve several loaders.
     * Async methods run it on the thread that started the request. Sync overloads run it on the
     * calling thread before they return.
     */
    public static interface ServerResponseCallback {
        void onResponseReceived(RequestLoader loader, ServerResponse response);
    }

    private static final String TAG = RequestLoader.class.getSimpleName();

    /**
     * Holds no state, so one instance can serve any number of requests, including concurrent ones.
     */
    public RequestLoader() {
    }

    /**
     * Retrieve an arbitrary JSON body for requests which require post data be given.
     * @return a JSON object holding a single "dummy" entry with the current date
     */
    public static JSONObject getDummyPostJson() {
        // Built fresh on each call, so callers may add entries to the returned object without
        // affecting other callers.
        final HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("dummy", DateUtil.formattedFullDateWithUSLocale());
        return new JSONObject(reqMap);
    }

    /**
     * Make a delete HTTP request to the specified server URI and get the response. NOT performed
     * in a separate thread.
     * @param requestUri the URI of the server to delete
     * @return the Delete response
     */
    public ServerResponse deleteRequestSync(final URI requestUri) {
        // Blocks the calling thread for the whole request. Any Exception is logged and returned as
        // a response with code NO_SERVER_RESPONSE and a null body, so callers never see a throw.
        ServerResponse response;
        try {
            response = NetUtil.executeHttpDelete(requestUri);
        } catch (Exception e) {
            Log.handleException(TAG, e);
            response = new ServerResponse(e);
        }
        return response;
    }

    /**
     * Make a delete HTTP request to the specified server URI and get the response. NOT performed
     * in a separate thread. Response returned in callback
     * @param requestUri the URI of the server to delete
     * @param responseCallback the callback on which to return the server response
     */
    public void deleteRequestSync(final URI requestUri, final ServerResponseCallback responseCallback) {
        // The request is sent before the callback is touched, so a null callback throws only after
        // the DELETE has already gone out.
        ServerResponse response;
        try {
            response = NetUtil.executeHttpDelete(requestUri);
        } catch (Exception e) {
            Log.handleException(TAG, e);
            response = new ServerResponse(e);
        }
        responseCallback.onResponseReceived(this, response);
    }

    /**
     * Make a delete HTTP request to the specified server URI and get the response. Performed
     * in a separate thread.  Result returned in ServerResponseCallback
     * @param requestUri the URI of the server to delete
     * @param responseCallback the callback on which to return the server response
     */
    public void deleteRequest(final URI requestUri, final ServerResponseCallback responseCallback) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, usually the main thread. Otherwise the constructor throws before any
        // request starts. The callback later runs on that thread.
        final Handler requestDoneHandler = new Handler();
        // A new thread is started per request, with no pooling or cancellation. It keeps the
        // loader and callback reachable until the response is posted.
        new Thread() {
            public void run() {
                ServerResponse response = null;
                try {
                    response = NetUtil.executeHttpDelete(requestUri);
                } catch (Exception e) {
                    Log.handleException(TAG, e);
                    response = new ServerResponse(e);
                } finally {
                    // Posting from finally delivers exactly one callback per request. If a
                    // Throwable that is not an Exception escapes, response is still null and the
                    // callback receives null.
                    requestDoneHandler.post(new CallbackRunnable(RequestLoader.this,
                                responseCallback, response));
                }
            }
        }.start();
    }

    /**
     * Make a post HTTP request of json content to the specified server URI and get the response.
     * Content type will be set to application/json and json will be serialized in the body. Method
     * will not return until request is complete.
     * @param requestUri the URI of the server to POST to
     * @param jsonBody the contents of the json body
     * @return the server response
     */
    public ServerResponse postJSONRequestSync(final URI requestUri, final JSONObject jsonBody) {
        ServerResponse response;
        try {
            // jsonBody.toString() is inside the try, so a null body is turned into an error
            // response wrapping a NullPointerException rather than thrown.
            response = NetUtil.executeHttpPost(requestUri, "application/json", jsonBody.toString());
        } catch (Exception e) {
            Log.handleException(TAG, e);
            response = new ServerResponse(e);
        }
        return response;
    }


    /**
     * Make a put HTTP request of json content to the specified server URI and get the response.
     * Content type will be set to application/json and json will be serialized in the body. Method
     * will not return until request is complete.
     * @param requestUri the URI of the server to PUT to
     * @param jsonBody the contents of the json body
     * @return the server response
     */
    public ServerResponse putJSONRequestSync(final URI requestUri, final JSONObject jsonBody) {
        ServerResponse response;
        try {
            response = NetUtil.executeHttpPut(requestUri, "application/json", jsonBody.toString());
        } catch (Exception e) {
            Log.handleException(TAG, e);
            response = new ServerResponse(e);
        }
        return response;
    }

    /**
     * Make a post HTTP request of json content sync to the specified server URI.
     * Content type will be set to application/json and json will be serialized in the body.
     * Result will be received in the specified ServerResponseCallback
     * @param requestUri the URI of the server to POST to
     * @param jsonBody the contents of the json body
     * @param responseCallback the callback on which to return the server response
     */
    public void postJSONRequestSync(final URI requestUri, final JSONObject jsonBody,
                                    final ServerResponseCallback responseCallback) {
        ServerResponse response;
        try {
            response = NetUtil.executeHttpPost(requestUri, "application/json", jsonBody.toString());
        } catch (Exception e) {
            Log.handleException(TAG, e);
            response = new ServerResponse(e);
        }
        responseCallback.onResponseReceived(this, response);
    }

    /**
     * Make a post HTTP request of json content to the specified server URI.
     * Content type will be set to application/json and json will be serialized in the body. The request
     * is performed in a separate thread and the response will be returned in callback
     * @param requestUri the URI of the server to POST to
     * @param jsonBody the contents of the json body
     * @param responseCallback the callback on which to return the server response
     */
    public void postJSONRequest(final URI requestUri, final JSONObject jsonBody,
            final ServerResponseCallback responseCallback) {
        final Handler requestDoneHandler = new Handler();
        new Thread() {
            public void run() {
                ServerResponse response = null;
                try {
                    // A null jsonBody fails here on the worker thread and reaches the callback as
                    // an error response.
                    response = NetUtil.executeHttpPost(requestUri, "application/json", jsonBody.toString());
                } catch (Exception e) {
                    Log.handleException(TAG, e);
                    response = new ServerResponse(e);
                } finally {
                    requestDoneHandler.post(new CallbackRunnable(RequestLoader.this,
                            responseCallback, response));
                }
            }
        }.start();
    }

    /**
     * Make an HTTP post of content sync to the specified server URI, and receive the response in the callback
     *
     * @param requestUri the URI of the server to POST to
     * @param contentType the mime type of the content being sent to the server
     * @param content the content to send to the server
     * @param responseCallback the callback for the response
     */
    public void postRequestSync(final URI requestUri, final String contentType,
                            final String content, final ServerResponseCallback responseCallback) {
        ServerResponse response;
        try {
            // contentType and content are passed through unchanged; no JSON serialization is done
            // for this overload.
            response = NetUtil.executeHttpPost(requestUri, contentType, content);
        } catch (Exception e) {
            Log.handleException(TAG, e);
            response = new ServerResponse(e);
        }
        responseCallback.onResponseReceived(this, response);
    }

    /**
     * Make an HTTP post of content to the specified server URI.
     *
     * @param requestUri the URI of the server to POST to
     * @param contentType the mime type of the content being sent to the server
     * @param content the content to send to the server
     * @param responseCallback the callback for the response
     */
    public void postRequest(final URI requestUri, final String contentType,
                            final String content, final ServerResponseCallback responseCallback) {
        final Handler requestDoneHandler = new Handler();
        new Thread() {
            public void run() {
                ServerResponse response = null;
                try {
                    response = NetUtil.executeHttpPost(requestUri, contentType, content);
                } catch (Exception e) {
                    Log.handleException(TAG, e);
                    response = new ServerResponse(e);
                } finally {
                    requestDoneHandler.post(new CallbackRunnable(RequestLoader.this,
                            responseCallback, response));
                }
            }
        }.start();
    }

    /**
     * Make a put HTTP request of json content to the specified server URI.
     * Content type will be set to application/json and json will be serialized in the body. The request
     * is performed in a separate thread and the response will be returned in callback
     * @param requestUri the URI of the server to PUT to
     * @param jsonBody the contents of the json body
     * @param responseCallback the callback on which to return the server response
     */
    public void putJSONRequest(final URI requestUri, final JSONObject jsonBody,
                               final ServerResponseCallback responseCallback) {
        final Handler requestDoneHandler = new Handler();
        new Thread() {
            public void run() {
                ServerResponse response = null;
                try {
                    response = NetUtil.executeHttpPut(requestUri, "application/json", jsonBody.toString());
                } catch (Exception e) {
                    Log.handleException(TAG, e);
                    response = new ServerResponse(e);
                } finally {
                    requestDoneHandler.post(new CallbackRunnable(RequestLoader.this,
                            responseCallback, response));
                }
            }
        }.start();
    }

    /**
     * Make an HTTP put of content to the specified server URI.
     *
     * @param requestUri the URI of the server to PUT to
     * @param contentType the mime type of the content being sent to the server
     * @param content the content to send to the server
     * @param responseCallback the callback for the response
     */
    public void putRequest(final URI requestUri, final String contentType,
                           final String content, final ServerResponseCallback responseCallback) {
        final Handler requestDoneHandler = new Handler();
        new Thread() {
            public void run() {
                ServerResponse response = null;
                try {
                    response = NetUtil.executeHttpPut(requestUri, contentType, content);
                } catch (Exception e) {
                    Log.handleException(TAG, e);
                    response = new ServerResponse(e);
                } finally {
                    requestDoneHandler.post(new CallbackRunnable(RequestLoader.this,
                            responseCallback, response));
                }
            }
        }.start();
    }

    /**
     * this runnable will run the response callback for the given response object
     * and loader
     */
    private static class CallbackRunnable implements Runnable {
        /**
         * Final fields make the values set on the worker thread visible to the Handler's thread
         * once construction finishes.
         */
        private final ServerResponseCallback mCallback;
        private final ServerResponse mResponse;
        private final RequestLoader mLoader;

        /**
         * Static, so the only reference to the loader is mLoader, not an implicit outer-instance
         * reference.
         */
        public CallbackRunnable(RequestLoader loader, ServerResponseCallback callback,
                                ServerResponse response) {
            mLoader = loader;
            mCallback = callback;
            mResponse = response;
        }

        @Override
        public void run() {
            // Runs on the Handler's thread, so a null callback throws there rather than on the
            // worker thread.
            mCallback.onResponseReceived(mLoader, mResponse);
        }
    }
}
