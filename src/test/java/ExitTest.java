/*
 * Starts the emulator at the title, moves three entries down and fires, then waits for
 * CatMID.instance to become null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitFromTheTitleDestroysTheMidlet() throws Exception {
        Phone.start();
        for (int i = 0; i < 3; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return CatMID.instance == null; } });
        assertNull(CatMID.instance);
    }
}
