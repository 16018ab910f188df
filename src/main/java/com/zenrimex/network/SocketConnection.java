/*
 * Blocking TCP client for the NetworkConnection contract, connected when it is built. Reads of
 * fixed-size values go through readFully, so they wait until every byte has arrived or the stream
 * ends. Strings travel as a 4-byte length followed by the encoded bytes, and every write is
 * flushed at once. Number encoding is left to AppUtils.
 */
package com.zenrimex.network;

import android.util.Log;

import com.zenrimex.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public final class SocketConnection implements NetworkConnection{

    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final Socket socket;

    public SocketConnection(InetAddress inetAddress, int port) throws IOException {
        this.socket = new Socket();
        // Throws SocketTimeoutException if the connect takes longer than 3000 ms, so no half-built
        // object is returned.
        this.socket.connect(new InetSocketAddress(inetAddress,port), 3000);
        this.socket.setReuseAddress(true);
        InputStream input = this.socket.getInputStream();
        this.inputStream = input;

        OutputStream output = this.socket.getOutputStream();
        this.outputStream = output;
    }

    @Override
    public int readAvailable(byte[] data) throws IOException {
        return this.inputStream.read(data);
    }

    @Override
    public int readPartial(byte[] data, int offset, int maxSize) throws IOException {
        return this.inputStream.read(data, offset, maxSize) ;
    }

    @Override
    public void readFully(byte[] data, int maxSize) throws IOException {
        int left = maxSize;
        int offset = 0;
        while (left > 0) {
            int count;
            count = readPartial(data, offset, maxSize - offset);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
            left = maxSize - offset;
        }
    }

    @Override
    public int readInt() throws IOException {
        byte[] piece = new byte[4];
        readFully(piece,4);
        return AppUtils.readInt(piece, 0);
    }

    @Override
    public String readString() throws IOException {
        // The length prefix counts bytes, not characters, so 6 bytes decode to three UTF-16 code
        // units. A length of 0 gives an empty string, and a negative one is rejected.
        int size = readInt();
        if (size < 0) {
            throw new IOException("invalid string length: " + size);
        }
        byte[] chunk = new byte[8192];
        // Reading in 8 KB chunks and capping the starting capacity keep a large claimed length
        // from allocating it all up front.
        ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int left = size;
        while (left > 0) {
            int count = readPartial(chunk, 0, Math.min(left, chunk.length));
            if (count < 0) {
                throw new EOFException();
            }
            collected.write(chunk, 0, count);
            left -= count;
        }
        byte[] stringdata = collected.toByteArray();
        String data = new String(stringdata, Charset.forName("UTF-16LE"));
        return data;
    }

    public final byte readByte() throws IOException {
        byte[] data = new byte[1];
        readFully(data, 1);
        return data[0];
    }

    public final float readFloat() throws IOException {
        byte[] data = new byte[4];
        readFully(data, 4);
        return AppUtils.readFloat(data, 0);
    }

    public final long readLong() throws IOException {
        byte[] data = new byte[8];
        readFully(data, 8);
        return AppUtils.readUnsigned(data,0,8);
    }

    public final InetAddress getRemoteAddress() {

        // Returns the peer this socket was connected to, which stays available after close.
        return this.socket.getInetAddress();
    }

    /**
     * Sends the first maxSize bytes of data and flushes.
     */
    public final Boolean writeFully(byte[] data, int maxSize) throws IOException {
        this.outputStream.write(data, 0, maxSize);
        this.outputStream.flush();
        return null;
    }

    @Override
    public Boolean write(byte[] data) throws IOException {
        this.outputStream.write(data);
        this.outputStream.flush();
        return true;
    }

    public Boolean writeRange(byte[] data, int offset, int maxlen) throws IOException {

        this.outputStream.write(data, offset, maxlen);

        this.outputStream.flush();
        return null;
    }

    public final Boolean writeInt(int value) throws IOException {

        byte[] data = new byte[4];
        AppUtils.writeInt(value, data, 0);
        return this.write(data);
    }

    /**
     * The length header counts the bytes of the encoded array, matching what readString expects on
     * the other end.
     */
    public final Boolean writeString(String str) throws IOException {

        byte[] strRaw = AppUtils.toUtf16WithBom(str);
        writeInt(strRaw.length);
        write(strRaw);
        return true;
    }

    @Override
    public Boolean close() {
        // Streams are closed before the socket. An IOException is printed and swallowed, and the
        // method returns null.
        try {
            this.outputStream.close();
            this.inputStream.close();
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final Boolean writeWithPrefixSize(byte[] data) throws IOException {
        final byte[] length = new byte[4];
        AppUtils.writeInt(data.length, length, 0);
        // The header is not flushed here; write flushes it together with the data.
        outputStream.write(length);

        this.write(data);

        Log.e("try","sendWithPrefixSize "
                +data.length+","
                +data[0]+", "
                +data[1]+","
                +data[2]+","
                +data[3]+",");
        return true;
    }

    @Override
    public boolean isConnected() {
        // Socket.isConnected stays true after close once it has ever connected, so isClosed must
        // also be checked.
        if ((!socket.isClosed() && socket.isConnected())){
            return true;
        }
        return false;
    }
}
