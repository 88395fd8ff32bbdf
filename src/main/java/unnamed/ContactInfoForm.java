/*
 * Builds a read-only form with a contact's display name, id, gate name and status label, and puts
 * itself on screen as soon as it is constructed. Its close command returns to the screen given by
 * the caller.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class ContactInfoForm extends Form implements CommandListener {
    
	private Command closeCommand;
    /**
     * Screen restored on close, passed to showScreen as given.
     */
    private Displayable returnScreen=null;
    
    
    public ContactInfoForm(Displayable returnScreen, Contact contact) {

        super(Strings.instance.getString(74));
        Strings strings = Strings.instance;
        this.returnScreen=returnScreen;

        closeCommand = new Command(strings.getString(9), 
                                   Command.BACK, 1);
        
        String network = IMLoader.getConnectionManager().getNetworkName(contact.getTransport());
        // The status byte is turned into text by Contact.labelForIndex, and the gate char into a
        // name by the connection manager.
        String state = Contact.labelForIndex(contact.getStatus());
        
        append(new StringItem(strings.getString(75), 
                              contact.getDisplayName()));
        append(new StringItem(strings.getString(76),  
                              contact.getId()));
        append(new StringItem(strings.getString(77),  
                              network));
        append(new StringItem(strings.getString(78),    
                              state));
        this.addCommand(closeCommand);
        this.setCommandListener(this);
    
        show();
    }

    public void commandAction(Command c, Displayable d) {
        // Commands other than close are ignored.
        if (c == closeCommand) {
            IMLoader.showScreen(returnScreen);
        }
    }

    public void show() {
    	
    	IMLoader.showScreen(this);
    }

}
