/*
 * Gives each chat contact one reusable message-entry box, keyed by the contact's describe() string
 * in a static registry, with a second static map holding unsent draft text under the same keys.
 * open is the entry point: it refuses MSN and AOL contacts whose status is 6, records the key in
 * MessageForm.pendingKey, and then either reshows the registered box with its draft restored or
 * builds and shows a new one. Back either saves the draft or hands control to an attached
 * MessageForm. Send drops both map entries and passes non-empty text to the connection manager.
 */
package unnamed;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ChatTextBox extends TextBox implements CommandListener{
    /**
     * Maps a contact's describe() key to its box. The constructor and putChatBox add entries, and
     * only the send command removes them.
     */
    public static Hashtable chatBoxes = new Hashtable();

    /**
     * Uses the same keys as chatBoxes and holds the text to restore when a box is reopened; a new
     * box starts with "".
     */
    private static Hashtable drafts = new Hashtable();

    private Command sendCommand, backCommand;


    private Displayable returnScreen = null;

    //logical contact structure for retrieval.
    private Contact contact = null;

    /**
     * When set, back and send defer to this form instead of showing returnScreen.
     */
    private MessageForm callback = null;

    /**
     * The text is capped at 300 characters. The box registers itself in both maps and shows itself
     * before returning, so callers need not call show.
     */
    private ChatTextBox(Displayable returnScreen, Contact contact){
        super(Strings.instance.getFormatted(62,
                                                   contact.getDisplayName()),
                     "",
                     300,
                     TextField.ANY);

       createCommands();
        this.contact = contact;
        this.returnScreen = returnScreen;
        chatBoxes.put(contact.describe(),this);
        drafts.put(contact.describe(),"");

       addCommands();

       this.setCommandListener(this);

       show();

    }

    public void commandAction(Command c, Displayable d){
        if (c==backCommand){
            if (null == callback ){
                IMLoader.showScreen(returnScreen);
                // The draft is kept only on this path; when a callback is set, the text typed so
                // far is not stored.
                drafts.put(contact.describe(),this.getString());
            }else{
                callback.goBack();
            }
            MessageForm.pendingKey = "";
        } else if (c==sendCommand){
            // Both entries are dropped before the length check, so they are already gone when the
            // empty-text alert appears.
            ChatTextBox.chatBoxes.remove(contact.describe());
            drafts.remove(contact.describe());

            if (this.getString().length()>0){
                MessageForm.pendingKey = "";

                IMLoader.getConnectionManager().sendMessage(contact,
                        this.getString());

                if (null == callback){
                    IMLoader.showScreen(returnScreen);
                }else{
                    callback.closeCurrent();
                }
            } else {
                IMLoader.showAlertNow("",
                                      Strings.instance.getString(65),
                                      null,
                                      AlertType.INFO,
                                      IMLoader.noTimeout,
                                      null);
            }

        }
    }


    public static void putChatBox(String key, ChatTextBox textBox){
        chatBoxes.put(key,textBox);
        String tp = "";
        // A null text is stored as "", so the draft map never holds null.
        if (textBox.getString() != null){
            tp = textBox.getString();
        }
        drafts.put(key,tp);
    }

    public void show(){
        IMLoader.showScreen(this);
    }

    public void setCallback(MessageForm callback){
        this.callback = callback;
    }

    public static final void open(Displayable returnScreen, Contact contact){
        if (null == contact) return;

        // A contact with status 6 on the MSN transport gets alert string 66, and on the AOL
        // transport string 105; neither gets a box.
        if ( ( contact.getTransport() == ProtocolManager.msnNetwork.charValue() )
        	&& contact.getStatus() == 6){
            IMLoader.showAlertNow("",
                                  Strings.instance.getString(66), 
                                  null,
                                  AlertType.INFO,
                                  IMLoader.noTimeout,
                                  null);
            return;
        }

        if (contact.getTransport() == ProtocolManager.aolNetwork.charValue()
        	&& contact.getStatus() == 6) {
        	 IMLoader.showAlertNow("",
                     Strings.instance.getString(105), 
                     null,
                     AlertType.INFO,
                     IMLoader.noTimeout,
                     null);
			return;
		}

        MessageForm.pendingKey = contact.describe();

        // A reused box keeps the returnScreen it was built with; only its title, commands and
        // draft text are refreshed.
        if (chatBoxes.containsKey(contact.describe())){

            ((ChatTextBox)chatBoxes.get(contact.describe())).updateContact(contact);

            IMLoader.showScreen((ChatTextBox)chatBoxes.get(contact.describe()));
            ((ChatTextBox)chatBoxes.get(contact.describe())).setString((String)drafts.get(contact.describe()));
            
        } else {

            new ChatTextBox(returnScreen,contact);

        }
    }


    public static final ChatTextBox getChatBox(Contact contact){
        // The contact must already have a registered box, because the lookups below assume one
        // exists.
        if (null == contact) return null;

        ((ChatTextBox)chatBoxes.get(contact.describe())).updateContact(contact);
        ((ChatTextBox)chatBoxes.get(contact.describe())).setString((String)drafts.get(contact.describe()));
        return (ChatTextBox)chatBoxes.get(contact.describe());
    }

    /**
     * Commands are recreated and the title is reformatted from the given contact's display name;
     * the box's own contact field is not changed.
     */
    public void updateContact(Contact c){
        if (null != sendCommand) this.removeCommand(sendCommand);
        if (null != backCommand) this.removeCommand(backCommand);

        createCommands();
        addCommands();
        this.setTitle(
            Strings.instance.getFormatted(62, c.getDisplayName())
        );
    }


    private void createCommands(){
        sendCommand = new Command(Strings.instance.getString(63), Command.OK, 1);
        backCommand = new Command(Strings.instance.getString(64), Command.CANCEL, 2);
    }
    
    private void addCommands() {
        this.addCommand(sendCommand);
        this.addCommand(backCommand);        
    }



}
