/*
 * Realm model storing a page's uuid as primary key, its name, photo string, source id and type,
 * with source id and type indexed for queries. The stored type string decides which category
 * predicate is true, and getId turns a missing source id into 0. toPage copies the stored fields
 * into an API Page whose profile photo carries only the thumbnail. All reads go through the
 * realmGet$ accessors, so the same code works on unmanaged instances and on Realm proxies.
 */
package com.bravelin.db.realm.community;

import android.text.TextUtils;

import com.bravelin.api.data.HasId;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.community.Page;

import io.realm.RealmModel;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_bravelin_db_realm_community_PageFollowedRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

@RealmClass
public class PageFollowedRealm implements Serializable, HasUuid, HasId, RealmModel,
	com_bravelin_db_realm_community_PageFollowedRealmRealmProxyInterface {

	@PrimaryKey public String uuid;
	public String name;
	public String photo;
	@Index public Integer source_id;
	@Index public String type;


// # CONSTRUCTOR

	public PageFollowedRealm() {
		// Generated Realm proxies need their object context injected at construction; a plain
		// instance skips this.
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

// # INTERFACE

	@Override public String getUuid() {
		return realmGet$uuid();
	}

	@Override public int getId() {
		// A null source id reports 0, so an entry stored without source_id gives getId() == 0.
		return realmGet$source_id() == null ? 0 : realmGet$source_id();
	}

	private boolean isType(final String type) {
		// TextUtils.equals is null-safe, so a null type matches none of the predicates below.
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
		// The music-style predicate matches the stored type value "category".
		return isType("category");
	}

	public boolean isUser() {
		return isType("user");
	}

	public Page toPage() {
		final Page page = new Page();
		page.uuid = getUuid();
		page.source_id = realmGet$source_id();
		page.name = realmGet$name();
		page.type = realmGet$type();
		page.profile_photo = new Photo();
		page.profile_photo.thumbnail = realmGet$photo();
		return page;
	}

	public boolean isDeleted() {
		// Reading the uuid throws on a managed object whose row is gone or whose Realm is closed,
		// and any Throwable is read as deleted; an unmanaged instance does not throw here and
		// returns false.
		try {
			getUuid();
			return false;

		} catch (Throwable ignored) {
			return true;
		}
	}

// # REALM ACCESSORS

	@Override public String realmGet$name() {
		// Plain field access for unmanaged instances; Realm's generated proxy overrides these
		// accessors to read and write the database row.
		return name;
	}

	@Override public String realmGet$photo() {
		return photo;
	}

	@Override public Integer realmGet$source_id() {
		return source_id;
	}

	@Override public String realmGet$type() {
		return type;
	}

	@Override public String realmGet$uuid() {
		return uuid;
	}

	@Override public void realmSet$name(String name) {
		this.name = name;
	}

	@Override public void realmSet$photo(String photo) {
		this.photo = photo;
	}

	@Override public void realmSet$source_id(Integer source_id) {
		this.source_id = source_id;
	}

	@Override public void realmSet$type(String type) {
		this.type = type;
	}

	@Override public void realmSet$uuid(String uuid) {
		this.uuid = uuid;
	}
}
