package com.bravelin.api.contracts;

import android.content.Context;
import android.os.AsyncTask;

import com.bravelin.tools.Exclude;
import com.bravelin.tools.handler.DoneHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import timber.log.Timber;

public class BaseJson {

    /**
     * Provide AsyncTask for easy deserialization of large blocks of data, and optionally receive
     * notification with a DoneHandler on the UI thread once it is complete.
     */
    public static <T extends BaseJson> void fromJsonAsync(final String json, final Class<T> classOfT, final DoneHandler<T> handler) throws JsonSyntaxException {
        new AsyncTask<String, Integer, T>() {
            private Throwable error;

            @Override
            protected T doInBackground(String... jsons) {
                try {
                    // jsons[0] is the json string given to execute().
                    return new Gson().fromJson(jsons[0], classOfT);
                } catch (Throwable e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T results) {
                if (error != null) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                } else if (results != null && handler != null) {
                    handler.onDone(results);
                }
            }
        }.execute(json);
    }

    /**
     * @param json      Gson string.
     * @param classOfT  Class that json will be marshalled into.
     * @param <T>       Object extended from BaseJson.
     * @throws JsonSyntaxException If json is null, empty or can't be parsed.
     */
    public static <T extends BaseJson> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        // Null input is rejected the same way as empty input.
        if (json == null) {
            throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        }
        T result;
        try {
            result = new Gson().fromJson(json, classOfT);
        } catch (Throwable ee) {
            throw new JsonSyntaxException("Error parsing json.", ee);
        }
        // Gson yields null for an empty string. Treating that as an error means this method never
        // returns null.
        if (result == null) {
            throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        }
        return result;
    }

    /**
     * @param _jsonReader    Json reader.
     * @param classOfT       Class that json will be marshalled into.
     * @param <T>            Object extended from BaseJson.
     */
    public static <T extends BaseJson> T fromJson(JsonReader _jsonReader, Class<T> classOfT) throws JsonSyntaxException {
        // There is no null check or wrapping. This may return null if the reader is at the end of
        // input.
        return new Gson().fromJson(_jsonReader, classOfT);
    }

    /**
     * Parses without throwing; returns null on failure.
     *
     * @param json      Gson string.
     * @param classOfT  Class that json will be marshalled into.
     * @param <T>       Object extended from BaseJson.
     */
    public static <T extends BaseJson> T fromJsonSafe(String json, Class<T> classOfT) {
        try {
            return fromJson(json, classOfT);
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * fromJson variant that honours the Exclude annotation
     */
    public static <T extends BaseJson> T fromJsonExclude(String json, Class<T> classOfT) throws JsonSyntaxException {
        T result;
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new Exclude.AnnotationExclusionStrategy());
        Gson gson = builder.create();
        // Unlike fromJson(String), Gson errors here propagate unwrapped. Only a null result is
        // converted.
        result = gson.fromJson(json, classOfT);
        if (result == null) {
            throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        }
        return result;
    }

    /**
     * @param context     Android context.
     * @param assetName   The asset name containing json.
     * @param classOfT    Class that json will be marshalled into.
     * @param <T>         Object extended from BaseJson.
     * @throws JsonSyntaxException If json can't be parsed.
     * @throws IOException         If asset can't be found.
     */
    public static <T extends BaseJson> T fromJsonAsset(Context context, String assetName, Class<T> classOfT) throws JsonSyntaxException, IOException {
        InputStream inputStream = context.getAssets().open(assetName);
        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        // Lenient mode also accepts non-strict JSON such as unquoted names or single quotes.
        jsonReader.setLenient(true);
        return fromJson(jsonReader, classOfT);
    }

    /**
     * Logs and returns null when the asset is missing or its JSON is bad.
     */
    public static <T extends BaseJson> T fromJsonAssetSafe(Context context, String assetName, Class<T> classOfT) {
        try {
            return fromJsonAsset(context, assetName, classOfT);
        } catch (JsonSyntaxException ex) {
            Timber.e(ex, null);
        } catch (IOException ex) {
            Timber.e(ex, null);
        }
        return null;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Copies by a JSON round trip. Fields Gson does not serialize, such as transient ones, are
     * reset in the copy.
     */
    public <T extends BaseJson> T getCopy(Class<T> classOfT) {
        String json = toJson();
        return fromJson(json, classOfT);
    }

    private static final String EXCEPTION_MESSAGE_EMPTY_STRING = "empty string";

}
