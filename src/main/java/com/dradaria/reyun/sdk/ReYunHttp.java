package com.dradaria.reyun.sdk;

import android.content.Context;

import com.dradaria.reyun.utils.CommonUtil;
import com.dradaria.reyun.utils.ReYunConst;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON to the tracker's server off the caller's thread. An answer with a 2xx status and a
 * JSON object is a success; anything else is tried again up to the given number of retries, then
 * reported as a failure.
 */
public class ReYunHttp {

    public interface IReYunHttpListener {
        void onSuccess(int statusCode, JSONObject responseBody);

        void onFailure(Throwable tr, String responseBody);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "reyun-http");
        thread.setDaemon(true);
        return thread;
    });

    public static void postJson(Context context, final String url, final String body,
                                final IReYunHttpListener listener, final int retries) {
        EXECUTOR.execute(() -> {
            Throwable error = null;
            String responseBody = null;
            for (int attempt = 0; attempt <= retries; attempt++) {
                Request request = new Request.Builder().url(url).post(RequestBody.create(body, JSON)).build();
                int statusCode = 0;
                JSONObject answer = null;
                try (Response response = CLIENT.newCall(request).execute()) {
                    responseBody = response.body() == null ? null : response.body().string();
                    statusCode = response.code();
                    if (response.isSuccessful() && responseBody != null) {
                        answer = new JSONObject(responseBody);
                    } else {
                        error = new IOException("HTTP " + statusCode);
                    }
                } catch (Exception e) {
                    error = e;
                }
                // Outside the try, so a listener that throws neither posts again nor also fails.
                if (answer != null) {
                    listener.onSuccess(statusCode, answer);
                    return;
                }
                CommonUtil.logd(ReYunConst.TAG, "postJson " + url + " attempt " + attempt + " failed: " + error);
            }
            listener.onFailure(error, responseBody);
        });
    }
}
