/*
 * Holds the client's session state and builds the text commands sent through one GateClient,
 * chosen in the constructor as socket or HTTP from SettingsForm.tcpEnabled. startLogin picks
 * registration or an Id login by whether a token is stored. GateMessageHandler then reads and
 * writes this object's state as replies arrive: it sets the session id, fills networkNames from
 * Transp lines and adds transports to activeConnections on Auth. connectProtocol and connectAll
 * send Login commands, and the disconnect methods send ChS commands and clear local state.
 * lastCommand and loginKey let a redirect or retry replay the last registration or login.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * ProtocolManager handles session logic
 */
public class ProtocolManager {
    public static final Character unknownNetwork = new Character('?');
    public static final Character msnNetwork = new Character('M');
    public static final Character icqNetwork = new Character('I');
    public static final Character aolNetwork = new Character('A');
    public static final Character jabberNetwork = new Character('J');
    public static final Character yahooNetwork = new Character('Y');
    /**
     * True only when the microedition.platform property exists and starts with the prefix in the
     * literal; the null check keeps startsWith from being called on null.
     */
    public static final boolean nokiaPlatform =
            null != System.getProperty("microedition.platform")
            && System.getProperty("microedition.platform").startsWith("Nokia6600");
    private Vector listeners = new Vector();
    /**
     * Transport character to description, filled only from Transp replies; connectAll logs in only
     * the networks listed here.
     */
    private Hashtable networkNames = new Hashtable();
    /**
     * Transports confirmed by Auth replies; connectProtocol does not add to it, and
     * disconnectActive empties it.
     */
    private volatile Vector activeConnections = new Vector();
    private Hashtable statuses = new Hashtable();
    private GateClient gateConnection = null;
    private boolean sessionMode = false;
    public boolean connected = false;
    /**
     * Snapshot of activeConnections taken on error code 1 and consumed by the next Id reply
     * carrying sid while in session mode.
     */
    private Object[] savedChannels = null;
    private boolean hasLoginKey = false;
    private String gateKeyName;
    private String gateUrl1;
    private String gateUrl2;
    public long lastReceived;
    private boolean connecting = false;
    private boolean registered = false;
    private boolean redirected = false;
    /**
     * Tag of the last registration or login command, replayed by GateMessageHandler.reconnectTo
     * after a redirect or a gate switch.
     */
    private String lastCommand = null;
    private String loginKey = null;
    public boolean useSocket = false;
    public static boolean blocking = false;

    /**
     * Initializes the protocol manager and its gate connection.
     */
    public ProtocolManager() {
        // Each mode has its own settings key and pair of default gate URLs, which askRetry reads
        // when choosing the fallback gate.
        useSocket = SettingsForm.tcpEnabled;
        if (useSocket) {
            gateConnection = new SocketGateClient(new GateMessageHandler(this));
            gateKeyName = "GATE-SOCK-URL";
            gateUrl1 = "socket://gate1.example:30000";
            gateUrl2 = "socket://gate2.example:30000";
        } else {
            gateConnection = new GateClient(new GateMessageHandler(this));
            gateKeyName = "GATE-URL";
            gateUrl1 = "http://gate1.example/gate";
            gateUrl2 = "http://gate2.example/gate";
        }
    }

    /**
     * Subscribes to protocol events.
     *
     * @param listener listener to notify
     */
    public void addListener(ClientListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Returns string description of well known protocol
     *
     * @param ch protocol character
     * @return short protocol code, or an empty string
     */
    public static String protocolName(Character ch) {
        // Returns "" for null or any character without a code; Character.equals(null) is false, so
        // null needs no separate check.
        if (msnNetwork.equals(ch)) {
            return "msn";
        }
        if (icqNetwork.equals(ch)) {
            return "icq";
        }
        if (aolNetwork.equals(ch)) {
            return "aol";
        }
        if (yahooNetwork.equals(ch)) {
            return "yah";
        }
        if (jabberNetwork.equals(ch)) {
            return "jbr";
        }
        return "";
    }

    /**
     * Returns network name for given protocol
     *
     * @param ch protocol character
     * @return transport name reported by the gate
     */
    public String getNetworkName(char ch) {
        // Null until a Transp reply has named this transport.
        return (String) networkNames.get(new Character(ch));
    }

    /**
     * Returns protocol character for given human readable account transport
     * name
     *
     * @param transport account transport
     * @return transport char
     */
    public char findNetworkChar(String transport) {
        // Reverse lookup by linear search over networkNames, returning the unknownNetwork
        // character for null or no match. If two keys share one description, whichever the
        // Hashtable enumerates first wins.
        if (null == transport) {
            return unknownNetwork.charValue();
        }
        Enumeration e = networkNames.keys();
        Object key;
        do {
            if (!e.hasMoreElements()) {
                return unknownNetwork.charValue();
            }
            key = e.nextElement();
        } while (!transport.equals(networkNames.get(key)));
        return ((Character) key).charValue();
    }

    public void sendRegistration(String loginKey) {
        // Recorded before sending so reconnectTo can repeat the registration on another gate.
        lastCommand = "AskGateOpt";
        this.loginKey = loginKey;
        // Both null and "" count as no login key.
        if (loginKey != null) {
            hasLoginKey = loginKey.length() != 0;
        } else {
            hasLoginKey = false;
        }
        // pltime is the poll interval in whole seconds by integer division: 2500 ms gives 2.
        String command = "AskGateOpt" + " lckey(" + loginKey + ") " + brandTag(hasLoginKey) + "ver(1.5) "
                + "clrs("
                + IMLoader.getDisplay().numColors() + ") " + "conf("
                + System.getProperty("microedition.configuration") + ") "
                + "prf(" + System.getProperty("microedition.profiles") + ") "
                + "plt(" + System.getProperty("microedition.platform") + ") "
                + "loc(" + System.getProperty("microedition.locale") + ") "
                + "enc(" + System.getProperty("microedition.encoding")
                + ") " + "pltime("
                + (SettingsForm.pollIntervalMs / 1000) + ") "
                + "rdr(" + redirected + ")";
        showAppInfo();
        try {
            gateConnection.setRequestPath("/register");
            gateConnection.enqueue(command);
            // Set only when enqueue did not throw; sendSessionLogin then prefixes its message, and
            // nothing in this class sets it back to false.
            registered = true;
        } catch (Exception e) {
            showRegistrationError(e);
        }
    }

    public void sendUpdateRegistration(String loginKey) {
        lastCommand = "UpdRg";
        this.loginKey = loginKey;
        // Unlike sendRegistration, marks a login key as present whatever value is passed, and
        // sends the stored token as inst.
        hasLoginKey = true;
        String command = "UpdRg" + " lckey(" + loginKey + ") " + "inst("
                + SettingsStore.getInstance().loadStoredToken() + ") "
                + brandTag(hasLoginKey)
                + "ver(1.5) "
                + "rdr(" + redirected + ")";
        showAppInfo();
        try {
            gateConnection.setRequestPath("/register");
            gateConnection.enqueue(command);
            registered = true;
        } catch (Exception e) {
            showRegistrationError(e);
        }
    }

    private String brandTag(boolean loginKeyPresent) {
        String litePostfix = (loginKeyPresent ? "" : "-TRIAL");
        // The trailing space separates the tag from the ver field that follows it in both
        // registration commands.
        return "br(BRAND-ONE) ";
    }

    private void showAppInfo() {
        // When nokiaPlatform is false, an info alert with the application name and version appears
        // before the contact manager; otherwise the contact manager is shown directly.
        if (!nokiaPlatform) {
            IMLoader.showAlertNow(IMLoader.getInstance().getAppPropertyOrDefault("MIDlet-Name")
                    + " v"
                    + IMLoader.getInstance().getAppPropertyOrDefault("MIDlet-Version"),
                    Strings.instance.getString(84), null,
                    AlertType.INFO, IMLoader.noTimeout,
                    IMLoader.getContactManager());
        } else {
            IMLoader.showScreen(IMLoader.getContactManager());
        }
    }

    private void showRegistrationError(Throwable t) {
        IMLoader.showAlertNow("Registration error", t.getMessage(), null,
                AlertType.ERROR, Alert.FOREVER, null);
    }

    public String buildLogin(char transport, byte status) {
        return buildLoginCommand(transport, status, false);
    }

    private String buildLoginCommand(char transport, byte status, boolean crtLgn) {
        String charsetTag;
        Hashtable loginSettings = SettingsStore.getInstance().loadSettings(transport);
        String login = (String) loginSettings.get("login");
        String password = (String) loginSettings.get("password");
        String enc = (String) loginSettings.get("enc");
        if ("1".equals(enc)) {
            charsetTag = "Cp1251";
        } else if ("2".equals(enc)) {
            charsetTag = "Cp1250";
        } else if ("3".equals(enc)) {
            charsetTag = "ISO8859_1";
        } else {
            charsetTag = "Cp1252";
        }

        return "Login tr(" + transport + ") " + "enc("
                + charsetTag + ") " + "lgn(" + login + ") " + "pwd("
                + ProtocolParser.encode(ProtocolParser.encrypt(password, gateConnection.getSessionId()))
                + ") " + (status != -1 ? "st(" + Contact.statusCodeText(status) + ") "
                : "") + "crtLgn(" + String.valueOf(crtLgn) + ") ";
    }

    public void connectProtocol(char protocol, byte status) {
        // An already active transport is skipped; the transport becomes active only when the gate
        // answers with Auth.
        if (activeConnections.contains(new Character(protocol))) {
            return;
        }
        try {
            // With an empty contact list, a placeholder item is added and connecting is set;
            // replyReceived clears both on the next non-empty reply.
            if (IMLoader.getContactList().size() == 0) {
                connecting = true;
                IMLoader.getContactList().appendItem(Strings.instance.getString(Strings.TB_NO_CONNECTED),
                        null);
            }
            IMLoader.getContactManager().refreshContact(protocol);
            gateConnection.enqueue(buildLogin(protocol, status));
            PresenceManager.getInstance().setStatus(protocol, 3);
        } catch (Exception e) {
            IMLoader.showAlertNow("Connecting error",
                    e.getMessage(), null, AlertType.ERROR, Alert.FOREVER, null);
        }
    }

    public void disconnectProtocol(char protocol, boolean forwardDisconnect) {
        // Removal comes first and the clean-up below sits outside the try, so local state changes
        // even if enqueue throws.
        activeConnections.removeElement(new Character(protocol));
        try {
            PresenceManager.getInstance().setStatus(protocol, 1);
            if (forwardDisconnect) {
                gateConnection.enqueue("ChS tr(" + protocol + ") "
                        + "st(" + Contact.statusCodeText((byte) 6) + ")");
            }
        } catch (Exception e) {
            IMLoader.showAlertNow("Disconnect error", e.getMessage(),
                    null, AlertType.ERROR, Alert.FOREVER, null);
        }
        // Drops this transport's contacts from the table and records status 6 for it, the same
        // value getStatus returns for an unknown transport.
        IMLoader.getContactTable().removeByType(protocol);
        statuses.put(new Character(protocol), new Byte((byte) 6));
        IMLoader.getContactManager().updateContact(protocol, (byte) 6);
    }

    public void connectAll() {
        // A network gets a Login line only if the gate named it, it has saved credentials and it
        // is not active. The lines are joined with '\n' and sent in a single enqueue, and nothing
        // is sent when none qualify.
        Enumeration keys = networkNames.keys();
        String allLogins = "";
        while (keys.hasMoreElements()) {
            char network = ((Character) keys.nextElement()).charValue();
            if (SettingsStore.getInstance().hasCredentials(network)) {
                if (!isActive(network)) {
                    allLogins += buildLogin(network, (byte) -1) + '\n';
                    IMLoader.getContactManager().refreshContact(network);
                    PresenceManager.getInstance().setStatus(network, 3);
                }
            }
        }
        try {
            if (!"".equals(allLogins)) {
                gateConnection.enqueue(allLogins);
            }
        } catch (Exception e) {
            IMLoader.showAlertNow("ConnectAll error", e.getMessage(), null,
                    AlertType.ERROR, Alert.FOREVER, null);
        }
    }

    public void disconnectAll() {
        disconnectActive(true);
    }

    public void disconnectActive(boolean forwardDisconnect) {
        // One ChS line with status 6 per active transport; statuses, presence and the contact
        // manager are updated for each whether or not the lines are forwarded.
        String active = "";
        Enumeration e = activeConnections.elements();
        while (e.hasMoreElements()) {
            Character transport = (Character) e.nextElement();
            active += "ChS tr(" + transport.charValue() + ") "
                    + "st(" + Contact.statusCodeText((byte) 6) + ")\n";
            statuses.put(transport, new Byte((byte) 6));
            PresenceManager.getInstance().setStatus(transport.charValue(), 1);
            IMLoader.getContactManager().updateContact(transport.charValue(), (byte) 6);
        }
        // The lines go out only when forwardDisconnect is true; an enqueue exception is ignored so
        // the clearing below still runs.
        try {
            if (!"".equals(active) && forwardDisconnect) {
                gateConnection.enqueue(active);
            }
        } catch (Exception e2) {
        }
        // Clears every active transport and the whole contact table, not only the contacts of the
        // transports listed.
        activeConnections.removeAllElements();
        IMLoader.getContactTable().clear();
    }

    public boolean isActive(char transport) {
        return activeConnections.contains(new Character(transport));
    }

    public boolean hasActive() {
        return !activeConnections.isEmpty();
    }

    public byte getStatus(char transport) {
        Byte val = (Byte) statuses.get(new Character(transport));
        return null == val ? (byte) 6 : val.byteValue();
    }

    public void setStatus(char protocol, byte st) {
        String command = "ChS tr(" + protocol + ") "
                + "st(" + Contact.statusCodeText(st) + ")";
        try {
            gateConnection.enqueue(command);
            // The new status is recorded only after enqueue succeeds.
            statuses.put(new Character(protocol), new Byte(st));
        } catch (Exception e) {
            IMLoader.showAlertNow("SetStatus error", e.getMessage(), null,
                    AlertType.ERROR, Alert.FOREVER, null);
        }
    }

    public void sendMessage(Contact contact, String text) {
        if (null == contact) {
            return;
        }
        // Only the text is escaped; transport and id are inserted as they are.
        String command = "Msg tr(" + contact.getTransport() + ") "
                + "id(" + contact.getId() + ") "
                + "text(" + ProtocolParser.escape(text) + ")";
        try {
            gateConnection.enqueue(command);
            PresenceManager.getInstance().setStatus(contact.getTransport(), 3);
        } catch (Exception e) {
            IMLoader.showAlertNow("SendMessage error",
                    e.getMessage(), null, AlertType.ERROR, Alert.FOREVER, null);
        }
    }

    /**
     * Sends an empty command to the gate.
     */
    public void sendNoop() {
        sendCommand("");
    }

    void setAllOffline() {
        // Each of the five known networks that is not active gets presence 1; active ones keep
        // theirs.
        if (!isActive(icqNetwork.charValue())) {
            PresenceManager.getInstance().setStatus(icqNetwork.charValue(), 1);
        }
        if (!isActive(yahooNetwork.charValue())) {
            PresenceManager.getInstance().setStatus(yahooNetwork.charValue(), 1);
        }
        if (!isActive(aolNetwork.charValue())) {
            PresenceManager.getInstance().setStatus(aolNetwork.charValue(), 1);
        }
        if (!isActive(msnNetwork.charValue())) {
            PresenceManager.getInstance().setStatus(msnNetwork.charValue(), 1);
        }
        if (!isActive(jabberNetwork.charValue())) {
            PresenceManager.getInstance().setStatus(jabberNetwork.charValue(), 1);
        }
    }

    public final void sendCommand(String cmd) {
        try {
            gateConnection.enqueue(cmd);
        } catch (Exception e) {
            IMLoader.showAlertNow("Program error",
                    e.getMessage(), null, AlertType.ERROR, Alert.FOREVER, null);
        }
    }

    public void closeGate() {
        gateConnection.reset();
    }

    public void sendSessionLogin() {
        // sessionMode selects the title, the message and the Session or Id command. The chosen tag
        // is stored in lastCommand for replay, and the request path is set to /login before
        // sending.
        String title = !sessionMode
                ? IMLoader.getInstance().getAppPropertyOrDefault("MIDlet-Name")
                + " v"
                + IMLoader.getInstance().getAppPropertyOrDefault("MIDlet-Version")
                : Strings.instance.getString(86);
        String pref = "";
        if (registered) {
            pref = "Registration successful! ";
        }
        IMLoader.showAlertNow(
                title,
                pref
                + (!sessionMode ? Strings.instance.getString(85)
                : Strings.instance.getString(87)), null,
                AlertType.INFO, IMLoader.noTimeout, IMLoader.getContactManager());
        String loginPrefix = (sessionMode ? "Session" : "Id");
        lastCommand = loginPrefix;
        gateConnection.setRequestPath("/login");
        sendCommand(loginPrefix + " inst("
                + SettingsStore.getInstance().loadStoredToken() + ")" + " rdr(" + redirected + ")"
                + " prtcl(137)");
    }

    public GateClient getConnection() {
        return gateConnection;
    }

    public void startLogin(String loginKey) {
        // Without a stored token, registration runs first; the Id reply handler later saves an
        // inst value with saveToken.
        if (SettingsStore.getInstance().loadStoredToken() == null) {
            sendRegistration(loginKey);
        } else {
            sendSessionLogin();
        }
    }

    /**
     * Tries the registration or login again, after the user chose to retry.
     */
    public void reconnect() {
        // Reuses the login key from the last sendRegistration or sendUpdateRegistration, which is
        // null if neither has run.
        startLogin(loginKey);
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public boolean hasLoginKey() {
        return hasLoginKey;
    }

    public void setSessionMode(boolean sessionMode) {
        this.sessionMode = sessionMode;
    }

    public boolean isSessionMode() {
        return sessionMode;
    }

    public Object[] getSavedChannels() {
        return savedChannels;
    }

    public void setSavedChannels(Object[] savedChannels) {
        this.savedChannels = savedChannels;
    }

    public Hashtable getNetworkNames() {
        return networkNames;
    }

    public Vector getListeners() {
        return listeners;
    }

    public Hashtable getStatuses() {
        return statuses;
    }

    public Vector getActiveConnections() {
        return activeConnections;
    }

    public void setRedirected(boolean redirected) {
        this.redirected = redirected;
    }

    public String getLastCommand() {
        return lastCommand;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public String getGateKeyName() {
        return gateKeyName;
    }

    public String getGateUrl1() {
        return gateUrl1;
    }

    public String getGateUrl2() {
        return gateUrl2;
    }
}
