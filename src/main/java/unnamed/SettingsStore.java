/*
 * Keeps settings in MIDP record stores, each value written with DataOutputStream. The timestamp
 * store holds one long in record 1. Per-transport stores, named with the transport character
 * appended, hold one "key\nvalue" UTF string per record. "ImMIDPSettings" uses fixed record ids: 3
 * for the token, 4 for the flag, 6 for the count; initStore adds placeholder records so that
 * setRecord can target those ids. Most methods swallow exceptions and fall back to 0, false, null
 * or an empty table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStore {

  private static SettingsStore instance = null;

  private SettingsStore() {

  }

  public static SettingsStore getInstance() {
    if (null == instance)
      instance = new SettingsStore();
    return instance;
  }

  public static void saveTimestamp(long time)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("jamba_rs",true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // On an empty store a one-byte placeholder is added so that record 1 exists for setRecord.
      if(rs.getNumRecords()==0)
        rs.addRecord(new byte[1],0,1);
      dos.writeLong(time);
      rs.setRecord(1,baos.toByteArray(),0,baos.toByteArray().length);
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
    }
  }

  public static void saveNow()
  {
    saveTimestamp(System.currentTimeMillis());
  }

  public static void resetTimestamp()
  {
    loadTimestamp();
    // Stores the current time minus a fixed offset.
    saveTimestamp(System.currentTimeMillis() - Long.parseLong("12960000000"));
  }

  public static long loadTimestamp()
  {
    // Stays 0 when the store or record 1 is missing or unreadable.
    long i = 0;
    try
    {
      RecordStore rs = RecordStore.openRecordStore("jamba_rs",true);
      byte buffer[] = rs.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
      DataInputStream dis = new DataInputStream(bais);
      i = dis.readLong();
      rs.closeRecordStore();
      
    }
    catch(Exception e)
    {

    }
    return i;
  }
  /**
   * Rewrites only what changed. A stored record whose key and value match an entry is kept, and
   * the entry is dropped from the map; every other record is deleted; the map's remaining entries
   * are then appended. Stored {a=1,b=2} with settings {a=1,b=3} keeps a, deletes b=2 and adds b=3.
   * The caller's Hashtable is left holding only {b=3}.
   */
  public void saveSettings(char tr, Hashtable settings) {
    try {
      RecordStore rs = RecordStore.openRecordStore("im_tr_settings"
          + tr, true);
	  ByteArrayInputStream bais;
	  DataInputStream dis ;
	  ByteArrayOutputStream baos;
	  DataOutputStream dos;
	  RecordEnumeration re = rs.enumerateRecords(null,null,false);
	  int i;
	  String entry;
	  String key, val;
	  if( settings.size() > 0 ) {
		while( re.hasNextElement() ) {
			i=re.nextRecordId();
			byte buffer[] = rs.getRecord(i);
			bais = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(bais);
			entry = dis.readUTF();
			// Splits at the first newline, so a key cannot contain one but a value can. A record
			// with no newline throws inside substring, and the outer catch ends the save.
			key = entry.substring(0,entry.indexOf("\n"));
			val = entry.substring(entry.indexOf("\n")+1);
			if(settings.containsKey(key) && settings.get(key).equals(val))
				settings.remove(key);
			else 
				rs.deleteRecord(i);
		}
		Enumeration en = settings.keys();
		Object k;
		while( en.hasMoreElements() ) {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			k = en.nextElement();
			dos.writeUTF(k + "\n" + settings.get(k));
			rs.addRecord(baos.toByteArray(),0,baos.toByteArray().length);
		}
	  } else {
		while( re.hasNextElement() ) {
			rs.deleteRecord(re.nextRecordId());
		}
	  }
	  rs.closeRecordStore();

    }
    catch (Exception e) {

    }

  }

    public Hashtable loadSettings(char tr) {
	Hashtable settings = new Hashtable();
    try {
      // Opened without creating it, so a missing store yields an empty table. A key stored twice
      // keeps the value read last.
      RecordStore rs = RecordStore.openRecordStore("im_tr_settings"
          + tr, false);
	  RecordEnumeration re = rs.enumerateRecords(null,null,false);
	  ByteArrayInputStream bais = null;
	  DataInputStream dis ;
	  if( re.numRecords() > 0 ) {
		String entry = null;
		while( re.hasNextElement() ) {
			bais = new ByteArrayInputStream(re.nextRecord());
			dis = new DataInputStream(bais);

			entry = dis.readUTF();
			settings.put(entry.substring(0, entry.indexOf("\n")), entry.substring(entry.indexOf("\n")+1));
		}
	  }
	  rs.closeRecordStore();
    }
    catch (Exception e) {}
	return settings;
  }
  /**
   * True only when the store has records and both "login" and "password" are non-empty. The store
   * is closed before loadSettings reopens it.
   */
  public boolean hasCredentials(char tr) {
    try {
      RecordStore rs = RecordStore.openRecordStore("im_tr_settings" + tr, false);
	  RecordEnumeration re = rs.enumerateRecords(null,null,false);
	  if( re.numRecords() > 0 ) {
			rs.closeRecordStore();
			Hashtable s = loadSettings(tr);
			if( "".equals(s.get("password")) || null == s.get("password")) return false;
			if( "".equals(s.get("login")) || null == s.get("login")) return false;
			return true;
	  } else {
          rs.closeRecordStore();
          return false;
      }
    }
    catch (RecordStoreException rse) {
      return false;
    }
  }
  public String loadStoredToken()
  {
    String token = null;
    try{
      // The token is read from record 3; null comes back if the store or record is missing.
      RecordStore rs = RecordStore.openRecordStore("ImMIDPSettings", false);
      byte buffer[] = rs.getRecord(3);
      ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
      DataInputStream dis = new DataInputStream(bais);
      token = dis.readUTF();
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
    }
    return token;
  }
  public void saveToken (final String t,  final boolean saved)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
    DataOutputStream dos2 = new DataOutputStream(baos2);
    
    RecordStore recordStore = null;
    try{
      // setRecord needs records 3 and 4 to exist already, which initStore provides. On a freshly
      // created empty store the write throws and nothing is saved.
      recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
      dos.writeUTF(t);
      dos2.writeBoolean(saved);
      recordStore.setRecord(3, baos.toByteArray(), 0, baos.toByteArray().length);
      recordStore.setRecord(4, baos2.toByteArray(), 0, baos2.toByteArray().length);
      
      recordStore.closeRecordStore();
    } catch(Exception ex) { }
  }
  public boolean loadFlag()
  {
    boolean flag = false;
    try{
      RecordStore rs = RecordStore.openRecordStore("ImMIDPSettings", false);

      byte buffer[] = rs.getRecord(4);
      ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
      DataInputStream dis = new DataInputStream(bais);
      flag = dis.readBoolean();
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
    }
    return flag;
  }
  public static void saveCount(int i)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RecordStore recordStore = null;
    try{
      // Opened without creating it, so nothing is written before initStore has run.
      recordStore = RecordStore.openRecordStore("ImMIDPSettings", false);
      dos.writeInt(i);
      recordStore.setRecord(6, baos.toByteArray(), 0, baos.toByteArray().length);

      recordStore.closeRecordStore();
    } catch(Exception ex) { }

  }

  public static int loadCount()
  {
    int count = 0;
    try {
        RecordStore rs = RecordStore.openRecordStore("ImMIDPSettings", false);

        byte buffer[] = rs.getRecord(6);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);
        count = dis.readInt();
        rs.closeRecordStore();
    } catch (Exception e) {}
    return count;

  }

  /**
   * On a new store, one-byte records are added until addRecord returns id 8, then record 6 gets
   * the int 0. A store with fewer than 8 records gets four more records (count 5 through 8), and
   * record 6 is reset to 0.
   */
  public static void initStore() {
	try {
		RecordStore rs = RecordStore.openRecordStore("ImMIDPSettings", true);
        if(rs.getNumRecords() == 0) {
          int count = 0;
          while(count != 8)
            count = rs.addRecord(new byte[1],0,1);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream( baos);
            
          dos.writeInt(0);

          rs.setRecord(6,baos.toByteArray(),0,baos.toByteArray().length);
          rs.closeRecordStore();
        }
        else
        {
          if(rs.getNumRecords()<8)
          {
            int count = 5;
            while(count <=8)
            {
              rs.addRecord(new byte[1],0,1);
              count++;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( baos);

            dos.writeInt(0);

            rs.setRecord(6,baos.toByteArray(),0,baos.toByteArray().length);
            rs.closeRecordStore();
          }
          else rs.closeRecordStore();
        }
	}
	catch(Exception e)
	{
	}

  }
}
