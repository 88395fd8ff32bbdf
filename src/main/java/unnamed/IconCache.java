/*
 * Caches gate icons in one static Hashtable under keys built from status and gate char. loadAll
 * loads the offline icons (status 6) at once, then starts a thread that loads statuses 1 to 5, the
 * connecting icons and the unread message icon. The getters only read the table and return null
 * for keys not yet loaded.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Use to load icons into RAM
 * 
 * All images are kept in a single hashtable and are identified
 * by their names.
 * 
 */

public class IconCache extends Thread {
	
	private static Hashtable icons = new Hashtable();
	/**
	 * Set at the end of run(), so until then loadAll does not return early.
	 */
	private static boolean loaded = false;
	
    /**
     * Reads a resource image and returns null when it cannot be read.
     */
    public static Image loadImage(String url) {
    	Image img = null;
        try {
            img = Image.createImage(url);
        } catch (IOException e) {}
	    return img;		
    }

    public static Image getContactIcon(Contact ct) {
    	if (null == ct) return null;
    	
    	// An open message form for the contact takes priority over its status icon.
    	if (MessageForm.hasForm(ct)) {
    		return (Image) icons.get("unread_message");
    	}
    	
        // As an example, status 2 on gate char c gives the key "st_2_tr_c", the same form
        // loadStatusIcon writes.
        return (Image) icons.get("st_" +
                                 ct.getStatus() +
        		         "_tr_" + 
        		         ct.getTransport());
    }

    public static Image getStatusIcon(char transport, byte status) {
        return (Image) icons.get("st_" + 
                                 status + 
                                 "_tr_" +
                                 transport); 
    }
    
    public static Image getConnectingIcon(char transport) {
        return (Image) icons.get("_tr_" + 
                                 transport + 
                                 "_connecting");
    }

    public static void loadAll() {
    	if (loaded) {
    		return;
    	}
    	
    	// The offline icons are necessary. Make them available immediately
        loadStatusIcon(ProtocolManager.aolNetwork, (byte) 6);
    	loadStatusIcon(ProtocolManager.icqNetwork, (byte) 6);
    	loadStatusIcon(ProtocolManager.msnNetwork, (byte) 6);
    	loadStatusIcon(ProtocolManager.yahooNetwork, (byte) 6);
    	
    	// Others are loaded in the background
        new IconCache().start();
    }

    public void run() {
        Vector networks;
        Vector states;
        
        byte state;
        Character network;
        
        // Initialize the temporary vectors with the known
        // icons.
        networks = new Vector();
        networks.addElement(ProtocolManager.msnNetwork);
        networks.addElement(ProtocolManager.icqNetwork);
        networks.addElement(ProtocolManager.yahooNetwork);
        networks.addElement(ProtocolManager.aolNetwork);

        // Initialize the temporary status icon 
        // vector
        states = new Vector();
        states.addElement(new Byte((byte) 1));
        states.addElement(new Byte((byte) 2));        
        states.addElement(new Byte((byte) 3));
        states.addElement(new Byte((byte) 4));
        states.addElement(new Byte((byte) 5));

        for (int si=0; si < states.size(); si++) {
            state = ((Byte) states.elementAt(si)).byteValue();
        	
            for (int ni=0; ni < networks.size(); ni++) {
            	network = (Character) networks.elementAt(ni);
            	
                // AOL uses the same icon for all states but offline
                if (network == ProtocolManager.aolNetwork) {
                	// Since run covers only states 1 to 5, AOL always loads the state 1 icon, so
                	// its table holds only st_1 and st_6 keys. The == test compares references and
                	// matches because the vector holds the same Character object as the field.
                	state = (state == 6) 
                			? (byte) 6 
                			: (byte) 1;
                }
                loadStatusIcon(network, state);
                
            	// The connecting icons are loaded once per network
                if (si == 0) {
                    // si equals 0 only in the first pass over the states, so each gate's
                    // connecting icon is read once, from /<protocol>_conn.png.
                    icons.put("_tr_" + 
                              network + 
                              "_connecting",              
                              loadImage("/" +                                          
                                        ProtocolManager.protocolName(network) + 
                                        "_conn.png"));
                }
            }
        }
        
        icons.put("unread_message",
                  IconCache.loadImage("/message.png"));
        
        loaded = true;
    }

    
    private static void loadStatusIcon(Character network, byte state) {
        // The file name is the lowercased "/<protocol>_<status text>.png", with status 4 using
        // "awy" instead of its code text. The key keeps the unlowercased state and gate char.
        String statusName = Contact.statusCodeText(state);
        if (state == 4)
        	statusName = "awy";
        statusName = "/" + ProtocolManager.protocolName(network) + "_" + statusName;
        icons.put("st_" + state + "_tr_" + network, IconCache.loadImage(statusName.toLowerCase() + ".png"));
    }

}
