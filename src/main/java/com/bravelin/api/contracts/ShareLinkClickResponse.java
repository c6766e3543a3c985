/*
 * Describes what a tapped share link resolves to: its uuid, notification text, thumbnail,
 * deeplink, sharing context and install attribution fields. sanitize strips the sharing_uuid query
 * parameter from the deeplink. The has* methods test for non-empty values. Each isContext* method
 * compares the context field with one ShareLinkContract.SharingContext constant.
 */
package com.bravelin.api.contracts;

import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.Notification;
import com.bravelin.tools.UriHelper;

import java.io.Serializable;

public class ShareLinkClickResponse extends BaseResponse implements Serializable, HasUuid {
  public String uuid;
  public Notification text;
  public String thumbnail;
  public String deeplink;
  public String context;
  public String install_source;
  public String install_source_other;
  public String install_reason;
  public String install_reason_other;

  /**
   * Changes and returns the same instance, and returns a null response or one without a deeplink
   * untouched. The deeplink is parsed into a Uri, passed to UriHelper.removeUriParameter with
   * "sharing_uuid", and stored back as a string.
   */
  public static ShareLinkClickResponse sanitize (ShareLinkClickResponse response) {
    if (response == null || ! response.hasDeeplink ()) return response;
    response.deeplink = UriHelper.removeUriParameter (
       Uri.parse (response.deeplink), "sharing_uuid").toString ();
    return response;
  }

  @Override
  public String getUuid () {
    return this.uuid;
  }
  public boolean hasThumbnail () {
    return ! TextUtils.isEmpty (this.thumbnail);
  }
  public boolean hasInstallReason () {
    return ! TextUtils.isEmpty (install_reason);
  }
  public boolean hasInstallSource () {
    return ! TextUtils.isEmpty (install_source);
  }

  /**
   * The parameter shadows the field, so this.context is the stored value. The comparison is
   * null-safe, so isContext(null) is true when no context was received.
   */
  public boolean isContext (String context) {
    return TextUtils.equals (context, this.context);
  }
  /**
   * Each of these checks names one SharingContext constant; a new context needs a constant there
   * and a matching method here.
   */
  public boolean isContextEvent () {
    return isContext (ShareLinkContract.SharingContext.Event);
  }
  public boolean isContextEventMap () {
    return isContext (ShareLinkContract.SharingContext.EventMap);
  }
  public boolean isContextPage () {
    return isContext (ShareLinkContract.SharingContext.Page);
  }
  public boolean isContextPost () {
    return isContext (ShareLinkContract.SharingContext.Post);
  }
  public boolean isContextProduct () {
    return isContext (ShareLinkContract.SharingContext.Product);
  }
  public boolean isContextInviteNewMember () {
    return isContext (ShareLinkContract.SharingContext.InviteNewMember);
  }
  public boolean isContextWinGameWon () {
    return isContext (ShareLinkContract.SharingContext.WinGameWon);
  }
  public boolean isContextWinGameWonV2 () {
    return isContext (ShareLinkContract.SharingContext.WinGameWonV2);
  }
  public boolean isContextWinGameLost () {
    return isContext (ShareLinkContract.SharingContext.WinGameLost);
  }
  public boolean isContextPersonalTimetable () {
    return isContext (ShareLinkContract.SharingContext.PersonalTimetable);
  }
  public boolean isContextChat () {
    return isContext (ShareLinkContract.SharingContext.Chat);
  }
  public boolean isContextTimetable () {
    return isContext (ShareLinkContract.SharingContext.Timetable);
  }
  public boolean isContextReviews () {
    return isContext (ShareLinkContract.SharingContext.Reviews);
  }
  public boolean isContextLineup () {
    return isContext (ShareLinkContract.SharingContext.Lineup);
  }
  public boolean isContextTicketTransfer () {
    return isContext (ShareLinkContract.SharingContext.TicketTransfer);
  }
  public boolean isContextPartyBus () {
    return isContext (ShareLinkContract.SharingContext.PartyBus);
  }
  public boolean hasUuid () {
    return ! TextUtils.isEmpty (getUuid ());
  }
  public boolean hasDeeplink () {
    return ! TextUtils.isEmpty (this.deeplink);
  }
  public boolean hasText() {
    // Needs both a text object and a non-empty verb inside it, so text with an empty verb counts
    // as no text.
    return text != null && ! TextUtils.isEmpty (text.verb);
  }
}
