/*
 * Drives the chat client through the user jobs against one gate process and one MIDlet run, both
 * started in start(), which also keeps the Services and Roster screens and logs in a second party
 * as ICQ user 1002. Tests run in name order, and each builds on what the earlier ones left: the
 * stored token, ICQ account 1001, and the AOL and MSN credentials. Each check pairs a gate log
 * line ("<" for a command the gate got, ">" for a line it sent) or a line the party received with
 * what the screens show.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;

/**
 * The chat jobs over HTTP against the stand-in gate, in the order a user meets them: one MIDlet
 * run, one test a job.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * Static, because JUnit makes a new instance for each test; these fields carry the single gate
     * and MIDlet run from one job to the next.
     */
    static Gate gate;
    static Gate.Party bob;
    static ContactListScreen services;
    static ContactList roster;

    @BeforeClass
    public static void start() throws Exception {
        gate = new Gate();
        // Both gate entries get this gate's HTTP port and its socket port, so the client reaches
        // this gate whichever entry it uses; GateTroubleTest puts an unused port first instead.
        Phone.startAndAccept(Phone.jad(gate.http, gate.http, gate.socket, gate.socket));
        services = IMLoader.getContactManager();
        roster = IMLoader.getContactList();
        // Registers, takes a session id and logs into ICQ as 1002, the contact the Roster later
        // lists as Bob.
        bob = gate.new Party('I', "1002", "pw2");
    }

    /** Job 2: registers (AskGateOpt, Id inst), logs in (Id, Id sid), Services lists the networks. */
    @Test
    public void job02RegisterAndLogIn() throws Exception {
        // The awaits follow the handshake in order, and awaitLog removes each line it matches, so
        // a later wait for the same text needs a new line.
        gate.awaitLog("< AskGateOpt");
        // A line the gate sent carrying "Id inst(": the answer to registration.
        gate.awaitLog("> Id inst(");
        // The client comes back with Id inst(, logging in with the token it was given.
        gate.awaitLog("< Id inst(");
        gate.awaitLog("> Transp tr(Y)");
        Phone.await(ContactListScreen.class);
        Phone.awaitRow(services, "Yahoo");
        // Exactly four networks are expected in the Services list: ICQ, AOL, MSN and Yahoo all
        // appear in these jobs.
        assertEquals(4, services.size());
        // The token stored here is the one GateTroubleTest later sees in the Session line.
        assertNotNull(SettingsStore.getInstance().loadStoredToken());
    }

    /** Job 5: Configure stores login, password and encoding per network, and shows them again. */
    @Test
    public void job05Configure() throws Exception {
        Phone.configure("ICQ", "1001", "pw1", 2);
        // The wrong AOL password is what makes job06 see the Fail alert; job07 replaces it with
        // pw1.
        Phone.configure("AOL", "amybuddy", "wrong", -1);
        services.setSelectedIndex(Phone.indexOf(services, "ICQ"), true);
        Phone.press(services, "Configure");
        Form form = (Form) Phone.await(AccountForm.class);
        assertEquals("1001", ((TextField) form.get(0)).getString());
        assertEquals("pw1", ((TextField) form.get(1)).getString());
        assertEquals(2, ((ChoiceGroup) form.get(2)).getSelectedIndex());
        Phone.press("Cancel");
        // The encoding is stored as the string "2" under "enc" for network 'I', and pressing
        // Cancel on the form leaves it stored.
        assertEquals("2", SettingsStore.getInstance().loadSettings('I').get("enc"));
    }

    /** Job 6: no credentials gives an alert, a wrong password the Fail alert, a good one the Roster. */
    @Test
    public void job06Connect() throws Exception {
        // MSN has no credentials yet, so selecting it only raises the alert; the gate gets no
        // login.
        Phone.select("MSN");
        Phone.dismiss("You must configure MSN service at first");
        Phone.select("AOL");
        // The gate rejects AOL, then the two alerts are expected in this order: first the
        // connecting notice, then the failure with its reason.
        gate.awaitLog("> Fail tr(A) rsn(Wrong login or password)");
        Phone.dismiss("Connecting to AOL");
        Phone.dismiss("Connection to AOL failed.\nReason: Wrong login or password");
        // After the failure the Roster is shown; Services is pressed there to reach ICQ.
        Phone.press(Phone.await(ContactList.class), "Services");
        Phone.select("ICQ");
        gate.awaitLog("> Auth tr(I) st(ONL)");
        Phone.await(ContactList.class);
        Phone.awaitRow(roster, "Bob");
        Phone.awaitRow(roster, "Carol");
        // ICQ stays connected for the jobs that follow.
        assertTrue(IMLoader.getConnectionManager().isActive('I'));
    }

    /** Connects ICQ from Services if it is not, and waits for the Roster. */
    static void connectIcq() throws Exception {
        // Lets each later job start whether or not the previous one left ICQ connected; Services
        // is pressed only when that screen is not already showing.
        if (!IMLoader.getConnectionManager().isActive('I')) {
            if (!(Phone.current() instanceof ContactListScreen)) Phone.press(Phone.await(ContactList.class), "Services");
            Phone.select("ICQ");
        }
        Phone.await(ContactList.class);
        // Carol's row appearing is taken as the sign that the roster has loaded.
        Phone.awaitRow(roster, "Carol");
    }

    /** Job 7: Connect All logs in every configured account; Disconnect All logs them out. */
    @Test
    public void job07ConnectAllAndDisconnectAll() throws Exception {
        Phone.press(Phone.await(ContactList.class), "Services");
        // Starts from everything disconnected, so bob must see 1001 go OFL before the accounts are
        // connected again together.
        Phone.press(Phone.await(ContactListScreen.class), "Disconnect All");
        Phone.dismiss("All transports disconnected");
        bob.await("St tr(I) id(1001) st(OFL)");
        // The AOL password is corrected here so that Connect All can log in both ICQ and AOL.
        Phone.configure("AOL", "amybuddy", "pw1", -1);
        Phone.press("Connect All");
        gate.awaitLog("> Auth tr(I)");
        gate.awaitLog("> Auth tr(A)");
        Phone.await(ContactList.class);
        Phone.awaitRow(roster, "Bill");
        Phone.awaitRow(roster, "Carol");
        assertTrue(IMLoader.getConnectionManager().isActive('A'));
        Phone.press("Services");
        Phone.press(Phone.await(ContactListScreen.class), "Disconnect All");
        Phone.dismiss("All transports disconnected");
        // On logout the gate writes "=" lines with network, login and status; both accounts must
        // appear before the checks that no account is active and the roster is empty.
        gate.awaitLog("= A amybuddy OFL");
        gate.awaitLog("= I 1001 OFL");
        assertFalse(IMLoader.getConnectionManager().hasActive());
        assertEquals(0, roster.size());
    }

    /** Job 8: the Status menu sends ChS; Offline disconnects; on a disconnected account it connects. */
    @Test
    public void job08Status() throws Exception {
        // job07 ended on Services with everything disconnected, so this goes to the Roster and
        // reconnects ICQ first.
        Phone.press(Phone.await(ContactListScreen.class), "Roster");
        connectIcq();
        Phone.press("Services");
        Phone.select("ICQ");
        Phone.await(ProtocolMenu.class);
        // Whatever Strings entry 4 holds, picking it must make the gate relay st(AWY) to bob.
        Phone.select(Strings.instance.getString(4));
        bob.await("St tr(I) id(1001) st(AWY)");
        Phone.await(ContactListScreen.class);
        Phone.select("ICQ");
        Phone.select("Offline");
        bob.await("St tr(I) id(1001) st(OFL)");
        assertFalse(IMLoader.getConnectionManager().isActive('I'));
        Phone.await(ContactListScreen.class);
        // Now ICQ is offline: Status and then DND must connect the account again, which bob sees
        // as st(DND), and getStatus must then return 3.
        services.setSelectedIndex(Phone.indexOf(services, "ICQ"), true);
        Phone.press(services, "Status");
        Phone.await(ProtocolMenu.class);
        Phone.select("DND");
        bob.await("St tr(I) id(1001) st(DND)");
        Phone.await(ContactList.class);
        assertEquals(3, IMLoader.getConnectionManager().getStatus('I'));
    }

    /** Job 9: Services > Disconnect logs one account out. */
    @Test
    public void job09Disconnect() throws Exception {
        connectIcq();
        Phone.press("Services");
        services.setSelectedIndex(Phone.indexOf(services, "ICQ"), true);
        Phone.press(Phone.await(ContactListScreen.class), "Disconnect");
        // Bob sees 1001 go OFL, and the account is no longer active.
        bob.await("St tr(I) id(1001) st(OFL)");
        assertFalse(IMLoader.getConnectionManager().isActive('I'));
        Phone.await(ContactListScreen.class);
    }

    /** Job 10: the Services' Roster command and the Roster's Services command. */
    @Test
    public void job10RosterAndServices() throws Exception {
        // job09 left the Services screen, so the Roster command is pressed from there and Services
        // brings it back.
        Phone.press(Phone.await(ContactListScreen.class), "Roster");
        Phone.await(ContactList.class);
        Phone.press("Services");
        Phone.await(ContactListScreen.class);
    }

    /** Job 11: Msg reaches the party intact; empty text alerts; offline MSN contacts refuse; Back keeps the draft. */
    @Test
    public void job11Send() throws Exception {
        connectIcq();
        Phone.select("Bob");
        TextBox chat = (TextBox) Phone.await(ChatTextBox.class);
        assertEquals("Send to: Bob", chat.getTitle());
        // Parentheses, a backslash and a newline are all characters ProtocolParser.escape
        // rewrites; parsing the line bob receives must give back exactly this text.
        chat.setString("hi (there) \\o/\nbye");
        Phone.press("Send");
        String got = bob.await("Msg tr(I) id(1001)");
        assertEquals("hi (there) \\o/\nbye", new ProtocolParser(got).getText());
        Phone.await(ContactList.class);

        Phone.select("Carol");
        Phone.await(ChatTextBox.class);
        // Carol's box is still empty here, which raises the alert.
        Phone.press("Send");
        Phone.dismiss("Can't send an empty message");
        Phone.press(Phone.await(ChatTextBox.class), "Back");
        Phone.select("Carol");
        chat = (TextBox) Phone.await(ChatTextBox.class);
        // A draft typed and left with Back must still be in the box when Carol is selected again.
        chat.setString("draft");
        Phone.press("Back");
        Phone.select("Carol");
        assertEquals("draft", ((TextBox) Phone.await(ChatTextBox.class)).getString());
        Phone.press("Back");

        Phone.press(Phone.await(ContactList.class), "Services");
        // Configuring MSN connects it so that Ben appears; selecting Ben, who is offline, is
        // refused with the alert.
        Phone.configure("MSN", "anna@msn.example", "pw1", -1);
        Phone.select("MSN");
        Phone.await(ContactList.class);
        Phone.awaitRow(roster, "Ben");
        Phone.select("Ben");
        Phone.dismiss("Can't send a message to offline MSN user");
    }

    /** Job 12: a message opens an alert and a form, marks the row; Next/Prev, Clear, Reply. */
    @Test
    public void job12Receive() throws Exception {
        connectIcq();
        // Both arrive in one answer: the second alert waits until OK dismisses the first.
        bob.post("/im", "Msg tr(I) id(1001) text(one)");
        // In the Java source "\\(" is a backslash before the parenthesis, so the line carries
        // escaped parentheses, and the form is expected to show "two (2)".
        bob.post("/im", "Msg tr(I) id(1001) text(two \\(2\\))");
        Displayable first = Phone.awaitPolled("New message. You received message from Bob");
        Phone.press(first, "OK");
        Displayable second = Phone.awaitText("New message. You received message from Bob");
        // Each message gets its own alert, and the second is a different screen from the first.
        assertNotSame(first, second);
        Phone.press(second, "OK");
        Phone.await(ContactList.class);
        // Two unread messages give an update depth of 2; Close lowers it to 1 and the reply to 0.
        assertEquals(2, roster.getUpdateDepth());
        Contact c = IMLoader.getContactTable().getContact("tr=I;id=1002");
        // Bob's row uses his contact icon, and with messages unread that icon must differ from the
        // plain status icon.
        assertSame(IconCache.getContactIcon(c), roster.getImage(Phone.indexOf(roster, "Bob")));
        assertNotSame(IconCache.getStatusIcon('I', c.getStatus()), IconCache.getContactIcon(c));
        Phone.press(Phone.await(ContactList.class), "Services");
        Phone.press(Phone.await(ContactListScreen.class), "Roster");
        Phone.select("Bob");
        Phone.awaitText("one");
        assertEquals("mes #1 > 1\nFrom: Bob", Phone.current().getTitle());
        Phone.press("Next");
        Phone.awaitText("two (2)");
        Phone.press("Prev");
        Phone.awaitText("one");
        // Close removes the message on show, and the form moves on to the remaining one.
        Phone.press("Close");
        Phone.awaitText("two (2)");
        assertEquals(1, roster.getUpdateDepth());
        Phone.press("Reply");
        ((TextBox) Phone.await(ChatTextBox.class)).setString("ok");
        Phone.press("Send");
        bob.await("text(ok)");
        Phone.await(ContactList.class);
        // After the reply is sent, no message form remains for Bob.
        assertFalse(MessageForm.hasForm(c));
        assertEquals(0, roster.getUpdateDepth());
    }

    /** Job 13: Roster > Details shows the contact. */
    @Test
    public void job13Details() throws Exception {
        connectIcq();
        roster.setSelectedIndex(Phone.indexOf(roster, "Bob"), true);
        Phone.press(roster, "Details");
        Phone.awaitText("Nick: Bob ID: 1002 Service: ICQ Status: Online");
        Phone.press("Cancel");
        Phone.await(ContactList.class);
    }

    /** Job 15: the lock screen counts the unread messages; holding # unlocks. */
    @Test
    public void job15BlockKeypad() throws Exception {
        Phone.press(Phone.await(ContactList.class), "Services");
        Phone.press(Phone.await(ContactListScreen.class), "Block keypad");
        // The lock screen is read from the private field of Services, and its unread counter must
        // start at 0.
        Object canvas = Phone.field(services, "notificationCanvas");
        Phone.await(canvas.getClass());
        assertEquals(0, Phone.field(canvas, "newMessages"));
        bob.post("/im", "Msg tr(I) id(1001) text(three)");
        Phone.awaitPolled("New message. You received message from Bob");
        Phone.dismissAlerts();
        Phone.await(canvas.getClass());
        assertEquals(1, Phone.field(canvas, "newMessages"));
        // getMethod finds only public methods, so this holds only if the canvas class declares
        // keyRepeated public; invoking it with KEY_POUND stands for holding #.
        java.lang.reflect.Method hold = canvas.getClass().getMethod("keyRepeated", int.class);
        hold.invoke(canvas, javax.microedition.lcdui.Canvas.KEY_POUND);
        Phone.press(Phone.await(ContactListScreen.class), "Roster");
        roster.setSelectedIndex(Phone.indexOf(roster, "Bob"), true);
        Phone.press(Phone.await(ContactList.class), "View Message");
        Phone.awaitText("three");
        Phone.press("Close");
        // Viewing and closing the message that arrived while locked brings the counter back to 0.
        assertEquals(0, Phone.field(canvas, "newMessages"));
    }
}
