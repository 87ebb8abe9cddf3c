import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The key-sequence codes. */
public class CheatTest {

    /**
     * Each character is sent as a key press, so the digits are the keypad keys.
     */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            GameRunner.press(digits.charAt(i));
        }
    }

    @Test
    public void typedCodesGiveGoldFinishTheQuestAndStepACell() throws Exception {
        GameCanvas game = GameRunner.start();
        GameSession hero = GameRunner.newGame(0);
        type("002468100");
        assertEquals(100, hero.gold);
        type("002468200");
        GameRunner.closeMessages();
        assertEquals(1, hero.level);
        assertEquals(200, hero.gold);
        // The hero faces down from the 8 typed in the code, and steps a cell down.
        type("024685002");
        assertEquals(7, hero.cellY);
        assertEquals(32, game.screenState);
    }
}
