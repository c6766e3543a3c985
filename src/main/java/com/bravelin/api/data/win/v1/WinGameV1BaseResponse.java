/*
 * Adds the referral deeplink shared by the version-one responses; an empty or missing link yields
 * a null Uri instead of a parsed one.
 */
package com.bravelin.api.data.win.v1;

import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;

public class WinGameV1BaseResponse extends BaseResponse implements Serializable
{
	public String referral_deeplink;

	public Uri getReferralDeeplink()
	{
		if (TextUtils.isEmpty(referral_deeplink))
			return null;
		return Uri.parse(referral_deeplink);
	}
}
