/*
 * Adds a creation time to a person record, turning created_at into a calendar through the static
 * BaseResponse.getDate and caching the result.
 */
package com.bravelin.api.data.win.v1;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.PersonBase;

import java.util.Calendar;

public class WinGameV1Winner extends PersonBase
{
	public String created_at;

	private Calendar created_at_calendar = null;

	public Calendar getCreatedAt()
	{
		created_at_calendar = BaseResponse.getDate(created_at, created_at_calendar);
		return created_at_calendar;
	}
}
