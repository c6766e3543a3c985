/*
 * A map-shaped response that Gson fills directly from a top-level JSON object, with static parsers
 * for strings, readers and bundled assets. Assets are read as UTF-8 and parsed leniently. The Safe
 * variant logs a JsonSyntaxException or an IOException and returns null.
 */
package com.bravelin.api.contracts;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import timber.log.Timber;

public class BaseResponseDictionary<K, T> extends HashMap<K, T> {
    private static final long serialVersionUID = 1052108544529625440L;

    public static <T extends BaseResponseDictionary<?, ?>> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        return new Gson().fromJson(json, classOfT);
    }

    public static <T extends BaseResponseDictionary<?, ?>> T fromJson(JsonReader _jsonReader, Class<T> classOfT) throws JsonSyntaxException {
        return new Gson().fromJson(_jsonReader, classOfT);
    }

    public static <T extends BaseResponseDictionary<?, ?>> T fromJsonAsset(Context context, String assetName, Class<T> classOfT) throws JsonSyntaxException, IOException {
        InputStream inputStream = context.getAssets().open(assetName);
        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        // Lenient parsing tolerates loosely formed asset JSON, such as unquoted names.
        jsonReader.setLenient(true);
        return fromJson(jsonReader, classOfT);
    }

    /**
     * Returns null on any parse or I/O failure, after logging it through Timber.
     */
    public static <T extends BaseResponseDictionary<?, ?>> T fromJsonAssetSafe(Context context, String assetName, Class<T> classOfT) {
        try {
            return fromJsonAsset(context, assetName, classOfT);
        } catch (JsonSyntaxException ee) {
            Timber.e(ee);
        } catch (IOException ee) {
            Timber.e(ee);
        }
        return null;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
