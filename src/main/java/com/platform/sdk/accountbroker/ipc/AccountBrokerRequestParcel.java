/*
 * Carries an account broker request across a binder as one length-prefixed record. writeToParcel
 * puts a size header before nine fields in a fixed order, and readFromParcel reads them back in
 * that same order, stopping once the recorded size is used up. CREATOR builds an empty object and
 * fills it through readFromParcel. Because the reader always seeks to the end given by the header,
 * a longer record from a newer writer is skipped cleanly, and fields missing from a shorter record
 * keep their defaults.
 */
package com.platform.sdk.accountbroker.ipc;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Binder request object for the account broker.
 */
public class AccountBrokerRequestParcel implements Parcelable {
    public String packageName;
    public String certificateSha256;
    public String productId;
    public String clientId;
    public String appId;
    public String installationId;
    public String resourceAudience;
    public String[] scopes;
    public String nonce;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int startPos = out.dataPosition(); // remember position where size will be written
        // A placeholder is needed here because the real size is only known after every field has
        // been written.
        out.writeInt(0); // Temporarily set the object size to 0.
        out.writeString(packageName);
        out.writeString(certificateSha256);
        out.writeString(productId);
        out.writeString(clientId);
        out.writeString(appId);
        out.writeString(installationId);
        out.writeString(resourceAudience);
        out.writeStringArray(scopes);
        out.writeString(nonce);
        int endPos = out.dataPosition(); // remember the end position
        out.setDataPosition(startPos); // Set the start position
        // The stored size counts the four-byte header as well, so fields taking 60 bytes give a
        // size of 64; this is why the reader rejects any size below 4.
        out.writeInt(endPos - startPos); // overwrite with the actual size of the object
        out.setDataPosition(endPos); // return to the end position
    }

    public final void readFromParcel(Parcel in) {
        int startPos = in.dataPosition(); // remember the start position
        int size = in.readInt();
        try {
            // A size under 4 cannot even cover the header itself; the finally block still runs
            // after this throw.
            if (size < 4) {
                throw new BadParcelableException("Parcelable too small");
            }
            // Fields are read in order until the written size is used up.
            if (in.dataPosition() - startPos >= size) return;
            packageName = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            certificateSha256 = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            productId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            clientId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            appId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            installationId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            resourceAudience = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            // createStringArray reads the count-prefixed array produced by writeStringArray and
            // returns null when a null array was written.
            scopes = in.createStringArray();
            if (in.dataPosition() - startPos >= size) return;
            nonce = in.readString();
        } finally {
            // Rejects a header whose end position would not fit in an int before seeking to it.
            if (startPos > Integer.MAX_VALUE - size) {
                throw new BadParcelableException("Overflow in the size of parcelable");
            }
            // Moves to just past this record even if fewer fields were read, so whatever follows
            // in the parcel stays aligned.
            in.setDataPosition(startPos + size); // offset the reading position
        }
    }

    public static final Parcelable.Creator<AccountBrokerRequestParcel> CREATOR =
            new Parcelable.Creator<AccountBrokerRequestParcel>() {
                @Override
                public AccountBrokerRequestParcel createFromParcel(Parcel source) {
                    AccountBrokerRequestParcel object = new AccountBrokerRequestParcel();
                    // The source must be positioned at this record's size header when the creator
                    // is called.
                    object.readFromParcel(source);
                    return object;
                }

                @Override
                public AccountBrokerRequestParcel[] newArray(int size) {
                    return new AccountBrokerRequestParcel[size];
                }
            };
}
