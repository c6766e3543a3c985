/*
 * Holds a person's profile as received from the API, together with helpers that derive display
 * values from it. Several values are computed on first use and cached in private fields: the join
 * date from joined_at, the translated category, and a summary of up to three music styles. The
 * join date and the music style summary are kept once computed, so a later change to their inputs
 * is not reflected; only the summary can be reset, through clearMainCommonMusicStylesTranslated.
 * Boolean wrappers that may be null are read through helpers that treat null as false.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class Profile extends PersonBase implements Serializable
{
	private static final long serialVersionUID = -93805180964826052L;

	public static final String MATCH_STATUS_WAITING 		= "waiting";
	public static final String MATCH_STATUS_NOT_MATCHED 	= "not_matched";
	public static final String MATCH_STATUS_MATCHED 		= "matched";

	public static final String VISITING_INTENTION_ATTENDING	= "attending";
	public static final String VISITING_INTENTION_INTERESTED= "interested";
	public static final String VISITING_INTENTION_FOLLOWING	= "following";

	/**
	 * Path fragment that marks a photo URL as a placeholder image in hasPlaceholderPhoto.
	 */
	private static final String PlaceholderMoniker          = "/placeholders/";

	public String visiting_intention;

	public String category;
	private String category_translated;
	public String description;
	public String work;
	public Location location;
	public ArrayList<Slider> slider = new ArrayList<Slider>();
	public Set<String> music_styles = new HashSet<String>();
	public boolean has_placeholder_photo;
	public String joined_at;
	private Calendar joined_at_cal = null;

	public String photo;
	public String full_photo;

	public Boolean is_artist;

	public Integer reviews_count;

	public String match_status;
	public Integer overall_rating;

	public Boolean is_followed;

	public Boolean is_friend;

	public String chat_uuid;

	public Integer followers_count;

	/**
	 * Tries the full date format first and then the year-only format. If both fail, the cache
	 * stays null and parsing is tried again on the next call; once a value is cached, later
	 * changes to joined_at are ignored.
	 */
	public Calendar getJoinedAtCalendar()
	{
		if ( joined_at_cal == null && ! TextUtils.isEmpty( joined_at ) )
		{
			Calendar calendar = Calendar.getInstance();

			try
			{
				calendar.setTime( APIClient.DateFormat.parse( joined_at ) );

				joined_at_cal = calendar;
			}
			catch (ParseException e)
			{
				try
				{
					calendar.setTime( APIClient.YearFormat.parse( joined_at ) );

					joined_at_cal = calendar;
				}
				catch (ParseException e1)
				{

				}
			}
		}

		return joined_at_cal;
	}

	public String getCategoryTranslated(VariablesResponse variablesResponse)
	{
		// The previous translation is passed back in and the returned value replaces it.
		category_translated = BaseResponse.getCategoryTranslated(category, variablesResponse, category_translated);

		return category_translated;
	}

	public ArrayList<String> music_styles_translated = new ArrayList<String>();

	public void ensureMusicStylesTranslated(VariablesResponse variablesResponse, String locale)
	{
		translateMusicStyles(variablesResponse, locale, music_styles, music_styles_translated);
	}

	private boolean isMatchStatus(String matchStatus)
	{
		// Case-insensitive, and an empty match_status never matches; isVisitingIntention, by
		// contrast, is case-sensitive.
		return ! TextUtils.isEmpty( this.match_status ) && this.match_status.equalsIgnoreCase( matchStatus );
	}

	public boolean isMatchStatusWaiting()
	{
		return isMatchStatus(MATCH_STATUS_WAITING);
	}

	public boolean isMatchStatusNotMatched()
	{
		return isMatchStatus(MATCH_STATUS_NOT_MATCHED);
	}

	public boolean isMatchStatusMatched()
	{
		return isMatchStatus(MATCH_STATUS_MATCHED);
	}

    public boolean isFollowed()
    {
        if ( is_followed == null )
        {
            return false;
        }

        return is_followed;
    }

    public boolean isVisitingIntention(String intention)
    {
        return TextUtils.equals( intention, this.visiting_intention );
    }

    public boolean isVisitingIntentionAttending()
    {
        return isVisitingIntention(VISITING_INTENTION_ATTENDING);
    }

    public boolean isVisitingIntentionInterested()
    {
        return isVisitingIntention(VISITING_INTENTION_INTERESTED);
    }

    public boolean isVisitingIntentionFollowing()
    {
        return isVisitingIntention(VISITING_INTENTION_FOLLOWING);
    }

    public String getFullPhoto()
	{
		// Falls back to the regular photo when no full-size photo is given.
		return TextUtils.isEmpty( full_photo ) ? photo : full_photo;
	}

    public boolean hasMusicStyles()
    {
        return music_styles != null && ! music_styles.isEmpty();
    }

	private String main_common_music_styles_translated = null;

    /**
     * Prefers styles shared with myMusicStyles and falls back to all of this profile's styles when
     * none are shared. The first three are joined with ", ". The cached result ignores the
     * arguments of later calls, so clearMainCommonMusicStylesTranslated must run before the user's
     * styles or locale change. An empty result returns null without being cached.
     */
    public String getMainCommonMusicStylesTranslated(VariablesResponse variablesResponse, String locale, Set<String> myMusicStyles)
    {
        if ( main_common_music_styles_translated == null )
        {
            ArrayList<String> translated = new ArrayList<String>();

            if ( myMusicStyles != null && ! myMusicStyles.isEmpty() )
            {
                translated = getMusicStylesTranslatedCommon( variablesResponse, locale, music_styles, myMusicStyles );
            }

            // Fall back to all styles when none are in common
            if (translated.isEmpty())
            {
                translated = getMusicStylesTranslated( variablesResponse, locale, music_styles );
            }

            if (translated == null || translated.isEmpty())
            {
                return null;
            }

            int size = translated.size();

            String style1 = (size > 0) ? translated.get(0) : null;
            String style2 = (size > 1) ? translated.get(1) : null;
            String style3 = (size > 2) ? translated.get(2) : null;

            main_common_music_styles_translated = Tools.join(", ", new String[]{style1, style2, style3});
        }

        return main_common_music_styles_translated;
    }

	public void clearMainCommonMusicStylesTranslated()
	{
		main_common_music_styles_translated = null;
	}

	public boolean isFriend()
    {
        if ( is_friend == null )
        {
            return false;
        }

        return is_friend;
    }

	/**
	 * True when the server flags a placeholder, or when the photo URL contains the placeholder
	 * path.
	 */
	public boolean hasPlaceholderPhoto()
	{
		return has_placeholder_photo || (! TextUtils.isEmpty( photo ) && photo.contains( PlaceholderMoniker ));
	}
}
