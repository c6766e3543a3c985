/*
 * Builds thumbnail URLs, extracts video ids from links and opens videos either by URL or by id.
 * getId tries the compiled regex first and falls back to the last path segment. startActivity
 * moves from the app scheme to the web watch page, and finally to a toast when no activity can
 * handle either.
 */
package com.bravelin.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeHelper {
    private static final String THUMBNAIL_FORMAT = "https://i.ytimg.com/vi/%s/0.jpg";

    //region ID match
    private static final Pattern COMPILED_PATTERN_MATCH_ID;
    private static final String PATTERN_MATCH_ID = "(?<=watch\\?v=|/videos/|embed\\/|\\?v=)[^#\\&\\?]*";

    static {
        COMPILED_PATTERN_MATCH_ID = Pattern.compile(PATTERN_MATCH_ID);
    }
    //endregion

    public static String getThumbnailUrl(String videoId) {
        return String.format(THUMBNAIL_FORMAT, videoId);
    }

    public static void startActivity(Context context, String target) {
        if (TextUtils.isEmpty(target)) return;
        // Any target starting with http, including https, is opened as a full link exactly as
        // given; every other target is taken as a bare video id.
        if (target.startsWith("http")) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + target)));
            } catch (ActivityNotFoundException ex) {
                String uriString = "https://youtube.com/watch?v=" + target;
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
                } catch (ActivityNotFoundException e2) {
                    // Both launches failed, so the exception message is shown instead of being
                    // thrown.
                    Toast.makeText(context, e2.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void startActivityByUrl(Context context, String target) {
        if (context == null) return;
        target = Tools.fixLink("https://", "youtube.com", target);
        if (TextUtils.isEmpty(target)) return;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
    }

    public static String getId(String url, boolean nullIfNotFound) {
        Matcher matcher = COMPILED_PATTERN_MATCH_ID.matcher(url);
        if (matcher.find()) {
            return matcher.group();
        }

        String[] split = TextUtils.split(url, "/");
        if (split.length > 1) {
            return split[split.length - 1].split("[#&?]", 2)[0];
        }

        return nullIfNotFound ? null : url;
    }
}
