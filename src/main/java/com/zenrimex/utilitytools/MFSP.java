package com.zenrimex.utilitytools;

import com.zenrimex.network.NetworkConnection;
import com.zenrimex.network.SocketConnection;
import com.zenrimex.ui.ProgressDialog;
import com.zenrimex.util.AppUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * My Computer file protocol (MFSP), client side. MFSPPrepareThread opens the session: it sends
 * [0x0C, 0x03] over UDP 28451 (Wi-Fi; the host answers 0x04 and the link is then TCP 28452) or
 * [0x0C, 0x02] over the Bluetooth link (answer 0x04; the same link carries MFSP).
 * Wire format: ints are 4 bytes big-endian (AppUtils.writeInt / readInt); a path is
 * [int byteLength][bytes], the bytes being Java "UTF-16" (BOM FE FF, then big-endian text); "\"
 * is the root that lists the drives. Requests start with one command byte:
 * - 1 LIST   [1][path]            -> [int count] (negative: cannot list), then count records of 548
 *   bytes: int drive (non-zero for a drive entry), int attributes (WIN32 FILE_ATTRIBUTE_*; the
 *   drive type for drives), int created, int accessed, int modified (seconds since 1970), uint32
 *   sizeHigh, uint32 sizeLow (drives: free and total MB), then the name as UTF-16LE in 520 bytes,
 *   zero terminated (see MfspFileInfo.parse).
 * - 2 GET    [2][path]            -> [byte status][8-byte big-endian length][length bytes]
 * - 3 DELETE [3][path]            -> [byte status]
 * - 4 RENAME [4][path][new path]  -> [byte status]
 * - 0 QUIT   [0]                  -> no answer; ends a Bluetooth session (a TCP session ends when
 *   the phone closes the link).
 * status: 3 = done, 4 = failed.
 */
public class MFSP {
    static final byte CMD_QUIT = 0;
    static final byte CMD_LIST = 1;
    static final byte CMD_GET = 2;
    static final byte CMD_DELETE = 3;
    static final byte CMD_RENAME = 4;
    static final byte RESULT_OK = 3;
    static final byte RESULT_FAILED = 4;
    static final int RECORD_SIZE = 548;

    private final NetworkConnection m_link;

    public MFSP(NetworkConnection link) {
        m_link = link;
    }

    private void sendCommand(byte cmd, byte[]... paths) throws IOException {
        int size = 1;
        for (byte[] path : paths) size += 4 + path.length;
        byte[] data = new byte[size];
        data[0] = cmd;
        int off = 1;
        for (byte[] path : paths) {
            AppUtils.writeInt(path.length, data, off);
            System.arraycopy(path, 0, data, off + 4, path.length);
            off += 4 + path.length;
        }
        m_link.write(data);
    }

    private byte readStatus() throws IOException {
        byte[] status = new byte[1];
        m_link.readFully(status, 1);
        return status[0];
    }

    /**
     * Returns null when the host cannot list the directory.
     */
    public List<MfspFileInfo> ListDir(byte[] path, ProgressDialog dialog) throws IOException {
        sendCommand(CMD_LIST, path);
        int count = m_link.readInt();
        if (count < 0) return null;
        if (dialog != null) dialog.setMax(count);
        List<MfspFileInfo> files = new ArrayList<MfspFileInfo>();
        byte[] record = new byte[RECORD_SIZE];
        for (int i = 0; i < count; i++) {
            m_link.readFully(record, RECORD_SIZE);
            MfspFileInfo file = MfspFileInfo.Companion.parse(record);
            if (file != null) files.add(file);
            if (dialog != null) dialog.setProgress(i + 1);
        }
        return files;
    }

    public void DowloadFile(byte[] path, ProgressDialog dialog, File dest) throws IOException {
        sendCommand(CMD_GET, path);
        if (readStatus() != RESULT_OK) throw new IOException("download refused");
        byte[] buffer = new byte[8];
        m_link.readFully(buffer, 8);
        long length = AppUtils.readUnsigned(buffer, 0, 8);
        if (dialog != null) dialog.setMax(length);
        buffer = new byte[10240];
        FileOutputStream out = new FileOutputStream(dest);
        try {
            long received = 0;
            while (received < length) {
                int count = m_link.readPartial(buffer, 0, (int) Math.min(buffer.length, length - received));
                if (count <= 0) throw new EOFException();
                out.write(buffer, 0, count);
                received += count;
                if (dialog != null) dialog.setProgress(received);
            }
        } finally {
            out.close();
        }
    }

    public byte DeleteFile(byte[] path) throws IOException {
        sendCommand(CMD_DELETE, path);
        return readStatus();
    }

    public byte RenameFile(byte[] path, byte[] newPath) throws IOException {
        sendCommand(CMD_RENAME, path, newPath);
        return readStatus();
    }

    /**
     * Ends the session (called on the UI thread). The TCP data link belongs to this session and is
     * closed; the Bluetooth link is the main connection, so it only gets QUIT (its writes are queued).
     */
    public void Cleanup() {
        if (m_link instanceof SocketConnection) {
            m_link.close();
            return;
        }
        try {
            m_link.write(new byte[]{CMD_QUIT});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
