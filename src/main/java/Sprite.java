import java.util.Enumeration;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item (carried, sold or lying in the world) or a flying projectile.
 * Kinds: 1 weapon (subtype 0 to 4), 2 and 3 armour, 4 ring, 5 amulet, 6 rune of the combat art
 * in slot subtype, 7 valuable, 8 and 9 potions.
 */
public class Sprite {

    /** Size of an item grid cell. */
    public static int cellWidth = 24;
    public static int cellHeight = 24;

    /** Equipment slot of each kind (index), as the equipment page lays the slots out. */
    private static final int[] SLOTS = {-1, 2, 4, 3, 0, 1};

    GameCanvas game;
    public byte kind;
    public byte subtype;
    public int requiredLevel;
    public int price;
    public Image icon;
    public byte[] attrTypes;
    public int[] attrValues;
    public int guard;
    public int armor;
    public int parry;
    public int dodge;
    public int hit;
    public int cut;
    public int pierce;
    public int crush;
    public boolean special;
    public boolean permanent;
    public int x;
    public int y;
    public byte spriteId = -1;

    /** Projectile state: facing (0 left, 1 right, 2 up, 3 down), step, hit size and range left. */
    private byte direction;
    private int speed;
    private int size;
    private int range;

    /** A blank item for the canvas's item creators to fill. */
    public Sprite(GameCanvas game) {
        this.game = game;
    }

    /**
     * A projectile of combat art source, fired by owner from (x, y); its four damage values are
     * those of an item (hit, cut, pierce, crush).
     */
    public Sprite(GameCanvas game, int x, int y, int size, byte direction, int speed, int hit, int cut, int pierce,
            int crush, GameSession owner, byte source) {
        this.game = game;
        this.x = x;
        this.y = y;
        this.size = size;
        this.direction = direction;
        this.speed = speed;
        this.hit = hit;
        this.cut = cut;
        this.pierce = pierce;
        this.crush = crush;
        // Range is spent speed per update: a reach of 10 gives 40 units of travel.
        range = owner.reach * 4;
    }

    /** Moves a projectile; it hits the first monster it reaches, and is gone when it hits, is blocked or runs out. */
    public void update(long dt) {
        // Items keep speed 0 from the blank constructor, so they never move here.
        if (speed == 0) {
            return;
        }
        // Only directions 0 and 1 move along x; 2 and 3 move along y only.
        x += direction == 0 ? -speed : direction == 1 ? speed : 0;
        y += direction == 2 ? -speed : direction == 3 ? speed : 0;
        range -= speed;
        // Range and walls are checked before monsters, so a projectile ending in a wall hits
        // nothing that update.
        boolean gone = range <= 0 || game.isBlocked(x, y);
        // The loop stops at the first hit, so one projectile damages at most one monster.
        for (Enumeration e = game.enemies.elements(); !gone && e.hasMoreElements();) {
            ArmyState enemy = (ArmyState) e.nextElement();
            // Monsters in mode 9 are skipped. The hit box is strictly within size on both axes.
            if (enemy.mode != 9 && Math.abs(enemy.posX - x) < size && Math.abs(enemy.posY - y) < size) {
                enemy.applyDamage(game.computeDamage(hit, crush, cut, pierce, enemy.defense, enemy.attack, enemy.speed,
                        enemy.luck), false);
                gone = true;
            }
        }
        if (gone) {
            // Clears the canvas's entities entry as well as the object list.
            game.entities[spriteId] = null;
            game.removeObject(this);
        }
    }

    /** The item's description for the message box, one '^' a line. */
    public String getInfo(boolean merchant) {
        String info = getName() + "^" + game.getString(1300) + " " + requiredLevel;
        // Order matches the labels 1302 to 1309; zero stats are left out.
        int[] stats = {hit, cut, pierce, crush, guard, armor, parry, dodge};
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] != 0) {
                info += "^" + game.getString(1302 + i) + " " + stats[i];
            }
        }
        // A null attrTypes means no attributes; attrValues must be at least as long.
        for (int i = 0; attrTypes != null && i < attrTypes.length; i++) {
            info += "^" + game.getString(1400 + attrTypes[i]) + " " + attrValues[i];
        }
        return info + "^" + game.getString(1301) + " " + getPrice(merchant);
    }

    private String getName() {
        // A rune takes the name of the art in its slot, once the hero has slots.
        if (kind == 6 && game.player.slots != null) {
            return game.getString(1360) + " " + game.player.slots[subtype].getTypeName();
        }
        // Kind 1 subtype 3 gives string 1313; kind 2 gives 1320 whatever its subtype.
        return game.getString(1300 + kind * 10 + (kind == 1 ? subtype : 0));
    }

    /** @return what the merchant asks when buying is set, else what he pays */
    public int getPrice(boolean buying) {
        // Integer division: a price of 10 sells back for 2.
        return buying ? price : price / 4;
    }

    /**
     * @return 2 when the item changes hands; a purchase is refused (0) while the hero's level is
     *         below the item's
     */
    public byte trade(boolean selling) {
        // Selling is never refused.
        if (!selling && requiredLevel > game.player.currentLevel) {
            return 0;
        }
        return 2;
    }

    /** The inventory's use action on this item, which stands at index in the inventory. */
    public void use(byte index) {
        GameSession hero = game.player;
        switch (kind) {
            case 6:
                // A rune is used up: it falls through to the removal below.
                hero.slots[subtype].levelUp();
                break;
            case 7:
                hero.gold += attrValues[0];
                break;
            case 8:
            case 9:
                // Healing never raises energy above maxEnergy.
                hero.energy = Math.min(hero.energy + attrValues[0], hero.maxEnergy);
                break;
            default:
                // Too low a level leaves the item where it is, in the inventory.
                if (requiredLevel > hero.currentLevel) {
                    return;
                }
                // The item takes its slot and whatever was there takes its place in the inventory.
                Sprite worn = hero.slotSprites[SLOTS[kind]];
                hero.slotSprites[SLOTS[kind]] = this;
                if (worn != null) {
                    // The swap keeps the inventory size, so nothing is removed.
                    hero.inventory.setElementAt(worn, index);
                    hero.computeStats(0);
                    return;
                }
                break;
        }
        // Reached by runes, valuables, potions, and equipment put into an empty slot.
        hero.inventory.removeElementAt(index);
        hero.computeStats(0);
    }

    /** Makes this a quest reward of kind k, built by the canvas's item creators. */
    public void setKind(int k) {
        switch (k) {
            case 1:
                game.createWeapon(this, (byte) -1, -1);
                break;
            case 2:
                game.createShield(this, -1);
                break;
            case 3:
                game.createArmor(this, -1);
                break;
            case 4:
                game.createRing(this, -1);
                break;
            case 5:
                game.createAmulet(this, -1);
                break;
            case 8:
                game.createHealingPotion(this);
                break;
            case 9:
                game.createSmallPotion(this);
                break;
            case 6:
                // Only kind, icon and price are set; subtype stays as it was.
                kind = 6;
                icon = game.itemIcons[10];
                game.computePrice(this);
                break;
            default:
                // Any other k, 7 included, gives a valuable.
                kind = 7;
                icon = game.itemIcons[5];
                attrTypes = new byte[] {11};
                // Integer arithmetic: areaDifficulty 6 gives 50, 1 gives 8.
                attrValues = new int[] {100 * game.areaDifficulty / 12};
                break;
        }
    }

    /** An active item lies in the world; an inactive one is carried by the hero. */
    public void setActive(boolean active) {
        if (active) {
            spriteId = game.addSprite(this);
            game.refreshSprites();
        } else if (game.player.inventory.indexOf(this) == -1) {
            game.player.inventory.addElement(this);
        }
    }

    /** Draws the item's icon, or a projectile's flash, at (x, y) with a Graphics anchor. */
    public void draw(Graphics g, int x, int y, int anchor, boolean own) {
        if (icon != null) {
            g.drawImage(icon, x, y, anchor);
        } else {
            g.setColor(0xFFFF80);
            // A flash is a disc of diameter size, centred on x, with its bottom at y; the anchor
            // is not used.
            g.fillArc(x - size / 2, y - size, size, size, 0, 360);
        }
    }
}
