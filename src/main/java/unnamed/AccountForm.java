/*
 * Edits the login, password and, for the ICQ and AOL gates, the text encoding of one gate's
 * account. The constructor builds the commands and fields, lays them out by gate, then fills them
 * from SettingsStore. Save writes them back as a Hashtable keyed by the gate's char and returns to
 * the caller's screen. When the login changed while that gate is active, the return goes through
 * an alert with string 51 instead.
 */
package unnamed;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Implements a UI for editing account options.
 * 
 */
public class AccountForm extends Form implements CommandListener {
	private Command saveCommand;
	private Command cancelCommand;
	
    private TextField loginField;
    private TextField passwordField;
    private ChoiceGroup encodingGroup;
    
    private Displayable returnScreen = null;
    private char transport;
    /**
     * Login as loaded from the store. loadAccount can set it to null when no login is stored, and
     * commandAction turns that into an empty string before comparing.
     */
    private String savedLogin = "";
    
    public AccountForm(Displayable returnScreen, char transport) {
        super(Strings.instance.getFormatted(46, 
        		   						    IMLoader.getConnectionManager().getNetworkName(transport)));
        this.transport = transport;
        this.returnScreen = returnScreen;
        
        // Create the commands and fields
        this.createItems();
        // Needs transport set and the items created, since the constraints and the encoding group
        // depend on the gate.
        this.layoutItems();

        this.addCommand(saveCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
        
        // Get parameters and set them
        this.loadAccount();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.saveCommand) {
            String newLogin = this.loginField.getString();
            if(savedLogin == null) {
                savedLogin = "";
            }
            this.saveAccount();
            // A changed login only brings the notice while the gate is active. showAlertNow is
            // asked to land on returnScreen afterwards, or to switch to it at once when an alert
            // is already up.
            if ((!savedLogin.equals(newLogin)) && IMLoader.getConnectionManager().isActive(this.transport)) {	
            	IMLoader.showAlertNow(
                        "",
                        Strings.instance.getString(51),
                        null,
                        AlertType.INFO,
                        IMLoader.noTimeout,
                        returnScreen);
            } else {
                IMLoader.showScreen(this.returnScreen);
            }
        } else {
            IMLoader.showScreen(this.returnScreen);
        }
    }
    
    private void saveAccount() 
    {
        Hashtable props = new Hashtable();
        props.put("login",
                  this.loginField.getString());
        props.put("password", 
                  this.passwordField.getString());
        
        // Only ICQ and AOL carry an encoding, and getSelectedIndex gives -1 with nothing selected,
        // which is stored as 0. The value is the list index as text, so Cp1250 is saved as "2".
        if (transport == ProtocolManager.icqNetwork.charValue() ||
            transport == ProtocolManager.aolNetwork.charValue()	) {
            int encIndex = this.encodingGroup.getSelectedIndex();
            if (encIndex < 0)
                encIndex = 0;

                props.put("enc", String.valueOf(encIndex));
        } 
        // saveSettings receives the whole table, and login and password are always put, even when
        // empty.
        SettingsStore.getInstance().saveSettings(this.transport, props);
    }
    
    
    private void loadAccount() 
    {
        Hashtable props;
        String tmpLogin;
        
        props = SettingsStore.getInstance().loadSettings(this.transport);
        
        tmpLogin = (String) props.get("login");
        savedLogin = tmpLogin;
        this.loginField.setString(tmpLogin == null ? "" : tmpLogin);

        tmpLogin = (String) props.get("password");
        this.passwordField.setString(tmpLogin == null ? "" : tmpLogin);
        
        if (transport == ProtocolManager.icqNetwork.charValue() ||
        	transport == ProtocolManager.aolNetwork.charValue()	) {
            int i = 0;
            try {
                // A missing or non-numeric "enc" makes parseInt throw and falls back to index 0,
                // as does a negative value.
                i = Integer.parseInt((String) props.get("enc"));
                if (i < 0)
                    i = 0;
            } catch (Exception e) {
                i = 0;
            }
            this.encodingGroup.setSelectedIndex(i, true);
        }
    } 
    
    
    private void createItems() {
        this.saveCommand = new Command(Strings.instance.getString(47), 
        							   Command.OK, 1);
        this.cancelCommand = new Command(Strings.instance.getString(9),
        							     Command.CANCEL, 2);
        this.loginField = new TextField(
                Strings.instance.getString(48),
                "", 128, TextField.EMAILADDR);
        this.passwordField = new TextField(Strings.instance.getString(49),
                "", 128, TextField.PASSWORD);
        this.encodingGroup = new ChoiceGroup(Strings.instance.getString(50), Choice.EXCLUSIVE);
    }
    
    /**
     * ICQ logins take only digits and AOL logins take URL input, while every other gate keeps the
     * EMAILADDR constraint from createItems.
     */
    private void layoutItems() {
        if (transport == ProtocolManager.icqNetwork.charValue()) {
            this.loginField.setConstraints(TextField.NUMERIC);
        } else {
            if (transport == ProtocolManager.aolNetwork.charValue()) {
                this.loginField.setConstraints(TextField.URL);
            }
        }
        
        this.append(this.loginField);
        this.append(this.passwordField);
        
        if (transport == ProtocolManager.icqNetwork.charValue() ||
            transport == ProtocolManager.aolNetwork.charValue()) {
            // The append order defines the stored encoding index, 0 for Cp1252 up to 3 for
            // Latin-1, so reordering changes what saved accounts mean.
            this.encodingGroup.append("Cp1252", null);
            this.encodingGroup.append("Cp1251", null);
            this.encodingGroup.append("Cp1250", null);
            this.encodingGroup.append("Latin-1", null);
            this.append(this.encodingGroup);
        }
    }

}
