/*
 * Edits and persists three settings in the ImMIDPSettings record store: the poll interval in
 * minutes in record 1, an online-only flag in record 2, and the HTTP or TCP/IP transport in record
 * 7. Record 8 marks advanced options. getInstance creates the one instance lazily and reloads the
 * stored values into the fields on every call; show adds the apply and cancel commands on first
 * use. Apply clamps the interval, shows an alert, saves, sends the new poll time in seconds, and
 * reloads the contact list if the online-only choice changed. The static fields expose the loaded
 * values to other classes.
 */
package unnamed;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Implements a form which stores and retrieves program settings.
 */
public class SettingsForm extends Form implements CommandListener {

  private Command applyCommand = null;
  private Command cancelCommand = null;

  private static SettingsForm instance = null;

  private Displayable returnScreen = null;

  private TextField intervalField;
  private ChoiceGroup onlineOnlyGroup;
  private ChoiceGroup transportGroup;     

  /**
   * Default poll interval of 5 minutes in milliseconds (300000); loadSettings and saveSettings
   * replace it.
   */
  public static int pollIntervalMs = 5 * 60 * 1000;
  public static boolean onlineOnlyEnabled = false;
  public static boolean tcpEnabled = false;
   
  public static boolean advancedOptionsEnabled = false;

  /**
   * Static, so the commands are added only once per run, on the first show.
   */
  public static boolean firstShow = true;

  /**
   * Shared by saveSettings and saveAdvancedFlag, each of which replaces them with fresh streams
   * before writing.
   */
  private static ByteArrayOutputStream bos;
  private static DataOutputStream dos;
  private ByteArrayInputStream bis;
  private DataInputStream is;


  /**
   * Creates a new SettingsForm instance ready for use.
   */
  private SettingsForm(Displayable returnScreen) {
    super(Strings.instance.getString(52));

    this.returnScreen = returnScreen;

    SettingsStore.initStore();

    // Numeric with at most 2 characters; commandAction still clamps the value to 1–10.
    intervalField = new TextField(Strings.instance.getString(53), "", 2,
                                TextField.NUMERIC);

    onlineOnlyGroup = new ChoiceGroup(Strings.instance.getString(54),
                                            ChoiceGroup.MULTIPLE);
    onlineOnlyGroup.append(Strings.instance.getString(55), null);

    // Runs before the advanced check below, so a qualifying device sees the transport choice on
    // the first build.
    configurePlatform();

    transportGroup = new ChoiceGroup(Strings.instance.getString(61),
                                     ChoiceGroup.EXCLUSIVE);
    transportGroup.append("HTTP", null);
    transportGroup.append("TCP/IP", null);

    this.append(intervalField);
    this.append(onlineOnlyGroup);
    
    if (advancedOptionsEnabled) {
         this.append(Strings.instance.getString(59));
      this.append(transportGroup);
    }
    else {
        this.append(Strings.instance.getString(60));
    }
    this.setCommandListener(this);
  }

  private void configurePlatform(){
    //enable advanced options except on the listed Nokia devices.

      try{

        // The listed platform prefixes leave advanced options off. Any other platform turns them
        // on by writing record 8, and so does a missing property, because startsWith then throws.
        if (System.getProperty("microedition.platform").startsWith("Nokia3650") ||
            System.getProperty("microedition.platform").startsWith("Nokia7650") ||
            System.getProperty("microedition.platform").startsWith("Nokia7210") ||
            System.getProperty("microedition.platform").startsWith("Nokia7250") ||
            System.getProperty("microedition.platform").startsWith("NokiaN-Gage")
           ){
        }
        else{
          //Enable Advanced settings
          SettingsForm.saveAdvancedFlag();
        }
      }catch (Exception ex){
        System.out.println("exc here! ");
        SettingsForm.saveAdvancedFlag();
      }

  }
  public void commandAction(Command c, Displayable d) {
    if (c == applyCommand) {
      int interval = 1;
      String message = Strings.instance.getString(56);

      try {
        // "0" becomes 1, "25" becomes 10, and an empty field fails to parse and becomes 1.
        interval = Integer.parseInt(intervalField.getString());
        if (interval < 1) {
          interval = 1;
        }
        else if (interval > 10) {
          interval = 10;
        }
      }
      catch (NumberFormatException ex) {
        interval = 1;
      }

      // Writes the clamped value back, so the field shows what is saved.
      intervalField.setString("" + interval);
      boolean reloadNeeded = false;
      // A reload is needed only when the online-only choice changed.
      if (onlineOnlyEnabled != onlineOnlyGroup.isSelected(0)) {
        reloadNeeded = true;
      }

      // A transport change adds string 58 to the message; switching to TCP/IP adds string 57 as
      // well.
      if ( (transportGroup.getSelectedIndex() == 1) && !tcpEnabled) {
        message += Strings.instance.getString(58) +
            Strings.instance.getString(57);
      }
      else if ( (transportGroup.getSelectedIndex() == 0) && tcpEnabled) {
        message += Strings.instance.getString(58);
      }
        IMLoader.showAlertNow("",
                              message,
                              null,
                              AlertType.INFO,
                              IMLoader.noTimeout,
                              returnScreen);

      saveSettings(interval,
                   onlineOnlyGroup.isSelected(0),
                   transportGroup.isSelected(1));
      // The poll time is sent in seconds, so an interval of 5 sends "Mode pltime(300)".
      IMLoader.getConnectionManager().sendCommand("Mode pltime(" +
                                                 (60 * interval) +
                                                 ")");
      if (reloadNeeded) {
        //reload required.
        IMLoader.getContactList().reload();
      }
    }
    else if (c == cancelCommand) {
      IMLoader.showScreen(returnScreen);

    }
  }

  public static SettingsForm getInstance(Displayable returnScreen) {
    if (null == instance) {
      try {
        instance = new SettingsForm(returnScreen);

      }
      catch (Exception ex) {}
    }
    try {
      // Each call updates the return screen, so apply and cancel go back to the latest caller.
      instance.returnScreen = returnScreen;
    }
    catch (Exception ex1) {

    }

    // Reloading on every call makes the fields show the stored values, which discards edits that
    // were cancelled.
    instance.loadSettings();
    return instance;
  }

  public void show(Displayable parent) {
    if (firstShow) {
        applyCommand = new Command(Strings.instance.getString(47),
                                  Command.OK, 1);
        cancelCommand = new Command(Strings.instance.getString(9),
                                    Command.CANCEL, 2);

      this.addCommand(applyCommand);
      this.addCommand(cancelCommand);

      firstShow = false;
    }
    // Goes through getInstance, so the return screen is updated and the stored values are reloaded
    // before the form appears.
    IMLoader.showScreen(getInstance(parent));
  }

  /**
   * Defaults are 5 minutes, online-only mode off and HTTP. If the store or a record is missing, reading
   * stops there and the values read so far are kept. Record 8 is optional and read separately.
   */
  private void loadSettings() {
    int interval = 5;
    onlineOnlyEnabled = false;
    tcpEnabled = false;
    String checkedString = null;


      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore("ImMIDPSettings", false);

        byte[] temp_dat = rs.getRecord(1);
        bis = new ByteArrayInputStream(temp_dat);
        is = new DataInputStream(bis);
        // Each record holds a single int; for the flags, any nonzero value means true.
        interval = is.readInt();
        temp_dat = rs.getRecord(2);
        bis = new ByteArrayInputStream(temp_dat);
        is = new DataInputStream(bis);
        onlineOnlyEnabled = is.readInt() != 0;
        temp_dat = rs.getRecord(7);
        bis = new ByteArrayInputStream(temp_dat);
        is = new DataInputStream(bis);
        tcpEnabled = is.readInt() != 0;

        try {
          temp_dat = rs.getRecord(8);
          bis = new ByteArrayInputStream(temp_dat);
          is = new DataInputStream(bis);
          advancedOptionsEnabled = is.readInt() != 0;
        }
        catch (Exception ex) {
          //advancedOptionsEnabled not set.
        }

        rs.closeRecordStore();

      }
      catch (Exception ex) {
        // Closing is attempted even when opening failed, and a second failure there is ignored.
        try { rs.closeRecordStore(); } catch (Exception ex2) {}
      }

    intervalField.setString("" + interval);
    // Minutes become milliseconds, so 5 gives 300000.
    pollIntervalMs = interval * 60000;

    onlineOnlyGroup.setSelectedIndex(0, onlineOnlyEnabled);
    transportGroup.setSelectedIndex(tcpEnabled ? 1 : 0, true);
  }

  private void saveSettings(int ptime, boolean onlineOnly, boolean tcp) {
    bos = new ByteArrayOutputStream();
    dos = new DataOutputStream(bos);

    try {
      RecordStore rs = RecordStore.openRecordStore("ImMIDPSettings", true);
      // With TCP selected, record 1 stores 1 rather than the chosen interval, while pollIntervalMs
      // below still uses ptime.
      if (!tcp) {
        dos.writeInt(ptime);
      }
      else {
        dos.writeInt(1);
      }

      rs.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);

      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
      dos.writeInt(onlineOnly ? 1 : 0);
      rs.setRecord(2, bos.toByteArray(), 0, bos.toByteArray().length);

      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
      dos.writeInt(tcp ? 1 : 0);
      rs.setRecord(7, bos.toByteArray(), 0, bos.toByteArray().length);

      rs.closeRecordStore();
      // The static values change only after all three records have been written; a failure leaves
      // them as they were.
      pollIntervalMs = ptime * 60000;
      onlineOnlyEnabled = onlineOnly;

    }
    catch (Exception ex) {}

    // Runs whether or not the save succeeded.
    PresenceManager.getInstance().resetIfConnecting();
  }

  public static void saveAdvancedFlag(){

      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);

      try {
        RecordStore rs = RecordStore.openRecordStore("ImMIDPSettings", true);
        dos.writeInt(1);
        rs.setRecord(8,bos.toByteArray(),0,bos.toByteArray().length);
        rs.closeRecordStore();
        // The flag is set only after record 8 has been written, so a store failure leaves advanced
        // options off.
        advancedOptionsEnabled = true;
      }
      catch(Exception ex){}


  }
}
