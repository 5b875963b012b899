/*
 * Carries one ROM's download address, checksum, release notes, validation flag and local path, and
 * moves them between components through a Parcel.
 */
package client.ota.data.model.rom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ROM offered by the OTA server, filled from its JSON answer, or a local package that has only
 * a path.
 */
public class RomInfo implements Parcelable {
    private String url;
    private String checksum;
    private String releaseNotes;
    private boolean validated;
    private String path;

    public RomInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value.
     */
    protected RomInfo(Parcel in) {
        url = in.readString();
        checksum = in.readString();
        releaseNotes = in.readString();
        // The boolean travels as an int, with nonzero meaning true, to match the 1 or 0 written in
        // writeToParcel.
        validated = in.readInt() != 0;
        path = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public boolean isValidated() {
        return validated;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(checksum);
        dest.writeString(releaseNotes);
        dest.writeInt(validated ? 1 : 0);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by name to rebuild RomInfo objects and arrays from
     * a Parcel.
     */
    public static final Creator<RomInfo> CREATOR = new Creator<RomInfo>() {
        @Override
        public RomInfo createFromParcel(Parcel in) {
            return new RomInfo(in);
        }

        @Override
        public RomInfo[] newArray(int size) {
            return new RomInfo[size];
        }
    };
}
