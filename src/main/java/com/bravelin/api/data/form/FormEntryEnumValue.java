/*
 * Holds one selectable choice of a form field: the stored key, the label shown, and flags for
 * multi-select and free-text other entries. Equality and hashing use only the key, so sets and
 * lookups treat entries with equal keys as the same choice regardless of label.
 */
package com.bravelin.api.data.form;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class FormEntryEnumValue
implements Serializable {

	public String key;
	public String text;
	public boolean multiple;
	public boolean other;

  /**
   * Reserved keys for the none and other choices. FormEntry drops them when it stores a
   * multi-select list.
   */
  static public final String KeyNone = "__none__";
	static public final String KeyOther = "__other__";
	static public final HashSet<String> Special = new HashSet<>(Arrays.asList(KeyNone, KeyOther));

	public FormEntryEnumValue(String key, String text) {
		this(key, text, false, false);
	}

	public FormEntryEnumValue(String key, String text, boolean multiple) {
		this(key, text, multiple, false);
	}

	public FormEntryEnumValue(String key, String text, boolean multiple, boolean other) {
		this.key = key;
		this.text = text;
		this.multiple = multiple;
		this.other = other;
	}

  @Override
  public int hashCode() {
    // Hashing needs a non-null key, whereas equals treats two null keys as equal.
    return this.key.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return o != null && (o instanceof FormEntryEnumValue) && TextUtils.equals(key, ((FormEntryEnumValue) o).key);
  }

  /**
   * Orders entries by label using case-sensitive String.compareTo. Null or empty labels count as
   * empty text and so sort first.
   */
  public static class TextComparator implements Comparator<FormEntryEnumValue> {
    @Override
    public int compare(FormEntryEnumValue c1, FormEntryEnumValue c2) {
      String t1 = TextUtils.isEmpty(c1.text) ? "" : c1.text;
      String t2 = TextUtils.isEmpty(c2.text) ? "" : c2.text;
      return t1.compareTo(t2);
    }
  }
}
