/*
 * Models one prize record from the API and turns its raw string fields into typed answers for the
 * UI: which actions, statuses, types and provider apply, and which dates and deadlines hold. Date
 * strings are turned into Calendar objects through the inherited getDate, and each result is
 * stored in a private *_calendar field that is passed back in on the next call. Availability
 * checks such as canDownloadNow use a "now" shifted by the gap between server_time and the moment
 * this object was created, while isInvalid, isExpired, isBlocked and isPaymentDeadlineExpired use
 * the device clock. Download checks combine the prize type with the PDF store, the image cache and
 * the adapter's record of downloaded prize ids. Nested types hold the wire constants, error text,
 * products and a list comparator.
 */
package com.bravelin.api.data;

import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.adapters.PrizesRecyclerAdapter;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.form.FormEntries;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.PDFHelper;
import com.bravelin.tools.Tools;
import com.bravelin.uil.SmartImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;

public class Prize extends BaseResponse implements Serializable, HasId
{
	/**
	 * Wire values matched against available_actions by hasAction; the server decides which of them
	 * apply to each prize.
	 */
	public static class Actions
	{
		public static final String Email					= "email";
		public static final String Transfer					= "transfer_2";
		public static final String Share					= "share";
		public static final String Remove					= "delete";
		public static final String Cancel					= "cancel";
		public static final String Archive					= "archive";
		public static final String View						= "view";

		public static final String PersonalizationAdd		= "personalization_add";
		public static final String PersonalizationEdit		= "personalization_edit";
		public static final String PersonalizationView		= "personalization_view";
	}

	/**
	 * Wire values of ticket_ownership, tested through isTicketOwnership.
	 */
	public static class OwnershipStatus
	{
		public static final String PAYMENT_REQUIRED			= "payment_required";
		public static final String AWAITING_SHARE			= "awaiting_share";
		public static final String SHARE_PENDING			= "share_pending";
		public static final String RECEIVED_SHARE			= "received_share";
		public static final String SHARE_DECLINED			= "share_declined";
		public static final String CANCELLED				= "cancelled";
		public static final String TRANSFER_PENDING			= "transfer_pending";
		public static final String RECEIVED_TRANSFER		= "received_transfer";
		public static final String TRANSFER_DECLINED		= "transfer_declined";
		public static final String TRANSFERRED				= "transferred";
		public static final String SHARED					= "shared";
		public static final String OWNER					= "owner";
	}

	/**
	 * Wire values of owner_status; an empty owner_status is treated as Skipped by
	 * isOwnerStatusSkipped.
	 */
	public static class OwnerStatus
	{
		public static final String Missing					= "missing";
		public static final String Skipped					= "skipped";
		public static final String User					    = "user";
		public static final String Manual					= "manual";
		public static final String External				    = "external";
	}

	/**
	 * Matched by isType against both ticket_type and prize_type, so either field can classify the
	 * prize.
	 */
	public static final String PRIZE_TYPE_TICKET_MOBILE 	= "mobile_ticket";
	public static final String PRIZE_TYPE_MERCHANDISE		= "merchandise";
	public static final String PRIZE_TYPE_TICKET			= "ticket";
	public static final String PRIZE_TYPE_GUEST_LIST		= "guest_list";
	public static final String PRIZE_TYPE_OTHER				= "other";
	public static final String PRIZE_TYPE_PROMOTION_CODE    = "promotion_code";
	public static final String PRIZE_TYPE_BAR_DEAL			= "bar_deal";
	public static final String PRIZE_SOURCE_WINGAME			= "wingame";
	public static final String PRIZE_SOURCE_SHOP			= "shop";

	/**
	 * Seconds added to a pickup time by getReorderPossibleAfter; for example 900 moves 12:00 to
	 * 12:15.
	 */
	public int reorder_time_seconds;
	/**
	 * Seconds added to a pickup time by getClaimAvailableTo.
	 */
	public int claim_validity_seconds;
	/**
	 * Empty or null means the prize can be claimed at any time, as isInClaimingTimeFrame shows.
	 */
	public VenueNew.DaysOpeningHours claiming_hours;

	public ErrorMessage error_long;

	/**
	 * Three-state flag: null means unknown, and then isArchived and isUnarchived both return
	 * false; isArchivedSet tells that case apart.
	 */
	public Boolean is_archived;

	public String owner_status;
	public String owner_name;
	/**
	 * Cache filled by getOwnerName and reset by clearPersonalization; once it is set, later
	 * changes to owner_name or personalization are not seen until it is cleared.
	 */
	private String _owner_name;

	private static class Provider implements Serializable
	{
		public static class Keys
		{
			public static final String User					= "user_import";
			public static final String Eventix				= "eventix";
		}

		public String key;

		/**
		 * Null-safe comparison through TextUtils.equals, so a null key matches only a null stored
		 * key.
		 */
		public boolean is(String key)
		{
			return TextUtils.equals(key, this.key);
		}
	}

	public String payment_url;
	public boolean _payment_inactive;

	public Provider provider;

	public boolean hasPaymentUrl()
	{
		return !TextUtils.isEmpty(payment_url);
	}

	public boolean hasPaymentDeeplink()
	{
		// The URL must be non-empty before it is parsed; otherwise the deep-link check is skipped
		// and the result is false.
		return !TextUtils.isEmpty(payment_url)
				&& DeepLinkHelper.getInfo(Uri.parse(payment_url)).isDeeplink;
	}

	public boolean hasAvailableAt()
	{
		return getAvailableAt() != null;
	}

	public boolean isOwnerStatus(String status)
	{
		return TextUtils.equals(status, owner_status);
	}

	public boolean isOwnerStatusMissing()
	{
		return isOwnerStatus(OwnerStatus.Missing);
	}

	public boolean isOwnerStatusSkipped()
	{
		// A missing or empty owner_status counts as skipped, not as missing.
		return TextUtils.isEmpty(owner_status) || isOwnerStatus(OwnerStatus.Skipped);
	}

	public boolean isOwnerStatusUser()
	{
		return isOwnerStatus(OwnerStatus.User);
	}

	public boolean isOwnerStatusManual()
	{
		return isOwnerStatus(OwnerStatus.Manual);
	}

	public boolean isOwnerStatusExternal()
	{
		return isOwnerStatus(OwnerStatus.External);
	}

	public boolean isArchived()
	{
		return is_archived != null && is_archived;
	}

	public boolean isUnarchived()
	{
		return is_archived != null && !is_archived;
	}

	public boolean isArchivedSet()
	{
		return is_archived != null;
	}

	public String ticket_ownership;

	public boolean isTicketOwnership(String ownership)
	{
		return TextUtils.equals(ownership, ticket_ownership);
	}

	public boolean isTicketOwnershipPaymentRequired()
	{
		return isTicketOwnership(OwnershipStatus.PAYMENT_REQUIRED);
	}

	public HashSet<String> available_actions = new HashSet<String>();

	public boolean hasAction(String action)
	{
		// A null set means no actions, so every hasAction* method returns false.
		return available_actions != null && available_actions.contains(action);
	}

	public boolean hasActionEmail()
	{
		return hasAction(Actions.Email);
	}

	public boolean hasActionTransfer()
	{
		return hasAction(Actions.Transfer);
	}

	public boolean hasActionShare()
	{
		return hasAction(Actions.Share);
	}

	public boolean hasActionRemove()
	{
		return hasAction(Actions.Remove);
	}

	public boolean hasActionCancel()
	{
		return hasAction(Actions.Cancel);
	}

	public boolean hasActionArchive()
	{
		return hasAction(Actions.Archive);
	}

	public boolean hasActionView()
	{
		return hasAction(Actions.View);
	}

	public boolean hasActionPersonalizationAdd()
	{
		return hasAction(Actions.PersonalizationAdd);
	}

	public boolean hasActionPersonalizationEdit()
	{
		return hasAction(Actions.PersonalizationEdit);
	}

	public boolean hasActionPersonalizationView()
	{
		return hasAction(Actions.PersonalizationView);
	}

	public boolean isGreyedOut()
	{
		// Greyed out when personalization must still be added, or when the server offers no view
		// action.
		return isPersonalizationRequired() || !hasActionView();
	}

	public boolean isPersonalizationRequired()
	{
		return hasActionPersonalizationAdd();
	}

	public String source;
	public String prize_description;
	public String location;
	public String ticket;
	public String ticket_image;
	public int _order;
	public String guest_list_name;
	public String won_at;
	public String available_at;
	public String blocked_at;
	public String valid_until;
	public String thumbnail;
	public String title;
	public Float points;
	public String prize_type;
	public String ticket_type;
	public String code;
	public String expiration_date;
	public Integer id;
	/**
	 * Both collections start non-null, but callers still check for null because a response can set
	 * them to null.
	 */
	public ArrayList<PrizeProduct> products = new ArrayList<Prize.PrizeProduct>();
	public String server_time;
	public String action_recipient;
	public String action_deadline;
	public String seat_row;
	public String seat_number;
	public FormEntries personalization = new FormEntries();

	public boolean hasPersonalization()
	{
		return personalization != null && !personalization.isEmpty();
	}

	public void clearPersonalization()
	{
		this._owner_name = null;
		this.owner_name = null;
	}

	/**
	 * Resolves the owner name on first use, in order: the owner_name field, then a full name built
	 * from the personalization's "first_name" and "last_name" entries. The result is kept in
	 * _owner_name, and an empty result is tried again on the next call.
	 */
	public String getOwnerName()
	{
		if ( TextUtils.isEmpty( _owner_name ) )
		{
			if ( ! TextUtils.isEmpty( owner_name ))
			{
				_owner_name = owner_name;
			}
			else if ( hasPersonalization() )
			{
				PersonPersonalization personPersonalization = personalization.getPerson(
						"first_name",
						"last_name", null, null, null);

				if ( personPersonalization != null )
				{
					_owner_name = personPersonalization.getFullName();
				}
			}
		}

		return _owner_name;
	}

	public boolean hasPrizeError()
	{
		return !TextUtils.isEmpty(getPrizeError());
	}

	/**
	 * Only a primitive inherited error counts: its code is returned as the short error, and any
	 * other error gives null.
	 */
	public String getPrizeError()
	{
		if (error != null && error._primitive)
		{
			return error.code;
		}
		else
		{
			return null;
		}
	}

	public boolean hasErrorLong()
	{
		// Requires non-empty formatted text, not just a non-null error_long, so a message with
		// neither text nor URL counts as absent.
		return error_long != null && !TextUtils.isEmpty(error_long.getFormatted());
	}

	public String getPrizeErrorLong()
	{
		if ( error_long == null )
		{
			return null;
		}
		else
		{
			return error_long.getFormatted();
		}
	}

	private Calendar valid_until_calendar = null;
	private Calendar expiration_date_calendar = null;
	private Calendar won_at_calendar = null;
	private Calendar available_at_calendar = null;
	private Calendar blocked_at_calendar = null;
	private Calendar server_time_calendar = null;
	private Calendar action_deadline_calendar = null;

	@Override
	public int getId()
	{
		// A missing id maps to 0, which then also serves as the key for the download-store
		// lookups.
		return (id == null) ? 0 : id;
	}

	public Calendar getValidUntil()
	{
		// The cached Calendar is handed back to getDate and its result is stored again; every date
		// getter below follows this pattern with its own cache field.
		return valid_until_calendar = getDate(valid_until, valid_until_calendar);
	}

	public Calendar getExpirationDate()
	{
		return expiration_date_calendar = getDate(expiration_date, expiration_date_calendar);
	}

	/**
	 * Returns the earlier of expiration_date and action_deadline, or whichever one exists, or
	 * null. For example, an expiration at 18:00 and a deadline at 17:00 give 17:00; when both are
	 * equal, the action deadline is returned.
	 */
	public Calendar getPaymentDeadline()
	{
		Calendar calendarExpirationDate = getExpirationDate();
		Calendar calendarActionDeadline = getActionDeadline();

		Calendar calendarPaymentDeadline = null;

		if (calendarExpirationDate != null && calendarActionDeadline != null)
		{
			calendarPaymentDeadline = (calendarExpirationDate.getTimeInMillis() < calendarActionDeadline.getTimeInMillis())
				? calendarExpirationDate
				: calendarActionDeadline;
		}
		else if (calendarExpirationDate != null)
		{
			calendarPaymentDeadline = calendarExpirationDate;
		}
		else if (calendarActionDeadline != null)
		{
			calendarPaymentDeadline = calendarActionDeadline;
		}

		return calendarPaymentDeadline;
	}

	/**
	 * Captures the device time when the object is built; getServerTimeDifference measures
	 * server_time against this moment.
	 */
	private final Calendar create = Calendar.getInstance();

	public Calendar getWonAt()
	{
		return won_at_calendar = getDate(won_at, won_at_calendar);
	}

	public Calendar getAvailableAt()
	{
		return available_at_calendar = getDate(available_at, available_at_calendar);
	}

	public Calendar getBlockedAt()
	{
		return blocked_at_calendar = getDate(blocked_at, blocked_at_calendar);
	}

	public Calendar getServerTime()
	{
		return server_time_calendar = getDate(server_time, server_time_calendar);
	}

	public Calendar getActionDeadline()
	{
		return action_deadline_calendar = getDate(action_deadline, action_deadline_calendar);
	}

	public int getServerTimeDifference()
	{
		return DateHelper.getServerDifference(getServerTime(), create);
	}

	public Calendar getReorderPossibleAfter(Calendar pickupTime)
	{
		if (pickupTime == null)
		{
			return null;
		}

		// The pickup time is cloned so the caller's Calendar is not moved by add.
		Calendar calReorderPossibleAfter = (Calendar)pickupTime.clone();

		calReorderPossibleAfter.add(Calendar.SECOND, reorder_time_seconds);

		return calReorderPossibleAfter;
	}

	public Calendar getClaimAvailableTo(Calendar pickupTime)
	{
		if (pickupTime == null)
		{
			return null;
		}

		Calendar calReorderPossibleAfter = (Calendar)pickupTime.clone();

		calReorderPossibleAfter.add(Calendar.SECOND, claim_validity_seconds);

		return calReorderPossibleAfter;
	}

	public boolean isInClaimingTimeFrame()
	{
		// With no claiming hours configured, claiming is allowed at any time.
		if ( this.claiming_hours == null || this.claiming_hours.isEmpty())
		{
			return true;
		}
		else
		{
			return claiming_hours.isNowOpen();
		}
	}

	/**
	 * Returns null when no claiming hours exist, so callers must handle that before showing a time
	 * frame.
	 */
	public VenueNew.DaysOpeningHours.DayOpeningHours getClosestClaimingTimeFrame()
	{
		if ( this.claiming_hours == null || this.claiming_hours.isEmpty() )
		{
			return null;
		}
		else
		{
			return claiming_hours.getClosestOpen();
		}
	}

	/**
	 * Returns true when the server-adjusted now lies within [available_at, valid_until], both ends
	 * included. A missing bound is open: a null available_at becomes Long.MIN_VALUE and a null
	 * valid_until becomes Long.MAX_VALUE. For example, 10:00 to 12:00 with now at 12:00 gives
	 * true.
	 */
	public boolean canDownloadNow()
	{
		Calendar calendarAvailableAt = getAvailableAt();

		Calendar calendarValidUntil = getValidUntil();

		long availableAtInLong =   (calendarAvailableAt == null) ? Long.MIN_VALUE : calendarAvailableAt.getTimeInMillis();
		long validUntilInLong =  (calendarValidUntil == null) ? Long.MAX_VALUE : calendarValidUntil.getTimeInMillis();

		Calendar serverNow = DateHelper.getNowBasedOnServer(getServerTimeDifference());

		long now = serverNow.getTimeInMillis();

		boolean canDownloadNow;

		if ( availableAtInLong > now )
		{
			canDownloadNow = false;
		}
		else
		{
			if ( availableAtInLong <= now && validUntilInLong >= now )
			{
				canDownloadNow = true;
			}
			else
			{
				canDownloadNow = false;
			}
		}

		return canDownloadNow;
	}

	/**
	 * Returns true only when available_at maps to a time after the server-adjusted now. With no
	 * dates at all the result is false. A missing available_at is mapped to Long.MAX_VALUE, so a
	 * prize that has only valid_until also gives true.
	 */
	public boolean canDownloadInFuture ()
	{
		Calendar calendarAvailableAt = getAvailableAt();

		Calendar calendarValidUntil = getValidUntil();

		if ( calendarAvailableAt == null && calendarValidUntil == null )
		{
			return false;
		}

		long availableAtInLong =   (calendarAvailableAt == null) ? Long.MAX_VALUE : calendarAvailableAt.getTimeInMillis();
		long validUntilInLong =  (calendarValidUntil == null) ? Long.MIN_VALUE : calendarValidUntil.getTimeInMillis();

		Calendar serverNow = DateHelper.getNowBasedOnServer(getServerTimeDifference());

		long now = serverNow.getTimeInMillis();

		boolean canDownloadInFuture;

		if ( availableAtInLong > now )
		{
			canDownloadInFuture = true;
		}
		else
		{
			if ( availableAtInLong <= now && validUntilInLong > now )
			{
				canDownloadInFuture = false;
			}
			else
			{
				canDownloadInFuture = false;
			}
		}

		return canDownloadInFuture;
	}

	public boolean isTicket()
	{
		return isType(PRIZE_TYPE_TICKET);
	}

	public boolean isType(String type)
	{
		// True if either ticket_type or prize_type equals the given type, so a prize can match
		// more than one type test.
		return TextUtils.equals(type, ticket_type) || TextUtils.equals(type, prize_type);
	}

	public boolean isGuestList()
	{
		return isType(PRIZE_TYPE_GUEST_LIST);
	}

	public boolean isPromoCode()
	{
		return isType(PRIZE_TYPE_PROMOTION_CODE);
	}

	public boolean isTicketMobile()
	{
		return isType(PRIZE_TYPE_TICKET_MOBILE);
	}

	public boolean isBarDeal()
	{
		return isType(PRIZE_TYPE_BAR_DEAL);
	}

	public boolean isOther()
	{
		return isType(PRIZE_TYPE_OTHER);
	}

	public boolean isSource(String source)
	{
		return TextUtils.equals(source, this.source);
	}

	public boolean isSourceShop()
	{
		return isSource(PRIZE_SOURCE_SHOP);
	}

	public boolean isSourceWinGame()
	{
		return isSource(PRIZE_SOURCE_WINGAME);
	}

	public boolean isProviderUploaded()
	{
		return isProviderUser();
	}

	/**
	 * Any provider other than user import counts as imported; a null provider is neither uploaded
	 * nor imported.
	 */
	public boolean isProviderImported()
	{
		return provider != null && ! isProviderUser();
	}

	public boolean isProvider(String key)
	{
		return provider != null && provider.is(key);
	}

	public boolean isProviderUser()
	{
		return isProvider(Provider.Keys.User);
	}

	public boolean isProviderEventix()
	{
		return isProvider(Provider.Keys.Eventix);
	}


	public boolean hasCode()
	{
		return !TextUtils.isEmpty(code);
	}

	public boolean hasTicket()
	{
		return !TextUtils.isEmpty(ticket);
	}

	public boolean hasGuestListName()
	{
		return !TextUtils.isEmpty(guest_list_name);
	}

	public String getLocation()
	{
		return location;
	}

	public Uri getTicket()
	{
		if (hasTicket())
		{
			return Uri.parse(ticket);
		}
		else
		{
			return null;
		}
	}

	/**
	 * A null moment counts as already invalid; a missing valid_until never becomes invalid. The
	 * check is strict, so a valid_until equal to cal is still valid. The willBe* methods below
	 * follow the same rules for their own dates.
	 */
	public boolean willBeInvalid(Calendar cal)
	{
		if (cal == null)
		{
			return true;
		}

		Calendar validUntil = getValidUntil();

		if (validUntil == null)
		{
			return false;
		}

		return validUntil.getTimeInMillis() < cal.getTimeInMillis();
	}

	public boolean isInvalid()
	{
		// Uses the device clock, not the server-adjusted time that canDownloadNow uses.
		return willBeInvalid(Calendar.getInstance());
	}

	public boolean willBeExpired(Calendar cal)
	{
		if (cal == null)
		{
			return true;
		}

		Calendar expirationDate = getExpirationDate();

		if (expirationDate == null)
		{
			return false;
		}

		return expirationDate.getTimeInMillis() < cal.getTimeInMillis();
	}

	public boolean isExpired()
	{
		return willBeExpired(Calendar.getInstance());
	}

	public boolean willPaymentDeadlineBeExpired(Calendar cal)
	{
		if (cal == null)
		{
			return true;
		}

		Calendar paymentDeadline = getPaymentDeadline();

		if (paymentDeadline == null)
		{
			return false;
		}

		return paymentDeadline.getTimeInMillis() < cal.getTimeInMillis();
	}

	public boolean isPaymentDeadlineExpired()
	{
		return willPaymentDeadlineBeExpired(Calendar.getInstance());
	}

	public boolean willBeBlocked(Calendar cal)
	{
		if (cal == null)
		{
			return true;
		}

		Calendar blockedAt = getBlockedAt();

		if (blockedAt == null)
		{
			return false;
		}

		return blockedAt.getTimeInMillis() < cal.getTimeInMillis();
	}

	public boolean isBlocked()
	{
		return willBeBlocked(Calendar.getInstance());
	}

	public boolean hasValidUntil()
	{
		return getValidUntil() != null;
	}

	public Float getPointsToGain()
	{
		return points == null ? 0f : points;
	}

	/**
	 * Downloaded if the PDF exists at the parsed URI, or if the adapter's local store already
	 * records this prize id.
	 */
	public static boolean isTicketPdfDownloaded(String picture, int prizeId)
	{
		if (TextUtils.isEmpty(picture))
		{
			return false;
		}
		else
		{
			if (PDFHelper.pdfExists(Uri.parse(picture)) || PrizesRecyclerAdapter.DownloadedLocalStore.instance().exists(prizeId))
			{
				return true;
			}
		}

		return false;
	}

	public static boolean isTicketBarcodeDownloaded(String ticket, int prizeId)
	{
		if (TextUtils.isEmpty(ticket))
		{
			return false;
		}
		else
		{
			if (SmartImageLoader.getInstance().isCached(ticket) || PrizesRecyclerAdapter.DownloadedLocalStore.instance().exists(prizeId))
			{
				return true;
			}
		}

		return false;
	}

	public static boolean isTicketPdfImageDownloaded(String ticket, int prizeId)
	{
		if (TextUtils.isEmpty(ticket))
		{
			return false;
		}
		else
		{
			if (SmartImageLoader.getInstance().isCached(ticket) || PrizesRecyclerAdapter.DownloadedLocalStore.instance().exists(prizeId))
			{
				return true;
			}
		}

		return false;
	}

	public String getPdfImage()
	{
		return ticket_image;
	}

	public boolean hasPdfImage()
	{
		return !TextUtils.isEmpty(getPdfImage());
	}

	/**
	 * Ticket prizes check the page image when one exists, and the PDF otherwise; mobile tickets
	 * check the cached barcode image. Because isTicket is tested first, a prize typed as both
	 * ticket and mobile ticket takes the ticket branch.
	 */
	public boolean isTicketDownloaded()
	{
		boolean isTicketDownloaded;

		if ( isTicket() )
		{
			if ( hasPdfImage() )
			{
				isTicketDownloaded = isTicketPdfImageDownloaded(getPdfImage(), getId());
			}
			else
			{
				isTicketDownloaded = isTicketPdfDownloaded(ticket, getId());
			}
		}
		else
		{
			if ( isTicketMobile() )
			{
				isTicketDownloaded = isTicketBarcodeDownloaded(ticket, getId());
			}
			else
			{
				/**
				 * Guest lists and other prize types are treated as not downloaded
				 */
				isTicketDownloaded = false;
			}
		}

		return isTicketDownloaded;
	}

	/**
	 * Server error text whose message may contain a "{url}" placeholder.
	 */
	public static class ErrorMessage implements Serializable
	{
		public String url;
		public String message;

		private transient String _formatted;

		/**
		 * Builds the text on first use: "Pay at {url}" with url "x" gives "Pay at x", and an empty
		 * message gives the url alone (or ""). An empty result is not kept, so it is rebuilt on
		 * every call. The cache is transient, so it is not serialized.
		 */
		public String getFormatted()
		{
			if ( TextUtils.isEmpty( _formatted ) )
			{
				String tmpUrl = (TextUtils.isEmpty(url)) ? "" : url;

				_formatted = (TextUtils.isEmpty(message)) ? tmpUrl : message.replace("{url}", tmpUrl);
			}

			return _formatted;
		}
	}

	public static class PrizeProduct implements HasUuid, Serializable
	{
		public String name;
		public String guid;

		@Override
		public String getUuid()
		{
			return guid;
		}
	}

	public boolean hasProducts()
	{
		return products != null  && !products.isEmpty();
	}

	/**
	 * Returns null when there are no products; entries that are null or have an empty name are
	 * left out before the names are joined with glue.
	 */
	public String getProductNames(String glue)
	{
		if ( products != null && ! products.isEmpty() )
		{
			ArrayList<String> productNames = new ArrayList<String>();

			for ( PrizeProduct prizeProduct : products )
			{
				if ( prizeProduct != null && ! TextUtils.isEmpty( prizeProduct.name ) )
				{
					productNames.add( prizeProduct.name );
				}
			}

			return Tools.join( glue, productNames );
		}
		else
		{
			return null;
		}
	}

	/**
	 * Orders prizes by their payment-required flags, with the comparison reversed, and then by
	 * _order. A null prize counts as not requiring payment and gets Integer.MAX_VALUE as its
	 * order.
	 */
	public static class OwnershipPaymentRequiredTopComparator implements Comparator<Prize>
	{
		@Override
		public int compare(Prize lhs, Prize rhs)
		{
			boolean lhsPaymentRequired = (lhs != null) ? lhs.isTicketOwnershipPaymentRequired() : false;
			boolean rhsPaymentRequired =  (rhs != null) ? rhs.isTicketOwnershipPaymentRequired() : false;

			int result = -Tools.compare(lhsPaymentRequired, rhsPaymentRequired);

			return result != 0 ? result : Tools.compare((lhs == null) ? Integer.MAX_VALUE : lhs._order, (rhs == null) ? Integer.MAX_VALUE : rhs._order);
		}
	}
}
