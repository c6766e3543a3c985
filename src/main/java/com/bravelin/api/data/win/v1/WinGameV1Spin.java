/*
 * Holds the results of a spin as one string per wheel and classifies the outcome from the first
 * three wheels.
 */
package com.bravelin.api.data.win.v1;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class WinGameV1Spin extends WinGameV1BaseResponse implements Serializable
{
	public ArrayList<String> wheels = new ArrayList<>();

	public static final String RESULT_WIN = "win";
	public static final String RESULT_LOSE = "lose";
	public static final String RESULT_AGAIN = "play_again";

	public boolean is(int position, String status)
	{
		if (wheels == null)
			return false;
		if (wheels.size() <= position || position < 0)
			return false;
		return TextUtils.equals(wheels.get(position), status);
	}

	public boolean is(String status)
	{
		// Needs wheels 0, 1 and 2 all equal to status; a list with fewer than three entries fails.
		return is(0, status) &&  is(1, status) &&  is(2, status);
	}

	public boolean isWin()
	{
		return is(RESULT_WIN);
	}

	public boolean isAgain()
	{
		return is(RESULT_AGAIN);
	}

	public boolean isLose()
	{
		// Any mix counts as a loss, for example win, win, lose, and so does an empty list.
		return !(isWin() || isAgain());
	}
}
