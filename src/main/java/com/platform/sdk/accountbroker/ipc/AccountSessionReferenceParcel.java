package com.platform.sdk.accountbroker.ipc;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reference to an account session.
 */
public class AccountSessionReferenceParcel implements Parcelable {
    /**
     * The wire order follows this declaration order, so new fields go after clientId.
     */
    public String accountSessionId;
    public String tokenId;
    public String accountId;
    public String productId;
    public String appId;
    public String clientId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The layout is a 4-byte size prefix that includes itself, then six strings; 60 bytes of
        // strings give a size of 64.
        int startPos = out.dataPosition(); // remember position where size will be written
        out.writeInt(0); // Temporarily set the object size to 0.
        out.writeString(accountSessionId);
        out.writeString(tokenId);
        out.writeString(accountId);
        out.writeString(productId);
        out.writeString(appId);
        out.writeString(clientId);
        int endPos = out.dataPosition(); // remember the end position
        out.setDataPosition(startPos); // Set the start position
        out.writeInt(endPos - startPos); // overwrite with the actual size of the object
        out.setDataPosition(endPos); // return to the end position
    }

    public final void readFromParcel(Parcel in) {
        int startPos = in.dataPosition(); // remember the start position
        // The size is captured first so the finally block can always skip to the end of this
        // object.
        int size = in.readInt();
        try {
            // A size under 4 cannot even cover its own prefix.
            if (size < 4) {
                throw new BadParcelableException("Parcelable too small");
            }
            // Fields are read in order until the written size is used up.
            if (in.dataPosition() - startPos >= size) return;
            // Fields beyond the writer's size stay null.
            accountSessionId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            tokenId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            accountId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            productId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            appId = in.readString();
            if (in.dataPosition() - startPos >= size) return;
            clientId = in.readString();
        } finally {
            // This runs on every exit, including early returns, and refuses a size that would push
            // startPos + size past Integer.MAX_VALUE.
            if (startPos > Integer.MAX_VALUE - size) {
                throw new BadParcelableException("Overflow in the size of parcelable");
            }
            // Skips anything a longer writer put after clientId, so the next object starts in the
            // right place.
            in.setDataPosition(startPos + size); // offset the reading position
        }
    }

    public static final Parcelable.Creator<AccountSessionReferenceParcel> CREATOR =
            new Parcelable.Creator<AccountSessionReferenceParcel>() {
                @Override
                public AccountSessionReferenceParcel createFromParcel(Parcel source) {
                    AccountSessionReferenceParcel object = new AccountSessionReferenceParcel();
                    object.readFromParcel(source);
                    return object;
                }

                @Override
                public AccountSessionReferenceParcel[] newArray(int size) {
                    return new AccountSessionReferenceParcel[size];
                }
            };
}
