/*
 * Realm model for a page record keyed by uuid, holding a name, a stored photo string, a type, a
 * placeholder flag and two long values, read and updated. An in-memory profile_photo, not saved by
 * Realm, drives getPhotoUrl and isPlaceholder, while toPage builds an API Page from the stored
 * photo string instead. The type predicates compare the stored type string.
 */
package com.bravelin.db.realm.community;

import android.text.TextUtils;

import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.community.Page;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_bravelin_db_realm_community_PageRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

@RealmClass
public class PageRealm implements Serializable, HasUuid, RealmModel,
	com_bravelin_db_realm_community_PageRealmRealmProxyInterface {

	@PrimaryKey public String uuid;
	/**
	 * Stored flag; isPlaceholder below does not read it but derives its answer from profile_photo.
	 */
	public boolean is_placeholder;
	public String name;
	public String photo;
	public String type;
	public long read;
	public long updated;

	/**
	 * Not persisted, so it is null on an instance loaded from Realm until code assigns it.
	 */
	@Ignore public Photo profile_photo;


// # CONSTRUCTOR

	public PageRealm() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

// # INTERFACE

	@Override public String getUuid() {
		return realmGet$uuid();
	}

	private boolean isType(final String type) {
		return TextUtils.equals(type, realmGet$type());
	}

	public boolean isArtist() {
		return isType("artist");
	}

	public boolean isVenue() {
		return isType("venue");
	}

	public boolean isEvent() {
		return isType("event");
	}

	public boolean isConcept() {
		return isType("concept");
	}

	public boolean isMusicStyle() {
		return isType("category");
	}

	public boolean isUser() {
		return isType("user");
	}

	public String getPhotoUrl() {
		return profile_photo == null ? null : profile_photo.getThumbnail();
	}

	public boolean isPlaceholder() {
		// True if there is no photo, its id is 0 or negative, or its thumbnail is empty; a photo
		// with id 5 and thumbnail "" still counts as a placeholder.
		return profile_photo == null ||
			profile_photo.getId() <= 0 ||
			TextUtils.isEmpty(getPhotoUrl());
	}

	public Page toPage() {
		final Page page = new Page();
		// Unlike PageFollowedRealm, no source_id is copied, and the thumbnail comes from the
		// stored photo column, not from profile_photo.
		page.uuid = getUuid();
		page.name = realmGet$name();
		page.type = realmGet$type();
		page.profile_photo = new Photo();
		page.profile_photo.thumbnail = realmGet$photo();
		return page;
	}

	public boolean isDeleted() {
		// Any Throwable while reading the uuid, as from a deleted row or a closed Realm, means
		// deleted.
		try {
			getUuid();
			return false;

		} catch (Throwable ignored) {
			return true;
		}
	}

// # REALM ACCESSORS

	@Override public boolean realmGet$is_placeholder() {
		// Plain field access for unmanaged instances; Realm's generated proxy overrides these
		// accessors to use the stored row.
		return is_placeholder;
	}

	@Override public String realmGet$name() {
		return name;
	}

	@Override public String realmGet$photo() {
		return photo;
	}

	@Override public long realmGet$read() {
		return read;
	}

	@Override public String realmGet$type() {
		return type;
	}

	@Override public long realmGet$updated() {
		return updated;
	}

	@Override public String realmGet$uuid() {
		return uuid;
	}

	@Override public void realmSet$is_placeholder(boolean is_placeholder) {
		this.is_placeholder = is_placeholder;
	}

	@Override public void realmSet$name(String name) {
		this.name = name;
	}

	@Override public void realmSet$photo(String photo) {
		this.photo = photo;
	}

	@Override public void realmSet$read(long read) {
		this.read = read;
	}

	@Override public void realmSet$type(String type) {
		this.type = type;
	}

	@Override public void realmSet$updated(long updated) {
		this.updated = updated;
	}

	@Override public void realmSet$uuid(String uuid) {
		this.uuid = uuid;
	}
}
