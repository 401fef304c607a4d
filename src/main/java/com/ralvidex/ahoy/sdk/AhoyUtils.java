/*
 * Sends a Bundle's entries as query parameters of an asynchronous HTTP GET through one lazily
 * created OkHttpClient, and logs either the response body or the failure message.
 */
package com.ralvidex.ahoy.sdk;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AhoyUtils {
    public static OkHttpClient httpClient;

    public AhoyUtils() {
    }

    public static OkHttpClient getHttpClient() {
        // Created on first use and then reused, so every report shares one client and its
        // connection pool.
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    public static void reportToServerHttpGet(String url, Bundle bundle) {
        Log.d("AhoyUtils", "reportToServerHttpGet: Enter");
        HttpUrl.Builder ub = HttpUrl.get(url).newBuilder();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();

            for (String key : keys) {
                final Object val = bundle.get(key);
                // Booleans become "1" or "0", and every other value is cast to String; for
                // example, a=true and b="x" give ?a=1&b=x, in the bundle's key order.
                if (val instanceof Boolean) {
                    ub.addQueryParameter(key, (bundle.getBoolean(key) ? "1" : "0"));
                } else {
                    ub.addQueryParameter(key, (String)val);
                }
            }
        }
        final String wholeUrl = ub.build().toString();

        // Create request for remote resource.
        Request request = new Request.Builder()
                .url(wholeUrl)
                .build();

        // enqueue returns at once, and the callbacks run later on OkHttp's threads, so the caller
        // never waits for the network.
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("AhoyUtils", String.format("reportToServerHttpGet: onResponse() msg = %s", response.body().string()));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Some IOExceptions carry no message, so the exception's class name is logged
                // instead.
                String errMsg = (e.getMessage() != null ? e.getMessage() :
                        "Error while executing request: " + e.getClass().getSimpleName());
                Log.d("AhoyUtils", String.format("reportToServerHttpGet: onFailure() e = %s", errMsg));
                call.cancel();
            }
        });
    }
}
