/*
 * Request body for creating a share link, naming the profile, the kind of object, its id and the
 * app language. SharingContext lists the strings sent in sharing_context, which
 * ShareLinkClickResponse's isContext* methods match again.
 */
package com.bravelin.api.contracts;

import com.bravelin.tools.AppLanguage;

import java.io.Serializable;

public class ShareLinkContract extends BaseContract implements Serializable {

  public static class SharingContext {
    public static final String Event = "event";
    public static final String EventMap = "event_map";
    public static final String Page = "page";
    public static final String Post = "post";
    public static final String Product = "product";
    public static final String InviteNewMember = "invite_new_member";
    public static final String WinGameWon = "wingame_won";
    public static final String WinGameWonV2 = "wingame_won_v2";
    public static final String WinGameLost = "wingame_lost";
    public static final String PersonalTimetable = "personal_timetable";
    public static final String Chat = "group_chat";
    public static final String Timetable = "general_timetable";
    public static final String Reviews = "reviews";
    public static final String Lineup = "lineup";
    public static final String TicketTransfer = "ticket_transfer";
    public static final String PartyBus = "partybus";
  }

  public Integer profile_id;
  public String sharing_context;
  public String object_id;
  /**
   * Filled from AppLanguage.getTwoLetter() when the contract is constructed, not when it is sent.
   */
  public String language = AppLanguage.getTwoLetter();
}
