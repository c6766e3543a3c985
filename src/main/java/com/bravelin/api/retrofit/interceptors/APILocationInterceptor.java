/*
 * Adds the current location as an X-HTTP-2XPR-LOCATION header when a valid coordinate is
 * available, and otherwise sends the request unchanged.
 */
package com.bravelin.api.retrofit.interceptors;

import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.tools.LocationBase;
import com.bravelin.tools.LocationHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class APILocationInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        LocationBase finalLoc = LocationHelper.getLatLonWithRefresh(BaseApplication.getAppContext());
        // A null location, or one failing isValidLonLat(), yields null, which the next line treats
        // as empty.
        String finalLatLon = finalLoc != null && finalLoc.isValidLonLat() ? finalLoc.toLatLongString() : null;
        if (TextUtils.isEmpty(finalLatLon)) return chain.proceed(original);
        // header() replaces any existing value, and the method and body are kept.
        Request request = original.newBuilder()
                                  .header("X-HTTP-2XPR-LOCATION", finalLatLon)
                                  .method(original.method(), original.body())
                                  .build();
        return chain.proceed(request);
    }
}
