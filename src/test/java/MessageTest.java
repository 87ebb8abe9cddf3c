import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageTest {

    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameRunner.start();
    }

    @Test
    public void longMessagesWrapWithinTheBoxAndBreakAtCarets() {
        game.message = "one two three four five six seven eight nine ten eleven twelve thirteen^next";
        game.layoutFlashMessage();
        assertTrue(game.flashLines.size() >= 3);
        for (int i = 0; i < game.flashLines.size(); i++) {
            assertTrue(game.measureText((String) game.flashLines.elementAt(i)) < game.barWidth - 25);
        }
        assertEquals("next", game.flashLines.lastElement());
        game.message = "";
    }
}
