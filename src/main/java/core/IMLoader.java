package core;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import unnamed.ContactList;
import unnamed.ContactListScreen;
import unnamed.ContactTable;
import unnamed.HelpMenu;
import unnamed.IconCache;
import unnamed.MessageForm;
import unnamed.PresenceManager;
import unnamed.ProtocolManager;
import unnamed.SettingsForm;
import unnamed.SettingsStore;
import unnamed.SmsSender;
import unnamed.Strings;

/**
 * MIDlet entry point. It owns the shared screens and managers and exposes them through static
 * getters. It also listens to the registration notice's commands.
 */
public class IMLoader extends MIDlet implements CommandListener
{
    /**
     * Set in the constructor and cleared by exitApp(). The static getters read it, so they fail
     * with a NullPointerException before construction and after exit.
     */
    private static IMLoader instance = null;

    private final ContactList contactList;
    private final ContactListScreen contactManager;
    private final ProtocolManager connectionManager;
    private final ContactTable contactTable;

    // Timeout value meaning "keep the alert's default timeout"
    public static int noTimeout = -3;
    
    /**
     * Shared by all alert calls. showAlertNow() replaces it with a new Alert on each successful
     * try.
     */
    private static Alert alert;
    /**
     * True from setCurrent() of an alert until the display has taken it: setCurrent() returns
     * before the change, and getCurrent() shows the alert only after it.
     */
    private static volatile boolean alertPending;
    /**
     * One background thread runs every pending retry task of showAlertOrRetry().
     */
    private static Timer timer;

    // Current state: application started and suspended.
    public static boolean paused = false;

    // True until the first startApp() call has chosen the start screen.
    public boolean firstRun = true;

    // Whether destroyApp() shows the exit notice.
    private boolean showExitNotice = true;

    // Commands of the registration notice dialog.
    private Command yesCommand;
    private Command noCommand;

    // Commands of the license dialogs.
    // The prolong command is only offered if the Wireless Messaging API
    // is available; it sends a renewal SMS.
    // OK - just to leave the screen.
    private Command prolongCommand;
    private Command okCommand;

    public IMLoader() {

        alert = new Alert("", "", null, AlertType.INFO);
        alertPending = false;
        timer = new Timer();
          
        // Published before the members below are built. Until their fields are assigned, the
        // static getters return null for them.
        instance = this;
        // Must exist before any text is looked up, including okCommand's label below.
        Strings.instance = new Strings();

        SettingsForm.getInstance(null);

        contactManager = new ContactListScreen();
        connectionManager = new ProtocolManager();
        contactTable = new ContactTable();

        contactList = new ContactList();
        MessageForm.installReceiver();

        contactManager.listenForMessages();

        // Commands checked in the license dialogs' listeners
        prolongCommand = new Command("OK", Command.OK, 10);
        // The prolong command is labelled "OK" too. Listeners tell the two apart by object
        // identity, never by label.
        okCommand = new Command(Strings.instance.getString(Strings.EXIT_AND_DISCONNECT), Command.SCREEN, 100);
    }

    public void startApp()
    {
        // The notice shows on every start until saveCount(1) has been stored. startApp() also runs
        // after a pause, so the check is repeated then.
        if (SettingsStore.loadCount() != 1) {
            showImportantNotice();
        } else {
            resume();
        }
    }

    private void resume()
    {
        // Let the connection resume after a pause
        if (paused) {
            // Only a start that follows pauseApp() resumes the connection.
            connectionManager.getConnection().wake();
        }

        paused = false;

        Displayable current;
        // Read before any screen change, so a later start can re-show whatever was on display when
        // the MIDlet was paused.
        current = Display.getDisplay(this).getCurrent();

        // On the first run show the help screen or the main screen,
        // otherwise re-show the current screen.
        if (firstRun) {
            // Without a stored token the help screen is shown instead of the main screen.
            if (SettingsStore.getInstance().loadStoredToken() == null) {
                new HelpMenu();
            } else {
                startMainScreen();
            }
            firstRun=false;
        } else {
            showScreen(current);   
        }
    }
    
      
    /** Shows the registration notice.
     *  Only the "Yes" command lets the application go on.
     */
    private void showImportantNotice()
    {
        // The TextBox holds at most 350 characters. A longer text makes the constructor throw
        // IllegalArgumentException.
        TextBox d = new TextBox("Important!", Strings.instance.getString(97), 350, TextField.ANY); 
        d.setCommandListener(this);
        
        yesCommand= new Command("Yes", Command.BACK, 1);
        noCommand = new Command("No", Command.SCREEN, 2);
    
        d.addCommand(yesCommand);
        d.addCommand(noCommand);
       
        showScreen(d);
    }
    
    

    /**
     * Every command except Yes exits the application.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == yesCommand) {
            // With the count stored as 1, startApp() goes straight to resume() from now on.
            SettingsStore.saveCount(1); // Remember that the notice was accepted
            resume();
        } else {
            exitApp(false);  
        }
    }

    
    public void pauseApp() {
          // Only sets the flag. The connection is resumed by the next startApp().
          paused = true;
    }


    /**
     * Runs destroyApp() without exiting from the application.
     */
    public void quitApp(boolean unconditional, boolean showExit)
    {
        // The flag stays set for any later destroyApp() call as well.
        showExitNotice = showExit;
        destroyApp(unconditional);
    }

    /**
     * Stops status polling and closes the connections,
     * unless called unconditionally.
     */
    public void destroyApp(boolean unconditional) {
        // When called with unconditional set to true, nothing is stopped or closed.
        if (unconditional)
            return;


        if (showExitNotice) {
            // 100000 ms keeps the exit notice up for 100 s, longer than the 10 s disconnect wait
            // below.
            showAlertNow(null, Strings.instance.getString(88), null, AlertType.INFO, 100000, null);
        }

        PresenceManager.getInstance().stopAll();

        // Disconnect all gates.
        connectionManager.disconnectAll();
        // onIdle() is reached only when the connection is still busy after disconnectAll().
        if (!connectionManager.getConnection().isBusy()) return;

        // Let connection have up to 10 s to disconnect gracefully
        synchronized (this) {
            try {
                // Waits at most 10000 ms. wakeUp() ends the wait early. An interruption is ignored
                // and onIdle() still runs.
                this.wait(10000);
            } catch (Exception e) {
            }
        }
        connectionManager.getConnection().onIdle();
    }


    /**
     * Really exits from application.
     */
    public void exitApp(boolean showNotice) {
        // Runs the full cleanup before telling the platform the MIDlet is finished.
        quitApp(false, showNotice);
        instance = null;
        notifyDestroyed();
    }

    /**
     * Wakes up destroyApp() while it waits for the connection to close.
     */
    public void wakeUp()
    {
        synchronized (this) {
            try {
                // Wakes the destroyApp() wait. If no thread is waiting, the notification is lost
                // and has no effect.
                this.notify();
            } catch (Exception e) {}
        }
    }

    /**
     * Gives static access to the running MIDlet.
     */
    public static final IMLoader getInstance()
    {
        return instance;
    }

    public static final Display getDisplay()
    {
        return Display.getDisplay(instance);
    }

    public static final ProtocolManager getConnectionManager()
    {
        return instance.connectionManager;
    }

    public static final ContactTable getContactTable()
    {
        return instance.contactTable;
    }

    public static final ContactList getContactList()
    {
        return instance.contactList;
    }

    public static final ContactListScreen getContactManager()
    {
        return instance.contactManager;
    }

    /**
     * Returns the application property, or a built-in default
     * if it is missing or empty.
     */
    public String getAppPropertyOrDefault(String name) {
        // Reads the descriptor or manifest attribute. A missing or empty value falls back to the
        // built-in default.
        String s = getAppProperty(name);
        if (null==s || "".equals(s)) {
            return defaultProperty(name);
        }
        return s;
    }

    /**
     * Built-in values for known property names. Unknown names return "Missed", never null.
     */
    private String defaultProperty(String name) {
        if ("MIDlet-Info-URL".equals(name)) {
            return "http://www.vendor.example";
        } else if ("GATE-URL".equals(name)) {
            return "http://gate1.vendor.example/gate";
        } else if ("GATE-URL2".equals(name)) {
            return "http://gate2.vendor.example/gate";
        } else if ("MIDlet-Name".equals(name)) {
            return "IM+";
        } else if ("MIDlet-Version".equals(name)) {
            return "2.0.2";
        } else if ("CP-Date".equals(name)) {
            return "2003-2005";
        } else if ("MIDlet-Vendor".equals(name)) {
            return "Example Vendor";
        }
        return "Missed";
    }


    /**
     * This method starts main screen.
     * It should be called after registration is alright.
     *
     */
    public void startMainScreen()
    {
        // Icons are loaded first, so the contact list shown by checkLicense() already has its
        // offline icons.
        IconCache.loadAll();
        checkLicense();

    }

    /** Checks the license period and shows the matching screen */
    private void checkLicense()
    {
        // A stored value of 0 means no registration time is stored yet. The current time is saved
        // as the start of the period.
        long licenseTime = SettingsStore.loadTimestamp();
        if (licenseTime == 0) {
            SettingsStore.saveNow();
            licenseTime = System.currentTimeMillis();
        } 

        // A start time in the future means the clock runs behind. The valid period is 15552000000
        // ms = 180 × 86400000 ms, a value beyond the int range.
        if (licenseTime > System.currentTimeMillis()) {
            showClockError();
        } else if (System.currentTimeMillis() - licenseTime
                < Long.parseLong("15552000000")) { //180 days
            // Show contact list
            showScreen(getContactManager());
            // Login starts only within the valid period, after the contact list is on screen.
            connectionManager.startLogin("");

        } else {
            showLicenseExpired();
        }
    }

    /** Shows an error if the registration time lies in the future */
    private void showClockError()
    {
        Form form = new Form("Error");
        form.append("Error! Registration time is greater than current time.");

        form.addCommand(okCommand);
        // Any command on the error screen exits.
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                getInstance().exitApp(false);
            }
        });
        showScreen(form);
    }



    /**
     * The renewal offer needs the Wireless Messaging API. Without it, only the exit command is
     * offered.
     */
    private void showLicenseExpired()
    {
        final Form form = new Form("");
        form.append("Your IM+ license has expired.");
        if (hasWirelessApi()) {
            form.append(" If you want to prolong it for 30 days (1.99EUR), choose \"OK\"");
            form.addCommand(prolongCommand);
        }

        form.addCommand(okCommand);
        form.setTicker(new Ticker("Version expired!"));

        form.setCommandListener(new CommandListener() {

            public void commandAction(Command command, Displayable displayable) {
                // Any other command, including okCommand, exits.
                if (command == getProlongCommand(IMLoader.this)) {
                    SmsSender sender = new SmsSender();
                    // Only a successful send resets the timestamp and rebuilds the form. After a
                    // failure the form stays as it is and can be retried.
                    if (sender.sendSms("33333", "renewalim")) {
                        SettingsStore.resetTimestamp();
                        // An alert set alone returns to the current form when dismissed, so the
                        // user sees the rebuilt form.
                        showScreen(new Alert("", Strings.instance.getString(58), null, AlertType.INFO));

                        form.removeCommand(getProlongCommand(IMLoader.this));
                        // Items are deleted from the end, so the indexes still to be deleted stay
                        // valid.
                        for (int i = form.size()-1; i >=0; i--) {
                            form.delete(i);
                        }
                        form.append(Strings.instance.getString(58));
                        form.setTicker(new Ticker(""));
                    }
                } else {
                    getInstance().exitApp(false);
                }
            }
        });

        showScreen(form);

    }

    /**
     * Tries to access to WMA - package.
     * @return true if WMA is alright
     */
    private boolean hasWirelessApi()
    {
        try {
            // Loading the interface fails with ClassNotFoundException when the API is absent.
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Shows an alert; if it cannot be shown now, retries every second
     * until it is shown.
     */
    public static boolean showAlertOrRetry(final String title,
                                final String text,
                                final Image image,
                                final AlertType type,
                                final int timeout,
                                final Displayable next)
    {

        // Loop until the alert could be shown.
        boolean res = showAlertNow(title, text, image, type, timeout, next);
        // The return value is the first attempt only. When it is false, the alert stays queued and
        // is retried every 1000 ms with no limit, until a try succeeds and the task cancels
        // itself.
        if (!res) {
             TimerTask tt = new TimerTask() {
                public void run() {
                    if (showAlertNow(title, text, image, type, timeout, next))
                        cancel();
                }
             };
             timer.schedule(tt, 1000, 1000);
        }
        return res;
    }

    /**
     * Force alert showing now or return false if current
     * displayable is alert. Keep trying is normal stuff.
     */
    public static synchronized boolean showAlertNow(String title, String text, Image image, AlertType type, int timeout, Displayable next)
    {
        // Returns false when an alert is already current, when any exception occurs, or when the
        // platform-flag path has just switched to the next screen.
        boolean showed=false;

        try {
            // An alert is never stacked on another alert. When one is current, the next screen is
            // requested instead.
            if (!(getDisplay().getCurrent() instanceof Alert) && !alertPending) {
                // When this flag is set, setCurrent(alert, next) is not used. The next screen is
                // shown first, and a later try shows the alert over it.
                if (ProtocolManager.nokiaPlatform) {
                    if (null==next) {
                        alert = new Alert(title, text, image, type);
                        if (timeout!=noTimeout) alert.setTimeout(timeout);

                        getDisplay().setCurrent(alert);
                        showed = true;
                    } else if (getDisplay().getCurrent().equals(next)) {
                        // The next screen is already shown - show only the alert
                        alert = new Alert(title, text, image, type);
                        if (timeout!=noTimeout) alert.setTimeout(timeout);
                        getDisplay().setCurrent(alert);
                        showed = true;
                    } else {
                        // Show the next screen first, the alert follows on a later try
                        getDisplay().setCurrent(next);
                        showed = false; // to schedule calling ourselves again
                    }
                } else {
                    alert = new Alert(title, text, image, type);
                    if (timeout!=noTimeout) alert.setTimeout(timeout);

                    if (null==next)
                        getDisplay().setCurrent(alert);
                    else
                        getDisplay().setCurrent(alert, next);

                    showed = true;
                }
            } else if (null!=next) {
                // Alert is currently shown - so ask activation of other screen.
                getDisplay().setCurrent(next);
            }
            if (showed) {
                alertPending = true;
                getDisplay().callSerially(new Runnable() {
                    public void run() {
                        alertPending = false;
                    }
                });
            }
        } catch (Exception e) {}
        return showed;

    }

    /**
     * Shows the given screen.
     */
    public static synchronized void showScreen(Displayable screen)
    {
        // Synchronized on the class like showAlertNow(), so a screen switch cannot interleave with
        // an alert attempt.
        getDisplay().setCurrent(screen);
    }

    /**
     * Static accessor used from the anonymous license listener.
     */
    public static Command getProlongCommand(IMLoader loader) {
        return loader.prolongCommand;
    }

}
