/*
 * An OkHttp interceptor that sets the language and locale headers on each request before passing
 * it on.
 */
package com.bravelin.api.retrofit.interceptors;

import com.bravelin.api.APIClient;
import com.bravelin.tools.AppLanguage;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The language headers APIClient sends on every call: the device language and the default locale.
 */
public class APILanguageInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // The language is read from AppLanguage on every request, so a change applies without
        // rebuilding the client. The locale is always the same constant.
        Request request = chain.request().newBuilder()
                                         .header(APIClient.API_HEADER_LANGUAGE, AppLanguage.getExtendedFull())
                                         .header(APIClient.API_HEADER_LOCALE, APIClient.API_HEADER_LOCALE_DEFAULT)
                                         .build();
        return chain.proceed(request);
    }
}
