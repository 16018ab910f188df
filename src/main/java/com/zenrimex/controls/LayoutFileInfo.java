/*
 * Holds the details of one controls layout, which is identified either by a file on disk or by an
 * asset name, and carries them between Android components as a Parcelable. The parcel holds the
 * path, asset name, text fields and the x360ce flag as strings, and the private parcel constructor
 * reads them back in the same order; scale and full-screen values are not written, so a rebuilt
 * info comes back with 1.0, 1.0 and true. equals and hashCode both rely on the file and, failing
 * that, the asset name. isMwlFormat looks at the extension of whichever of the two is present.
 */
package com.zenrimex.controls;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrimex.util.FileUtils;

import java.io.File;

public final class LayoutFileInfo implements Parcelable {
    private File file;
    private String path;
    private String assetName;
    private String version;
    private String orientation;
    private String title;
    private String description;
    private String author;
    private String email;
    private boolean x360ceRequired;
    private float scaleX;
    private float scaleY;
    private boolean fullScreen;
    /**
     * Android finds the creator through a public static field with exactly this name when it
     * rebuilds an info from a parcel.
     */
    public static final LayoutFileInfo.ParcelCreator CREATOR = new LayoutFileInfo.ParcelCreator();


    public final File getFile() {
        return this.file;
    }

    public final void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public final void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public final void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public final void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public final void setX360ceRequired(boolean x360ceRequired) {
        this.x360ceRequired = x360ceRequired;
    }

    public final String getAssetName() {
        return this.assetName;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getOrientation() {
        return this.orientation;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public boolean equals(Object other) {
        // Two infos are equal by file when both have one, otherwise by asset name; if either side lacks
        // both, they are unequal.
        LayoutFileInfo that = (LayoutFileInfo) (!(other instanceof LayoutFileInfo) ? null : other);

        if (that != null) {
            File thatFile = that.file;
            File thisFile = this.file;
            if (thatFile != null && thisFile != null) {
                return thatFile.equals(thisFile);
            }

            String thatName = that.assetName;
            String thisName = this.assetName;
            if (thatName != null && thisName != null) {
                return thatName.equals(thisName);
            }
        }
        return false;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final String getEmail() {
        return this.email;
    }

    @Override
    public int hashCode() {
        // Built from what equals compares: the file when there is one, otherwise the asset name.
        File file = this.file;
        if (file != null) {
            return file.hashCode();
        }
        String value = this.assetName;
        return value != null ? value.hashCode() : 0;
    }

    public final float getScaleY() {
        return this.scaleY;
    }

    public final boolean isX360ceRequired() {
        return this.x360ceRequired;
    }

    /**
     * The file wins over the asset name when both are set, and the match is against exactly "mwl"
     * as returned by FileUtils, so "pad.mwl" gives true and "pad.xml" gives false.
     */
    public final boolean isMwlFormat() {
        File file = this.file;
        String extension;
        if (file != null) {
            extension = FileUtils.INSTANCE.getFileExtension(file);
        } else {
            String name = this.assetName;
            if (name == null) {
                // An info with neither a file nor an asset name counts as the mwl format.
                return true;
            }

            extension = FileUtils.INSTANCE.getFileExtension(name);
        }
        return "mwl".equals(extension);
    }


    @Override
    public String toString() {
        // Intended for logs; it adds the file, asset name, title and orientation to the default
        // object text.
        return super.toString() + " " + this.file + ", " + this.assetName + ", " + this.title + "," + this.orientation;
    }

    /**
     * The write order here must match the read order in the private constructor, since parcels are
     * read by position. The file itself is not written because the path is enough to rebuild it.
     * The flag goes out as the text of String.valueOf, "true" or "false".
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeString(this.assetName);
        dest.writeString(this.version);
        dest.writeString(this.orientation);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.author);
        dest.writeString(this.email);
        dest.writeString(String.valueOf(this.x360ceRequired));
    }

    /**
     * The scale and full-screen defaults are set first, because the parcel carries none of these
     * three values.
     */
    private LayoutFileInfo(Parcel parcel) {
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.fullScreen = true;
        this.path = parcel.readString();
        // The file is rebuilt from its path, which is all that the parcel holds of it.
        if (this.path != null) {
            this.file = new File(this.path);
        }
        this.assetName = parcel.readString();
        this.version = parcel.readString();
        this.orientation = parcel.readString();
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.author = parcel.readString();
        this.email = parcel.readString();
        // The flag comes back as the text that writeToParcel produced.
        String x360ceRequired = parcel.readString();
        // A missing value reads as not required.
        this.x360ceRequired = Boolean.parseBoolean(x360ceRequired == null ? "false" : x360ceRequired);
    }

    /**
     * A null file leaves both file and path null, so equality and isMwlFormat fall back to the
     * asset name. Otherwise the path is stored as the absolute path of the file.
     */
    public LayoutFileInfo(File file, String version) {
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.fullScreen = true;
        if (file != null) {
            this.file = file;
            this.path = file.getAbsolutePath();
        }
        this.assetName = "";
        this.version = version;
        this.title = "";
        this.description = "";
        this.author = "";
        this.email = "";
    }

    /**
     * Only the class itself can construct the creator, so the CREATOR field is its single
     * instance.
     */
    public static final class ParcelCreator implements Parcelable.Creator {

        private ParcelCreator() {
        }

        /**
         * Typed helper that the interface method createFromParcel delegates to.
         */
        public LayoutFileInfo parseFromParcel(Parcel parcel) {
            return new LayoutFileInfo(parcel);
        }

        /**
         * Returns an array whose slots are all null, for Android to fill in.
         */
        public LayoutFileInfo[] newArrayOf(int size) {
            return new LayoutFileInfo[size];
        }

        /**
         * Implements the raw Parcelable.Creator method by forwarding to the typed helper.
         */
        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.parseFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return this.newArrayOf(size);
        }
    }
}
