import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A monster, a quest actor or a town's merchant (type 5). Positions are world pixels of the feet.
 * Modes: -1 waits for its quest, 0 acts, 9 is defeated, 10 hunts the hero.
 */
public class ArmyState {

    /** Set by the slowing combat art: while it lasts monsters move at slowPercent percent. */
    public static boolean slowActive;
    public static int slowPercent;
    /** Monsters that acted this tick. */
    public static int activeCount;

    /** How near the hero a monster strikes, and how far it sees him. */
    private static final int REACH = 20;
    private static final int SIGHT = 150;

    GameCanvas game;
    public byte type;
    public boolean deadly;
    public Animation animation;
    public int posX;
    public int posY;
    public int hp;
    public int maxHp;
    public int level;
    public int attack;
    public int defense;
    public int speed;
    public int luck;
    public int mode;
    public boolean placed;
    public boolean solid;
    public boolean active;
    public boolean elite;
    public boolean hasBonus;
    public boolean marked;
    public int stunTime;
    public Vector items;
    public int[] cell;
    public Vector rivals = new Vector();
    /** The merchant's stock. */
    public Vector wares;
    public int target = -1;
    private int status;
    private int statusTime;
    private int strikeTime;
    private int stepX;
    private int stepY;
    private int wanderTime;
    private int wanderX;
    private int wanderY;

    /** A monster of spawnMonster; deadly ones go for the hero. */
    public ArmyState(GameCanvas game, byte type, boolean deadly, Animation animation) {
        this.game = game;
        this.type = type;
        this.deadly = deadly;
        this.animation = animation;
    }

    /** A quest actor of kind 0 to 4 standing at (x, y). */
    public ArmyState(GameCanvas game, int kind, int x, int y) {
        // A kind outside 0 to 4 takes the hero's animation. Each actor gets its own copy, so its
        // frame and position are its own.
        this(game, (byte) kind, false, new Animation(kind >= 0 && kind < 5 ? game.animations[kind] : game.heroAnim));
        posX = x;
        posY = y;
        active = true;
    }

    /** The merchant of type 5, whose stock holds what one visit can offer. */
    public ArmyState(GameCanvas game, int type, Animation animation, int x, int y, Vector stock) {
        this(game, (byte) type, false, animation);
        posX = x;
        posY = y;
        // A null stock gives an empty stock with room for maxWares.
        wares = stock != null ? stock : new Vector(GameSession.maxWares);
    }

    /** Chooses this tick's step and strikes the hero when near. */
    public void update(long dt) {
        stepX = stepY = 0;
        // The step was zeroed first, so a defeated, waiting or inactive monster stays put when
        // advance runs.
        if (mode == 9 || mode == -1 || !active) {
            return;
        }
        activeCount++;
        animation.update(dt);
        if (statusTime > 0) {
            int before = statusTime;
            // Math.max makes the last second count too: 1200 falling to -100 crosses from second 1
            // to second 0.
            statusTime -= dt;
            // Status 5 eats a twentieth of the monster's life each second it lasts.
            if (status == 5 && before / 1000 != Math.max(statusTime, 0) / 1000) {
                // Example: a maxHp of 60 loses 4 each second.
                applyDamage(1 + maxHp / 20, false);
            }
        }
        // A stunned monster neither strikes nor moves, and its strike timer does not run down.
        if (stunTime > 0) {
            stunTime -= dt;
            return;
        }
        strikeTime -= dt;
        GameSession hero = game.player;
        int dx = hero.pixelX - posX;
        int dy = hero.pixelY - posY;
        if (Math.abs(dx) < REACH && Math.abs(dy) < REACH) {
            // The hero's evasion (stat 7) turns some strikes aside.
            if (strikeTime <= 0 && hero.energy > 0) {
                // One strike every 1.5 seconds at most.
                strikeTime = 1500;
                animation.setState(1);
                // Example: evasion 30 turns aside 30 of 120 rolls, one strike in four.
                if (DataReader.random(120) >= hero.totalStats[7]) {
                    // Energy can fall below 0; GameSession.update then treats the hero as fallen.
                    hero.energy -= game.computeDamage(attack, defense, speed, luck, hero.defense, hero.attack, hero.speed, hero.luck);
                }
            }
            return;
        }
        animation.setState(0);
        // Example: speed 25 gives 1 + 2 = 3 pixels a tick on each axis.
        int step = 1 + speed / 10;
        // && binds tighter than ||. Mode 10 chases at any distance; deadly or placed monsters
        // chase only while the hero is within SIGHT on both axes.
        if (mode == 10 || (deadly || placed) && Math.abs(dx) < SIGHT && Math.abs(dy) < SIGHT) {
            stepX = dx > 0 ? step : dx < 0 ? -step : 0;
            stepY = dy > 0 ? step : dy < 0 ? -step : 0;
        } else {
            wanderTime -= dt;
            if (wanderTime <= 0) {
                wanderTime = 1000 + DataReader.random(1000);
                // Each axis gets -step, 0 or step, chosen anew every 1 to 2 seconds.
                wanderX = (DataReader.random(3) - 1) * step;
                wanderY = (DataReader.random(3) - 1) * step;
            }
            stepX = wanderX;
            stepY = wanderY;
        }
        // Keeps out of the way of the rest of its group.
        for (int i = 0; i < rivals.size(); i++) {
            ArmyState other = (ArmyState) rivals.elementAt(i);
            // The test is against where this monster would stand after its step. Defeated group
            // members do not block.
            if (other.mode != 9 && Math.abs(other.posX - posX - stepX) < 12 && Math.abs(other.posY - posY - stepY) < 12) {
                stepX = stepY = 0;
            }
        }
        // Example: a slowPercent of 40 lets a monster move on about 40 ticks in 100.
        if (slowActive && DataReader.random(100) >= slowPercent) {
            stepX = stepY = 0;
        }
    }

    /** Takes the step that update chose, where the ground lets it. */
    public void advance() {
        moveBy(stepX, stepY);
        cell = game.computeTileOffsets(posX, posY, false, animation);
    }

    /** The merchant's tick: the action key beside him opens the trade screen. */
    public void update(long dt, long keys) {
        animation.update(dt);
        GameSession hero = game.player;
        // Only the merchant opens trade, and only while the hero is within 40 pixels on both axes.
        // This is the same key mask as the hero's action key.
        if (type == 5 && (game.pressedKeys & 0x100020L) != 0L && Math.abs(hero.pixelX - posX) < 40
                && Math.abs(hero.pixelY - posY) < 40) {
            hero.actionPressed = false;
            game.screenId = 23;
            game.cursor = 0;
            game.setViewMode(26);
        }
    }

    /** At no life left the monster is defeated: its items fall to the ground and the hero is credited. */
    public void applyDamage(int amount, boolean strike) {
        // A monster is defeated only once, so the hero is credited only once.
        if (mode == 9) {
            return;
        }
        hp -= amount;
        if (hp > 0) {
            return;
        }
        hp = 0;
        mode = 9;
        for (int i = 0; items != null && i < items.size(); i++) {
            Sprite item = (Sprite) items.elementAt(i);
            // Items are laid 10 pixels apart to the right, starting at the monster's feet.
            item.x = posX + 10 * i;
            item.y = posY;
            item.setActive(true);
        }
        GameSession hero = game.player;
        // Example: level 3 and maxHp 80 give 30 + 8 = 38 experience and score.
        hero.experience += 10 * level + maxHp / 10;
        hero.totalScore += 10 * level + maxHp / 10;
        // Actor kind -1 counts any defeated monster toward the goal.
        if (hero.atGoal && (hero.actorKind == -1 || hero.actorKind == type)) {
            hero.progress++;
        }
        // A quest actor stays until checkQuestGoal counts it; any other monster leaves at once.
        if (!placed) {
            game.enemies.removeElement(this);
            game.removeObject(this);
        }
    }

    public void applyStatus(int status, int time) {
        this.status = status;
        // A renewal keeps the status's place within its second, so a burn still takes its share
        // once a second, however often an art renews it.
        statusTime = statusTime > 0 ? time - 1000 + statusTime % 1000 : time;
    }

    public void moveBy(int dx, int dy) {
        // Each axis is tried on its own, so a monster slides along a wall instead of stopping.
        if (!game.isBlocked(posX + dx, posY)) {
            posX += dx;
        }
        if (!game.isBlocked(posX, posY + dy)) {
            posY += dy;
        }
    }

    public void setTarget(int target) {
        this.target = target;
    }

    /** Combat values from type and level, a quarter more for an elite; never below 0. */
    public void updateStats() {
        // Example: level 2, type 7 gives attack 4 + 6 + 4 = 14 and defense 2 + 4 + 2 = 8. An elite
        // gets 17 and 10.
        attack = 4 + 3 * level + 2 * (type % 5);
        defense = 2 + 2 * level + (type % 5);
        speed = 5 + level;
        luck = 2 + level;
        if (elite) {
            attack += attack / 4;
            defense += defense / 4;
        }
    }

    public void addItem(Sprite item) {
        if (items == null) {
            items = new Vector();
        }
        items.addElement(item);
    }

    public void addRival(ArmyState other) {
        // Never itself and never twice.
        if (other != this && rivals.indexOf(other) == -1) {
            rivals.addElement(other);
        }
    }

    public void draw(Graphics g) {
        // Defeated quest actors stay in the lists but are not drawn.
        if (mode != 9) {
            animation.setPosition(posX - game.cameraX, posY - game.cameraY);
            animation.paint(g);
        }
    }
}
