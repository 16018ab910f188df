package com.zenrimex.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The byte helpers on the TCP links to the PC: ints big-endian, the phone's strings
 * UTF-16 with a byte order mark, the PC's UTF-16LE, each after its 4-byte length.
 */
public class WireFormatTest {

    private interface Exchange {
        void run(SocketConnection phone, DataInputStream fromPhone, DataOutputStream toPhone) throws Exception;
    }

    private static void overLoopback(Exchange exchange) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketConnection phone = new SocketConnection(server.getInetAddress(), server.getLocalPort());
            try (Socket pc = server.accept()) {
                exchange.run(phone, new DataInputStream(pc.getInputStream()), new DataOutputStream(pc.getOutputStream()));
            } finally {
                phone.close();
            }
        }
    }

    @Test
    public void intsAndStringsCrossTheLinkInTheProtocolsByteOrder() throws Exception {
        overLoopback((phone, fromPhone, toPhone) -> {
            phone.writeInt(0x80FF0102);
            phone.writeString("Hé");
            byte[] wire = new byte[14];
            fromPhone.readFully(wire);
            assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xFF, 1, 2, 0, 0, 0, 6, (byte) 0xFE, (byte) 0xFF, 0, 'H', 0, (byte) 0xE9}, wire);

            toPhone.write(wire, 0, 4);
            byte[] text = "Hé".getBytes(StandardCharsets.UTF_16LE);
            toPhone.writeInt(text.length);
            toPhone.write(text);
            assertEquals(0x80FF0102, phone.readInt());
            assertEquals("Hé", phone.readString());
        });
    }

    /** A negative length, or a link that ends inside a value, fails the read instead of allocating or hanging. */
    @Test(timeout = 10000)
    public void badFramesFailTheRead() throws Exception {
        overLoopback((phone, fromPhone, toPhone) -> {
            toPhone.writeInt(-1);
            assertThrows(IOException.class, phone::readString);
            toPhone.write(new byte[]{0, 0});
            toPhone.close();
            assertThrows(EOFException.class, phone::readInt);
        });
    }
}
