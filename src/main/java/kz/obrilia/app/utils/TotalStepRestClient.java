/*
 * Wraps the loopj async-http library with two shared clients and builds every URL, except in
 * postWithFullUrl, from HOST plus a path, the token and the language. Only the get methods choose
 * a client by the calling thread. The other methods use the async client, except syncPost, which
 * always blocks. A timeout set by one call stays on that shared client for later calls.
 * MyAsyncHttpResponseHandler turns byte bodies into strings for subclasses.
 */
package kz.obrilia.app.utils;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import kz.obrilia.app.TotalStepApplication;

import org.apache.http.Header;

public class TotalStepRestClient {

    /**
     * Each host can be overridden through a JVM system property and otherwise falls back to the
     * default shown.
     */
    public static final String HOST = System.getProperty("obrilia.host", "https://backend.example");
    public static final String IMAGE_HOST = System.getProperty("obrilia.image.host", "http://img.backend.example");

    /**
     * The two numbers are the HTTP and HTTPS ports the client uses.
     */
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(80, 443);
    private static AsyncHttpClient syncClient = new SyncHttpClient(80, 443);

    private static AsyncHttpClient getClient() {
        // A thread with no Looper gets the blocking client, which runs the request and its
        // callbacks on that thread; a thread with a Looper, such as the main one, gets the async
        // client.
        return Looper.myLooper() == null ? syncClient : asyncClient;
    }

    public static void auth(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        asyncClient.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static RequestHandle get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        return getClient().get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static RequestHandle get(String url, RequestParams params, int responseTimeout, AsyncHttpResponseHandler responseHandler) {
        // The timeout changes the shared client, so it also applies to later get calls made
        // through it.
        getClient().setResponseTimeout(responseTimeout);
        return getClient().get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, int responseTimeout, AsyncHttpResponseHandler responseHandler) {
        asyncClient.setResponseTimeout(responseTimeout);
        asyncClient.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Blocks the caller until the response has been handled, whatever thread it is called on.
     */
    public static void syncPost(String url, RequestParams params, int responseTimeout, AsyncHttpResponseHandler responseHandler) {
        syncClient.setResponseTimeout(responseTimeout);
        syncClient.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        asyncClient.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        asyncClient.put(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void delete(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        asyncClient.delete(context, getAbsoluteUrl(url), responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        String url = HOST + relativeUrl;
        String token = TotalStepApplication.getInstance().getToken();
        // Uses the same query rule as MyOkHttpClient.getAbsoluteUrl, so both clients send the
        // token and language alike.
        url += (!url.contains("?") ? "?" : "&") + "access-token=" + token + "&lang=" + LocaleUtils.getLocale();

        NLog.v(TotalStepRestClient.class, url);
        return url;
    }

    /**
     * The url is used as given, with no host, token or language added.
     */
    public static void postWithFullUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        asyncClient.post(url, params, responseHandler);
        // The 20000 ms timeout is set after the request is handed over and stays on the shared
        // client for later calls.
        asyncClient.setResponseTimeout(20000);

        // params.toString() is called here, so params must be non-null.
        NLog.v(TotalStepRestClient.class, params.toString());
        NLog.v(TotalStepRestClient.class, url);
    }

    public static class MyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // new String decodes with the platform default charset. A success without a body, such
            // as 204, passes null, as a failure does.
            onSuccess(statusCode, headers, responseBody != null ? new String(responseBody) : null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
            // With no response, as on a timeout, the body is null and e carries the cause.
            onFailure(statusCode, headers, responseBody != null ? new String(responseBody) : null, e);
        }

        /**
         * The empty string forms let subclasses override only the callbacks they need.
         */
        public void onSuccess(int statusCode, Header[] headers, String response) {}

        public void onFailure(int statusCode, Header[] headers, String error, Throwable e) {}
    }
}
