/*
 * Represents one line of an order: a product with its type, amount, quantity and an optional
 * ticket image, code or PDF reference. The isType* checks compare product_type with the Type
 * constants, and the has* checks treat an empty string the same as null.
 */
package com.bravelin.apipublic.data;

import android.text.TextUtils;

import com.bravelin.api.data.HasUuid;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderLine implements Serializable, HasUuid {
    public static final String TypePdfTicket        = "pdf_ticket";
    public static final String TypeGuestList        = "guest_list_spot";
    public static final String TypePromoCode        = "promotion_code";
    public static final String TypeMerchandise      = "merchandise";
    public static final String TypeOther            = "other";
    public static final String TypeMobileTicket     = "mobile_ticket";
    public static final String TypeBarDeal          = "bar_deal";
    public static final String TypeUnknown          = "unknown";

    public BigDecimal   amount;
    public String       currency;
    public String       event_name;
    public String       product_name;
    public String       product_type;
    public String       product_uuid;
    /**
     * Nullable; Order.getProductQuantity skips any line where this is null.
     */
    public Long         quantity;
    public String       ticket_image;
    public String       ticket_code;
    public String       ticket_pdf;
    public String       uuid;

    /**
     * TextUtils.equals treats two nulls as equal, so isType(null) is true when product_type is
     * null. Every isType* helper passes a non-null constant, so all of them are false for a null
     * product_type, isTypeUnknown included.
     */
    public boolean isType(String productTypeToCheck) {
        return TextUtils.equals(productTypeToCheck, product_type);
    }

    public boolean isTypePdfTicket() {
        return isType(TypePdfTicket);
    }

    public boolean isTypeGuestList() {
        return isType(TypeGuestList);
    }

    public boolean isTypePromoCode() {
        return isType(TypePromoCode);
    }

    public boolean isTypeMerchandise() {
        return isType(TypeMerchandise);
    }

    public boolean isTypeOther() {
        return isType(TypeOther);
    }

    public boolean isTypeMobileTicket() {
        return isType(TypeMobileTicket);
    }

    public boolean isTypeBarDeal() {
        return isType(TypeBarDeal);
    }

    public boolean isTypeUnknown() {
        return isType(TypeUnknown);
    }

    /**
     * Empty and null both count as no image; hasTicketPdf and hasTicketCode follow the same rule
     * for their fields.
     */
    public boolean hasTicketImage() {
        return !TextUtils.isEmpty(ticket_image);
    }

    public boolean hasTicketPdf() {
        return !TextUtils.isEmpty(ticket_pdf);
    }

    public boolean hasTicketCode() {
        return !TextUtils.isEmpty(ticket_code);
    }

    @Override
    public String getUuid() {
        return uuid;
    }
}
