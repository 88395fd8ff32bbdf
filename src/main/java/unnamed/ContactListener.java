/*
 * No-op contact list callbacks, so subclasses override only those they need.
 */
package unnamed;

public class ContactListener {
    public void contactChanged(Contact c) { }
    public void contactRemoved(Contact c) {}
    public void contactAdded(Contact c) {}
    public void listChanged() {}
}
