package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender{
    public boolean sendSms(String to, String message) {
        try{
            String conn = "sms://" + to;
            MessageConnection mcon = (MessageConnection)Connector.open(conn);
    
            TextMessage tmsg = (TextMessage)mcon.newMessage(MessageConnection.TEXT_MESSAGE);
            tmsg.setPayloadText(message);
            mcon.send(tmsg);
        } catch (Exception e) { return false;  }
        // Any exception while opening, building or sending the message returns false instead.
        return true;
    }



}
