/*
 * Shows a contact's received messages one at a time, with Next and Previous to move through them.
 * A static table keyed by Contact.describe() keeps one form per sender. installReceiver registers
 * a listener that finds or creates the sender's form, appends the message and raises an alert.
 * Close removes only the message on screen; when none remain, the form leaves the table and the
 * screen saved at construction comes back.
 */
package unnamed;

import core.IMLoader;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public class MessageForm extends Form implements CommandListener{
    private Command cmdClose, cmdReply, cmdNext, cmdPrevious, cmdRoster ;
    private StringItem textItem ;
    private ImageItem imageItem ;
    private Vector messages;
    /**
     * Stays -1 until the first message arrives; after that it stays within 0..size-1 while
     * messages remain.
     */
    private int index ;
    private boolean readOnly;
    /**
     * Captured once at construction from whatever screen is showing then.
     */
    private Displayable returnScreen;
    private Contact contact;
    /**
     * Shared by every form. An entry is removed only when its form's last message is closed.
     */
    private static Hashtable forms = new Hashtable();
    
    public MessageForm(Contact c, boolean readOnly){
        super("");
        messages= new Vector();
        index=-1;
        createCommands();

        this.readOnly = readOnly;
        this.contact = c;
        // If the contact manager is on screen, closing returns there; otherwise it returns to the
        // contact list.
        if( IMLoader.getDisplay().getCurrent().equals( IMLoader.getContactManager() ) )
            returnScreen = IMLoader.getContactManager();
        else returnScreen = IMLoader.getContactList();
        textItem = new StringItem("","");
        append(textItem);
        imageItem = new ImageItem("", null, ImageItem.LAYOUT_NEWLINE_BEFORE,"");
        append( imageItem );
        addCommand(cmdClose);
        if(!contact.isSecure())
            addCommand(cmdReply);
        // readOnly is true for senders missing from the contact table, so they get no Roster
        // command.
        if(!readOnly)
            addCommand(cmdRoster);
        setCommandListener(this);
    }
    /**
     * When non-empty and present in ChatTextBox.chatBoxes, the receiver re-registers that chat box
     * through putChatBox before it handles each incoming message.
     */
    public static String pendingKey = "";
    public static void installReceiver(){
        IMLoader.getConnectionManager().addListener(new ClientListener(){
            public void messageReceived(Contact c, String text, Image i) {
                try{
                    boolean newContact = false;
                    // A sender that is not in the contact table is used as received, and its form
                    // is built read-only.
                    Contact loaded=IMLoader.getContactTable().getContact(c.describe());
                    if(null==loaded){
                        newContact=true;
                        loaded = c;
                    }
                    if(!pendingKey.equals("")
                    &&ChatTextBox.chatBoxes.containsKey(pendingKey)){
                        ChatTextBox.putChatBox(pendingKey,(ChatTextBox) ChatTextBox.chatBoxes.get(pendingKey));
                    }
                    MessageForm form = (MessageForm)getForms().get(loaded.describe());
                    if(null==form){
                        form = new MessageForm(loaded,newContact);
                        getForms().put(loaded.describe(),form);
                    }
                    // Carriage returns become spaces, so "a\r\nb" is stored as "a \nb".
                    form.addMessage(text.replace('\r',' '),i);
                    IMLoader.showAlertOrRetry(
                            "",
                            Strings.instance.getFormatted(22,loaded.getDisplayName()),
                            null,AlertType.INFO,IMLoader.noTimeout,null
                    );
                    IMLoader.getContactList().updateContact(loaded);
                    // Close and Reply in commandAction call endUpdate after this beginUpdate.
                    IMLoader.getContactList().beginUpdate();
                    IMLoader.getContactManager().updateNotificationCanvas();
                }catch(Exception e){
                    // Any failure while handling a message is shown as an error alert that stays
                    // until dismissed.
                    IMLoader.showAlertNow("New Message Error", e.getMessage(), null, AlertType.ERROR, Alert.FOREVER, null);
                }
            }
        });
    }
    
    public void commandAction(Command c, Displayable d){
        if(c==cmdClose){
            // Removes just the current message; the form itself goes away only when it is emptied.
            removeCurrent();
            IMLoader.getContactList().endUpdate();
            IMLoader.getContactManager().updateNotificationCanvas();
            return;
        }
        if(c==cmdReply){
            ChatTextBox.open(this,contact);
            // Registers this form as the new chat box's callback.
            ChatTextBox.getChatBox(contact).setCallback(this);
            IMLoader.getContactList().endUpdate();
            IMLoader.getContactManager().updateNotificationCanvas();
            return;
        }
        if(c==cmdNext){
            index++;
            // Clamps at the last message. Previous below clamps at the first, so repeated presses
            // at either end are harmless.
            if(index>=messages.size()) index=messages.size()-1;
            showCurrent();
            return;
        }
        if(c==cmdPrevious){
            index--;
            if(index<0) index=0;
            showCurrent();
            return;
        }
        if(c==cmdRoster ){
            IMLoader.getContactList().show();
            return;

        }
    }
    /**
     * Pairs a text body with an optional image. Either may be null.
     */
    private class Message {
	    private String text=null;
	    private Image image=null;
	    Message(String body, Image picture){
		text=body;
		image=picture;
	    }
            public String getText(){
                return text;
            }
            public Image getImage(){
            	return image;
            }
    }
    public void addMessage(final String body,final Image picture){
        // Only the first message sets the index. Later ones keep the current view, and showCurrent
        // just refreshes the counts in the title.
        if(index==-1) index=0;
        messages.addElement(new Message(body,picture));
        showCurrent();
    }

    private void removeCurrent(){
        if(index<0 || index>=messages.size()) return;
        messages.removeElementAt(index);
        // After removing the tail the index steps back: with 3 messages at index 2, removal leaves
        // 2 messages at index 1.
        if(index>=messages.size()) index=messages.size()-1;
        if(messages.size()>0)
            showCurrent();
        else{
            // Once empty, the form is dropped from the table. With online-only mode on, a contact stored
            // as offline (6) also leaves the list; one no longer stored is not listed again.
            forms.remove(contact.describe());
            Contact stored = IMLoader.getContactTable().getContact(contact.describe());
            if(SettingsForm.onlineOnlyEnabled && null != stored && stored.getStatus() == 6)
                IMLoader.getContactList().removeContact(contact);
            if(null != stored)
                IMLoader.getContactList().updateContact(contact);
            IMLoader.showScreen(returnScreen);
        }
    }
    public static boolean hasForm(Contact c){
        if(null==c) return false;
        return forms.containsKey(c.describe());
    }
    public static void showForm(Contact c){
        if(hasForm(c)){
            ((MessageForm)forms.get(c.describe())).resetCommands();
            IMLoader.showScreen((MessageForm)forms.get(c.describe()));
        }
        else IMLoader.showAlertNow("", Strings.instance.getString(23), null, AlertType.INFO, IMLoader.noTimeout, null);
    }

    /**
     * Needs a valid index, so it must not be called on an empty form. With 5 messages at index 2,
     * the title reads "2 < " plus the formatted position 3, then " > 2".
     */
    public void showCurrent(){
        Message o = (Message) (messages.elementAt(index));
        textItem.setText(o.getText());
        imageItem.setImage(
                o.getImage()
        );
        int prv = index;
        int next = messages.size() - index - 1;        
        String title =  "";
        if( prv > 0 )
            title += "" + prv + " < ";
        title +=  Strings.instance.getFormatted(26, String.valueOf(index+1));
        if( next > 0 )
            title += " > " + next;
            
        setTitle(title + '\n' + Strings.instance.getString(25) + contact.getDisplayName());
        if( contact.isSecure() )
            setTicker( new Ticker( Strings.instance.getString(24) ) );
        // A single message gets neither Next nor Previous. Otherwise Next is hidden on the last
        // message and Previous on the first.
        if(messages.size() == 1 ) {
            removeCommand(cmdNext);
            removeCommand(cmdPrevious);
        } else {
            if( index != messages.size() - 1 )
                addCommand(cmdNext);
            else
                removeCommand(cmdNext);

            if( index != 0 )
                addCommand(cmdPrevious);
            else
                removeCommand(cmdPrevious);

        }

    }
    public void goBack(){
        IMLoader.showScreen(this);
    }
    /**
     * Returns to the contact list once the form is emptied, otherwise stays on this form.
     */
    public void closeCurrent(){
        removeCurrent();
        if(messages.size()==0)
            IMLoader.getContactList().show();
        else
            IMLoader.showScreen(this);
    }
    /**
     * createCommands makes new Command objects, so the old ones must be removed first;
     * commandAction then compares against the new instances. showCurrent adds back whichever of
     * Next and Previous apply.
     */
    public void resetCommands(){
        removeCommand(cmdClose);
        removeCommand(cmdReply);
        removeCommand(cmdNext);
        removeCommand(cmdPrevious);
        removeCommand(cmdRoster);
        createCommands();
        addCommands();
        showCurrent();
    }
    /**
     * A lower priority number ranks higher. Roster is the BACK command.
     */
    private void createCommands(){
        cmdClose = new Command(
                Strings.instance.getString(17),
                Command.STOP,
                1);
        cmdReply = new Command(
                Strings.instance.getString(18),
                Command.ITEM,
                2);
        cmdNext = new Command(
                Strings.instance.getString(20),
                Command.ITEM,
                4);
        cmdPrevious = new Command(
                Strings.instance.getString(21),
                Command.ITEM,
                5);
        cmdRoster = new Command(
              Strings.instance.getString(19),
              Command.BACK, 10);
    }
    /**
     * Applies the same Reply and Roster rules as the constructor.
     */
    private void addCommands(){
        addCommand(cmdClose);
        if(!contact.isSecure())
            addCommand(cmdReply);
        if(!readOnly)
            addCommand(cmdRoster);
    }
    public static Hashtable getForms(){
        return forms;
    }
}
