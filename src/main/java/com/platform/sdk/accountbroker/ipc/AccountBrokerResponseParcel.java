/*
 * Carries the account broker's reply, an access token with its expiry and identifying fields,
 * across a binder as a length-prefixed record. writeToParcel writes a size header and then
 * thirteen fields in a fixed order; readFromParcel reads them in the same order until the size is
 * used up and then seeks to the record's end. CREATOR creates an empty instance and fills it
 * through readFromParcel. Fields absent from a shorter record keep their initial values, and
 * trailing data from a longer record is skipped.
 */
package com.platform.sdk.accountbroker.ipc;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Binder response object of the account broker carrying an access token.
 */
public class AccountBrokerResponseParcel implements Parcelable {
    public String responseId;
    public String accessToken;
    /**
     * Stays 0 when the incoming record ends before this field, since readFromParcel then never
     * assigns it.
     */
    public long expiresAtEpochMillis = 0L;
    public String subject;
    public String accountId;
    public String productId;
    public String accountSessionId;
    public String tokenId;
    public String audience;
    public String appId;
    public String clientId;
    public String[] scopes;
    public String requestNonce;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int startPos = out.dataPosition(); // remember position where size will be written
        // The zero is overwritten once the end position is known, so the header ends up holding
        // the full record length.
        out.writeInt(0); // Temporarily set the object size to 0.
        out.writeString(responseId);
        out.writeString(accessToken);
        out.writeLong(expiresAtEpochMillis);
        out.writeString(subject);
        out.writeString(accountId);
        out.writeString(productId);
        out.writeString(accountSessionId);
        out.writeString(tokenId);
        out.writeString(audience);
        out.writeString(appId);
        out.writeString(clientId);
        out.writeStringArray(scopes);
        out.writeString(requestNonce);
        int endPos = out.dataPosition(); // remember the end position
        out.setDataPosition(startPos); // Set the start position
        // The length includes the four header bytes; for example, fields occupying 100 bytes give
        // a stored size of 104.
        out.writeInt(endPos - startPos); // overwrite with the actual size of the object
        out.setDataPosition(endPos); // return to the end position
    }

    public final void readFromParcel(Parcel in) {
        int startPos = in.dataPosition(); // remember the start position
        int size = in.readInt();
        try {
            // Any size under 4 is impossible for a record that starts with a four-byte header, so
            // it is refused at once.
            if (size < 4) {
                throw new BadParcelableException("Parcelable too small");
            }
            // Fields are read in order until the written size is used up.
            if (in.dataPosition() - startPos >= size) return;
            responseId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            accessToken = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            // Unlike its neighbours this field is a fixed eight-byte long, so the position check
            // before it matters just as much as for the strings.
            expiresAtEpochMillis = in.readLong();
            if (in.dataPosition() - startPos >= size) return;
            subject = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            accountId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            productId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            accountSessionId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            tokenId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            audience = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            appId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            clientId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            // A null array written by writeStringArray comes back as null here rather than as an
            // empty array.
            scopes = in.createStringArray();
            if (in.dataPosition() - startPos >= size) return;
            requestNonce = in.readString();
        } finally {
            // Guards the addition below: when startPos plus size would exceed Integer.MAX_VALUE,
            // the record is refused instead of seeking to a wrapped negative position.
            if (startPos > Integer.MAX_VALUE - size) {
                throw new BadParcelableException("Overflow in the size of parcelable");
            }
            // Leaves the parcel just after this record whether or not every field was read.
            in.setDataPosition(startPos + size); // offset the reading position
        }
    }

    public static final Parcelable.Creator<AccountBrokerResponseParcel> CREATOR =
            new Parcelable.Creator<AccountBrokerResponseParcel>() {
                @Override
                public AccountBrokerResponseParcel createFromParcel(Parcel source) {
                    AccountBrokerResponseParcel object = new AccountBrokerResponseParcel();
                    // Relies on the source being positioned at the start of the record's size
                    // header.
                    object.readFromParcel(source);
                    return object;
                }

                @Override
                public AccountBrokerResponseParcel[] newArray(int size) {
                    return new AccountBrokerResponseParcel[size];
                }
            };
}
