/*
 * Callbacks a gate client uses for replies and retry prompts.
 */
package unnamed;

public interface GateListener {

  public void replyReceived(String reply);

  public boolean askRetry(String s);
}
