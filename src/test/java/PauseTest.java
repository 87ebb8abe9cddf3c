/*
 * Checks that leaving the game for the main list, either with the right soft key or by the phone
 * pausing the MIDlet, keeps the same hero where he stood. The state changes come from the display
 * and from a game thread that the test starts itself, so the test polls currentState and then
 * stops the threads before it reads the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;
import org.junit.Test;

/** Leaving the game for the main list and coming back, by the soft key and by the phone's pause. */
public class PauseTest {

    /**
     * Polls every 20 ms, up to 100 times (about two seconds), because the change is made on
     * another thread. The assert then fails if the state never came.
     */
    static void waitForState(GameCanvas game, int state) throws InterruptedException {
        for (int i = 0; i < 100 && game.currentState != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, game.currentState);
    }

    @Test
    public void theGameIsLeftForTheMainListAndContinuedWhereItWas() throws Exception {
        GameCanvas game = GameRunner.start();
        GameSession hero = GameRunner.newGame(0);
        GameRunner.hold(GameRunner.LEFT, 5);
        int x = hero.pixelX;

        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.settle();
        assertEquals(8, game.currentState);
        assertEquals(game.getString(0), game.mainList.getString(0));
        game.commandAction(List.SELECT_COMMAND, game.mainList);
        waitForState(game, 2);
        GameRunner.stopThreads();
        assertSame(hero, game.player);
        assertEquals(x, hero.pixelX);

        GameRunner.midlet.pauseApp();
        // A running game thread is needed here so the pause is noticed and turned into the main
        // list, state 8.
        game.gameThread = new Thread(game);
        game.gameThread.start();
        waitForState(game, 8);
        GameRunner.settle();
        GameRunner.midlet.startApp();
        GameRunner.settle();
        game.commandAction(List.SELECT_COMMAND, game.mainList);
        waitForState(game, 2);
        GameRunner.stopThreads();
        assertEquals(x, hero.pixelX);

        // A pause taken on the main list is not spent on the next continue.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.settle();
        GameRunner.midlet.pauseApp();
        GameRunner.midlet.startApp();
        GameRunner.settle();
        game.commandAction(List.SELECT_COMMAND, game.mainList);
        waitForState(game, 2);
        Thread.sleep(300);
        assertEquals(2, game.currentState);
        GameRunner.stopThreads();
    }
}
