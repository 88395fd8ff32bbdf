/*
 * Holds one contact's transport character, id, display name and status byte. describe() builds the
 * "tr=...;id=..." key that MessageForm uses for its own table and for contact table lookups.
 * Static helpers map status bytes 1 to 6 to three-letter codes and back, and send unknown input to
 * 6 ("OFL").
 */
package unnamed;

/*
 * Contact container class. Holds the transport, id, display name and status of a single contact.
 */

public class Contact{
    private char transport;  //"transport prefix" - the identifier for the network the message was sent over
    private String displayName; //name that should be displayed in the contact list.
    private String id; //protocol specific identifier for the contact.
    private byte status;

    public Contact(char tr, String id){
        // The id doubles as the display name, and status 6 shows as "OFL" in statusCodeText.
        this(tr,id,id,(byte)6);
    }

    public Contact(char tr, String id, String dn,byte status){
        this.transport=tr;
        this.id=id;
        this.displayName=dn;
        this.status=status;
    }
    public byte getStatus(){
        return status;
    }
    public void setStatus(byte status){
        this.status=status;
    }
    public String getId(){
        return id;
    }
    public String getDisplayName(){
        return displayName;
    }
    public void setDisplayName(String dn){
        this.displayName=dn;
    }
    public char getTransport(){
        return transport;
    }
    /**
     * For transport 'S' and id "bob" this gives "tr=S;id=bob". Two contacts share a key only if
     * both fields match.
     */
    public String describe() {
        StringBuffer sb= new StringBuffer("tr=");
        sb.append(transport);
        sb.append(";id=");
        sb.append(id);
        return sb.toString();
    }

    /**
     * Indexes 1 to 5 map to string ids 3 to 7. Any other index, including 0 and negatives, gives
     * id 8.
     */
    public static String labelForIndex(int index){
        switch(index){
            case 1: return Strings.instance.getString(3);
            case 2: return Strings.instance.getString(4);
            case 3: return Strings.instance.getString(5);
            case 4: return Strings.instance.getString(6);
            case 5: return Strings.instance.getString(7);
            default: return Strings.instance.getString(8);
        }
    }

    public static String statusCodeText(byte b) {
        switch( b ) {
            case 1: return "ONL";
            case 2: return "AWY";
            case 3: return "DND";
            case 4: return "N/A";
            case 5: return "INV";
            case 6: return "OFL";
            default: return "OFL";
        }
    }

    /**
     * Inverse of statusCodeText for the six codes. Null or unknown text gives 6.
     */
    public static byte statusCodeOf(String s) {
        if("ONL".equals(s)) return 1;
        if("AWY".equals(s)) return 2;
        if("DND".equals(s)) return 3;
        if("N/A".equals(s)) return 4;
        if("INV".equals(s)) return 5;
        if("OFL".equals(s)) return 6;
        else return 6;
    }

    /**
     * MessageForm checks this to withhold Reply and to show the ticker.
     */
    public boolean isSecure(){
        return transport=='S';
    }
    
}
