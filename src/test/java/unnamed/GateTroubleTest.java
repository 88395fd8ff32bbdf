/*
 * Drives the gate-trouble job in letter order against one gate and one MIDlet run. The first gate
 * port given to the client is unused, so the client must reach the gate through the second entry.
 * stop() and start() on the same ports play a gate restart, and the tests check how the client
 * logs in again or registers anew. feed() hands lines the gate process is not made to send
 * straight to a new GateMessageHandler on the running connection manager. Each test builds on the
 * state the one before it left.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;

/**
 * Job 18, gate trouble: failover to GATE-URL2, a restarted gate, an unknown token, and the lines
 * the stand-in never sends, fed to the running client's handler. One MIDlet run, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GateTroubleTest {

    static Gate gate;
    static ContactListScreen services;

    @BeforeClass
    public static void start() throws Exception {
        gate = new Gate();
        // Nothing listens on the first port, so connecting through the first gate entry fails.
        Phone.startAndAccept(Phone.jad(Gate.freePort(), gate.http, gate.socket, gate.socket));
        services = IMLoader.getContactManager();
    }

    static void feed(String line) {
        // A fresh handler for each line; its effects go through the shared connection manager.
        new GateMessageHandler(IMLoader.getConnectionManager()).processLine(line);
    }

    /** Waits until the client has handled the gate's last answer. */
    static void awaitAnswered() throws Exception {
        while (IMLoader.getConnectionManager().getConnection().isBusy()) Thread.sleep(50);
        // First waits until the connection has finished its current request.
        Phone.settle();
    }

    /** Sends a request to the gate, as Settings > Save does with Mode pltime(..). */
    static void saveSettings() throws Exception {
        Phone.press(Phone.await(ContactListScreen.class), "Settings");
        Phone.await(SettingsForm.class);
        Phone.press("Save");
        Phone.dismiss("Settings saved.");
    }

    @Test
    public void a_failsOverToTheSecondGate() throws Exception {
        gate.awaitLog("< AskGateOpt");
        gate.awaitLog("> Transp tr(Y)");
        awaitAnswered();
        Phone.awaitRow(services, "ICQ");
        // After failover, the connection's gate URL must be this gate's URL.
        assertEquals(gate.url(), IMLoader.getConnectionManager().getConnection().getGateUrl());
    }

    @Test
    public void b_restartedGateGetsLoginAgainAndTheAccountsBack() throws Exception {
        // An ICQ account connected before the restart is what the client must log back in
        // afterwards.
        Phone.configure("ICQ", "1001", "pw1", -1);
        Phone.select("ICQ");
        gate.awaitLog("> Auth tr(I)");
        Phone.press(Phone.await(ContactList.class), "Services");
        gate.stop();
        gate.start();
        saveSettings();
        // The restarted gate has lost the session, so it answers with Err code(1). The client must
        // then open a Session with its stored token and log ICQ in again.
        gate.awaitLog("> Err code(1)");
        gate.awaitLog("< Session inst(" + SettingsStore.getInstance().loadStoredToken() + ")");
        gate.awaitLog("< Login tr(I)");
        gate.awaitLog("> Auth tr(I)");
        // Polls every 50 ms until ICQ is active, failing once Phone.WAIT has passed.
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (!IMLoader.getConnectionManager().isActive('I')) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void c_unknownTokenRegistersAgain() throws Exception {
        // Stores a token the restarted gate has never issued.
        SettingsStore.getInstance().saveToken("Tunknown", false);
        gate.stop();
        gate.start();
        Phone.press(Phone.await(ContactList.class), "Services");
        saveSettings();
        gate.awaitLog("< Session inst(Tunknown)");
        // Err code(30) must lead to a fresh registration and a stored token different from
        // Tunknown.
        gate.awaitLog("> Err code(30)");
        gate.awaitLog("< AskGateOpt");
        gate.awaitLog("> Transp tr(Y)");
        awaitAnswered();
        assertFalse("Tunknown".equals(SettingsStore.getInstance().loadStoredToken()));
    }

    @Test
    public void d_errorCodesShowTheirText() throws Exception {
        Phone.await(ContactListScreen.class);
        // Code 25 gets a screen holding "Error #25" and the description; an unlisted code such as
        // 99 still shows its description.
        feed("Err code(25) desc(Too many requests)");
        Phone.awaitText("Error #25");
        Phone.dismiss("Too many requests");
        feed("Err code(99) desc(Something odd)");
        Phone.dismiss("Something odd");
        Phone.await(ContactListScreen.class);
    }

    @Test
    public void e_messageWithImageFetchesThePicture() throws Exception {
        // image(1) must lead to a picture being fetched into the second item of the message form
        // for contact 1002.
        feed("Msg tr(I) id(1002) text(look) image(1)");
        Phone.dismiss("New message. You received message from 1002");
        Form form = (Form) MessageForm.getForms().get("tr=I;id=1002");
        assertNotNull(((ImageItem) form.get(1)).getImage());
        Phone.await(ContactListScreen.class);
    }

    @Test
    public void f_redirectMovesToAnotherGate() throws Exception {
        Gate other = new Gate();
        // Rdr points the client at a second gate; the client must log in there and take its URL.
        // Only that second gate is stopped afterwards.
        feed("Rdr host(localhost) port(" + other.http + ")");
        other.awaitLog("< Id inst(");
        other.awaitLog("> Transp tr(Y)");
        awaitAnswered();
        assertEquals(other.url(), IMLoader.getConnectionManager().getConnection().getGateUrl());
        other.stop();
    }

    @Test
    public void g_code10DisconnectsAndShowsTheTextThenExit() throws Exception {
        // Code 10 must leave no account active. Exit&Disconnect then ends the MIDlet, so this runs
        // last.
        feed("Err code(10) desc(Service closed for maintenance)");
        Phone.awaitText("Service closed for maintenance");
        assertFalse(IMLoader.getConnectionManager().hasActive());
        Phone.press("Exit&Disconnect");
        assertNull(IMLoader.getInstance());
    }
}
