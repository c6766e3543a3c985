/*
 * Models one server-defined form field. It holds a type string, a loosely typed raw value and
 * pipe-separated extra settings, with helpers that coerce the value into integers, doubles,
 * booleans, dates, strings or key lists. Choice lists are built lazily by getEnumValues from the
 * type and from "in:" items in extra, and the selected-value and display methods match by key
 * against that cached list. UI code writes through the setValueUI overloads, which store forms the
 * getters can read back, such as ISO date text, key lists and parsed numbers. Validation messages
 * are kept separately in _error.
 */
package com.bravelin.api.data.form;

import android.text.InputType;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseContract;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasUuid;
import com.bravelin.tools.CSVReader;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import timber.log.Timber;

public class FormEntry extends BaseContract
implements HasUuid, Serializable {
	private static final String _true = "true";
	private static final String _false = "false";

	/**
	 * Wire values for type. isType compares them case-sensitively, while getInputType compares
	 * some of them through Tools.equalsIgnoreCase.
	 */
	public static class Types {
		public static final String Enum		= "enum";
		public static final String EnumOther = "enumOther";
		public static final String Values	= "values";
		public static final String String	= "string";
		public static final String Phone	= "phone";
		public static final String Country	= "country";
		public static final String Integer	= "integer";
		public static final String Double	= "double";
		public static final String Boolean	= "boolean";
		public static final String Date		= "date";
	}

	public String guid;
	public String name;
    public String translated_name;
	public String type;
	public String extra;
	/**
	 * May hold a String, Integer, Double, Boolean, ArrayList of keys or null, so read it through
	 * the getValue* helpers rather than casting.
	 */
	public Object value;
    public Boolean editable;
	public Boolean required;

	private String _error;

    /**
     * Filled on the first getEnumValues call and never rebuilt, so later changes to type or extra
     * are not reflected.
     */
    ArrayList<FormEntryEnumValue> _enum_values = null;

	@Override
	public String getUuid() {
		return guid;
	}

	/**
	 * Returns null for null, unsupported types or unparseable text. A Double is rounded, so 2.5
	 * gives 3, and "12" gives 12, while "1.5" fails to parse and gives null.
	 */
	private static Integer getValueInteger(Object value) {
		if(value == null) return null;

		if(value instanceof Integer) return (Integer)value;

		try {
			if (value instanceof String) return Integer.parseInt((String) value);
			if (value instanceof Double) return (int)Math.round((Double) value);
		} catch(Throwable e) {
			// don't report
		}

		return null;
	}

	private static Double getValueDouble(Object value) {
		if(value == null) return null;

		if(value instanceof Double) return (Double)value;

		try {
			if (value instanceof String) return Double.parseDouble((String) value);
			if (value instanceof Integer) return (double)(Integer)value;
		} catch(Throwable e) {
			Timber.e(e);
		}

		return null;
	}

	private static Boolean getValueBoolean(Object value) {
		if(value == null) return null;

		if(value instanceof Boolean) return (Boolean)value;

		try {
			if (value instanceof String) return Boolean.parseBoolean((String) value);
			// Any nonzero integer counts as true and zero as false.
			if (value instanceof Integer) return ((Integer) value == null) ? false : ((Integer) value != 0);
		} catch(Throwable e1) {
			try {
				if (value instanceof String) return Tools.equalsIgnoreCase(_true, (String) value);
			} catch(Throwable e) {
				Timber.e(e);
			}
		}

		return null;
	}

	private static Calendar getValueDate(Object value) {
		if(value == null) return null;
		if(value instanceof Calendar) return (Calendar)value;

		try {
			// Text parsing is delegated to BaseResponse.getDateAlsoISO; failures are logged and
			// yield null.
			if (value instanceof String) return BaseResponse.getDateAlsoISO((String) value, null);
		} catch(Throwable e) {
			Timber.e(e);
		}

		return null;
	}

	private static String getValueString(Object value) {
		if(value == null) return null;
		if(value instanceof String) return (String)value;
		if(value instanceof Integer) return String.valueOf((Integer)value);
		if(value instanceof Double) return String.valueOf((Double)value);
		if(value instanceof Boolean) return ((Boolean)value) ? _true : _false;
		// A key list is read as its first element; an empty list throws inside get and ends at
		// null.
		if(value instanceof ArrayList) {
			try {
				return (String) ((ArrayList) value).get(0);
			} catch (Throwable e) {
				// ignore
			}
			return null;
		}
		return null;
	}

	/**
	 * Normalises a value to a list of keys. A list is returned as the same instance. Text is split
	 * and, when enum_values is given, only entries equal to a known key are kept, in enum order.
	 * If nothing matches, the whole raw text becomes the only element, and empty text gives an
	 * empty list.
	 */
	private static ArrayList<String> getValuesArray(Object value, Collection<FormEntryEnumValue> enum_values) {
		if(value == null) return null;

		try {
			if (value instanceof ArrayList) {
				return (ArrayList<String>) value;
			}

			ArrayList<String> newValues = new ArrayList<>();
			String _value = getValueString(value);

			if(!TextUtils.isEmpty(_value)) {
				if (enum_values != null && !enum_values.isEmpty()) {
					ArrayList<String> newInValues = new ArrayList<>();
          String[] _values = null;

          try {
            // CSV parsing is tried first; if it throws or yields nothing, a plain comma split is
            // used instead.
            _values = new CSVReader().readLine(_value).getArray();
          } catch(Throwable ignored) {

          }

          if(_values == null || _values.length == 0)
            _values = TextUtils.split(_value, ",");

          for (String aValue : _values) {
            if(TextUtils.isEmpty(aValue)) continue;
            String trimmed = aValue.trim();
            if(!TextUtils.isEmpty(trimmed)) {
              newInValues.add(trimmed);
            }
          }

					// Example: value "b, a" with keys a, b and c gives [a, b]. A key repeated in
					// the value is added once per repeat, because the inner loop does not stop at
					// a match.
					for (FormEntryEnumValue enum_value : enum_values) {
						for (String newValue : newInValues)
							if (TextUtils.equals(enum_value.key, newValue)) {
								newValues.add(enum_value.key);
							}
					}
				}

				if (newValues.isEmpty()) {
					// no enum match, keep the raw value
					newValues.add(_value);
				}
			}

			return newValues;
		} catch(Throwable e) {
			Timber.e(e);
		}

		return null;
	}

	public ArrayList<String> getValuesArray() {
		// Only values-type fields are matched against the enum list; other types keep the raw text
		// as a single element.
		Collection<FormEntryEnumValue> enum_values = isMultiple() ? getEnumValues() : null;
		return getValuesArray(value, enum_values);
	}

	public String getValueString() {
		return getValueString(value);
	}

	public Integer getValueInteger() {
		return getValueInteger(value);
	}

	public Double getValueDouble() {
		return getValueDouble(value);
	}

	public Boolean getValueBoolean() {
		return getValueBoolean(value);
	}

	public Calendar getValueDate() {
		return getValueDate(value);
	}

	public <T> T getValueEnum(HashMap<String, T> enums) {
		String key = getValueString();
		if(TextUtils.isEmpty(key)) return null;

		return enums.get(key);
	}

	public void setError(String error) {
		_error = error;
	}

	public void setErrors(ArrayList<String> errors) {
		// An empty join result is stored as null, so hasError then reports false.
		_error = Tools.join(Tools.getNewLine(), errors);
		if(TextUtils.isEmpty(_error)) _error = null;
	}

	public String getError() {
		return _error;
	}

	public boolean hasError() {
		return !TextUtils.isEmpty(getError());
	}

	public String getName() {
        if(TextUtils.isEmpty(translated_name)) return name;
        return translated_name;
    }

	public CharSequence getTitle() {
		// Appends an asterisk marker for required fields, then trims the result.
		return Tools.join(" ", new String[]{getName(), isRequired() ? " *" : null}).trim();
	}

	/**
	 * Converts UI text to the stored form. Integer fields keep a parsed Integer or null, boolean
	 * fields a Boolean, and date fields an ISO string normalised through the Calendar overload.
	 * Any other type keeps the text itself.
	 */
	public void setValueUI(String _value) {
		if(isTypeInteger())
			value = getValueInteger(_value);
		else if(isTypeBoolean())
			value = getValueBoolean(_value);
		else if(isTypeDate()) {
			setValueUI(getValueDate(_value));
		} else
			value = _value;
	}

	public void setValueUI(FormEntryEnumValue enum_value) {
		// For boolean fields the key "true" or "false" goes through the String overload and is
		// parsed to a Boolean; other types store the key text.
		if(isTypeBoolean())
            setValueUI((enum_value == null) ? null : enum_value.key);
        else
            value = (enum_value == null) ? null : enum_value.key;
	}

	/**
	 * Always stores a list, which is empty when nothing is given. Null entries, empty keys and the
	 * special none and other keys are dropped.
	 */
	public void setValueUI(Collection<FormEntryEnumValue> enum_values) {
		ArrayList<String> newValues = new ArrayList<>();

		if(enum_values != null && !enum_values.isEmpty()) {
			for(FormEntryEnumValue enum_value: enum_values) {
				if (enum_value == null || TextUtils.isEmpty(enum_value.key) || FormEntryEnumValue.Special.contains(enum_value.key)) continue;
				newValues.add(enum_value.key);
			}
		}

		this.value = newValues;
	}

	public void setValueUI(Calendar date) {
		// Dates are stored as ISO text so that getValueDate can parse them back.
		this.value = (date == null) ? null : APIClient.DateTimeISOFormat.format(date.getTime());
	}

	/**
	 * The checks run in order. Choice types return TYPE_NULL, so no text input is offered, before
	 * any name rule is tried. The name substring rules then take the first match, so a name
	 * containing both "name" and "email" gets the person-name keyboard. Name rules apply only when
	 * name is non-empty; otherwise integer and numeric-string fields get number keyboards and
	 * everything else gets plain text.
	 */
	public int getInputType() {
		if(!TextUtils.isEmpty(name)) {
			if (Tools.equalsIgnoreCase(type, Types.Enum)) return InputType.TYPE_NULL;
			if (Tools.equalsIgnoreCase(type, Types.EnumOther)) return InputType.TYPE_NULL;
			if (Tools.equalsIgnoreCase(type, Types.Values)) return InputType.TYPE_NULL;
			if (Tools.containsIgnoreCase(name, "name")) return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			if (Tools.containsIgnoreCase(name, "city")) return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			if (Tools.containsIgnoreCase(name, "email")) return InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
            if (Tools.equalsIgnoreCase(type, Types.Phone) || Tools.containsIgnoreCase(name, "phone") || Tools.containsIgnoreCase(extra, "phone"))
                return InputType.TYPE_CLASS_PHONE;
		}

		if(isTypeInteger()) return InputType.TYPE_CLASS_NUMBER;
		if(isTypeDouble()) return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    return InputType.TYPE_CLASS_TEXT;
	}

	/**
	 * Builds the choice list once. Boolean fields get false, then true, with translated labels.
	 * Country fields list every ISO country code with its display name in the default locale,
	 * sorted by label. Other fields read each "in:" item of extra; for example "x|in:male,woman"
	 * yields the keys male and woman with their gender labels. Values-type fields use the trimmed
	 * raw text as the label instead of translating it.
	 */
	public Collection<FormEntryEnumValue> getEnumValues() {
		if(_enum_values == null) {
			_enum_values = new ArrayList<>();
			ArrayList<String> enum_values_indirect = getExtras();
			boolean multiple = isMultiple();

			if(isTypeBoolean()) {
				_enum_values.add(new FormEntryEnumValue(_false, translateEnumValue(_false), multiple));
				_enum_values.add(new FormEntryEnumValue(_true, translateEnumValue(_true), multiple));
			}

			if(isTypeCountry()) {
				try {
					String[] isoCountries = Locale.getISOCountries();
					for (String countryCode : isoCountries) {
						Locale locale = new Locale("", countryCode);
						_enum_values.add(new FormEntryEnumValue(countryCode, locale.getDisplayCountry()));
					}

          Collections.sort(_enum_values, new FormEntryEnumValue.TextComparator());
        } catch(Throwable e) {
					Timber.e(e);
				}
			} else {
				boolean isValues = isTypeValues();

				if (enum_values_indirect != null && !enum_values_indirect.isEmpty()) {
					for (String extra : enum_values_indirect) {
						if (TextUtils.isEmpty(extra)) continue;
						if (extra.startsWith("in:")) {
              String[] _values = null;

              try {
                _values = new CSVReader().readLine(extra.substring(3)).getArray();
              } catch(Throwable ignored) {

              }

              if(_values == null || _values.length == 0)
                _values = TextUtils.split(extra.substring(3), ",");

              for (String value : _values) {
                if(TextUtils.isEmpty(value)) continue;
								// Keys are trimmed, but translateEnumValue receives the untrimmed
								// text.
								_enum_values.add(new FormEntryEnumValue(value.trim(), (isValues) ? value.trim() : translateEnumValue(value), multiple));
							}
            }
          }
				}
			}
		}

		return _enum_values;
	}

	/**
	 * Matches the value exactly against enum keys. For enumOther fields an unmatched value becomes
	 * a synthetic other entry whose text is the typed value, or empty when the value is the other
	 * key itself. For other types an unmatched value returns null.
	 */
	public FormEntryEnumValue getSelectedEnumValue() {
		String _value = getValueString();
		if(TextUtils.isEmpty(_value)) return null;

		for (FormEntryEnumValue enum_value: getEnumValues()) {
			if (enum_value == null) continue;
			if (TextUtils.equals(enum_value.key, _value)) {
				return enum_value;
			}
		}

		if(isTypeEnumOther())
			return new FormEntryEnumValue(FormEntryEnumValue.KeyOther, TextUtils.equals(FormEntryEnumValue.KeyOther, _value) ? "" : _value, false, true);
		else
			return null; // value not found
	}

	/**
	 * The result follows enum order and holds each entry at most once; value keys with no enum
	 * entry are dropped. Returns null only when the value yields no keys.
	 */
	public ArrayList<FormEntryEnumValue> getSelectedEnumValues() {
		ArrayList<String> _values = getValuesArray();
		if(_values == null || _values.isEmpty()) return null;

		ArrayList<FormEntryEnumValue> selected_enum_values = new ArrayList<>();

		for (FormEntryEnumValue enum_value: getEnumValues()) {
			if (enum_value == null) continue;

			for (String value : _values) {
				if (TextUtils.equals(enum_value.key, value)) {
					selected_enum_values.add(enum_value);
					break;
				}
			}
		}

		return selected_enum_values;
	}

	/**
	 * Maps a few known keys to localised resource strings; any other value is passed to
	 * Tools.firstToUpper.
	 */
	private String translateEnumValue(String value) {
		if (Tools.equalsIgnoreCase(value, "male"))
				return BaseApplication.getAppContext().getString(R.string.gender_male_singular);
		if (Tools.equalsIgnoreCase(value, "woman"))
			return BaseApplication.getAppContext().getString(R.string.gender_female_singular);
		if (Tools.equalsIgnoreCase(value, "nonbinary"))
			return BaseApplication.getAppContext().getString(R.string.gender_non_binary_singular);
		if (Tools.equalsIgnoreCase(value, _false))
			return BaseApplication.getAppContext().getString(R.string.no);
		if (Tools.equalsIgnoreCase(value, _true))
			return BaseApplication.getAppContext().getString(R.string.yes);

		return Tools.firstToUpper(value);
	}

	private ArrayList<String> getExtras() {
		ArrayList<String> _extra = new ArrayList<>();
		if(TextUtils.isEmpty(extra)) return _extra;

		// Extra is a pipe-separated list of settings, so "a|in:x,y" gives ["a", "in:x,y"].
		String[] items = extra.split("\\|");
		_extra.addAll(Arrays.asList(items));

		return _extra;
	}

	/**
	 * Falls through in order. Choice types show the matched label, and values types show their
	 * labels joined by commas. Dates show PlaneDateFormat text or empty, age fields hide zero, and
	 * integers are reformatted, so text "07" shows as "7". Everything else, including an unmatched
	 * choice or values field, ends at the raw string form.
	 */
	public String getValueDisplay() {
		if(isTypeEnum() || isTypeEnumOther() || isTypeBoolean() || isTypeCountry()) {
			FormEntryEnumValue enum_value = getSelectedEnumValue();
			if(enum_value != null)
				return enum_value.text;
		}

		if(isTypeValues()) {
			ArrayList<FormEntryEnumValue> enum_values = getSelectedEnumValues();
			if(enum_values != null && !enum_values.isEmpty()) {
				ArrayList<String> texts = new ArrayList<>();

				for (FormEntryEnumValue enum_value : enum_values) {
					if (enum_value == null) continue;
					texts.add(enum_value.text);
				}

				return Tools.join(", ", texts);
			}
		}

		if(isTypeDate()) {
			Calendar date = getValueDate();
			return (date == null) ? "" : BaseApplication.PlaneDateFormat.format(date.getTime());
		}

		if(isTypeAgeish() && (getValueInteger() != null && getValueInteger() == 0)) {
			return "";
		}

		if(isTypeInteger()) return getValueString(getValueInteger());
		return getValueString();
	}

	public boolean isRequired() {
		return (required != null && required == true);
	}

	public boolean isMultiple() {
		return isTypeValues();
	}

	public boolean hasOther() {
		return isTypeEnumOther();
	}

	/**
	 * True for enumOther fields whose non-empty value matches an entry flagged other, or matches
	 * no entry at all.
	 */
	public boolean isSelectedEnumValueOther() {
		if(!hasOther()) return false;

		if(TextUtils.isEmpty(getValueString())) {
			// empty value
			return false;
		}

		FormEntryEnumValue enum_value = getSelectedEnumValue();
		return enum_value == null || enum_value.other;
	}

	public boolean isReadOnly() {
		return editable != null && editable == false;
	}

	public boolean isType(String __type) {
		return TextUtils.equals(__type, this.type);
	}

	public boolean isTypeEnum() {
		return isType(Types.Enum);
	}

	public boolean isTypeEnumOther() {
		return isType(Types.EnumOther);
	}

	public boolean isTypeValues() {
		return isType(Types.Values);
	}

	/**
	 * Phone fields also count as string fields.
	 */
	public boolean isTypeString() {
		return isType(Types.String) || isType(Types.Phone);
	}

	public boolean isTypePhone() {
		return isType(Types.Phone);
	}

	public boolean isTypeInteger() {
		return isType(Types.Integer);
	}

	/**
	 * Decimal fields are string-typed fields whose extra mentions "numeric"; there is no separate
	 * type value for them.
	 */
	public boolean isTypeDouble() {
		return isType(Types.String) && Tools.containsIgnoreCase(extra, "numeric");
	}

	public boolean isTypeBoolean() {
		return isType(Types.Boolean);
	}

	public boolean isTypeDate() {
		return isType(Types.Date);
	}

	public boolean isTypeCountry() {
		return isType(Types.Country);
	}

	/**
	 * Integer fields named "age" or "leeftijd"; getValueDisplay shows their zero value as empty.
	 */
	public boolean isTypeAgeish() {
		return isTypeInteger() && (Tools.equalsIgnoreCase(name, "age") || Tools.equalsIgnoreCase(name, "leeftijd"));
	}

	/**
	 * True for the phone type, or for string fields whose extra mentions "phone".
	 */
	public boolean isPhoneish() {
    return isTypePhone() || (isTypeString() && Tools.containsIgnoreCase(extra, "phone"));
  }
}
