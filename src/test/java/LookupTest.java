/*
 * Checks GameCanvas2.lookup on a two-row table built with splitText, and a round trip through
 * writeArray and readArray.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

public class LookupTest {
    static Vector table() {
        // Row 0 is a single dash; row 1 has the name in column 0 and numbers after it.
        Vector t = new Vector();
        t.addElement(GameCanvas2.splitText("-", ';'));
        t.addElement(GameCanvas2.splitText("Potion;4;0;0;100", ';'));
        return t;
    }

    @Test
    public void aCellIsANumberAndAStringColumnGoesIntoOut() {
        // Column 4 of row 1 comes back as the number 100, while column 0 is a string and is
        // written to out[0].
        assertEquals(100, GameCanvas2.lookup(table(), 1, 4, 0, null, false));
        String[] out = {""};
        GameCanvas2.lookup(table(), 1, 0, 0, out, false);
        assertEquals("Potion", out[0]);
    }

    @Test
    public void aLookupPastTheTableOrTheRowGivesTheFallback() {
        String[] out = {"none"};
        // Row 5 is past the table, so the fallback 0 is returned and out keeps "none". Column 12
        // is past the row and gives the fallback 7.
        assertEquals(0, GameCanvas2.lookup(table(), 5, 1, 0, out, false));
        assertEquals("none", out[0]);
        assertEquals(7, GameCanvas2.lookup(table(), 1, 12, 7, null, false));
    }

    @Test
    public void arraysComeBackAsWrittenAndNullStaysNull() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // With 2 for both writing and reading, the short array comes back with -2 still at index
        // 1, and the null that was written reads back as null.
        GameCanvas2.writeArray(out, new short[] {3, -2}, 2);
        GameCanvas2.writeArray(out, null, 2);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        short[] a = (short[]) GameCanvas2.readArray(in, 0, 2);
        assertEquals(-2, a[1]);
        assertNull(GameCanvas2.readArray(in, 0, 2));
    }
}
