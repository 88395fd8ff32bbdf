/*
 * Holds the user interface texts in one static array and looks them up by the int constants
 * declared here. initStrings fills the array, getString returns an entry by index, and
 * getFormatted puts a value in place of the first {%1} placeholder. Because the array is static,
 * every Strings object shares it.
 */
package unnamed;

public class Strings {

	/**
	 * Starts null; calls through Strings.instance, such as ContactList's static title, throw
	 * NullPointerException until a Strings object is stored here.
	 */
	public static Strings instance = null;

	private static String[] strings;

	/**
	 * Each constant is a position in the array built by initStrings, so YES, 10, returns the entry
	 * at slot 10, "Yes".
	 */
	public static final int YES = 10;
	public static final int EXIT_AND_DISCONNECT = 11;
	public static final int CONTACT_LIST = 12;
	public static final int TB_SERVICES = 13;
	public static final int TB_SEND_MESSAGE = 14;
	public static final int TB_VIEW_MESSAGE = 15;
	public static final int TB_DETAILS = 16;
	public static final int TRY_AGAIN = 71;
	public static final int UNKNOWN_ERROR = 72;
	public static final int BUY_FULL_VERSION = 73;
	/**
	 * Slots 103 and 104 hold the same text; ContactList compares its first row with this entry to
	 * tell the status row from a contact.
	 */
	public static final int TB_NO_CONNECTED = 104;
	
	/**
	 * Creating an object refills the shared array, so every existing instance sees the new array.
	 */
	public Strings() { initStrings(); }

	public static void initStrings() {
		// Entries are found purely by position, so inserting or removing one shifts every later
		// index, and the constants above must move with them; the array has 106 entries, 0 to 105.
		strings = new String[] {
			/* 0 */ "Error",
			/* 1 */ "Warning",
			/* 2 */ "Information",
			/* 3 */ "Online",
			/* 4 */ "Away",
			/* 5 */ "DND",
			/* 6 */ "N/A",
			/* 7 */ "Invisible",
			/* 8 */ "Offline",
			/* 9 */ "Cancel",
			/* 10 */ "Yes",
			/* 11 */ "Exit&Disconnect",
			/* 12 */ "Contact List",
			/* 13 */ "Services",
			/* 14 */ "Send Message",
			/* 15 */ "View Message",
			/* 16 */ "Details",
			/* 17 */ "Close",
			/* 18 */ "Reply",
			/* 19 */ "Roster",
			/* 20 */ "Next",
			/* 21 */ "Prev",
			/* 22 */ "New message. You received message from {%1}",
			/* 23 */ "No Messages. There are no unread messages from this user",
			/* 24 */ "System message",
			/* 25 */ "From: ",
			/* 26 */ "mes #{%1}",
			/* 27 */ "Service List",
			/* 28 */ "Roster",
			/* 29 */ "Connect",
			/* 30 */ "Disconnect",
			/* 31 */ "Status",
			/* 32 */ "Configure",
			/* 33 */ "Connect All",
			/* 34 */ "Disconnect All",
			/* 35 */ "Settings",
			/* 36 */ "About",
			/* 37 */ "Help",
			/* 38 */ "\nReason: ",
			/* 39 */ "Connection to {%1} failed.",
			/* 40 */ "All transports already connected",
			/* 41 */ "Connecting to all configured services...",
			/* 42 */ "All transports disconnected",
			/* 43 */ "You are already connected to this transport",
			/* 44 */ "Can`t connect. You must configure {%1} service at first",
			/* 45 */ "Connecting to {%1}",
			/* 46 */ "Configuring {%1}",
			/* 47 */ "Save",
			/* 48 */ "Login: ",
			/* 49 */ "Password: ",
			/* 50 */ "Encoding: ",
			/* 51 */ "Reconnect to use new login.",
			/* 52 */ "Settings",
			/* 53 */ "Server polling rate (min): ",
			/* 54 */ "Online Only Mode: ",
			/* 55 */ "Enabled",
			/* 56 */ "Settings saved.",
			/* 57 */ " You have choosen the TCP/IP connection type, but your phone or mobile operator possible have no direct TCP/IP support.",
			/* 58 */ " Restart IM+ now.",
			/* 59 */ "\nNOTICE: Work with TCP/IP is more effective, but your phone and operator should support it.",
			/* 60 */ "The \"Connection Type\" option was disabled because you phone haven't got socket support.",
			/* 61 */ "Connection Type(needs restart!):",
			/* 62 */ "Send to: {%1}",
			/* 63 */ "Send",
			/* 64 */ "Back",
			/* 65 */ "Can't send an empty message",
			/* 66 */ "Can't send a message to offline MSN user",
			/* 67 */ "Registration",
			/* 68 */ "Register",
			/* 69 */ "Please enter your Licence Code: ",
			/* 70 */ "Wrong Licence. Licence code must consist of {%1} symbols",
			/* 71 */ "Can`t connect to server. Try one more time?",
			/* 72 */ "Unknown critical error",
			/* 73 */ "You can buy full-function, not limited version at the vendors web page.\n",
			/* 74 */ "User details",
			/* 75 */ "Nick: ",
			/* 76 */ "ID: ",
			/* 77 */ "Service: ",
			/* 78 */ "Status: ",
			/* 79 */ "Change Status",
			/* 80 */ "Change",
			/* 81 */ "Invalid command name: ",
			/* 82 */ "Unsupported param name: ",
			/* 83 */ "Parametr not set: paramName=",
			/* 84 */ "Registering,\nPlease wait... ",
			/* 85 */ "Logging in to server\nPlease wait...",
			/* 86 */ "Invalid SessionID",
			/* 87 */ "Connection to server lost, reconnecting...",
			/* 88 */ "Disconnecting from server",
			/* 89 */ "Aim of the application",
			/* 90 */ "Short description",
			/* 91 */ "Use of Keys",
			/* 92 */ "Easy communications through AOL, ICQ, MSN, Yahoo and Jabber systems",
			/* 93 */ "IM+ supports AOL, ICQ, MSN, Yahoo and Jabber systems.\nApplication requires GPRS connection.\nTechnical Support Form: support.imvendor.example/java",
			/* 94 */ "All features of IM+ are available from the main menu and labeled soft keys.",
			/* 95 */ "",
			/* 96 */ "or select 'Cancel' to trial",
			/* 97 */ "Make sure you have read and agreed with EULA, located here: http://eula.imvendor.example/java.htm",
			/* 98 */ "Keypad is locked",
			/* 99 */ "Press and hold \"#\" key",
			/* 100 */ "to unlock the keypad",
			/* 101 */ "",
			/* 102 */ "Block keypad",
			/* 103 */ "Connecting...",
			/* 104 */ "Connecting...",
			/* 105 */ "Can't send a message to offline AOL user"
		};
	}

	/**
	 * An index outside 0 to 105 throws ArrayIndexOutOfBoundsException, and a call before
	 * initStrings has run throws NullPointerException.
	 */
	public String getString(int index) { return strings[index]; }

	public String getFormatted(int index, Object value) {
		String pattern = "{%1}", text = getString(index);
		// Only the first {%1} is replaced; text without it is returned unchanged.
		int pos = text.indexOf(pattern);
		if (pos == -1) return text;
		// For index 45, "Connecting to {%1}", and value "x", pos is 14; the four placeholder
		// characters are deleted and "x" is inserted there, giving "Connecting to x"; a null value
		// becomes "null".
		StringBuffer newText = new StringBuffer(text).delete(pos, pos + pattern.length());
		newText.insert(pos, String.valueOf(value));
		return newText.toString();
	}
}
