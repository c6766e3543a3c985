package com.bravelin.db.realm.changes;

import com.bravelin.api.data.HasId;

import io.realm.RealmModel;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.Serializable;
import java.util.Date;

/**
 * Stored copy of one changelog record. The group_* fields repeat the settings of its changelog
 * group on every record, so a whole group can be found or deleted by group_id.
 */
@RealmClass
@SuppressWarnings("unused")
public class ChangeRealm implements Serializable, HasId, RealmModel {

  /**
   * Primary key; copyToRealmOrUpdate replaces a stored record with the same id.
   */
  @PrimaryKey
  public int id;

  /**
   * Changelog record order
   */
  @Index
  public int order;

  /**
   * Inclusive version bounds; conversion always stores the smaller source version here and the
   * larger in group_max_version.
   */
  @Index
  public int group_min_version;

  @Index
  public int group_max_version;

  /**
   * Changelog mark
   */
  @Index
  public int group_id;

  /**
   * Update required, such groups are sorted first
   */
  @Index
  public boolean group_update_required;

  /**
   * Changelog publication date
   */
  @Index
  public Date group_updated;

  /**
   * Changelog tags list
   */
  public String group_tags;

  /**
   * Changelog visible from date
   */
  public Date group_from;

  /**
   * Changelog to visible date
   */
  public Date group_to;

  /**
   * Shown only to logged in users
   */
  public boolean group_login_required;

  public boolean group_new_install;

  public String group_screens;

  /**
   * Title of record
   */
  public String title;

  /**
   * Text of changelog
   */
  public String text;

  /**
   * Image of screen
   */
  public String image;

  /**
   * Video
   */
  public String movie;

  /**
   * Item language, lower case, defaults to "en"
   */
  @Index
  public String lang;

  public ChangeRealm() {}

  @Override
  public int getId() {
    return id;
  }
}
