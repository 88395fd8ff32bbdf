package unnamed;

import core.IMLoader;

import java.util.Date;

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

    public void showStatus(String status) {
        manager.lastReceived = (new Date()).getTime();
        String line;
        int start = 0;
        if (status.length() > 0) {
            IMLoader.getContactList().removeStatusItem();
            IMLoader.getContactManager().setTitleMarked(false);
            ProtocolManager.setConnecting(manager, false);
        }
        while (start < status.length()) {
            int lineEnd = status.indexOf('\n', start);
            line = null;
            if (lineEnd < 0) {
                line = status.substring(start);
                start = status.length();
            } else {
                line = status.substring(start, lineEnd);
                start = lineEnd + 1;
            }
            if (null != line) {
                processLine(line.trim());
            }
        }
    }

    public void processLine(String line) {
        try {
            ProtocolParser p = new ProtocolParser(line);
            String tag = p.getCommand();
            if ("Id".equals(tag)) {
                if (p.has("inst")) {
                    SettingsStore.getInstance()
                            .saveToken(p.getInst(), ProtocolManager.hasLoginKey(manager));
                    ProtocolManager.setSessionMode(manager, false);
                    manager.sendSessionLogin();
                }
                if (!p.has("sid")) {
                    return;
                }
                manager.connected = true;
                ProtocolManager.getConnection(manager).setSessionId(p.getSid());
                ProtocolManager.getConnection(manager).setRequestPath("/im");
                if (!ProtocolManager.isSessionMode(manager)) {
                    return;
                }
                String allLogins = "";
                for (int i = 0; i < ProtocolManager.getSavedChannels(manager).length; i++) {
                    char network = ((Character) ProtocolManager.getSavedChannels(manager)[i]).charValue();
                    allLogins = allLogins
                            + manager.buildLogin(network, (byte) -1) + '|';
                    IMLoader.getContactManager().refreshContact(network);
                    PresenceManager.getInstance().setStatus(network, 3);
                }
                try {
                    if (!"".equals(allLogins)) {
                        ProtocolManager.getConnection(manager).enqueue(allLogins);
                    }
                } catch (Exception e) {
                    IMLoader.showAlertNow("ReConnecting error",
                            e.getMessage(), null, AlertType.ERROR, -2, null);
                }
                ProtocolManager.setSessionMode(manager, false);
                ProtocolManager.setSavedChannels(manager, null);
                return;
            } else if ("Transp".equals(tag)) {
                if (p.has("end") && p.isEnd()) {
                }
                if (!new Character(p.getTransport()).equals(ProtocolManager.jabberNetwork)) {
                    ProtocolManager.getNetworkNames(manager).put(new Character(p.getTransport()), p.getDescription());
                }
                for (int i = 0; i < ProtocolManager.getListeners(manager).size(); i++) {
                    ClientListener listener = (ClientListener) ProtocolManager.getListeners(manager).elementAt(i);
                    listener.accountsLoaded(ProtocolManager.getNetworkNames(manager));
                }
                return;
            } else if ("Rem".equals(tag)) {
                Contact c = new Contact(p.getTransport(), p.getId());
                for (int i = 0; i < ProtocolManager.getListeners(manager).size(); i++) {
                    ClientListener listener = (ClientListener) ProtocolManager.getListeners(manager).elementAt(i);
                    listener.contactRemoved(c);
                }
                return;
            } else if ("Auth".equals(tag)) {
                byte status = Contact.statusCodeOf(p.getStatus());
                ProtocolManager.getActiveConnections(manager).addElement(new Character(p.getTransport()));
                ProtocolManager.getStatuses(manager).put(new Character(p.getTransport()), new Byte(status));
                for (int i = 0; i < ProtocolManager.getListeners(manager).size(); i++) {
                    ClientListener listener = (ClientListener) ProtocolManager.getListeners(manager).elementAt(i);
                    listener.statusChanged(p.getTransport(), status);
                }
                return;
            } else if ("Cle".equals(tag)) {
                if (p.has("end") && p.isEnd()) {
                    IMLoader.getContactManager().onContactsLoaded();
                }
                Contact c = new Contact(p.getTransport(), p.getId());
                c.setDisplayName(p.getName());
                for (int i = 0; i < ProtocolManager.getListeners(manager).size(); i++) {
                    ClientListener listener = (ClientListener) ProtocolManager.getListeners(manager).elementAt(i);
                    listener.contactOpened(c);
                }
                return;
            } else if ("St".equals(tag)) {
                Contact c = new Contact(p.getTransport(), p.getId());
                c.setStatus(Contact.statusCodeOf(p.getStatus()));
                for (int i = 0; i < ProtocolManager.getListeners(manager).size(); i++) {
                    ClientListener listener = (ClientListener) ProtocolManager.getListeners(manager).elementAt(i);
                    listener.contactClosed(c);
                }
                return;
            } else if ("Msg".equals(tag)) {
                handleMessage(p);
                return;
            } else if ("Err".equals(tag)) {
                byte code = p.getCode();
                switch (code) {
                    case 1:
                        ProtocolManager.setSavedChannels(manager, new Object[ProtocolManager.getActiveConnections(manager).size()]);
                        ProtocolManager.getActiveConnections(manager).copyInto(ProtocolManager.getSavedChannels(manager));
                        ProtocolManager.setSessionMode(manager, true);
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
                                p.getDescription(), null, AlertType.ERROR, -2, null);
                        return;
                    case 30:
                        SettingsStore.getInstance().saveToken("", false);
                        manager.sendRegistration("");
                        return;
                    default:
                }
                for (int i = 0; i < ProtocolManager.getListeners(manager).size(); i++) {
                    ((ClientListener) ProtocolManager.getListeners(manager).elementAt(i)).errorOccurred(p.getDescription());
                }
            } else if ("Fail".equals(tag)) {
                String rsn = null;
                if (p.has("rsn")) {
                    rsn = p.getReason();
                }
                if (p.has("code") && (p.getCode() == 5 || p.getCode() == 6 || p.getCode() == 7)) {
                    manager.disconnectActive(false);
                    PresenceManager.getInstance().stopAll();
                    IMLoader.getConnectionManager().getConnection().stop();
                    new InfoForm((byte) 2, rsn);
                    return;
                }
                for (int i = 0; i < ProtocolManager.getListeners(manager).size(); i++) {
                    ClientListener listener = (ClientListener) ProtocolManager.getListeners(manager).elementAt(i);
                    listener.nickChanged(p.getTransport(), rsn);
                }
                return;
            } else {
                if ("Rdr".equals(tag)) {
                    String url = "http://" + p.getHost() + ":" + p.getPort() + "/gate";
                    reconnectTo(url, true, true);
                    return;
                }
                return;
            }
        } catch (Exception e) {
            IMLoader.showAlertNow("Parser error", e.getMessage(), null,
                    AlertType.ERROR, -2, null);
            return;
        }
    }

    private void handleMessage(ProtocolParser p) {
        Contact c = new Contact(p.getTransport(), p.getId());
        Image img = null;
        if (p.has("image")) {
            img = ProtocolManager.getConnection(manager).getImage(p.getImage());
        }
        if (!IMLoader.getAccountStore().containsKey(c.describe())) {
            c.setStatus((byte) 1);
            IMLoader.getAccountStore().addContact(c);
        }
        for (int i = 0; i < ProtocolManager.getListeners(manager).size(); i++) {
            ClientListener listener = (ClientListener) ProtocolManager.getListeners(manager).elementAt(i);
            listener.messageReceived(c, p.getText(), img);
        }
    }

    private void reconnectTo(String url, boolean rdr, boolean forwardDisconnect) {
        ProtocolManager.setRedirected(manager, rdr);
        ProtocolManager.getConnection(manager).setGateUrl(url);
        if ("AskGateOpt".equals(ProtocolManager.getLastCommand(manager))) {
            manager.sendRegistration(ProtocolManager.getLoginKey(manager));
        } else if ("UpdRg".equals(ProtocolManager.getLastCommand(manager))) {
            manager.sendUpdateRegistration(ProtocolManager.getLoginKey(manager));
        } else if ("Id".equals(ProtocolManager.getLastCommand(manager))
                || "Session".equals(ProtocolManager.getLastCommand(manager))) {
            manager.disconnectActive(forwardDisconnect);
            manager.sendSessionLogin();
        }
    }

    public boolean askRetry(String reason) {
        boolean res = false;
        if (!manager.connected) {
            String gate = ProtocolManager.getConnection(manager).readSetting(ProtocolManager.getGateKeyName(manager),
                    ProtocolManager.getGateUrl1(manager));
            String nextgate = ProtocolManager.getConnection(manager).readSetting(ProtocolManager.getGateKeyName(manager) + "2",
                    ProtocolManager.getGateUrl2(manager));
            if (gate.equals(nextgate) || !ProtocolManager.getConnection(manager).getGateUrl().equals(gate)) {
                new InfoForm(reason);
            } else {
                reconnectTo(nextgate, false, false);
                res = true;
            }
        } else {
            new InfoForm(reason);
            ProtocolManager.resetStatuses(manager);
        }
        return res;
    }
}
