/*
 * Checks how messages are laid out and scrolled and how the action key closes them. It also covers
 * the yes/no hint question and its answers, the help setting, how a popup moves between its
 * entries, and the loading screen shown on entering a cell. Each test works on the one canvas that
 * GameRunner.start keeps for the whole run. Most tests build a new game first, and each one leaves
 * the message and the help setting as later tests expect them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import org.junit.Before;
import org.junit.Test;

/** Messages, questions, hints, popups and the loading screen. */
public class MessageTest {

    GameCanvas game;

    @Before
    public void start() throws Exception {
        game = GameRunner.start();
    }

    @Test
    public void longMessagesWrapWithinTheBoxAndBreakAtCarets() {
        // This text is wider than the box and holds a caret. Layout must wrap it into at least
        // three lines, each narrower than the box less 25 pixels, and start a new line at the
        // caret, which leaves "next" alone on the last line.
        game.message = "one two three four five six seven eight nine ten eleven twelve thirteen^next";
        game.layoutFlashMessage();
        assertTrue(game.flashLines.size() >= 3);
        for (int i = 0; i < game.flashLines.size(); i++) {
            assertTrue(game.measureText((String) game.flashLines.elementAt(i)) < game.messageBoxWidth - 25);
        }
        assertEquals("next", game.flashLines.lastElement());
        // The message is set back to the "" literal, which closeMessages and the other loops
        // compare against, so later tests on the shared canvas find no message up.
        game.message = "";
    }

    @Test
    public void aMessageScrollsAndTheActionKeyClosesIt() throws Exception {
        GameRunner.newGame(0);
        // Sixteen caret-separated lines are more than the box holds, so the message scrolls. Each
        // DOWN or UP press moves it by one line.
        game.message = "1^2^3^4^5^6^7^8^9^10^11^12^13^14^15^16";
        game.layoutFlashMessage();
        assertTrue(game.flashScrollable);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(2, game.flashScroll);
        GameRunner.press(GameRunner.UP);
        assertEquals(1, game.flashScroll);
        GameRunner.hold(GameRunner.RIGHT, 3);
        // 1750 is where the hero stood before the hold, so while the message is up the arrow keys
        // go to it and not to walking. Once FIRE has closed it, the same hold moves the hero.
        assertEquals(1750, game.player.pixelX);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("", game.message);
        GameRunner.hold(GameRunner.RIGHT, 3);
        assertTrue(game.player.pixelX > 1750);
    }

    @Test
    public void theHintQuestionsAnswerDecidesWhetherHintsFollow() throws Exception {
        // The second initNewGame and enterGame bring the hint question back without closeMessages
        // answering it. The two FIRE presses open the class popup and pick class 0.
        GameRunner.newGame(0);
        game.resumable = false;
        game.initNewGame();
        GameRunner.enterGame();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(game.getString(2000), game.message);
        assertEquals(1, game.flashState);
        // answerIndex starts at 0, so FIRE answers yes, which brings string 2008 and queues hint
        // 1.
        GameRunner.press(GameRunner.FIRE);
        assertEquals(game.getString(2008), game.message);
        assertTrue(game.pendingHints[1]);
        // A No to a later question leaves the hints on.
        for (int i = 0; i < 5 && game.message != ""; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        // Walking right from this point brings up hint 645. It is answered with RIGHT and FIRE,
        // and after the '0' key string 2004 still appears.
        GameRunner.standAt(3040, 1600);
        GameRunner.hold(GameRunner.RIGHT, 40);
        assertEquals(game.getString(645), game.message);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press('0');
        assertEquals(game.getString(2004), game.message);

        GameRunner.closeMessages();
        game.resumable = false;
        game.initNewGame();
        GameRunner.enterGame();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        // RIGHT moves the answer to index 1 and LEFT moves it back, so this checks that the choice
        // goes both ways. Confirming No at the first question clears every pending hint, and the
        // goal text follows at once.
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, game.answerIndex);
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.FIRE);
        for (int i = 0; i < game.pendingHints.length; i++) {
            assertFalse(game.pendingHints[i]);
        }
        assertEquals(game.player.goalTexts[1], game.message);
    }

    /**
     * Opens the settings list, state 6, and toggles the help entry through the list's select and
     * OK commands. settle waits after each screen change so that the list shows before it is used
     * and the game is back afterwards.
     */
    static void toggleHelp(GameCanvas game) throws Exception {
        game.changeState(6);
        GameRunner.settle();
        game.settingsList.setSelectedIndex(game.helpIndex, true);
        game.commandAction(List.SELECT_COMMAND, game.settingsList);
        game.commandAction(game.okCommand, game.settingsList);
        GameRunner.settle();
    }

    @Test
    public void theHelpSettingTurnsTheHintsOffAndOnAgain() throws Exception {
        GameRunner.closeMessages();
        // With help off, choosing a class leads straight to the goal text, and the bag screen
        // opens with no hint.
        toggleHelp(game);
        assertFalse(game.helper.helpEnabled);
        game.resumable = false;
        game.initNewGame();
        GameRunner.enterGame();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(game.player.goalTexts[1], game.message);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press('*');
        assertEquals(4, game.screenState);
        assertEquals("", game.message);

        // Toggling again turns help back on for the tests that follow, and entering the game then
        // shows hint 2002.
        toggleHelp(game);
        GameRunner.enterGame();
        assertEquals(game.getString(2002), game.message);
    }

    @Test
    public void aPopupMovesOverItsEntriesAndTheActionKeyConfirmsOne() throws Exception {
        GameRunner.newGame(0);
        game.resumable = false;
        game.initNewGame();
        GameRunner.enterGame();
        GameRunner.press(GameRunner.FIRE);
        assertTrue(game.menuOpen);
        assertEquals(0, game.menuChoice);
        // Three DOWNs from entry 0 come back to 0, so the class popup has three entries and wraps
        // around. UP from 0 wraps to 2.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(0, game.menuChoice);
        GameRunner.press(GameRunner.UP);
        assertEquals(2, game.menuChoice);
        GameRunner.press(GameRunner.FIRE);
        assertFalse(game.menuOpen);
        assertEquals(2, game.player.heroClass);
        assertEquals(6, game.player.slots.length);
    }

    @Test
    public void theLoadingScreenWaitsForAKeyOnceTheCellIsBuilt() throws Exception {
        GameRunner.newGame(0);
        // The cell is built inside enterCell, so the loading screen, state 32, already reads 100.
        // Ticks alone do not leave it; only a key does, and that also resets the progress to 0.
        game.enterCell((byte) 8, (byte) 5, false);
        assertEquals(32, game.screenState);
        assertEquals(100, game.loadingProgress);
        GameRunner.tick(3);
        assertEquals(32, game.screenState);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, game.screenState);
        assertEquals(0, game.loadingProgress);
    }
}
