/*
 * Keeps a socket session to a gate server on a worker thread that the constructor starts,
 * alongside a timer that checks for inactivity. run connects with retries, sends login lines and
 * queued messages on pendingOutput, then promotes that stream to output and hands each reply to
 * the listener until a read fails, disconnects and reconnects. send writes to output and queues
 * the text whenever the write fails, for example while output is null. onIdle sets the stop flag
 * and cancels the timer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public class SocketGateClient extends GateClient implements Runnable {
  private String gateUrl;
  private String activeUrl;
  private volatile boolean sent ;
  private volatile  boolean stopped;
  /**
   * Number of connection attempts made per connect() call.
   */
  private int retryCount;
  private Vector pendingMessages ;
  private GateListener listener ;
  private StreamConnection connection ;
  private DataInputStream input ;
  private DataOutputStream output ;
  /**
   * Used for login and flushing before run promotes it to output. Until then, sends fail on the
   * null output and their text is queued.
   */
  private DataOutputStream pendingOutput ;
  private String lastReply ;
  private Thread worker;
    private boolean loggedIn;

    @Override
  public void setRequestPath(String requestPath) {
  }

  public String getGateUrl() {
    return gateUrl;
  }
  public void setGateUrl(String url) {
    gateUrl=url;
  }
    /**
     * Set when each reply is read; the keep-alive task compares it against the current time.
     */
    long lastActivity;

  public SocketGateClient(GateListener tcl) {
    pendingMessages= new Vector();
    listener=tcl;
    gateUrl = readSetting("GATE-SOCK-URL","socket://gate1.example:30000");
    activeUrl=gateUrl;
    retryCount=5;
    worker = new Thread(this);
    worker.start();
      timer = new Timer();
    keepAliveTask= new TimerTask() {
        public void run() {
          System.out.println(lastActivity);
          // Checked every 600000 ms, starting 600000 ms after construction. It disconnects when no
          // reply has arrived for longer than pollIntervalMs + 120000 ms; with pollIntervalMs at
          // 60000 that threshold is 180000 ms.
          if (new Date().getTime() - lastActivity > SettingsForm.pollIntervalMs + 120000)
          {
              disconnect();
            worker = new Thread(this);
            worker.start();
            lastActivity = new Date().getTime();
          }
        }
      };
    timer.schedule(keepAliveTask, 600000,600000);
  }

  
  
  public void reset() {
    wake();
  }

  public synchronized void enqueue(String message) throws IOException {
    send(message);
  }
  // every line is preceded by the 254 marker byte
  private void writeLine(String text, DataOutputStream out)
      throws IOException {
    // The frame is the marker byte, then writeUTF's two-byte length and the encoded text with a
    // trailing newline.
    out.write(254);
    out.writeUTF(text + "\n");
    out.flush();
  }
  private boolean connect() {
      // Sleeps 3000 ms after each failure, so five failed attempts take at least 15 s.
      int count = retryCount;
    boolean connected = false;

    while ((count > 0) && !connected) {
      try {
        connection = (StreamConnection)
            Connector.open(activeUrl);
        input = ((InputConnection) connection).
            openDataInputStream();
        pendingOutput = ((OutputConnection) connection).
            openDataOutputStream();
        connected = true;
      }
      catch (Exception ex) {
        --count;
        // Clears any streams half-opened by the failed attempt before the next try.
        disconnect();

        try {
            Thread.sleep(3000);
        } catch (Exception ignored) {
        }
      }
    }
    return connected;
  }
private ProtocolManager session = null;
  private void sendLogin() throws IOException {
    session = core.IMLoader.getConnectionManager();

    // loggedIn first becomes true at the end of run's first connection pass, so no login lines are
    // written on that first pass.
    if(loggedIn) {

      try {
                // Waits for one reply to the Id line before sending the per-transport logins.
                writeLine("Id inst(" + SettingsStore.getInstance().loadStoredToken() + ") prtcl(137)", pendingOutput);
        readReply();

        // One login line for each active transport among 'I', 'A', 'J' and 'M', each built with
        // status -1.
        if(session.isActive('I'))
          writeLine(session.buildLogin('I',(byte)-1), pendingOutput);
        if(session.isActive('A'))
          writeLine(session.buildLogin('A',(byte)-1), pendingOutput);
        if(session.isActive('J'))
          writeLine(session.buildLogin('J',(byte)-1), pendingOutput);
        if(session.isActive('M'))
          writeLine(session.buildLogin('M',(byte)-1), pendingOutput);
      } catch (Exception e) {
        throw new IOException();
      }
    }
  }

  private void flushPending() throws IOException {
    synchronized (this) {
      // A line is removed only after it has been written, so a line that fails stays at the head
      // of the queue for the next flush.
      while (pendingMessages.size() > 0) {
        try {
          writeLine( (String) pendingMessages.elementAt(0),
              pendingOutput);
          pendingMessages.removeElementAt(0);
        }
        catch (Exception ex) {
          throw new IOException();
        }
      }
    }
  }


  // skips input up to the next 254 marker byte and reads the line after it
  private void readReply() throws IOException {
    // Bytes before the marker are discarded. End of stream throws, and run treats that as a lost
    // connection.
    int b = input.read();
    while ((b != 254) && (b != -1))
      b = input.read();

    if (b == -1)
      throw new IOException();

    lastReply = input.readUTF();
    this.listener.replyReceived(lastReply);
    lastActivity = new Date().getTime();
 }
 public boolean connected  = false;

  public void run() {
    while (!stopped) {
        connected = connect();

      if (!connected) {
          // If the listener declines to retry, this waits up to 20 s or until notified. Both paths
          // clear the placeholder and loop back to connect.
          if (!listener.askRetry("Connecting failed."))
          {
              synchronized(this)  {
                  try {
                      wait(20000);
                  } catch (Exception e) {
                  }
              }
          }

              core.IMLoader.getContactManager().removePlaceholder();

        continue;
      }
        try {
        sendLogin();
        flushPending();
      } catch (Exception ignored) {
      }
      output = pendingOutput;
      pendingOutput = null;
      loggedIn=true;

      while (!stopped) {
        try {
          readReply();
        }
        catch (Exception ex) {
          disconnect();
          break;
        }
      }
    }
  }

  private void send(String text) {
    // An empty message becomes a "Nop back(true)" line.
    if( "".equals(text) )
        text = "Nop back(true)";
    try {
      writeLine(text, output);
      sent = true;
        if (null != core.IMLoader.getInstance())
            core.IMLoader.getContactManager().setTitleMarked(sent);

    }
    catch (Exception ex) {
      // A failed write queues the text, and flushPending sends it after the next login.
      synchronized (this) {
        pendingMessages.addElement(text);
      }
    }
  }

  public void disconnect() {
      // Nulling output makes later sends fail and queue until run promotes a new stream.
      connected = false;
  try {
    if (output != null) {
      output.close();
      output = null;
    }
    if (input != null) {
      input.close();
      input = null;
    }

    if (connection != null) {
      connection.close();
      connection = null;
    }
  }
  catch (Exception ex) {
  }
}
private Timer timer = null;
private TimerTask keepAliveTask = null;

  public void onIdle() {
    // Ends both loops in run once the current read returns or fails.
    stopped = true;
    timer.cancel();
    keepAliveTask.cancel();

    disconnect();
  }
}
