/*
 * Starts the MIDlet on two free ports where nothing listens yet, so the first connect fails and
 * the try-again form appears. A Gate made on those ports then lets Yes through. The test stops
 * that gate while an ICQ connect waits, clears the Roster with Disconnect All, and starts the gate
 * again. Finally it feeds a Fail code(5) line straight into GateMessageHandler to reach the
 * trial-over form.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import core.IMLoader;

/** Job 18: with no gate at all, the try-again form; Yes gets through once a gate is up; Fail code(5) stops. */
public class NoGateTest {

    @Test
    public void tryAgainThenTrialEnds() throws Exception {
        int http = Gate.freePort(), socket = Gate.freePort();
        Phone.startAndAccept(Phone.jad(http, http, socket, socket));
        // 60 s, three times the default wait, leaves time for the connect attempt to fail first.
        Phone.awaitText("Can`t connect to server. Try one more time?", 60000);
        Gate gate = new Gate(http, socket);
        Phone.press("Yes");
        gate.awaitLog("< AskGateOpt");
        Phone.awaitRow(IMLoader.getContactManager(), "ICQ");

        // Disconnect All while a connect waits for the gate clears the Roster's "Connecting..." row.
        Phone.configure("ICQ", "1001", "pw1", -1);
        // The gate is stopped only after its log shows the Id inst( line, so the ICQ connect that
        // follows finds no gate.
        gate.awaitLog("< Id inst(");
        gate.stop();
        Phone.select("ICQ");
        Phone.dismiss("Connecting to ICQ");
        ContactList roster = (ContactList) Phone.await(ContactList.class);
        Phone.awaitRow(roster, "Connecting...");
        Phone.press(roster, "Services");
        Phone.press(Phone.await(ContactListScreen.class), "Disconnect All");
        Phone.dismiss("All transports disconnected");
        // An empty Roster shows that the "Connecting..." row went with the disconnect.
        assertEquals(0, roster.size());
        Phone.awaitText("Can`t connect to server. Try one more time?", 60000);
        gate.start();
        Phone.press("Yes");
        gate.awaitLog("< Id inst(");
        GateTroubleTest.awaitAnswered();

        // Handed to the handler directly, so no gate has to send it.
        new GateMessageHandler(IMLoader.getConnectionManager()).processLine("Fail code(5) rsn(Trial period is over)");
        Displayable form = Phone.awaitText("You can buy full-function, not limited version");
        assertEquals("Trial period is over", form.getTicker().getString());
        Phone.press("Exit&Disconnect");
        assertNull(IMLoader.getInstance());
    }
}
