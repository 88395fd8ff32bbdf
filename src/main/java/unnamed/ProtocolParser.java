package unnamed;

import java.util.Hashtable;

/**
 * One line from the gate: a command word and its named parameters, as CommandParser reads them.
 * "Cle tr(I) id(1002) name(Bob)" gives command "Cle" with tr=I, id=1002 and name=Bob.
 */
public class ProtocolParser {

    private static final String[] commands = {"Id", "Transp", "Rem", "Auth", "Cle", "St", "Msg",
            "Err", "Fail", "Rdr"};

    private static final String[] names = {"inst", "sid", "tr", "desc", "end", "id", "name", "st",
            "code", "rsn", "host", "port", "image", "text"};

    private String command = null;
    private Hashtable params = new Hashtable();

    public ProtocolParser(String line) throws RuntimeException {
        new CommandParser(line, this).parse();
    }

    public void setCommand(String name) throws RuntimeException {
        if (!contains(commands, name))
            throw new RuntimeException(Strings.instance.getString(81) + name);
        command = name;
    }

    public void addParameter(String name, String value) throws RuntimeException {
        if (!contains(names, name))
            throw new RuntimeException(Strings.instance.getString(82) + name);
        params.put(name, value);
    }

    private static boolean contains(String[] list, String name) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(name)) return true;
        }
        return false;
    }

    public String getCommand() { return command; }

    public boolean has(String name) { return params.containsKey(name); }

    /**
     * Throws with string 83 and the name when the line has no such parameter.
     */
    private String get(String name) throws RuntimeException {
        String value = (String) params.get(name);
        if (null == value)
            throw new RuntimeException(Strings.instance.getString(83) + name);
        return value;
    }

    public String getInst() { return get("inst"); }
    public String getSid() { return get("sid"); }
    public char getTransport() { return get("tr").charAt(0); }
    public String getDescription() { return get("desc"); }
    public boolean isEnd() { return "true".equals(get("end")); }
    public String getId() { return get("id"); }
    public String getName() { return get("name"); }
    public String getStatus() { return get("st"); }
    public byte getCode() { return Byte.parseByte(get("code")); }
    public String getReason() { return get("rsn"); }
    public String getHost() { return get("host"); }
    public String getPort() { return get("port"); }
    public String getImage() { return get("image"); }
    public String getText() { return get("text"); }

    /**
     * Writes text as an argument that CommandParser.readArgument reads back unchanged.
     */
    public static String escape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '(': sb.append("\\("); break;
                case ')': sb.append("\\)"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * XORs each char with the session id's char at the same index, modulo the id's length. An
     * empty id leaves the text as it is.
     */
    public static String encrypt(String text, String sessionId) {
        if (null == sessionId || sessionId.length() == 0) return text;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            sb.append((char) (text.charAt(i) ^ sessionId.charAt(i % sessionId.length())));
        }
        return sb.toString();
    }

    /**
     * Writes each char as four lower-case hex digits, so any text fits the argument grammar.
     */
    public static String encode(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            String hex = Integer.toHexString(text.charAt(i));
            sb.append("0000".substring(hex.length())).append(hex);
        }
        return sb.toString();
    }
}
