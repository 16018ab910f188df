/*
 * Describes a server by display name, address string and secure type, and can be stored in and
 * restored from SharedPreferences. It can also be parsed from a reply packet. Saving and loading
 * share three keys, so both methods must change together.
 */
package com.zenrimex.network;

import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class ServerInfo implements Serializable {
    private String name ;
    public final String getName() {
        return this.name;
    }

    public final void setName(@NotNull String name) {
        this.name = name;
    }
    private final String address;

    @NotNull
    public final String getAddress() {
        return this.address;
    }
    private int secureType ;

    public final int getSecureType() {
        return this.secureType;
    }

    public final void setSecureType(int secureType) {
        this.secureType = secureType;
    }

    /**
     * Only writes into the editor; the caller must apply or commit it, as replaceUdpNetwork does.
     */
    public final void saveToPreferences(@NotNull SharedPreferences.Editor editor) {
        editor.putString("server_info_name", this.name);
        editor.putString("server_info_address", this.address);
        editor.putInt("server_info_secure_type", this.secureType);
    }

    @NotNull
    public final InetAddress getInetAddress() {
        try {
            return InetAddress.getByName(this.address);
        } catch (Throwable thrown) {
            // rethrow throws itself; writing throw in front only tells the compiler this path
            // never returns. An UnknownHostException reaches callers undeclared.
            throw rethrow(thrown);
        }
    }

    @NotNull
    public String toString() {
        return this.name + "(" + this.address + ")";
    }

    public ServerInfo(@NotNull String serverName,
                      @NotNull String serverAddress,
                      int secureType) {
        this.address = serverAddress;
        this.name = serverName;
        this.secureType = secureType;
    }

    // rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class ServerInfoCompanion {
        @Nullable
        public final ServerInfo loadFromPreferences(@NotNull SharedPreferences preferences) {
                    final String name = preferences.getString("server_info_name", null);
                    final String address = preferences.getString("server_info_address", null);
                    final int secureType = preferences.getInt("server_info_secure_type", 0);
                    if(name != null && address != null) {
                        return new ServerInfo(
                                name,
                                address,
                                secureType
                        );
                    }
            return null;
        }

        private ServerInfoCompanion() {
        }

        // layout: [0] marker 5, [1] secure type, [2] name length in bytes, then the UTF-16LE name
        @Nullable
        public final ServerInfo parseFromBytes(@NotNull byte[] stream, @NotNull String serverAddress) {
            // Needs at least the three header bytes and a first byte of 5.
            if (stream.length < 3 || stream[0] != 5) {
                return null;
            }
            // The length byte is signed, so values above 127 read as negative and are rejected, as
            // are lengths past the end of the array.
            if (stream[2] < 0 || stream[2] > stream.length - 3) {
                return null;
            }
            Charset charset = Charset.forName("UTF-16LE");
            ByteBuffer buffer = ByteBuffer.allocate(stream[2]);
            buffer.put(stream, 3, stream[2]);
            ((Buffer) buffer).flip();
            // flip limits the buffer to the bytes just put in. For example, {5, 1, 4, 0x41, 0,
            // 0x42, 0} decodes to the name AB with secure type 1.
            String name = charset.decode(buffer).toString();
            return new ServerInfo(name, serverAddress, stream[1]);
        }

    }

    public static final ServerInfo.ServerInfoCompanion Companion = new ServerInfo.ServerInfoCompanion();
}
