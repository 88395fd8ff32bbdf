/*
 * Turns each batch of text received from the gate into state changes on the shared ProtocolManager
 * and into ClientListener callbacks. replyReceived stamps the receive time and clears the
 * connecting indicators. It then splits the batch into lines and passes each trimmed line to
 * processLine, which parses it with ProtocolParser and dispatches on the command tag. Several tags
 * write straight into the manager's public fields and collections (connected, activeConnections,
 * statuses, networkNames), and some send follow-up commands back through the manager. reconnectTo
 * and askRetry switch the gate URL and replay the command recorded in the manager's lastCommand.
 */
package unnamed;

import core.IMLoader;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * GateMessageHandler processes the lines received from the gate.
 */
public class GateMessageHandler implements GateListener {
    private final ProtocolManager manager;

    GateMessageHandler(ProtocolManager parent) {
        manager = parent;
    }

    public void replyReceived(String reply) {
        // Stamped on every call, even for an empty reply, so lastReceived records the last time
        // the gate answered at all.
        manager.lastReceived = (new Date()).getTime();
        String line;
        int start = 0;
        // Only a non-empty reply clears the placeholder item that connectProtocol adds to an empty
        // contact list, the title mark and the connecting flag.
        if (reply.length() > 0) {
            IMLoader.getContactList().removeStatusItem();
            IMLoader.getContactManager().setTitleMarked(false);
            manager.setConnecting(false);
        }
        // Splits on '\n', and the part after the last newline is processed too. Example: "A\nB"
        // gives "A" (start becomes 2), then "B" (start becomes 3, the length). "A\n" gives only
        // "A", while two adjacent newlines pass an empty line on.
        while (start < reply.length()) {
            int lineEnd = reply.indexOf('\n', start);
            line = null;
            if (lineEnd < 0) {
                line = reply.substring(start);
                start = reply.length();
            } else {
                line = reply.substring(start, lineEnd);
                start = lineEnd + 1;
            }
            if (null != line) {
                // Trimming also drops a '\r' before the newline; a failure in one line is caught
                // inside processLine, so the following lines are still processed.
                processLine(line.trim());
            }
        }
    }

    /**
     * Unknown tags are ignored; any exception from parsing or from a handler is shown as a "Parser
     * error" alert and that line is dropped.
     */
    public void processLine(String line) {
        try {
            ProtocolParser p = new ProtocolParser(line);
            String tag = p.getCommand();
            if ("Id".equals(tag)) {
                // The inst value is saved with saveToken, session mode is cleared and a fresh Id
                // login is sent at once.
                if (p.has("inst")) {
                    SettingsStore.getInstance()
                            .saveToken(p.getInst(), manager.hasLoginKey());
                    manager.setSessionMode(false);
                    manager.sendSessionLogin();
                }
                // Only a reply carrying sid completes the login; the session id set here is what
                // buildLoginCommand later uses to encrypt passwords, and requests go to /im from
                // then on.
                if (!p.has("sid")) {
                    return;
                }
                manager.connected = true;
                manager.getConnection().setSessionId(p.getSid());
                manager.getConnection().setRequestPath("/im");
                // Session mode is set by error code 1 below; only then are the transports that
                // were active before that error logged in again.
                if (!manager.isSessionMode()) {
                    return;
                }
                String allLogins = "";
                // The saved channels' logins are joined with '|' and sent in one enqueue call;
                // each network is also refreshed and given presence status 3 while it reconnects.
                for (int i = 0; i < manager.getSavedChannels().length; i++) {
                    char network = ((Character) manager.getSavedChannels()[i]).charValue();
                    allLogins = allLogins
                            + manager.buildLogin(network, (byte) -1) + '|';
                    IMLoader.getContactManager().refreshContact(network);
                    PresenceManager.getInstance().setStatus(network, 3);
                }
                try {
                    if (!"".equals(allLogins)) {
                        manager.getConnection().enqueue(allLogins);
                    }
                } catch (Exception e) {
                    IMLoader.showAlertNow("ReConnecting error",
                            e.getMessage(), null, AlertType.ERROR, Alert.FOREVER, null);
                }
                manager.setSessionMode(false);
                manager.setSavedChannels(null);
                return;
            } else if ("Transp".equals(tag)) {
                if (p.has("end") && p.isEnd()) {
                }
                // Every transport except jabberNetwork has its description stored, and each
                // listener then receives the whole networkNames table, not only the new entry.
                if (!new Character(p.getTransport()).equals(ProtocolManager.jabberNetwork)) {
                    manager.getNetworkNames().put(new Character(p.getTransport()), p.getDescription());
                }
                for (int i = 0; i < manager.getListeners().size(); i++) {
                    ClientListener listener = (ClientListener) manager.getListeners().elementAt(i);
                    listener.accountsLoaded(manager.getNetworkNames());
                }
                return;
            } else if ("Rem".equals(tag)) {
                Contact c = new Contact(p.getTransport(), p.getId());
                for (int i = 0; i < manager.getListeners().size(); i++) {
                    ClientListener listener = (ClientListener) manager.getListeners().elementAt(i);
                    listener.contactRemoved(c);
                }
                return;
            } else if ("Auth".equals(tag)) {
                // This is where a transport becomes active, since connectProtocol itself does not
                // add to activeConnections; the status is recorded under the same transport key.
                byte status = Contact.statusCodeOf(p.getStatus());
                manager.getActiveConnections().addElement(new Character(p.getTransport()));
                manager.getStatuses().put(new Character(p.getTransport()), new Byte(status));
                for (int i = 0; i < manager.getListeners().size(); i++) {
                    ClientListener listener = (ClientListener) manager.getListeners().elementAt(i);
                    listener.statusChanged(p.getTransport(), status);
                }
                return;
            } else if ("Cle".equals(tag)) {
                if (p.has("end") && p.isEnd()) {
                    IMLoader.getContactManager().onContactsLoaded();
                }
                Contact c = new Contact(p.getTransport(), p.getId());
                c.setDisplayName(p.getName());
                for (int i = 0; i < manager.getListeners().size(); i++) {
                    ClientListener listener = (ClientListener) manager.getListeners().elementAt(i);
                    listener.contactListed(c);
                }
                return;
            } else if ("St".equals(tag)) {
                Contact c = new Contact(p.getTransport(), p.getId());
                c.setStatus(Contact.statusCodeOf(p.getStatus()));
                for (int i = 0; i < manager.getListeners().size(); i++) {
                    ClientListener listener = (ClientListener) manager.getListeners().elementAt(i);
                    listener.contactStatusChanged(c);
                }
                return;
            } else if ("Msg".equals(tag)) {
                handleMessage(p);
                return;
            } else if ("Err".equals(tag)) {
                byte code = p.getCode();
                switch (code) {
                    case 1:
                        // The active transports are copied into savedChannels before
                        // disconnectActive empties activeConnections; in the reverse order the
                        // snapshot would be empty and the Id branch would have nothing to restore.
                        // sessionMode is set first so sendSessionLogin sends a Session command.
                        manager.setSavedChannels(new Object[manager.getActiveConnections().size()]);
                        manager.getActiveConnections().copyInto(manager.getSavedChannels());
                        manager.setSessionMode(true);
                        manager.connected = false;
                        manager.sendSessionLogin();
                        manager.disconnectActive(false);
                        return;
                    case 10:
                        manager.disconnectActive(false);

                        String reason = "";
                        if (p.has("desc")) {
                            reason = p.getDescription();
                        }
                        new InfoForm((byte) 3, reason);
                        return;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 31:
                    case 33:
                        IMLoader.showAlertOrRetry("Error #" + code,
                                p.getDescription(), null, AlertType.ERROR, Alert.FOREVER, null);
                        return;
                    case 30:
                        // The stored token is emptied and registration restarts with an empty key,
                        // which sendRegistration treats as having no login key.
                        SettingsStore.getInstance().saveToken("", false);
                        manager.sendRegistration("");
                        return;
                    default:
                }
                for (int i = 0; i < manager.getListeners().size(); i++) {
                    ((ClientListener) manager.getListeners().elementAt(i)).errorOccurred(p.getDescription());
                }
            } else if ("Fail".equals(tag)) {
                String rsn = null;
                if (p.has("rsn")) {
                    rsn = p.getReason();
                }
                // Codes 5, 6 and 7 stop the transports, presence and the connection; any other
                // failure is reported per transport, with rsn null when the line has no rsn field.
                if (p.has("code") && (p.getCode() == 5 || p.getCode() == 6 || p.getCode() == 7)) {
                    manager.disconnectActive(false);
                    PresenceManager.getInstance().stopAll();
                    IMLoader.getConnectionManager().getConnection().stop();
                    new InfoForm((byte) 2, rsn);
                    return;
                }
                for (int i = 0; i < manager.getListeners().size(); i++) {
                    ClientListener listener = (ClientListener) manager.getListeners().elementAt(i);
                    listener.loginFailed(p.getTransport(), rsn);
                }
                return;
            } else {
                if ("Rdr".equals(tag)) {
                    // Builds an http URL ending in /gate from the given host and port, then
                    // replays the last command there with the redirect flag set and disconnects
                    // forwarded.
                    String url = "http://" + p.getHost() + ":" + p.getPort() + "/gate";
                    reconnectTo(url, true, true);
                    return;
                }
                return;
            }
        } catch (Exception e) {
            IMLoader.showAlertNow("Parser error", e.getMessage(), null,
                    AlertType.ERROR, Alert.FOREVER, null);
            return;
        }
    }

    private void handleMessage(ProtocolParser p) {
        // A sender missing from the contact table, keyed by describe(), is added with status 1
        // before listeners are called, so they can find it there.
        Contact c = new Contact(p.getTransport(), p.getId());
        Image img = null;
        if (p.has("image")) {
            img = manager.getConnection().getImage(p.getImage());
        }
        if (!IMLoader.getContactTable().containsKey(c.describe())) {
            c.setStatus((byte) 1);
            IMLoader.getContactTable().addContact(c);
        }
        for (int i = 0; i < manager.getListeners().size(); i++) {
            ClientListener listener = (ClientListener) manager.getListeners().elementAt(i);
            listener.messageReceived(c, p.getText(), img);
        }
    }

    private void reconnectTo(String url, boolean rdr, boolean forwardDisconnect) {
        // The URL changes first so the replayed command goes to the new gate. AskGateOpt and UpdRg
        // repeat the registration with the stored login key; Id and Session drop the active
        // transports and log in again. Any other value, including null, only changes the URL.
        manager.setRedirected(rdr);
        manager.getConnection().setGateUrl(url);
        if ("AskGateOpt".equals(manager.getLastCommand())) {
            manager.sendRegistration(manager.getLoginKey());
        } else if ("UpdRg".equals(manager.getLastCommand())) {
            manager.sendUpdateRegistration(manager.getLoginKey());
        } else if ("Id".equals(manager.getLastCommand())
                || "Session".equals(manager.getLastCommand())) {
            manager.disconnectActive(forwardDisconnect);
            manager.sendSessionLogin();
        }
    }

    /**
     * Returns true only after switching to the secondary gate. Example: while unconnected, the
     * current URL equals gate and nextgate differs, so reconnectTo(nextgate) runs. If that also
     * fails, the current URL no longer equals gate, so the reason is shown and false returned, as
     * it is when both settings are equal.
     */
    public boolean askRetry(String reason) {
        boolean res = false;
        if (!manager.connected) {
            String gate = manager.getConnection().readSetting(manager.getGateKeyName(),
                    manager.getGateUrl1());
            String nextgate = manager.getConnection().readSetting(manager.getGateKeyName() + "2",
                    manager.getGateUrl2());
            if (gate.equals(nextgate) || !manager.getConnection().getGateUrl().equals(gate)) {
                new InfoForm(reason);
            } else {
                reconnectTo(nextgate, false, false);
                res = true;
            }
        } else {
            new InfoForm(reason);
            manager.setAllOffline();
        }
        return res;
    }
}
