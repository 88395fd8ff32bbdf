/*
 * Receives gate and contact events through empty callbacks, so a subclass overrides only the
 * events it handles and the rest do nothing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Listener for login, message, etc. events
 * 
 */

public class ClientListener {
	
    public void accountsLoaded(Hashtable accounts) { }
    /**
     * Status arrives as a byte for each gate char.
     */
    public void statusChanged(char gate, byte status) { }
	public void loginFailed(char gate, String reason) { }
    public void contactListed(Contact ct) { }
    public void contactStatusChanged(Contact ct) { }
    public void messageReceived(Contact ct,
    		                    String message,
    		                    Image icon) { }
    public void errorOccurred(String error) { }
    public void contactRemoved(Contact ct) { }
    
}
