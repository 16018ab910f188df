/*
 * Decodes a fixed-layout binary file record into an MfspFileInfo holding a name, a hidden flag, a
 * type, three timestamps, a size and a checksum. Companion.parse reads the first 28 bytes as fixed
 * fields and scans from offset 28 for a UTF-16LE name. It fills the object through the setters,
 * and the getters expose the decoded values. parse returns null when no name terminator appears
 * within 520 bytes.
 */
package com.zenrimex.utilitytools;

import com.zenrimex.util.AppUtils;

import java.nio.charset.Charset;

public final class MfspFileInfo {
    private boolean hidden;
    private String name;
    private String title;
    private int type;
    /**
     * The three times hold milliseconds, converted from the seconds stored in the record.
     */
    private long createdTime;
    private long accessedTime;
    private long modifiedTime;
    private long size;
    private long checksum;

    public final boolean isHidden() {
        return this.hidden;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final long getCreatedTime() {
        return this.createdTime;
    }

    public final void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public final long getAccessedTime() {
        return this.accessedTime;
    }

    public final void setAccessedTime(long accessedTime) {
        this.accessedTime = accessedTime;
    }

    public final long getModifiedTime() {
        return this.modifiedTime;
    }

    public final void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public final long getSize() {
        return this.size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final long getChecksum() {
        return this.checksum;
    }

    public final void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public static final MfspFileInfo.Companion Companion = new MfspFileInfo.Companion();

    public static final class Companion {
        public final MfspFileInfo parse(byte[] byMFSPFile) {
            MfspFileInfo fileInfo = new MfspFileInfo();
            // The name starts at offset 28 and ends with a double zero byte
            int len;
            // The loop steps two bytes at a time, so it checks only whole UTF-16 code units; a
            // unit with a zero low byte and a nonzero high byte, such as 00 01, does not end the
            // name. The scan reads up to offset 547, so the array needs at least 548 bytes unless
            // a terminator comes earlier.
            for (len = 0; len < 520; len += 2) {
                if (byMFSPFile[28 + len] == 0 && len < 519) {
                    if (byMFSPFile[28 + len + 1] == 0) {
                        break;
                    }
                }
            }

            // Reaching 520 means the name area holds no terminator, and parse gives null.
            if (len == 520) {
                return null;
            } else {
                // len is always even here, so byName holds exactly the name's bytes without the
                // terminator; for example, 41 00 42 00 00 00 stops at len 4 and decodes to "AB".
                byte[] byName = new byte[len % 2 == 1 ? len + 1 : len];
                System.arraycopy(byMFSPFile, 28, byName, 0, byName.length);
                String charsetName = "UTF-16LE";
                Charset charset = Charset.forName(charsetName);
                fileInfo.setName(new String(byName, charset));
                fileInfo.setHidden(false);

                // Any of the first four bytes above zero marks the entry hidden; bytes are signed,
                // so values 0x80 to 0xFF count as negative and do not set it.
                for (int index = 0; index < 4; ++index) {
                    if (byMFSPFile[index] > 0) {
                        fileInfo.setHidden(true);
                        break;
                    }
                }

                fileInfo.setType(AppUtils.readInt(byMFSPFile, 4));
                // Times are stored in seconds
                int seconds = AppUtils.readInt(byMFSPFile, 8);
                // Casting before multiplying keeps the product in long range; 1,000,000 s becomes
                // 1,000,000,000 ms, and 3,000,000 s gives 3,000,000,000 ms, which an int multiply
                // would overflow.
                long value = (long) seconds * 1000L;
                fileInfo.setCreatedTime(value);
                seconds = AppUtils.readInt(byMFSPFile, 12);
                value = (long) seconds * 1000L;
                fileInfo.setAccessedTime(value);
                seconds = AppUtils.readInt(byMFSPFile, 16);
                value = (long) seconds * 1000L;
                fileInfo.setModifiedTime(value);
                // Size and checksum come from 4-byte unsigned reads at offsets 20 and 24 and are
                // stored as longs.
                value = AppUtils.readUnsigned(byMFSPFile, 20, 4);
                fileInfo.setSize(value);
                value = AppUtils.readUnsigned(byMFSPFile, 24, 4);
                fileInfo.setChecksum(value);
                return fileInfo;
            }
        }

        private Companion() {
        }
    }
}
