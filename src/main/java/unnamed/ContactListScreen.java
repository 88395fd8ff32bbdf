/*
 * Shows one row per IM account with a status icon, and connects, disconnects and configures those
 * accounts from menu commands. listenForMessages registers a ClientListener whose callbacks
 * rebuild the rows when accounts load, raise alerts on login failures and errors, and change a
 * row's icon when its status changes. Rows are found by matching their text against the connection
 * manager's network name, and each row command acts on the transport char derived from that text.
 * A placeholder row stands in until accounts arrive. A loadingContacts flag, set when a connection
 * starts and cleared by onContactsLoaded, decides whether the block-keypad screen may be shown.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 *  This class implements the default contact list screen.
 */
public class ContactListScreen extends List implements CommandListener {

    //Menu Commands
     private Command blockKeypadCommand, rosterCommand, connectCommand,
            disconnectCommand, statusCommand, configureCommand, connectAllCommand,
            disconnectAllCommand, settingsCommand, aboutCommand, exitCommand, helpCommand;
    /**
     * Shared with setTitleMarked, which prefixes " *" to it while the marker is on.
     */
    public static String title = Strings.instance.getString(27);
    /**
     * Holds the current marker state, so setTitleMarked rewrites the titles only when the state
     * changes.
     */
    private boolean titleMarked = false;
    private NotificationCanvas notificationCanvas = new NotificationCanvas();

    //flag to denote if the client is getting contact list and thus synching lists might fail.
    private boolean loadingContacts = false;


    /**
     * This class manages the notification canvas for keeping the user in the loop.
     */
    private class NotificationCanvas extends Canvas {
        /**
         * Last count passed to setNewMessages; when it is above zero, paint shows a message icon
         * and this number.
         */
        private int newMessages = 0;

        public NotificationCanvas() {
            super();
        }


        /**
         * Repaints only when the count actually changes, so repeated calls with the same value
         * cost nothing.
         */
        public void setNewMessages(int newMessages) {
            if (newMessages != this.newMessages) {
                this.newMessages = newMessages;
                repaint();
            }
        }


        public void keyRepeated(int keyCode) {
            System.out.println(Canvas.KEY_POUND);
            // Holding the pound key, which arrives here as key repeats, leaves this screen by
            // resuming the contact manager.
            if (keyCode == Canvas.KEY_POUND) {
                IMLoader.getContactManager().resume();
            }
        }


        /**
         * Lays text out from the top-left: a red heading at y 5, then black lines from y 25,
         * spaced one default-font height apart. With a 14-pixel font, the message line sits at 25
         * + 3 × 14 = 67.
         */
        public void paint(Graphics g) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xff0000);
            g.drawString(Strings.instance.getString(98), 2, 5, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x0);
            g.drawString(Strings.instance.getString(99), 2, 25,
                         Graphics.TOP | Graphics.LEFT);
            g.drawString(Strings.instance.getString(100),
                         2,
                         25 + Font.getDefaultFont().getHeight(),
                         Graphics.TOP | Graphics.LEFT);
            g.drawString(Strings.instance.getString(101),
                         2,
                         25 + 2 * Font.getDefaultFont().getHeight(),
                         Graphics.TOP | Graphics.LEFT);
            if (newMessages > 0) {
                // The icon sits at x 2 and the text starts at x 15, which leaves room for the icon
                // on its left.
                g.drawImage(IconCache.loadImage("/message.png"), 2,
                                    25 + 3 * Font.getDefaultFont().getHeight(),
                                    Graphics.TOP | Graphics.LEFT);
                g.drawString(" new messages: " + newMessages, 15,
                                 25 + 3 * Font.getDefaultFont().getHeight(),
                                 Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawString("No new messages.", 15,
                        25 + 3 * Font.getDefaultFont().getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }

        }
    }


    /**Creates a new ContactList screen.
     */
    public ContactListScreen() {
        // IMPLICIT makes selecting a row deliver List.SELECT_COMMAND to commandAction.
        super(title, List.IMPLICIT);
        createCommands();
        addCommands();
        this.setCommandListener(this);
        //append a placeholder. It will be removed when you get connections.
        appendItem(Strings.instance.getString(103), null);
    }

    public void listenForMessages() {
        // Adds a client listener to the connection manager; the callbacks below update this list.
        IMLoader.getConnectionManager().addListener(new ClientListener() {

            // Keys are transport chars wrapped as Character and values are account names. Each row
            // starts with the icon for status 6, and the table's enumeration order decides the row
            // order.
            public void accountsLoaded(Hashtable accounts) {
                clearItems();
                Enumeration e = accounts.keys();
                while (e.hasMoreElements()) {
                    Object key = e.nextElement();
                    // The account value's string form becomes the row text, which later lookups by
                    // network name must match.
                    appendItem(accounts.get(key) + "",
                            IconCache.getStatusIcon( ( (Character) key).
                                                    charValue(), (byte) 6));
                }
                IMLoader.showScreen(ContactListScreen.this);
            }


            /**
             *
             * @param reason String
             */
            public void loginFailed(char transport, String reason) {
                // The failed transport is disconnected, with false as the second argument, before
                // the alert offers a retry.
                IMLoader.getConnectionManager().disconnectProtocol(transport, false);
                // A null reason gives only the account-name message; otherwise string 38 and the
                // reason are appended.
                String reasonText = (null == reason) ? "" : Strings.instance.getString(
                        38) + reason;
                IMLoader.showAlertOrRetry(
                        Strings.instance.getString(0),
                        Strings.instance.getFormatted(39,
                                                      IMLoader.getConnectionManager().getNetworkName(transport)) +
                        reasonText, null, AlertType.INFO, Alert.FOREVER, null);

            }


            public void errorOccurred(String error) {
                // In blocking mode the alert has no follow-on screen; otherwise dismissing it
                // returns to this list.
                if (ProtocolManager.blocking) { //blocking connection.
                    IMLoader.showAlertNow(Strings.instance.getString(0),
                                          error, null, AlertType.INFO,
                                          Alert.FOREVER, null);
                }
                else { //non blocking , display contact list
                    IMLoader.showAlertNow(Strings.instance.getString(0),
                                          error, null, AlertType.INFO,
                                          Alert.FOREVER, ContactListScreen.this);
                }

            }


            public void statusChanged(char transport, byte status) {
                // If the transport has no row, updateContact does nothing, but the contact list is
                // still shown.
                updateContact(transport, status);
                IMLoader.getContactList().show();
            }


        });
    }


    /**
     * Screen-level commands need no selection. Settings, about and exit return at once;
     * block keypad, roster and help fall through to the selection checks, where no later branch
     * matches them.
     */
    public void commandAction(Command command, Displayable d) {
        // Block keypad opens the notification canvas only after loading has finished; while
        // contacts are being fetched, a wait alert is shown instead.
        if (command == blockKeypadCommand) {
            if (!loadingContacts) {
                IMLoader.showScreen(notificationCanvas);
                notificationCanvas.repaint();
            }
            else {
                IMLoader.showScreen(new Alert("", "Getting contact list, please wait...", null,
                                                 AlertType.INFO));
            }

        } else if (command == settingsCommand) {
            SettingsForm.getInstance(this).show(this);
            return;
        }
        else if (command == rosterCommand) {
            IMLoader.getContactList().show();
        } else if (command == aboutCommand) {
            showAbout();
            return;
        } else if (command == helpCommand) {
            showHelp();
        } else if (command == exitCommand) {
            IMLoader.getInstance().exitApp(true);
            return;
        }


        /*
         * Make sure we have something(s) selected.
         */
        if (this.getSelectedIndex() == -1) {
            return;
        }
        //in case of "press this" screen.
        if ( (this.size() > 0) &&
            this.getString(0).equals(Strings.instance.getString(
                103))) {
            return; //you clicked on the listen screen
        }

        // The selected row's text is mapped back to its transport char, and each branch below acts
        // on that transport.
        char id = IMLoader.getConnectionManager().findNetworkChar(this.getString(this.
                getSelectedIndex()));

        // A connected account opens its protocol menu; selecting a disconnected one starts a
        // connection.
        if (command == List.SELECT_COMMAND) { //open the context menu for the contact
            if (IMLoader.getConnectionManager().isActive(id)) {
                new ProtocolMenu(this, id);
            }
            else {
                connectService(id);
            }
        } else if (command == connectCommand) {
            connectService(id);
        } else if (command == disconnectCommand) {
            disconnectService(id);
        } else if (command == connectAllCommand) {
            // Stays true only if every row's transport is already active; the first inactive row
            // clears it and stops the scan. With row A active and row B inactive, it ends false
            // and connectAll runs.
            boolean connectingAll = true;

            // Set before the check, so even when every account is already active, block keypad
            // shows the wait alert until onContactsLoaded runs.
            loadingContacts = true;

            for (int i = 0; i < this.size(); i++) {
                char cid = IMLoader.getConnectionManager().findNetworkChar(this.getString(i));
                if (!IMLoader.getConnectionManager().isActive(cid)) {
                    connectingAll = false;
                    break;
                }
            }
            if (connectingAll) {
                IMLoader.showAlertNow("",
                                      Strings.instance.
                                      getString(40),
                                      null,
                                      AlertType.INFO,
                                      IMLoader.noTimeout,
                                      null);
            }
            else {
            	// Here the blocking case returns to the contact list after the alert, whereas
            	// connectService does that in the non-blocking case.
            	if (ProtocolManager.blocking){
            		 IMLoader.showAlertNow("",
            	              Strings.instance.
            	              getString(41),
            	              null,
            	              AlertType.INFO,
            	              IMLoader.noTimeout,
            	              IMLoader.getContactList());
            	}else{
					IMLoader.showAlertNow("",
							Strings.instance
									.getString(41),
							null, AlertType.INFO, IMLoader.noTimeout, null);
				}
                IMLoader.getConnectionManager().connectAll();
            }

        } else if (command == disconnectAllCommand) {
            IMLoader.getConnectionManager().disconnectAll();
            IMLoader.showAlertNow("",
                                  Strings.instance.getString(42),
                                  null,
                                  AlertType.INFO,
                                  IMLoader.noTimeout,
                                  null);
        } else if (command == configureCommand) {
            if (this.size() == 0
                || (this.size() > 0) && !(this.getString(0).equals(
                    Strings.instance.getString(103)))) {
                IMLoader.showScreen(new AccountForm(this, id));
            }
        }
        else if (command == statusCommand) {
            // Status opens the same protocol menu as selecting an active row, but without checking
            // whether the transport is connected.
            new ProtocolMenu(this, id);
        }
    }


    public void removePlaceholder() {
        // Only the first row is checked, because the constructor appends the placeholder as the
        // sole row.
        if ( (this.size() > 0) &&
            this.getString(0).equals(Strings.instance.getString(
                103))) {

            this.deleteItem(0);
        }

        return;
    }


    /**
     * Redraws the list on the screen.
     */
    public void show() {
        IMLoader.showScreen(this);
    }


    /**
     * Removes all contacts from the visible screen
     */
    public void clearItems() {
        // Deletes from the last index down, so each remaining index stays valid while rows shift.
        for (int i = this.size() - 1; i >= 0; i--) {
            deleteItem(i);
        }
    }


    public void connectService(char transport) {
        // Passes a status of -1 as the default to the overload below.
        connectService(transport, ( byte) -1);
    }


    /**
     *
     * @param transport char
     * @param status byte
     */
    public void connectService(char transport, byte status) {
        // Always passes server=true, which is ignored.
        connectService(transport, status, true);
    }


    /**
     * Connects the service unless it is connected already or has no stored login.
     *
     * @param transport char
     * @param status byte
     * @param server boolean not used.
     */
    public void connectService(char transport,
                                 byte status,
                                 boolean server) {

        // An already active transport gets an alert naming its network, and no second connection
        // is started.
        if (IMLoader.getConnectionManager().isActive(transport)) {
            IMLoader.showAlertNow(
                    IMLoader.getConnectionManager().getNetworkName(transport),
                    Strings.instance.getString(43),
                    null,
                    AlertType.INFO,
                    IMLoader.noTimeout,
                    null);
            return;
        }

        if (!SettingsStore.getInstance().hasCredentials(transport)) {
            IMLoader.showAlertNow(
                    "",
                    Strings.instance.getFormatted(44,
                                                  IMLoader.getConnectionManager().getNetworkName(transport)),
                    null,
                    AlertType.INFO,
                    IMLoader.noTimeout,
                    null);
            return;
        }

        // Set before the alert and the connect call, so block keypad waits until onContactsLoaded
        // clears it.
        loadingContacts = true;

        //ask for connection.
        if (!ProtocolManager.blocking) {
            //active, non blocking.
            IMLoader.showAlertNow(
                    "",
                    Strings.instance.getFormatted(45,
                                                  IMLoader.getConnectionManager().getNetworkName(transport)),
                    null,
                    AlertType.INFO,
                    IMLoader.noTimeout,
                    IMLoader.getContactList());

        }
        else {
            IMLoader.showAlertNow(
                    "",
                    Strings.instance.getFormatted(45,
                                                  IMLoader.getConnectionManager().getNetworkName(transport)),
                    null,
                    AlertType.INFO,
                    IMLoader.noTimeout,
                    null);
        }

        // The connect request is made after the alert is queued, in both blocking and non-blocking
        // mode.
        IMLoader.getConnectionManager().connectProtocol(transport, status);
    }


    /**
     * Disconnects the specified service.
     *
     * @param transport char
     */
    public void disconnectService(char transport) {
        // Passes whether the transport is active as the second argument, so an inactive transport
        // is disconnected with false.
        IMLoader.getConnectionManager().disconnectProtocol(transport, IMLoader.getConnectionManager().isActive(transport));

        // Falls back to this account list only when no protocol remains active.
        if (IMLoader.getConnectionManager().hasActive()) {
            IMLoader.getContactList().show();
        }
        else {
            this.show();
        }
    }

    /**
     * Returns the index of the first row whose text equals the transport's network name, or -1
     * when no row matches.
     */
    private int indexOfContact(char transport){
        String contactName = IMLoader.getConnectionManager().getNetworkName(transport);
        int contactIndex = -1;

        for (int i = 0 ; i < this.size() ; i++){
            if (this.getString(i).equals(contactName)){
                contactIndex = i;
                break;
            }
        }

        return contactIndex;
    }


    /**
     * Changes the visual status of one of the contacts.
     *
     * @param transport char
     * @param status byte
     */
    public void updateContact(char transport, byte status) {
        int found = indexOfContact(transport);

        // A transport without a row is ignored rather than added.
        if (found == -1) return;

        setItem(found, IMLoader.getConnectionManager().getNetworkName(transport), IconCache.getStatusIcon(
                transport, status));

    }

    /**
     * Works like updateContact, but the row gets the connecting icon instead of a status icon.
     */
    public void refreshContact(char transport) {
        int found = indexOfContact(transport);
        if (found == -1) return;
        setItem(found, IMLoader.getConnectionManager().getNetworkName(transport),
                IconCache.getConnectingIcon(transport));
    }

    /**
     * Set the title changed marker so that the user doesn't get lost.
     *
     * @param marked boolean
     */
    public void setTitleMarked(boolean marked) {

        // An unchanged request returns early, so the two titles are not rewritten.
        if (marked == titleMarked) {
            return;
        }
        titleMarked = marked;

        if (titleMarked) {
            // This list's title and the contact list's title gain or lose the marker together, so
            // the two stay in step.
            this.setTitle(" *" + title);
            IMLoader.getContactList().setTitle(" *" +
                                                        ContactList.title);
        }
        else {
            this.setTitle(title);
            IMLoader.getContactList().setTitle(ContactList.title);
        }
        return;
    }

    /**
     * Any exception while building either text cancels the about alert. An Info-URL shorter than
     * 11 characters leaves the caption's URL part empty.
     */
    public void showAbout() {
        String aboutCaption;
        try {
            String p1 = "";

            if (SettingsStore.getInstance().loadFlag()) {
                p1 = "Web: ";
            }

            //caption is built but not displayed
            String infoUrl = IMLoader.getInstance().getAppPropertyOrDefault("MIDlet-Info-URL");
            // The URL part keeps everything from index 11 on; a 25-character Info-URL contributes
            // its last 14 characters.
            aboutCaption =
                    IMLoader.getInstance().getAppPropertyOrDefault("MIDlet-Name")
                    + " for Java \nv."
                    + IMLoader.getInstance().getAppPropertyOrDefault("MIDlet-Version")
                    + ". " +
                    infoUrl.substring(Math.min(11, infoUrl.length())) + "\n" + "\n© " +
                    IMLoader.getInstance().getAppPropertyOrDefault("MIDlet-Vendor") + " " +
                    IMLoader.getInstance().getAppPropertyOrDefault("CP-Date");

            // Only this alert is shown. Its text uses the version and vendor properties, and its
            // image is loaded from /implus.png.
            IMLoader.showAlertNow("", "IM+ for Java. Version " + IMLoader.getInstance().getAppPropertyOrDefault(
                    "MIDlet-Version") + "\n" + "imclient.example\n" +
                                  " © 2005 " +
                                  IMLoader.getInstance().getAppPropertyOrDefault(
                                          "MIDlet-Vendor"), IconCache.loadImage("/implus.png"),
                    AlertType.INFO, Alert.FOREVER, null);
        }
        catch (Exception exc) {}
    }


    /**
     * Priorities order the menu, with lower numbers first: roster is 1, exit is 100, and about and
     * help share 20.
     */
    private void createCommands() {
        blockKeypadCommand = new Command(Strings.instance.getString(102),
               Command.SCREEN, 4);
        //Screen commands
        rosterCommand = new Command(Strings.instance.getString(28),
                                  Command.BACK,
                                  1);

        //Contact commands
        connectCommand = new Command(Strings.instance.getString(29),
                                   Command.SCREEN,
                                   2);
        disconnectCommand = new Command(Strings.instance.getString(30),
                Command.SCREEN, 3);

        //Global commands
        connectAllCommand = new Command(Strings.instance.getString(33),
                Command.SCREEN, 7);
        disconnectAllCommand = new Command(Strings.instance.getString(34),
                Command.SCREEN, 8);
        settingsCommand = new Command(Strings.instance.getString(35),
                Command.SCREEN, 10);

        aboutCommand = new Command(Strings.instance.getString(36),
                                   Command.SCREEN,
                                   20);
        helpCommand = new Command(Strings.instance.getString(37), 
                		Command.SCREEN, 20);
        exitCommand = new Command(Strings.instance.getString(Strings.EXIT_AND_DISCONNECT),
                Command.SCREEN, 100);
        // Status and configure are created last but get priorities 5 and 6, which places them
        // between the per-account and global commands.
        statusCommand = new Command(Strings.instance.getString(31), Command.SCREEN, 5);
        configureCommand = new Command(Strings.instance.getString(32), Command.SCREEN, 6);

    }


    private void addCommands() {

        this.addCommand(blockKeypadCommand);
        this.addCommand(rosterCommand);
        this.addCommand(connectCommand);
        this.addCommand(disconnectCommand);
        this.addCommand(statusCommand);
        this.addCommand(configureCommand);
        this.addCommand(connectAllCommand);
        this.addCommand(disconnectAllCommand);
        this.addCommand(settingsCommand);
        this.addCommand(helpCommand);
        this.addCommand(aboutCommand);
        this.addCommand(exitCommand);


        return;
    }

    /**
     * Clears the flag set by connect all and connectService; until this is called, block keypad
     * shows the wait alert.
     */
    public void onContactsLoaded() {
        loadingContacts = false; //contacts have been loaded.
    }

    public void showHelp() {
        new HelpMenu();
    }


    /**
     * The three row helpers are synchronized on this screen, so listener callbacks and command
     * handling never edit rows through them at the same time.
     */
    private synchronized void deleteItem(int i) {
        super.delete(i);
    }


    private synchronized void appendItem(String caption, Image icon) {
        super.append(caption, icon);
    }


    private synchronized void setItem(int i, String caption, Image icon) {
        super.set(i, caption, icon);
    }


    /**
     * Shows the list and sets this screen as its own command listener again.
     */
    public void resume() {
        IMLoader.showScreen(this);
        this.setCommandListener(this);
    }


    public void updateNotificationCanvas() {
        // The count comes from the contact list's update depth; the canvas repaints only if it
        // differs from the last value.
        notificationCanvas.setNewMessages(IMLoader.getContactList().getUpdateDepth());

    }
}
