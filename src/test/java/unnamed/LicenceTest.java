/*
 * Runs one JAD, with every gate port set to 1, twice. Each run sets the stored licence timestamp
 * while a start-up screen is up, before Back starts the main screen. On the first run the
 * timestamp is 181 days back, which gives the expired form, and OK does not clear it. On the
 * second run it is one day ahead, which gives the clock error.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import core.IMLoader;

/** Job 19: the licence period, checked when the main screen starts. */
public class LicenceTest {

    @Test
    public void licenceExpiredAfter180DaysAndClockErrorForFutureStart() throws Exception {
        String jad = Phone.jad(1, 1, 1, 1);
        Phone.start(jad);
        Phone.await(TextBox.class);
        // 181 days of 86,400,000 ms each, one day past the 180-day period.
        SettingsStore.saveTimestamp(System.currentTimeMillis() - 181L * 86400000L);
        Phone.press("Yes");
        Phone.await(HelpMenu.class);
        Phone.press("Back");
        Form expired = (Form) Phone.awaitText("license has expired");
        assertEquals("Version expired!", expired.getTicker().getString());
        // The renewal SMS cannot be sent under the emulator: the licence stays expired.
        Phone.press("OK");
        Phone.awaitText("license has expired");
        assertTrue(System.currentTimeMillis() - SettingsStore.loadTimestamp() > 180L * 86400000L);
        Phone.press("Exit&Disconnect");
        assertNull(IMLoader.getInstance());

        // The RMS outlives the first run, so the notice is skipped and the help list comes first.
        Phone.start(jad);
        Phone.await(HelpMenu.class);
        SettingsStore.saveTimestamp(System.currentTimeMillis() + 86400000L);
        Phone.press("Back");
        Phone.awaitText("Registration time is greater than current time");
        Phone.press("Exit&Disconnect");
        assertNull(IMLoader.getInstance());
    }
}
