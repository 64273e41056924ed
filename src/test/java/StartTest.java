/*
 * Starts the MIDlet and checks it reaches state 100 with a 211-entry string table whose entry 85
 * is the short-gold message.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletReachesTheTitleWithTheStringTable() throws Exception {
        GameCanvas2 engine = Phone.start();
        assertEquals(100, GameCanvas2.state);
        assertEquals(211, engine.battle.stringTable.length);
        assertEquals("Not enough gold.", engine.battle.stringTable[85]);
    }
}
