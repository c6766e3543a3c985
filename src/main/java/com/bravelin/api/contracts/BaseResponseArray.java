/*
 * A list-shaped response that Gson fills directly from a top-level JSON array, with static parsers
 * for strings, readers and bundled assets. fromJsonAsset opens the named asset as UTF-8 and parses
 * it leniently. fromJsonAssetSafe logs parse and I/O failures and returns null in their place.
 */
package com.bravelin.api.contracts;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import timber.log.Timber;

public class BaseResponseArray<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1052108522529625440L;

    /**
     * Unlike BaseJson.fromJson, this parser adds no null check, so its result can be null.
     */
    public static <T extends BaseResponseArray<?>> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        return new Gson().fromJson(json, classOfT);
    }

    public static <T extends BaseResponseArray<?>> T fromJson(JsonReader _jsonReader, Class<T> classOfT) throws JsonSyntaxException {
        return new Gson().fromJson(_jsonReader, classOfT);
    }

    public static <T extends BaseResponseArray<?>> T fromJsonAsset(Context context, String assetName, Class<T> classOfT) throws JsonSyntaxException, IOException {
        InputStream inputStream = context.getAssets().open(assetName);
        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        // Lenient mode lets Gson accept loosely formed JSON, such as unquoted names or
        // single-quoted strings.
        jsonReader.setLenient(true);
        return fromJson(jsonReader, classOfT);
    }

    /**
     * Returns null both when the asset is missing and when its contents fail to parse, so callers
     * cannot tell the two cases apart.
     */
    public static <T extends BaseResponseArray<?>> T fromJsonAssetSafe(Context context, String assetName, Class<T> classOfT) {
        try {
            return fromJsonAsset(context, assetName, classOfT);
        } catch (JsonSyntaxException ee) {
            Timber.e(ee);
        } catch (IOException ee) {
            Timber.e(ee);
        }
        return null;
    }

    /**
     * @return Json string representation.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

}
