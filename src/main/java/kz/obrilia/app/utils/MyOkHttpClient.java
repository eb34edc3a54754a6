/*
 * Runs blocking GET requests on one shared OkHttp client and hands the result to a callback. The
 * path is joined to the REST host and given the token and language in the query string. A non-2xx
 * response goes to onFailure with its real code and body, and an IOException goes there with code
 * 0 and null headers. Since execute blocks, callers must stay off the main thread.
 */
package kz.obrilia.app.utils;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import kz.obrilia.app.TotalStepApplication;

public class MyOkHttpClient {

    private static OkHttpClient client = new OkHttpClient();



    public static void syncGet(String url, OkHttpResponseHandler responseHandler) {
        syncGet(url, null, responseHandler);
    }

    /**
     * absUrl is treated as a path and joined to the host by getAbsoluteUrl.
     */
    public static void syncGet(String absUrl, Headers headers, OkHttpResponseHandler responseHandler) {
        Request request = new Request.Builder()
                .url(getAbsoluteUrl(absUrl))
                .headers(headers != null ? headers : new Headers.Builder().build())
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // body().string() reads the whole body into memory; if it throws IOException, the
                // catch below reports code 0.
                responseHandler.onSuccess(response.code(), response.headers(), response.body().string());
            } else {
                responseHandler.onFailure(response.code(), response.headers(), response.body().string());
            }
        } catch (IOException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, e.getMessage());
        }
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        String url = TotalStepRestClient.HOST + relativeUrl;
        String token = TotalStepApplication.getInstance().getToken();
        // A path /notes becomes HOST/notes?access-token=T&lang=en, while /notes?page=2 gets &
        // instead of a second question mark.
        url += (!url.contains("?") ? "?" : "&") + "access-token=" + token + "&lang=" + LocaleUtils.getLocale();
        NLog.v(MyOkHttpClient.class, url);
        return url;
    }

    public static abstract class OkHttpResponseHandler {

        public abstract void onSuccess(int statusCode, Headers headers, String response);

        public abstract void onFailure(int statusCode, Headers headers, String error);
    }
}
