/*
 * Holds the metadata of one saved layout archive: its file, format version, name, orientation,
 * description, author and email, as read back by LayoutParser.getLayoutInfo.
 */
package com.zenrimex.controls;

import java.io.File;

public class LayoutInfo {
    public File file;
    public String version;
    public String name;
    public String orientation;
    public String description;
    public String author;
    public String email;

    /**
     * Sets name, description, author and email to empty strings but leaves orientation null, so
     * callers fill the remaining fields afterwards, as getLayoutInfo does from the XML.
     */
    public LayoutInfo(File file, String version) {
        this.file = file;
        this.version = version;
        name = "";
        description = "";
        author = "";
        email = "";
    }

    public LayoutInfo(File file, String version, String orientation, String name, String description, String author,
            String email) {
        this.file = file;
        this.version = version;
        this.orientation = orientation;
        this.name = name;
        this.description = description;
        this.author = author;
        this.email = email;
    }

}
