/*
 * Unit tests of CommandMessage's text form, using round trips and hand-written strings. They cover
 * how pairs and separators are parsed, what the typed getters return for missing or unparsable
 * values, and how booleans are written and read.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The head-unit message codec: "key=value;" pairs, all values text. */
public class CommandMessageTest {
    private static CommandMessage parse(String text) {
        CommandMessage message = new CommandMessage();
        assertTrue(message.parseSerialized(text));
        return message;
    }

    @Test
    public void separators() {
        CommandMessage message = new CommandMessage();
        message.putString("command", "notify");
        message.putString("formula", "a=b");
        // The value is split at its first '=' only, so "a=b" survives a round trip.
        assertEquals("a=b", parse(message.serialize()).getString("formula"));
        assertEquals("notify", parse(message.serialize()).getString("command"));

        // Empty pairs, a pair with an empty key and pieces without '=' are skipped; after
        // "text=one", "two" is such a piece.
        CommandMessage read = parse(";;command=x;;=orphan;novalue;empty=;text=one;two;");
        assertEquals("x", read.getString("command"));
        assertEquals("", read.getString("empty"));
        assertEquals("one", read.getString("text"));
        assertFalse(read.containsKey(""));
        assertFalse(read.containsKey("novalue"));
        assertFalse(read.containsKey("two"));

        // Parsing into a message already in use merges: command is overwritten, and text, absent
        // from the new string, is kept.
        read.parseSerialized("command=y;extra=1;");
        assertEquals("y", read.getString("command"));
        assertEquals("one", read.getString("text"));
        assertFalse(new CommandMessage().parseSerialized(null));

        CommandMessage custom = new CommandMessage();
        // Each character of pairSeparator splits pairs, so both '|' and '&' work in one string.
        custom.pairSeparator = "|&";
        custom.parseSerialized("a=1|b=2&c=3");
        assertEquals(3, custom.getInt("c"));
        message.remove("command");
        // Custom key and pair separators; the removed command key is not written.
        assertEquals("formula:a=b,", message.serialize(":", ","));
    }

    @Test
    public void missingKeys() {
        CommandMessage message = parse("bad=x;whole=45.0;big=3000000000;");
        assertEquals("", message.getString("none"));
        assertEquals("d", message.getString("none", "d"));
        assertEquals(0, message.getInt("none"));
        assertEquals(7, message.getInt("none", 7));
        assertEquals("default only when missing", 0, message.getInt("bad", 7));
        assertEquals(-1, message.getLong("none", -1));
        assertEquals(0, message.getLong("none"));
        assertEquals(1.5f, message.getFloat("none", 1.5f), 0);
        assertEquals("float default also when unparsable", 1.5f, message.getFloat("bad", 1.5f), 0);
        // "45.0" still reads as the int 45, and 3000000000, beyond int range, reads whole through
        // getLong.
        assertEquals(45, message.getInt("whole"));
        assertEquals(3000000000L, message.getLong("big"));
        assertEquals(0, message.getDouble("none"), 0);

        CommandMessage empty = new CommandMessage();
        // A null value is stored as present and empty, so getString returns "" rather than the
        // default.
        empty.putString("text", null);
        assertTrue(empty.containsKey("text"));
        assertEquals("", empty.getString("text", "d"));
    }

    @Test
    public void booleans() {
        CommandMessage message = new CommandMessage();
        message.putBoolean("on", true);
        message.putBoolean("off", false);
        CommandMessage read = parse(message.serialize() + "lower=true;yes=yes;one=1;");
        // putBoolean writes upper-case TRUE and FALSE.
        assertEquals("TRUE", read.getString("on"));
        assertEquals("FALSE", read.getString("off"));
        assertTrue(read.getBoolean("on"));
        assertFalse(read.getBoolean("off"));
        // Reading accepts "true" in any case; "yes" and "1" read as false.
        assertTrue(read.getBoolean("lower"));
        assertFalse(read.getBoolean("yes"));
        assertFalse(read.getBoolean("one"));
        assertFalse(read.getBoolean("none"));
        assertTrue(read.getBoolean("none", true));
        // The default applies only to a missing key, so a stored FALSE wins over a default of
        // true.
        assertFalse(read.getBoolean("off", true));
    }
}
