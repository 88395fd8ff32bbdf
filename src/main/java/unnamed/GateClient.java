/*
 * Sends text requests to an HTTP gate from a background thread and hands each answer to a
 * GateListener. enqueue adds a request and notifies the thread; run waits until requests are
 * pending, joins them into one body and passes it to send. send posts the body with retries, then
 * reports a reply or a failure. The session id is appended to each request as a query parameter,
 * and stop ends the loop by setting a flag and waking the thread.
 */
package unnamed;

import core.IMLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class GateClient implements Runnable {

	private String gateUrl = "http://gate1.imvendor.example/gate";
	private String requestUrl;
	
	private String sessionId = "";
	
	private volatile boolean busy = false;
	private volatile boolean stopped = false;
	
	private int retries;
	
	private Vector pending = new Vector();
	
	private GateListener listener = null;
	
	public GateClient(GateListener listener) {
		this.listener = listener;
		
		gateUrl = readSetting("GATE-URL", "http://gate1.imvendor.example/gate");
		
		retries = 5;
		
		// Must come after gateUrl is read, since the request URL is built from it at this moment.
		setRequestPath("/register");
		new Thread( this ).start(); 
	}
	
	public GateClient() {}
	
	public void reset() {
		IMLoader.getContactManager().show();
		IMLoader.getConnectionManager().disconnectAll();
	}
	
	public String readSetting( String name, String defaultValue ) {
		String value;
		try {
			value = IMLoader.getInstance().getAppPropertyOrDefault(name);
			// A value is accepted only if it is non-empty and contains a ':'; a value with no ':'
			// at all gives the default.
			if ( null == value || "".equals( value ) || (value.indexOf( ':' ) == -1) ) {
				value = defaultValue;
			}
		} catch( Exception e ) { value = defaultValue; }
		return value;
	}
	
	
	/**
	* Session id appended to every request.
	*/
	public final String getSessionId() { return sessionId; }
	public final void setSessionId( String value ) { sessionId = value; }
	
	/**
	 * requestUrl is fixed when this runs, so a later setGateUrl takes effect only after
	 * setRequestPath is called again.
	 */
	public void setRequestPath( String path ) { requestUrl = gateUrl + path; }
	public String getGateUrl() { return gateUrl; }
	public void setGateUrl(String url) { gateUrl = url; }
	
	/** Queues a request and wakes the sender thread.
	*
	* @param  msg  request body
	*/
	public synchronized void enqueue(String msg) throws IOException {
		// Adding and notifying under the same lock as run's wait means a request cannot be queued
		// unseen between its size check and its wait.
		pending.addElement(msg);
		notify();
	}
	
	public void wake() {
		synchronized( this ) {
			try {
				notify();
			} catch (Exception e) {
			}
		}
	}
	
	/** Sender loop: waits for queued requests, joins them and posts them to the gate.
	*/
	public void run() {
		while( !stopped ) {
			
			String requests;
			
			synchronized( this ) {
				// Goes back to wait when woken with nothing queued, and returns from run if
				// stopped was set meanwhile.
				do {
					if ( pending.size() == 0 ) {
						try { wait(); } catch( InterruptedException e ) {}
					} else break;
					if ( stopped ) return;
				} while( true );
				
				// get data to send, mark them as sent
				requests = "";
				for( int i = 0; i < pending.size(); i++ ) {
					// Requests are joined with \n\r, so ["A","B"] becomes "A\n\rB"; because the
					// queue is cleared under the same lock, anything enqueued during send goes
					// into the next batch.
					requests += (i == 0 ? "" : "\n\r") + pending.elementAt(i);
				}
				pending.removeAllElements();
			}
			
			send( requests );
		}
	}
	
    /**
     * Posts the requests to the gate and passes the answer
     * or the failure reason to the listener.
	 * @param  requests  joined request lines
     */
    private void send(String requests) {
		
		HttpConnection conn = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		String response = null;
		String failureReason = null;
		boolean failed = false;
		
		if ("".equals(requests)) requests = "Nop";
		
        // i counts remaining attempts and is decreased only on IOException; success or any other
        // exception sets it to 0. With retries at 5, a request is tried up to five times, and each
        // failure is followed by a 3 second pause.
        for( int i = retries; i > 0; ) try {
			
			conn = null;
			dis = null;
			dos = null;
			
			busy = true;
			
			if ( null != IMLoader.getInstance() ) {
				IMLoader.getContactManager().setTitleMarked( busy );
			}
			
			String idPart = "";
			// A null session id sends no id parameter, while an empty one sends ?id= with no
			// value.
			if ( null != sessionId ) idPart = "?id=" + sessionId;
			
			conn = (HttpConnection) Connector.open( requestUrl + idPart );
			conn.setRequestMethod(HttpConnection.POST);
			
			// send
			dos = conn.openDataOutputStream();
			dos.writeUTF(requests);
			dos.close();
			
			// receive
			dis = conn.openDataInputStream();
			
			response = dis.readUTF();
			i = 0;// done
			
			dis.close();
			conn.close();
		} catch(IOException e) {
			if(--i<=0)
			{
				failed=true;
				failureReason=e.getMessage();
			}
			if ( dis != null)  try { dis.close(); } catch (IOException ee) {}
			if ( dos != null)  try { dos.close(); } catch (IOException ee) {}
			if ( conn != null) try { conn.close(); } catch (IOException ee) {}
			
			// While the application is paused, the thread waits here until enqueue, wake or stop
			// notifies it.
			if ( IMLoader.paused ) {
				synchronized( this ) { try { wait(); } catch(Exception ex) {} }
			}
			
			try { Thread.sleep( 3000 ); } catch( Exception wakeUp ) {}
			
        } catch( Exception e ) {
			failed=true;
			failureReason=e.getMessage();
			if ( dis  != null) try { dis.close();  } catch (Exception ee) {}
			if ( dos  != null) try { dos.close();  } catch (Exception ee) {}
			if ( conn != null) try { conn.close(); } catch (Exception ee) {}
			i=0;
        }
		
		// The listener is called, and busy cleared, only when the loader instance exists.
		if ( null != IMLoader.getInstance() ) {
		
			if ( failed ) {
				listener.askRetry(failureReason);
			} else {
				listener.replyReceived( response );
			}
			
			busy = false;
			IMLoader.getContactManager().setTitleMarked( busy );
			IMLoader.getInstance().wakeUp();
		}
    }
	
	public void stop() {
		stopped = true;
		wake();
	}
	
	public boolean isBusy() { return busy; }
	public void onIdle() {}// Does nothing
	
	public Image getImage( String id ) {
		return fetchImage( getGateUrl() + "/image/" + id );
	}
	
	private Image fetchImage( String url ) {
		ContentConnection conn = null;
		DataInputStream dis = null;
		Image image = null;
		try {
			conn = (ContentConnection) Connector.open( url );
			dis = conn.openDataInputStream();
			
			int length = (int) conn.getLength();
			
			byte[] data;
			// A length of -1 means the size is unknown, so the stream is read byte by byte until
			// its end.
			if (length == -1) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				while ((ch = dis.read()) != -1)
					baos.write(ch);
				data = baos.toByteArray();
				baos.close();
			} else {
				data = new byte[length];
				dis.readFully(data);
			}
			
			image = Image.createImage( data, 0, data.length );
		} catch( Exception e ) {}
		if ( dis != null)  try { dis.close(); } catch (Exception ee) {}
		if ( conn != null) try { conn.close(); } catch (Exception ee) {}
		return image;
	}
}
