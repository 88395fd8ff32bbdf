package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** The list of contacts shown on screen.
*/

public class ContactList extends List implements CommandListener {
	
	public static String title = Strings.instance.getString(Strings.CONTACT_LIST);
	
	private Command cmdServices;
	private Command cmdSendMessage;
	private Command cmdViewMessage;
	private Command cmdDetails;
	
	/**
	 * Holds the describe() key of each row, index for index with the list rows. Every add, insert
	 * and delete below changes both at the same index so a row index can be used to look up its
	 * contact.
	 */
	private Vector contacts = new Vector();
	
	/**
	 * Raised by beginUpdate and lowered by endUpdate. This class only reports it through
	 * getUpdateDepth.
	 */
	private int updateDepth = 0;
	
    public ContactList () {
		super(title, List.IMPLICIT);
		createCommands();
		addCommands();
		setCommandListener(this);
		
		// Added and changed contacts are both redrawn through updateContact. contactRemoved
		// removes the row, and listChanged empties the whole list.
		IMLoader.getContactTable().setListener(new ContactListener() {
			public void contactChanged(Contact updatedContact) { updateContact( updatedContact ); }
			public void contactAdded( Contact addedContact ) { updateContact( addedContact ); }
			public void contactRemoved( Contact removedContact ) { removeContact( removedContact ); }
			public void listChanged() { clearItems(); }
		});
    }
	
	/** Handles menu selections
	*/
	public void commandAction(Command c, Displayable d) {
		int idx = getSelectedIndex();
		
		// A first row whose text equals the TB_NO_CONNECTED string marks the not-connected state.
		// In that state selecting a row and the message and details commands do nothing, but
		// cmdServices still works.
		boolean connectAtLeastPartially = true;
		if (size() > 0) {
			if (getString(0).equals(Strings.instance.getString(Strings.TB_NO_CONNECTED))) {
				connectAtLeastPartially = false;
			}
		}
		
		if (c == List.SELECT_COMMAND) {
			if (idx == -1 || !connectAtLeastPartially) return;
			String contactString = (String) contacts.elementAt(idx);
			
			// A contact that MessageForm already has a form for opens its history. Any other
			// contact opens a chat.
			if (MessageForm.hasForm(IMLoader.getContactTable().getContact(contactString)))
				showHistory();
			else openChat();
			
	    } else if (c == cmdSendMessage && connectAtLeastPartially) {
			openChat();
			
		} else if (c == cmdViewMessage && connectAtLeastPartially) {
			showHistory();
			
		} else if (c == cmdDetails && connectAtLeastPartially) {
			openProfile();
			
		} else if (c == cmdServices) {
			IMLoader.getContactManager().show();
		}
	}
	
	/** Opens Message editing form.
	* Menu item "Send Message".
	*/
	private void openChat() {
		int idx = getSelectedIndex();
		if (idx == -1) return;
		String contactString = (String) contacts.elementAt(idx);
		
		ChatTextBox.open(this, IMLoader.getContactTable().getContact( contactString ));
	}
	
	/** Opens Message list selection dialog.
	* Menu item "View Message".
	*/
	private void showHistory() {
		int idx = getSelectedIndex();
		if (idx == -1) return;
		String contactString = (String) contacts.elementAt(idx);
		
		MessageForm.showForm(IMLoader.getContactTable().getContact( contactString ));
	}
	
	/**
	 * Removes only the screen row; contacts is left unchanged.
	 */
	public void removeStatusItem() {
		if (size() > 0) {
			if (getString(0).equals(Strings.instance.getString(Strings.TB_NO_CONNECTED))) {
				deleteItem(0);
			}
		}
	}
	
	public void updateContact(Contact contact) {
		
		if ( contact == null ) return;
		
		// check for this contact in the contact list
		int itemIndex = contacts.indexOf(contact.describe());
		
		// Any status row goes away as soon as a contact is shown.
		removeStatusItem();
		
		// with the "Online Only Mode" setting on, contacts of status 6 are only listed while MessageForm has a form for them
		if (SettingsForm.onlineOnlyEnabled && contact.getStatus() == 6
		&& !MessageForm.hasForm(IMLoader.getContactTable().getContact(contact.describe()))) {
			// remove from contact list
			if (itemIndex != -1) {
				deleteItem(itemIndex);
				contacts.removeElementAt(itemIndex);
			}
			// we have done with this contact
			return;
		}
		
		// leave the item alone when the stored status differs from the new one
		if (itemIndex != -1) {
			if (IMLoader.getContactTable().getContact((String)contacts.elementAt(itemIndex)).getStatus() != contact.getStatus()) 
				return;
		}
		
		// print contact
		if (itemIndex != -1) {
			// The old row is dropped so the contact can be re-inserted at the position its status
			// calls for.
			deleteItem(itemIndex);
			contacts.removeElementAt(itemIndex);
		}
		
		// Row order: a contact not of status 6 goes to the top, newest first. A status 6 contact
		// with a form goes before the first status 6 row, and any other status 6 contact goes to
		// the bottom. For rows [A(3), B(6), C(6)], a new status 6 contact with a form lands at
		// index 1; without one it lands at index 3.
		if (contact.getStatus() == 6) {
			if (MessageForm.hasForm( contact )) {
				// insert before the first contact of status 6
				for (int i = 0; i < size(); i++) {
					if (IMLoader.getContactTable().getContact((String)contacts.elementAt(i)).getStatus() == 6) {
						contacts.insertElementAt(contact.describe(), i);
						insertItem(i, contact.getDisplayName(), IconCache.getContactIcon(contact));
						return;
					}
				}
			}
			// append to the bottom of list
			contacts.addElement(contact.describe());
			appendItem(contact.getDisplayName(), IconCache.getContactIcon(contact));
		} else { // insert at the top of the list
			contacts.insertElementAt(contact.describe(), 0);
			insertItem(0, contact.getDisplayName(), IconCache.getContactIcon(contact));
		}
	}
	
	public void removeContact(Contact contact) {
		if (contact == null) return;
		int itemIndex = contacts.indexOf(contact.describe());
		if (itemIndex != -1) {
			deleteItem(itemIndex);
			contacts.removeElementAt(itemIndex);
		}
	}
	
	public void show() { IMLoader.getDisplay().setCurrent(this); }
	
	/** Hides all contacts, remove everything from screen
	*/
	public void clearItems() {
		// The status row has no entry in contacts, so it goes first. Deleting from the end keeps the
		// indexes of the rows not yet deleted unchanged.
		removeStatusItem();
		for (int i = size()-1; i >= 0; i--) {
			deleteItem(i);
			contacts.removeElementAt(i);
		}
	}
	
	public void updateIcon(Contact contact) {
		// find position in cl
		int n = contacts.indexOf(contact.describe());
		if (n == -1) return;
		// The icon is taken from the stored contact, not from the argument, and the row text is
		// kept.
		Image im = IconCache.getContactIcon(
			IMLoader.getContactTable().getContact(contact.describe())
		);
		
		// print at this position
		setItem(n, getString(n), im);
	}
	
	/** Shows the details of the selected contact.
	* Menu item "Details".
	*/
	public void openProfile() {
		// get the contact from selected contact
		int idx = getSelectedIndex();
		if (idx == -1) return;
		String contactString = (String) contacts.elementAt(idx);
		
		new ContactInfoForm(this, IMLoader.getContactTable().getContact( contactString ));
	}
	
	public void reload() {
		// The list is rebuilt from the store. The final order comes from updateContact's insertion
		// rules, because Hashtable key order is not defined.
		clearItems();
		Enumeration keys = IMLoader.getContactTable().keys();
		while(keys.hasMoreElements()) updateContact( (Contact) IMLoader.getContactTable().get(keys.nextElement()) );
	}
	
	private void createCommands() {
		cmdServices = new Command(Strings.instance.getString(Strings.TB_SERVICES), Command.BACK, 1);
		cmdSendMessage = new Command(Strings.instance.getString(Strings.TB_SEND_MESSAGE), Command.SCREEN, 2);
		cmdViewMessage = new Command(Strings.instance.getString(Strings.TB_VIEW_MESSAGE), Command.SCREEN, 3);
		cmdDetails = new Command(Strings.instance.getString(Strings.TB_DETAILS), Command.SCREEN, 4);
	}
	
	private void addCommands() {
		addCommand(cmdServices);
		addCommand(cmdSendMessage);
		addCommand(cmdViewMessage);
		addCommand(cmdDetails);
	}
	
	/**
	 * Begins an update
	 */
	public void beginUpdate() {
		++updateDepth;
	}
	
	/**
	 * Ends an update
	 */
	public void endUpdate() {
		--updateDepth;
	}
	
	/**
	 * Gets update depth which is count of begin update calls
	 * @return updates depth
	 */
	public int getUpdateDepth() {
		return updateDepth;
	}
	
	/** Synchronized wrappers around the list item operations. */
	private synchronized void deleteItem(int idx) { super.delete(idx); }
	public synchronized void appendItem(String name, Image icon) { super.append(name, icon); }
	private synchronized void insertItem(int idx, String name, Image icon) { super.insert(idx, name, icon); }
	private synchronized void setItem(int idx, String name, Image icon) { super.set(idx, name, icon); }
}
