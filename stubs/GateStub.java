/*
 * A stand-in for the IM gate server, for running and testing the client on this machine. It is
 * not that server and reaches no IM network: it serves the accounts listed in stubs/accounts.txt
 * (one line each: network login password nick), in memory, and relays presence and messages
 * between the clients logged in to it.
 *
 * Run: java stubs/GateStub.java [httpPort [socketPort]]   (defaults 18080 and 18081)
 *
 * HTTP: POST /gate/register|login|im?id=<sid>, a writeUTF body of commands, a writeUTF answer of
 * lines; GET /gate/image/<id> serves stubs/images/<id>.png. TCP: byte 254 then writeUTF per
 * frame, both ways; the connection is the session. Installations (tokens) are kept in a file in
 * the temp folder, so they outlive a restart; sessions do not.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GateStub {

    static final String[][] NETWORKS = {{"I", "ICQ"}, {"M", "MSN"}, {"A", "AOL"}, {"Y", "Yahoo"}};
    static final Pattern PARAM = Pattern.compile("([A-Za-z]+)\\(((?:[^()\\\\]|\\\\.)*)\\)");

    /** An account of accounts.txt. */
    static class Account {
        String network, login, password, nick;
    }

    /** A logged-in client: its accounts' statuses per network, and what waits for its next answer. */
    static class Session {
        final String id;
        final Map<String, String> logins = new HashMap<>(); // network -> login
        final Map<String, String> statuses = new HashMap<>(); // network -> status
        final List<String> queued = new ArrayList<>();
        DataOutputStream socket; // null over HTTP

        Session(String id) { this.id = id; }
    }

    final List<Account> accounts = new ArrayList<>();
    final Set<String> tokens = new HashSet<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, List<String>> offline = new HashMap<>(); // network:login -> kept Msg lines
    final Path tokenFile;
    final Random random = new Random();

    GateStub(int httpPort) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "accounts.txt"))) {
            String[] f = line.trim().split("\\s+", 4);
            if (f.length < 4) continue;
            Account a = new Account();
            a.network = f[0];
            a.login = f[1];
            a.password = f[2];
            a.nick = f[3];
            accounts.add(a);
        }
        tokenFile = Paths.get(System.getProperty("java.io.tmpdir"), "gatestub-tokens-" + httpPort + ".txt");
        if (Files.exists(tokenFile)) tokens.addAll(Files.readAllLines(tokenFile));
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        GateStub gate = new GateStub(httpPort);
        gate.serveHttp(httpPort);
        gate.serveSocket(socketPort);
        log("gate stand-in on http://localhost:" + httpPort + "/gate and socket://localhost:" + socketPort);
    }

    static synchronized void log(String s) {
        System.out.println(s);
        System.out.flush();
    }

    // ---- transports

    void serveHttp(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gate/", this::http);
        server.start();
    }

    void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        if (path.startsWith("/gate/image/")) {
            Path file = Paths.get("stubs", "images", path.substring(12).replaceAll("[^A-Za-z0-9_-]", "") + ".png");
            if (!Files.exists(file)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            out = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            String body = new DataInputStream(ex.getRequestBody()).readUTF();
            String query = ex.getRequestURI().getQuery();
            String sid = query != null && query.startsWith("id=") ? query.substring(3) : "";
            List<String> answer = new ArrayList<>();
            synchronized (this) {
                boolean im = path.endsWith("/im");
                Session s = im ? sessions.get(sid) : null;
                if (im && s == null) {
                    log("< " + body);
                    answer.add("Err code(1) desc(Invalid session)");
                } else {
                    for (String cmd : split(body)) s = handle(cmd, s, answer);
                    if (s != null && s.socket == null) {
                        answer.addAll(s.queued);
                        s.queued.clear();
                    }
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(String.join("\n", answer));
            out = bytes.toByteArray();
            for (String line : answer) log("> " + line);
        }
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    void serveSocket(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    log("socket connection");
                    new Thread(() -> connection(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.start();
    }

    void connection(Socket socket) {
        Session s = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            int b;
            while ((b = in.read()) != -1) {
                if (b != 254) continue;
                String text = in.readUTF();
                List<String> answer = new ArrayList<>();
                synchronized (this) {
                    for (String cmd : split(text)) {
                        s = handle(cmd, s, answer);
                        if (s != null) s.socket = out;
                    }
                    if (!answer.isEmpty()) frame(out, String.join("\n", answer));
                }
            }
        } catch (IOException e) {
            // the client went away
        }
        synchronized (this) {
            if (s != null) logout(s);
        }
    }

    static void frame(DataOutputStream out, String lines) {
        try {
            out.write(254);
            out.writeUTF(lines);
            out.flush();
            for (String line : lines.split("\n")) log("> " + line);
        } catch (IOException e) {
            // the reader thread sees the closed socket
        }
    }

    void push(Session s, String line) {
        if (s.socket != null) frame(s.socket, line);
        else s.queued.add(line);
    }

    /** Splits a body at "\n", "\r" and "|" outside the commands' parentheses. */
    static List<String> split(String body) {
        List<String> cmds = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inArg = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (inArg) {
                cur.append(c);
                if (c == '\\' && i + 1 < body.length()) cur.append(body.charAt(++i));
                else if (c == ')') inArg = false;
            } else if (c == '\n' || c == '\r' || c == '|') {
                if (cur.toString().trim().length() > 0) cmds.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
                if (c == '(') inArg = true;
            }
        }
        if (cur.toString().trim().length() > 0) cmds.add(cur.toString().trim());
        return cmds;
    }

    static String unescape(String arg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            if (c == '\\' && i + 1 < arg.length()) {
                c = arg.charAt(++i);
                sb.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else sb.append(c);
        }
        return sb.toString();
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /** Reverses the client's pwd(..): four hex digits a char, each XORed with the session id. */
    static String decodePassword(String hex, String sid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            char c = (char) Integer.parseInt(hex.substring(i, i + 4), 16);
            sb.append(sid.isEmpty() ? c : (char) (c ^ sid.charAt((i / 4) % sid.length())));
        }
        return sb.toString();
    }

    // ---- the gate's work

    /** Handles one command for session s (null when none yet); returns the session it leaves. */
    Session handle(String cmd, Session s, List<String> answer) throws IOException {
        log("< " + cmd);
        String name = cmd.split(" ", 2)[0];
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(cmd);
        while (m.find()) p.put(m.group(1), unescape(m.group(2)));

        if (name.equals("AskGateOpt") || name.equals("UpdRg")) {
            String token = "T" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            tokens.add(token);
            Files.write(tokenFile, (token + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer.add("Id inst(" + token + ")");
            return s;
        }
        if (name.equals("Id") || name.equals("Session")) {
            if (!tokens.contains(p.get("inst"))) {
                answer.add("Err code(30) desc(Unknown installation, register again)");
                return s;
            }
            if (s != null) logout(s);
            s = new Session(Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
            sessions.put(s.id, s);
            answer.add("Id sid(" + s.id + ")");
            for (String[] n : NETWORKS) answer.add("Transp tr(" + n[0] + ") desc(" + n[1] + ")");
            return s;
        }
        if (s == null) {
            if (!name.equals("Nop")) answer.add("Err code(1) desc(Invalid session)");
            return null;
        }
        String tr = p.get("tr");
        if (name.equals("Login")) {
            login(s, tr, p.get("lgn"), decodePassword(p.getOrDefault("pwd", ""), s.id),
                    p.getOrDefault("st", "ONL"), answer);
        } else if (name.equals("ChS") && s.logins.containsKey(tr)) {
            String login = s.logins.get(tr);
            setStatus(s, tr, p.get("st"));
            if ("OFL".equals(p.get("st"))) {
                s.logins.remove(tr);
                s.statuses.remove(tr);
            }
            log("= " + tr + " " + login + " " + p.get("st"));
        } else if (name.equals("Msg") && s.logins.containsKey(tr)) {
            String line = "Msg tr(" + tr + ") id(" + s.logins.get(tr) + ") text(" + escape(p.get("text")) + ")";
            boolean delivered = false;
            for (Session other : sessions.values()) {
                if (p.get("id").equals(other.logins.get(tr))) {
                    push(other, line);
                    delivered = true;
                }
            }
            if (!delivered) offline.computeIfAbsent(tr + ":" + p.get("id"), k -> new ArrayList<>()).add(line);
        }
        // Nop, Mode and the rest: nothing of their own; the answer carries what is queued.
        return s;
    }

    void login(Session s, String tr, String login, String password, String status, List<String> answer) {
        Account account = null;
        for (Account a : accounts) {
            if (a.network.equals(tr) && a.login.equals(login)) account = a;
        }
        if (account == null || !account.password.equals(password)) {
            answer.add("Fail tr(" + tr + ") rsn(Wrong login or password)");
            return;
        }
        s.logins.put(tr, login);
        s.statuses.put(tr, status);
        answer.add("Auth tr(" + tr + ") st(" + status + ")");
        List<Account> roster = new ArrayList<>();
        for (Account a : accounts) {
            if (a.network.equals(tr) && !a.login.equals(login)) roster.add(a);
        }
        for (int i = 0; i < roster.size(); i++) {
            Account a = roster.get(i);
            answer.add("Cle tr(" + tr + ") id(" + a.login + ") name(" + escape(a.nick) + ")"
                    + (i == roster.size() - 1 ? " end(true)" : ""));
        }
        for (Session other : sessions.values()) {
            String theirs = other.logins.get(tr);
            if (other != s && theirs != null && !theirs.equals(login))
                answer.add("St tr(" + tr + ") id(" + theirs + ") st(" + shown(other.statuses.get(tr)) + ")");
        }
        setStatus(s, tr, status);
        List<String> kept = offline.remove(tr + ":" + login);
        if (kept != null) answer.addAll(kept);
    }

    /** Tells the others logged in on network tr the status of s's account there. */
    void setStatus(Session s, String tr, String status) {
        s.statuses.put(tr, status);
        String login = s.logins.get(tr);
        for (Session other : sessions.values()) {
            if (other != s && other.logins.containsKey(tr) && !login.equals(other.logins.get(tr)))
                push(other, "St tr(" + tr + ") id(" + login + ") st(" + shown(status) + ")");
        }
    }

    static String shown(String status) {
        return "INV".equals(status) ? "OFL" : status;
    }

    void logout(Session s) {
        for (String tr : new ArrayList<>(s.logins.keySet())) setStatus(s, tr, "OFL");
        s.logins.clear();
        sessions.remove(s.id);
    }
}
