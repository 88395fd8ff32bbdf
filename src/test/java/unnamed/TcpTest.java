/*
 * On a first run the test configures ICQ, picks TCP/IP in Settings and exits. It then starts again
 * with the same JAD. The gate log and the connection's class show the client on the socket.
 * Finally a message goes each way between account 1001 and a second party of the gate.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import core.IMLoader;

/** Job 17: TCP/IP, chosen in Settings, takes effect at the next start; the chat then runs over the socket. */
public class TcpTest {

    @Test
    public void chatOverSocketAfterRestart() throws Exception {
        Gate gate = new Gate();
        String jad = Phone.jad(gate.http, gate.http, gate.socket, gate.socket);
        Phone.startAndAccept(jad);
        Phone.awaitRow(IMLoader.getContactManager(), "ICQ");
        Phone.configure("ICQ", "1001", "pw1", -1);
        Phone.press("Settings");
        Form settings = (Form) Phone.await(SettingsForm.class);
        ((ChoiceGroup) settings.get(3)).setSelectedIndex(1, true);
        Phone.press("Save");
        Phone.dismiss("now. You have choosen the TCP/IP connection type");
        Phone.press(Phone.await(ContactListScreen.class), "Exit&Disconnect");
        assertNull(IMLoader.getInstance());

        // The choice saved on the first run is read back from the RMS kept between starts.
        Phone.start(jad);
        gate.awaitLog("socket connection");
        gate.awaitLog("> Transp tr(Y)");
        assertTrue(IMLoader.getConnectionManager().getConnection() instanceof SocketGateClient);
        Gate.Party bob = gate.new Party('I', "1002", "pw2");
        Phone.select("ICQ");
        Phone.await(ContactList.class);
        Phone.awaitRow(IMLoader.getContactList(), "Bob");
        Phone.select("Bob");
        ((javax.microedition.lcdui.TextBox) Phone.await(ChatTextBox.class)).setString("over tcp");
        Phone.press("Send");
        // Bob's party must receive the message relayed from account 1001 over the socket
        // connection.
        bob.await("Msg tr(I) id(1001) text(over tcp)");
        bob.post("/im", "Msg tr(I) id(1001) text(back)");
        Phone.awaitText("New message. You received message from Bob");
    }
}
