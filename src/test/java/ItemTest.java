/*
 * Drives the bag, the equipment, the combat-art grid and the merchant through key presses alone,
 * on the fresh class-0 hero that NewGameTest sets up before each test. Every step goes through
 * GameRunner, so each press is a key down and a key up with a tick after each. After each step the
 * tests check the canvas's screen fields and the hero's inventory, slots, gold and stats. The
 * helper choose(n) stands for a player opening the popup on the entry under the cursor and picking
 * its n-th line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bag and the equipment, the combat-art grid, and trade. */
public class ItemTest extends NewGameTest {

    /** Opens the popup on the entry under the cursor and confirms its entry n. */
    void choose(int n) {
        // FIRE opens the popup first, and the assert makes sure it did, so the DOWN presses that
        // follow move the popup's choice and not the cursor on the screen below.
        GameRunner.press(GameRunner.FIRE);
        assertTrue(game.menuOpen);
        for (int i = 0; i < n; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
    }

    @Test
    public void anItemIsDescribedWornTakenOffAndDropped() {
        // The sword is put straight into the bag, with no pickup, so the bag holds only it and it
        // sits under the cursor.
        Sprite sword = game.spawnItem(1, 1, false);
        hero.inventory.addElement(sword);
        // The '*' key opens screen state 4, and closeMessages clears any hint that appears with
        // it.
        GameRunner.press('*');
        assertEquals(4, game.screenState);
        GameRunner.closeMessages();
        choose(0);
        assertEquals(sword.getInfo(false), game.message);
        // Entry 0 describes the item, and the description carries the label of string 1301
        // followed by a quarter of the price, in integer division: a price of 42 shows 10.
        assertTrue(game.message.indexOf(game.getString(1301) + " " + sword.price / 4) > 0);
        GameRunner.closeMessages();

        // The attack before wearing is kept to check both the rise on wearing and the return to it
        // once the sword is dropped.
        int attack = hero.attack;
        choose(1);
        assertSame(sword, hero.slotSprites[2]);
        assertEquals(0, hero.inventory.size());
        assertTrue(hero.attack > attack);

        // UP, RIGHT, DOWN moves to screen 3. LEFT then puts the cursor on entry 2, the slot the
        // sword was worn in.
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(3, game.screenId);
        GameRunner.press(GameRunner.LEFT);
        assertEquals(2, game.cursor);
        choose(1);
        assertNull(hero.slotSprites[2]);
        assertSame(sword, hero.inventory.elementAt(0));
        // An empty slot has nothing to take off.
        choose(1);
        // The second take-off on the empty slot must not add anything, so the bag still holds the
        // one sword.
        assertEquals(1, hero.inventory.size());

        // This walk leads back to screen 1 with the cursor on entry 0, where the sword now lies.
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.LEFT);
        assertEquals(1, game.screenId);
        assertEquals(0, game.cursor);
        // Entry 2 drops the sword into the world's objects, two proximity lengths below the hero.
        choose(2);
        assertEquals(0, hero.inventory.size());
        assertTrue(game.objectList.contains(sword));
        assertEquals(hero.pixelY + 2 * GameCanvas.proximity, sword.y);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(0, game.screenState);
        assertEquals(attack, hero.attack);

        // Where a wall stands in front of the hero, what he drops falls behind him.
        GameRunner.hold(GameRunner.RIGHT, 1);
        // The cell two proximity lengths ahead on x becomes a wall, using cells of 64 by 32
        // pixels: with pixelX 1750, pixelY 1600 and a proximity of 20, that is column 27, row 50.
        game.tileMap.setCell((hero.pixelX + 2 * GameCanvas.proximity) / 64, hero.pixelY / 32, 4 | 0xC0, 0);
        hero.inventory.addElement(sword);
        // dropItem is called directly rather than from the popup. The sword lands two proximity
        // lengths behind the hero on x.
        hero.dropItem(sword);
        assertEquals(hero.pixelX - 2 * GameCanvas.proximity, sword.x);
    }

    @Test
    public void potionsHealAndRunesTeachArts() {
        // The potion goes first and the rune second, and energy is set to 1 so the healing shows.
        hero.inventory.addElement(game.createHealingPotion(new Sprite(game)));
        Sprite rune = game.spawnItem(6, 1, false);
        hero.inventory.addElement(rune);
        hero.energy = 1;
        GameRunner.press('*');
        GameRunner.closeMessages();
        choose(1);
        assertEquals(hero.maxEnergy, hero.energy);
        assertEquals(-1, hero.slots[rune.subtype].level);
        // With the potion used up, the rune moves under the cursor, so the same entry 1 learns it.
        // That raises its art from level -1 to 0 and empties the bag.
        choose(1);
        assertEquals(0, hero.slots[rune.subtype].level);
        assertEquals(0, hero.inventory.size());
    }

    @Test
    public void anArtIsChosenOnTheArtGridOnceItIsLearned() {
        GameRunner.press('3');
        assertEquals(29, game.screenState);
        assertEquals(7, game.screenId);
        GameRunner.closeMessages();
        // With no art learned yet, FIRE on the grid opens no popup.
        GameRunner.press(GameRunner.FIRE);
        assertFalse(game.menuOpen);

        // Raising slot 1 by one level makes it learned, so RIGHT onto it and FIRE now give a
        // popup. Its entry 1 describes the art, and entry 0 selects it.
        hero.slots[1].levelUp();
        GameRunner.press(GameRunner.RIGHT);
        choose(1);
        assertTrue(game.message.startsWith(hero.slots[1].getTitle()));
        GameRunner.closeMessages();
        choose(0);
        assertSame(hero.slots[1], hero.selectedArt);
        GameRunner.press(GameRunner.LEFT_SOFT);
        // On the world screen, FIRE uses the selected art, which then starts cooling.
        GameRunner.press(GameRunner.FIRE);
        assertTrue(hero.slots[1].cooling);
    }

    @Test
    public void theMerchantSellsForGoldHeHasAndBuysTheHerosGoods() {
        // Every town cell is built in turn to check that the merchant's spot is never blocked in
        // any of them.
        for (int i = 0; i < game.townCells.length; i++) {
            game.enterCell(game.townCells[i][0], game.townCells[i][1], false);
            assertFalse(game.isBlocked(game.merchant.posX, game.merchant.posY));
        }
        GameRunner.enter(9, 6);
        // The hero stands 30 pixels left of the merchant. FIRE then opens the trade screen, state
        // 26, on screen 23, and a second FIRE goes on to screen 22.
        GameRunner.standAt(game.merchant.posX - 30, game.merchant.posY);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(26, game.screenState);
        assertEquals(23, game.screenId);
        GameRunner.closeMessages();
        GameRunner.press(GameRunner.FIRE);
        assertEquals(22, game.screenId);

        Sprite offer = (Sprite) game.merchant.wares.elementAt(0);
        offer.requiredLevel = 1;
        // The ware's level is pinned to 1 and gold is set one short of its buying price. The
        // purchase fails with string 804, and the ware stays with the merchant.
        hero.gold = offer.getPrice(true) - 1;
        choose(1);
        assertEquals(game.getString(804), game.message);
        assertTrue(game.merchant.wares.contains(offer));
        GameRunner.closeMessages();
        // With exactly the price in hand, the purchase leaves 0 gold and moves the ware to the end
        // of the bag.
        hero.gold = offer.getPrice(true);
        choose(1);
        assertEquals(0, hero.gold);
        assertSame(offer, hero.inventory.lastElement());
        assertFalse(game.merchant.wares.contains(offer));

        GameRunner.press(GameRunner.LEFT_SOFT);
        // From the trade menu, DOWN then FIRE opens screen 21. Selling there gives
        // getPrice(false), and since gold was 0 that becomes the whole purse.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(21, game.screenId);
        choose(1);
        assertEquals(offer.getPrice(false), hero.gold);
        assertFalse(hero.inventory.contains(offer));
        GameRunner.press(GameRunner.LEFT_SOFT);
        // Two soft-key presses step back out of the trade screens to the world screen, state 0.
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(0, game.screenState);
    }
}
