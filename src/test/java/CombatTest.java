/*
 * Fights monsters with the plain strike, the warrior's and the mage's combat arts and a breakable
 * dungeon crate, then checks hit points, monster mode, loot, cooldown and the hero's recovery
 * after a fall. The helpers build each scene in order: fight makes a hero in an emptied wild cell
 * facing right, monster places a monster beside him, and fire learns, selects and fires an art.
 * Random seeds are fixed with DataReader so that spawns and drops repeat from run to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The plain strike and the combat arts against monsters that fight back, loot, and the hero's fall. */
public class CombatTest {

    GameCanvas game;
    GameSession hero;

    @Before
    public void start() throws Exception {
        game = GameRunner.start();
    }

    /** A new hero of class turn in a wild cell with its monsters taken away, facing right. */
    void fight(int turn) throws Exception {
        hero = GameRunner.newGame(turn);
        // The seed is set after the new game so that the monsters spawned later by the tests get
        // the same rolls on each run.
        DataReader.setSeed(7);
        GameRunner.standAt(1600, 1600);
        // Each monster leaves the drawn objects first, and only then is the whole enemy list
        // cleared.
        for (int i = game.enemies.size() - 1; i >= 0; i--) {
            game.removeObject(game.enemies.elementAt(i));
        }
        game.enemies.removeAllElements();
        // One tick of holding right turns the hero to face right, which is where monster(20, 0)
        // places its target.
        GameRunner.hold(GameRunner.RIGHT, 1);
    }

    /** A monster of type 0 at this distance right of the hero, with its loot. */
    ArmyState monster(int dx, int dy) {
        ArmyState monster = game.spawnMonster(0, 1, null, true);
        monster.posX = hero.pixelX + dx;
        monster.posY = hero.pixelY + dy;
        // The monster must join both lists: projectiles and strikes search game.enemies, while
        // objectList holds what is drawn.
        game.enemies.addElement(monster);
        game.addObject(monster);
        return monster;
    }

    /** Learns the art in slot i, chooses it on the art grid, and fires it with the action key. */
    GameMidlet fire(int i) {
        GameMidlet art = hero.slots[i];
        // Learning the art first is required, since the selected art is what the action key fires.
        art.levelUp();
        hero.selectedArt = art;
        GameRunner.press(GameRunner.FIRE);
        return art;
    }

    @Test
    public void theMonstersOfAWildCellComeForTheHeroAndStrikeHim() throws Exception {
        hero = GameRunner.newGame(0);
        GameRunner.standAt(1600, 1600);
        comeForTheHero((ArmyState) game.enemies.elementAt(0));
    }

    @Test
    public void theMonstersOfADungeonStandOnFreeSpotsAwayFromTheHeroAndComeForHim() throws Exception {
        hero = GameRunner.newGame(0);
        GameRunner.enterDungeon();
        assertEquals(1, game.gameMode);
        for (int i = 0; i < game.enemies.size(); i++) {
            ArmyState monster = (ArmyState) game.enemies.elementAt(i);
            assertFalse(game.isBlocked(monster.posX, monster.posY));
            assertFalse(game.isNear(monster.posX, monster.posY, 0));
        }
        ArmyState monster = (ArmyState) game.enemies.elementAt(0);
        GameRunner.standAt(monster.posX, monster.posY);
        comeForTheHero(monster);
    }

    /** The only monster left comes up to the hero and strikes him. */
    void comeForTheHero(ArmyState monster) {
        assertTrue(monster.deadly);
        assertFalse(game.isBlocked(monster.posX, monster.posY));
        // Counting down to index 1 keeps element 0, the monster under test, and removes from the
        // end so the remaining indexes stay valid.
        for (int i = game.enemies.size() - 1; i > 0; i--) {
            game.removeObject(game.enemies.elementAt(i));
            game.enemies.removeElementAt(i);
        }
        monster.posX = hero.pixelX + 40;
        monster.posY = hero.pixelY;
        // Starting 40 pixels away, five ticks are expected to bring the monster closer along x.
        GameRunner.tick(5);
        assertTrue(monster.posX < hero.pixelX + 40);
        monster.posX = hero.pixelX + 10;
        int energy = hero.energy;
        GameRunner.tick(100);
        assertTrue(hero.energy < energy);
        // Once the monster is 10 pixels away it stays in place and strikes, so the hero's energy
        // drops.
        assertEquals(hero.pixelX + 10, monster.posX);
    }

    @Test
    public void thePlainStrikeDefeatsAMonsterThatDropsItsItemForTheHero() throws Exception {
        fight(0);
        ArmyState monster = monster(20, 0);
        Sprite loot = (Sprite) monster.items.elementAt(0);
        int experience = hero.experience;
        // Up to 40 presses are allowed; the loop stops as soon as the monster reaches mode 9, the
        // mode Sprite.update also skips.
        for (int i = 0; i < 40 && monster.mode != 9; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        assertEquals(9, monster.mode);
        assertFalse(game.enemies.contains(monster));
        assertTrue(hero.experience > experience);
        assertTrue(game.objectList.contains(loot));
        // Walking right over the dropped item moves it from the world into the inventory.
        GameRunner.hold(GameRunner.RIGHT, 4);
        assertTrue(hero.inventory.contains(loot));
        assertFalse(game.objectList.contains(loot));
    }

    @Test
    public void theWarriorsArtsStrikeSweepShakePushGuardAndBurn() throws Exception {
        fight(0);
        // Raising stat 6 needs computeStats to run again before the hero's derived values reflect
        // it.
        hero.statValues[6] = 100;
        hero.computeStats(0);
        ArmyState weak = monster(20, 0);
        // One hit point ensures that a single strike defeats this monster.
        weak.hp = 1;
        GameMidlet strike = fire(0);
        assertEquals(9, weak.mode);
        assertTrue(game.objectList.contains(weak.items.elementAt(0)));
        assertTrue(strike.cooling);
        ArmyState target = monster(20, 0);
        target.hp = target.maxHp = 1000;
        GameRunner.press(GameRunner.FIRE);
        // A second press during the cooldown must not restart it; with a recharge of 2 the
        // expected value is 2000 − 99 = 1901.
        assertEquals(strike.recharge * 1000 - 3 * 33, strike.cooldownLeft);
        int hp = target.hp;

        fire(1);
        GameRunner.tick(30);
        assertTrue(target.hp < hp);

        hp = target.hp;
        weak = monster(30, 0);
        weak.hp = 1;
        fire(2);
        GameRunner.tick(35);
        assertTrue(target.hp < hp);
        assertEquals(9, weak.mode);
        assertTrue(target.stunTime > 0);
        assertTrue(game.vibrateTime > 0);
        GameRunner.tick(10);
        assertTrue(game.vibrateTime <= 0);

        int x = target.posX;
        fire(3);
        GameRunner.tick(5);
        assertTrue(target.posX > x);

        int defense = hero.defense;
        fire(4);
        assertTrue(hero.defense > defense);

        hp = target.hp;
        // The push moved the target away, so it is put back within reach of the aura.
        target.posX = hero.pixelX + 20;
        fire(5);
        GameRunner.tick(35);
        assertTrue(target.hp < hp);
    }

    @Test
    public void theWarriorsSweepStrikesOnEachOfHisFourSides() throws Exception {
        fight(0);
        hero.statValues[6] = 100;
        hero.computeStats(0);
        // One monster on each side, 20 pixels away, each with hit points high enough to survive
        // the sweep.
        ArmyState[] sides = {monster(20, 0), monster(-20, 0), monster(0, 20), monster(0, -20)};
        for (int i = 0; i < sides.length; i++) {
            sides[i].hp = sides[i].maxHp = 1000;
        }
        fire(1);
        GameRunner.tick(60);
        for (int i = 0; i < sides.length; i++) {
            assertTrue(sides[i].hp < 1000);
        }
    }

    @Test
    public void theAuraStrikesEveryTickButItsBurnTakesAMonstersTwentiethOnceASecond() throws Exception {
        fight(0);
        ArmyState target = monster(20, 0);
        target.hp = target.maxHp = 1000;
        fire(5);
        int[] lost = new int[45];
        for (int i = 0; i < lost.length; i++) {
            int hp = target.hp;
            GameRunner.tick(1);
            lost[i] = hp - target.hp;
        }
        int burns = 0;
        for (int i = 0; i < lost.length; i++) {
            // A tick that holds a burn loses its usual loss plus 1 plus a twentieth of the maximum
            // hit points; if an ordinary tick costs 3, a burn tick costs 3 + 1 + 50 = 54.
            burns += lost[i] == lost[0] + 1 + 1000 / 20 ? 1 : 0;
        }
        assertEquals(1, burns);
    }

    @Test
    public void theMagesArtsShootFocusSlowRainAndHeal() throws Exception {
        fight(1);
        // Sixty pixels keeps the target out of a strike's reach, so only the bolt can hurt it.
        ArmyState target = monster(60, 0);
        target.hp = target.maxHp = 1000;
        fire(2);
        // The bolt takes entity slot 0, which Sprite.update clears along with its object entry
        // once it hits.
        Sprite bolt = game.entities[0];
        assertNotNull(bolt);
        assertTrue(game.objectList.contains(bolt));
        GameRunner.tick(10);
        assertTrue(target.hp < 1000);
        assertNull(game.entities[0]);
        assertFalse(game.objectList.contains(bolt));

        int precision = hero.totalStats[6];
        fire(1);
        assertTrue(hero.totalStats[6] > precision);

        fire(3);
        assertTrue(ArmyState.slowActive);

        int hp = target.hp;
        fire(4);
        GameRunner.tick(5);
        assertTrue(target.hp < hp);

        // Low energy leaves room for the healing arts to raise it without hitting the maximum.
        hero.energy = 10;
        fire(0);
        assertTrue(hero.energy > 10);
        GameRunner.tick(1);
        assertTrue(game.particleCount > 0);
        hero.energy = 10;
        fire(5);
        assertTrue(hero.energy > 10);
    }

    @Test
    public void theFallenHeroWakesAtHisLastSave() throws Exception {
        fight(0);
        game.saveGame(false);
        hero.pixelX += 100;
        hero.energy = 0;
        // Back from the main list, as after a pause.
        game.changeState(8);
        // The wait loops poll every 20 ms for up to two seconds while the canvas thread changes
        // state.
        GameRunner.settle();
        game.changeState(2);
        for (int i = 0; i < 100 && game.currentState == 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, game.currentState);
        assertTrue(game.loadPending);
        GameRunner.settle();
        game.changeState(2);
        for (int i = 0; i < 100 && game.loadPending; i++) {
            Thread.sleep(20);
        }
        GameRunner.stopThreads();
        assertEquals(hero.maxEnergy, hero.energy);
        // The save was made after fight's single step right, so the restored x is 1600 plus one
        // move.
        assertEquals(1600 + GameCanvas.moveRate, hero.pixelX);
        assertFalse(hero.moveLocked);
    }

    @Test
    public void aCrateStruckInTheDungeonBreaksAndMayHoldAnItem() throws Exception {
        fight(0);
        GameRunner.enterDungeon();
        game.enemies.removeAllElements();
        int items = hero.inventory.size();
        DataReader.setSeed(1);
        // Up to ten crates are tried with a fixed seed, because a crate may break without holding
        // an item.
        for (int n = 0; n < 10 && hero.inventory.size() == items; n++) {
            int col = hero.pixelX / 32 + 1;
            int row = (hero.pixelY - 1) / 32;
            // 13 | 0xC0 is tile 13 with both collision flags set; after the strike getCell reads
            // plain 14, with no flags.
            game.tileMap.setCell(col, row, 13 | 0xC0, 0);
            GameRunner.press(GameRunner.FIRE);
            assertEquals(14, game.tileMap.getCell(col, row));
            GameRunner.hold(GameRunner.RIGHT, 4);
        }
        assertTrue(hero.inventory.size() > items);
    }
}
