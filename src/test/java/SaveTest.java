/*
 * Checks that a save brings back the hero's class, arts, cooling, items, gold, quest and cell,
 * both when loaded into the same canvas and when read by a second DataReader standing for a
 * restart. Before each test a new game is made with class 2, the third entry of the class popup.
 * The tests change the hero after saving so that the load has to put each value back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The hero and the world saved and loaded, before and after the class is chosen, and over a restart. */
public class SaveTest {

    GameCanvas game;
    GameSession hero;

    @Before
    public void newGame() throws Exception {
        game = GameRunner.start();
        hero = GameRunner.newGame(2);
    }

    @Test
    public void theHeroComesBackFromTheSaveWithNothingLost() {
        // Two level-ups take slot 3 from -1 to level 1, and firing it leaves it cooling. Both are
        // checked after the load.
        hero.slots[3].levelUp();
        hero.slots[3].levelUp();
        hero.selectedArt = hero.slots[3];
        hero.slots[3].fire();
        hero.inventory.addElement(game.spawnItem(4, 3, false));
        hero.slotSprites[1] = game.spawnItem(5, 3, false);
        hero.gold = 321;
        hero.experience = 50;
        hero.statValues[2] = 9;
        hero.level = 4;
        hero.progress = 1;
        hero.pixelX = 1234;
        GameRunner.enter(8, 5);
        // The hero enters cell 8,5 before saving so the saved cell is not the one the game started
        // in.
        game.saveGame(false);
        // Stats are computed fresh and kept as a snapshot, to compare with what the loaded hero's
        // stats come to.
        hero.computeStats(0);
        int[] stats = {hero.attack, hero.defense, hero.speed, hero.luck, hero.maxEnergy};
        Sprite ring = (Sprite) hero.inventory.elementAt(0);

        // Each value is changed after the save so that any field the load skipped would show up.
        hero.gold = 0;
        hero.slots[3].levelUp();
        hero.inventory.removeAllElements();
        hero.slotSprites[1] = null;
        hero.level = 0;
        game.loadGame();
        // FIRE leaves the screen the load ends on.
        GameRunner.press(GameRunner.FIRE);

        assertEquals(2, hero.heroClass);
        assertEquals(321, hero.gold);
        assertEquals(50, hero.experience);
        assertEquals(9, hero.statValues[2]);
        assertEquals(4, hero.level);
        assertEquals(1, hero.progress);
        assertEquals(game.getString(3035), hero.goalTexts[0]);
        assertEquals(8, hero.cellX);
        assertEquals(5, hero.cellY);
        assertEquals(1, hero.slots[3].level);
        assertTrue(hero.slots[3].cooling);
        assertSame(hero.slots[3], hero.selectedArt);
        Sprite loaded = (Sprite) hero.inventory.elementAt(0);
        assertEquals(ring.kind, loaded.kind);
        assertEquals(ring.price, loaded.price);
        assertArrayEquals(ring.attrTypes, loaded.attrTypes);
        assertArrayEquals(ring.attrValues, loaded.attrValues);
        // The loaded ring shares the icon object at itemIcons[8] rather than a copy of it.
        assertSame(game.itemIcons[8], loaded.icon);
        assertEquals(5, hero.slotSprites[1].kind);
        assertArrayEquals(stats, new int[] {hero.attack, hero.defense, hero.speed, hero.luck, hero.maxEnergy});
    }

    @Test
    public void aSaveFromBeforeTheClassChoiceAsksForTheClassAgain() {
        // initNewGame leaves the hero without a class. Loading then gives class -1 and sets
        // classChoicePending so the choice is asked again.
        game.resumable = false;
        game.initNewGame();
        game.loadGame();
        assertEquals(-1, game.player.heroClass);
        assertTrue(game.classChoicePending);
    }

    @Test
    public void aSavedGameContinuesAfterTheGameIsStartedAgain() throws Exception {
        hero.gold = 999;
        game.saveGame(false);
        DataReader restarted = new DataReader();
        restarted.startApp();
        GameCanvas canvas = StartTest.loaded(restarted);
        canvas.changeState(1);
        // On the second MIDlet's main list, the first entry is string 13. Selecting it loads the
        // save, and loadingDone is polled for about two seconds.
        assertEquals(canvas.getString(13), canvas.mainList.getString(0));
        canvas.commandAction(List.SELECT_COMMAND, canvas.mainList);
        for (int i = 0; i < 100 && !canvas.loadingDone; i++) {
            Thread.sleep(20);
        }
        canvas.stopThreads();
        assertEquals(999, canvas.player.gold);
        assertEquals(2, canvas.player.heroClass);
        // The emulator's current MIDlet is set back to the first one so later tests keep working
        // with GameRunner's canvas.
        MIDletBridge.setCurrentMIDlet(GameRunner.midlet);
    }
}
