/*
 * Wraps the next response-body converter so that an empty body converts to null instead of
 * reaching it.
 */
package com.bravelin.api.retrofit.converters;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class NullOrEmptyConverterFactory extends Converter.Factory {
    public static NullOrEmptyConverterFactory create() {
        return new NullOrEmptyConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // nextResponseBodyConverter skips this factory and returns the converter registered after
        // it.
        final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                // exhausted() is true when no bytes remain, so a zero-length body yields null
                // without calling the delegate.
                if (body.source().exhausted()) return null;
                return delegate.convert(body);
            }
        };
    }
}
