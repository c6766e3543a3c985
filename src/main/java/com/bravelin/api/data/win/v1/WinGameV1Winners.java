/*
 * Describes a version-one game's winner list: the game, the original winner, further winners, an
 * invitation code with its end time, and when the prize was sent. Date strings become cached
 * calendars through getDate, and nullable counts and ids read as 0 when absent.
 */
package com.bravelin.api.data.win.v1;

import android.text.TextUtils;

import com.bravelin.api.data.HasId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class WinGameV1Winners extends WinGameV1BaseResponse implements Serializable, HasId
{
	public Integer id;
	public String prize_sent_at;
	public String inviting_end;
	public String invitation_code;
	public Integer remaining;
	public WinGameV1Winner original_winner;
	public ArrayList<WinGameV1Winner> winners = new ArrayList<>();
	public WinGameV1 game;

	private Calendar prize_sent_at_calendar = null;
	private Calendar inviting_end_calendar = null;

	@Override
	public int getId()
	{
		if (null == id)
			return 0;
		return id;
	}

	public int getRemaining()
	{
		if (null == remaining)
			return 0;
		return remaining;
	}

	public Calendar getPrizeSentAt()
	{
		prize_sent_at_calendar = getDate(prize_sent_at, prize_sent_at_calendar);
		return prize_sent_at_calendar;
	}

	public Calendar getInvitingEnd()
	{
		inviting_end_calendar = getDate(inviting_end, inviting_end_calendar);
		return inviting_end_calendar;
	}

	public boolean hasOriginalWinner()
	{
		return original_winner != null;
	}

	public boolean hasWinners()
	{
		// A null list and an empty list both count as having no winners.
		return winners != null && !winners.isEmpty();
	}

	public boolean hasInvitationCode()
	{
		return !TextUtils.isEmpty(invitation_code);
	}
}
