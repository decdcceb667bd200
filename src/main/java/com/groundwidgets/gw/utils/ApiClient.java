package com.groundwidgets.gw.utils;

import android.content.Context;
import android.os.AsyncTask;

import app.model.ApiResponse;

import com.google.gson.Gson;
import com.groundwidgets.gateway.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's client of the provider's server. Each request posts its model as JSON to
 * {@code <server url>/api/<request name>} off the main thread and hands the parsed answer to the
 * callback on the main thread.
 */
public class ApiClient {

    public interface ApiCallback {
        void onResponse(ApiResponse response);
    }

    private static ApiClient instance;
    /** The server's base URL; read from the server_url setting on first use. */
    public static String serverUrl;

    private final Gson gson = new Gson();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** The base of the provider's server and of the map services it answers for. */
    public static String getServerUrl(Context context) {
        if (serverUrl == null) {
            serverUrl = context.getString(R.string.server_url);
        }
        return serverUrl;
    }

    /** Posts request as JSON to the named endpoint; callback (may be null) gets a responseType. */
    <T extends ApiResponse> void post(Context context, final String name, final Object request,
                                      final Class<T> responseType, final ApiCallback callback) {
        final String url = getServerUrl(context) + "/api/" + name;
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                try {
                    String body = postJson(url, gson.toJson(request));
                    ApiResponse response = gson.fromJson(body, responseType);
                    return response != null ? response : new ApiResponse(-1, "Empty answer from server");
                } catch (Exception e) {
                    AppUtils.logError(e);
                    return new ApiResponse(-1, "Could not reach the server. " + e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static String postJson(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            return readAll(in);
        } finally {
            connection.disconnect();
        }
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while (in != null && (n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    // ---- Requests: one method per server request, each a call of post(...) ----
}
