import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero: where he stands, his class, stats, items and combat arts, his quest, and the keys that
 * move him and open the game's screens.
 */
public class GameSession {

    /** Item grid: columns, and items the bag holds. */
    public static int itemsPerRow = 5;
    public static int maxItems = 20;
    /** Items a merchant offers at most. */
    public static int maxWares = 15;
    /** Combat-art grid. */
    public static int gridColumns = 3;
    public static int gridRows = 2;
    /** Entries of the trade menu (801 on) and of the options menu (805 on). */
    public static int optionCount = 3;
    public static int navItemCount = 3;
    /** Layout of the sub-screens. */
    public static int topPadding = 12;
    public static int listTop = 28;
    public static int marginX = 10;
    public static int marginY = 15;

    /** First stats of each class. */
    private static final int[][] CLASS_STATS = {
        {8, 6, 4, 4, 4, 4, 40, 10},
        {5, 5, 6, 5, 6, 6, 45, 12},
        {4, 4, 5, 8, 5, 8, 50, 15}
    };
    /** Icon of each item kind in the canvas's item icons; weapons go by subtype. */
    private static final int[] KIND_ICONS = {0, 0, 7, 6, 8, 9, 10, 5, 11, 12};
    private static final int[] WEAPON_ICONS = {0, 1, 2, 4, 3};

    GameCanvas game;

    /** Map cell (0..11, 0..9), and the world pixel of the hero's feet. */
    public byte cellX;
    public byte cellY;
    public int pixelX;
    public int pixelY;
    /** Facing: 0 left, 1 right, 2 up, 3 down. */
    public byte facing = 3;
    /** 0 stands, 1 walks, 2 strikes. */
    public int mode;
    public int strikeTicks;
    public int offsetX;
    public int bobScale = 4;
    public int tick;
    public boolean moveLocked;
    public int[] cellPos = new int[6];
    public int[] savedPos = new int[4];
    public int baseY = 24;
    public Animation playerSprite;
    public Image pointIcon;

    /** The quest: goal cell, goal pixel, goal type, reward type and value; -1 is none. */
    public int[] goalValues = {-1, -1, -1, -1, -1, -1, -1};
    public String[] goalTexts = new String[5];
    public int goalCount;
    public boolean hasTarget;
    public int actorKind = -1;
    public boolean atGoal;
    public ArmyState[] actors;
    public Vector actorList = new Vector();
    public ArmyState extraActor;
    public Sprite marker;
    public int level;
    public int progress;
    public boolean dirtyFlag;
    public int totalScore;
    public short mark;
    public int checkpoint;
    public int startCheckpoint;
    public int difficultyBonus;
    public int specialCount;

    /** The class, -1 until it is chosen. */
    public byte heroClass = -1;
    public String[] messages = new String[2];
    public int currentLevel = 1;
    public int experience;
    public int nextLevelExperience = 100;
    public int skillPoints;
    public boolean levelUpMode;
    public boolean confirmed;
    public int[] statValues = new int[8];
    public int[] statBonuses = new int[8];
    public String[] statNames = new String[8];
    public String[] infoLabels = new String[8];
    public int[] infoValues = new int[8];
    public ArmyState[] companions = new ArmyState[1];
    public int basePower;
    public int baseArmor;
    public int baseSpeed;
    public int baseLuck;
    public int attack;
    public int defense;
    public int speed;
    public int luck;
    /** Reach of a strike, in pixels. */
    public int reach;
    /** Stats 0..7, then 11..14 attack, defense, speed and luck, with items and arts. */
    public int[] totalStats = new int[15];
    public int precision;
    public int resolve;
    public int evasion;
    public int energy;
    public int maxEnergy = 100;
    public int smallPotionHealing = 50;
    public int healingPotionStock;
    public int smallPotionStock;
    public int gold;

    public Vector inventory = new Vector();
    /** Worn items, one a slot: 0 bottom, 1 top, 2 left, 3 right, 4 centre of the equipment page. */
    public Sprite[] slotSprites = new Sprite[5];
    public int[][] slotPositions = {{88, 112}, {88, 48}, {56, 80}, {120, 80}, {88, 80}};
    public boolean inventoryOpened;
    public int viewId;
    public boolean actionPressed;
    /** The class's six combat arts; level -1 is not learned yet. */
    public GameMidlet[] slots;
    /** The art the action key fires. */
    public GameMidlet selectedArt;

    public GameSession(GameCanvas game) {
        this.game = game;
        // A copy, so the hero's frame and position are his own.
        playerSprite = new Animation(game.heroAnim);
        pointIcon = game.pointIcons[0];
        for (int i = 0; i < statNames.length; i++) {
            statNames[i] = game.getString(665 + i);
        }
        update();
        // This comes after update, which sets maxEnergy, so the hero starts full.
        energy = maxEnergy;
    }

    /** Makes a new character of class heroClass and starts quest stage. */
    public void setStage(int stage) {
        statValues = new int[8];
        // A fresh array, so later stat changes never touch CLASS_STATS.
        System.arraycopy(CLASS_STATS[heroClass], 0, statValues, 0, 8);
        messages[1] = game.getString(1201 + heroClass);
        level = stage;
        game.loadQuestText(stage, false);
        computeStats(0);
        // Filled after computeStats, so the hero starts at the new class's maxEnergy.
        energy = maxEnergy;
    }

    /** One tick on the world screen: the arts, the walk, the action key and the keys of the other screens. */
    public void update(long dt, long keys) {
        // Arts tick even while the hero is locked or dt is 0.
        for (int i = 0; slots != null && i < slots.length; i++) {
            slots[i].update(dt);
        }
        // A strike shows for a few ticks.
        if (mode == 2 && ++strikeTicks > 5) {
            mode = 0;
        }
        // A tick with dt 0, or a locked hero, neither walks nor reads keys.
        if (dt > 0 && !moveLocked) {
            if (energy <= 0) {
                // The game loop takes the fallen hero back to his last save.
                moveLocked = true;
                game.loadPending = true;
                GameCanvas.paused = true;
                return;
            }
            if (experience >= nextLevelExperience) {
                // Example: level 1, 100 needed, 350 experience: level 2 (300 needed), then level 3
                // (600 needed), with 10 skill points.
                while (experience >= nextLevelExperience) {
                    currentLevel++;
                    skillPoints += 5;
                    nextLevelExperience += 100 * currentLevel;
                }
                levelUpMode = true;
                // The level-up screen starts with no points spent.
                statBonuses = new int[8];
                game.screenId = 4;
                game.cursor = 0;
                game.setViewMode(28);
            }
            walk(keys);
            readKeys(game.pressedKeys);
        }
        // What was done on the item screens counts from the world's next tick.
        if (inventoryOpened) {
            inventoryOpened = false;
            computeStats(0);
        }
        // Potion counts are rebuilt from the bag each tick: kind 8 is healing, kind 9 is a small
        // potion.
        healingPotionStock = smallPotionStock = 0;
        for (int i = 0; i < inventory.size(); i++) {
            byte itemKind = ((Sprite) inventory.elementAt(i)).kind;
            healingPotionStock += itemKind == 8 ? 1 : 0;
            smallPotionStock += itemKind == 9 ? 1 : 0;
        }
        cellPos = game.computeTileOffsets(pixelX, pixelY, true, null);
        // mode doubles as the animation row: 0 stand, 1 walk, 2 strike.
        playerSprite.setState(mode);
        playerSprite.update(dt);
        tick += dt;
    }

    private void walk(long keys) {
        // When both are pressed, left wins over right and up over down.
        int dx = (keys & 0x10010L) != 0 ? -1 : (keys & 0x20040L) != 0 ? 1 : 0;
        int dy = (keys & 0x40004L) != 0 ? -1 : (keys & 0x80100L) != 0 ? 1 : 0;
        if (dx == 0 && dy == 0) {
            if (mode == 1) {
                mode = 0;
            }
            return;
        }
        // On a diagonal the hero faces up or down.
        facing = (byte) (dy < 0 ? 2 : dy > 0 ? 3 : dx < 0 ? 0 : 1);
        // Walking does not cut a strike short.
        if (mode != 2) {
            mode = 1;
        }
        int step = GameCanvas.moveRate;
        // Each axis is tried on its own, so the hero slides along walls.
        if (!game.isBlocked(pixelX + dx * step, pixelY)) {
            pixelX += dx * step;
        }
        if (!game.isBlocked(pixelX, pixelY + dy * step)) {
            pixelY += dy * step;
        }
    }

    /** The action key, and a key a screen: soft key character, * items, 3 arts, 0 map, 7 quest log. */
    private void readKeys(long pressed) {
        // At most one key is handled a tick, the action key first.
        if ((pressed & 0x100020L) != 0) {
            actionPressed = true;
        } else if ((pressed & 0x8000L) != 0) {
            game.screenId = 0;
            game.cursor = 0;
            game.setViewMode(28);
        } else if ((pressed & 0x400400L) != 0) {
            game.screenId = 1;
            game.cursor = 0;
            game.cursorOnTitle = false;
            game.setViewMode(4);
        } else if ((pressed & 0x8L) != 0) {
            game.screenId = 7;
            game.cursor = 0;
            game.setViewMode(29);
        } else if ((pressed & 0x800001L) != 0) {
            game.setViewMode(16);
        } else if ((pressed & 0x80L) != 0) {
            game.cursor = 0;
            game.setViewMode(30);
        }
    }

    /** The character screen's tick: its lists follow the stats. */
    public void update() {
        computeStats(0);
        int[] labels = {1040, 700, 1041, 1042, 1044, 1045, 1046, 1047};
        // -1 marks rows that show only a label.
        int[] values = {-1, skillPoints, experience, currentLevel, -1, -1, gold, energy};
        for (int i = 0; i < labels.length; i++) {
            infoLabels[i] = game.getString(labels[i]);
            infoValues[i] = values[i];
        }
    }

    /** The action key on the world screen: a town's waypoint, else the chosen art or a strike. */
    public void onSelect() {
        int town = game.currentTown;
        // The waypoint counts only in game mode 0, within actionRange on both axes. The menu opens
        // on the current town.
        if (game.gameMode == 0 && town >= 0 && Math.abs(pixelX - game.waypointPos[town][0]) < GameCanvas.actionRange
                && Math.abs(pixelY - game.waypointPos[town][1]) < GameCanvas.actionRange) {
            String[] names = new String[game.visitedTowns.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = game.getString(9900 + i);
            }
            game.setMenu(names, game.visitedTowns);
            game.menuChoice = (byte) town;
            game.setViewMode(33);
            return;
        }
        // The chosen art fires only when it is learned and not cooling down; otherwise the hero
        // makes a plain strike.
        if (selectedArt != null && selectedArt.level >= 0 && !selectedArt.cooling) {
            selectedArt.fire();
            return;
        }
        mode = 2;
        strikeTicks = 0;
        ArmyState target = game.findNearestInDirection(facing, reach);
        if (target != null) {
            // A failed roll misses; the strike is still spent.
            if (game.rollChance()) {
                target.applyDamage(game.computeDamage(attack, defense, speed, luck, target.defense, target.attack,
                        target.speed, target.luck), true);
            }
            return;
        }
        // In the dungeon a strike breaks the crate in front; its loot falls on the hero's side.
        int dirX = facing == 0 ? -1 : facing == 1 ? 1 : 0;
        int dirY = facing == 2 ? -1 : facing == 3 ? 1 : 0;
        int col = (pixelX + dirX * GameCanvas.tileWidth) / GameCanvas.tileWidth;
        // The minus 1 puts a foot on a tile's lower edge in the tile above: with 16-pixel tiles,
        // pixelY 32 gives row 1.
        int row = (pixelY - 1 + dirY * GameCanvas.tileHeight) / GameCanvas.tileHeight;
        // The low six bits of a cell hold its tile number.
        if (game.gameMode == 1 && (game.tileMap.getCell(col, row) & 0x3F) == 13) {
            game.breakTile(col, row, -dirX, -dirY);
        }
    }

    /**
     * Works out the stats: part 1 leaves the active arts' gains out, so an art can size its gain on
     * the stats without it.
     */
    public void computeStats(int part) {
        for (int i = 0; i < totalStats.length; i++) {
            // Entries 8 to 14 start at 0.
            totalStats[i] = i < statValues.length ? statValues[i] : 0;
        }
        int offence = 0;
        int defence = 0;
        int life = 0;
        for (int i = 0; i < slotSprites.length; i++) {
            Sprite worn = slotSprites[i];
            if (worn == null) {
                continue;
            }
            offence += worn.hit + worn.cut + worn.pierce + worn.crush;
            defence += worn.guard + worn.armor + worn.parry + worn.dodge;
            // Attributes 2 to 16 raise totalStats 0 to 14, and 17 raises life.
            for (int j = 0; worn.attrTypes != null && j < worn.attrTypes.length; j++) {
                if (worn.attrTypes[j] >= 2 && worn.attrTypes[j] <= 16) {
                    // Example: attribute type 4 raises totalStats[2].
                    totalStats[worn.attrTypes[j] - 2] += worn.attrValues[j];
                } else if (worn.attrTypes[j] == 17) {
                    // Each point of attribute 17 adds 5 to maxEnergy.
                    life += 5 * worn.attrValues[j];
                }
            }
        }
        // Example: stat 0 at 6 and level 3 give basePower 10 + 12 + 6 = 28.
        basePower = 10 + 2 * totalStats[0] + 2 * currentLevel;
        baseArmor = 5 + 2 * totalStats[1] + currentLevel;
        baseSpeed = 5 + 2 * totalStats[2];
        baseLuck = 5 + 2 * totalStats[3];
        totalStats[11] += basePower + offence;
        totalStats[12] += baseArmor + defence;
        totalStats[13] += baseSpeed;
        totalStats[14] += baseLuck;
        for (int i = 0; part != 1 && slots != null && i < slots.length; i++) {
            GameMidlet art = slots[i];
            for (int k = 0; art != null && art.active && art.statGains != null && k < art.statGains.length; k++) {
                // gainedStats holds indexes into totalStats.
                totalStats[art.gainedStats[k]] += art.statGains[k];
            }
        }
        for (int i = 0; i < totalStats.length; i++) {
            // The clamp comes after every gain, so items or arts that lower a stat never take it
            // below 0.
            totalStats[i] = Math.max(0, totalStats[i]);
        }
        attack = totalStats[11];
        defense = totalStats[12];
        speed = totalStats[13];
        luck = totalStats[14];
        precision = totalStats[6];
        resolve = totalStats[9];
        evasion = totalStats[7];
        // Example: stat 4 at 5, level 3, no life items: 100 + 50 + 20 = 170, and a small potion
        // heals 85.
        maxEnergy = 100 + 10 * totalStats[4] + 10 * (currentLevel - 1) + life;
        smallPotionHealing = maxEnergy / 2;
        reach = 32 + totalStats[5];
        // Energy is trimmed when the maximum drops, such as when an item comes off.
        energy = Math.min(energy, maxEnergy);
    }

    /**
     * Lays an item down in front of the hero, or behind him where a wall stands in front, out of
     * his reach until he steps on it again.
     */
    public void dropItem(Sprite item) {
        inventory.removeElement(item);
        for (int i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] == item) {
                slotSprites[i] = null;
            }
        }
        // Twice the pickup distance, so the dropped item lies beyond the hero's reach.
        int distance = 2 * GameCanvas.proximity;
        int dx = facing == 0 ? -distance : facing == 1 ? distance : 0;
        int dy = facing == 2 ? -distance : facing == 3 ? distance : 0;
        // Only the spot in front is tested; the spot behind is then used as it is.
        if (game.isBlocked(pixelX + dx, pixelY + dy)) {
            dx = -dx;
            dy = -dy;
        }
        item.x = pixelX + dx;
        item.y = pixelY + dy;
        item.setActive(true);
        computeStats(0);
    }

    /** The healing art's first step: empties the hero's list of monsters. */
    public void clearActors() {
        actorList.removeAllElements();
    }

    public void addActor(ArmyState actor) {
        if (actorList.indexOf(actor) == -1) {
            actorList.addElement(actor);
        }
    }

    /** Draws the hero between the passes of his learned arts. */
    public void paint(Graphics g) {
        // Pass 0 of the arts is drawn under the hero; passes 1 and 2 are drawn over him.
        for (int pass = 0; pass < 3; pass++) {
            if (pass == 1) {
                playerSprite.setPosition(pixelX - game.cameraX + offsetX, pixelY - game.cameraY);
                playerSprite.paint(g);
            }
            for (int i = 0; slots != null && i < slots.length; i++) {
                if (slots[i].level >= 0) {
                    slots[i].draw(g, pass);
                }
            }
        }
    }

    /** Writes the hero after the world's own fields; readFrom reads the same order. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(heroClass);
        out.writeByte(cellX);
        out.writeByte(cellY);
        out.writeInt(pixelX);
        out.writeInt(pixelY);
        out.writeByte(facing);
        // readFrom reads these in this exact order.
        int[] values = {level, progress, currentLevel, experience, nextLevelExperience, skillPoints, gold, energy,
            specialCount, difficultyBonus, totalScore, checkpoint};
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        for (int i = 0; i < statValues.length; i++) {
            out.writeInt(statValues[i]);
        }
        out.writeBoolean(levelUpMode);
        out.writeShort(mark);
        // readFrom reads the count as a signed byte, so up to 127 items load back.
        out.writeByte(inventory.size());
        for (int i = 0; i < inventory.size(); i++) {
            writeItem(out, (Sprite) inventory.elementAt(i));
        }
        for (int i = 0; i < slotSprites.length; i++) {
            out.writeBoolean(slotSprites[i] != null);
            if (slotSprites[i] != null) {
                writeItem(out, slotSprites[i]);
            }
        }
        // This flag tells readFrom whether the arts' own data follows.
        out.writeBoolean(slots != null);
        for (int i = 0; slots != null && i < slots.length; i++) {
            slots[i].save(out);
        }
        int selected = -1;
        for (int i = 0; slots != null && i < slots.length; i++) {
            // The index of selectedArt, or -1 when none is chosen.
            selected = slots[i] == selectedArt ? i : selected;
        }
        out.writeByte(selected);
    }

    public void readFrom(DataInputStream in) throws IOException {
        heroClass = in.readByte();
        cellX = in.readByte();
        cellY = in.readByte();
        pixelX = in.readInt();
        pixelY = in.readInt();
        facing = in.readByte();
        level = in.readInt();
        // Kept aside and set only after loadQuestText, so the saved value is the one that stays.
        int savedProgress = in.readInt();
        currentLevel = in.readInt();
        experience = in.readInt();
        nextLevelExperience = in.readInt();
        skillPoints = in.readInt();
        gold = in.readInt();
        energy = in.readInt();
        specialCount = in.readInt();
        difficultyBonus = in.readInt();
        totalScore = in.readInt();
        checkpoint = in.readInt();
        for (int i = 0; i < statValues.length; i++) {
            statValues[i] = in.readInt();
        }
        levelUpMode = in.readBoolean();
        mark = in.readShort();
        // Loading replaces the bag rather than adding to it.
        inventory.removeAllElements();
        for (int n = in.readByte(); n > 0; n--) {
            inventory.addElement(readItem(in));
        }
        for (int i = 0; i < slotSprites.length; i++) {
            slotSprites[i] = in.readBoolean() ? readItem(in) : null;
        }
        // A save without arts leaves the hero with none and none chosen.
        slots = null;
        selectedArt = null;
        if (in.readBoolean()) {
            game.createArts(this);
            for (int i = 0; i < slots.length; i++) {
                slots[i].load(in);
            }
        }
        int selected = in.readByte();
        if (selected >= 0) {
            selectedArt = slots[selected];
        }
        // A save written before the class was chosen brings the class choice back.
        if (heroClass < 0) {
            game.classChoicePending = true;
        } else {
            messages[1] = game.getString(1201 + heroClass);
        }
        actionPressed = false;
        moveLocked = false;
        mode = 0;
        game.loadQuestText(level, false);
        progress = savedProgress;
        computeStats(0);
        // A fallen hero's save comes back at full energy.
        if (energy <= 0) {
            energy = maxEnergy;
        }
    }

    private void writeItem(DataOutputStream out, Sprite item) throws IOException {
        out.writeByte(item.kind);
        out.writeByte(item.subtype);
        int[] values = {item.requiredLevel, item.price, item.guard, item.armor, item.parry, item.dodge, item.hit,
            item.cut, item.pierce, item.crush};
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        out.writeBoolean(item.special);
        out.writeBoolean(item.permanent);
        // -1 stands for no attribute list and 0 for an empty one; readItem keeps the difference.
        out.writeByte(item.attrTypes == null ? -1 : item.attrTypes.length);
        for (int i = 0; item.attrTypes != null && i < item.attrTypes.length; i++) {
            out.writeByte(item.attrTypes[i]);
            out.writeInt(item.attrValues[i]);
        }
    }

    private Sprite readItem(DataInputStream in) throws IOException {
        Sprite item = new Sprite(game);
        item.kind = in.readByte();
        item.subtype = in.readByte();
        item.requiredLevel = in.readInt();
        item.price = in.readInt();
        item.guard = in.readInt();
        item.armor = in.readInt();
        item.parry = in.readInt();
        item.dodge = in.readInt();
        item.hit = in.readInt();
        item.cut = in.readInt();
        item.pierce = in.readInt();
        item.crush = in.readInt();
        item.special = in.readBoolean();
        item.permanent = in.readBoolean();
        int n = in.readByte();
        if (n >= 0) {
            item.attrTypes = new byte[n];
            item.attrValues = new int[n];
            for (int i = 0; i < n; i++) {
                item.attrTypes[i] = in.readByte();
                item.attrValues[i] = in.readInt();
            }
        }
        // Icons are not saved; each is rebuilt from kind and subtype.
        item.icon = game.itemIcons[item.kind == 1 ? WEAPON_ICONS[item.subtype] : KIND_ICONS[item.kind]];
        return item;
    }
}
