/*
 * Tests the line grammar and the parameter getters on single lines. Broken, unknown or incomplete
 * lines must throw a RuntimeException, and the exact message is checked for three of them. Further
 * tests check the escape/parse round trip and the password helpers, XOR with a repeating key and
 * four-hex-digit encoding.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The gate protocol's line grammar (CommandParser) and its commands (ProtocolParser). */
public class ProtocolParserTest {

    @BeforeClass
    public static void strings() {
        Strings.instance = new Strings();
    }

    @Test
    public void readsCommandAndEscapedArguments() {
        // The wire text is a\)b\(c\\d\ne\rf, which decodes to a)b(c\d, a newline, e, a carriage
        // return and f; the doubled space before id is accepted, and image() reads as an empty
        // string.
        ProtocolParser p = new ProtocolParser("Msg tr(I)  id(1002) text(a\\)b\\(c\\\\d\\ne\\rf) image()");
        assertEquals("Msg", p.getCommand());
        assertEquals('I', p.getTransport());
        assertEquals("1002", p.getId());
        assertEquals("a)b(c\\d\ne\rf", p.getText());
        assertEquals("", p.getImage());
        assertFalse(p.has("name"));
        assertEquals(25, new ProtocolParser("Err code(25) desc(x)").getCode());
        assertTrue(new ProtocolParser("Cle tr(M) id(a) name(b) end(true)").isEnd());
        assertFalse(new ProtocolParser("Cle tr(M) id(a) name(b) end(false)").isEnd());
    }

    @Test
    public void rejectsBrokenGrammar() {
        // Each line breaks one rule: an unclosed argument, an unknown escape, no space between
        // parameters, a hyphen in a name, a name with no parentheses, a trailing backslash, and a
        // command starting with a digit.
        String[] bad = {"Msg text(a", "Msg text(a\\x)", "Msg text(a)id(b)", "Msg te-xt(a)", "Msg text",
                "Msg text(a\\", "1Msg"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new ProtocolParser(bad[i]);
                fail("accepted " + bad[i]);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void rejectsUnknownCommandsAndNamesAndMissingParameters() {
        assertMessage("Invalid command name: Hello", "Hello tr(I)", null);
        assertMessage("Unsupported param name: color", "St color(red)", null);
        // The line parses, and the missing st only throws when getStatus is called.
        assertMessage("Parametr not set: paramName=st", "St tr(I) id(1)", "st");
    }

    private static void assertMessage(String message, String line, String getter) {
        try {
            ProtocolParser p = new ProtocolParser(line);
            if ("st".equals(getter)) p.getStatus();
            fail("accepted " + line);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void escapedTextReadsBackUnchanged() {
        String text = "x(1) \\ y)\n(z\r";
        // Parentheses, backslashes and line breaks all survive escape followed by parsing.
        assertEquals(text, new ProtocolParser("Msg text(" + ProtocolParser.escape(text) + ")").getText());
    }

    @Test
    public void passwordIsXoredWithSessionIdAndHexEncoded() {
        // With an empty key the text comes back unchanged.
        assertEquals("pw", ProtocolParser.encrypt("pw", ""));
        String e = ProtocolParser.encrypt("abc", "AB");
        // The key repeats, so the third char is XORed with 'A' again.
        assertEquals("" + (char) ('a' ^ 'A') + (char) ('b' ^ 'B') + (char) ('c' ^ 'A'), e);
        // XOR with the same key twice restores the text.
        assertEquals("abc", ProtocolParser.encrypt(e, "AB"));
        assertEquals("00200029ffff", ProtocolParser.encode(" )\uffff"));
    }
}
