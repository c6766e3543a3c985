/*
 * Reply to a shop transaction with the transaction, its context details and an optional payment
 * url. Errors are read only through getTransactionError, on which both hasErrors and isError
 * depend. Details converts the server's reorder date into phone time. It shifts that date by the
 * gap between the server clock and the moment Details was created.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.shop.v1.Transaction;
import com.bravelin.tools.DateHelper;

import java.util.Calendar;

public class TransactionResponse extends BaseResponse {
  public Transaction transaction;
  public Details context;
  public String payment_url;

  public static class Details {
    public int min_age;
    public String closest_reorder_date;
    public String server_time;

    private Calendar closest_reorder_calendar = null;
    private Calendar server_time_calendar = null;
    /**
     * Captured when Details is constructed, so it is the phone's clock at parse time and forms the
     * local side of the clock comparison.
     */
    private final Calendar create = Calendar.getInstance ();

    public Calendar getClosestReorderTime () {
      return closest_reorder_calendar =
              BaseResponse.getDate (closest_reorder_date, closest_reorder_calendar);
    }
    public Calendar getClosestReorderInPhoneTime () {
      Calendar nextTEst = getClosestReorderTime ();
      if (nextTEst == null) return null;
      // The clone keeps the shift off the cached calendar; without it each call would move that
      // calendar again.
      nextTEst = (Calendar) nextTEst.clone ();
      // Subtracts the millisecond difference from DateHelper.getServerDifference, so a difference
      // of 5000 moves the result 5 seconds earlier.
      nextTEst.add (Calendar.MILLISECOND, -getServerTimeDifference ());
      return nextTEst;
    }
    public Calendar getServerTime () {
      return server_time_calendar = BaseResponse.getDate (server_time, this.server_time_calendar);
    }
    public int getServerTimeDifference () {
      return DateHelper.getServerDifference (getServerTime (), create);
    }
  }

  public String getTransactionError() {
    // Only an error flagged _primitive yields its code; any other error object reads as no error.
    return this.error != null && this.error._primitive ? this.error.code : null;
  }

  public static final String ERROR_TRANSACTION_LOCK = "transaction_lock";
  public static final String ERROR_CAN_BE_ORDERED_ONCE = "product_can_be_ordered_only_once";
  public static final String ERROR_REORDER_TIME_NOT_PASSED = "product_reorder_time_not_passed";
  public static final String ERROR_HAS_UNCLAIMED_ORDER = "buyer_has_unclaimed_deal";
  public static final String ERROR_NOT_AVAILABLE = "product_not_available";
  public static final String ERROR_PRICING_OPTION_NOT_AVAILABLE = "product_pricing_option_not_available";
  public static final String ERROR_POINTS_BALANCE_EXCEEDED = "loyalty_points_balance_exceeded";
  public static final String ERROR_UNDERAGE = "buyer_below_min_age";

  @Override
  public boolean hasErrors () {
    return ! TextUtils.isEmpty (this.getTransactionError ());
  }

  /**
   * The comparison is null-safe, so isError(null) is true when there is no transaction error.
   */
  public boolean isError (String error) {
    return TextUtils.equals (getTransactionError(), error);
  }

  public boolean hasPaymentUrl () {
    return ! TextUtils.isEmpty (this.payment_url);
  }
}
