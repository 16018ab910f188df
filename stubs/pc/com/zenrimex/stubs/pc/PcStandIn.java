package com.zenrimex.stubs.pc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the PC program that the app remote-controls (a host program, not rebuilt here).
 * It speaks the PC's side of the protocol on the address it is bound to: discovery and the
 * connect handshake on UDP 28451, 0x7F acks, the heartbeat echo on UDP 28457, the task manager on
 * TCP 28453 (this machine's processes), the game center on TCP 28459 (games from a text file of
 * "device id, TAB, device name, TAB, game" lines), My Computer's file protocol (MFSP, as
 * utilitytools/MFSP describes it) on TCP 28452 over the files folder, which it shows as drive C:,
 * and photo uploads on TCP 28452 (saved into the files folder). On the main channel it keeps the
 * PC's volume (0x22) and answers camera queries (0x21) from the cameras that it is given, acting on
 * the one chosen; keyboard reports also arrive on TCP 28451. After a PowerPoint request (0x17) the
 * next TCP 28452 link is PowerPoint's (Presentations, over the presentations folder), after a screen
 * share request (21) the screen share stream's. It prints one decoded line for each message that it receives.
 *
 * Usage: PcStandIn [--bind ADDR] [--broadcast ADDR] [--name NAME] [--secure allow|confirm|password] [--password PWD]
 *                  [--files DIR] [--games FILE] [--cameras NAME,NAME...] [--presentations DIR]
 */
public final class PcStandIn {
    public static final int MAIN_PORT = 28451, DATA_PORT = 28452, TASK_PORT = 28453,
            HEARTBEAT_PORT = 28457, GAME_PORT = 28459;

    private final InetAddress bind;
    private InetAddress broadcast;
    private final String name;
    private final int secureType;
    private final String password;
    private final File files;
    private final File games;
    private final PrintStream out;
    private final List<AutoCloseable> sockets = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<Thread> listeners = new ArrayList<>();
    private volatile boolean uploadPending;
    private volatile boolean presentationPending, screenSharePending;
    private volatile float volume = 0.5f;
    private volatile List<String> cameras = new ArrayList<>();
    private volatile File presentations;
    /** The chosen camera, and each camera's pan, tilt and zoom position and saved presets. */
    private int camera;
    private final Map<Integer, int[]> cameraAt = new java.util.HashMap<>();
    private final Map<String, int[]> presets = new java.util.HashMap<>();

    public PcStandIn(InetAddress bind, String name, int secureType, String password, File files, File games,
                     PrintStream out) {
        this.bind = bind;
        this.name = name;
        this.secureType = secureType;
        this.password = password;
        this.files = files;
        this.games = games;
        this.out = out;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], args[i + 1]);
        String secure = o.getOrDefault("--secure", "allow");
        int type = secure.equals("confirm") ? 1 : secure.equals("password") ? 2 : 0;
        PcStandIn pc = new PcStandIn(InetAddress.getByName(o.getOrDefault("--bind", "0.0.0.0")),
                o.getOrDefault("--name", "PC stand-in"), type, o.get("--password"),
                new File(o.getOrDefault("--files", ".")), o.containsKey("--games") ? new File(o.get("--games")) : null,
                System.out);
        if (o.containsKey("--broadcast")) pc.listenToBroadcast(InetAddress.getByName(o.get("--broadcast")));
        if (o.containsKey("--cameras")) pc.setCameras(java.util.Arrays.asList(o.get("--cameras").split(",")));
        if (o.containsKey("--presentations")) pc.setPresentations(new File(o.get("--presentations")));
        pc.start();
        System.out.println("PC stand-in listening on " + pc.bind.getHostAddress());
        Thread.currentThread().join();
    }

    /** Also answers discovery broadcast to this address (a socket bound to one address sees no broadcast). */
    public void listenToBroadcast(InetAddress address) {
        broadcast = address;
    }

    /** The cameras attached to this PC, by name. */
    public void setCameras(List<String> names) {
        cameras = new ArrayList<>(names);
    }

    /** The folder of open presentations: one sub-folder each (see Presentations). */
    public void setPresentations(File folder) {
        presentations = folder;
    }

    /** Opens every port and serves each on its own daemon thread; stop() closes them and every open link. */
    public void start() throws IOException {
        DatagramSocket main = udp(bind, MAIN_PORT);
        if (broadcast != null) {
            DatagramSocket b = udp(broadcast, MAIN_PORT);
            thread(() -> serveMain(b, main));
        }
        DatagramSocket heartbeat = udp(bind, HEARTBEAT_PORT);
        ServerSocket task = tcp(TASK_PORT), game = tcp(GAME_PORT), data = tcp(DATA_PORT), reports = tcp(MAIN_PORT);
        thread(() -> serveMain(main, main));
        thread(() -> {
            byte[] b = new byte[64];
            while (true) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                heartbeat.receive(p);
                heartbeat.send(new DatagramPacket(new byte[]{(byte) 0xFF}, 1, p.getSocketAddress()));
            }
        });
        listen(task, this::serveTasks);
        listen(game, this::serveGames);
        listen(data, this::serveData);
        listen(reports, this::serveReports);
        new MediaCenter(this, bind, files, out).start();
    }

    public void stop() {
        for (AutoCloseable c : sockets) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        // A closed listening socket frees its port once the accept that waits on it has returned.
        for (Thread t : listeners) {
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    DatagramSocket udp(InetAddress address, int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        sockets.add(s);
        return s;
    }

    ServerSocket tcp(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(bind, port));
        sockets.add(s);
        return s;
    }

    interface Body {
        void run() throws Exception;
    }

    interface Session {
        void serve(DataInputStream in, DataOutputStream out) throws Exception;
    }

    Thread thread(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // the socket was closed by stop()
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Serves each link that server accepts on a thread of its own; stop() waits for the listening thread. */
    void listen(ServerSocket server, Session session) {
        listeners.add(thread(() -> accept(server, session)));
    }

    private void accept(ServerSocket server, Session session) throws IOException {
        while (true) {
            Socket s = server.accept();
            sockets.add(s);
            thread(() -> {
                try (Socket c = s) {
                    session.serve(new DataInputStream(c.getInputStream()), new DataOutputStream(c.getOutputStream()));
                }
            });
        }
    }

    /** Serves what arrives on in; replies go out through socket, so that their source is this PC's address. */
    private void serveMain(DatagramSocket in, DatagramSocket socket) throws IOException {
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            in.receive(p);
            byte[] m = java.util.Arrays.copyOf(p.getData(), p.getLength());
            if (m.length == 0) continue;
            // The phone listens for discovery, connect and query replies on the main port itself.
            InetSocketAddress phone = new InetSocketAddress(p.getAddress(), MAIN_PORT);
            int type = m[0] & 0xFF;
            if (type == 0x10) {
                out.println("discovery from " + p.getAddress().getHostAddress());
                byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
                byte[] r = new byte[3 + n.length];
                r[0] = 5;
                r[1] = (byte) secureType;
                r[2] = (byte) n.length;
                System.arraycopy(n, 0, r, 3, n.length);
                socket.send(new DatagramPacket(r, r.length, phone));
            } else if (type == 0x11 || type == 0x12) {
                byte reply = handshake(m);
                if (secureType == 1 && reply == 6) {
                    socket.send(new DatagramPacket(new byte[]{9}, 1, phone));
                    out.println("confirm: accepted");
                }
                socket.send(new DatagramPacket(new byte[]{reply}, 1, phone));
            } else if (type == 0x0C) {
                out.println("file session");
                socket.send(new DatagramPacket(new byte[]{4}, 1, phone));
            } else if (type == 0x25) {
                out.println("query over " + (m.length > 1 && m[1] == 2 ? "Bluetooth" : "Wi-Fi"));
                socket.send(new DatagramPacket(new byte[]{6}, 1, phone));
            } else if (type == 0x21 || type == 0x22) {
                byte[] r = type == 0x21 ? camera(m) : volume(m);
                if (r != null) socket.send(new DatagramPacket(r, r.length, phone));
            } else if (type == 0x17 || type == 0x15) {
                // PowerPoint or screen share: the next link on the data port is theirs, and 4 says ready.
                String link = (m[1] == 3 ? "Wi-Fi" : "Bluetooth") + " link";
                if (type == 0x17) {
                    presentationPending = true;
                    out.println("PowerPoint mode (" + link + ", screen " + int32(m, 2) + "x" + int32(m, 6) + ")");
                } else {
                    screenSharePending = true;
                    out.println("screen share request (" + link + ", " + (m[2] == 1 ? "H.264" : "images") + ")");
                }
                socket.send(new DatagramPacket(new byte[]{4}, 1, phone));
            } else if (type == 0x7F) {
                socket.send(new DatagramPacket(new byte[]{0x7F}, 1, p.getSocketAddress()));
                decode("", java.util.Arrays.copyOfRange(m, 1, m.length));
            } else {
                if (type == 0x13) socket.send(new DatagramPacket(new byte[]{0x7F}, 1, p.getSocketAddress()));
                decode("", m);
                // An upload request is acked on the main port, once the upload it announces is expected.
                if (type == 0x27) socket.send(new DatagramPacket(new byte[]{0x7F}, 1, phone));
            }
        }
    }

    /** Reads the connect packet and returns the reply code: 6 ok, 7 password needed, 13 wrong password. */
    private byte handshake(byte[] m) {
        int at = 10;
        String phone = new String(m, at + 1, m[at] & 0xFF, StandardCharsets.UTF_16LE);
        at += 1 + (m[at] & 0xFF);
        String version = new String(m, at + 1, m[at] & 0xFF, StandardCharsets.US_ASCII);
        at += 1 + (m[at] & 0xFF);
        String os = new String(m, at + 1, m[at] & 0xFF, StandardCharsets.US_ASCII);
        at += 1 + (m[at] & 0xFF);
        String given = m[0] == 0x11 && at < m.length ? new String(m, at + 1, m[at] & 0xFF, StandardCharsets.US_ASCII) : null;
        byte reply = 6;
        if (secureType == 3) reply = 0x0b;
        else if (secureType == 2 && given == null) reply = 7;
        else if (secureType == 2 && !given.equals(password)) reply = 0x0d;
        out.println("connect from " + phone + " (" + version + ", " + os + (m[1] == 2 ? ", Bluetooth" : ", Wi-Fi")
                + "): " + (reply == 6 ? "accepted" : reply == 7 ? "password required" : reply == 0x0d ? "wrong password" : "refused"));
        return reply;
    }

    private static int int16(byte[] m, int at) {
        return (short) ((m[at] & 0xFF) | (m[at + 1] << 8));
    }

    private static int int32(byte[] m, int at) {
        return ((m[at] & 0xFF) << 24) | ((m[at + 1] & 0xFF) << 16) | ((m[at + 2] & 0xFF) << 8) | (m[at + 3] & 0xFF);
    }

    /** Volume (0x22): command 0 asks for it (the reply is its 4-byte float), 1 sets it. */
    private byte[] volume(byte[] m) {
        if (m[1] == 1) {
            volume = Float.intBitsToFloat(int32(m, 2));
            out.println("volume set to " + Math.round(volume * 100) + "%");
            return null;
        }
        out.println("volume asked: " + Math.round(volume * 100) + "%");
        return java.nio.ByteBuffer.allocate(4).putFloat(volume).array();
    }

    /**
     * Cameras (0x21): 8 asks for their count, 9 for a name, 10 chooses one (1 chosen, 0 no such
     * camera); 0, 1 and 2 pan, tilt and zoom the chosen one (1 or -1 starts a step, 0 stops), 3 saves
     * its position as a preset and 4 goes back to one.
     */
    private synchronized byte[] camera(byte[] m) {
        int command = m[1], value = m[2];
        if (command == 8) {
            out.println("camera count: " + cameras.size());
            return java.nio.ByteBuffer.allocate(4).putInt(cameras.size()).array();
        }
        boolean known = value >= 0 && value < cameras.size();
        if (command == 9) {
            out.println("camera " + value + " name: " + (known ? cameras.get(value) : "no such camera"));
            return (known ? cameras.get(value) : "").getBytes(StandardCharsets.UTF_16LE);
        }
        if (command == 10) {
            if (known) camera = value;
            out.println("camera " + value + " chosen: " + (known ? cameras.get(value) : "no such camera"));
            return new byte[]{(byte) (known ? 1 : 0)};
        }
        if (camera >= cameras.size()) {
            out.println("camera control " + command + "," + value + ": no camera");
            return null;
        }
        int[] at = cameraAt.computeIfAbsent(camera, k -> new int[3]);
        String name = cameras.get(camera), action;
        if (command <= 2) {
            String[][] words = {{"pan", "left", "right"}, {"tilt", "up", "down"}, {"zoom", "in", "out"}};
            at[command] += value;
            action = words[command][0] + " " + (value == 0 ? "stop" : value > 0 ? words[command][1] : words[command][2]);
        } else if (command == 3) {
            presets.put(camera + "/" + value, at.clone());
            action = "preset " + (value + 1) + " saved";
        } else {
            int[] preset = presets.get(camera + "/" + value);
            if (preset != null) System.arraycopy(preset, 0, at, 0, 3);
            action = "preset " + (value + 1) + (preset != null ? " recalled" : " is empty");
        }
        out.println("camera " + name + ": " + action + " (pan " + at[0] + ", tilt " + at[1] + ", zoom " + at[2] + ")");
        return null;
    }

    /** Prints one line for a message of the main channel, after via (where it came from). */
    void decode(String via, byte[] m) {
        int type = m[0] & 0xFF;
        String line;
        switch (type) {
            case 0x02:
                line = "mouse buttons=" + (m[1] & 7) + " dx=" + m[2] + " dy=" + m[3] + " wheel=" + m[4];
                break;
            case 0x03: {
                StringBuilder keys = new StringBuilder();
                for (int i = 3; i < Math.min(m.length, 9); i++) if (m[i] != 0) keys.append(' ').append(m[i] & 0xFF);
                line = "keyboard modifiers=" + (m[1] & 0xFF) + " keys=[" + keys.toString().trim() + "]";
                break;
            }
            case 0x05:
                line = "gamepad pov=" + m[1] + " buttons=" + Integer.toBinaryString(((m[3] & 0xFF) << 8) | (m[2] & 0xFF))
                        + " triggers=" + (m[4] & 0xFF) + "," + (m[5] & 0xFF) + " axes=" + int16(m, 6) + "," + int16(m, 8)
                        + "," + int16(m, 10) + "," + int16(m, 12);
                break;
            case 0x06:
                line = "trackpad flags=" + (m[2] & 0xFF) + " x=" + int16be(m, 3) + " y=" + int16be(m, 5);
                break;
            case 0x0D:
                line = "consumer key " + (m[1] & 0xFF) + "," + (m[2] & 0xFF);
                break;
            case 0x0F:
                line = "helper key " + (m[1] & 0xFF);
                break;
            case 0x20:
                line = "paste text \"" + text(m, 1) + "\"";
                break;
            case 0x24:
                line = "open file \"" + text(m, 1) + "\"";
                break;
            case 0x18:
                line = "projector/microphone session " + (m.length > 1 ? m[1] : 0);
                break;
            case 0x19:
                line = "open url \"" + text(m, 1) + "\"";
                break;
            case 0x16:
                line = "screen rotation " + m[1];
                break;
            case 0x23:
                line = "task manager opened";
                break;
            case 0x27:
                uploadPending = true;
                line = "upload request";
                break;
            default:
                StringBuilder hex = new StringBuilder();
                for (byte b : m) hex.append(String.format("%02x", b));
                line = "message " + hex;
        }
        out.println(via + line);
    }

    /** TCP 28451: keyboard reports, each after its 4-byte length, printed as on the main channel. */
    private void serveReports(DataInputStream in, DataOutputStream o) throws IOException {
        out.println("report link opened");
        try {
            while (true) {
                byte[] m = new byte[in.readInt()];
                in.readFully(m);
                if (m.length > 0) decode("TCP ", m);
            }
        } catch (java.io.EOFException e) {
            out.println("report link closed");
        }
    }

    /** The screen share stream (TCP 28452, from ScreenProjectorService's native link): what arrives is counted. */
    private void serveScreenShare(DataInputStream in) throws IOException {
        out.println("screen share link opened");
        byte[] b = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(b)) >= 0; total += n) out.println("screen share data: " + n + " bytes");
        out.println("screen share link closed (" + total + " bytes)");
    }

    private static int int16be(byte[] m, int at) {
        return (short) (((m[at] & 0xFF) << 8) | (m[at + 1] & 0xFF));
    }

    /** A text field: a 4-byte length, then UTF-16 text (a byte order mark may lead it). */
    private static String text(byte[] m, int at) {
        if (m.length < at + 4) return "";
        int n = Math.min(int32(m, at), m.length - at - 4);
        return new String(m, at + 4, Math.max(n, 0), StandardCharsets.UTF_16).replace("\uFEFF", "");
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_16).replace("\uFEFF", "");
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
        out.writeInt(b.length);
        out.write(b);
    }

    /**
     * Task manager: command 0 lists this machine's processes, command 1 ends one. A process's CPU is
     * the percentage of all processors that it used since the last list (at first, since it started).
     */
    private void serveTasks(DataInputStream in, DataOutputStream o) throws IOException {
        Map<Long, long[]> lastCpu = new java.util.HashMap<>();
        int processors = Runtime.getRuntime().availableProcessors();
        while (true) {
            int command = in.read();
            if (command < 0) return;
            if (command == 1) {
                int pid = in.readInt();
                String name = readString(in);
                boolean ended = ProcessHandle.of(pid).map(ProcessHandle::destroy).orElse(false);
                out.println("end task " + pid + " " + name + ": " + (ended ? "ended" : "failed"));
                o.write(ended ? 0 : 1);
            } else {
                o.write(0);
                ProcessHandle.allProcesses().forEach(p -> {
                    try {
                        String cmd = p.info().command().orElse(""), name = cmd.isEmpty() ? processName(p.pid()) : new File(cmd).getName();
                        if (name == null) return; // it has ended
                        long now = System.currentTimeMillis(), cpu = p.info().totalCpuDuration().map(d -> d.toMillis()).orElse(0L);
                        long[] last = lastCpu.getOrDefault(p.pid(),
                                new long[]{0, p.info().startInstant().map(java.time.Instant::toEpochMilli).orElse(now)});
                        lastCpu.put(p.pid(), new long[]{cpu, now});
                        o.write(0);
                        o.writeInt((int) p.pid());
                        o.write(2);
                        writeString(o, name);
                        o.write(2);
                        writeString(o, p.info().commandLine().orElse(cmd));
                        o.write(1);
                        o.writeLong(residentBytes(p.pid()));
                        o.write(1);
                        // at most 100: CPU time counts in clock ticks, so a busy process's share can round past it
                        o.writeLong(Math.min(100, Math.round((cpu - last[0]) * 100.0 / Math.max(1, (now - last[1]) * processors))));
                        o.write(3);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
                o.write(3);
                out.println("task list sent");
            }
            o.flush();
        }
    }

    /** The name that /proc gives a process whose program is not known (a kernel thread); null once it has ended. */
    private static String processName(long pid) {
        try {
            return new String(Files.readAllBytes(new File("/proc/" + pid + "/comm").toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** A process's resident size in bytes (VmRSS in /proc); 0 for a kernel thread or one that has ended. */
    private static long residentBytes(long pid) {
        try {
            for (String l : Files.readAllLines(new File("/proc/" + pid + "/status").toPath(), StandardCharsets.UTF_8))
                if (l.startsWith("VmRSS:")) return Long.parseLong(l.replaceAll("\\D", "")) * 1024;
        } catch (IOException | RuntimeException e) {
            // ended, or not readable
        }
        return 0;
    }

    /** Game center: command 0 lists the games file, command 1 launches one of them. */
    private void serveGames(DataInputStream in, DataOutputStream o) throws IOException {
        while (true) {
            int command = in.read();
            if (command < 0) return;
            Map<String, String> names = new LinkedHashMap<>();
            Map<String, List<String>> list = new LinkedHashMap<>();
            if (games != null) {
                for (String l : Files.readAllLines(games.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = l.split("\t");
                    if (f.length < 3) continue;
                    names.put(f[0], f[1]);
                    list.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f[2]);
                }
            }
            if (command == 0) {
                o.writeInt(list.size());
                for (Map.Entry<String, List<String>> e : list.entrySet()) {
                    o.write(1);
                    writeString(o, e.getKey());
                    writeString(o, names.get(e.getKey()));
                    o.writeInt(e.getValue().size());
                    for (String g : e.getValue()) writeString(o, g);
                }
                out.println("game list sent: " + list.size() + " devices");
            } else {
                String device = readString(in), gameId = readString(in);
                boolean found = list.getOrDefault(device, new ArrayList<>()).contains(gameId);
                out.println("launch game " + gameId + " on " + device + ": " + (found ? "started" : "unknown"));
                o.write(found ? 1 : 0);
            }
            o.flush();
        }
    }

    /**
     * The data port: after their requests, PowerPoint's link, the screen share stream, or an upload
     * (a name, a 4-byte length and the bytes); else MFSP.
     */
    private void serveData(DataInputStream in, DataOutputStream o) throws IOException {
        if (presentationPending) {
            presentationPending = false;
            new Presentations(presentations, out).serve(in, o);
        } else if (screenSharePending) {
            screenSharePending = false;
            serveScreenShare(in);
        } else if (!uploadPending) {
            serveFiles(in, o);
        } else {
            uploadPending = false;
            String fileName = new File(readString(in)).getName();
            int length = in.readInt();
            File target = new File(files, fileName);
            try (FileOutputStream f = new FileOutputStream(target)) {
                byte[] b = new byte[10240];
                for (int left = length; left > 0; ) {
                    int n = in.read(b, 0, Math.min(b.length, left));
                    if (n < 0) break;
                    f.write(b, 0, n);
                    left -= n;
                }
            }
            out.println("upload saved " + target + " (" + length + " bytes)");
        }
    }

    /** An MFSP path: "C:" is the files folder, "\\" the list of drives. */
    private File local(String path) {
        String rest = path.startsWith("C:") ? path.substring(2) : path;
        return new File(files, rest.replace('\\', '/'));
    }

    private static byte[] record(boolean drive, File f, String name) {
        byte[] r = new byte[548];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(r);
        long size = drive ? f.getTotalSpace() >> 20 : f.length();
        int seconds = (int) (f.lastModified() / 1000);
        b.putInt(drive ? 1 : 0).putInt(drive ? 3 : f.isDirectory() ? 0x10 : 0x80)
                .putInt(seconds).putInt(seconds).putInt(seconds)
                .putInt(drive ? (int) (f.getFreeSpace() >> 20) : (int) (size >>> 32)).putInt((int) size);
        byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(n, 0, r, 28, Math.min(n.length, 518));
        return r;
    }

    /** MFSP: 1 list, 2 get, 3 delete, 4 rename, 0 quit; status 3 done, 4 failed. */
    private void serveFiles(DataInputStream in, DataOutputStream o) throws IOException {
        while (true) {
            int command = in.read();
            if (command <= 0) return;
            String path = readString(in);
            File f = local(path);
            if (command == 1) {
                File[] list = path.equals("\\") ? new File[]{files} : f.listFiles();
                o.writeInt(list == null ? -1 : list.length);
                if (list != null) {
                    for (File c : list) o.write(record(path.equals("\\"), c, path.equals("\\") ? "C:" : c.getName()));
                }
                out.println("list " + path + ": " + (list == null ? "refused" : list.length + " entries"));
            } else if (command == 2) {
                boolean ok = f.isFile();
                o.write(ok ? 3 : 4);
                if (ok) {
                    o.writeLong(f.length());
                    o.write(Files.readAllBytes(f.toPath()));
                }
                out.println("send " + path + ": " + (ok ? f.length() + " bytes" : "failed"));
            } else if (command == 3) {
                boolean ok = f.delete();
                o.write(ok ? 3 : 4);
                out.println("delete " + path + ": " + (ok ? "done" : "failed"));
            } else if (command == 4) {
                String to = readString(in);
                boolean ok = f.renameTo(local(to));
                o.write(ok ? 3 : 4);
                out.println("rename " + path + " to " + to + ": " + (ok ? "done" : "failed"));
            }
            o.flush();
        }
    }
}
