package com.zenrimex.stubs.pc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Stand-in for the PC program's media centre, a part of the host program that PcStandIn plays (not
 * rebuilt here). PcStandIn starts it on the same address. It serves the sessions that the app
 * opens on UDP 28454 after [24,n] on the main channel, and their links:
 * - photo projection on TCP 28454: "show" (id, rotation) is printed, "project" and "save" are
 *   answered 1 and the picture that follows is received; a saved picture goes into the files folder;
 * - video projection: the session names an ftp:// URL on the phone, whose file is fetched with
 *   FTP; progress [2, position (float ms), duration (int ms)] goes back to the session, the
 *   duration read from the MP4 movie header; seek, pause/play, window mode and the end [3] are
 *   printed, and a fetch that fails ends the session with [4];
 * - microphone: prepare (5: sample rate, buffer size, channels) answered 0x7F, PCM datagrams on
 *   UDP 28455 counted per session, stop [3];
 * - blackboard on TCP 28460: the count of paths on the board (0), then new path, point, close,
 *   clear and background messages;
 * - the remote desktop's cursor channel on UDP 28458: a heartbeat is acked (0x7F) and answered
 *   (0xFF) on the phone's 28458, which then gets the PC's cursor (hotspot x, y as ints, then a
 *   PNG); cursor positions are acked.
 * Encoding the PC's screen as video for the remote desktop is a renderer and is not rebuilt.
 * It prints one decoded line for each message that it receives.
 */
final class MediaCenter {
    static final int SESSION_PORT = 28454, AUDIO_PORT = 28455, CURSOR_PORT = 28458, BOARD_PORT = 28460;
    private static final Pattern FTP_URL = Pattern.compile("ftp://([^:@/]*):([^@/]*)@([^:/]+):(\\d+)(/.*)");

    private final PcStandIn pc;
    private final InetAddress bind;
    private final File files;
    private final PrintStream out;
    /** Video sessions by the phone's address that opened them. */
    private final Map<SocketAddress, Video> videos = new ConcurrentHashMap<>();
    /** PCM bytes received in each phone's microphone session. */
    private final Map<InetAddress, AtomicLong> microphones = new ConcurrentHashMap<>();
    /** The cursor channels that have had the cursor image. */
    private final Set<SocketAddress> cursors = ConcurrentHashMap.newKeySet();

    MediaCenter(PcStandIn pc, InetAddress bind, File files, PrintStream out) {
        this.pc = pc;
        this.bind = bind;
        this.files = files;
        this.out = out;
    }

    /** Opens the ports and serves each on its own daemon thread; the stand-in's stop() closes them. */
    void start() throws IOException {
        DatagramSocket session = pc.udp(bind, SESSION_PORT), audio = pc.udp(bind, AUDIO_PORT), cursor = pc.udp(bind, CURSOR_PORT);
        ServerSocket photos = pc.tcp(SESSION_PORT), board = pc.tcp(BOARD_PORT);
        byte[] image = cursorImage();
        pc.thread(() -> serveSessions(session));
        pc.thread(() -> serveAudio(audio));
        pc.thread(() -> serveCursor(cursor, image));
        pc.listen(photos, this::servePhotos);
        pc.listen(board, this::serveBoard);
    }

    private static void send(DatagramSocket s, SocketAddress to, byte... m) throws IOException {
        s.send(new DatagramPacket(m, m.length, to));
    }

    /** UDP 28454: a leading 0x7F asks for a 0x7F ack; replies go back to the socket that sent. */
    private void serveSessions(DatagramSocket s) throws IOException {
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            byte[] m = Arrays.copyOf(p.getData(), p.getLength());
            SocketAddress from = p.getSocketAddress();
            boolean confirmed = m.length > 1 && m[0] == 0x7F;
            if (confirmed) {
                send(s, from, (byte) 0x7F);
                m = Arrays.copyOfRange(m, 1, m.length);
            }
            if (m.length == 0) continue;
            Video video = videos.get(from);
            if (video != null) {
                video.command(m);
            } else if (m[0] == 0 && m.length >= 6) {
                String url = new String(m, 6, Math.min(ByteBuffer.wrap(m).getInt(2), m.length - 6), StandardCharsets.UTF_16);
                out.println("video session " + url);
                Video v = new Video(s, from);
                videos.put(from, v);
                pc.thread(() -> v.fetch(url));
            } else if (m[0] == 1) {
                out.println("photo session: pictures over TCP " + SESSION_PORT);
            } else if (m[0] == 4) {
                out.println("blackboard session: strokes over TCP " + BOARD_PORT);
            } else if (m[0] == 5 && m.length >= 13) {
                ByteBuffer b = ByteBuffer.wrap(m);
                microphones.put(p.getAddress(), new AtomicLong());
                out.println("microphone prepare: " + b.getInt(1) + " Hz, buffer " + b.getInt(5) + " bytes, "
                        + b.getInt(9) + " channel(s)");
                send(s, from, (byte) 0x7F);
            } else if (m[0] == 3) {
                AtomicLong pcm = microphones.remove(p.getAddress());
                out.println("microphone stop: " + (pcm == null ? 0 : pcm.get()) + " bytes received");
            } else {
                out.println("media session message " + hex(m));
            }
        }
    }

    private static String hex(byte[] m) {
        StringBuilder hex = new StringBuilder();
        for (byte b : m) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** UDP 28455: the microphone's PCM, counted for the phone's session. */
    private void serveAudio(DatagramSocket s) throws IOException {
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            long total = microphones.computeIfAbsent(p.getAddress(), a -> new AtomicLong()).addAndGet(p.getLength());
            out.println("microphone pcm: " + total + " bytes in this session (" + p.getLength() + " in this datagram)");
        }
    }

    /** A video projection: the PC fetches the phone's file over FTP and reports where it is. */
    private final class Video {
        private final DatagramSocket socket;
        private final SocketAddress phone;
        private volatile int duration;
        private volatile long position;
        private boolean paused, windowed;

        Video(DatagramSocket socket, SocketAddress phone) {
            this.socket = socket;
            this.phone = phone;
        }

        /** [2, position as a float, duration as an int], both in ms, as VideoProjectorService reads them. */
        void progress(long position) throws IOException {
            this.position = position;
            send(socket, phone, ByteBuffer.allocate(9).put((byte) 2).putFloat(position).putInt(duration).array());
        }

        void command(byte[] m) throws IOException {
            if (m[0] == 3) {
                videos.remove(phone);
                out.println("video end [3]");
            } else if (m[0] == 0 && m.length >= 6 && m[1] == 1) {
                int percent = ByteBuffer.wrap(m).getInt(2);
                out.println("video seek to " + percent + "% (" + (long) duration * percent / 100 + " ms)");
                progress((long) duration * percent / 100);
            } else if (m[0] == 0 && m.length >= 2 && m[1] == 2) {
                paused = !paused;
                out.println(paused ? "video pause" : "video play");
            } else if (m[0] == 0 && m.length >= 2 && m[1] == 3) {
                windowed = !windowed;
                out.println(windowed ? "video windowed" : "video full screen");
            } else {
                out.println("video message " + hex(m));
            }
        }

        /**
         * Fetches the file, reporting the position of what has arrived at each whole percent; then,
         * as a player does, reports the position each second while the session lasts.
         */
        void fetch(String url) throws IOException, InterruptedException {
            FTPClient ftp = new FTPClient();
            try {
                Matcher u = FTP_URL.matcher(url);
                if (!u.matches()) throw new IOException("not an ftp URL");
                ftp.connect(u.group(3), Integer.parseInt(u.group(4)));
                if (!ftp.login(u.group(1), u.group(2))) throw new IOException("login refused");
                ftp.enterLocalPassiveMode();
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                String path = u.group(5), size = ftp.getSize(path);
                if (size == null) throw new IOException(ftp.getReplyString().trim());
                long length = Long.parseLong(size.trim()), fetched = 0;
                duration = duration(ftp, path, length);
                out.println("video fetching " + path + ": " + length + " bytes, " + duration + " ms");
                ftp.setRestartOffset(0);
                try (InputStream in = ftp.retrieveFileStream(path)) {
                    if (in == null) throw new IOException(ftp.getReplyString().trim());
                    byte[] b = new byte[65536];
                    for (int n, percent = 0; (n = in.read(b)) > 0; ) {
                        fetched += n;
                        if (fetched * 100 / length > percent || fetched == length) {
                            percent = (int) (fetched * 100 / length);
                            progress(duration * fetched / length);
                        }
                    }
                }
                ftp.completePendingCommand();
                out.println("video fetched " + fetched + " bytes");
            } catch (IOException e) {
                videos.remove(phone);
                out.println("video fetch failed (" + e.getMessage() + "): session ended [4]");
                send(socket, phone, (byte) 4);
            } finally {
                if (ftp.isConnected()) ftp.disconnect();
            }
            for (Thread.sleep(1000); videos.get(phone) == this; Thread.sleep(1000)) progress(position);
        }
    }

    /** The video's length in ms from its MP4 movie header (moov/mvhd), walking the boxes; 0 without one. */
    private static int duration(FTPClient ftp, String path, long size) throws IOException {
        for (long at = 0; at + 8 <= size; ) {
            ByteBuffer h = ByteBuffer.wrap(range(ftp, path, at, 16));
            long length = h.getInt(0) & 0xFFFFFFFFL;
            String type = new String(h.array(), 4, 4, StandardCharsets.US_ASCII);
            int header = 8;
            if (length == 1) {
                length = h.getLong(8);
                header = 16;
            } else if (length == 0) {
                length = size - at;
            }
            if (type.equals("mvhd")) {
                ByteBuffer m = ByteBuffer.wrap(range(ftp, path, at + header, 32));
                boolean v1 = m.get(0) == 1;
                long scale = m.getInt(v1 ? 20 : 12) & 0xFFFFFFFFL, d = v1 ? m.getLong(24) : m.getInt(16) & 0xFFFFFFFFL;
                return scale == 0 ? 0 : (int) (d * 1000 / scale);
            }
            if (length < header) return 0;
            at += type.equals("moov") ? header : length;
        }
        return 0;
    }

    /** n bytes of the file from offset at (FTP REST), or fewer followed by zeros at its end. */
    private static byte[] range(FTPClient ftp, String path, long at, int n) throws IOException {
        byte[] b = new byte[n];
        ftp.setRestartOffset(at);
        try (InputStream in = ftp.retrieveFileStream(path)) {
            if (in == null) throw new IOException(ftp.getReplyString().trim());
            for (int got = 0, r; got < n && (r = in.read(b, got, n - got)) > 0; ) got += r;
        }
        ftp.completePendingCommand();
        return b;
    }

    /** TCP 28454: 0 show (id, rotation); 1 project and 2 save (name first) are answered 1, then the picture arrives. */
    private void servePhotos(DataInputStream in, DataOutputStream o) throws IOException {
        while (true) {
            int command = in.read();
            if (command < 0) return;
            String name = null;
            if (command == 2) {
                byte[] n = new byte[in.readInt()];
                in.readFully(n);
                name = new File(new String(n, StandardCharsets.UTF_16)).getName();
            }
            long id = in.readLong();
            int rotation = in.readInt();
            if (command == 0) {
                out.println("photo show " + id + ", rotation " + rotation);
                continue;
            }
            o.write(1);
            o.flush();
            long size = in.readLong();
            byte[] extension = new byte[in.readUnsignedShort()];
            in.readFully(extension);
            byte[] picture = new byte[(int) size];
            in.readFully(picture);
            String kind = new String(extension, StandardCharsets.UTF_16BE);
            if (command == 1) {
                out.println("photo projected " + id + ", rotation " + rotation + ": " + kind + ", " + size + " bytes");
            } else {
                File target = new File(files, name);
                Files.write(target.toPath(), picture);
                out.println("photo saved " + target + " (" + size + " bytes)");
            }
        }
    }

    /** TCP 28460: the board starts empty; 0 new path, 1 point, 2 close, 3 clear, 4 background. */
    private void serveBoard(DataInputStream in, DataOutputStream o) throws IOException {
        o.writeInt(0);
        o.flush();
        int paths = 0;
        while (true) {
            int type = in.read();
            if (type < 0) return;
            String line;
            if (type == 0) {
                float size = in.readFloat();
                int colour = in.readInt(), mode = in.readInt();
                float x = in.readFloat(), y = in.readFloat();
                line = String.format(Locale.ROOT, "blackboard path %d: %s, size %.3f, colour #%08x, from %.3f,%.3f", ++paths,
                        mode == 0 ? "pen" : mode == 3 ? "eraser with background" : "eraser", size, colour, x, y);
            } else if (type == 1) {
                float x = in.readFloat(), y = in.readFloat();
                line = String.format(Locale.ROOT, "blackboard point %.3f,%.3f", x, y);
            } else if (type == 2) {
                line = "blackboard closed";
            } else if (type == 3) {
                line = "blackboard cleared";
            } else if (type == 4) {
                line = String.format("blackboard background #%08x", in.readInt());
            } else {
                out.println("blackboard message " + type + ": unknown, link closed");
                return;
            }
            out.println(line);
        }
    }

    /** UDP 28458: a heartbeat (0xFF) or a cursor position (19, x, y of 0..65535), each acked with 0x7F. */
    private void serveCursor(DatagramSocket s, byte[] image) throws IOException {
        byte[] buf = new byte[1500];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            if (p.getLength() == 0) continue;
            SocketAddress from = p.getSocketAddress();
            InetSocketAddress phone = new InetSocketAddress(p.getAddress(), CURSOR_PORT);
            send(s, from, (byte) 0x7F);
            if (buf[0] == (byte) 0xFF) {
                // the phone's receive loop on its own 28458 counts a one-byte packet as the answer
                send(s, phone, (byte) 0xFF);
                if (cursors.add(from)) {
                    send(s, phone, image);
                    out.println("cursor channel from " + p.getAddress().getHostAddress() + ": cursor image sent ("
                            + (image.length - 8) + " bytes of PNG)");
                }
            } else if (buf[0] == 19 && p.getLength() >= 5) {
                ByteBuffer b = ByteBuffer.wrap(buf);
                out.println("cursor at " + (b.getShort(1) & 0xFFFF) + "," + (b.getShort(3) & 0xFFFF) + " of 65535");
            } else {
                out.println("cursor channel message " + hex(Arrays.copyOf(buf, p.getLength())));
            }
        }
    }

    /** The PC's arrow cursor: its hotspot (the tip, 0,0) as two ints, then the 12 by 19 image as PNG. */
    private static byte[] cursorImage() throws IOException {
        BufferedImage arrow = new BufferedImage(12, 19, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = arrow.createGraphics();
        g.setColor(Color.BLACK);
        g.fill(new Polygon(new int[]{0, 0, 4, 7, 9, 6, 11}, new int[]{0, 16, 12, 18, 17, 11, 11}, 7));
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[8]);
        ImageIO.write(arrow, "png", b);
        return b.toByteArray();
    }
}
