/*
 * Static helpers for strings, link building, lists and dates, colors, screen sizes, runtime
 * permissions, starting other apps and process information, with no state beyond one shared
 * Random. The link helpers work as a pair: fixLink turns a link, handle or path into a full
 * address and openBrowser starts a VIEW intent for it, adding a scheme when none is there; the
 * per-site helpers in this package use both. Screen helpers fall back from the given context to
 * the application context and then to the system's display metrics.
 */
package com.bravelin.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravelin.BaseApplication;
import com.bravelin.api.data.HasUpdatedAt;
import com.bravelin.api.data.HasUuid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Tools {
    /**
     * Shared by getRandom, so calls draw from one sequence instead of a new generator each time.
     */
    private static final Random RANDOM = new Random();

    //region Strings

    /**
     * Joins the non-null parts with the glue. Never returns null.
     */
    public static String join(String glue, String... parts) {
        return join(glue, false, parts);
    }

    /**
     * With skipEmpty, empty and blank parts are left out as well as null ones.
     */
    public static String join(String glue, boolean skipEmpty, String... parts) {
        StringBuilder sb = new StringBuilder();
        // A null array gives "", as does an array of only skipped parts.
        if (parts == null) return "";
        for (String part : parts) {
            if (part == null || (skipEmpty && part.trim().isEmpty())) continue;
            // Glue goes in only after text already written, so a leading empty part adds none:
            // join("-", "", "b") gives "b", while join("-", "a", "", "b") gives "a--b"; a null
            // glue joins with nothing.
            if (sb.length() > 0 && glue != null) sb.append(glue);
            sb.append(part);
        }
        return sb.toString();
    }

    public static String join(String glue, Collection<String> parts) {
        return join(glue, parts, false);
    }

    public static String join(String glue, Collection<String> parts, boolean skipEmpty) {
        // A null collection gives "".
        return parts == null ? "" : join(glue, skipEmpty, parts.toArray(new String[0]));
    }

    public static String joinIntegers(String glue, Collection<Integer> values) {
        ArrayList<String> parts = new ArrayList<>();
        // Null entries are skipped: [1, null, 3] with "," gives "1,3".
        if (values != null) for (Integer value : values) if (value != null) parts.add(String.valueOf(value));
        return join(glue, parts);
    }

    /**
     * "a, b and c": the last two parts are joined with lastGlue, the others with glue.
     */
    public static String joinGrammatically(String glue, String lastGlue, List<String> parts, boolean skipEmpty) {
        ArrayList<String> items = new ArrayList<>();
        if (parts != null) for (String part : parts) {
            if (part == null || (skipEmpty && part.trim().isEmpty())) continue;
            items.add(part);
        }
        // Fewer than two kept parts have no last pair: one part comes back as it is, none gives
        // "".
        if (items.size() < 2) return join(glue, items);
        // ["x", "y"] with lastGlue " and " gives "x and y".
        String last = items.remove(items.size() - 1);
        return join(glue, items) + lastGlue + last;
    }

    public static String getNewLine() {
        return "\n";
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        // Two nulls are equal; one null never equals text.
        return a == null ? b == null : b != null && a.toString().equalsIgnoreCase(b.toString());
    }

    public static boolean containsIgnoreCase(String text, String part) {
        if (text == null || part == null) return false;
        // Locale.ROOT keeps the comparison independent of the device language; a null on either
        // side gives false.
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    public static String truncate(String text, int length) {
        // Null passes through; longer text keeps length characters plus an ellipsis, e.g. "abcdef"
        // with 3 gives "abc…".
        if (text == null || text.length() <= length) return text;
        return text.substring(0, length) + "\u2026";
    }

    public static String firstToUpper(String text) {
        if (TextUtils.isEmpty(text)) return text;
        // Only the first character changes, using the device locale.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static String getFirstName(String fullName) {
        if (fullName == null) return null;
        String trimmed = fullName.trim();
        int space = trimmed.indexOf(' ');
        // "  Ann Lee " trims to "Ann Lee" and gives "Ann"; a single word comes back whole.
        return space > 0 ? trimmed.substring(0, space) : trimmed;
    }

    public static String getFirstNotEmpty(String... values) {
        // Only null and "" are skipped; whitespace counts as a value. None found gives null.
        if (values != null) for (String value : values) if (!TextUtils.isEmpty(value)) return value;
        return null;
    }

    /**
     * Splits the text into consecutive parts of at most length characters.
     */
    public static List<String> getParts(String text, int length) {
        ArrayList<String> parts = new ArrayList<>();
        if (text == null) return parts;
        // "abcdefg" with 3 gives ["abc", "def", "g"]; "" gives an empty list.
        for (int i = 0; i < text.length(); i += length) {
            parts.add(text.substring(i, Math.min(text.length(), i + length)));
        }
        return parts;
    }

    /**
     * With trim, entries are trimmed too and blank ones count as empty.
     */
    public static ArrayList<String> removeEmpty(List<String> values, boolean trim) {
        ArrayList<String> result = new ArrayList<>();
        if (values == null) return result;
        for (String value : values) {
            if (value == null) continue;
            if (trim) value = value.trim();
            // Without trim, "  " is kept; with trim it is dropped.
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    /**
     * Entries that are not integers are skipped.
     */
    public static ArrayList<Integer> asIntegers(List<String> values) {
        ArrayList<Integer> result = new ArrayList<>();
        if (values == null) return result;
        for (String value : values) {
            // " 42 " is kept as 42; "4.2" and "x" are dropped.
            Integer i = tryParseInt(value);
            if (i != null) result.add(i);
        }
        return result;
    }

    public static Integer tryParseInt(String value) {
        if (value == null) return null;
        try {
            // Trimmed first; out-of-range text such as "3000000000" also gives null.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean validateEmail(String email) {
        // Trimmed before matching, so surrounding spaces do not fail the check.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * 950 gives "950", 1500 gives "1.5k" (with 1 decimal) or "1k" (with 0). The suffix, when
     * given, is appended only when the number was shortened.
     */
    public static String numberToSI(Integer number, int decimals, String suffix) {
        // Null counts as 0 and gives "0".
        long value = number == null ? 0 : number;
        if (Math.abs(value) < 1000) return String.valueOf(value);
        final String units = "kMGTPE";
        // Counts groups of thousands: 2,345,678 gives log ratio about 2.12, so exp 2 and unit "M".
        int exp = (int) (Math.log(Math.abs(value)) / Math.log(1000));
        // Integer input tops out at exp 3 ("G"); the clamp keeps charAt inside units.
        exp = Math.min(exp, units.length());
        double scaled = value / Math.pow(1000, exp);
        double factor = Math.pow(10, decimals);
        // Truncates, not rounds: 1999 with 1 decimal gives 1.9, so "1.9k".
        scaled = Math.floor(scaled * factor) / factor;
        // A whole result drops decimals, so 2000 gives "2k" even with 1 decimal; the default
        // locale may use a comma as separator.
        String text = decimals > 0 && scaled != Math.floor(scaled)
                ? String.format(Locale.getDefault(), "%." + decimals + "f", scaled)
                : String.valueOf((long) scaled);
        return text + units.charAt(exp - 1) + (suffix == null ? "" : suffix);
    }

    /**
     * Removes any scheme and "www.", then puts the host in front of a bare path or handle and the
     * scheme in front of the whole. Empty input gives null.
     */
    public static String fixLink(String scheme, String host, String target) {
        if (target == null) return null;
        String link = target.trim();
        if (link.isEmpty()) return null;
        // Any scheme, in any case, is removed.
        link = link.replaceFirst("(?i)^[a-z][a-z0-9+.-]*://", "");
        if (link.regionMatches(true, 0, "www.", 0, 4)) link = link.substring(4);
        if (!link.regionMatches(true, 0, host, 0, host.length())) {
            while (link.startsWith("/")) link = link.substring(1);
            // A target of only slashes leaves nothing and gives null.
            if (link.isEmpty()) return null;
            link = host + "/" + link;
        }
        // scheme must carry its own "://".
        return scheme + link;
    }
    //endregion

    //region Numbers, lists and dates

    public static int compare(boolean lhs, boolean rhs) {
        return Boolean.compare(lhs, rhs);
    }

    public static int compare(int lhs, int rhs) {
        return Integer.compare(lhs, rhs);
    }

    public static int compare(long lhs, long rhs) {
        return Long.compare(lhs, rhs);
    }

    public static Calendar getNow() {
        // getAge reads the current time through here.
        return Calendar.getInstance();
    }

    /**
     * Full years from the birth date (month 0-based, as Calendar) to today. A date in the
     * future throws IllegalArgumentException.
     */
    public static int getAge(int year, int month, int day) {
        Calendar now = getNow();
        Calendar birth = Calendar.getInstance();
        // clear zeroes the time of day, so a birth date of today is midnight and not after now.
        birth.clear();
        birth.set(year, month, day);
        if (birth.after(now)) throw new IllegalArgumentException("Birth date in the future");
        // Subtracts one while this year's birthday is still ahead: a birth year 20 back with a
        // later month, or the same month and a later day, gives 19.
        int age = now.get(Calendar.YEAR) - year;
        if (now.get(Calendar.MONTH) < month
                || (now.get(Calendar.MONTH) == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    public static <T> T getRandom(List<T> list) {
        if (list == null || list.isEmpty()) return null;
        // Each index is equally likely; null or empty gives null.
        return list.get(RANDOM.nextInt(list.size()));
    }

    /**
     * The item updated last, or null for a null or empty list.
     */
    public static <T extends HasUpdatedAt> T getLatest(List<T> list) {
        if (list == null) return null;
        HasUpdatedAt.HasUpdatedAtComparator<T> comparator = new HasUpdatedAt.HasUpdatedAtComparator<>();
        T latest = null;
        for (T item : list) {
            // Strictly greater, so on a tie the earlier item stays.
            if (latest == null || comparator.compare(item, latest) > 0) latest = item;
        }
        return latest;
    }

    /**
     * Adds the items whose uuid the target does not hold yet.
     */
    public static <T extends HasUuid> void addAllUnique(List<T> target, List<T> items) {
        if (target == null || items == null) return;
        HashSet<String> uuids = new HashSet<>();
        // Seeds the set with uuids already in target.
        for (T item : target) if (item != null) uuids.add(item.getUuid());
        for (T item : items) {
            // add returns false for a uuid already seen, so duplicates within items are also added
            // once; null items are skipped.
            if (item == null || !uuids.add(item.getUuid())) continue;
            target.add(item);
        }
    }
    //endregion

    //region Colors

    public static int getColorOpaqueTo(int color, float alpha) {
        // The color's own alpha is replaced, not multiplied: alpha 0.5 gives 128.
        return Color.argb(Math.round(255 * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Lowers the saturation by the given fraction (0 keeps it, 1 makes the color grey).
     */
    public static int getColorDesaturatedBy(int color, float amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation 0.8 with amount 0.25 becomes 0.6; alpha is kept.
        hsv[1] = hsv[1] * (1f - amount);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Mixes ratio of the first color into the second.
     */
    public static int getColorBlended(int color, int base, float ratio) {
        // Ratio 1 gives color, 0 gives base; 0.25 of red 200 into red 100 gives 125.
        float inverse = 1f - ratio;
        return Color.argb(
                Math.round(Color.alpha(color) * ratio + Color.alpha(base) * inverse),
                Math.round(Color.red(color) * ratio + Color.red(base) * inverse),
                Math.round(Color.green(color) * ratio + Color.green(base) * inverse),
                Math.round(Color.blue(color) * ratio + Color.blue(base) * inverse));
    }
    //endregion

    //region Screen

    private static DisplayMetrics getMetrics(Context context) {
        if (context == null) context = BaseApplication.getAppContext();
        // System metrics are used only when there is no application context yet.
        return context == null ? Resources.getSystem().getDisplayMetrics() : context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(int dp) {
        // Always the application's density: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * getMetrics(null).density);
    }

    public static int getScreenWidthPx(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getScreenHeightPx(Context context) {
        return getMetrics(context).heightPixels;
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = getMetrics(context);
        // 1080 px at density 2.625 gives about 411.4 dp.
        return metrics.widthPixels / metrics.density;
    }

    public static float getScreenHeightDp(Context context) {
        DisplayMetrics metrics = getMetrics(context);
        return metrics.heightPixels / metrics.density;
    }

    public static boolean isScreenHorizontal(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static int getActionBarSize(Context context) {
        TypedValue tv = new TypedValue();
        // The theme's actionBarSize in pixels; an unresolved attribute or null context gives 56
        // dp.
        if (context != null && context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return dpToPx(56);
    }

    public static int getActionbarHeight() {
        // Resolved against the application theme, which can differ from an activity's.
        return getActionBarSize(BaseApplication.getAppContext());
    }

    public static int getToolbarHeight(Activity activity) {
        return getActionBarSize(activity);
    }

    /**
     * Height of the activity's content area: the laid out content view, or before layout the
     * screen less the status bar.
     */
    public static int getDisplayContentHeightPx(Activity activity) {
        View content = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        // Before the first layout the height is 0, so the estimate below is used.
        if (content != null && content.getHeight() > 0) return content.getHeight();
        Resources res = activity.getResources();
        // Looked up by name in system resources; a missing dimension subtracts nothing.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return getScreenHeightPx(activity) - (id > 0 ? res.getDimensionPixelSize(id) : 0);
    }
    //endregion

    //region Permissions

    public static boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted.
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(Activity activity, String permission, int requestCode) {
        // The activity receives the result in onRequestPermissionsResult under requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void askForPermission(Fragment fragment, String permission, int requestCode) {
        // The fragment, not its activity, receives the result.
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    public static void askForPermissionUnknown(Object recipient, String permission, int requestCode) {
        askForPermissionUnknown(recipient, new String[]{permission}, requestCode);
    }

    /**
     * The recipient is a Fragment or an Activity, and gets the result.
     */
    public static void askForPermissionUnknown(Object recipient, String[] permissions, int requestCode) {
        // Fragment is checked first; any other recipient type is ignored without asking.
        if (recipient instanceof Fragment) {
            ((Fragment) recipient).requestPermissions(permissions, requestCode);
        } else if (recipient instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) recipient, permissions, requestCode);
        }
    }

    /**
     * True when the result is for the expected request and every permission was granted.
     */
    public static boolean isPermissionGranted(int requestCode, String[] permissions, int[] grantResults, int expectedRequestCode) {
        // A cancelled request arrives with empty results and counts as not granted.
        if (requestCode != expectedRequestCode || grantResults == null || grantResults.length == 0) return false;
        for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }
    //endregion

    //region Intents

    public static boolean openBrowser(Context context, String url) {
        // Empty url gives false without starting anything.
        return !TextUtils.isEmpty(url) && openBrowser(context, Uri.parse(url));
    }

    public static boolean openBrowser(Context context, Uri uri) {
        if (context == null || uri == null) return false;
        if (uri.getScheme() == null) uri = Uri.parse("http://" + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Non-activity contexts need a new task to start an activity.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // False only when no app handles the intent; other exceptions propagate.
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void showOnGooglePlay(Context context) {
        showOnGooglePlay(context, context.getPackageName());
    }

    public static void showOnGooglePlay(Context context, String packageName) {
        // The market: scheme needs a store app; without one the web store page opens instead.
        if (!openBrowser(context, Uri.parse("market://details?id=" + packageName))) {
            openBrowser(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    public static void showInstallWebView(Activity activity) {
        showOnGooglePlay(activity, "com.google.android.webview");
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        if (context == null) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
    //endregion

    //region App and process

    public static String getVersionName(Context context) {
        try {
            // Null when the package is not found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * True in the app's own process (the one named after the package), false in its other
     * processes.
     */
    public static boolean isMainProcess() {
        Context context = BaseApplication.getAppContext();
        // Without an application context yet, the process counts as the main one.
        if (context == null) return true;
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android 9 the name is read directly; before, the running processes are searched
            // for this pid.
            processName = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) processName = info.processName;
            }
        }
        // An unknown name counts as main; a process named after the package with ":remote" added
        // gives false.
        return processName == null || processName.equals(context.getPackageName());
    }

    public static String getHeapInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Whole megabytes, rounded down by integer division.
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        return String.format(Locale.ENGLISH, "used %d MB, total %d MB, max %d MB",
                used, runtime.totalMemory() / 1024 / 1024, runtime.maxMemory() / 1024 / 1024);
    }
    //endregion
}
