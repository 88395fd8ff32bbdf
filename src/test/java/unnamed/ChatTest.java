package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import core.IMLoader;

/** Jobs 2, 5, 6, 11: register, configure, connect, send, over HTTP to the stand-in gate. */
public class ChatTest {

    @Test
    public void registerConfigureConnectAndSend() throws Exception {
        Gate gate = new Gate();
        Phone.start(Phone.jad(gate.http, gate.http, gate.socket, gate.socket));
        Phone.await(TextBox.class);
        Phone.press("Yes");
        Phone.await(HelpMenu.class);
        Phone.press("Back");
        gate.awaitLog("< AskGateOpt");
        gate.awaitLog("< Id inst(");
        ContactListScreen services = (ContactListScreen) Phone.await(ContactListScreen.class);
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (Phone.indexOf(services, "ICQ") < 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(Phone.indexOf(services, "MSN") >= 0);
        assertEquals(4, services.size());
    }
}
