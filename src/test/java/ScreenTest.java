/*
 * Renders each listed pair of screenState and screenId with a two-entry popup onto an off-screen
 * image and requires at least one non-black pixel. Only the last pair also has a message up. The
 * canvas is put back on the world screen with no popup or message for the tests that follow.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Every game screen draws itself, with its popup and a message over it. */
public class ScreenTest {

    @Test
    public void everyScreenDrawsItselfAndItsPopupAndMessage() throws Exception {
        GameCanvas game = GameRunner.start();
        GameRunner.newGame(1);
        // Entering cell 9,6, where the merchant stands, and giving the hero a carried sword and a
        // worn one gives the trade and item screens something to draw.
        game.enterCell((byte) 9, (byte) 6, false);
        GameRunner.press(GameRunner.FIRE);
        game.player.inventory.addElement(game.spawnItem(1, 2, false));
        game.player.slotSprites[2] = game.spawnItem(1, 2, false);
        int[][] screens = {{0, 0}, {4, 1}, {4, 3}, {29, 7}, {16, 0}, {26, 23}, {26, 22}, {26, 21}, {27, 5},
            {27, 6}, {28, 0}, {28, 4}, {30, 9}, {32, 0}, {33, 0}, {1, 0}};
        for (int i = 0; i < screens.length; i++) {
            game.screenState = screens[i][0];
            game.screenId = (byte) screens[i][1];
            game.setMenu(new String[] {"a", "b"});
            game.message = i == screens.length - 1 ? "last" : "";
            game.layoutFlashMessage();
            Image before = Image.createImage(game.screenWidth, game.screenHeight);
            game.renderState(before.getGraphics());
            assertTrue("screen " + screens[i][0], GameRunner.litPixels(before) > 0);
        }
        game.menuOpen = false;
        game.message = "";
        game.screenState = 0;
    }
}
