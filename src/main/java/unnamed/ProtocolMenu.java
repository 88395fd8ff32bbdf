/*
 * Shows a list of status choices for one transport, preselects its current status from the
 * connection manager, and applies the choice. The choice either connects an inactive transport,
 * disconnects or changes the status of an active one, or simply returns to the previous screen.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ProtocolMenu extends List implements CommandListener {
	private Command selectCommand = new Command(Strings.instance.getString(80), Command.OK, 1);
	private Command backCommand = new Command(Strings.instance.getString(9), Command.CANCEL, 2);
	private Displayable parent = null;
	private char protocol;
	
    public ProtocolMenu(Displayable parent, char transport) {
        super(Strings.instance.getString(79), List.EXCLUSIVE);
        protocol = transport;
        this.parent = parent;
        
        byte targetStatus = IMLoader.getConnectionManager().getStatus(transport);
		if (transport != ProtocolManager.aolNetwork.charValue()) {
	        // Entry i-1 stands for status i, so the current status selects index status-1; an
	        // unknown transport reads as status 6 and selects the last entry.
	        for (int i = 1; i <= 6; i++) {
	            append(Contact.labelForIndex(i), IconCache.getStatusIcon(transport, (byte)i));
	        }
	        setSelectedIndex(targetStatus - 1, true);
		} else {
			append(Contact.labelForIndex(1), IconCache.getStatusIcon(transport, (byte) 1));
			append(Contact.labelForIndex(6), IconCache.getStatusIcon(transport, (byte) 6));
			if (targetStatus == 1) {
				setSelectedIndex(0, true);
			} else {
				setSelectedIndex(1, true);
			}
		}
        addCommand(selectCommand);
        addCommand(backCommand);
        setCommandListener(this);
        show();
    }

    public void commandAction(Command c, Displayable arg1) {
        if (c == selectCommand || c == List.SELECT_COMMAND) {
            byte targetStatus;
            if (protocol != ProtocolManager.aolNetwork.charValue()) {
            	// Maps the index back with the constructor's layout: index+1, or 1 and 6 for
            	// aolNetwork.
            	targetStatus = (byte)(getSelectedIndex() + 1);
            } else if (getSelectedIndex() == 0) {
            	targetStatus = 1;
            } else {
            	targetStatus = 6;
            }
            boolean displayTransition = !ProtocolManager.nokiaPlatform;
            // Status 6 on an inactive transport only returns to the previous screen, while on an
            // active one it disconnects. Other statuses connect an inactive transport or send the
            // new status for an active one.
            if (!IMLoader.getConnectionManager().isActive(protocol)) {
                if (targetStatus == 6) {
                    IMLoader.showScreen(parent);
                } else {
                    IMLoader.getContactManager().connectService(protocol, targetStatus, displayTransition);
                }
            } else {
                if (targetStatus == 6) {
                    IMLoader.getContactManager().disconnectService(protocol);
                } else {
                    IMLoader.getConnectionManager().setStatus(protocol, targetStatus);
                    IMLoader.getContactManager().updateContact(protocol, targetStatus);
                    IMLoader.showScreen(parent);
                }
            }
        } else if (c == backCommand) {
            IMLoader.showScreen(parent);
        }
    }
    public void show() {
        IMLoader.showScreen(this);
    }
}
