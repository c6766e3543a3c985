/*
 * Links a version-one game with a session id and an optional invitation code; a null id reads as 0
 * and an empty code as absent.
 */
package com.bravelin.api.data.win.v1;

import android.text.TextUtils;

import com.bravelin.api.data.HasId;

import java.io.Serializable;

public class WinGameV1Session extends WinGameV1BaseResponse implements Serializable, HasId
{
	public Integer id;
	public WinGameV1 game;
	public String invitation_code;

	@Override
	public int getId()
	{
		if (null == id)
			return 0;
		return id;
	}

	public boolean hasInvitationCode()
	{
		return !TextUtils.isEmpty(invitation_code);
	}
}
