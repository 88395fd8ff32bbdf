/*
 * Holds every known contact keyed by its describe() string. On construction it registers a
 * ClientListener on the connection manager, which keeps this map in step with connection events.
 * Listed and status events update the map and report to the single ContactListener set through
 * setListener; with none set, changes are stored silently.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* The list of all contacts.
*/

public class ContactTable extends Hashtable {

	private ContactListener listener = null;
	
	public ContactTable() {
		IMLoader.getConnectionManager().addListener(new ClientListener() {
			public void contactListed( Contact contact ) {
				if ( contact == null ) return;
				// A known contact is replaced and reported as changed. A new one goes through
				// addContact, which reports it as added.
				if ( containsKey( contact.describe() ) ) {
					put( contact.describe(), contact );
					if ( listener != null ) listener.contactChanged( contact );
				} else addContact( contact );
			}
			public void contactStatusChanged( Contact contact ) {
				if ( contact == null || !containsKey( contact.describe() ) ) return;
				Contact oldContact = (Contact) get( contact.describe() );
				// The stored object is kept and only its status is copied, so references already
				// held to it see the new status.
				oldContact.setStatus( contact.getStatus() );
				put( contact.describe(), oldContact );
				if ( listener != null ) listener.contactChanged( oldContact );
			}
			public void contactRemoved( Contact contact ) {
				if ( contact == null || !containsKey( contact.describe() ) ) return;
				if ( containsKey( contact.describe() ) ) {
					remove( contact.describe() );
					// Removals from the connection go straight to the contact list rather than
					// through the listener.
					IMLoader.getContactList().removeContact( contact );
				}
			}
		} );
	}
	
	public void setListener( ContactListener newContactHandler ) { listener = newContactHandler; }
	
	public Contact getContact ( String description )
	{
		return (Contact)get( description );
	}
	
	public synchronized void addContact( Contact contact ) {
		if ( contact == null ) return;
		put( contact.describe(), contact );
		if ( listener != null ) listener.contactAdded( contact );
	}
	
	/**
	 * Removes every contact whose transport matches contactType, reporting each one to the
	 * listener.
	 */
	public synchronized void removeByType( char contactType ) {
		Enumeration keys = keys();
		while ( keys.hasMoreElements() ) {
			Object key = keys.nextElement();
			Contact contact = (Contact) get( key );
			if ( contact == null || contact.getTransport() != contactType ) continue;
			remove( key );
			if ( listener != null ) listener.contactRemoved( contact );
		}
	}
	
	/**
	 * Reports a single listChanged instead of one removal per contact.
	 */
	public void clear() {
		super.clear();
		if ( listener != null ) listener.listChanged();
	}
}
