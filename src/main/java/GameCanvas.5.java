import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

    public static byte TILE_EMPTY = 1;
    private Display display;
    public GameSession player;
    public byte gameMode = 2;
    public byte enemyLevel = 0;
    public Image background = null;
    public int screenWidth = ((Canvas) this).getWidth();
    public int screenHeight = getHeight();
    public int difficulty3 = 1;
    public int maxEnemies = 3;
    public static boolean paused;
    public static byte[][] symbolGlyphs = (byte[][]) null;
    public long lastTime = 0L;
    public Image[] enemyImages = null;
    public Image overlay = null;
    public byte leftTile = 0;
    public byte rightTile = 0;
    public int hitX = 0;
    public int hitY = 0;
    public TileMap backgroundLayer = null;
    public TileMap tileMap = null;
    public Vector enemies = null;
    public Animation[] animations = null;
    public static int tileWidth = 32;
    public static int tileHeight = 32;
    public static int titleY = 0;
    public static int footerY = 0;
    static int padding = 8;
    static int maxGap = 20;
    int bombCount = 0;
    int prevState = 0;

    public boolean isBlocked(int x, int y) {
        int leftCol = 0;
        int rightCol = 0;
        int leftRow = 0;
        int rightRow = 0;
        int row = y / tileHeight;
        int topY = 0;
        // Both tiles are cleared first, so a caller reading leftTile or rightTile after an early
        // return never sees the previous call's values.
        this.leftTile = (byte) (this.rightTile = (byte) 0);
        switch (gameMode) {
            case 0: // '\0'
            case 2: // '\002'
                // In modes 0 and 2, tileMap columns are two tiles wide (64 px), while
                // backgroundLayer columns use the plain tile width. Both probes sit padding pixels
                // either side of x.
                leftCol = (x - padding) / (tileWidth * 2);
                rightCol = (x + padding) / (tileWidth * 2);
                leftRow = (x - padding) / tileWidth;
                rightRow = (x + padding) / tileWidth;
                topY = row * tileHeight;
                break;
            case 1: // '\001'
                topY = 32000;
                leftCol = leftRow = (x - padding) / tileWidth;
                rightCol = rightRow = (x + padding) / tileWidth;
                break;
        }
        if (tileMap != null) {
            // Positions outside the map count as blocked, so the edges act as walls.
            if (row < 0 || row >= tileMap.rows) {
                return true;
            }
            if (leftCol < 0 || leftCol >= tileMap.cols) {
                return true;
            }
            this.leftTile = (byte) tileMap.getTile(leftCol, row);
            // A tile blocks only when its top bit is set (the byte is negative). It then blocks if
            // the point is within maxGap pixels of the row's top edge, or anywhere in the row if
            // bit 0x40 is also set. In mode 1 topY is 32000, so y - topY is negative and any
            // top-bit tile blocks at every height.
            if ((this.leftTile & 0xffffff80) != 0 && (y - topY < maxGap || (this.leftTile & 0x40) != 0)) {
                hitX = leftCol;
                hitY = row;
                return true;
            }
            if (rightCol < 0 || rightCol >= tileMap.cols) {
                return true;
            }
            this.rightTile = (byte) tileMap.getTile(rightCol, row);
            if ((this.rightTile & 0xffffff80) != 0 && (y - topY < maxGap || (this.rightTile & 0x40) != 0)) {
                hitX = rightCol;
                hitY = row;
                return true;
            }
        }
        // The background layer is checked with the same row but its own column indices. Any
        // top-bit tile there blocks at any height within the row.
        if (backgroundLayer != null) {
            if (row >= backgroundLayer.rows) {
                return true;
            }
            if (leftRow < 0 || leftRow >= backgroundLayer.cols) {
                return true;
            }
            if (rightRow < 0 || rightRow >= backgroundLayer.cols) {
                return true;
            }
            if ((backgroundLayer.getTile(leftRow, row) & 0xffffff80) != 0) {
                return true;
            }
            if ((backgroundLayer.getTile(rightRow, row) & 0xffffff80) != 0) {
                return true;
            }
        }
        return false;
    }

    public void resetCounters() {
        // This resets the bomb and spike counters that cap forced spawns in spawnItem.
        bombCount = prevState = 0;
    }

    public Sprite createThirdKind(Sprite s, int lvl) {
        if (lvl < 0) {
            lvl = difficulty3;
        }
        s.kind = 3;
        s = assignStats(s, lvl);
        s.attrTypes = null;
        s.attrValues = null;
        s.icon = enemyImages[6];
        computeScore(s);
        return s;
    }

    public Sprite createBlock(Sprite s, byte type, int lvl) {
        // Here a level of zero or below falls back to difficulty3. The other creators fall back
        // only on negative levels.
        if (lvl <= 0) {
            lvl = difficulty3;
        }
        s.kind = 1;
        s.subtype = type;
        if (type == -1) {
            // This draws random(13) and maps the upper ranges to the rarer subtypes: 12 and up
            // gives 3, 10 to 11 gives 4, 7 to 9 gives 0, 4 to 6 gives 2, and the rest gives 1.
            byte i = (byte) DataReader.random(13);
            if (i >= 12) {
                s.subtype = 3;
            } else if (i >= 10) {
                s.subtype = 4;
            } else if (i >= 7) {
                s.subtype = 0;
            } else if (i >= 4) {
                s.subtype = 2;
            } else {
                s.subtype = 1;
            }
        }
        s = rollStats(s, lvl);
        switch (s.subtype) {
            case 0: // '\0'
                s.icon = enemyImages[0];
                break;
            case 1: // '\001'
                s.icon = enemyImages[1];
                break;
            case 2: // '\002'
                s.icon = enemyImages[2];
                break;
            case 3: // '\003'
                s.icon = enemyImages[4];
                break;
            case 4: // '\004'
                s.icon = enemyImages[3];
                break;
        }
        s.attrTypes = null;
        s.attrValues = null;
        computeScore(s);
        return s;
    }

    public Sprite createSecondKind(Sprite s, int lvl) {
        if (lvl < 0) {
            lvl = difficulty3;
        }
        s.kind = 2;
        s = assignStats(s, lvl);
        s.attrTypes = null;
        s.attrValues = null;
        s.icon = enemyImages[7];
        computeScore(s);
        return s;
    }

    public Sprite createBomb(Sprite s) {
        s.kind = 8;
        s.attrTypes = new byte[]{'\022'};
        // Bombs and spikes take fixed prices and skip computeScore.
        s.attrValues = new int[]{player.maxHealth};
        s.icon = enemyImages[11];
        s.price = 500;
        return s;
    }

    public Sprite createSpike(Sprite s) {
        s.kind = 9;
        s.attrTypes = new byte[]{'\001'};
        s.attrValues = new int[]{player.spikeAmount};
        s.icon = enemyImages[12];
        s.price = 300;
        return s;
    }

    public Sprite createFourthKind(Sprite s, int lvl) {
        if (lvl < 0) {
            lvl = difficulty3;
        }
        s.kind = 4;
        // All base stats are zeroed, so the price comes only from the slots and the fixed terms.
        s.guard = s.armor = s.parry = s.dodge = 0;
        s.weak = s.mult = s.half = s.full = 0;
        fillSlots(s, lvl, false);
        s.icon = enemyImages[8];
        computeScore(s);
        return s;
    }

    public void fillSlots(Sprite s, int l, boolean keep) {
        int count = 1;
        if (keep) {
            count = s.attrTypes.length;
        } else {
            // Without keep, there are 2 slots above level 5 and otherwise 1. With keep, the
            // existing types are kept and only the values are rolled again.
            if (l > 5) {
                count = 2;
            } else if (l > 15) {
                count = 3;
            }
            s.attrTypes = new byte[count];
        }
        s.attrValues = new int[count];
        int i = 0;
        // a slot only advances once its type is one of the handled ones; other types are rolled again
        while (i < count) {
            if (!keep) {
                s.attrTypes[i] = (byte) DataReader.random(18);
            }
            switch (s.attrTypes[i]) {
                case 2:
                case 3:
                case 4:
                case 5:
                    // Slot types 2 to 5 scale with the full level and are never below 1. Most
                    // other handled types use half the level, plus 1.
                    s.attrValues[i++] = Math.max((l >> 1) + DataReader.random(l), 1);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 14:
                case 15:
                case 16:
                case 17:
                    s.attrValues[i++] = 1 + DataReader.random(l >> 1);
                    break;
                case 18:
                    s.attrValues[i++] = 1 + DataReader.random(l >> 1);
                    break;
                case 12:

                case 13:
                    s.attrValues[i++] = 1 + DataReader.random(l);
                    break;
            }
        }
    }

    public Sprite createFifthKind(Sprite s, int l) {
        if (l <= 0) {
            l = difficulty3;
        }
        s.kind = 5;
        s.guard = s.armor = s.parry = s.dodge = 0;
        s.weak = s.mult = s.half = s.full = 0;
        fillSlots(s, l, false);
        s.icon = enemyImages[9];
        s.level = l;
        computeScore(s);
        return s;
    }

    public Sprite rollStats(Sprite s, int laval) {
        int idx = 0;
        int k = ((laval > 0) ? (laval << 1) : (difficulty3 << 1));
        byte sk = (byte) DataReader.random(4);

        // Subtypes 3 and 4 swap table rows here, just as they swap images in createBlock.
        switch (s.subtype) {
            case 0: // '\0'
                idx = 0;
                break;
            case 1: // '\001'
                idx = 1;
                break;
            case 2: // '\002'
                idx = 2;
                break;
            case 4:
                idx = 3;
                break;
            case 3:
                idx = 4;
                break;
        }
        int temp = 0;
        for (int i = 0; i < 4; i++) {
            temp += symbolGlyphs[idx][i];
        }

        temp = temp >> 1;
        // k is twice the level, or twice difficulty3 when the level is not positive. Each stat is
        // half its table entry plus random(temp)/10, scaled by k/3. For example, at level 3 (k =
        // 6) with an entry of 10 and a random part of 0, the stat is 5 * 6 / 3 = 10.
        s.full = ((DataReader.random(temp) / 10 + (symbolGlyphs[idx][0] >> 1)) * k) / 3;
        s.half = ((DataReader.random(temp) / 10 + (symbolGlyphs[idx][1] >> 1)) * k) / 3;
        s.weak = ((DataReader.random(temp) / 10 + (symbolGlyphs[idx][2] >> 1)) * k) / 3;
        s.mult = ((DataReader.random(temp) / 10 + (symbolGlyphs[idx][3] >> 1)) * k) / 3;

        // One stat, picked at random, is rolled again using the wider random(7 * temp / 10) in
        // place of the divided-by-10 term.
        switch (sk) {
            case 0: // '\0'
                s.full = ((DataReader.random(7 * temp / 10) + (symbolGlyphs[idx][0] >> 1)) * k) / 3;
                break;
            case 1: // '\001'
                s.half = ((DataReader.random(7 * temp / 10) + (symbolGlyphs[idx][1] >> 1)) * k) / 3;
                break;
            case 2: // '\002'
                s.mult = ((DataReader.random(7 * temp / 10) + (symbolGlyphs[idx][3] >> 1)) * k) / 3;
                break;
            case 3: // '\003'
                s.weak = ((DataReader.random(7 * temp / 10) + (symbolGlyphs[idx][2] >> 1)) * k) / 3;
                break;
        }

        s.armor = (s.guard = s.dodge = s.parry = 0);
        computeScore(s);
        return s;
    }

    public Sprite computeScore(Sprite s) {
        int k = s.weak + s.mult + s.half + s.full;
        int t = s.guard + s.armor + s.parry + s.dodge;
        // Kinds 4 and 5 start at 250. Kind 6 starts at (subtype + 1) * 4000. Every other kind
        // starts at 0 before the slot and stat terms are added.
        if ((s.kind != 4) && (s.kind != 5)) {
            if (s.kind == 6) {
                s.price = ((s.subtype + 1) << 1) * 2000;
            } else {
                s.price = 0;
            }
        } else {
            s.price = 250;
        }
        if (s.attrTypes != null) {
            for (int i = 0; i < s.attrTypes.length; i++) {
                switch (s.attrTypes[i]) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Slot types 6 to 9 count toward the t total, and types 2 to 5 toward the
                        // k total. Both therefore go through the squared terms below, while the
                        // other slot types add a flat price per point.
                        t += 5 * s.attrValues[i];
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        k += 5 * s.attrValues[i];
                        break;
                    case 16:
                    case 17:
                        s.price += 350 * s.attrValues[i];
                        break;
                    case 14:
                    case 15:
                        s.price += 350 * s.attrValues[i];
                        break;
                    case 12:
                    case 13:
                        s.price += 500 / 5 * s.attrValues[i];
                        break;
                    case 18:
                        s.price += 500 / 10 * s.attrValues[i];
                        break;
                }
            }
        }
        // For example, k = 20 adds 300 + 200 + 0 * 0 = 500, since (20 >> 2) / 10 is 0.
        s.price += 300 + k * 10 + (k >> 2) / 10 * ((k >> 2) / 10);
        // For example, t = 10 adds 450 + 210 + 9 * 9 = 741, since 90 / 10 is 9.
        s.price += 3 * 3 * 50 + t * 7 * 3 + t * 3 * 3 / 10 * (t * 3 * 3 / 10);
        return s;
    }

    public int evaluate(int nbFull1, int nbMult1, int nbHalf1, int nbWeak1, int nbFull2, int nbMult2, int nbHalf2, int nbWeak2) {
        // Each term is n1 weighted by its percentage share of n1 + n2. For example, n1 = 30 and n2
        // = 10 give 100 * 30 / 40 = 75, then 30 * 75 / 100 = 22. A zero n1 adds nothing.
        int mf = (nbFull1 != 0) ? (nbFull1 * (100 * nbFull1 / (nbFull1 + nbFull2)) / 100) : 0;
        mf += ((nbMult1 != 0) ? (nbMult1 * (100 * nbMult1 / (nbMult1 + nbMult2)) / 100) : 0);
        mf += ((nbHalf1 != 0) ? (nbHalf1 * (100 * nbHalf1 / (nbHalf1 + nbHalf2)) / 100) : 0);
        mf += ((nbWeak1 != 0) ? (nbWeak1 * (100 * nbWeak1 / (nbWeak1 + nbWeak2)) / 100) : 0);
        // The clamp applies the lower bound last, so the result is never below 6, even when
        // maxHealth / 4 is smaller.
        return Math.max(Math.min(mf, player.maxHealth / 4), 6);
    }

    public Sprite assignStats(Sprite s3, int lvl) {
        byte k = (byte) DataReader.random(4);
        int[] tmp = new int[4];
        if (lvl < 0) {
            lvl = difficulty3;
        }
        // For example, lvl 3 gives mx = 5, so a kind 3 first value of (7 + r) * 5 / 3 + 1 starts
        // at 12. Kinds other than 2 and 3 leave all four values at 0.
        int mx = (lvl << 1) - 1;
        switch (s3.kind) {
            case 2: // '\002'
                tmp[0] = (1 + DataReader.random(2)) * mx / 3 + 1;
                tmp[1] = DataReader.random(2) * mx / 3;
                tmp[2] = mx / 3;
                tmp[3] = mx / 3;
                break;
            case 3: // '\003'
                tmp[0] = (7 + DataReader.random(5)) * mx / 3 + 1;
                tmp[1] = (3 + DataReader.random(3)) * mx / 3;
                tmp[2] = (1 + DataReader.random(2)) * mx / 3;
                tmp[3] = DataReader.random(2) * mx / 3;
                break;
        }
        // The random k chooses which of the four defensive stats receives each rolled value.
        switch (k) {
            case 0: // '\0'
                s3.guard = tmp[3];
                s3.dodge = tmp[0];
                s3.parry = tmp[1];
                s3.armor = tmp[2];
                break;
            case 1: // '\001'
                s3.guard = tmp[1];
                s3.dodge = tmp[3];
                s3.parry = tmp[0];
                s3.armor = tmp[2];
                break;
            case 2: // '\002'
                s3.guard = tmp[2];
                s3.dodge = tmp[1];
                s3.parry = tmp[3];
                s3.armor = tmp[0];
                break;
            case 3: // '\003'
                s3.guard = tmp[0];
                s3.dodge = tmp[1];
                s3.parry = tmp[2];
                s3.armor = tmp[3];
                break;
        }
        // These kinds carry only defensive stats; the offensive ones are always zeroed.
        s3.weak = (s3.mult = s3.half = s3.full = 0);
        return s3;
    }

    public Sprite spawnItem(int kind, int level, boolean isEnemy) {
        Sprite ret = new Sprite(this);
        // While stocks are low, an unspecified spawn (kind -1) yields a bomb first, then a spike,
        // at most twice each, until resetCounters clears the counts.
        if ((player.bombStock < 2) && (bombCount < 2) && (kind == -1)) {
            ret = createBomb(ret);
            ret.special = true;
            bombCount++;
        } else if ((player.spikeStock < 2) && (prevState < 2) && (kind == -1)) {
            ret = createSpike(ret);
            ret.special = true;
            prevState++;
        } else {
            byte type = -1;
            byte rnd;
            // The loop repeats until a kind is picked. Rolls in the range 10 to 18 for enemies
            // pick nothing, and so does the second branch once its special limit is reached.
            while (kind == -1) {
                rnd = (byte) DataReader.random(85);
                if (((rnd < 84) && (player.specialCount * 3 >= player.level)) || isEnemy) {
                    if (rnd >= 81) {
                        kind = 4;
                    } else if (rnd >= 78) {
                        kind = 5;
                    } else if (rnd >= 72) {
                        kind = 3;
                    } else if (rnd >= 65) {
                        kind = 1;
                        type = 3;
                    } else if (rnd >= 58) {
                        kind = 8;

                    } else if (rnd >= 51) {
                        kind = 9;//spike
                    } else if (rnd >= 44) {
                        kind = 2;
                    } else if (rnd >= 36) {
                        kind = 1;
                        type = 0;
                    } else if (rnd >= 28) {
                        kind = 1;
                        type = 4;
                    } else if (rnd >= 19) {
                        kind = 1;
                        type = 2;
                    } else if (rnd >= 10) {
                        if (!isEnemy) {
                            kind = 7;
                        }
                    } else {
                        kind = 1;
                        type = 1;
                    }
                } else if (player.specialCount * 10 < player.level * (10 + 2)) {
                    kind = 6;
                }
            }
            ret.kind = (byte) kind;
            ret.attrTypes = null;
            ret.attrValues = null;
            ret.level = level;
            // Kinds 6 to 9 force level 0, so the level passed in affects only kinds 1 to 5 and
            // kind 7's value.
            switch (kind) {
                case 9:
                    ret.level = 0;
                    ret = createSpike(ret);
                    break;
                case 8:
                    ret.level = 0;
                    ret = createBomb(ret);
                    break;
                case 1: // '\001'
                    ret = createBlock(ret, type, level);
                    break;
                case 2:
                    ret = createSecondKind(ret, level);
                    break;
                case 3:
                    ret = createThirdKind(ret, level);
                    break;
                case 4:
                    ret = createFourthKind(ret, level);
                    break;
                case 5:
                    ret = createFifthKind(ret, level);
                    break;
                case 6:
                    ret.level = 0;
                    ret.icon = enemyImages[10];
                    // Subtype is random(level / 3), and the bound is fixed at 6 above level 18.
                    ret.subtype = (byte) DataReader.random(player.level <= 18 ? player.level / 3 : 6);
                    player.specialCount++;
                    break;
                case 7:
                    ret.level = 0;
                    ret.attrTypes = new byte[]{11};
                    // For example, level 6 gives 100 * 6 / 12 = 50.
                    ret.attrValues = new int[]{100 * level / 12};
                    ret.icon = enemyImages[5];
                    break;
            }
        }
        return ret;
    }

    public boolean isNear(int x, int y, int size) {
        // A point counts as near when it lies within half the screen plus size of the player on
        // both axes.
        if ((Math.abs(x - player.posX) < (screenWidth / 2 + size))
                && (Math.abs(y - player.posY) < (screenHeight / 2 + size))) {
            return true;
        }
        return false;
    }

    public boolean isWithin(int x, int y, int size) {
        // This is a square test on each axis, not a distance circle.
        if ((Math.abs(x - player.posX) < size) && (Math.abs(y - player.posY) < size)) {
            return true;
        }
        return false;
    }

    public ArmyState spawnPiece(int zekka, int lvl, ArmyState origin, boolean deadly) {
        byte par = (byte) zekka;
        lvl = (lvl == -1) ? difficulty3 : lvl;
        if (origin != null) {
            origin.elite = false;
            origin.marked = false;
            // When bonus charges remain, a reused piece has a random chance to become elite. This
            // consumes one charge and raises its level by 1 + random(1).
            if ((bonusCount > 0) && (DataReader.random(2) != 0)) {
                origin.elite = true;
                origin.hasBonus = true;
                origin.marked = true;
                lvl += 1 + DataReader.random(1);
                bonusCount--;
            }
        }
        // The type is rerolled until it is allowed. Mode 1 excludes type 4. Modes other than 0 and
        // 1 exclude types 1, 2 and 4 depending on enemyLevel.
        while (par == -1) {
            par = (byte) ((DataReader.random(50)) % 5);
            if (gameMode == 1) {
                if (par == 4) {
                    par = -1;
                }
                continue;
            }
            if (gameMode != 0) {
                switch (par) {
                    case 1: // '\001'
                        if ((enemyLevel == 1) || (enemyLevel == 2)) {
                            break;
                        }
                        par = -1;
                        break;
                    case 2: // '\002'
                        if ((enemyLevel != 0) && (enemyLevel != 3)) {
                            break;
                        }
                        par = -1;
                        break;
                    case 4: // '\004'
                        if ((enemyLevel != 0) && (enemyLevel != 1)) {
                            break;
                        }
                        par = -1;
                        break;
                }
            }
        }
        // This animation is built from the rolled type, before fixedEnemyType may replace it. A
        // reused origin instead gets an animation for the final type.
        Animation aa = new Animation(animations[par]);
        if (player.fixedEnemy && (player.fixedEnemyType != -1)) {
            par = (byte) player.fixedEnemyType;
        }
        ArmyState m2 = ((origin == null) ? new ArmyState(this, par, deadly, aa) : origin);
        if (origin != null) {
            m2.type = par;
            m2.animation = new Animation(animations[par]);
        }
        m2.level = lvl;
        byte i = -1;
        int s1 = 10;
        int s2 = 1;
        int a1 = 1;
        switch (par) {
            case 0: // '\0'
                if (DataReader.random(4) == 0) {
                    i = 4;
                } else {
                    i = (byte) ((DataReader.random(3) == 0) ? 3 : 0);
                }
                s1 = 73;
                s2 = 17;
                a1 = 15;
                break;
            case 1: // '\001'
                if (DataReader.random(3) == 0) {
                    i = 4;
                } else {
                    i = (byte) ((DataReader.random(2) == 0) ? 3 : 0);
                }
                s1 = 105;
                s2 = 18;
                a1 = 16;
                break;
            case 2: // '\002'
                i = (byte) ((DataReader.random(3) == 0) ? 0 : 1);
                s1 = 64;
                s2 = 16;
                a1 = 14;
                break;
            case 3: // '\003'
                i = (byte) ((DataReader.random(3) == 0) ? 4 : 1);
                s1 = 48;
                s2 = 7;
                a1 = 120;
                break;
            case 4: // '\004'
                i = -1;
                s1 = 150;
                s2 = 20;
                a1 = 18;
                break;
        }
        // Precedence gives s1 + s2 + (a1 * lvl) / 45 * (lvl - 1). For example, type 0 at lvl 3
        // gives 73 + 17 + 1 * 2 = 92.
        m2.hp = (m2.maxHp = (s1 + (s2 + (a1 * lvl) / 45 * (lvl - 1))));
        m2.updateStats();
        m2.items = null;
        // Type 4 sets i to -1, so it starts with no item.
        if (i >= 0) {
            m2.addItem(createBlock(new Sprite(this), i, lvl));
        }
        m2.active = true;
        return m2;
    }

    public void rebuildItems() throws IOException {
        // The list is emptied first, so the size check always passes and a fresh set of maxEnemies
        // pieces is spawned.
        enemies.removeAllElements();
        if (enemies.size() == 0) {
            titleY = screenHeight / 2 + 20;
            footerY = screenHeight / 2 + 100;
            for (int i = 0; i < maxEnemies; i++) {
                ArmyState m = spawnPiece(-1, -1, null, true);
                enemies.addElement(m);
                registerEnemy(m);
            }
            player.targets.removeAllElements();
            // Each piece becomes a player target and a rival of every other piece. Targets are
            // reset only after all links exist.
            for (int i = 0; i < enemies.size(); i++) {
                ArmyState m = (ArmyState) enemies.elementAt(i);
                m.rivals.removeAllElements();
                player.addTarget(m);
                for (int k = 0; k < enemies.size(); k++) {
                    if (i != k) {
                        m.addRival((ArmyState) enemies.elementAt(k));
                    }
                }
            }
            for (int i = 0; i < enemies.size(); i++) {
                ((ArmyState) enemies.elementAt(i)).setTarget(-1);
            }
        }
    }

    public void drawScreen(Graphics g) {
        drawChoiceBox(g, helper.getText(210), helper.getText(212));
    }
    public DataReader helper;
    public short[] shortTable;
    private boolean loaded;
    private boolean firstFrame = true;
    Thread animThread;
    boolean inputLocked;
    InputStream[] streams;
    boolean[] enabledFlags;
    int bsCounter;
    public int bonusCount = 0;
    public int coinCount;
}
