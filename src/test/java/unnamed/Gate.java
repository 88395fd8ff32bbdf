/*
 * Starts the gate as a child Java process on two loopback ports, copies every line it prints into
 * a shared log through a reader thread, and lets tests wait for lines in that log. Party talks to
 * the same gate over HTTP as another user. awaitLog and Party.await both remove the line they
 * match. stop() and start() can be used again on the same ports to restart the gate.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs the stand-in gate (java stubs/GateStub.java) on free loopback ports and
 * keeps what it logs ("< " for each command it got, "> " for each line it sent).
 */
public class Gate {

    public final int http, socket;
    /**
     * Replaced by each start().
     */
    private Process process;
    private final List<String> log = new ArrayList<String>();

    public Gate() throws Exception {
        this(freePort(), freePort());
    }

    public Gate(int http, int socket) throws Exception {
        this.http = http;
        this.socket = socket;
        start();
    }

    /**
     * Binds port 0 to get a free port and closes it at once, so another process could take the
     * port before the gate binds it.
     */
    public static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    public void start() throws Exception {
        // Runs the source file with the current JVM's launcher, so the working directory must
        // contain stubs/. Merged stderr lands in the log, and an awaitLog failure prints it.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GateStub.java",
                "" + http, "" + socket).redirectErrorStream(true).start();
        final BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The thread ends when the process's output ends; each start() makes a new one.
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = r.readLine()) != null; ) {
                        synchronized (log) { log.add(line); }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        // Returns only after the gate's startup line appears, so the ports are listening before
        // any test goes on.
        awaitLog("gate stand-in on");
        // Each start() adds a hook that destroys the process held in the field at exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() { process.destroy(); }
        });
    }

    public void stop() throws Exception {
        process.destroy();
        // Waits for the process to exit, so its ports are released before start() runs again.
        process.waitFor();
    }

    /** Waits until the gate has logged a line holding this text, and returns that line. */
    public String awaitLog(String text) throws Exception {
        // Waits up to 60000 ms, checking every 50 ms. It returns the earliest matching line and
        // removes it from the log.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            synchronized (log) {
                for (int i = 0; i < log.size(); i++) {
                    if (log.get(i).indexOf(text) >= 0) return log.remove(i);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("gate never logged " + text + "; log: " + log);
    }

    public String url() {
        return "http://localhost:" + http + "/gate";
    }

    /** The other party of a chat: a second client speaking the gate protocol over HTTP. */
    public class Party {
        /**
         * Empty until login, so the register and login requests carry an empty id parameter.
         */
        private String sid = "";
        private final List<String> lines = new ArrayList<String>();

        public Party(char network, String login, String password) throws Exception {
            String inst = post("/register", "AskGateOpt lckey()").get(0);
            // Takes the text between the first "(" and the first ")" of the first answer line: "X
            // inst(abc)" gives "abc".
            inst = inst.substring(inst.indexOf('(') + 1, inst.indexOf(')'));
            String id = post("/login", "Id inst(" + inst + ")").get(0);
            sid = id.substring(id.indexOf('(') + 1, id.indexOf(')'));
            post("/im", "Login tr(" + network + ") lgn(" + login + ") pwd("
                    + ProtocolParser.encode(ProtocolParser.encrypt(password, sid)) + ")");
        }

        public List<String> post(String path, String body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url() + path + "?id=" + sid).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            // writeUTF sends a two-byte length followed by modified UTF-8, and the answer is read
            // the same way.
            new DataOutputStream(c.getOutputStream()).writeUTF(body);
            String answer = new DataInputStream(c.getInputStream()).readUTF();
            List<String> got = new ArrayList<String>();
            // An empty answer yields no lines; split("") would otherwise give one empty string.
            if (answer.length() > 0) {
                for (String line : answer.split("\n")) got.add(line);
            }
            // Every answer line is also kept for await, whichever call posted it.
            lines.addAll(got);
            return got;
        }

        /** Polls until a line holding this text came, and returns it. */
        public String await(String text) throws Exception {
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).indexOf(text) >= 0) return lines.remove(i);
                }
                // Each Nop fetches any lines queued for this party; it repeats every 200 ms for up
                // to 60 s.
                post("/im", "Nop");
                Thread.sleep(200);
            }
            throw new AssertionError("party never got " + text + "; got: " + lines);
        }
    }
}
