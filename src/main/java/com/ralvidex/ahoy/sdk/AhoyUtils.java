package com.ralvidex.ahoy.sdk;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Set;

import yf.a0_2;
import yf.c0_2;
import yf.e0_2;
import yf.e_2;
import yf.v_2;

public class AhoyUtils {
    public static a0_2 httpClient;

    public AhoyUtils() {
    }

    public static a0_2 getHttpClient() {
        if (httpClient == null) {
            httpClient = new a0_2();
        }
        return httpClient;
    }

    public static void reportToServerHttpGet(String url, Bundle bundle) {
        Log.d("AhoyUtils", "reportToServerHttpGet: Enter");
        v_2.a_2 ub = v_2.l(url).j();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();

            for (String key : keys) {
                final Object val = bundle.get(key);
                if (val instanceof Boolean) {
                    ub.a(key, (bundle.getBoolean(key) ? "1" : "0"));
                } else {
                    ub.a(key, (String)val);
                }
            }
        }
        final String wholeUrl = ub.b().toString();

        // Create request for remote resource.
        c0_2 request = new c0_2.a_2()
                .k(wholeUrl)
                .b();

        getHttpClient().a(request).t(new yf.f_2() {
            @Override
            public void a(e_2 call, e0_2 response) {
                Log.d("AhoyUtils", String.format("reportToServerHttpGet: onResponse() msg = %s", response.a().t()));
            }

            @Override
            public void b(e_2 call, IOException e) {
                String errMsg = (e.getMessage() != null ? e.getMessage() :
                        "Error while executing request: " + e.getClass().getSimpleName());
                Log.d("AhoyUtils", String.format("reportToServerHttpGet: onFailure() e = %s", errMsg));
                call.cancel();
            }
        });
    }
}
