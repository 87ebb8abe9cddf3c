import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas
    implements PlayerListener, Runnable, CommandListener
  {
  //{{{ Fields
  //##################################################

  public DataReader reader;
  public short[] shortTable;
  public static boolean paused;
  private boolean started;
  public byte[] byteData;
  private boolean enabled = true;
  public boolean changed;
  private Display display;
  protected int backColor = 0xffffff;
  protected boolean paused2;

  // supported audio content types
  static final String[] mimeTypes =
  {
      "audio/midi",
      "audio/x-wav",
      "audio/amr",
      "audio/mmf",
      "audio/x-smaf",
      "audio/mp3"
  };
  Player[] players;
  InputStream[] streams;
  boolean[] enabledFlags;
  int bsCounter;
  public int activePlayers;
  String contentType;
  String resourceName;
  public Command command;
  Form form;
  Form secondForm;
  int choiceIndex;

  public static byte TILE_EMPTY = 0x01;
  public static byte SIDE_IMAGE = 3;

  /** Total elapsed time */
  public int elapsedTime = 0;
  /** Time elapsed since last animation frame */
  public int frameTime = 0;
  /** Remaining vibration time */
  public long vibrateTime = 0L;
  /** Forces the next unchanged key state to be ignored once */
  public boolean flagA = false;
  public boolean flagD = false;
  public boolean flagE;

  public int screenWidth  = ((Canvas) this).getWidth();
  public int screenHeight = getHeight();

  // current game session
  public GameSession hero;
  public byte gameMode = 2;  // game mode
  public int screenState = 32;// screen mode

  public long lastInput = 0L;// last keyboard state (for key UP/DOWN)
  public long prevInput = 0L;// previous value
  public long lastTime = 0L;// number of frames the same keys have been held

  public Image doorImage = null;// tile image
  public boolean selected;// bitmap font in use
  public int lineHeight;// line height

  public int cameraX = 0;         // X camera position
  public int cameraY = 0;         // Y camera position
  public boolean flagR = false;
  public boolean firstFrame = true;
  public boolean active = true;
  public Monsters army = null;
  public byte[][] levels = (byte [][])null;
  public byte saveSlot = 0;
  public TileMap backgroundLayer = null;
  public TileMap tileMap = null;
  // dynamic objects
  public Vector dynamics = null;
  public Sprite[] barriers = null;
  public boolean[] pendingFlags = new boolean[12];
  public boolean flagF = false;

  public static int MAP_COLS  = 100;
  public static int mapRows = 100;
  public static int viewCols = 80;
  public static int viewRows = 80;
  public static int tileWidth = 32;
  public static int tileHeight = 32;
  public static int hitRadius = 15;
  public String emptyText = "";
  public static byte stepSize = 6;
  public boolean needsReset = false;
  boolean loaded = false;
  boolean flagY = false;// move the hero by one cell
  boolean flagK = false;// move the hero back to the saved cell
  boolean allUnlocked = false;
  int selectedRow = 0;
  int selectedCol = 0;
  public MenuState activeMenu = null;
  public int cameraOffsetX = 0;
  public int cameraOffsetY = 0;
  public static int TILE_H = 8;
  public static int TILE_W = 8;
  boolean loading2 = false;
  public Vector objectList = null;
  public boolean flagV = false;
  public boolean busy2 = false;
  public String message = "";
  public int flashState = 0;
  public int counter = 0;
  /** First visible line of the flash message */
  public int flashScroll = 0;
  /** Number of lines of text visible in the flash message scroll box */
  public int visibleRows = 13;
  public boolean flashScrollable = false;
  public boolean dirty3 = true;
  /** All the lines of text in the flash message */
  public Vector flashLines = new Vector();
  /** Index within message of the next character to be processed */
  public int charIndex = 0;
  /** Length of the message string */
  public int textLength = message.length();
  public int lineHeight2 = 0;
  public int contentWidth = screenWidth;
  public int contentHeight = screenHeight;
  public int barWidth = 50;
  public int barX = contentWidth - barWidth >> 1;
  public int barY = lineHeight;
  String lineBuffer = "";    // buffer for accumulating text
  String nameText = "";      // buffer for word in text processing
  public Font font = Font.getFont(0, 0, Font.SIZE_SMALL);   // current font
  boolean loaded3 = false;
  //}}}

  public void tick(long tick_time)
    {
    // The first tick only starts the title music and loads the game; normal updates begin on the
    // next tick.
    if (firstFrame)
      {
      firstFrame = false;
      stopAll();
      startPlayback(0, 231, -1, false);
      loadGame();
      return;
      }

    if (loaded)
      {
      loaded = false;
      if (!busy2)
        {
        advanceScript();
        }
      }

    if (allUnlocked)
      {
      allUnlocked = false;
      for (int ii2 = 0; ii2 < hero.animations.length; ii2++)
        {
        hero.animations[ii2].reset();
        }
      }

    // restore the saved position
    if (flagK && !busy2)
      {
      flagK = false;
      hero.posX = (byte) hero.values[0];
      hero.posY = (byte) hero.values[1];
      enterCell(hero.posX, hero.posY, false);
      return;
      }

    // step one cell in the hero's direction
    if (flagY)
      {
      flagY = false;
      // Modes 0..3 are left, right, up, down; the hero stays inside columns 0..11 and rows 0..9.
      switch(hero.mode)
        {
        case 0:
          hero.posX = (byte) Math.max(0, hero.posX-1);
          break;
        case 1:
          hero.posX = (byte) Math.min(11, hero.posX+1);
          break;
        case 2:
          hero.posY = (byte) Math.max(0, hero.posY-1);
          break;
        case 3:
          hero.posY = (byte) Math.min(9, hero.posY+1);
          break;
        default:
          break;
        }
      enterCell(hero.posX, hero.posY, false);
      return;
      }

    elapsedTime += (int)tick_time;
    frameTime += (int)tick_time;

    updateParticles(tick_time);
    if (vibrateTime > 0L)
      {
      vibrateTime -= tick_time;
      vibrate(50L);
      }

    long keys = getKeyState();

    // lastTime counts consecutive ticks with the same nonzero key state, and resets when keys
    // change or are released.
    if ((keys != 0L) && (keys == prevInput))
      {
      lastTime++;
      }
    else
      {
      lastTime = 0L;
      }

    prevInput = keys;

    // ignore an unchanged key state on screens that need single presses
    if ((screenState != 0 && screenState != 16 && message == "" || flagA) && keys == lastInput)
      {
      keys = 0L;
      flagA = false;
      }
    else
      {
      lastInput = keys;
      }

    if ((message != "") && screenState != 1)
      {
      scrollFlashMessage(keys);
      return;
      }

    handleMenuAction();

    switch (screenState)
      {
      case 0:
        if (needsReset)
          {
          handleSaveChoice(tick_time, keys);
          return;
          }
        if (pendingFlags[0])
          {
          message = getString(2000);
          layoutFlashMessage();
          flashState = 1;
          pendingFlags[0] = false;
          flagF = true;
          setViewMode(1);
          return;
          }
        if (pendingFlags[8])
          {
          message = getString(2008);
          layoutFlashMessage();
          pendingFlags[8] = false;
          return;
          }
        if (pendingFlags[1])
          {
          message = getString(2001);
          layoutFlashMessage();
          dirty3 = true;
          pendingFlags[1] = false;
          return;
          }
        // active is true only before the first play tick; that tick runs the hero with zero time
        // and no keys and shows the quest intro text, if any.
        if (active)
          {
          active = !active;
          hero.update(0L, 0L);
          if ((hero.strings != null) && (hero.strings[1] != null))
            {
            message = hero.strings[1];
            layoutFlashMessage();
            }
          return;
          }

        if (hero != null)
          {
          hero.update(tick_time, keys);
          if (!busy2)
            {
            checkQuestGoal();
            }
          centerCamera();
          }

        // Reset before the monster loop so each update can count itself again this frame.
        Monsters.activeCount = 0;
        for (int index = 0; index < dynamics.size(); index++)
          {
          Monsters tmp_lb = (Monsters) dynamics.elementAt(index);
          tmp_lb.update(tick_time);
          tmp_lb.advance();
          }

        for (int ii = 0; ii < barriers.length; ii++)
          {
          Sprite tmp_lh = barriers[ii];
          if (tmp_lh != null)
            {
            tmp_lh.update(tick_time);
            }
          }
        collectItems();

        if ((army != null) && (gameMode == 0))
          {
          army.update(tick_time, keys);
          }

        if (hero.overlay != null)
          {
          hero.overlay.update(tick_time, keys);
          }

        // Sorting the draw list every frame keeps it in depth order as objects move.
        sortByKey(objectList);
        updateMovement();
        break;
      case 1:
        scrollFlashMessage(keys);
        if (flagV && (message == ""))
          {
          flagV = false;
          if (counter == 0)
            {
            resetGame(false);
            }
          else
            {
            busy2 = true;
            }
          }

        if (flagR && (message == ""))
          {
          handlePointer(selectedCol, selectedRow);
          return;
          }
        // On the final page of the pending message, every pending hint is cleared before saving so
        // none shows again after a reload.
        if (flagF && (message == "") && counter == 1)
          {
          for (int i = 0; i < pendingFlags.length; i++)
            {
            pendingFlags[i] = false;
            }
          writeSave(false);
          }

        if (message == "")
          {
          setViewMode(0);
          }
        return;
      case 4:
        if (pendingFlags[2])
          {
          flashState = 0;
          message = getString(2002);
          layoutFlashMessage();
          counter = 0;
          dirty3 = true;
          pendingFlags[2] = false;
          return;
          }
        handleEditKeys(tick_time, keys);
        break;
      case 16:
        if (pendingFlags[4])
          {
          flashState = 0;
          message = getString(2004);
          layoutFlashMessage();
          counter = 0;
          dirty3 = true;
          pendingFlags[4] = false;
          return;
          }
        processKeyFlags(tick_time, keys);
        break;
      case 26:
        if (pendingFlags[6])
          {
          flashState = 0;
          message = getString(2006);
          counter = 0;
          layoutFlashMessage();
          dirty3 = true;
          pendingFlags[6] = false;
          return;
          }
        handleMainKeys(tick_time, keys);
        break;
      case 27:
        handleNavKeys(tick_time, keys);
        break;
      case 28:
        handleListKeys(tick_time, keys);
        break;
      case 29:
        if (pendingFlags[3])
          {
          flashState = 0;
          message = getString(2003);
          counter = 0;
          layoutFlashMessage();
          dirty3 = true;
          pendingFlags[3] = false;
          return;
          }
        handleEditKeys(tick_time, keys);
        break;
      case 30:
        if (pendingFlags[7])
          {
          flashState = 0;
          message = getString(2007);
          layoutFlashMessage();
          counter = 0;
          dirty3 = true;
          pendingFlags[7] = false;
          return;
          }
        handleConfirmKeys(tick_time, keys);
        break;
      case 33:
        handleTabSelect(tick_time, keys);
        break;
      default:
        break;
      }
    }

  private void handleSaveChoice(long tick_time, long keys)
    {
    // offer the restart choices
    if (needsReset && !flagE && !flagD)
      {
      String[] newHelpTxt = new String[3];
      newHelpTxt[0] = getString(1201);
      newHelpTxt[1] = getString(1202);
      newHelpTxt[2] = getString(1203);
      emptyText = getString(1205);
      setMenu(newHelpTxt);
      return;
      }
    if (needsReset && flagD)
      {
      return;
      }
    if (needsReset && flagE)
      {
      hero.turn = saveSlot;
      hero.setStage(0);
      createActors(hero);
      needsReset = false;
      flagE = false;
      // Turn 1 starts with two permanent, inactive bombs already placed.
      if (hero.turn == 1)
        {
        hero.animations[2].reset();
        Sprite s = new Sprite(this);
        s.permanent = true;
        createBomb(s);
        s.setActive(false);
        s = new Sprite(this);
        s.permanent = true;
        createBomb(s);
        s.setActive(false);
        }
      hero.checkpoint = hero.startCheckpoint;
      writeSave(false);
      return;
      }
    }

  /** Fills the menu tile layer from the level cells; empty cells get tile 12. */
  public void buildTileImage()
    {
      if (activeMenu == null)
        {
        activeMenu = new MenuState(48, 40, doorImage, TILE_W, TILE_W, null);
        }
      for (int rr = 0; rr < 40; rr++)
        {
        for (int cc = 0; cc < 48; cc++)
          {
          byte cell = levels[rr][cc];
          if (cell != 0)
            {
            activeMenu.setCell(cc, rr, cell);
            }
          else
            {
            activeMenu.setCell(cc, rr, 12);
            }
          }
        }
    }

  /** Scrolls the tile view with the direction keys. */
  public void processKeyFlags(long tick_time, long keys)
    {
    if (message == "" && (keys & 0x8000L) != 0L)
      {
      setViewMode(0);
      }

    // left / right
    if ((keys & 0x10L) == 0L && (keys & 0x10000L) == 0L)
      {
      // The view scrolls one tile per tick and stays inside 0..48 tiles across and 0..40 down,
      // matching the 48x40 grid filled by buildTileImage. A left or up key takes priority over
      // right or down.
      if (((keys & 0x40L) != 0L || (keys & 0x20000L) != 0L) && cameraOffsetX < 48 * TILE_W)
        {
        cameraOffsetX += TILE_W;
        }
      }
    else if (cameraOffsetX > 0)
      {
      cameraOffsetX -= TILE_W;
      }

    // up / down
    if ((keys & 4L) == 0L && (keys & 0x40000L) == 0L)
      {
      if (((keys & 0x100L) != 0L || (keys & 0x80000L) != 0L) && cameraOffsetY < 40 * TILE_H)
        {
        cameraOffsetY += TILE_H;
        }
      }
    else if (cameraOffsetY > 0)
      {
      cameraOffsetY -= TILE_H;
      }
    }

  /** Cocktail sort of the vector by depth. */
  public void sortByKey(Vector vector)
    {
    int i = 0;
    int h = vector.size();
    int g = -1;
    if (h != 0)
      {
      // Each pass bubbles the deepest element to the end, then the shallowest back to the front,
      // shrinking the range from both sides. A pass with no swap ends the sort. An object whose
      // depth cannot be read is left where it is.
      while (g < h)
        {
        boolean flagN2 = false;
        g++;
        h--;
        for (int n2 = g; n2 < h; n2++)
          {
          // i never changes from 0, so these checks never stop the sort.
          if (i != 0)
            {
            return;
            }
          Object object = vector.elementAt(n2);
          Object object2 = vector.elementAt(n2 + 1);
          try
            {
            if (depthOf(object) > depthOf(object2))
              {
              Object tmp = vector.elementAt(n2);
              vector.setElementAt(vector.elementAt(n2 + 1), n2);
              vector.setElementAt(tmp, n2 + 1);
              flagN2 = true;
              }
            }
          catch (Exception exception)
            {
            }
          }
        if (!flagN2)
          {
          return;
          }
        int i2 = h;
        while (--i2 >= g)
          {
          if (i != 0)
            {
            return;
            }
          try
            {
            if (depthOf(vector.elementAt(i2)) > depthOf(vector.elementAt(i2 + 1)))
              {
              Object object = vector.elementAt(i2);
              vector.setElementAt(vector.elementAt(i2 + 1), i2);
              vector.setElementAt(object, i2 + 1);
              flagN2 = true;
              }
            }
          catch (Exception exception)
            {
            }
          }
        if (!flagN2)
          {
          return;
          }
        }
      }
    }

  /** Centers the camera on the hero. [cameraX, cameraY] show
    * the upper left corner of the visible screen */
  public void centerCamera()
    {
    switch (gameMode)
      {
        case 0:
          cameraX = Math.min(viewCols*tileWidth
                                   -((Canvas)this).getWidth(),
                Math.max(0, hero.playerPixelX
                                   -((Canvas)this).getWidth()/2));
          cameraY = Math.min(viewRows*tileHeight-getHeight(),
                Math.max(0, hero.playerPixelY-getHeight()/2));
        // Falls through to case 1, so mode 0 computes the same clamped position twice; adding a
        // break here changes nothing as long as both cases stay identical.
        case 1:
          cameraX = Math.min(viewCols*tileWidth
                                   -((Canvas)this).getWidth(),
                Math.max(0, hero.playerPixelX
                                   -((Canvas)this).getWidth()/2));
          cameraY = Math.min(viewRows*tileHeight-getHeight(),
                Math.max(0, hero.playerPixelY-getHeight()/2));
          break;
        case 2:
          cameraX = Math.min(MAP_COLS*tileWidth
                                   -((Canvas)this).getWidth(),
                Math.max(0, hero.playerPixelX
                                   -((Canvas)this).getWidth()/2));
          cameraY = Math.min(mapRows*tileHeight-getHeight(),
                Math.max(0, hero.playerPixelY-getHeight()/2));
          break;
        default:
          break;
      }
    } // centerCamera

  /** Generates all lines of text for the flash message and puts them
    * in flashLines. */
  public void layoutFlashMessage()
    {
    flashLines = new Vector();
    char ch = ' ';
    dirty3 = false;
    if (loaded3)
      {
      loading2 = true;
      }
    counter = 0;
    flashState = 0;
    textLength = message.length();
    lineHeight2 = 0;
    contentWidth = screenWidth;
    contentHeight = screenHeight;
    // The message box width comes from the data reader; lines wrap 25 pixels short of that width.
    barWidth = reader.readUnsigned(1440);
    barX = (contentWidth - barWidth) >> 1;
    barY       = selected ?
                       lineHeight :
                       font.getHeight();
    charIndex = 0;
    nameText = "";
    lineBuffer       = "";
    try
      {
      // Runs one step past the end so the last word is flushed: a space, '^' or the end closes a
      // word, and '^' also forces a line break.
      while (charIndex <= textLength)
        {
        if ((charIndex == textLength) ||
            ((ch = message.charAt(charIndex)) == ' ') || (ch == '^'))
          {
          if (measureText(lineBuffer + nameText) < barWidth-25)
            {
            lineBuffer += (lineBuffer.equals("") ?
                           nameText :
                           " " + nameText);
            nameText = "";
            }
          if (measureText(lineBuffer + nameText) >= barWidth-25
              || ch == '^' || charIndex == textLength)
            {
            flashLines.addElement(lineBuffer);
            lineBuffer = nameText;
            nameText = "";
            // If the last word did not fit and was carried over, it gets its own line here.
            if (charIndex == textLength && !lineBuffer.equals(""))
              {flashLines.addElement(lineBuffer);}
            }
          }
        else
          {
          nameText += ch;
          }
        charIndex++;
        }
      }
    catch(StringIndexOutOfBoundsException e)
      {
      showScreen(new Alert("STRING ERROR in calcFlashMsg" + e));
      }
    // Scrolling is enabled only when the lines fill the visible box; at exactly visibleRows lines
    // the limit below is zero, so it cannot move.
    flashScrollable = flashLines.size() >= visibleRows;
    flashScroll = 0;
    }//layoutFlashMessage

  /** Scrolls the flash message one line up or down when the matching key is pressed. */
  public void scrollFlashMessage(long keys)
    {
    if (message != null
        && message.length() > 0
       && !loading2)
      {
      if (((keys & 4L) > 0L || (keys & 0x40000L) > 0L) && flashScrollable && flashScroll > 0)
        {
        flashScroll--;
        }
      else if (((keys & 0x100L) > 0L || (keys & 0x80000L) > 0L) && flashScrollable && flashScroll < flashLines.size() - visibleRows)
        {
        flashScroll++;
        }
      }
    }

  /** Reads a big-endian int from four unsigned bytes. */
  public int readInt(int offset)
    {
    int result = 0;
    int i = 4;
    // The first byte lands in bits 24..31, so bytes 01 02 03 04 give 0x01020304. A high first byte
    // gives a negative int.
    for (int j = 0, shift = (i - 1) * 8; j < i; j++, shift -= 8)
      {
      result |= (reader.readUnsigned(offset + j))
          << shift;
      }
    return result;
    }
  public void addObject(Object ob)
    {
    if(objectList == null)
      {
      // The list holds at most hitRadius objects at its initial capacity; further adds are dropped
      // while it is full, and duplicates are never added.
      objectList = new Vector(hitRadius);
      }
      if (objectList.size() < (objectList.capacity()))
        {
        if (objectList.indexOf(ob) == -1)
          {
          objectList.addElement(ob);
          }
      }
    }
  public void removeObject(Object o)
    {
    if (objectList != null && objectList.indexOf(o) != -1)
      {
      objectList.removeElement(o);
      }
    // Repeats until every copy of the object is gone.
    if (objectList != null && objectList.indexOf(o) != -1)
      {
      removeObject(o);
      }
    }

  /** Applies the current goal's reward and advances to the next goal,
    * or shows the final message after the last one. */
  public void advanceScript()
    {
    Object  itemCrest = null;
    Object obj = null;
    Sprite crest = null;
    String msgStr1 = hero.strings[3];
    flashState = 0;
    int[] conditions7 = hero.values;
    String[] strings7 = hero.strings;
    // Saves the hero's cell and pixel position before the reward is applied.
    hero.savedPos[0] = hero.posX;
    hero.savedPos[1] = hero.posY;
    hero.savedPos[2] = hero.playerPixelX;
    hero.savedPos[3] = hero.playerPixelY;
        switch (conditions7[5])
          {
          case 1:
            hero.gold += conditions7[6];
            break;
          case 2:
            // The reward value is scaled to 12%, so 50 gives 6.
            crest = spawnItem(7, conditions7[6]*12/100, false);
            break;
          case 3:
            crest = new Sprite(this);
            crest.setKind(conditions7[6]);
            break;
          default:
            break;
          }
        if (crest != null)
          {
          // The reward sprite is centred horizontally on the goal point by subtracting half a tile
          // width.
          crest.x = conditions7[2]
              - (tileMap.getWidth() >> 1);
          crest.y = conditions7[3];
          expandTile(tileMap, crest.x/tileMap.getWidth(),
              crest.y/tileMap.getHeight());
          addSprite2(crest);
          }
    // Clears the first seven goal values so the finished goal cannot fire again.
    for (int i82 = 0; i82 < 7; i82++)
      {
      conditions7[i82] = -1;
      }
    // Levels below 32 chain the next quest's intro onto the completion text, joined with '^' so it
    // starts on a new line. After the last level, flagV ends the game once the message is closed.
    if (hero.level < 32)
      {
      loadQuestText(++hero.level, true);
      String msgStr2 = hero.strings[1];
      if (msgStr1 != null)
        {
        if (msgStr2 != null)
          {
          msgStr1 += "^" + msgStr2;
          }
        }
      else if (msgStr2 != null)
        {
        msgStr1 = msgStr2;
        }
      if (msgStr1 != null)
        {
        message = msgStr1;
        layoutFlashMessage();
        }
      startPlayback(1, 230, 1, false);
      hero.dirtyFlag = false;
      writeSave(false);
      }
    else
      {
      message = msgStr1;
      layoutFlashMessage();
      flashState = 1;
      flagV = true;
      setViewMode(1);
      hero.mark = (short) hero.totalScore;
      }
    }

  /** Puts the sprite in the first free slot and returns its index, or -1. */
  public byte addSprite(Sprite sprite)
    {
    byte n2 = -1;
    // Returns -1 when every slot is taken; the byte index limits the slot count to 127.
    for (byte i = 0; i < barriers.length; ++i)
      {
      if (barriers[i] == null)
        {
        barriers[i] = sprite;
        n2 = i;
        break;
        }
      n2 = -1;
      }
    return n2;
    }

  /** Returns the width in pixels of the given text */
  public int measureText(String input)
    {
    int resultwidth = 0;
    // The bitmap font has capitals only, so widths are measured on the upper-cased text.
    if (this.selected)
      {
      String textInCAPS = input.toUpperCase();
      char[] chars = textInCAPS.toCharArray();
      for (int i = 0; i < textInCAPS.length(); i++)
        {
        resultwidth+=charWidth(chars[i]);
        }
      } else
      {
      resultwidth = font.stringWidth(input);
      }
    return resultwidth;
    }

  /** Returns the number of pixels wide char is. */
  public byte charWidth(char ch)
    {
    // Default glyph width is 7; punctuation is 3 and narrow glyphs are 5, so "I." measures 8.
    byte result = 7;
    if ( (ch == '.')
         || (ch == ',')
         || (ch == ':')
         || (ch == '`') )
      {
      result = 3;
      }
    if (ch == '1'
        || ch == '<'
        || ch == '>'
        || ch == '('
        || ch == ')'
        || ch == '-'
        || ch == 'I')
      {
      result = 5;
      }
    return result;
    }

/** Wraps input (in CAPS) into width. Puts the result into output */
  public void wrapText(Vector output, String input, int width)
    {
    int inputlength = input.length(); // input string length
    int index = 0; // input string index
    // Stores break points for one line, up to 15 spaces or hyphens; more than that overflows the
    // array.
    int[] masterindexes = new int[15]; // line lengths up to each break point
    StringBuffer result = new StringBuffer(); // current line
    String truncated = input.toUpperCase();
    output.removeAllElements();
    try
      {
      while (index < inputlength)
        {
        result.setLength(0);
        boolean brema = false; // line ends at a natural break
        int rindex = -1; // last break point
        int allpixels = 0; // line width so far

        char tmp = truncated.charAt(index);
        // One leading space or newline is dropped so a wrapped line never starts blank.
        if ((tmp == ' ') || (tmp == '\n'))
          {
          index++;
          }
        int cindex = index; // line start
        int c2 = 0; // characters in the line
        while (true)
          {
          fillindexes:
            {
            if (index < inputlength)
              {
              tmp = truncated.charAt(index++);
              if ( (tmp != '\n')
                   && (tmp != '^')
                   && (index <= inputlength))
                {
                allpixels += charWidth(tmp);
                if (allpixels <= width)
                  {
                  if ( (tmp == ' ') || (tmp == '-'))
                    {
                    rindex++;
                    masterindexes[rindex] = c2 + 1;
                    }
                  result.append(tmp);
                  break fillindexes;
                  }
                index--;
                }
              }
            else
              {
              if (c2 <= 0)
                break fillindexes;
              brema = true;
              }
            if ( (tmp == ' ') || (tmp == '^') || (tmp == '-'))
              brema = true;
            if ( (index < inputlength)
                 && ( (truncated.charAt(index) == ' ')
                      || (truncated.charAt(index) == '^')))
              brema = true;
            // cut back to the last break point
            if ((!brema) && (rindex != -1))
              {
              result.setLength(masterindexes[rindex]);
              index = cindex + masterindexes[rindex];
              }
            output.addElement(result.toString());
            break;
            }
          c2++;
          }
        }
      }
    catch(StringIndexOutOfBoundsException e)
      {
      showScreen(new Alert("STRING ERROR in wordWrap" + e));
      }
    }

  /** Reads a level of two 4-bit cells per byte into level and returns
   * the two header bytes. */
  public byte[] readTileMap(byte action, int levelNum,
                           byte[][] level)
      throws IOException
    {
    DataInputStream levels = new DataInputStream(DataReader.openStream(
        levelNum));
    byte tilecount = levels.readByte();
    byte tilecount2 = levels.readByte();
    byte mapdata;
    byte a2;
    byte b2;
    // The byte loop counters limit a level to 127 rows and columns; larger arrays would overflow
    // the counter and never end the loop.
    for (byte i = 0; i < level.length; i++)
      {
      // Steps two columns per byte, so level[0].length must be even or the j+1 write goes out of
      // bounds. Every row is assumed to be as wide as row 0.
      for (byte j = 0; j < level[0].length; j+=2)
        {
        mapdata = levels.readByte();
        // Splits one byte into two 4-bit cells, high nibble first: 0x3A gives cell 3 then cell 10.
        // Masking keeps both in 0..15, so the abs calls below never change a value.
        a2 = (byte) ((((int)mapdata & 0xf0) >> 4));
        b2 = (byte) ((int)mapdata & 0x0f);
        level[i][j] = (byte) Math.abs(a2);
        level[i][j+1] = (byte) Math.abs(b2);
        }
      }

    return new byte[]{tilecount,tilecount2};
    }

  /** Translates map coordinates (x,y) to screen coordinates. */
  public int[] toScreenCoords(int x, int y)
    {
    int[] data = new int[2];
    data[0] = x - cameraX;
    data[1] = y - cameraY;
    return data;
    }//toScreenCoords(int, int)

  /** Returns the cells of both layers under the map point (sx, sy) and
   * its screen position. */
  public int[] computeTileOffsets(int sx, int sy, boolean center,
                                  Animation an)
    {
    int[] data = new int[6];
    if ((backgroundLayer != null)
        && (tileMap != null))
      {
      int aw = backgroundLayer.getCellHeight();
      int sAct = backgroundLayer.getCellWidth();
      int dAct = tileMap.getHeight();
      int xa1 = tileMap.getWidth();
      // Cell indices for the background layer come first, then for tileMap; both use integer
      // division, so negative points round toward zero.
      data[0] = sx / sAct;
      data[1] = sy / aw;
      data[2] = sx / xa1;
      data[3] = sy / dAct;
      int firsthz = backgroundLayer.getColumnCount();
      int lstvt = backgroundLayer.getRowCount();
      // Centered mode keeps the point at screen centre, except near the map edges where the camera
      // stops. With a 240-pixel screen and a 100-column, 32-pixel-wide map, x = 3190 gives 240 +
      // (3190 - 3200) = 230.
      if (center)
        {
        if (sx < screenWidth / 2)
          data[4] = sx;
        else if (sx > firsthz * tileWidth - screenWidth / 2)
          data[4] = screenWidth + (sx - firsthz * tileWidth);
        else
          data[4] = screenWidth / 2;
        if (sy < screenHeight / 2)
          data[5] = sy;
        else if (sy > lstvt * tileHeight - screenHeight / 2)
          data[5] = screenHeight + (sy - lstvt * tileHeight);
        else
          data[5] = screenHeight / 2;
        }
      else
        {
        int[] truth2 = toScreenCoords(sx, sy);
        data[4] = truth2[0];
        data[5] = truth2[1];
        }
      }
    return data;
    }
  }
