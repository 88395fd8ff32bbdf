package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import core.IMLoader;

/** Job 1: the EULA notice, then the first screen. */
public class StartTest {

    @Test
    public void eulaNoExitsYesIsRememberedAndShowsHelp() throws Exception {
        String jad = Phone.jad(1, 1, 1, 1);
        Phone.start(jad);
        TextBox notice = (TextBox) Phone.await(TextBox.class);
        assertEquals("Important!", notice.getTitle());
        Phone.press("No");
        assertNull(IMLoader.getInstance());

        Phone.start(jad);
        Phone.await(TextBox.class);
        Phone.press("Yes");
        Phone.await(HelpMenu.class);

        // The next start skips the notice; with no token yet it shows the help list.
        Phone.start(jad);
        assertTrue(Phone.current() instanceof HelpMenu);
    }
}
