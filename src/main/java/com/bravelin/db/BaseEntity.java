/*
 * Base for cached entities that keep a raw JSON copy of their source object in a string column and
 * parse it back into a BaseResponse subtype with Gson.
 */
package com.bravelin.db;

import com.bravelin.api.contracts.BaseResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class BaseEntity {
	@DatabaseField(dataType = DataType.STRING)
	String json;

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public <T extends BaseResponse> T fromJson(Class<T> cls) throws JsonSyntaxException {
		return new Gson().fromJson(json, cls);
	}

	/**
	 * Returns null instead of throwing when the stored JSON does not parse.
	 */
	public <T extends BaseResponse> T fromJsonSafe(Class<T> cls) {
		try {
			return fromJson(cls);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}
}
