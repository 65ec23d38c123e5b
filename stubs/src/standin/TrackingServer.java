// Stand-in for the tracking, chat and trial server the MIDlet talks to; not the real service.
// Speaks the protocol of shared/PROTOCOL.md: writeUTF/readUTF strings "#command argument".
package standin;

import java.io.*;
import java.net.*;
import java.util.*;

public class TrackingServer {
    static class Msg { final String from, text; final long at = System.currentTimeMillis();
        Msg(String from, String text) { this.from = from; this.text = text; } }

    static class Member {
        final String id; String user, nick = "", period = "0", presence = "0", geo;
        String[] pos;                     // ddmmyy hhmmss lat lon speed course, or null
        boolean chat; Conn conn;
        final List<String[]> flags = new ArrayList<>();   // label (spaces), lat, lon
        final List<Msg> offline = new ArrayList<>();
        Member(String id) { this.id = id; }
    }

    /**
     * Groups, members, flags and offline messages live only in memory and are gone when the
     * process ends.
     */
    private final Map<String, String> groups = new HashMap<>();           // user -> password
    private final Map<String, Member> members = new LinkedHashMap<>();    // id -> member
    private final List<ServerSocket> listeners = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int[] ports = args.length > 0 ? new int[args.length] : new int[] {5002};
        for (int i = 0; i < args.length; i++) ports[i] = Integer.parseInt(args[i]);
        start(ports);
        System.out.println("tracking stand-in on 127.0.0.1 ports " + Arrays.toString(ports));
    }

    /** Listens on 127.0.0.1 at each port (0 picks a free one, see port(i)); one shared state. */
    public static TrackingServer start(int... ports) throws IOException {
        final TrackingServer t = new TrackingServer();
        for (int p : ports) {
            // Binds to loopback only, so only a MIDlet on this machine can reach it, unlike a
            // networked tracking service.
            final ServerSocket ss = new ServerSocket(p, 50, InetAddress.getByName("127.0.0.1"));
            t.listeners.add(ss);
            new Thread(() -> {
                while (!ss.isClosed()) try { t.new Conn(ss.accept()).start(); } catch (IOException e) { /* closed */ }
            }).start();
        }
        return t;
    }

    public int port(int i) { return listeners.get(i).getLocalPort(); }

    class Conn extends Thread {
        final Socket s; final DataOutputStream out; Member m;
        Conn(Socket s) throws IOException {
            this.s = s; out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            setDaemon(true);
        }
        public void run() {
            System.out.println("tracking: connection from " + s.getRemoteSocketAddress() + " to port " + s.getLocalPort());
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                for (;;) {
                    String line = in.readUTF();
                    try { handle(this, line); } catch (RuntimeException e) { /* malformed message: ignore */ }
                }
            } catch (IOException e) { /* closed */ }
            close();
            closed(this);
        }
        synchronized void send(String msg) {
            try { out.writeUTF(msg); out.flush(); } catch (IOException e) { close(); }
        }
        void close() { try { s.close(); } catch (IOException e) { } }
    }

    private Member member(String id) { return members.computeIfAbsent(id, Member::new); }

    private static boolean online(Member m) { return m.conn != null && "1".equals(m.presence); }

    private List<Member> others(Member m) {
        List<Member> l = new ArrayList<>();
        for (Member o : members.values()) if (o != m && o.user != null && o.user.equals(m.user)) l.add(o);
        return l;
    }

    private void toOthers(Member m, String msg) {
        for (Member o : others(m)) if (o.conn != null) o.conn.send(msg);
    }

    /** Tells the others #seton/#setoff when m's online state differs from what it was. */
    private void announce(Member m, boolean was) {
        if (online(m) != was) toOthers(m, (online(m) ? "#seton " : "#setoff ") + m.id);
    }

    /** The mate of me with that id, or null. */
    private Member mate(Member me, String id) {
        Member o = members.get(id);
        return me != null && o != null && others(me).contains(o) ? o : null;
    }

    private static String record(Member m) {
        StringBuilder b = new StringBuilder(m.nick.replace('`', '\'') + "~" + m.id + "~" + m.period + "~");
        for (int i = 0; i < 6; i++) b.append(m.pos == null ? "_" : m.pos[i]).append('~');
        return b.toString();
    }

    /** yymmddhhmmss of a ddmmyy and hhmmss pair, "" when malformed (older than any). */
    private static String when(String ddmmyy, String hhmmss) {
        if (ddmmyy == null || hhmmss == null || ddmmyy.length() != 6 || hhmmss.length() < 6) return "";
        return ddmmyy.substring(4) + ddmmyy.substring(2, 4) + ddmmyy.substring(0, 2) + hhmmss;
    }

    private static String offCount(Member m) { return "#offmsgcnt " + m.offline.size() + " Offline Messages"; }

    private void deliver(Member from, Member to, String text) {
        if (to.conn != null && to.chat) { to.conn.send("#chatfrom " + from.id + " " + text); return; }
        to.offline.add(new Msg(from.id, text));
        if (to.conn != null) to.conn.send(offCount(to));
    }

    private static boolean sameFlag(String[] f, String label, String lat, String lon) {
        return f[0].equals(label) && f[1].equals(lat) && f[2].equals(lon);
    }

    synchronized void closed(Conn c) {
        Member m = c.m;
        if (m == null || m.conn != c) return;
        m.conn = null; m.chat = false;
        announce(m, true);               // always #setoff: the member is offline now
    }

    synchronized void handle(Conn c, String line) {
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp), arg = sp < 0 ? "" : line.substring(sp + 1);
        String[] a = arg.trim().split(" +");
        Member me = c.m, m;
        switch (cmd) {
        case "#signup": {                                   // id user pass nick period
            String pw = a.length < 5 ? null : groups.get(a[1]);
            if (a.length < 5 || pw != null && !pw.equals(a[2])) { c.send("#signup exists"); return; }
            groups.put(a[1], a[2]);
            m = member(a[0]);
            m.user = a[1]; m.nick = a[3].replace('~', ' '); m.period = a[4];
            c.send("#signup " + a[2]);
            toOthers(m, "#newmate " + record(m) + (online(m) ? "1" : "0") + "~");
            return;
        }
        case "#init":                                       // user id nick period presence
            m = member(a[1]);
            if (m.user == null) m.user = a[0];              // unknown id (e.g. after a restart): joins that group
            c.m = m; m.conn = c; m.nick = a[2].replace('~', ' '); m.period = a[3]; m.presence = a[4];
            announce(m, false);
            if (!m.offline.isEmpty()) c.send(offCount(m));
            return;
        case "#start":                                      // id nick period
            m = members.get(a[0]);
            if (m == null) return;
            boolean was = online(m);
            m.nick = a[1].replace('~', ' '); m.period = a[2]; m.presence = "1";
            announce(m, was);
            return;
        case "#isvalid":                                    // the trial check always refuses
            c.send("#isvalid expired");
            return;
        case "#reset":                                      // presence period nick
            if (me == null) return;
            was = online(me);
            me.presence = a[0]; me.period = a[1];
            if (a.length > 2) me.nick = a[2].replace('~', ' ');
            toOthers(me, "#reset " + me.id + " " + me.presence + " " + me.period + " " + me.nick.replace(' ', '~'));
            announce(me, was);
            return;
        case "#location":                                   // id ddmmyy hhmmss lat lon speed course
            m = members.get(a[0]);
            if (m != null && a.length >= 7) m.pos = Arrays.copyOfRange(a, 1, 7);
            return;
        case "#geodata":                                    // id`country`city`region`x`lat`lon`w`h`
            m = members.get(arg.substring(0, arg.indexOf('`')));
            if (m != null) m.geo = arg;
            return;
        case "#trackAll": {
            StringBuilder r = new StringBuilder(), ids = new StringBuilder();
            for (Member o : me == null ? Collections.<Member>emptyList() : others(me)) {
                r.append(record(o)).append('`');
                if (online(o)) ids.append(o.id).append(' ');
            }
            c.send("#trackAll " + (r.length() > 0 ? r : "_"));
            if (ids.length() > 0) c.send("#getallstatus " + ids);
            return;
        }
        case "#isNewOne": {                                 // user`id`ddmmyy~hhmmss
            String[] p = arg.split("`");
            m = mate(me, p[1]);
            String[] t = (p.length > 2 ? p[2] : "").split("~");
            if (m != null && m.pos != null
                    && when(m.pos[0], m.pos[1]).compareTo(when(t[0], t.length > 1 ? t[1] : null)) > 0)
                c.send("#isNewOne " + String.join("~", m.pos) + "~");
            else c.send("#isNewOne _");
            return;
        }
        case "#chaton":
            if (me == null) return;
            me.chat = true;
            for (Msg o : me.offline) c.send("#offmsg " + o.from + " " + (System.currentTimeMillis() - o.at) + " " + o.text);
            me.offline.clear();
            return;
        case "#chatoff":
            if (me != null) me.chat = false;
            return;
        case "#chatall":
            if (me == null || arg.trim().isEmpty()) return;
            for (Member o : others(me)) deliver(me, o, arg);
            return;
        case "#chatto": {                                   // id text
            int i = arg.indexOf(' ');
            m = i < 0 ? null : mate(me, arg.substring(0, i));
            if (m != null && !arg.substring(i + 1).trim().isEmpty()) deliver(me, m, arg.substring(i + 1));
            return;
        }
        case "#flag":                                       // id label lat lon
        case "#unflag":
        case "#editflag":                                   // id oldLabel oldLat oldLon newLabel newLat newLon
            m = members.get(a[0]);
            if (m == null || a.length < 4) return;
            String label = a[1].replace('~', ' ');
            m.flags.removeIf(f -> sameFlag(f, label, a[2], a[3]));
            if (cmd.equals("#flag")) m.flags.add(new String[] {label, a[2], a[3]});
            if (cmd.equals("#editflag") && a.length >= 7) m.flags.add(new String[] {a[4].replace('~', ' '), a[5], a[6]});
            return;
        case "#getflag": {                                  // id
            m = mate(me, a[0]);
            StringBuilder r = new StringBuilder();
            if (m != null) for (String[] f : m.flags) r.append(f[0]).append('~').append(f[1]).append('~').append(f[2]).append('~');
            c.send("#getflag " + (r.length() > 0 ? r : "_"));
            return;
        }
        default:                                            // not part of the protocol: ignored
        }
    }
}
