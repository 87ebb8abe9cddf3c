/*
 * Checks each goal type that goalValues[4] reports, along with the level, gold and reward each
 * quest gives and the quest log screen. Every test starts from NewGameTest's fresh hero. takeQuest
 * sets the quest level, loads its texts and enters its goal cell, and walkToGoal moves the hero
 * over the goal point, whose x and y are goalValues[2] and [3]. Reaching or finishing a goal is
 * then judged by the next level, the reward's place and the message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quests: each goal type, their rewards and the quest log. */
public class QuestTest extends NewGameTest {

    /** Starts quest q in its goal cell. */
    void takeQuest(int q) {
        hero.level = q;
        game.loadQuestText(q, false);
        hero.pixelX = 400;
        hero.pixelY = 400;
        GameRunner.enter(hero.goalValues[0], hero.goalValues[1]);
    }

    /** Walks the hero from beside the goal point onto it. */
    void walkToGoal() {
        // The hero starts 40 pixels left of the point, and ten ticks of RIGHT carry him across it.
        GameRunner.standAt(hero.goalValues[2] - 40, hero.goalValues[3]);
        GameRunner.hold(GameRunner.RIGHT, 10);
    }

    @Test
    public void theFirstQuestIsDoneAtItsPlaceAndPaysItsReward() {
        assertEquals(0, hero.level);
        // Quest 0 has goal type 4 and is done just by reaching the point. That sets level 1, pays
        // 100 gold and shows strings 3018 and 3021 joined by a caret.
        assertEquals(4, hero.goalValues[4]);
        GameRunner.enter(hero.goalValues[0], hero.goalValues[1]);
        walkToGoal();
        assertEquals(1, hero.level);
        assertEquals(100, hero.gold);
        assertEquals(game.getString(3018) + "^" + game.getString(3021), game.message);
        assertEquals(game.getString(3020), hero.goalTexts[0]);
    }

    @Test
    public void aGroupOfMonstersIsFoughtAtItsPlaceAndLeavesTheRewardThere() {
        takeQuest(1);
        assertEquals(3, hero.goalValues[4]);
        // The group has goalCount monsters, each in mode -1 until the hero arrives, when the first
        // switches to mode 0.
        assertEquals(hero.goalCount, hero.actors.length);
        for (int i = 0; i < hero.actors.length; i++) {
            assertEquals(-1, hero.actors[i].mode);
        }
        walkToGoal();
        assertEquals(0, hero.actors[0].mode);
        // A two-tall block stands where the reward will lie.
        int column = (hero.goalValues[2] - game.tileMap.getCellWidth() / 2) / game.tileMap.getCellWidth();
        int row = hero.goalValues[3] / game.tileMap.getCellHeight();
        game.tileMap.setCell(column, row, 4, 0);
        game.tileMap.setCell(column, row - 1, 1, 0);
        for (int i = 0; i < hero.actors.length; i++) {
            hero.actors[i].applyDamage(1000, false);
        }
        GameRunner.tick(1);
        // After one tick with the whole group dead, actors is null and level 2 is reached. The
        // reward, of kind 7, lies at savedPos[3], and both wall cells are cleared.
        assertNull(hero.actors);
        assertEquals(2, hero.level);
        Sprite reward = (Sprite) game.sprites.lastElement();
        assertEquals(7, reward.kind);
        assertEquals(hero.savedPos[3], reward.y);
        assertEquals(0, game.tileMap.getCell(column, row));
        assertEquals(0, game.tileMap.getCell(column, row - 1));
    }

    @Test
    public void theLastQuestEndsTheGameEvenWithoutAClosingText() {
        takeQuest(32);
        // With the last quest's closing text removed, reaching the goal still does not leave
        // gameEndPending, and it puts the hero back in the initial cell.
        hero.goalTexts[3] = null;
        walkToGoal();
        assertFalse(game.gameEndPending);
        assertEquals(game.initCellX, hero.cellX);
        assertEquals(game.initCellY, hero.cellY);
    }

    @Test
    public void aDungeonQuestIsDoneAtTheDungeonsFarEnd() {
        GameRunner.enterDungeon();
        assertEquals(1, game.gameMode);
        // The exit cell's coordinates times the tile size give the pixel point. One tick there
        // finishes the dungeon quest, and its reward, of kind 2, lies at the exit's y.
        hero.pixelX = game.exitCellX * GameCanvas.tileWidth;
        hero.pixelY = game.exitCellY * GameCanvas.tileHeight;
        GameRunner.tick(1);
        assertEquals(3, hero.level);
        Sprite reward = (Sprite) game.sprites.lastElement();
        assertEquals(2, reward.kind);
        assertEquals(game.exitCellY * GameCanvas.tileHeight, reward.y);
    }

    @Test
    public void areaQuestsCountTheMonstersDefeatedThere() {
        takeQuest(4);
        assertEquals(0, hero.goalValues[4]);
        walkToGoal();
        assertTrue(hero.atGoal);
        for (int i = 0; i < hero.goalCount; i++) {
            assertEquals(4, hero.level);
            // Type 0 counts kills only while atGoal. The level must stay 4 until the goalCount-th
            // monster dies, then become 5.
            ArmyState monster = game.spawnMonster(-1, 1, null, true);
            monster.applyDamage(1000, false);
            GameRunner.tick(1);
        }
        assertEquals(5, hero.level);
    }

    @Test
    public void aTravellerOrALostItemWaitsAtTheQuestsPlace() {
        takeQuest(5);
        // Type 2 puts an extra actor among the objects and type 1 puts a marker among the sprites.
        // Reaching the point finishes each of them.
        assertEquals(2, hero.goalValues[4]);
        assertNotNull(hero.extraActor);
        assertTrue(game.objectList.contains(hero.extraActor));
        walkToGoal();
        assertEquals(6, hero.level);

        takeQuest(7);
        assertEquals(1, hero.goalValues[4]);
        assertTrue(game.sprites.contains(hero.marker));
        walkToGoal();
        assertEquals(8, hero.level);
    }

    @Test
    public void theQuestLogShowsTheQuestAndTheStorySoFar() {
        // The '7' key opens the quest log, state 30. With no quest taken yet, FIRE opens no popup.
        // Once quest 3 is taken, the popup's first entry shows getEntryDetail(3).
        GameRunner.press('7');
        assertEquals(30, game.screenState);
        GameRunner.press(GameRunner.FIRE);
        assertTrue(!game.menuOpen);
        GameRunner.press(GameRunner.LEFT_SOFT);

        takeQuest(3);
        GameRunner.press('7');
        GameRunner.press(GameRunner.FIRE);
        assertTrue(game.menuOpen);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(game.getEntryDetail(3), game.message);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(0, game.screenState);
    }
}
