/*
 * Base type for API responses parsed from JSON with Gson, plus static helpers that subclasses use
 * to turn raw server strings into typed values. Parsing goes through the fromJson family: the
 * plain, safe, exclude, asset and async variants all build a Gson instance and differ only in how
 * they report a null result or a failure. The error methods read the message list inherited from
 * FieldErrors and two parallel maps, fields_errors and field_errors, and they check both maps
 * every time. Most string-to-value helpers take the previously computed value as well, return it
 * unchanged when it is already set, and parse only otherwise, giving null or zero on failure. The
 * music-style helpers translate keys through the "variable_music_style" variable of a
 * VariablesResponse, optionally keeping only the keys inside or outside a filter set.
 */
package com.bravelin.api.contracts;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.data.BaseVariable;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.FieldErrors;
import com.bravelin.api.data.Variable;
import com.bravelin.api.data.VariableGroup;
import com.bravelin.api.data.VenueNew;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.Exclude;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.handler.DoneHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import timber.log.Timber;

/**
 * Gson builds subclasses through the no-arg constructor, so the field initializers below run, and
 * a JSON body without the error keys still leaves both maps empty rather than null.
 */
public class BaseResponse extends FieldErrors {

    /**
     * Used as the message when the input string is null and when Gson yields null for a present
     * string, so callers see one message for both cases.
     */
    public static final String EXCEPTION_MESSAGE_EMPTY_STRING = "Empty string.";

    /**
     * Maps a field name to its error codes or messages, filled by Gson from the JSON key of the
     * same name. An explicit JSON null makes it null, which is why every reader null-checks it.
     */
    public HashMap<String, ArrayList<String>> fields_errors = new HashMap<>();

    /**
     * Holds the same kind of data as fields_errors under the other key spelling. Lookups search
     * fields_errors first, so it wins when both maps hold the same field.
     */
    public HashMap<String, ArrayList<String>> field_errors = new HashMap<>();

    public BaseResponse() {
    }

    /**
     * Nothing is thrown to the caller. Failures go to onFailure on the main thread, like onDone.
     * If Gson yields null, for example for empty input, neither onDone nor onFailure is called.
     */
    public static <T extends BaseResponse> void fromJsonAsync(String json,
                                                              final Class<T> classOfT, final DoneHandler<T> handler) throws JsonSyntaxException {
        // Gson runs in doInBackground off the main thread, and the result or error is delivered in
        // onPostExecute on the main thread.
        new AsyncTask<String, Integer, T>() {
            // Belongs to this single task instance and is written only in doInBackground, so
            // onPostExecute can tell a failed parse from a null result.
            private Throwable error;

            @Override
            protected T doInBackground(String... params) {
                try {
                    // Any Throwable is caught, Gson parse errors included, and stored rather than
                    // rethrown, because an exception thrown here would not reach the caller of
                    // fromJsonAsync.
                    return new Gson().fromJson(params[0], classOfT);
                } catch (Throwable e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T entity) {
                // The error is checked before the entity because a failed parse also returns null.
                // A null entity without an error means empty input and is dropped silently.
                if (error != null) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                } else if (entity != null) {
                    if (handler != null) {
                        handler.onDone(entity);
                    }
                }
            }
        }.execute(json);
    }

    public static <T extends BaseResponse> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        // A null string is rejected up front with the same exception type Gson uses, so callers
        // need only one catch for every failure.
        if (json == null) {
            throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        }
        T result;
        try {
            // Any Throwable from Gson is wrapped as JsonSyntaxException with the cause kept, so a
            // mismatched type reaches the caller as the same exception type as malformed text.
            result = new Gson().fromJson(json, classOfT);
        } catch (Throwable e) {
            throw new JsonSyntaxException("Error parsing json.", e);
        }
        // Gson returns null rather than throwing for empty or whitespace-only input, so this turns
        // the no-content case into an exception.
        if (result == null) {
            throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        }
        return result;
    }

    /**
     * Unlike the String overload, nothing here checks for null or wraps exceptions. A null result
     * or a Gson exception passes straight through to the caller.
     */
    public static <T extends BaseResponse> T fromJson(JsonReader json, Class<T> classOfT) throws JsonSyntaxException {
        return new Gson().fromJson(json, classOfT);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Combines fromJson with a catch-all, so null means either invalid JSON or no content, and the
     * two cases cannot be told apart.
     */
    public static <T extends BaseResponse> T fromJsonSafe(String json, Class<T> classOfT) {
        try {
            return fromJson(json, classOfT);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Exceptions from Gson are not wrapped here, so a type mismatch surfaces as whatever Gson
     * throws, while a null result becomes JsonSyntaxException.
     */
    public static <T extends BaseResponse> T fromJsonExclude(String json, Class<T> classOfT) throws JsonSyntaxException {
        GsonBuilder builder = new GsonBuilder();
        // Fields are skipped during parsing as decided by Exclude.AnnotationExclusionStrategy, so
        // those fields keep their constructor defaults.
        builder.setExclusionStrategies(new Exclude.AnnotationExclusionStrategy());
        Gson gson = builder.create();
        T result = gson.fromJson(json, classOfT);
        if (result == null) {
            throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        }
        return result;
    }

    /**
     * Reads a JSON file bundled in the app's assets, decoded as UTF-8, and hands it to the
     * JsonReader overload of fromJson. A missing path raises IOException from open().
     */
    public static <T extends BaseResponse> T fromJsonAsset(Context context, String path, Class<T> classOfT) throws JsonSyntaxException, IOException {
        InputStream file = context.getAssets().open(path);
        JsonReader reader = new JsonReader(new InputStreamReader(file, "UTF-8"));
        // Lenient mode lets the asset contain relaxed JSON, such as unquoted names or comments,
        // that strict parsing would reject.
        reader.setLenient(true);
        return BaseResponse.fromJson(reader, classOfT);
    }

    /**
     * Only JsonSyntaxException and IOException are caught. Both are logged through Timber and
     * turned into null, while other runtime exceptions still reach the caller.
     */
    public static <T extends BaseResponse> T fromJsonAssetSafe(Context context, String path, Class<T> classOfT) {
        try {
            return fromJsonAsset(context, path, classOfT);
        } catch (JsonSyntaxException e) {
            Timber.e(e);
        } catch (IOException e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Returns a clone, never an argument itself, so callers can change the result without moving
     * the caller's dates. If one argument is null the other is cloned, and if both are null the
     * result is null.
     */
    protected static Calendar getMinDate(Calendar c1, Calendar c2) {
        if (c2 == null || c1 == null) {
            if (c1 != null) return (Calendar) c1.clone();
            if (c2 != null) return (Calendar) c2.clone();
            return null;
        }
        // Equal times fall through and return c2, for example two calendars at the same
        // millisecond give a copy of c2.
        if (c2.getTimeInMillis() > c1.getTimeInMillis()) {
            return (Calendar) c1.clone();
        }
        return (Calendar) c2.clone();
    }

    /**
     * Mirrors getMinDate: a null side is ignored, both null gives null, and the result is always a
     * fresh clone.
     */
    protected static Calendar getMaxDate(Calendar c1, Calendar c2) {
        if (c2 == null || c1 == null) {
            if (c2 != null) return (Calendar) c2.clone();
            if (c1 != null) return (Calendar) c1.clone();
            return null;
        }
        // Equal times return a copy of c1, the opposite tie-break from getMinDate.
        if (c2.getTimeInMillis() > c1.getTimeInMillis()) {
            return (Calendar) c2.clone();
        }
        return (Calendar) c1.clone();
    }

    /**
     * Returns true only when now is strictly later than apiTime. A null on either side gives
     * false.
     */
    public static boolean isFuture(Calendar now, Calendar apiTime) {
        if (now == null) {
            return false;
        } else {
            if (apiTime == null) {
                return false;
            }
            return now.getTimeInMillis() > apiTime.getTimeInMillis();
        }
    }

    /**
     * Passes the argument as the first parameter and the current time as the second, so the result
     * is true when maxTime is strictly later than this moment.
     */
    public static boolean isFuture(Calendar maxTime) {
        return isFuture(maxTime, Calendar.getInstance());
    }

    /**
     * @param minTime , eg. start date
     * @param maxTime , eg. end date
     */
    public static boolean isNow(Calendar minTime, Calendar maxTime) {
        return isNow(minTime, maxTime, Calendar.getInstance());
    }

    /**
     * Both bounds are inclusive: now equal to minTime or to maxTime counts. A null bound or null
     * now gives false rather than an open-ended range.
     */
    public static boolean isNow(Calendar minTime, Calendar maxTime, Calendar now) {
        return minTime != null && maxTime != null && now != null
                && now.getTimeInMillis() <= maxTime.getTimeInMillis()
                && now.getTimeInMillis() >= minTime.getTimeInMillis();
    }

    /**
     * The cached entity wins when present. Otherwise a null, empty or unparsable string all give
     * ZERO, for example "12.50" gives 12.50 while "abc" gives 0.
     */
    public static BigDecimal getBigDecimal(String value, BigDecimal entity) {
        if (entity != null) return entity;
        try {
            if (TextUtils.isEmpty(value)) {
                return BigDecimal.ZERO;
            }
            return new BigDecimal(value);
        } catch (Throwable ignored) {
        }
        return BigDecimal.ZERO;
    }

    /**
     * Empty entries in the list are skipped, and an empty option returns false early, so an empty
     * string can never count as selected.
     */
    public static boolean collectionContains(ArrayList<String> selection, String option) {
        if (TextUtils.isEmpty(option)) return false;
        if (selection == null) return false;
        if (selection.isEmpty()) return false;
        for (String selected : selection) {
            if (TextUtils.isEmpty(selected)) continue;
            if (TextUtils.equals(selected, option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the list in place and keeps it a selection of options. With isMultiChoice each
     * option is added or removed on its own. Otherwise at most the chosen option stays. An empty
     * option or null list leaves everything untouched.
     */
    public static void collectionToggle(ArrayList<String> selection, String option, boolean value, boolean isMultiChoice) {
        if (TextUtils.isEmpty(option)) return;
        if (selection == null) return;
        if (isMultiChoice) {
            if (value) {
                if (!collectionContains(selection, option)) {
                    // non-contains add
                    selection.add(option);
                }
            } else {
                // The loop runs from the end because remove(i) shifts later items left, so a
                // forward loop would skip the item after each removal. All copies of the option
                // are removed, not just the first.
                for (int i = (selection.size() - 1); i >= 0; --i) {
                    if (TextUtils.equals(selection.get(i), option)) {
                        selection.remove(i);
                    }
                }
            }
        } else {
            // is single choice
            if (value) {
                // Single choice with value true: every other entry is removed, and the option is
                // added only if it was not already there. For example ["a","b"] with option "b"
                // becomes ["b"], and ["a"] with option "c" becomes ["c"].
                boolean contains = false;
                for (int i = (selection.size() - 1); i >= 0; --i) {
                    if (TextUtils.equals(selection.get(i), option)) {
                        contains = true;
                    } else {
                        selection.remove(i);
                    }
                }
                if (!contains) {
                    selection.add(option);
                }
            } else {
                // Deselecting in single-choice mode clears the whole list whatever option is
                // passed, since at most one entry can be selected.
                selection.clear();
            }
        }
    }

    /**
     * Combines the inherited hasErrors check with the two field-error maps, so a response is in
     * error if either source holds anything.
     */
    public boolean hasAnyError() {
        return hasErrors() || hasFieldError();
    }

    public boolean hasFieldError() {
        if (fields_errors != null && !fields_errors.isEmpty()) {
            return true;
        }
        if (field_errors != null && !field_errors.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Searches the error values of every field, not the field names, for an exact match. For
     * example {"email":["error_validation_202"]} gives true for "error_validation_202" and false
     * for "email".
     */
    public boolean hasFieldError(String what) {
        if (TextUtils.isEmpty(what)) {
            return false;
        }
        if (fields_errors != null) {
            for (HashMap.Entry<String, ArrayList<String>> entry : fields_errors.entrySet()) {
                if (entry == null) {
                    continue;
                }
                ArrayList<String> value = entry.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }
                if (value.contains(what)) {
                    return true;
                }
            }
        }
        if (field_errors != null) {
            for (HashMap.Entry<String, ArrayList<String>> entry : field_errors.entrySet()) {
                if (entry == null) {
                    continue;
                }
                ArrayList<String> value = entry.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }
                if (value.contains(what)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the named field, in either map, lists at least one of the given codes. For
     * example hasFieldError("email", ERROR_REGISTER_WRONG_EMAIL, ERROR_REGISTER_EMAIL_EXISTS)
     * matches when the email field carries either code.
     */
    public boolean hasFieldError(String field, String... what) {
        if (TextUtils.isEmpty(field)) {
            return false;
        }
        // A call with only a field name and no codes returns false rather than meaning any error
        // on that field.
        if (what.length == 0) {
            return false;
        }
        if (hasFieldError()) {
            if (fields_errors != null) {
                for (HashMap.Entry<String, ArrayList<String>> entry : fields_errors.entrySet()) {
                    if (TextUtils.equals(entry.getKey(), field)) {
                        // The loops compare every stored code against every requested one and stop
                        // at the first equal pair.
                        for (String w : entry.getValue()) {
                            for (String a : what) {
                                if (TextUtils.equals(w, a)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            if (field_errors != null) {
                for (HashMap.Entry<String, ArrayList<String>> entry : field_errors.entrySet()) {
                    if (TextUtils.equals(entry.getKey(), field)) {
                        for (String w : entry.getValue()) {
                            for (String a : what) {
                                if (TextUtils.equals(w, a)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds one comma-separated string: the inherited general errors first, then every field
     * message from fields_errors and then field_errors. For example errors ["Bad request"] and
     * {"email":["Enter a valid email address."]} give "Bad request, Enter a valid email address.".
     */
    public String getAllErrors() {
        ArrayList<String> errors = new ArrayList<>();
        if (hasErrors()) {
            errors.addAll(this.errors);
        }
        // Field messages carry no field name, and the order of fields within each map follows
        // HashMap iteration, which is unspecified.
        if (hasAnyError()) {
            if (fields_errors != null) {
                for (HashMap.Entry<String, ArrayList<String>> entry : fields_errors.entrySet()) {
                    errors.addAll(entry.getValue());
                }
            }
            if (field_errors != null) {
                for (HashMap.Entry<String, ArrayList<String>> entry : field_errors.entrySet()) {
                    errors.addAll(entry.getValue());
                }
            }
        }
        return Tools.join(", ", errors);
    }

    /**
     * Returns the map's own list, not a copy, so changes the caller makes to it alter this
     * response. When no field matches it returns a new empty list, never null.
     */
    public ArrayList<String> getFieldError(String field) {
        if (TextUtils.isEmpty(field)) {
            return new ArrayList<>();
        }
        if (hasFieldError()) {
            if (fields_errors != null) {
                for (HashMap.Entry<String, ArrayList<String>> entry : fields_errors.entrySet()) {
                    if (TextUtils.equals(entry.getKey(), field)) {
                        // fields_errors is searched first, so when both maps hold the key its list
                        // is returned and the one in field_errors is never seen.
                        return entry.getValue();
                    }
                }
            }
            if (field_errors != null) {
                for (HashMap.Entry<String, ArrayList<String>> entry : field_errors.entrySet()) {
                    if (TextUtils.equals(entry.getKey(), field)) {
                        return entry.getValue();
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Empties the maps but keeps the instances, so later lookups still see non-null, empty maps.
     */
    public void clearFieldErrors() {
        if (fields_errors != null) {
            fields_errors.clear();
        }
        if (field_errors != null) {
            field_errors.clear();
        }
    }

    /**
     * Clears both field maps and the non-field errors, then nulls the inherited error and errors
     * fields, so afterwards errors is null rather than an empty list.
     */
    public void clearErrors() {
        clearFieldErrors();
        clearNonFieldErrors();
        error = null;
        errors = null;
    }

    /**
     * @param original Date string in server format
     * @param current  could be null
     */
    public static Calendar getDate(String original, Calendar current) {
        // A non-null current is returned as it is, so callers can pass their cached Calendar and
        // parse the string only once.
        if (current != null) return current;
        if (TextUtils.isEmpty(original)) return null;
        boolean success = false;
        Calendar value = Calendar.getInstance();
        try {
            try {
                // The Joda ISO parser comes first, and withOffsetParsed keeps the offset written
                // in the string as the Calendar's zone instead of converting to the device zone.
                DateTime date = ISODateTimeFormat.dateTimeParser().withOffsetParsed()
                        .parseDateTime(original);
                value = date.toGregorianCalendar();
                success = true;
            } catch (UnsupportedOperationException | IllegalArgumentException e) {
                try {
                    // When the ISO parse rejects the string, the APIClient formats are tried in
                    // order: full date-time, date only, then year only. The first that parses
                    // wins.
                    value.setTime(APIClient.DateTimeFormat.parse(original));
                    success = true;
                } catch (ParseException e1) {
                    try {
                        value.setTime(APIClient.DateFormat.parse(original));
                        success = true;
                    } catch (ParseException e2) {
                        try {
                            value.setTime(APIClient.YearFormat.parse(original));
                            success = true;
                        } catch (ParseException ignore) {
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException from any parser is reported to Crashlytics with the failing
            // string attached as the "date" key, and the method then returns null.
            FirebaseCrashlytics.getInstance().setCustomKey("date", original);
            FirebaseCrashlyticsHelper.recordException(e);
        }
        // The Calendar was created at the current time, so without this reset a failed parse would
        // return now instead of null.
        if (!success) {
            value = null;
        }
        return value;
    }

    /**
     * Tries the UTC ISO format first and hands any string it cannot parse to getDateAlsoISO, which
     * tries more formats.
     */
    public static Calendar getServerTimeISO(String original, Calendar current) {
        if (current != null) return current;
        if (TextUtils.isEmpty(original)) return null;
        boolean success = false;
        Calendar value = Calendar.getInstance();
        try {

            // WTF, but works
            String iso = original.replace("+00:00", ".000+0000");
            // The "+00:00" suffix is rewritten so the string fits DateTimeISOUTCFormat: a string
            // ending in "+00:00" now ends in ".000+0000". Strings with any other offset pass
            // unchanged and usually fall back to getDateAlsoISO.
            value.setTime(APIClient.DateTimeISOUTCFormat.parse(iso));
            success = true;
        } catch (ParseException e) {
            // current is always null by this point, so the fallback parses the original,
            // unrewritten string from scratch.
            return getDateAlsoISO(original, current);
        } catch (NumberFormatException e) {
        }
        // current is null here, so a NumberFormatException gives null rather than a partly set
        // Calendar.
        return success ? value : current;
    }

    /**
     * @param original Date string in server format
     * @param current  could be null
     */
    public static Calendar getDateAlsoISO(String original, Calendar current) {
        // Same caching rule as getDate: a non-null current is returned untouched, and an empty
        // string gives null.
        if (current != null) return current;
        if (TextUtils.isEmpty(original)) return null;
        boolean success = false;
        Calendar value = Calendar.getInstance();
        try {
            // Five SimpleDateFormat patterns are tried in order: two ISO variants, full date-time,
            // date only, and year only. Each catch moves on to the next, and success records
            // whether any matched.
            value.setTime(APIClient.DateTimeISOFormat.parse(original));
            success = true;
        } catch (ParseException e) {
            try {
                value.setTime(APIClient.DateTimeISOFormat2.parse(original));
                success = true;
            } catch (ParseException ex) {
                try {
                    value.setTime(APIClient.DateTimeFormat.parse(original));
                    success = true;
                } catch (ParseException e1) {
                    try {
                        value.setTime(APIClient.DateFormat.parse(original));
                        success = true;
                    } catch (ParseException parseException) {
                        try {
                            value.setTime(APIClient.YearFormat.parse(original));
                            success = true;
                        } catch (ParseException ignored) {
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
        }
        // On failure current is null, so the result is null. A NumberFormatException also lands
        // here with success false.
        return success ? value : current;
    }

    /**
     * @param original Time string in server format eg. 06:00:00
     */
    public static Calendar getTime(String original) {
        // Unlike the date helpers there is no cached value to pass, and an empty string gives null
        // without logging.
        if (TextUtils.isEmpty(original)) return null;
        Calendar value = Calendar.getInstance();
        try {
            // The long TimeFormat is tried first and TimeShortFormat only after a ParseException.
            // Either success returns at once with the parsed time set on the Calendar.
            value.setTime(APIClient.TimeFormat.parse(original));
            return value;
        } catch (ParseException e) {
            try {
                // When the short format also fails, the string is reported to Crashlytics under
                // the "time" key and the method falls through to return null.
                value.setTime(APIClient.TimeShortFormat.parse(original));
                return value;
            } catch (NumberFormatException | ParseException ex) {
                FirebaseCrashlytics.getInstance().setCustomKey("time", original);
                FirebaseCrashlyticsHelper.recordException(ex);
            }
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("time", original);
            FirebaseCrashlyticsHelper.recordException(e);
        }
        return null;
    }

    /**
     * A non-null last is returned without parsing. Otherwise the string is taken as an ISO 4217
     * code, for example "EUR", and an unknown code is logged and gives null.
     */
    public static Currency getCurrency(String original, Currency last) {
        if (last != null) {
            return last;
        } else {
            if (!TextUtils.isEmpty(original)) {
                try {
                    return Currency.getInstance(original);
                } catch (IllegalArgumentException e) {
                    Timber.e(e, "Initializing currency for %s", original);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Same caching rule as getCurrency: a text such as "3.5" gives 3.5f, and unparsable text is
     * logged and gives null.
     */
    public static Float getFloat(String original, Float last) {
        if (last != null) {
            return last;
        } else {
            if (!TextUtils.isEmpty(original)) {
                try {
                    return Float.parseFloat(original);
                } catch (NumberFormatException e) {
                    Timber.e(e, "Parsing float from %s", original);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Formats the event's earliest date as text for display, or returns null when the event or its
     * start date is missing.
     */
    public static String getEventStartDate(Event event) {
        if (event != null) {
            Calendar startDate = event.getMinDate();
            if (startDate != null) {
                // A null is_date_only counts as false, so the date-time format is used unless the
                // flag is explicitly true.
                if (event.is_date_only != null && event.is_date_only) {
                    return BaseApplication.DateFormat.format(startDate.getTime());
                } else {
                    return BaseApplication.DateTimeFormat.format(startDate.getTime());
                }
            }
        }
        return null;
    }

    /**
     * This event type has no date-only flag, so a start at exactly midnight is taken to mean a
     * date without a time.
     */
    public static String getEventStartDate(VenueNew.Event event) {
        if (event != null) {
            Calendar startDate = event.getMinDate();
            if (startDate != null) {
                // Midnight is checked in the Calendar's own zone, and milliseconds are ignored.
                // For example 00:00:00 gives the date format while 00:00:30 gives the date-time
                // format.
                if (startDate.get(Calendar.HOUR_OF_DAY) == 0 &&
                        startDate.get(Calendar.MINUTE) == 0 &&
                        startDate.get(Calendar.SECOND) == 0) {
                    return BaseApplication.DateFormat.format(startDate.getTime());
                } else {
                    return BaseApplication.DateTimeFormat.format(startDate.getTime());
                }
            }
        }
        return null;
    }

    /**
     * Uses the event's latest date, with the same date-only rule as the start date of the same
     * event type.
     */
    public static String getEventEndDate(Event event) {
        if (event != null) {
            Calendar endDate = event.getMaxDate();
            if (endDate != null) {
                if (event.is_date_only != null && event.is_date_only) {
                    return BaseApplication.DateFormat.format(endDate.getTime());
                } else {
                    return BaseApplication.DateTimeFormat.format(endDate.getTime());
                }
            }
        }
        return null;
    }

    /**
     * A non-empty last is returned as it is. Otherwise the code is turned into a country name in
     * the device's default language, for example "DE" gives "Germany" on an English device.
     */
    public String getCountryName(String original, String last) {
        if (!TextUtils.isEmpty(last)) {
            return last;
        } else {
            if (!TextUtils.isEmpty(original)) {
                try {
                    // An empty language with the region set to the code builds a Locale that only
                    // carries a country, which is all getDisplayCountry needs.
                    Locale locale = new Locale("", original);
                    return locale.getDisplayCountry();
                } catch (Throwable e) {
                    Timber.e(e);
                }
            }
        }
        // Reached on failure or empty input, so the caller gets back its own empty or null last
        // value.
        return last;
    }

    /**
     * Translates only when lastValue is empty and categoryId is set. Otherwise lastValue is
     * returned unchanged, even if it is empty.
     */
    public static String getCategoryTranslated(String categoryId,
                                               VariablesResponse variables, String lastValue) {

        if (TextUtils.isEmpty(lastValue) && !TextUtils.isEmpty(categoryId)) {
            // Without translation data the raw category id is shown rather than null.
            if (variables == null) {
                return categoryId;
            }
            if (TextUtils.isEmpty(lastValue)) {
                // fallback to global value
                lastValue = variables.categories.getTranslation(
                        categoryId, AppLanguage.getTwoLetter());
            }
            // A matching group overrides the category translation found just above. For example an
            // id present in both categories and groups resolves to the group's text.
            if (variables.groups.containsKey(categoryId)) {
                VariableGroup group = variables.groups.get(categoryId);
                if (group != null) {
                    return group.getTranslation(AppLanguage.getTwoLetter());
                }
            }
        }
        return lastValue;
    }

    /**
     * Returns null for an empty key, missing translation data, or a key that is not among the
     * music-style options. An empty language code falls back to the app language.
     */
    public static String getMusicStyleTranslated(VariablesResponse variables, String optionKey, String twoLetter) {
        if (TextUtils.isEmpty(optionKey)) return null;
        if (variables == null || variables.variables == null) {
            return null;
        }
        Variable variable = variables.variables.getVariable("variable_music_style");
        if (variable == null) {
            return null;
        }
        BaseVariable option = variable.getOption(optionKey);
        if (option == null) {
            return null;
        }
        if (TextUtils.isEmpty(twoLetter)) {
            // fallback
            twoLetter = AppLanguage.getTwoLetter();
        }
        return option.getTranslation(twoLetter);
    }

    /**
     * Builds the comma-separated text only when currentValue is empty and there are keys.
     * Otherwise the cached text is returned, so the translation runs at most once per cached
     * value.
     */
    public static String getMusicStylesTranslated(List<String> keys, String currentValue,
                                                  VariablesResponse translations, String twoLetter) {
        if (TextUtils.isEmpty(currentValue) && keys != null && !keys.isEmpty()) {
            ArrayList<String> translated = new ArrayList<>();
            if (TextUtils.isEmpty(twoLetter)) {
                // fallback
                twoLetter = AppLanguage.getTwoLetter();
            }
            for (String key : keys) {
                // better safe, than sorry
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // Results are added in key order, and a key that cannot be translated still adds a
                // null entry rather than being dropped.
                String badged = getMusicStyleTranslated(translations, key, twoLetter);
                // order matters
                translated.add(badged);
            }
            currentValue = Tools.join(", ", translated);
        }
        return currentValue;
    }

    /**
     * Appends translations of the given keys to result in the order the collection yields them,
     * skipping keys without an option.
     */
    public static void translateMusicStyles(VariablesResponse variables,
                                            String locale, Collection<String> styles, ArrayList<String> result) {
        // A non-empty result is taken as already filled, so callers must pass an empty list to get
        // any translation.
        if (!result.isEmpty()) {
            // already translated
            return;
        }
        if (styles == null || styles.isEmpty()) {
            return;
        }
        if (variables == null || variables.variables == null) {
            return;
        }
        // Unlike getMusicStyleTranslated there is no fallback to the app language: an empty locale
        // leaves result empty.
        if (TextUtils.isEmpty(locale)) {
            return;
        }
        Variable variable = variables.variables.getVariable("variable_music_style");
        if (variable != null) {
            for (String key : styles) {
                BaseVariable option = variable.getOption(key);
                if (option != null) {
                    result.add(option.getTranslation(locale));
                }
            }
        }
    }

    /**
     * Same guards and skipping as translateMusicStyles, but each entry keeps the original key next
     * to its translation.
     */
    public static void translateMusicStyles2(VariablesResponse variables,
                                             String locale, Collection<String> styles, ArrayList<Page.MusicStyle> result) {
        if (!result.isEmpty()) {
            // already translated
            return;
        }
        if (styles == null || styles.isEmpty()) {
            return;
        }
        if (variables == null || variables.variables == null) {
            return;
        }
        if (TextUtils.isEmpty(locale)) {
            return;
        }
        Variable variable = variables.variables.getVariable("variable_music_style");
        if (variable != null) {
            for (String key : styles) {
                BaseVariable option = variable.getOption(key);
                if (option != null) {
                    result.add(new Page.MusicStyle(key, option.getTranslation(locale)));
                }
            }
        }
    }

    /**
     * Always passes a fresh list, so the already-translated guard never stops it.
     */
    public static ArrayList<String> getMusicStylesTranslated(VariablesResponse variables,
                                                             String locale, Collection<String> styles) {
        ArrayList<String> translated = new ArrayList<>();
        translateMusicStyles(variables, locale, styles, translated);
        return translated;
    }

    public static ArrayList<String> getMusicStylesTranslatedCommon(VariablesResponse variables,
                                                                   String locale, Collection<String> styles, Set<String> filter) {
        // match filter
        ArrayList<String> intersection = getMusicStylesCommon(styles, filter);
        // getMusicStylesCommon returns null when styles or filter is null or empty, and
        // translateMusicStyles treats null as no styles, so the result is then an empty list.
        ArrayList<String> translated = new ArrayList<>();
        translateMusicStyles(variables, locale, intersection, translated);
        return translated;
    }

    public static ArrayList<Page.MusicStyle> getMusicStylesTranslatedCommon2(VariablesResponse variables,
                                                                             String locale, Collection<String> styles, Set<String> filter) {
        // match filter
        ArrayList<String> intersection = getMusicStylesCommon(styles, filter);
        ArrayList<Page.MusicStyle> translated = new ArrayList<>();
        translateMusicStyles2(variables, locale, intersection, translated);
        return translated;
    }

    /**
     * Translates only the styles outside the filter. For example styles [rock, jazz] with filter
     * {jazz} give just the translation of rock.
     */
    public static ArrayList<String> getMusicStylesTranslatedUncommon(VariablesResponse variables,
                                                                     String locale, Collection<String> styles, Set<String> filter) {
        // match filter
        ArrayList<String> intersection = getMusicStylesUncommon(styles, filter);
        ArrayList<String> translated = new ArrayList<>();
        translateMusicStyles(variables, locale, intersection, translated);
        return translated;
    }

    public static ArrayList<Page.MusicStyle> getMusicStylesTranslatedUncommon2(VariablesResponse variables,
                                                                               String locale, Collection<String> styles, Set<String> filter) {
        // match filter
        ArrayList<String> intersection = getMusicStylesUncommon(styles, filter);
        ArrayList<Page.MusicStyle> translated = new ArrayList<>();
        translateMusicStyles2(variables, locale, intersection, translated);
        return translated;
    }

    /**
     * Keeps the styles that are in the filter, in their original order. An empty or null filter
     * matches nothing, so the result is null, not the full list.
     */
    public static ArrayList<String> getMusicStylesCommon(Collection<String> styles, Set<String> filters) {
        ArrayList<String> common = null;
        // For example styles [rock, jazz] with filter {jazz} give [jazz], and an empty filter
        // gives null.
        if (filters != null && !filters.isEmpty()) {
            if (styles != null && !styles.isEmpty()) {
                common = new ArrayList<>();
                for (String style : styles) {
                    if (filters.contains(style)) {
                        // matches
                        common.add(style);
                    }
                }
            }
        }
        // may be null, but that is a good thing
        return common;
    }

    /**
     * Keeps the styles not in the filter. When the filter is null or empty every style counts as
     * uncommon and is copied. The result is null only when styles itself is null or empty.
     */
    public static ArrayList<String> getMusicStylesUncommon(Collection<String> styles, Set<String> filters) {
        ArrayList<String> common = null;
        if (styles != null && !styles.isEmpty()) {
            common = new ArrayList<>();
            if (filters != null && !filters.isEmpty()) {
                for (String style : styles) {
                    if (!filters.contains(style)) {
                        // uncommon
                        common.add(style);
                    }
                }
            } else {
                // there was no filters, so each option is uncommon
                common.addAll(styles);
            }
        }
        // may be null, but that is a good thing
        return common;
    }

    /**
     * Null and negative counts are treated as zero. A zero gives null when showZero is false, so
     * callers can hide the label, and every other number is formatted by Tools.numberToSI.
     */
    public static String getSI(Integer number, boolean showZero) {
        if (number == null || number < 0) {
            number = 0;
        }
        if (!showZero) {
            if (number == 0) {
                return null;
            }
        }
        return Tools.numberToSI(number, 0, null);
    }

    /**
     * Returns a new list in an order fixed by the seed, so the same seed and size always give the
     * same order. The source list is not changed.
     */
    public static <T> ArrayList<T> shuffleBySeed(final ArrayList<T> me, long seed) {
        final int size = me.size();
        if (size <= 0) {
            return new ArrayList<>();
        }
        // A seeded Random makes the order repeatable, because each call draws the same sequence of
        // numbers.
        Random random = new Random(seed);
        int[] shuffled = createShuffledList(size, random);
        final ArrayList<T> result = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            result.add(me.get(shuffled[i]));
        }
        return result;
    }

    /**
     * Builds a random permutation of 0..size-1 by inside-out Fisher–Yates: each new index i is
     * placed at a random slot j in 0..i, and whatever was at j moves to i.
     */
    private static int[] createShuffledList(int size, Random random) {
        int[] shuffled = new int[size];
        for (int i = 0; i < size; ++i) {
            // For example, with size 2: at i=0, j=0 gives [0]. At i=1, j=0 moves 0 to slot 1 and
            // puts 1 at slot 0, giving [1,0]. When j equals i, slot i first copies its own default
            // 0 and is then set to i.
            int random2 = random.nextInt(i + 1);
            shuffled[i] = shuffled[random2];
            shuffled[random2] = i;
        }
        return shuffled;
    }

    /**
     * Error codes the server places in the error maps, meant to be matched with hasFieldError
     * against message values, not field names.
     */
    public static final String ERROR_REGISTER_INPUT_INCOMPLETE1 = "error_validation_200";
    public static final String ERROR_REGISTER_INPUT_INCOMPLETE2 = "error_validation_201";
    public static final String ERROR_REGISTER_WRONG_EMAIL       = "error_validation_202";
    public static final String ERROR_REGISTER_EMAIL_EXISTS      = "error_validation_203";
    public static final String ERROR_REGISTER_WRONG_DATE_FORMAT = "error_validation_204";
    public static final String ERROR_REGISTER_INVALID_CAPTCHA   = "captcha_invalid";
    public static final String ERROR_AUTH_NOT_EXISTS            = "error_auth_100";
    public static final String ERROR_AUTH_NOT_ACTIVE            = "error_auth_101";
    public static final String ERROR_AUTH_WRONG_PASS            = "error_auth_102";
    public static final String ERROR_AUTH_WRONG_PASS_V2         = "incorrect_password";
    public static final String ERROR_AUTH_USER_NOT_FOUND        = "no_user_found";
    /**
     * Unlike the codes above this is human-readable message text, so it matches only if the server
     * sends exactly this wording.
     */
    public static final String ERROR_AUTH_EMAIL_INVALID         = "Enter a valid email address.";

    // ---facebook login failed--- --- ---
    public static final String ERROR_FACEBOOK_FIELD_REQUIRED              = "field_required";
    /**
     * The _KEY constants are field names used as map keys, and the others are codes in those
     * fields' lists, so they pair up as hasFieldError(ERROR_FACEBOOK_EMAIL_KEY,
     * ERROR_FACEBOOK_EMAIL_NOT_UNIQUE).
     */
    public static final String ERROR_FACEBOOK_FIELD_INVALID_CHOICE        = "invalid_choice";
    public static final String ERROR_FACEBOOK_FIELD_INVALID_VALUE         = "invalid_value";
    public static final String ERROR_FACEBOOK_EMAIL_NOT_UNIQUE            = "email_not_unique";
    public static final String ERROR_FACEBOOK_API_ERROR                   = "fb_api_error";
    public static final String ERROR_FACEBOOK_EMAIL_KEY                   = "email";
    public static final String ERROR_FACEBOOK_FIRST_NAME_KEY              = "first_name";
    public static final String ERROR_FACEBOOK_LAST_NAME_KEY               = "last_name";
    public static final String ERROR_FACEBOOK_BIRTHDAY_KEY                = "birth_date";
    public static final String ERROR_FACEBOOK_GENDER_KEY                  = "gender";
    public static final String ERROR_FACEBOOK_CITY_KEY                    = "city";
    public static final String ERROR_FACEBOOK_COUNTRY_KEY                 = "country";
}
