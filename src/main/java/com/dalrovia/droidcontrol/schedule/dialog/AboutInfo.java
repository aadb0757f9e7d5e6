/*
 * Immutable, parcelable holder for the five non-null strings shown in the about box. The public
 * constructor rejects null for each field. writeToParcel writes the fields in declaration order,
 * and the parcel constructor reads them back in that same order through readRequiredString, so
 * adding, removing or reordering a field has to change both sides together.
 */
package com.dalrovia.droidcontrol.schedule.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class AboutInfo implements Parcelable {
    private final String versionName;
    private final String name;
    private final String profileLabel;
    private final String status;

    private final String licenseName;
    /**
     * Android uses CREATOR to rebuild instances from a parcel, for example when AboutDialog reads
     * its arguments with getParcelable.
     */
    public static final Creator<AboutInfo> CREATOR = new Creator<AboutInfo>() {
        public AboutInfo createFromParcel(Parcel p) {
            Intrinsics.checkNotNullParameter(p, "parcel");
            return new AboutInfo(p);
        }

        public AboutInfo[] newArray(int size) {
            return new AboutInfo[size];
        }
    };

    public final String getVersionName() {
        return this.versionName;
    }

    public final String getName() {
        return this.name;
    }

    public final String getProfileLabel() {
        return this.profileLabel;
    }

    public final String getStatus() {
        return this.status;
    }

    public final String getLicenseName() {
        return this.licenseName;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "parcel");
        dest.writeString(versionName);
        dest.writeString(name);
        dest.writeString(profileLabel);
        dest.writeString(status);
        dest.writeString(licenseName);
    }

    public AboutInfo(String versionName, String name, String profileLabel, String status, String licenseName) {
        Intrinsics.checkNotNullParameter(versionName, "versionName");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(profileLabel, "profileLabel");
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(licenseName, "licenseName");

        this.versionName = versionName;
        this.name = name;
        this.profileLabel = profileLabel;
        this.status = status;
        this.licenseName = licenseName;
    }

    private AboutInfo(Parcel p) {
        // Java evaluates these arguments left to right, so the five reads consume the parcel in
        // the order writeToParcel wrote them: versionName, name, profileLabel, status,
        // licenseName.
        this(readRequiredString(p), readRequiredString(p), readRequiredString(p), readRequiredString(p), readRequiredString(p));
    }

    // Reads the next string from the parcel and fails if it is missing.
    private static String readRequiredString(Parcel p) {
        String value = p.readString();
        // A null string from the parcel throws here, so a rebuilt instance keeps the same non-null
        // guarantee as the public constructor.
        Intrinsics.checkNotNull(value);
        Intrinsics.checkNotNullExpressionValue(value, "p.readString()!!");
        return value;
    }
}
