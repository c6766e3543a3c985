/*
 * Reads the untyped badge and deeplink values of a push payload, treating any value that is not a
 * String as absent.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;

public class Push
	extends BaseResponse
{
	public Object badge;	// "" [string]  -> Increment [string]
	public Object deeplink;	// "" [string]

	public String getDeeplink()
	{
		if (deeplink == null)
			return null;

		if (deeplink instanceof String)
			return (String)deeplink;

		return null;
	}
	public boolean isIncrement()
	{
		if (badge == null)
			return false;

		if (!(badge instanceof String))
			return false;

		// The match is case-sensitive, so "increment" gives false.
		return TextUtils.equals((String)badge, "Increment");
	}
}
