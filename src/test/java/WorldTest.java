/*
 * These tests cover walking, cell travel and the world map, using the game and hero prepared by
 * NewGameTest. Each one places the hero with GameRunner, feeds keys and frame ticks, and then
 * checks hero and game fields or pixels of a painted frame. enterCell builds a cell from the level
 * map, and its last argument chooses a dungeon. Pixel positions on the map screen are worked out
 * from the hero's cell and pixel coordinates, with each map square 8 pixels wide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Walking, travelling between the town, wild and dungeon cells built from the level map, and the world map. */
public class WorldTest extends NewGameTest {

    /**
     * Reads one pixel and masks off alpha, so results compare directly with 24-bit colours such as
     * 0xFF0000.
     */
    int screenPixel(Image screen, int x, int y) {
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void theHeroWalksWithTheKeysAndStopsAtABlockingTile() {
        GameRunner.standAt(1600, 1600);
        GameRunner.hold(GameRunner.RIGHT, 4);
        // Each tick with RIGHT held moves the hero by moveRate, and facing becomes 1.
        assertEquals(1600 + 4 * GameCanvas.moveRate, hero.pixelX);
        assertEquals(1, hero.facing);
        // A tree's lower tile, with the flags its tile layer gives it, blocks the way on.
        int col = hero.pixelX / 64 + 1;
        game.currentLayer = 1;
        // Rows are 32 pixels high here; the tile value is 4 combined with the flags getBlockFlags
        // returns for it, set on layer 1.
        game.tileMap.setCell(col, hero.pixelY / 32, 4 | game.getBlockFlags((byte) 4), 0);
        GameRunner.hold(GameRunner.RIGHT, 20);
        // After 20 more ticks the next step is blocked, and the hero stops more than wallThickness
        // short of the tile's left edge at col * 64.
        assertTrue(game.isBlocked(hero.pixelX + GameCanvas.moveRate, hero.pixelY));
        assertTrue(hero.pixelX + GameCanvas.wallThickness < col * 64);
        GameRunner.hold(GameRunner.UP, 3);
        // Being blocked to the right does not stop vertical moves; UP lowers pixelY by moveRate
        // per tick.
        assertEquals(1600 - 3 * GameCanvas.moveRate, hero.pixelY);
    }

    @Test
    public void leavingACellAsksFirstAndGoesOnlyOnYes() {
        // Starting near the cell's right edge, 40 ticks right reach it and open screen state 1
        // with string 645 as the question.
        GameRunner.standAt(3040, 1600);
        GameRunner.hold(GameRunner.RIGHT, 40);
        assertEquals(1, game.screenState);
        assertEquals(game.getString(645), game.message);
        // RIGHT moves to the other answer, and FIRE on it declines, so the hero stays in cell 8.
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, game.screenState);
        assertEquals(8, hero.cellX);

        GameRunner.hold(GameRunner.LEFT, 20);
        GameRunner.hold(GameRunner.RIGHT, 40);
        assertEquals(game.getString(645), game.message);
        // FIRE on the default answer accepts. The hero reaches cell 9, where screen 32 shows until
        // another FIRE; the town there puts the hero three tiles in, in mode 0.
        GameRunner.press(GameRunner.FIRE);
        assertEquals(9, hero.cellX);
        assertEquals(32, game.screenState);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, game.screenState);
        assertEquals(0, game.gameMode);
        assertEquals(3 * GameCanvas.tileWidth, hero.pixelX);
    }

    @Test
    public void aTownAWildAndADungeonAreBuiltFromTheLevelMapAndDrawn() {
        // The town at (9, 6): its ground is the area's zone from the level map, its houses block.
        game.enterCell((byte) 9, (byte) 6, false);
        assertEquals(0, game.gameMode);
        // levelLayout is indexed [row][column] with 4 entries per cell; cell (9, 6) gives [6 * 4 +
        // 2][9 * 4 + 2] = [26][38].
        int zone = game.levelLayout[6 * 4 + 2][9 * 4 + 2];
        assertEquals(zone, game.backgroundLayer.getCell(50, 50));
        int houses = 0;
        for (int col = 0; col < game.tileMap.getColumnCount(); col++) {
            for (int row = 0; row < game.tileMap.getRowCount(); row++) {
                int tile = game.tileMap.getCell(col, row);
                // The low six bits hold the tile, and 8 marks a house; each house must carry both
                // 0xC0 bits.
                if ((tile & 0x3F) == 8) {
                    houses++;
                    assertEquals(0xC0, tile & 0xC0);
                }
            }
        }
        assertTrue(houses > 0);
        assertTrue(GameRunner.litPixels(GameRunner.paint()) > 0);

        // The wild at (8, 6): twice-wide object tiles over the zone's ground; water (odd) blocks.
        game.enterCell((byte) 8, (byte) 6, false);
        assertEquals(2, game.gameMode);
        assertEquals(64, game.tileMap.getCellWidth());
        // Cell (8, 6) reads the same inner entry: [6 * 4 + 2][8 * 4 + 2] = [26][34].
        assertEquals(game.levelLayout[26][34], game.backgroundLayer.getCell(50, 50));
        game.enterCell((byte) 7, (byte) 4, false);
        // Cell (7, 4) has tile 3, an odd ground tile, at (90, 90), and it carries the 0x80 bit.
        assertEquals(3 | 0x80, game.backgroundLayer.getCell(90, 90) & 0xFF);

        // A dungeon: walled all round, with the hero at its spawn and a way to its exit.
        game.enterCell((byte) 7, (byte) 6, true);
        assertEquals(1, game.gameMode);
        // The dungeon's top row is tile 1 with both 0xC0 bits, a wall.
        assertEquals(1 | 0xC0, game.tileMap.getCell(50, 0) & 0xFF);
        assertEquals(0, game.tileMap.getCell(game.spawnCol, game.spawnRow));
        assertEquals(game.spawnCol, hero.pixelX / GameCanvas.tileWidth);
        assertFalse(game.isBlocked(hero.pixelX, hero.pixelY));
        // The exit lies below and to the right of the spawn.
        assertTrue(game.exitCellX > game.spawnCol && game.exitCellY > game.spawnRow);
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.litPixels(GameRunner.paint()) > 0);
    }

    @Test
    public void theHeroIsAnimatedWhileHeWalks() {
        GameRunner.standAt(1600, 1600);
        // With the camera centred, the hero's screen position is its pixel position minus the
        // camera offset.
        game.centerCamera();
        GameRunner.keyDown(GameRunner.DOWN);
        GameRunner.tick(1);
        // Samples 10 pixels above the hero after one tick and again after seven more; the two
        // colours must differ.
        int first = screenPixel(GameRunner.paint(), hero.pixelX - game.cameraX, hero.pixelY - game.cameraY - 10);
        GameRunner.tick(7);
        int second = screenPixel(GameRunner.paint(), hero.pixelX - game.cameraX, hero.pixelY - game.cameraY - 10);
        GameRunner.keyUp(GameRunner.DOWN);
        assertNotEquals(first, second);
    }

    @Test
    public void theMapScrollsAndMarksTheHeroAndTheQuest() {
        // '0' opens map screen 16 with cameraOffsetX at cellX * 4 * TILE_W, so cell 8 gives 32
        // TILE_W.
        GameRunner.press('0');
        assertEquals(16, game.screenState);
        assertEquals(hero.cellX * 4 * GameCanvas.TILE_W, game.cameraOffsetX);
        int before = game.cameraOffsetX;
        GameRunner.press(GameRunner.RIGHT);
        // Each RIGHT scrolls the map by one TILE_W.
        assertEquals(before + GameCanvas.TILE_W, game.cameraOffsetX);

        Image map = GameRunner.paint();
        // Repaints until frameCounter % 4 reaches 3, the frame the marker checks below rely on.
        while (game.frameCounter % 4 <= 2) {
            map = GameRunner.paint();
        }
        // The scroll puts the offset half a screen back and clamps it between 0 and a 48 by 40
        // TILE_W map less the screen plus two margins.
        int scrollX = Math.min(48 * GameCanvas.TILE_W - game.screenWidth + 2 * GameCanvas.OFFSET_X,
                Math.max(0, game.cameraOffsetX - game.screenWidth / 2));
        int scrollY = Math.min(40 * GameCanvas.TILE_W - game.screenHeight + 2 * GameCanvas.OFFSET_Y,
                Math.max(0, game.cameraOffsetY - game.screenHeight / 2));
        // Map square of the hero: four squares per cell plus pixelX / 32 / 25 within it, so x 1600
        // adds 2; each square is 8 pixels.
        int heroX = (hero.cellX * 4 + hero.pixelX / 32 / 25) * 8 - scrollX + GameCanvas.OFFSET_X;
        int heroY = (hero.cellY * 4 + hero.pixelY / 32 / 25) * 8 - scrollY + GameCanvas.OFFSET_Y;
        // The centre of the hero's square is black.
        assertEquals(0, screenPixel(map, heroX + 4, heroY + 4));
        // goalValues 0 to 3 give the quest's cell and pixel position, scaled the same way (/ 800
        // equals / 32 / 25); its square's centre must be red.
        int questX = (hero.goalValues[0] * 4 + hero.goalValues[2] / 800) * 8 - scrollX + GameCanvas.OFFSET_X;
        int questY = (hero.goalValues[1] * 4 + hero.goalValues[3] / 800) * 8 - scrollY + GameCanvas.OFFSET_Y;
        assertEquals(0xFF0000, screenPixel(map, questX + 4, questY + 4));
        // The left soft key closes the map.
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(0, game.screenState);
    }

    @Test
    public void aDungeonIsEnteredAtItsQuestsPlaceAndLeftAtItsStart() {
        GameRunner.enterDungeon();
        assertTrue(hero.hasTarget);
        assertEquals(1, game.gameMode);

        int spawnX = hero.pixelX;
        int spawnY = hero.pixelY;
        // Stepping off the spawn for one tick and then back onto it brings up the leave question
        // within two ticks.
        hero.pixelX = spawnX + 100;
        hero.pixelY = spawnY + 100;
        GameRunner.tick(1);
        hero.pixelX = spawnX;
        hero.pixelY = spawnY;
        GameRunner.tick(2);
        assertEquals(game.getString(645), game.message);
        GameRunner.press(GameRunner.FIRE);
        // The first FIRE accepts and the second closes the next screen. The hero is back in the
        // wild at the entrance cell, 33 pixels right of entranceX.
        GameRunner.press(GameRunner.FIRE);
        assertEquals(2, game.gameMode);
        assertEquals(game.entranceCellX, hero.cellX);
        assertEquals(game.entranceX + 33, hero.pixelX);
    }

    @Test
    public void theWaypointOfATownTakesTheHeroToAnotherVisitedTown() {
        // Entering both towns first records their town indices for the waypoint menu.
        GameRunner.enter(8, 7);
        int larkfield = game.currentTown;
        GameRunner.enter(9, 6);
        int brightwell = game.currentTown;
        GameRunner.standAt(game.waypointPos[brightwell][0], game.waypointPos[brightwell][1]);
        // FIRE on the waypoint opens screen 33 with the menu open and the current town
        // preselected; UP moves to the other town.
        GameRunner.press(GameRunner.FIRE);
        assertEquals(33, game.screenState);
        assertTrue(game.menuOpen);
        assertEquals(brightwell, game.menuChoice);
        GameRunner.press(GameRunner.UP);
        assertEquals(larkfield, game.menuChoice);
        GameRunner.press(GameRunner.FIRE);
        // Choosing the other town moves the hero to cell (8, 7) at that town's waypoint x.
        assertEquals(8, hero.cellX);
        assertEquals(7, hero.cellY);
        assertEquals(game.waypointPos[larkfield][0], hero.pixelX);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, game.screenState);
        // After a tick, FIRE on the waypoint reopens the menu; choosing the preselected current
        // town leaves the hero in cell 8.
        GameRunner.tick(1);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(33, game.screenState);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, game.screenState);
        assertEquals(8, hero.cellX);
    }
}
