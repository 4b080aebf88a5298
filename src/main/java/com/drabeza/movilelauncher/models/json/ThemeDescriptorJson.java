/*
 * Identifies a theme by its id and version, read from JSON and passed between Android components
 * as a Parcelable. writeToParcel writes the id and then the version, and the Parcel constructor
 * reads them back in that same order, so the two must change together.
 */
package com.drabeza.movilelauncher.models.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ThemeDescriptorJson implements Parcelable {
    @SerializedName("id")
    private String mId;
    @SerializedName("version")
    private int mVersion;

    protected ThemeDescriptorJson(Parcel in) {
        mId = in.readString();
        mVersion = in.readInt();
    }

    public String getId() {
        // Never returns null and gives an empty string when the id is unset. equals compares the
        // raw field instead, so a null id and an empty id do not match there.
        if (mId != null) {
            return mId;
        } else {
            return "";
        }
    }

    public int getVersion() {
        return mVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThemeDescriptorJson that = (ThemeDescriptorJson) o;

        // Two descriptors are equal only when their versions match and their ids are either both
        // null or equal.
        if (mVersion != that.mVersion) return false;
        return !(mId != null ? !mId.equals(that.mId) : that.mId != null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mVersion);
    }

    public static final Creator<ThemeDescriptorJson> CREATOR = new Creator<ThemeDescriptorJson>() {
        @Override
        public ThemeDescriptorJson createFromParcel(Parcel in) {
            return new ThemeDescriptorJson(in);
        }

        @Override
        public ThemeDescriptorJson[] newArray(int size) {
            return new ThemeDescriptorJson[size];
        }
    };
}
