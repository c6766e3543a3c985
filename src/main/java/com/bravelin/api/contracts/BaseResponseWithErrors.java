/*
 * Holds a server response's error lists and answers queries about them. It also offers static
 * helpers that parse or translate raw response values. The has, get and clear overrides read three
 * error collections. The errors list and fields_errors feed hasAnyError and getAllErrors, while
 * non_field_errors is queried on its own. getDate, getCurrency and getFloat share one pattern: the
 * caller passes the value it already parsed, which is returned untouched if set, so the raw string
 * is parsed only while the result is still null. The music style helpers look up ids in the
 * "variable_music_style" variable of a VariablesResponse and translate them into the app's
 * language or a given one.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.data.BaseVariable;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Variable;
import com.bravelin.api.data.VenueNew;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Tools;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class BaseResponseWithErrors extends BaseResponse {
    /**
     * Registration validation codes, as strings that can be passed to hasErrors(String) or the
     * hasFieldError overloads.
     */
    public static final String ERROR_REGISTER_INPUT_INCOMPLETE1 = "error_validation_200";
    public static final String ERROR_REGISTER_INPUT_INCOMPLETE2 = "error_validation_201";
    public static final String ERROR_REGISTER_WRONG_EMAIL = "error_validation_202";
    public static final String ERROR_REGISTER_EMAIL_EXISTS = "error_validation_203";
    public static final String ERROR_REGISTER_WRONG_DATE_FORMAT = "error_validation_204";

    /**
     * Login error codes follow the same numbered style, while the Facebook codes below are short
     * names.
     */
    public static final String ERROR_AUTH_NOT_EXISTS = "error_auth_100";
    public static final String ERROR_AUTH_NOT_ACTIVE = "error_auth_101";
    public static final String ERROR_AUTH_WRONG_PASS = "error_auth_102";
    public static final String ERROR_FACEBOOK_EMAIL_NOT_UNIQUE = "email_not_unique";
    public static final String ERROR_FACEBOOK_API_ERROR = "fb_api_error";
    public static final String ERROR_FACEBOOK_FIELD_REQUIRED = "field_required";
    public static final String ERROR_FACEBOOK_FIELD_INVALID_VALUE = "invalid_value";
    public static final String ERROR_FACEBOOK_FIELD_INVALID_CHOICE = "invalid_choice";

    /**
     * Field names of Facebook sign-up data. They match keys of fields_errors, so they can be
     * passed as the fieldName of hasFieldError(String, String).
     */
    public static final String ERROR_FACEBOOK_COUNTRY_KEY = "country";
    public static final String ERROR_FACEBOOK_CITY_KEY = "city";
    public static final String ERROR_FACEBOOK_EMAIL_KEY = "email";
    public static final String ERROR_FACEBOOK_FIRST_NAME_KEY = "first_name";
    public static final String ERROR_FACEBOOK_LAST_NAME_KEY = "last_name";
    public static final String ERROR_FACEBOOK_GENDER_KEY = "gender";

    /*
    {
	    "errors": [],
	    "non_field_errors": [],
	    "fields_errors": {
	        "field1": [
		        "error message1",
		        "error message2"
		    ]
		}
	}
     */
    public ArrayList<String> errors = new ArrayList<>();

    /**
     * Errors about the request as a whole rather than one field. They are left out of hasAnyError
     * and getAllErrors and are read only through the NonFieldError methods.
     */
    public ArrayList<String> non_field_errors = new ArrayList<>();

    /**
     * Maps each field name to its list of messages, as in the JSON sample above.
     */
    public HashMap<String, ArrayList<String>> fields_errors = new HashMap<>();

    @Override
    public boolean hasErrors() {
        // Null counts as no errors, so a response whose JSON sets errors to null behaves like one
        // with an empty list.
        return errors != null && !errors.isEmpty();
    }

    @Override
    public boolean hasNonFieldError() {
        return non_field_errors != null && !non_field_errors.isEmpty();
    }

    @Override
    public boolean hasErrors(String error) {
        // Exact, case-sensitive match against each entry of errors.
        return hasErrors() && errors.contains(error);
    }

    @Override
    public boolean hasNonFieldError(String error) {
        if (!hasNonFieldError()) return false;

        for (String someNonFieldError : non_field_errors) {
            // TextUtils.equals also treats two nulls as equal, so a null entry matches a null
            // query.
            if (TextUtils.equals(someNonFieldError, error))
                return true;
        }

        return false;
    }

    @Override
    public void clearNonFieldErrors() {
        if (non_field_errors != null) {
            non_field_errors.clear();
        }
    }

    @Override
    public String getErrors() {
        String ret = null;

        // Returns null, not an empty string, when there are no errors. Entries are joined with a
        // comma and a space, for example ["a", "b"] gives "a, b".
        if (hasErrors())
            ret = Tools.join(", ", errors.toArray(new String[0]));

        return ret;
    }

    @Override
    public String getNonFieldError() {
        String ret = null;

        if (hasNonFieldError())
            ret = Tools.join(", ", non_field_errors.toArray(new String[0]));

        return ret;
    }

    @Override
    public boolean hasAnyError() {
        // Non-field errors are not counted here.
        return hasErrors() || hasFieldError();
    }

    @Override
    public boolean hasFieldError() {
        return fields_errors != null && !fields_errors.isEmpty();
    }

    @Override
    public boolean hasFieldError(String fieldError) {
        // An empty or null query never matches.
        if (TextUtils.isEmpty(fieldError)) return false;

        // Looks for the error under any field name
        for (Map.Entry<String, ArrayList<String>> fieldError2 : fields_errors.entrySet()) {
            ArrayList<String> values = fieldError2.getValue();

            // A match in any one field's list is enough, and the field it belongs to is not
            // reported.
            if (values.contains(fieldError)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike the one-argument overload, only the list stored under fieldName is searched. For
     * example, ("email", "field_required") is false if that code is listed only under "city".
     */
    public boolean hasFieldError(String fieldName, String fieldError) {
        if(TextUtils.isEmpty(fieldName)) return false;
        if(TextUtils.isEmpty(fieldError)) return false;

        if(hasFieldError()) {
            for (Map.Entry<String, ArrayList<String>> fieldError2 : fields_errors.entrySet()) {
                String key = fieldError2.getKey();
                ArrayList<String> values = fieldError2.getValue();

                // Keys are compared exactly, so field names must match the server's spelling and
                // case.
                if(!TextUtils.equals(key, fieldName)) continue;

                for (String fieldError3 : values) {
                    if(TextUtils.equals(fieldError3, fieldError))
                        return true;
                }
            }
        }

        return false;
    }

    @Override
    public void clearFieldErrors() {
        if (fields_errors != null) {
            fields_errors.clear();
        }
    }

    @Override
    public String getAllErrors() {
        // Collects the errors list first, then each field's messages in map iteration order, which
        // a HashMap does not fix. Non-field errors are left out.
        ArrayList<String> allErrors = new ArrayList<>();

        if (hasErrors()) allErrors.addAll(errors);

        if (hasFieldError()) {
            for (Map.Entry<String, ArrayList<String>> fieldError : fields_errors.entrySet()) {
                allErrors.addAll(fieldError.getValue());
            }
        }

        return Tools.join(", ", allErrors);
    }

    public static Calendar getDate(String dateString, Calendar date) {
        // A value already parsed is returned as is, so repeated calls do no work once the caller
        // keeps the result.
        if (date != null) return date;
        // Empty or null input returns the passed date, which is null at this point.
        if (TextUtils.isEmpty(dateString)) return date;

        date = Calendar.getInstance();

        try {
            try {
                // Formats are tried from most to least precise: full date-time, then date only,
                // then year only. The first one that parses wins, and a string that none of them
                // accept gives null.
                date.setTime(APIClient.DateTimeFormat.parse(dateString));
            } catch (ParseException ex1) {
                try {
                    date.setTime(APIClient.DateFormat.parse(dateString));
                } catch (ParseException ex2) {
                    try {
                        date.setTime(APIClient.YearFormat.parse(dateString));
                    } catch (ParseException ex3) {
                        date = null;
                    }
                }
            }
        } catch (NumberFormatException ex4) {
            // A NumberFormatException from any of the three parses is recorded in Crashlytics with
            // the raw string under the key "date", and the result is null.
            date = null;

            FirebaseCrashlytics.getInstance().setCustomKey("date", dateString);
            FirebaseCrashlyticsHelper.recordException(ex4);
        }

        return date;
    }

    public static Currency getCurrency(String currencyName, Currency currency) {
        // Same caching rule as getDate: a non-null currency is returned unchanged.
        if (currency != null) return currency;
        if (TextUtils.isEmpty(currencyName)) return currency;

        try {
            // Currency.getInstance expects an ISO 4217 code such as "EUR". An unknown code throws
            // IllegalArgumentException, which is logged and turned into null, so the next call
            // parses again.
            currency = Currency.getInstance(currencyName);
        } catch (IllegalStateException | IllegalArgumentException e) {
            Timber.e(e, "Initializing currency for %s", currencyName);
            currency = null;
        }

        return currency;
    }

    public static Float getFloat(String floatString, Float numberFloat) {
        if (numberFloat != null) return numberFloat;
        if (TextUtils.isEmpty(floatString)) return numberFloat;

        try {
            // A failed parse is logged and gives null. For example, "3.5" gives 3.5f while "abc"
            // gives null.
            numberFloat = Float.parseFloat(floatString);
        } catch (NumberFormatException e) {
            Timber.e(e, "Parsing float from " + floatString);
            numberFloat = null;
        }

        return numberFloat;
    }

    /**
     * Formats the earliest event date, without time for date-only events.
     *
     * @return String representation of event start date
     */
    public static String getEventStartDate(Event event) {
        String ret = null;

        if (event != null) {
            Calendar calendar = event.getMinDate();

            if (calendar != null) {
                // A null is_date_only flag counts as false, so the time is shown.
                if (event.is_date_only != null && event.is_date_only) {
                    ret = BaseApplication.DateFormat.format(calendar.getTime());
                } else {
                    ret = BaseApplication.DateTimeFormat.format(calendar.getTime());
                }
            }
        }

        return ret;
    }

    /**
     * VenueNew.Event is read without a date-only flag, so the time of day decides. A start at
     * exactly 00:00:00 is shown as a date alone, and any other time is shown with its time.
     */
    public static String getEventStartDate(VenueNew.Event event) {
        String ret = null;

        if (event != null) {
            Calendar calendar = event.getMinDate();

            if (calendar != null) {
                // Milliseconds are not checked, so 00:00:00.500 still counts as date only.
                if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0) {
                    ret = BaseApplication.DateFormat.format(calendar.getTime());
                } else {
                    ret = BaseApplication.DateTimeFormat.format(calendar.getTime());
                }
            }
        }

        return ret;
    }

    /**
     * Works like getEventStartDate(Event) but formats the latest date from getMaxDate.
     */
    public static String getEventEndDate(Event event) {
        String ret = null;

        if (event != null) {
            Calendar calendar = event.getMaxDate();

            if (calendar != null) {
                if (event.is_date_only != null && event.is_date_only) {
                    ret = BaseApplication.DateFormat.format(calendar.getTime());
                } else {
                    ret = BaseApplication.DateTimeFormat.format(calendar.getTime());
                }
            }
        }

        return ret;
    }

    /**
     * Returns category unchanged when it is already set. With an empty id it returns that empty
     * category, and without a response it falls back to the raw id.
     */
    public static String getCategoryTranslated(String categoryId, VariablesResponse response, String category) {
        if (!TextUtils.isEmpty(category)) return category;
        if (TextUtils.isEmpty(categoryId)) return category;
        if (response == null) return categoryId;

        // The category table gives the base translation in the app's two-letter language.
        if (TextUtils.isEmpty(category))
            category = response.categories.getTranslation(categoryId, AppLanguage.getTwoLetter());

        // Group translations take precedence over category translations
        if (response.groups.containsKey(categoryId)) {
            category = response.groups.get(categoryId).getTranslation(AppLanguage.getTwoLetter());
        }

        return category;
    }

    /**
     * @param musicStyle language of the translation, the app language if empty
     * @return Null if the music style can't be found, otherwise its translation.
     */
    public static String getMusicStyleTranslated(VariablesResponse response, String musicStyleId, String musicStyle) {
        // Each missing piece gives null: the id, the response, its variables, the music style
        // variable or the option.
        if (TextUtils.isEmpty(musicStyleId)) return null;
        if (response == null || response.variables == null) return null;

        Variable musicStyles = response.variables.getVariable("variable_music_style");
        if (musicStyles == null) return null;

        BaseVariable option = musicStyles.getOption(musicStyleId);
        if (option == null) return null;

        // After the language fallback, the same parameter is reused to hold the translation
        // returned by the option.
        if (TextUtils.isEmpty(musicStyle)) musicStyle = AppLanguage.getTwoLetter();
        musicStyle = option.getTranslation(musicStyle);

        return musicStyle;
    }

    /**
     * Joins the translated music styles, unless musicStyles is already set.
     */
    public static String getMusicStylesTranslated(ArrayList<String> musicStylesList, String musicStyles, VariablesResponse response, String language) {
        if(!TextUtils.isEmpty(musicStyles)) return musicStyles;
        if (musicStylesList == null || musicStylesList.isEmpty()) return musicStyles;

        // An empty language falls back to the app language before any id is looked up.
        if(TextUtils.isEmpty(language)) language = AppLanguage.getTwoLetter();

        ArrayList<String> stylesResult = new ArrayList<>();

        for (String style : musicStylesList) {
            // Empty ids are skipped, but an unknown id still adds the null that
            // getMusicStyleTranslated returns.
            if (TextUtils.isEmpty(style)) continue;

            stylesResult.add(getMusicStyleTranslated(response, style, language));
        }

        musicStyles = Tools.join(", ", stylesResult);

        return musicStyles;
    }

    /**
     * Fills translatedStyles in place, and only while it is empty, so a list filled earlier is
     * left as it is; translatedStyles itself must not be null. Unlike the String variant, an empty
     * language ends the call instead of falling back to the app language, and unknown ids are
     * skipped rather than added.
     */
    public static void translateMusicStyles(VariablesResponse response, String language, Collection<String> musicStyles, ArrayList<String> translatedStyles) {
        if (!translatedStyles.isEmpty()) return;
        if (musicStyles == null || musicStyles.isEmpty()) return;
        if (response == null) return;
        if (response.variables == null) return;
        if (TextUtils.isEmpty(language)) return;

        Variable musicStylesVariable = response.variables.getVariable("variable_music_style");

        if (musicStylesVariable == null) return;

        BaseVariable option;

        for (String musicStyle : musicStyles) {
            option = musicStylesVariable.getOption(musicStyle);

            if (option == null) continue;

            translatedStyles.add(option.getTranslation(language));
        }
    }

    /**
     * Returns a new list on each call, which is empty when any input is missing.
     */
    public static ArrayList<String> getMusicStylesTranslated(VariablesResponse response, String language, Collection<String> musicStyles) {
        ArrayList<String> translatedStyles = new ArrayList<>();

        translateMusicStyles(response, language, musicStyles, translatedStyles);

        return translatedStyles;
    }

    /**
     * Translates only the ids present in both collections. When either one is null or empty, the
     * common list is null, which translateMusicStyles treats as nothing to do, so the result is an
     * empty list.
     */
    public static ArrayList<String> getMusicStylesTranslatedCommon(VariablesResponse response, String language, Collection<String> musicStyles, Collection<String> musicStyles2) {
        ArrayList<String> musicStylesCommon = getMusicStylesCommon(musicStyles, musicStyles2);

        ArrayList<String> translatedStyles = new ArrayList<>();

        translateMusicStyles(response, language, musicStylesCommon, translatedStyles);

        return translatedStyles;
    }

    /**
     * Translates the ids of musicStyles that musicStyles2 lacks. When musicStyles2 is null or
     * empty, every id of musicStyles is translated.
     */
    public static ArrayList<String> getMusicStylesTranslatedUncommon(VariablesResponse response, String language, Collection<String> musicStyles, Collection<String> musicStyles2) {
        ArrayList<String> musicStylesUncommon = getMusicStylesUncommon(musicStyles, musicStyles2);

        ArrayList<String> translatedStyles = new ArrayList<>();

        translateMusicStyles(response, language, musicStylesUncommon, translatedStyles);

        return translatedStyles;
    }

    /**
     * Common style is in A and B, same goes for uncommon styles.
     * For example:
     * A = "group1+group2", B = "group2+group3"
     * Result: {"group2"}
     */
    public static ArrayList<String> getMusicStylesCommon(Collection<String> musicStyles1, Collection<String> musicStyles2) {
        // Returns null, not an empty list, when either collection is null or empty.
        if (musicStyles2 == null || musicStyles2.isEmpty()) return null;
        if (musicStyles1 == null || musicStyles1.isEmpty()) return null;

        ArrayList<String> commonStyles = new ArrayList<>();

        // The outer loop runs over musicStyles2, so the result follows that order. The break adds
        // each of its entries at most once even if musicStyles1 repeats it, while repeats within
        // musicStyles2 are each added.
        for (String styleA : musicStyles2) {
            for (String styleB : musicStyles1) {
                if (!TextUtils.equals(styleA, styleB)) continue;

                commonStyles.add(styleA);

                break;
            }
        }

        return commonStyles;
    }

    /**
     * A = "group1+group2", B = "group2+group3"
     * Result: {"group1"}
     */
    public static ArrayList<String> getMusicStylesUncommon(Collection<String> musicStylesA, Collection<String> musicStylesB) {
        // Returns null when A is null or empty; when B is null or empty, every entry of A is
        // returned.
        if (musicStylesA == null || musicStylesA.isEmpty()) return null;

        ArrayList<String> uncommonStyles = new ArrayList<>();
        boolean containsStyle;

        for (String a : musicStylesA) {
            containsStyle = false;

            if (musicStylesB == null || musicStylesB.isEmpty()) {
                uncommonStyles.add(a);
                continue;
            }

            // A linear scan for each entry, so the cost is the product of the two sizes.
            // Duplicates in A that are missing from B are each kept.
            for (String b : musicStylesB) {
                if (TextUtils.equals(b, a)) {
                    containsStyle = true;

                    break;
                }
            }

            if (!containsStyle) {
                uncommonStyles.add(a);
            }
        }

        return uncommonStyles;
    }
}
