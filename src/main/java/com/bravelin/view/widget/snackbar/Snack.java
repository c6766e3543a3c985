/*
 * Holds one immutable message (title, text, photo, deeplink, time, display duration and an
 * attached Parcelable) and flattens it to and from a Parcel so it can be saved and restored.
 */
package com.bravelin.view.widget.snackbar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

class Snack implements Parcelable {
    final CharSequence mText;
    final String mPhoto;
    final String mDeeplink;
    final Date mTime;
    final short mDuration;
    final String mTitle;
    final Parcelable mItem;

    Snack(
        String title,
        CharSequence text,
        String photo,
        String deeplink,
        Date time,
        short duration,
        Parcelable item
    ) {
        mTitle = title;
        mText = text;
        mPhoto = photo;
        mDeeplink = deeplink;
        mTime = time;
        mDuration = duration;
        mItem = item;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * misreads every later field.
     */
    Snack(Parcel source) {
        mTitle = source.readString();
        mText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        mPhoto = source.readString();
        mDeeplink = source.readString();
        // The Date was written with writeValue, which records its type, so readValue can rebuild
        // it, including null.
        mTime = (Date) source.readValue(source.getClass().getClassLoader());
        // Parcel has no short writer, so duration travels as an int and is narrowed back here.
        mDuration = (short) source.readInt();
        // Snack's class loader is used to find the class of the nested Parcelable.
        mItem = source.readParcelable(Snack.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        TextUtils.writeToParcel(mText, dest, 0);
        dest.writeString(mPhoto);
        dest.writeString(mDeeplink);
        dest.writeValue(mTime);
        dest.writeInt(mDuration);
        dest.writeParcelable(mItem, 0);
    }

    public static final Parcelable.Creator<Snack> CREATOR = new Parcelable.Creator<Snack>() {
        @Override
        public Snack createFromParcel(Parcel source) {
            return new Snack(source);
        }

        @Override
        public Snack[] newArray(int size) {
            return new Snack[size];
        }
    };
}
