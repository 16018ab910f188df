package com.zenrimex.controls;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrimex.util.FileUtils;

import java.io.File;

/**
 * Metadata for one layout file; it can be passed between components as a Parcelable.
 */
public final class LayoutFileInfo implements Parcelable {
    private File file;
    private String path;
    private String name;
    private String version;
    private String category;
    private String author;
    private String website;
    private String thumbnail;
    private String description;
    private boolean locked;
    private float scaleX;
    private float scaleY;
    private boolean visible;
    public static final LayoutFileInfo.ParcelCreator CREATOR = new LayoutFileInfo.ParcelCreator();


    public final File getFile() {
        return this.file;
    }

    public final void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final String getName() {
        return this.name;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final String getCategory() {
        return this.category;
    }

    public final void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public boolean equals(Object other) {
        // Two infos are equal by file when both have one, otherwise by name; if either side lacks
        // both, they are unequal.
        LayoutFileInfo that = (LayoutFileInfo) (!(other instanceof LayoutFileInfo) ? null : other);

        if (that != null) {
            File thatFile = that.file;
            File thisFile = this.file;
            if (thatFile != null && thisFile != null) {
                return thatFile.equals(thisFile);
            }

            String thatName = that.name;
            String thisName = this.name;
            if (thatName != null && thisName != null) {
                return thatName.equals(thisName);
            }
        }
        return false;
    }

    public final String getWebsite() {
        return this.website;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getThumbnail() {
        return this.thumbnail;
    }

    public final String getDescription() {
        return this.description;
    }

    @Override
    public int hashCode() {
        File file = this.file;
        int hash = (file != null ? file.hashCode() : 0) * 31;
        String value = this.path;
        hash = (hash + (value != null ? value.hashCode() : 0)) * 31;
        value = this.name;
        hash = (hash + (value != null ? value.hashCode() : 0)) * 31;
        value = this.version;
        hash = (hash + (value != null ? value.hashCode() : 0)) * 31;
        value = this.category;
        hash = (hash + (value != null ? value.hashCode() : 0)) * 31;
        value = this.author;
        hash = (hash + (value != null ? value.hashCode() : 0)) * 31;
        value = this.website;
        hash = (hash + (value != null ? value.hashCode() : 0)) * 31;
        value = this.thumbnail;
        hash = (hash + (value != null ? value.hashCode() : 0)) * 31;
        value = this.description;
        hash = ((hash + (value != null ? value.hashCode() : 0)) * 31 + Float.valueOf(this.scaleX).hashCode()) * 31 + Float.valueOf(this.scaleY).hashCode();
        return hash * 31 + Boolean.valueOf(this.locked).hashCode();
    }

    public final float getScaleY() {
        return this.scaleY;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final boolean isMwlFormat() {
        File file = this.file;
        String extension;
        if (file != null) {
            extension = FileUtils.INSTANCE.getFileExtension(file);
        } else {
            String name = this.name;
            if (name == null) {
                // An info with neither a file nor a name counts as the mwl format.
                return true;
            }

            extension = FileUtils.INSTANCE.getFileExtension(name);
        }
        return "mwl".equals(extension);
    }


    @Override
    public String toString() {
        return super.toString() + " " + this.file + ", " + this.name + ", " + this.author + "," + this.category;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeString(this.version);
        dest.writeString(this.category);
        dest.writeString(this.author);
        dest.writeString(this.website);
        dest.writeString(this.thumbnail);
        dest.writeString(this.description);
        // The flag is written as text, and the reading constructor parses it back.
        dest.writeString(String.valueOf(this.locked));
    }

    /**
     * Fields must be read in the same order writeToParcel wrote them.
     */
    private LayoutFileInfo(Parcel parcel) {
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.visible = true;
        this.path = parcel.readString();
        this.name = parcel.readString();
        this.version = parcel.readString();
        this.category = parcel.readString();
        this.author = parcel.readString();
        this.website = parcel.readString();
        this.thumbnail = parcel.readString();
        this.description = parcel.readString();
        String locked = parcel.readString();
        // A missing value reads as unlocked.
        this.locked = Boolean.parseBoolean(locked == null ? "false" : locked);
    }

    public LayoutFileInfo(File file, String version) {
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.visible = true;
        // With a null file, path and file both stay null.
        if (file != null) {
            this.file = file;
            this.path = file.getAbsolutePath();
        }
        this.name = "";
        this.version = version;
        this.author = "";
        this.website = "";
        this.thumbnail = "";
        this.description = "";
    }

    /**
     * The creator Android uses to rebuild instances from a parcel.
     */
    public static final class ParcelCreator implements Parcelable.Creator {

        private ParcelCreator() {
        }

        public LayoutFileInfo parseFromParcel(Parcel parcel) {
            return new LayoutFileInfo(parcel);
        }

        public LayoutFileInfo[] newArrayOf(int size) {
            return new LayoutFileInfo[size];
        }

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
