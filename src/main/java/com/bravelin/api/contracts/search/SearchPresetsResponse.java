/*
 * Carries the preset lists a search screen offers: highlighted music styles, filter presets, tags
 * and date ranges. The two finders scan a list linearly and return the first non-null entry that
 * matches exactly, or null when nothing matches.
 */
package com.bravelin.api.contracts.search;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchPresetsResponse extends BaseResponse implements Serializable {

  public ArrayList<String> highlighted_music_styles = new ArrayList<>();
  public ArrayList<SearchFilter> filter_presets = new ArrayList<>();
  public ArrayList<SearchTag> tags = new ArrayList<>();
  public ArrayList<SearchDateRange> date_presets = new ArrayList<>();

  /**
   * Matches both ends by exact string. TextUtils.equals treats two nulls as equal, so a preset
   * with null ends matches a filter that has no dates.
   */
  public SearchDateRange findDatePreset(String from, String to) {
    if (date_presets == null) return null;
    if (date_presets.isEmpty()) return null;

    for (SearchDateRange preset : date_presets) {
      if (preset == null) continue;
      if (!TextUtils.equals(preset.date_from, from)) continue;
      if (!TextUtils.equals(preset.date_to, to)) continue;
      return preset;
    }
    return null;
  }

  /**
   * An empty key returns null at once instead of matching a tag whose key is empty.
   */
  public SearchTag findTag(String key) {
    if (TextUtils.isEmpty(key)) return null;
    if (tags == null) return null;
    if (tags.isEmpty()) return null;

    for (SearchTag tag : tags) {
      if (tag == null) continue;
      if (!TextUtils.equals(tag.key, key)) continue;
      return tag;
    }
    return null;
  }
}
