package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;

/** Help, About, contact lines from the gate, Settings, pause and Exit: one MIDlet run, one test a job. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static Gate gate;
    static Gate.Party bob;
    static ContactListScreen services;
    static ContactList roster;

    @BeforeClass
    public static void start() throws Exception {
        gate = new Gate();
        Phone.startAndAccept(Phone.jad(gate.http, gate.http, gate.socket, gate.socket));
        services = IMLoader.getContactManager();
        roster = IMLoader.getContactList();
        Phone.awaitRow(services, "ICQ");
        bob = gate.new Party('I', "1002", "pw2");
    }

    /** Job 3: each help topic opens its text, Back returns, the list's Back returns to Services. */
    @Test
    public void job03Help() throws Exception {
        Phone.press(Phone.await(ContactListScreen.class), "Help");
        String[] topics = {"Aim of the application", "Short description", "Use of Keys"};
        for (int i = 0; i < topics.length; i++) {
            Phone.select(topics[i]);
            Phone.awaitText(topics[i] + " " + Strings.instance.getString(92 + i));
            Phone.press("Back");
            Phone.await(HelpMenu.class);
        }
        Phone.press("Back");
        Phone.await(ContactListScreen.class);
    }

    /** Job 4: the about alert carries the version and vendor. */
    @Test
    public void job04About() throws Exception {
        Phone.press(Phone.await(ContactListScreen.class), "About");
        Phone.dismiss("for Java. Version 2.0.2\nimclient.example\n © 2005 Example Vendor");
        Phone.await(ContactListScreen.class);
    }

    /** Job 14: St changes a Roster row's status, Rem removes the contact. */
    @Test
    public void job14ContactLinesFromTheGate() throws Exception {
        Phone.configure("ICQ", "1001", "pw1", -1);
        Phone.select("ICQ");
        Phone.await(ContactList.class);
        Phone.awaitRow(roster, "Bob");
        bob.post("/im", "ChS tr(I) st(AWY)");
        long end = System.currentTimeMillis() + 60000;
        while (IMLoader.getContactTable().getContact("tr=I;id=1002").getStatus() != 2) {
            assertTrue("no St came", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        Phone.await(ContactList.class);
        roster.setSelectedIndex(Phone.indexOf(roster, "Bob"), true);
        Phone.press(roster, "Details");
        Phone.awaitText("Status: Away");
        Phone.press("Cancel");
        new GateMessageHandler(IMLoader.getConnectionManager()).processLine("Rem tr(I) id(1002)");
        assertEquals(-1, Phone.indexOf(roster, "Bob"));
        assertNull(IMLoader.getContactTable().getContact("tr=I;id=1002"));
    }

    /** Job 16: the interval is clamped and stored, Mode pltime goes out, online-only drops offline contacts. */
    @Test
    public void job16Settings() throws Exception {
        Phone.press(Phone.await(ContactList.class), "Services");
        // Two gates past the typing state (the reset task puts them at 2): saving keeps both polled.
        PresenceManager presence = PresenceManager.getInstance();
        presence.setStatus('I', 2);
        presence.setStatus('M', 2);
        String[] typed = {"25", "0"};
        String[] stored = {"10", "1"};
        for (int i = 0; i < typed.length; i++) {
            Phone.press(Phone.await(ContactListScreen.class), "Settings");
            Form settings = (Form) Phone.await(SettingsForm.class);
            ((TextField) settings.get(0)).setString(typed[i]);
            Phone.press("Save");
            Phone.dismiss("Settings saved.");
            gate.awaitLog("< Mode pltime(" + Integer.parseInt(stored[i]) * 60 + ")");
            Phone.press(Phone.await(ContactListScreen.class), "Settings");
            settings = (Form) Phone.await(SettingsForm.class);
            assertEquals(stored[i], ((TextField) settings.get(0)).getString());
            Phone.press("Cancel");
        }
        presence.setStatus('M', 1);
        assertNotNull(Phone.field(presence, "statusTimer"));
        assertTrue(Phone.indexOf(roster, "Carol") >= 0);
        Phone.press(Phone.await(ContactListScreen.class), "Settings");
        Form settings = (Form) Phone.await(SettingsForm.class);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        Phone.press("Save");
        Phone.dismiss("Settings saved.");
        assertEquals(-1, Phone.indexOf(roster, "Carol"));

        // Clearing the last message of a contact the gate has removed since leaves it off the Roster.
        GateMessageHandler handler = new GateMessageHandler(IMLoader.getConnectionManager());
        handler.processLine("Msg tr(I) id(1002) text(bye)");
        Phone.dismiss("New message. You received message from 1002");
        Phone.press(Phone.await(ContactListScreen.class), "Roster");
        Phone.select("1002");
        Phone.awaitText("bye");
        handler.processLine("Rem tr(I) id(1002)");
        Phone.press("Close");
        Phone.await(ContactListScreen.class);
        assertEquals(-1, Phone.indexOf(roster, "1002"));
    }

    /** Job 20: pause and start re-show the screen and the connection goes on; Exit&Disconnect logs out and ends. */
    @Test
    public void job20PauseAndExit() throws Exception {
        Displayable shown = Phone.await(ContactListScreen.class);
        IMLoader midlet = IMLoader.getInstance();
        midlet.pauseApp();
        midlet.startApp();
        Phone.settle();
        assertSame(shown, Phone.current());
        Phone.configure("MSN", "anna@msn.example", "pw1", -1);
        Phone.select("MSN");
        gate.awaitLog("> Auth tr(M)");
        Phone.press(Phone.await(ContactList.class), "Services");
        Phone.press(Phone.await(ContactListScreen.class), "Exit&Disconnect");
        assertNull(IMLoader.getInstance());
        // The exit notice is the last alert set; the MIDlet may end before the display takes it.
        java.lang.reflect.Field lastAlert = IMLoader.class.getDeclaredField("alert");
        lastAlert.setAccessible(true);
        assertEquals("Disconnecting from server", ((Alert) lastAlert.get(null)).getString());
        gate.awaitLog("= I 1001 OFL");
        gate.awaitLog("= M anna@msn.example OFL");
    }
}
