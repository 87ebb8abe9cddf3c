/*
 * Models one player skill, chosen by type 0 to 11, with its level-scaled numbers, cooldown,
 * running effect, per-pass drawing, menu text and saved state. applyLevelStats derives power,
 * recharge, durations and ranges from level. fire starts the skill and arms a cooldown of recharge
 * * 1000. update drains the cooldown by dt and ticks the running effect, ending most types through
 * tryCancel, while draw renders each type in one pass and advances the shared swing oscillator.
 * Most steps read and write the shared player and game, including player.computeStats and the
 * static ArmyState slow flags.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class GameMidlet {
    /**
     * Supplies enemies, camera, screen size, sine table, strings and sprite registration; only the
     * two-argument constructor sets it and player, and draw, fire and update dereference both.
     */
    public GameCanvas game = null;
    public GameSession player = null;
    /**
     * While false, update still drains the cooldown but skips every type-specific step.
     */
    public boolean active = false;
    public boolean cooling = false;
    /**
     * Starts at -1 and levelUp caps it at 200; titles show level + 1, and applyLevelStats scales
     * only above level 1, so levels -1, 0 and 1 all get the base numbers.
     */
    public int level = -1;
    /**
     * Cooldown length; fire sets cooldownLeft to recharge * 1000, and update subtracts dt from
     * that.
     */
    public int recharge;
    public int cooldownLeft = 0;
    /**
     * Remaining effect time for timed types, reduced by dt in update; draw also uses it as the arc
     * start angle for type 5 and as the sine phase for type 8.
     */
    public int timer = 0;
    /**
     * Holds four computed bonuses for type 7 and two for type 4, else null; gainedStats pairs each
     * index with the stat code set in the constructor.
     */
    public int[] statGains;
    public byte[] gainedStats;
    public int durationMs = 0;
    public int counter = 0;
    public int baseRadius = 0;
    public byte phase = -1;
    public byte savedFacing = 0;
    /**
     * Serves two types: type 1 keeps the capped beam length drawn and searched, and type 9 keeps
     * the remaining hit budget, seeded from count in fire and written by save.
     */
    public int laserRange = 0;
    public int range = 0;
    /**
     * Type 1 counts it up toward the 150 mark of each phase; type 2 counts it down from 1024.
     */
    public long elapsed = 0;
    public int power = 0;
    public int auxPower = 0;
    /**
     * A percentage added to reach for type 1 and applied to reach in type 3's description; for
     * type 2, applyLevelStats stores the full sprite width plus level growth here.
     */
    public int bonusPercent = 0;
    /**
     * Number of type-9 drops; fire and draw clamp it to 3..7 to fit the seven rows of
     * dropPositions.
     */
    public int count = 1;
    public byte type = 0;
    /**
     * Oscillator advanced by swingSpeed on each pass-0 draw and bounced between swingMin and
     * swingMax; types 3 and 10 set swingMax to 9999, so swing keeps growing and their rings are
     * drawn only while it is below 512.
     */
    public int swing = 0;
    public int swingSpeed = 0;
    public int swingMax = 0;
    public int swingMin = 0;
    public int effectX = 0;
    public int effectY = 0;
    public int effectTime = 0;
    /**
     * Start angles and per-update angle steps of the four arcs drawn by drawEffects while
     * effectTime is above 0.
     */
    public int[] effectAngles = { 0, 0, 0, 0 };
    public int[] effectSpeeds = { 0, 0, 0, 0 };
    /**
     * World coordinates of up to seven type-9 drops; column 0 is x and column 1 is y.
     */
    public int[][] dropPositions = new int[7][2];
    /**
     * Sizes of the drawn shapes in pixels, centred on the player's cellPos[4], cellPos[5].
     */
    public static int barWidth = 30;
    public static int ringWidth = 16;
    public static int ringHeight = 50;
    public static int outerWidth = 20;
    public static int outerHeight = 46;
    public static int innerWidth = 12;
    public static int innerHeight = 30;
    /**
     * Right shift applied to swing to get the width of type 10's ring.
     */
    public static int shift = 1;

    public GameMidlet() {
        init();
    }

    /**
     * game.player must be set before this runs. statGains must be allocated for types 4 and 7
     * before applyLevelStats writes into it.
     */
    public GameMidlet(byte type, GameCanvas game) {
        this.game = game;
        this.type = type;
        // Copies the reference once, so player stays the session that was current at construction.
        this.player = game.player;
        if (type == 7) {
            statGains = new int[4];
            gainedStats = new byte[4];
            gainedStats[0] = 13;
            gainedStats[1] = 6;
            gainedStats[2] = 9;
            gainedStats[3] = 7;
        } else if (type == 4) {
            statGains = new int[2];
            gainedStats = new byte[2];
            gainedStats[0] = 12;
            gainedStats[1] = 13;
        } else {
            statGains = null;
            gainedStats = null;
        }
        applyLevelStats();
    }

    public void init() {}

    /**
     * Returns 0 when nothing is pending, otherwise cooldown progress in percent: with recharge 4,
     * fire sets 4000, giving 100 - 4000/40 = 0, and at 1000 left it gives 100 - 25 = 75. It
     * therefore reads 0 both when ready and right after firing.
     */
    public int computeCooldownPercent() {
        if (cooldownLeft > 0) {
            return 100 - cooldownLeft / (recharge * 10);
        }
        return 0;
    }

    /**
     * Clears both the flag and the remaining time, so fire works again at once.
     */
    public void resetCooldown() {
        cooling = false;
        cooldownLeft = 0;
    }

    public void levelUp() {
        level++;
        if (level >= 200) {
            level = 200;
        }
        // Reruns the scaling so power, recharge and durations follow the new level immediately.
        applyLevelStats();
    }

    /**
     * Always returns true. Trigger 1 leaves types above 2 running; any other trigger, or types 0
     * to 2, clears active, recomputes player stats with computeStats(0) and clears the global
     * ArmyState slow flag, whatever this skill's type.
     */
    public boolean tryCancel(int trigger) {
        if (active) {
            if (trigger == 1 && type > 2) {
                return true;
            }
            active = false;
            player.computeStats(0);
            ArmyState.slowActive = false;
        }
        return true;
    }

    /**
     * Called with pass 0, 1 or 2, and each type draws in only one of them. Pass 0 also draws the
     * burst effect and advances swing, so swing moves once per pass-0 call.
     */
    public void draw(Graphics g, int pass) {
        if (pass == 0) {
            renderEffects(g);
            // Bounce example with swingSpeed 64 and swingMax 200: 0, 64, 128, 192, then 256 is
            // clamped to 200 and the speed becomes -64.
            swing += swingSpeed;
            if (swing > swingMax) {
                swingSpeed = -swingSpeed;
                swing = swingMax;
            } else if (swing < swingMin) {
                swingSpeed = -swingSpeed;
                swing = swingMin;
            }
        }
        switch (type) {
            case 0:
                if (pass == 0) {
                    // The ring appears only when not cooling, and blinks because it is drawn only
                    // on frames where swing is above 127.
                    if (getCooldownPercent() == 0) {
                        int w = barWidth;
                        g.setColor(65280);
                        if (swing > 127) {
                            g.fillArc(player.cellPos[4] - w / 2, player.cellPos[5] + 12, w - 1, 10, 0, 360);
                        }
                    } else {
                        // While cooling, swing is parked at 0 with a positive speed, so the blink
                        // restarts from the same point once ready.
                        swingSpeed = Math.abs(swingSpeed);
                        swing = 0;
                    }
                }
                break;
            case 1:
                if (active && pass == 2) {
                    int r = laserRange;
                    g.setColor(65280);
                    switch (phase) {
                        case 0:
                            // The sweep grows in 9-degree steps: elapsed 75 gives 750 / 150 = 5,
                            // times 9 = 45 degrees, and 150 reaches 90. Each later phase starts
                            // its extent a further 90 degrees on, one quarter per direction struck
                            // in update.
                            g.fillArc(player.cellPos[4] - r / 2, player.cellPos[5] - 12, r - 1, r / 3, 90, (int)(elapsed * 10L) / 150 * 9);
                            break;
                        case 1:
                            g.fillArc(player.cellPos[4] - r / 2, player.cellPos[5] - 12, r - 1, r / 3, 90, 90 + (int)(elapsed * 10L) / 150 * 9);
                            break;
                        case 2:
                            g.fillArc(player.cellPos[4] - r / 2, player.cellPos[5] - 12, r - 1, r / 3, 90, 180 + (int)(elapsed * 10L) / 150 * 9);
                            break;
                        case 3:
                            g.fillArc(player.cellPos[4] - r / 2, player.cellPos[5] - 12, r - 1, r / 3, 90, 270 + (int)(elapsed * 10L) / 150 * 9);
                            break;
                    }
                } else {
                    // Outside pass 2, or while inactive, swing is held at 0 with a positive speed.
                    swingSpeed = Math.abs(swingSpeed);
                    swing = 0;
                }
                break;
            case 3:
                if (active && pass == 0 && swing < 512) {
                    // The radius grows at half the rate of swing and stops at range: range 40 with
                    // swing 192 gives min(40, 96) = 40.
                    int r = Math.min(range, swing >> 1);
                    g.setColor(65416);
                    g.fillArc(player.cellPos[4] - r, player.cellPos[5] + 12 - (2 * r) / 3, 2 * r, r, 0, 360);
                }
                break;
            case 4:
                if (pass == 1) {
                    g.setColor(11184895);
                    g.fillArc(player.cellPos[4] - ringWidth / 2, player.cellPos[5] - ringHeight / 2, ringWidth, ringHeight, 0, 360);
                }
                break;
            case 5:
                if (pass == 1 && timer > 0) {
                    int d = 0;
                    g.setColor(16776960);
                    if (swing > 127) {
                        for (int i = 0; i < 6; i++) {
                            // Diameter is re-rolled for each of the six arcs every frame from
                            // range / 2 plus a random part of range / 2; the start angle turns
                            // with the remaining timer.
                            d = (range >> 1) + DataReader.random(range >> 1);
                            g.fillArc(player.cellPos[4] - (d >> 1), player.cellPos[5] - (d >> 1), d, d, (timer / 10) % 360, 2 + DataReader.random(5));
                        }
                    }
                }
                break;
            case 7:
                if (pass == 1) {
                    g.setColor(8947848);
                    g.fillArc(player.cellPos[4] - outerWidth / 2, player.cellPos[5] - outerHeight / 2, outerWidth, outerHeight, 0, 360);
                    g.setColor(13421772);
                    g.fillArc(player.cellPos[4] - innerWidth / 2, player.cellPos[5] - innerHeight / 2, innerWidth, innerHeight, 0, 360);
                }
                break;
            case 8:
                if (active && pass == 0) {
                    // swing / 2 is added into the two lowest bytes of the base colour; with
                    // swingMax 255 each addend is at most 127.
                    g.setColor(16711680 + ((swing / 2) << 8) + (swing / 2));
                    int start = DataReader.random(8);
                    for (int i = 0; i < 8; i++) {
                        // Eight points on a circle of radius range: the table index moves with
                        // timer / 4 and the points are 32 apart in a 256-entry table; y adds 64, a
                        // quarter of the table, so x and y are a quarter period apart. Each
                        // product is shifted right by 7.
                        int x = player.cellPos[4] + (game.sineTable[((timer >> 2) + 0 + (i * 32)) & 255] * range >> 7) - 7;
                        int y = player.cellPos[5] + (game.sineTable[((timer >> 2) + 64 + (i * 32)) & 255] * range >> 7) + 4;
                        g.fillArc(x, y, 10, 5, 0, 360);
                        if (i == start) {
                            // One randomly chosen point per frame spawns effect 7, converted back
                            // to world coordinates by adding the camera offset.
                            game.spawnEffect(x + game.cameraX, y + game.cameraY, 7);
                        }
                    }
                }
                break;
            case 9:
                if (pass == 1) {
                    int size = 0;
                    if (active) {
                        int drops = count < 3 ? 3 : (count > 7 ? 7 : count);
                        for (int i = 0; i < drops; i++) {
                            // Each frame a drop moves 1 right and 5 down in world coordinates;
                            // once it passes the right edge of the view or comes within 50 of the
                            // bottom, it respawns at the top with a random x.
                            dropPositions[i][0]++;
                            dropPositions[i][1] += 5;
                            if (dropPositions[i][0] > game.cameraX + game.screenWidth || dropPositions[i][1] > game.cameraY + game.screenHeight - 50) {
                                dropPositions[i][0] = game.cameraX + DataReader.random(game.screenWidth);
                                dropPositions[i][1] = game.cameraY;
                            } else if (DataReader.random(100) > 95 && dropPositions[i][1] > game.cameraY) {
                                size = 4 + i;
                                game.vibrateTime = 200L;
                                g.setColor(16777096);
                                g.fillArc(dropPositions[i][0] - size / 2 + 3 - game.cameraX, dropPositions[i][1] - size / 2 + 5 - game.cameraY, size * 2, size, 0, 360);
                                dropPositions[i][0] = game.cameraX + DataReader.random(game.screenWidth);
                                dropPositions[i][1] = game.cameraY;
                            } else if (dropPositions[i][0] > game.cameraX && dropPositions[i][1] > game.cameraY) {
                                // A visible drop that does not splash draws a dot in colour 0 and
                                // spawns effect 8 at its world position; size 4 + i makes later
                                // drops larger.
                                size = 4 + i;
                                game.spawnEffect(dropPositions[i][0], dropPositions[i][1], 8);
                                g.setColor(0);
                                g.fillArc(dropPositions[i][0] - size / 2 + 3 - game.cameraX, dropPositions[i][1] - size / 2 + 5 - game.cameraY, size, size, 0, 360);
                            }
                        }
                    }
                }
                break;
            case 10:
                if (pass == 0 && active && swing < 512) {
                    // With shift 1 the width is swing / 2 and the height half of that; since swing
                    // stays below 512 here, the width stays below 256.
                    int r = swing >> shift;
                    g.setColor(7829503);
                    g.fillArc(player.cellPos[4] - (r >> 1), player.cellPos[5] + 12 - r / 3, r, r >> 1, 0, 360);
                }
                break;
        }
    }

    /**
     * Writes active, cooldownLeft and level, then timer for types 3, 4, 5, 7 and 8, or laserRange
     * then timer for type 9. load reads this same sequence, so the two must change together.
     */
    public void save(DataOutputStream os) throws IOException {
        os.writeBoolean(active);
        os.writeInt(cooldownLeft);
        os.writeInt(level);
        switch (type) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                os.writeInt(timer);
                break;
            case 9:
                os.writeInt(laserRange);
                os.writeInt(timer);
                break;
        }
    }

    /**
     * type must already be set, because it decides which extra fields are read.
     */
    public void load(DataInputStream is) throws IOException {
        active = is.readBoolean();
        cooldownLeft = is.readInt();
        level = is.readInt();
        // Stats are rebuilt from the restored level before the type-specific fields; for types 4
        // and 7 this calls player.computeStats, so player must be ready.
        applyLevelStats();
        switch (type) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                timer = is.readInt();
                break;
            case 9:
                laserRange = is.readInt();
                timer = is.readInt();
                break;
        }
        // cooling is not stored; it is derived from whether any cooldown time remains.
        cooling = false;
        if (cooldownLeft > 0) {
            cooling = true;
        }
    }

    /**
     * Does nothing while cooling. Otherwise it resets swing, marks the skill active and prepares
     * each type, then recomputes player stats with part 0 and arms the cooldown; type 0 at base
     * level has recharge 4, so cooldownLeft becomes 4000.
     */
    public void fire() {
        if (cooling) {
            return;
        }
        swing = 0;
        active = true;
        switch (type) {
            case 1:
                // Keeps the current facing so update can restore it after turning the player
                // through four directions.
                savedFacing = player.facing;
                phase = -1;
                break;
            case 2:
                // The wind-up counts down from here, and the blast lands when it drops below 0.
                elapsed = 1024;
                break;
            case 3:
                timer = durationMs;
                break;
            case 4:
                // Recomputes the gains so they follow the player's totalStats at the moment of
                // casting.
                applyLevelStats();
                timer = durationMs;
                break;
            case 5:
                timer = durationMs;
                counter = 0;
                break;
            case 6:
                // Type 6 acts at once: it spawns a projectile and is not left active, so the later
                // tryCancel(0) finds active already false.
                active = false;
                int sx = player.pixelX;
                // The projectile starts 6 px above the player's pixel position.
                int sy = player.pixelY - 6;
                switch (player.facing) {
                    // The spawn point moves 4 px in the facing direction: 0 lowers x, 1
                    // raises x, 2 lowers y, 3 raises y.
                    case 0: sx -= 4; break;
                    case 1: sx += 4; break;
                    case 2: sy -= 4; break;
                    case 3: sy += 4; break;
                }
                Sprite projectile = new Sprite(game, sx, sy, 15, player.facing, 8, 0, power, 0, auxPower, player, (byte)6);
                // The projectile is registered as a sprite, whose returned id is stored on it, and
                // as a game object.
                projectile.spriteId = game.addSprite(projectile);
                game.addObject(projectile);
                tryCancel(0);
                break;
            case 7:
                // Part 1 is computed while inactive and part 2 while active.
                timer = durationMs;
                active = false;
                player.computeStats(1);
                active = true;
                player.computeStats(2);
                break;
            case 8:
                timer = durationMs;
                // Turns on the global enemy slow at 50; tryCancel clears slowActive when the
                // effect ends.
                ArmyState.slowActive = true;
                ArmyState.slowPercent = 50;
                break;
            case 9:
                timer = durationMs;
                // Drops start at a random x across the view and a random height above its top, so
                // they enter at staggered times.
                int drops = count < 3 ? 3 : (count > 7 ? 7 : count);
                for (int i = 0; i < drops; i++) {
                    dropPositions[i][0] = game.cameraX + DataReader.random(game.screenWidth);
                    dropPositions[i][1] = game.cameraY - DataReader.random(game.screenHeight);
                }
                // The hit budget for update, one unit per enemy processed.
                laserRange = count;
                break;
            case 10:
                // Type 10 has no break, so after preparing its four-arc burst (effectTime 256,
                // angles 0, 90, 180 and 270) it also runs the type 11 steps.
                player.clearActors();
                effectTime = 256;
                effectX = player.cellPos[4];
                effectY = player.cellPos[5];
                for (int i = 0; i < 4; i++) {
                    effectAngles[i] = 90 * i;
                    effectSpeeds[i] = -3 + DataReader.random(6);
                }
            case 11:
                // With timer at 0, the first active update ends types 10 and 11. Energy is capped:
                // energy 90, power 44 and maxEnergy 100 give 100.
                timer = 0;
                player.energy = Math.min(player.energy + power, player.maxEnergy);
                break;
        }
        player.computeStats(0);
        cooling = true;
        cooldownLeft = recharge * 1000;
    }

    /**
     * Advances the burst effect and the cooldown whether or not the skill is active, then, only
     * while active, the type's effect.
     */
    public void update(long dt) {
        ArmyState target = null;
        if (effectTime > 0) {
            // Angles turn by a fixed step per call, not scaled by dt, so their speed depends on
            // the update rate.
            effectTime = (int)(effectTime - dt);
            for (int i = 0; i < 4; i++) {
                effectAngles[i] += effectSpeeds[i];
            }
        }
        if (cooling) {
            cooldownLeft = (int)(cooldownLeft - dt);
            if (cooldownLeft <= 0) {
                cooling = false;
            }
        }
        if (!active) {
            return;
        }
        switch (type) {
            case 0:
                // Type 0 is a single strike: one chance roll, damage scaled by power percent, then
                // cancel. A computed 50 with power 99 gives 50 * 99 / 100 = 49.
                target = game.findNearestInDirection(player.facing, player.reach);
                player.mode = 2;
                player.strikeTicks = 0;
                if (target != null && game.rollChance()) {
                    target.applyDamage(game.computeDamage(player.attack, player.defense, player.speed, player.luck, target.defense, target.attack, target.speed, target.luck) * power / 100, true);
                }
                tryCancel(0);
                break;
            case 1:
                // fire sets phase to -1, so the advances strike at phases 0..3, one direction each.
                // On the update after phase passes 3, the facing saved in fire is restored.
                active = phase <= 3;
                if (!active) {
                    player.facing = savedFacing;
                    return;
                }
                elapsed += dt;
                // A phase advances only after more than 150 and while player.mode is not 2; each
                // hit sets mode 2, so the next phase waits until mode leaves 2.
                if (elapsed > 150 && player.mode != 2) {
                    elapsed = 0;
                    phase++;
                    // Reach is extended by bonusPercent and capped at the screen width: reach 40
                    // with bonus 80 gives 40 + 32 = 72.
                    laserRange = Math.min(player.reach + (player.reach * bonusPercent / 100), game.screenWidth);
                    switch (phase) {
                        case 0:
                            player.facing = 2;
                            target = game.findNearestInDirection((byte)2, laserRange);
                            break;
                        case 1:
                            player.facing = 0;
                            target = game.findNearestInDirection((byte)0, laserRange);
                            break;
                        case 2:
                            player.facing = 3;
                            target = game.findNearestInDirection((byte)3, laserRange);
                            break;
                        case 3:
                            player.facing = 1;
                            target = game.findNearestInDirection((byte)1, laserRange);
                            break;
                    }
                    if (target != null && game.rollChance()) {
                        int damage = game.computeDamage(player.attack, player.defense, player.speed, player.luck, target.defense, target.attack, target.speed, target.luck);
                        player.mode = 2;
                        // power is added as a percentage of the hit and is -9 at base level: 50 +
                        // (-450 / 100) = 50 - 4 = 46.
                        target.applyDamage(damage + damage * power / 100, false);
                        player.strikeTicks = 0;
                    }
                }
                break;
            case 2:
                elapsed -= dt;
                if (elapsed < 0) {
                    player.offsetX = 0;
                    game.vibrateTime = 300;
                    Enumeration enemies = game.enemies.elements();
                    while (enemies.hasMoreElements()) {
                        ArmyState enemy = (ArmyState)enemies.nextElement();
                        int dx = player.pixelX - enemy.posX;
                        int dy = player.pixelY - enemy.posY;
                        // The area is a 60 px square, not a circle; damage comes from power alone
                        // against the enemy's defense, and each hit enemy is stunned for 5000.
                        if (Math.abs(dx) < 60 && Math.abs(dy) < 60) {
                            enemy.applyDamage(game.computeDamage(power, 0, 0, 0, enemy.defense, 0, 0, 0), false);
                            enemy.stunTime = 5000;
                        }
                    }
                    tryCancel(0);
                } else {
                    player.mode = 2;
                    player.strikeTicks = 0;
                    // During the wind-up the player is shaken sideways by a sine value indexed by
                    // elapsed / 8 and scaled by bobScale, shifted right by 7.
                    player.offsetX = -(game.sineTable[(((int)elapsed) >> 3) & 255] * player.bobScale >> 7);
                }
                break;
            case 3:
                timer -= (int) dt;
                if (timer <= 0) {
                    tryCancel(0);
                } else {
                    Enumeration enemies = game.enemies.elements();
                    while (enemies.hasMoreElements()) {
                        ArmyState enemy = (ArmyState)enemies.nextElement();
                        int dx = player.pixelX - enemy.posX;
                        int dy = player.pixelY - enemy.posY;
                        if (Math.abs(dx) > 60 || Math.abs(dy) > 60) {
                            continue;
                        }
                        // Each axis gets a step of 10 when the gap is over 10, 5 when it is 1 to
                        // 10, and 0 when aligned. moveBy receives the negated value, which points
                        // from the player toward the enemy: dx 25 becomes 10, so moveBy(-10, ...).
                        if (dx > 10) {
                            dx = 10;
                        } else if (dx < -10) {
                            dx = -10;
                        } else if (dx > 0) {
                            dx = 5;
                        } else if (dx < 0) {
                            dx = -5;
                        }
                        if (dy > 10) {
                            dy = 10;
                        } else if (dy < -10) {
                            dy = -10;
                        } else if (dy > 0) {
                            dy = 5;
                        } else if (dy < 0) {
                            dy = -5;
                        }
                        enemy.moveBy(-dx, -dy);
                    }
                }
                break;
            case 4:
                timer -= (int) dt;
                if (timer <= 0) {
                    tryCancel(0);
                }
                break;
            case 5:
                timer -= (int) dt;
                if (timer <= 0) {
                    tryCancel(0);
                } else {
                    Enumeration enemies = game.enemies.elements();
                    while (enemies.hasMoreElements()) {
                        ArmyState enemy = (ArmyState)enemies.nextElement();
                        // Type 5 uses a 40 px square. Enemies of type 7 are skipped after the
                        // damage is evaluated, so they get neither damage nor status.
                        if (Math.abs(player.pixelX - enemy.posX) > 40 || Math.abs(player.pixelY - enemy.posY) > 40) {
                            continue;
                        }
                        int damage = game.computeDamage(power, 0, 0, 0, enemy.defense, 0, 0, 0);
                        if (enemy.type == 7) {
                            continue;
                        }
                        enemy.applyDamage(damage, false);
                        enemy.applyStatus(5, 5000);
                    }
                }
                break;
            case 7:
                timer -= (int) dt;
                if (timer <= 0) {
                    tryCancel(0);
                }
                break;
            case 8:
                timer -= (int) dt;
                if (timer <= 0) {
                    tryCancel(0);
                }
                break;
            case 9:
                timer -= (int) dt;
                if (timer <= 0) {
                    tryCancel(0);
                } else {
                    Enumeration enemies = game.enemies.elements();
                    // The budget also drops for enemies of type 7, which take no damage. Once
                    // it reaches 0, the rest of the timer does nothing.
                    while (enemies.hasMoreElements() && laserRange > 0) {
                        ArmyState enemy = (ArmyState)enemies.nextElement();
                        // Enemies are taken in game.enemies order until the budget is spent, so
                        // with count 3 the first three listed enemies are processed on the first
                        // active update.
                        int damage = game.computeDamage(power, 0, auxPower, 0, enemy.defense, 0, enemy.luck, 0);
                        if (enemy.type != 7) {
                            enemy.applyDamage(damage, false);
                            enemy.applyStatus(5, 5000);
                        }
                        laserRange--;
                    }
                }
                break;
            case 10:
                timer -= (int) dt;
                if (timer <= 0) {
                    tryCancel(0);
                }
                break;
            case 11:
                // Effect 11 is spawned at the player's pixel position on every active update.
                game.spawnEffect(player.pixelX, player.pixelY, 11);
                timer -= (int) dt;
                if (timer <= 0) {
                    tryCancel(0);
                }
                break;
        }
    }

    /**
     * Returns null for a type outside 0..11, while getTitle and buildDescription return "!?!"
     * instead.
     */
    public String typeName() {
        switch (type) {
            case 0: return game.getString(707);
            case 1: return game.getString(708);
            case 2: return game.getString(709);
            case 3: return game.getString(710);
            case 4: return game.getString(711);
            case 5: return game.getString(712);
            case 6: return game.getString(719);
            case 7: return game.getString(720);
            case 8: return game.getString(721);
            case 9: return game.getString(722);
            case 10: return game.getString(723);
            case 11: return game.getString(724);
        }
        return null;
    }

    /**
     * The label is followed by level + 1 in parentheses, so a new skill at level -1 shows (0).
     */
    public String getTitle() {
        switch (type) {
            case 0: return game.getString(701) + " (" + (level + 1) + ")";
            case 1: return game.getString(702) + " (" + (level + 1) + ")";
            case 2: return game.getString(703) + " (" + (level + 1) + ")";
            case 3: return game.getString(704) + " (" + (level + 1) + ")";
            case 4: return game.getString(705) + " (" + (level + 1) + ")";
            case 5: return game.getString(706) + " (" + (level + 1) + ")";
            case 6: return game.getString(713) + " (" + (level + 1) + ")";
            case 7: return game.getString(714) + " (" + (level + 1) + ")";
            case 8: return game.getString(715) + " (" + (level + 1) + ")";
            case 9: return game.getString(716) + " (" + (level + 1) + ")";
            case 10: return game.getString(717) + " (" + (level + 1) + ")";
            case 11: return game.getString(718) + " (" + (level + 1) + ")";
        }
        return "!?!";
    }

    /**
     * Lines are separated by '^', and "^^" leaves a blank line after the title; each value follows
     * a label fetched by string id.
     */
    public String buildDescription() {
        int damage = 0;
        int rangeHundredths = 0;
        switch (type) {
            case 0: {
                // Damage is computed against all-zero defender stats and scaled by power percent,
                // like the type 0 strike in update.
                damage = game.computeDamage(player.attack, player.defense, player.speed, player.luck, 0, 0, 0, 0) * power / 100;
                return game.getString(701) + " (" + (level + 1) + ")^^" + game.getString(651) + ": " + damage + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 1: {
                int base = game.computeDamage(player.attack, player.defense, player.speed, player.luck, 0, 0, 0, 0);
                // The range is in hundredths, so 150 prints as 1.50.
                rangeHundredths = Math.min(player.reach + player.reach * bonusPercent / 100, game.screenWidth) * 100 / (game.player.playerSprite.getWidth() >> 1);
                return game.getString(702) + " (" + (level + 1) + ")^^" + game.getString(651) + ": " + (base + base * power / 100) + "^" + game.getString(656) + ": " + (rangeHundredths / 100) + "." + (rangeHundredths % 100 < 10 ? "0" : "") + (rangeHundredths % 100) + '^' + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 2: {
                return game.getString(703) + " (" + (level + 1) + ")^^" + game.getString(651) + ": " + power + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 3: {
                // Type 3 applies bonusPercent to reach without adding reach itself, relative to
                // half the sprite width: reach 40, bonus 160 and half width 16 give 64 * 100 / 16
                // = 400, printed as "4.00"; 105 would print as "1.05".
                rangeHundredths = Math.min(player.reach * bonusPercent / 100, game.screenWidth) * 100 / (player.playerSprite.getWidth() >> 1);
                return game.getString(704) + " (" + (level + 1) + ")^^" + game.getString(656) + ": " + (rangeHundredths / 100) + "." + (rangeHundredths % 100 < 10 ? "0" : "") + (rangeHundredths % 100) + '^' + game.getString(655) + ": " + (durationMs / 1000) + " " + game.getString(732) + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 4: {
                rangeHundredths = game.player.reach * 100 / (game.player.playerSprite.getWidth() >> 1);
                return game.getString(705) + " (" + (level + 1) + ")^^" + game.getString(656) + ": " + (rangeHundredths / 100) + "." + (rangeHundredths % 100 < 10 ? "0" : "") + (rangeHundredths % 100) + '^' + game.getString(655) + ": " + (durationMs / 1000) + " " + game.getString(732) + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 5: {
                rangeHundredths = player.reach * 100 / (player.playerSprite.getWidth() >> 1);
                return game.getString(706) + " (" + (level + 1) + ")^^" + game.getString(651) + ": " + power + " " + game.getString(731) + "^" + game.getString(656) + ": " + (rangeHundredths / 100) + "." + (rangeHundredths % 100 < 10 ? "0" : "") + (rangeHundredths % 100) + '^' + game.getString(655) + ": " + (durationMs / 1000) + " " + game.getString(732) + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 6: {
                return game.getString(713) + " (" + (level + 1) + ")^^" + game.getString(741) + ": " + power + "^" + game.getString(742) + ": " + auxPower + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 7: {
                // Reads all four statGains entries, which only the type-7 setup in the constructor
                // allocates.
                return game.getString(714) + " (" + (level + 1) + ")^^" + game.getString(668) + ": " + statGains[0] + "^" + game.getString(671) + ": " + statGains[1] + "^" + game.getString(674) + ": " + statGains[2] + "^" + game.getString(672) + ": " + statGains[3] + "^" + game.getString(655) + ": " + (durationMs / 1000) + " " + game.getString(732) + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 8: {
                return game.getString(715) + " (" + (level + 1) + ")^^" + game.getString(655) + ": " + (durationMs / 1000) + " " + game.getString(732) + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 9: {
                return game.getString(716) + " (" + (level + 1) + ")^^" + game.getString(730) + ": " + count + "^" + game.getString(740) + ": " + power + "^" + game.getString(741) + ": " + auxPower + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 10: {
                return game.getString(717) + " (" + (level + 1) + ")^^" + game.getString(740) + ": " + power + "^" + game.getString(742) + ": " + auxPower + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
            case 11: {
                return game.getString(718) + " (" + (level + 1) + ")^^" + game.getString(1043) + ": " + power + "^" + game.getString(654) + ": " + recharge + " " + game.getString(732) + "^";
            }
        }
        return "!?!";
    }

    /**
     * Resets swing, sets each type's base numbers, then adds growth for levels above 1, with every
     * division truncating. Type 0 at level 3: power 99 + 2004 * 2 / 100 = 139 and recharge 4 + 344
     * / 100 = 7.
     */
    public void applyLevelStats() {
        int gainPercent = 0;
        int halfWidth = 0;
        swing = 0;
        switch (type) {
            case 0:
                swingSpeed = 64;
                swingMax = 200;
                swingMin = 0;
                power = 99;
                recharge = 4;
                if (level > 1) {
                    power += 2004 * (level - 1) / 100;
                    recharge += 172 * (level - 1) / 100;
                }
                break;
            case 1:
                swingSpeed = 96;
                swingMax = 192;
                swingMin = 64;
                power = -9;
                bonusPercent = 80;
                recharge = 4;
                if (level > 1) {
                    power += 997 * (level - 1) / 100;
                    bonusPercent += 20 * (level - 1);
                    recharge += 172 * (level - 1) / 100;
                }
                // Uses the same capped formula as update's beam length, stored in range.
                range = Math.min(player.reach + player.reach * bonusPercent / 100, game.screenWidth);
                break;
            case 2:
                halfWidth = player.playerSprite.getWidth() >> 1;
                power = 48;
                // Full sprite width plus growth: half width 16 gives 32, and level 3 adds 2 * 16 /
                // 10 = 3 for 35.
                bonusPercent = halfWidth << 1;
                recharge = 11;
                if (level > 1) {
                    power += 18 * (level - 1);
                    bonusPercent += 1 * (level - 1) * halfWidth / 10;
                    recharge += 27 * (level - 1) * 17 / 100;
                }
                break;
            case 3:
                swingSpeed = 64;
                swingMax = 9999;
                swingMin = 0;
                halfWidth = player.playerSprite.getWidth() >> 1;
                // 112 percent of half the sprite width: half width 16 gives 17.
                baseRadius = 112 * halfWidth / 100;
                bonusPercent = 160;
                durationMs = 3000;
                recharge = 9;
                if (level > 1) {
                    baseRadius += 8 * (level - 1) * halfWidth / 100;
                    bonusPercent += 10 * (level - 1);
                    durationMs += 370 * (level - 1);
                    recharge += 23 * (level - 1) * 15 / 100;
                }
                // The cap at screen width bounds the ring radius used in draw.
                range = Math.min(baseRadius, game.screenWidth);
                break;
            case 4:
                swingSpeed = 16;
                swingMax = 100;
                swingMin = 0;
                gainPercent = 70;
                durationMs = 40000;
                recharge = 18;
                if (level > 1) {
                    gainPercent += 20 * (level - 1);
                    durationMs += 500 * (level - 1);
                    recharge += 69 * (level - 1) / 10;
                }
                // For type 4, part 1's stats are read and then part 0 is reselected. fire calls
                // this again, so the values follow the current totalStats.
                player.computeStats(1);
                statGains[0] = player.totalStats[6] * gainPercent / 100;
                statGains[1] = player.totalStats[7] * gainPercent / 100;
                player.computeStats(0);
                break;
            case 5:
                swingSpeed = 96;
                swingMax = 255;
                swingMin = 0;
                durationMs = 40000;
                power = 10;
                recharge = 36;
                range = player.reach;
                if (level > 1) {
                    durationMs += 500 * (level - 1);
                    power += 4 * (level - 1);
                    recharge += 1379 * (level - 1) / 100;
                }
                break;
            case 6:
                power = 47;
                auxPower = 23;
                recharge = 4;
                if (level > 1) {
                    power += 189 * (level - 1) / 10;
                    auxPower += 947 * (level - 1) / 100;
                    recharge += 152 * (level - 1) / 100;
                }
                break;
            case 7:
                swingSpeed = 16;
                swingMax = 192;
                swingMin = 64;
                durationMs = 35000;
                // Local percentages; statGains[0] always uses 50 percent of totalStats[7], while
                // mainPercent at level 3 becomes 65 + 50 = 115.
                int mainPercent = 65;
                int minorPercent = 25;
                int basePercent = 50;
                recharge = 32;
                if (level > 1) {
                    durationMs += 1000 * (level - 1);
                    mainPercent += 25 * (level - 1);
                    minorPercent += 10 * (level - 1);
                    recharge += 1227 * (level - 1) / 100;
                }
                // Part 1 is computed before the gains are read and part 2 after; fire later
                // recomputes with part 0.
                player.computeStats(1);
                statGains[0] = basePercent * player.totalStats[7] / 100;
                statGains[1] = mainPercent * player.precision / 100;
                statGains[2] = mainPercent * player.resolve / 100;
                statGains[3] = minorPercent * player.evasion / 100;
                player.computeStats(2);
                break;
            case 8:
                swingSpeed = 8;
                swingMax = 255;
                swingMin = 0;
                recharge = 10;
                durationMs = 25000;
                if (level > 1) {
                    recharge += 29 * (level - 1) * 7 / 100;
                    durationMs += 2000 * (level - 1);
                }
                // Radius of the circle of eight points drawn for type 8.
                range = player.reach << 1;
                break;
            case 9:
                durationMs = 8000;
                recharge = 12;
                // count grows by 38 per level step divided by 100, so it stays 3 up to level 3 and
                // becomes 4 at level 4 (3 + 114 / 100).
                count = 3;
                power = 39;
                auxPower = 4;
                if (level > 1) {
                    // This growth uses level itself: level 2 adds 918 / 100 = 9, giving a recharge
                    // of 21.
                    recharge += 459 * level / 100;
                    count += 38 * (level - 1) / 100;
                    power += 1576 * (level - 1) / 100;
                    auxPower += 159 * (level - 1) / 100;
                }
                break;
            case 10:
                swingSpeed = 64;
                swingMax = 9999;
                swingMin = 0;
                recharge = 19;
                power = 23;
                auxPower = 47;
                if (level > 1) {
                    recharge += 766 * (level - 1) / 100;
                    power += 945 * (level - 1) / 100;
                    auxPower += 189 * (level - 1) / 10;
                }
                break;
            case 11:
                recharge = 6;
                power = 44;
                if (level > 1) {
                    recharge += 511 * (level - 1) / 100;
                    // At level 3: 41 * 2 * 82 = 6724, and / 100 gives 67, so power becomes 111.
                    power += 41 * (level - 1) * 82 / 100;
                }
                break;
        }
    }

    public void use() {
        // use is an alias of fire, with the same cooling check.
        fire();
    }

    public void showEffect(int x, int y) {
        startEffect(x, y);
    }

    public void renderEffects(Graphics g) {
        drawEffects(g);
    }

    public String getTypeName() {
        return typeName();
    }

    public int getCooldownPercent() {
        // Same value as computeCooldownPercent.
        return computeCooldownPercent();
    }

    public String getDescription() {
        return buildDescription();
    }

    /**
     * Ignored while a burst is running; starts a 200 burst at the given point with random angles
     * and speeds from -30 up to about 30.
     */
    public void startEffect(int x, int y) {
        if (effectTime > 0) {
            return;
        }
        effectTime = 200;
        effectX = x;
        effectY = y;
        for (int i = 0; i < 4; i++) {
            effectAngles[i] = DataReader.random(360);
            effectSpeeds[i] = -30 + DataReader.random(60);
        }
    }

    public void drawEffects(Graphics g) {
        if (effectTime <= 0) {
            return;
        }
        // The diameter takes a random walk from 100 across the four arcs, and each arc's extent is
        // a small random angle, so the burst flickers every frame.
        int d = 100;
        g.setColor(11184895);
        for (int i = 0; i < 4; i++) {
            d += -30 + DataReader.random(60);
            g.fillArc(effectX - d / 2, effectY - d / 2, d, d, effectAngles[i], DataReader.random(10));
        }
    }
}
