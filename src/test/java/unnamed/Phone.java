package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import core.IMLoader;

/**
 * Test helper: starts the MIDlet under headless MicroEmulator in this JVM and presses its
 * commands the way the phone's soft keys do.
 */
public class Phone {

    public static final long WAIT = 20000;

    static {
        // MicroEmulator keeps file RMS under user.home: each test JVM gets a home of its own.
        try {
            File home = File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes a JAD like target/messenger.jad whose gates are the given loopback ports. */
    public static String jad(int http, int http2, int sock, int sock2) throws Exception {
        File f = File.createTempFile("messenger", ".jad");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("MIDlet-1: Messenger, /implus.png, core.IMLoader\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "GATE-URL: http://localhost:" + http + "/gate\n"
                + "GATE-URL2: http://localhost:" + http2 + "/gate\n"
                + "GATE-SOCK-URL: socket://localhost:" + sock + "\n"
                + "GATE-SOCK-URL2: socket://localhost:" + sock2 + "\n");
        w.close();
        return f.getPath();
    }

    /** Starts the MIDlet with the given JAD; the RMS lasts from one start to the next. */
    public static void start(String jad) throws Exception {
        IMLoader before = IMLoader.getInstance();
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "core.IMLoader", "--propertiesjad", jad});
        long end = System.currentTimeMillis() + WAIT;
        while (IMLoader.getInstance() == null || IMLoader.getInstance() == before || current() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(50);
        }
    }

    /** A first start: accepts the notice and leaves the help list, which starts the main screen. */
    public static void startAndAccept(String jad) throws Exception {
        start(jad);
        await(javax.microedition.lcdui.TextBox.class);
        press("Yes");
        await(HelpMenu.class);
        press("Back");
    }

    public static Displayable current() {
        IMLoader m = IMLoader.getInstance();
        return m == null ? null : IMLoader.getDisplay().getCurrent();
    }

    /** Waits until a screen of the given class is shown, and returns it. */
    public static Displayable await(Class type) throws Exception {
        return await(type, WAIT);
    }

    public static Displayable await(Class type, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Displayable d;
        while (!type.isInstance(d = current())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited for " + type.getName() + ", shown: " + describe(d));
            Thread.sleep(50);
        }
        return d;
    }

    /** Waits until a screen showing the given text (title, or an alert's or text box's text) is shown. */
    public static Displayable awaitText(String text) throws Exception {
        return awaitText(text, WAIT);
    }

    /** The same, for what comes with the client's next poll of the gate (every 30 s at most). */
    public static Displayable awaitPolled(String text) throws Exception {
        return awaitText(text, 60000);
    }

    public static Displayable awaitText(String text, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Displayable d;
        while ((d = current()) == null || describe(d).indexOf(text) < 0) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited for \"" + text + "\", shown: " + describe(d));
            Thread.sleep(50);
        }
        return d;
    }

    /** Waits for the alert showing this text and dismisses it with its own command. */
    public static void dismiss(String text) throws Exception {
        Displayable alert = awaitText(text);
        press(alert, "OK");
    }

    /** Dismisses the alerts on display, one after another. */
    public static void dismissAlerts() throws Exception {
        for (int i = 0; current() instanceof javax.microedition.lcdui.Alert; i++) {
            if (i == 5) throw new AssertionError("alerts keep coming");
            press("OK");
        }
    }

    /** Services > Configure: stores an account's login, password and (ICQ, AOL) encoding. */
    public static void configure(String network, String login, String password, int encoding) throws Exception {
        await(ContactListScreen.class);
        IMLoader.getContactManager().setSelectedIndex(indexOf(IMLoader.getContactManager(), network), true);
        press(IMLoader.getContactManager(), "Configure");
        Form form = (Form) await(AccountForm.class);
        ((TextField) form.get(0)).setString(login);
        ((TextField) form.get(1)).setString(password);
        if (encoding >= 0) ((ChoiceGroup) form.get(2)).setSelectedIndex(encoding, true);
        press("Save");
        await(ContactListScreen.class);
    }

    /** Reads a private field, for what a screen only paints. */
    public static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static String describe(Displayable d) {
        if (d == null) return "nothing";
        String s = d.getClass().getName() + " " + d.getTitle();
        if (d instanceof javax.microedition.lcdui.Alert)
            s += " " + ((javax.microedition.lcdui.Alert) d).getString();
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) s += " [" + ((List) d).getString(i) + "]";
        }
        if (d instanceof javax.microedition.lcdui.TextBox)
            s += " " + ((javax.microedition.lcdui.TextBox) d).getString();
        if (d instanceof javax.microedition.lcdui.Form) {
            javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) d;
            for (int i = 0; i < f.size(); i++) {
                if (f.get(i) instanceof javax.microedition.lcdui.StringItem) {
                    javax.microedition.lcdui.StringItem item = (javax.microedition.lcdui.StringItem) f.get(i);
                    s += " " + (item.getLabel() == null ? "" : item.getLabel()) + item.getText();
                }
            }
        }
        return s;
    }

    /** Presses the command with this label on the shown screen. */
    public static void press(String label) throws Exception {
        press(current(), label);
    }

    public static void press(Displayable d, String label) throws Exception {
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                fire(d, c);
                return;
            }
        }
        String labels = "";
        for (int i = 0; i < commands.size(); i++) labels += " " + ((Command) commands.elementAt(i)).getLabel();
        throw new AssertionError("no command " + label + " on " + describe(d) + "; commands:" + labels);
    }

    /** Selects row i of the shown list and presses select. */
    public static void select(int i) throws Exception {
        List l = (List) await(List.class);
        l.setSelectedIndex(i, true);
        fire(l, List.SELECT_COMMAND);
    }

    /** Selects the row with this text on the shown list and presses select. */
    public static void select(String row) throws Exception {
        List l = (List) await(List.class);
        awaitRow(l, row);
        select(indexOf(l, row));
    }

    /** Waits until the list has a row with this text. */
    public static void awaitRow(List l, String row) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (indexOf(l, row) < 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no row " + row + " in " + describe(l));
            Thread.sleep(50);
        }
    }

    public static int indexOf(List l, String row) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(row)) return i;
        }
        return -1;
    }

    public static void fire(Displayable d, Command c) throws Exception {
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
        settle();
    }

    /** Waits until the display has handled the events queued so far, such as a screen change. */
    public static void settle() throws Exception {
        if (IMLoader.getInstance() == null) return;
        final Object done = new Object();
        final boolean[] ran = {false};
        synchronized (done) {
            IMLoader.getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notify();
                    }
                }
            });
            if (!ran[0]) done.wait(5000);
        }
    }

    private static Object call(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }
}
