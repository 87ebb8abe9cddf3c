import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements PlayerListener,Runnable,CommandListener
{
	public DataReader helper;
	public short[] shortTable;
	public short[] altShortValues;
	public static boolean paused;
	private boolean loaded;
	public byte[] byteData;
	private boolean firstFrame=true;
	public boolean dirty2;
	Thread animThread;
	boolean ready=true;
	protected int backColor=0xFFFFFF;
	boolean blinkOn;
	protected int cursorY2=-1;
	String[] bonusNames;
	long lastTickTime;
	boolean pending;
	Player[] players;
	boolean[] soundFlags;
	Form infoForm;
	List menuList;
	Thread loaderThread;
	public static byte titleIcon=3;
	public static byte borderImage=6;
	public static byte edgeRight=7;
	public static byte cornerIcon=3;
	public boolean flagA=false;
	public boolean flagD=false;
	public boolean flagE;
	public int screenWidth=getWidth();
	public int screenHeight=getHeight();
	public boolean[] enabledTabs=null;
	public GameSession player;
	public long elapsedTime=0L;
	protected Image backgroundImage=null;
	public Image[] iconImages=null;
	public Image[] enemyImages=null;
	public int lineHeight;
	public boolean hudVisible=true;
	public boolean cursorAtBack=false;
	public boolean inputLocked2=false;
	public boolean flagJ=false;
	public Army army=null;
	public byte cursor=0;
	public byte screenId=1;
	public byte saveSlot=0;
	public byte[][] labelPositions={{1,0},{1,7},{2,5},{3,0},{3,3},{4,2},{5,6},{6,3},{6,9},{8,7},{9,6},
			{10,4},{10,8}};
	public int[][] cellPixelPos=new int[13][2];
	public int selectedIndex=-1;
	public String[] labels=null;
	public String emptyText="";
	public static byte sideIcon=6;
	public String message="";
	public int flashState=0;
	public int counter=0;
	public int visibleRows=13;
	byte heldIndex=-1;

	// Key handling for the trade screens (21, 22 and 23)
	public void handleMainKeys(long dT, long pressed)
	{
		// Every call starts with cursorAtBack cleared, so the back position never carries over
		// between key events on the trade screens.
		cursorAtBack=false;
		// The back key acts only when no message is showing. This compares references, so it works
		// only while every "no message" assignment uses the empty literal.
		if (message==""&&(pressed&0x8000L)!=0)
		{
			cursor=0;
			// While flagD is set, the back key only clears it and leaves the screen as it was.
			if (flagD)
			{
				flagD=false;
			}
			else
			{
				switch (screenId)
				{
					case 21:
					case 22:
						screenId=23;
						cursor=0;
						break;
					case 23:
						cursor=0;
						setViewMode(0);
						break;
				}
			}
		}
		
		// flagE marks a confirmed choice. saveSlot picks the action: 0 shows info, 1 trades, 3
		// switches to screen 23. flagE is flipped back off once the action has run.
		if (flagE)
		{
			switch (saveSlot)
			{
				case 0:
				{
					String m;
					if (screenId==22)
					{
						m=((Sprite)army.enabledFlags.elementAt(cursor)).getInfo(screenId==22);
					}
					else
						m=((Sprite)player.items.elementAt(cursor)).getInfo(screenId==22);
					message=m;
					layoutFlashMessage();
					break;
				}
				case 1:
				{
					switch (screenId)
					{
						case 21:
							if (cursor<player.items.size())
							{
								Sprite s=((Sprite)player.items.elementAt(cursor));
								// When selling, the price is credited before trade(true) runs. The
								// item leaves the inventory only when trade returns 2.
								player.gold+=s.getPrice(false);
								if (s.trade(true)==2)
								{
									player.items.removeElementAt(cursor);
								}
							}
							break;
						case 22:
							// A purchase needs free inventory space, a cursor inside the offer
							// list, and enough gold for the price.
							if (cursor<army.enabledFlags.size()&&player.items.size()<GameSession.maxItems)
							{
								Sprite s=((Sprite)army.enabledFlags.elementAt(cursor));
								if (player.gold-s.getPrice(true)>=0)
								{
									byte add=s.trade(false);
									// A zero from trade(false) cancels the purchase and no gold is
									// taken. Only a result of 2 puts the sprite into the player's
									// items; any other nonzero result still charges and removes
									// the offer.
									if (add!=0)
									{
										player.gold-=s.getPrice(true);
										army.enabledFlags.removeElementAt(cursor);
										if (add==2)
											player.items.addElement(s);
									}
								}
								else
								{
									message=getString(804);
									layoutFlashMessage();
								}
							}
							break;
					}
					break;
				}
				case 3:
					screenId=23;
					cursor=0;
					break;
			}
			flagE=!flagE;
		}
		else
		{
			// While flagD is set, cursor keys are ignored.
			if (flagD)
				return;
			// Each direction accepts either of two bits, for example 0x10 or 0x10000 for up.
			if ((pressed&0x10L)!=0||(pressed&0x10000L)!=0)
			{
				if (cursor>0)
					cursor--;
			}
			else if ((pressed&0x40L)!=0||(pressed&0x20000L)!=0)
			{
				switch (screenId)
				{
					case 21:
						if (cursor<GameSession.maxItems-1)
							cursor++;
						break;
					case 22:
						// On screen 22 the cursor stops one row short of the item limit: its top
						// is maxItems-1-itemsPerRow. The move at 214 is clamped to the same value.
						if (cursor<GameSession.maxItems-1-GameSession.itemsPerRow)
							cursor++;
						break;
					case 23:
						if (cursor<GameSession.optionCount-1)
							cursor++;
						break;
				}
			}
			else if ((pressed&4L)!=0||(pressed&0x40000L)!=0)
			{
				switch (screenId)
				{
					case 21:
					case 22:
						// Left and right step by a whole row of itemsPerRow and clamp at the ends.
						// Screen 23 wraps around instead.
						cursor=(byte)Math.max(0,cursor-GameSession.itemsPerRow);
						break;
					case 23:
						if (cursor>0)
							cursor--;
						else
							cursor=(byte)(GameSession.optionCount-1);
						break;
				}
			}
			else if ((pressed&0x100L)!=0||(pressed&0x80000L)!=0)
			{
				switch (screenId)
				{
					case 21:
						cursor=(byte)Math.min(GameSession.maxItems-1,cursor+GameSession.itemsPerRow);
						break;
					case 22:
						cursor=(byte)Math.min(GameSession.maxItems-1-GameSession.itemsPerRow,cursor+GameSession.itemsPerRow);
						break;
					case 23:
						if (cursor<GameSession.optionCount-1)
							cursor++;
						else
							cursor=0;
						break;
				}
			}
		}
	}
	
	public void handleEditKeys(long dT, long pressed)
	{
		if (message==""&&(pressed&0x8000L)!=0)
		{
			cursor=0;
			cursorAtBack=false;
			if (flagD)
			{
				flagD=false;
			}
			else
				setViewMode(0);
		}
		// Opening this handler sets inventoryOpened on every key event.
		player.inventoryOpened=true;
		if (flagE)
		{
			switch (screenId)
			{
				case 1:
					switch (saveSlot)
					{
						case 0:
							message=((Sprite)player.items.elementAt(cursor)).getInfo(false);
							layoutFlashMessage();
							break;
						case 1:
							if (cursor<player.items.size())
							{
								((Sprite)player.items.elementAt(cursor)).use(cursor);
							}
							break;
						case 2:
							if (player.items.elementAt(cursor)!=null)
								player.dropItem((Sprite)player.items.elementAt(cursor));
							break;
					}
					break;
				case 3:
					switch (saveSlot)
					{
						case 0:
							if (player.groundItems[cursor]!=null)
							{
								message=player.groundItems[cursor].getInfo(false);
								layoutFlashMessage();
							}
							break;
						case 1:
							// When the inventory is full, taking a ground item drops the item
							// under the cursor. The ground slot is emptied in either case.
							if (player.items.size()==GameSession.maxItems)
							{
								player.dropItem((Sprite)player.items.elementAt(cursor));
							}
							else
								player.items.addElement(player.groundItems[cursor]);
							player.groundItems[cursor]=null;
							break;
					}
					break;
				case 7:
					switch (saveSlot)
					{
						case 0:
							// A map can be selected only if it exists and its status is not
							// negative.
							if (cursor<player.maps.length&&player.maps[cursor]!=null&&player.maps[cursor].status>=0)
								player.selectedMap=player.maps[cursor];
							break;
						case 1:
							if (player.maps[cursor].status>=0&&(message==""||message==null))
							{
								String small=player.maps[cursor].getDescription();
								if (player.maps[cursor]==player.selectedMap)
									small+="^ -"+getString(1032)+'-';
								message=small;
								layoutFlashMessage();
							}
							break;
						case 2:
							message=player.maps[cursor].getDetails();
							layoutFlashMessage();
							break;
					}
					break;
			}
			flagE=false;
		}
		else
		{
			if (flagD)
				return;
			if ((pressed&0x10L)!=0||(pressed&0x10000L)!=0)
			{
				// On screen 3 the cursor moves over five fixed slots (0 to 4) by a hand-made map
				// rather than by arithmetic. Each direction below sends each slot to a fixed
				// neighbour or to the back position.
				if (screenId==3&&!cursorAtBack)
				{
					switch (cursor)
					{
						case 0:
						case 1:
						case 4:
							cursor=2;
							return;
						case 2:
							cursorAtBack=true;
							break;
						case 3:
							break;
						default:
							return;
					}
					cursor=4;
				}
				else if (cursor>0)
					cursor--;
				else if (cursorAtBack)
				{
					switch (screenId)
					{
						case 1:
							screenId=3;
							break;
						case 3:
							screenId=1;
							break;
					}
				}
				else
				{
					switch (screenId)
					{
						case 1:
							cursorAtBack=true;
							break;
						case 3:
							cursorAtBack=true;
							break;
					}
				}
			}
			else if ((pressed&0x40L)!=0||(pressed&0x20000L)!=0)
			{
				if (cursorAtBack)
				{
					switch (screenId)
					{
						case 1:
							screenId=3;
							break;
						case 3:
							screenId=1;
							break;
					}
				}
				else
				{
					switch (screenId)
					{
						case 1:
							if (cursor<GameSession.maxItems-1)
								cursor++;
							break;
						case 3:
							switch (cursor)
							{
								case 0:
								case 1:
								case 4:
									cursor=3;
									break;
								case 2:
									cursor=4;
									break;
								case 3:
									cursorAtBack=true;
									break;
							}
							break;
						case 7:
							// On screen 7 the cursor is a grid index, row*gridColumns+column. Left
							// and right move by gridColumns.
							if (cursor<GameSession.gridRows*GameSession.gridColumns-1)
								cursor++;
							break;
					}
				}
			}
			else if ((pressed&4L)!=0||(pressed&0x40000L)!=0)
			{
				switch (screenId)
				{
					case 1:
						if (cursor==0)
							cursorAtBack=true;
						else
							cursor=(byte)Math.max(0,cursor-GameSession.itemsPerRow);
						break;
					case 2:
						if (cursor==0)
							cursorAtBack=true;
						else if (saveSlot>0)
							saveSlot--;
						break;
					case 3:
						switch (cursor)
						{
							case 0:
								cursor=4;
								break;
							case 1:
								cursorAtBack=true;
								break;
							case 2:
							case 3:
							case 4:
								cursor=1;
								break;
						}
						break;
					case 7:
						cursor=(byte)Math.max(0,cursor-GameSession.gridColumns);
						break;
				}
			}
			else if ((pressed&0x100L)!=0||(pressed&0x80000L)!=0)
			{
				if (cursorAtBack)
					cursorAtBack=false;
				else
				{
					switch (screenId)
					{
						case 1:
							cursor=(byte)Math.min(GameSession.maxItems-1,cursor+GameSession.itemsPerRow);
							break;
						case 2:
							if (saveSlot<labels.length-1)
								saveSlot++;
							break;
						case 3:
							switch (cursor)
							{
								case 0:
									cursorAtBack=true;
									break;
								case 1:
									cursor=4;
									break;
								case 2:
								case 3:
								case 4:
									cursor=0;
									break;
							}
							break;
						case 7:
							cursor=(byte)Math.min(GameSession.gridRows*GameSession.gridColumns-1,cursor+GameSession.gridColumns);
							break;
					}
				}
			}
		}
	}
	
	public void handleConfirmKeys(long dT, long pressed)
	{
		if (flagE)
		{
			switch (saveSlot)
			{
				case 0:
				{
					String msg=null;
					int offset=0;
					// Walks back from lastEntryIndex until getEntryDetail returns a non-null
					// value. This needs some earlier entry to have details, otherwise the index
					// goes below zero.
					if (player.lastEntryIndex>=1)
					{
						// walk back until an entry with details is found
						while (msg==null)
						{
							msg=getEntryDetail(player.lastEntryIndex-offset);
							offset++;
						}
						flashState=0;
						message=msg;
						layoutFlashMessage();
					}
					break;
				}
			}
			flagE=false;
		}
		else if (flagD)
			return;
		// screenId is forced to 9 on every call that is not blocked by flagD, before the back key
		// is checked.
		screenId=9;
		if ((pressed&0x8000L)!=0)
		{
			cursor=0;
			if (flagD)
			{
				flagD=false;
			}
			else
				setViewMode(0);
		}
	}
	
	public void handleTabSelect(long dT, long pressed)
	{
		if (flagE)
		{
			flagJ=true;
			inputLocked2=false;
			flagE=false;
			flagD=false;
			// Choosing the tab that is already selected closes the view. Choosing another tab
			// moves the player to that tab's cell from labelPositions and to the pixel position in
			// cellPixelPos.
			if (saveSlot!=selectedIndex)
			{
				selectedIndex=saveSlot;
				player.gridX=labelPositions[saveSlot][0];
				player.gridY=labelPositions[saveSlot][1];
				spawnItem(player.gridX,player.gridY,false);
				player.pixelX=cellPixelPos[saveSlot][0];
				player.pixelY=cellPixelPos[saveSlot][1];
			}
			else
				setViewMode(0);
		}
	}

	public void handleNavKeys(long dT, long pressed)
	{
		if ((pressed&0x8000L)!=0)
		{
			cursor=0;
			// The first back press returns to menu 5. A second press from menu 5 switches to view
			// mode 28.
			if (screenId!=5)
			{
				screenId=5;
				cursor=0;
			}
			else
			{
				setViewMode(28);
				screenId=0;
				cursor=0;
			}
		}
		
		if ((pressed&4L)!=0||(pressed&0x40000L)!=0||(pressed&0x10L)!=0)
		{
			if (cursor>0)
				cursor--;
		}
		else if ((pressed&0x100L)!=0||(pressed&0x40L)!=0||(pressed&0x80000L)!=0)
		{
			switch (screenId)
			{
				case 5:
					if (cursor<GameSession.navItemCount-1)
						cursor++;
					break;
				case 6:
					// Screen 6 has 12 help entries, 0 to 11. Entry 0 uses string 1999 and entry n
					// uses 2000+n.
					if (cursor<11)
						cursor++;
					break;
			}
		}
		else if ((pressed&0x20L)!=0||(pressed&0x100000L)!=0)
		{
			switch (screenId)
			{
				case 5:
					switch (cursor)
					{
						case 0:
							screenId=6;
							cursor=0;
							break;
						case 1:
							writeSave(true);
							break;
						case 2:
							loadGame();
							break;
					}
					break;
				case 6:
					counter=0;
					if (cursor==0)
						message=getString(1999);
					else
						message=getString(2000+cursor);
					layoutFlashMessage();
					break;
			}
		}
	}
	
	public void handleListKeys(long dT, long pressed)
	{
		// player.update() runs on every key event for these screens, before any input is handled.
		player.update();
		if (message==""&&(pressed&0x8000L)!=0)
		{
			cursor=0;
			if (flagD)
			{
				flagD=false;
			}
			else
			{
				switch (screenId)
				{
					case 0:
						setViewMode(0);
						break;
					case 4:
						// In level-up mode the back key leaves only after every skill point is
						// spent. Otherwise it returns to screen 0.
						if (player.levelUpMode&&player.skillPoints==0)
						{
							player.levelUpMode=!player.levelUpMode;
							setViewMode(0);
							break;
						}
						screenId=0;
						cursor=0;
						break;
				}
			}
		}
		
		// In level-up mode, up and down become the keys that remove and add points.
		if ((pressed&0x10L)!=0||((pressed&0x10000L)!=0&&player.levelUpMode))
		{
			// take back the point spent last on this entry
			if (screenId==4&&heldIndex==cursor)
			{
				player.statValues[cursor]--;
				player.statBonuses[cursor]--;
				player.skillPoints++;
				heldIndex=-1;
			}
		}
		else if ((pressed&0x40L)!=0||((pressed&0x20000L)!=0&&player.levelUpMode))
		{
			if (screenId==4&&player.skillPoints>0)
			{
				player.statValues[cursor]++;
				player.statBonuses[cursor]++;
				// Adding a point raises the value and the bonus together, so an undo must lower
				// both.
				heldIndex=cursor;
				player.skillPoints--;
			}
		}
		else if ((pressed&4L)!=0||(pressed&0x40000L)!=0)
		{
			// Screens 0 and 4 wrap between 0 and 7, so they assume eight entries.
			if (cursor>0)
				cursor--;
			else
				switch (screenId)
				{
					case 0:
						cursor=7;
						break;
					case 4:
						cursor=7;
						break;
				}
		}
		else if ((pressed&0x100L)!=0||(pressed&0x80000L)!=0)
		{
			switch (screenId)
			{
				case 0:
					if (cursor<7)
						cursor++;
					else
						cursor=0;
					break;
				case 4:
					if (cursor<7)
						cursor++;
					else
						cursor=0;
					break;
			}
		}
	}
	
	public void paintList(Graphics g)
	{
		drawBackdrop(g,0);
		drawTitle(g,false,true);
		int len=8;
		if (screenId==0)
			len=(player.infoLabels).length;
		// Positions are doubled because each list entry takes two text lines.
		drawProgressBar(g,screenWidth-iconImages[edgeRight].getWidth(),0,cursor<<1,visibleRows,len<<1,(screenHeight/iconImages[borderImage].getHeight())*iconImages[edgeRight].getHeight());
		switch (screenId)
		{
			case 0:
			{
				g.setColor(0);
				// The window keeps the cursor about a quarter of a screen from the top, and is
				// clamped so the list end stays at the bottom. With visibleRows=13 there are 6
				// rows; for cursor 5 in 8 entries, top=max(0,min(5-3,8-6))=2, so rows 2 to 7 are
				// shown.
				int top=Math.max(0,Math.min(cursor-(visibleRows>>2),(player.infoLabels).length-(visibleRows>>1)));
				int vis=Math.min((player.infoLabels).length,visibleRows>>1);
				for (int idx3=top,i2=0;idx3<top+vis;i2++,idx3++)
				{
					int i=GameSession.marginX;
					int H=lineHeight+3;
					int y=i2*(H<<1)+GameSession.listTop;
					String msg=player.infoLabels[idx3];
					if (cursor==idx3)
						drawLabelWithArrows(g,msg,i,y,true);
					String msg2=""+player.infoValues[idx3];
					drawText(g,msg,i,y,true);
					// A value of -1 means the entry is a label only, with no number.
					if (player.infoValues[idx3]!=-1)
						drawText(g,msg2,screenWidth-GameSession.marginX-measureText(msg2),y+lineHeight+1,true);
				}
				break;
			}
			case 4:
			{
				g.setColor(0);
				int top=Math.max(0,Math.min(cursor-(visibleRows>>2),8-(visibleRows>>1)));
				int vis=Math.min(8,visibleRows>>1);
				for (int idx3=top,i2=0;idx3<top+vis;i2++,idx3++)
				{
					int i=GameSession.marginX;
					int H=lineHeight+12;
					int y=i2*H+GameSession.listTop;
					String msg=player.statNames[idx3];
					if (cursor==idx3)
						drawLabelWithArrows(g,msg,i,y,true);
					String value=""+player.statValues[idx3];
					drawText(g,msg,i,y,true);
					i=screenWidth-GameSession.marginX-measureText(value);
					y+=(lineHeight+2);
					if (player.levelUpMode)
					{
						// In level-up mode the value moves 12 pixels left to make room for the
						// point icon.
						i-=12;
						g.drawImage(player.pointIcon,i+measureText(value)+2,y-2,Graphics.TOP|Graphics.LEFT);
					}
					drawText(g,value,i,y,true);
					
					g.setColor(140,130,90);
					g.drawLine(GameSession.marginX,y+lineHeight,screenWidth-GameSession.marginX,y+lineHeight+1);
				}
				if (player.levelUpMode)
				{
					g.setColor(0);
					int x2=screenWidth-GameSession.marginX-10;
					String ms=""+player.skillPoints;
					
					drawText(g,ms,x2-2-measureText(ms),GameSession.marginY+5,true);
					g.drawImage(player.pointIcon,x2,GameSession.marginY+5,Graphics.TOP|Graphics.LEFT);
				}
				break;
			}
		}
		paintFooter(g);
	}
	
	public void paintFooter(Graphics g)
	{
		g.setColor(0);
		drawText(g,getString(803),0,screenHeight-(lineHeight+1),true);
	}
	
	public void paintGrid(Graphics g)
	{
		player.viewId=7;
		int i;
		int i2;
		drawBackdrop(g,0);
		drawTitle(g,false,true);
		int Z=2;
		int W=Sprite.cellWidth;
		int H=Sprite.cellHeight;
		// Cells overlap by one pixel (W-1, H-1) so that neighbouring borders share a line. The
		// extra cell below the grid shows the selected map.
		int X=(screenWidth-((GameSession.gridColumns+1)*W))>>1;
		{
			for (i=0;i<GameSession.gridColumns;i++)
				for (i2=0;i2<GameSession.gridRows;i2++)
				{
					int col=0x808080;
					// The highlight uses the same row*gridColumns+column index as the cursor.
					if (i2*GameSession.gridColumns+i==cursor)
						col=0xD0D0D0;
					drawCell(g,X+i*(W-1)+GameSession.marginX,i2*(H-1)+Z*GameSession.marginY,col);
				}
			int X2=X+W+GameSession.marginX;
			int y3=(GameSession.gridRows+1)*H+2*GameSession.marginY;
			drawCell(g,X2,y3,0);
		
			for (i=0;i<player.maps.length;i++)
				if (player.maps[i].status!=-1)
				{
					g.drawImage(enemyImages[10],X+((i%GameSession.gridColumns)*W)+GameSession.marginX+(W>>1),(i/GameSession.gridColumns)*H+Z*GameSession.marginY+(H>>1),Graphics.HCENTER|Graphics.VCENTER);
				}
			if (player.selectedMap!=null)
				g.drawImage(enemyImages[10],X2+(W>>1),y3+(H>>1),Graphics.HCENTER|Graphics.VCENTER);
			if (player.maps[cursor].status>=0)
				drawText(g,player.maps[cursor].getName(),(screenWidth-measureText(player.maps[cursor].getName())>>1),y3+H+(H>>1),true);
			if (flagD)
				drawMenu(g);
			paintFooter(g);
		}
	}
	
	public void handleTabMove(long pressed)
	{
		// Select picks the current tab. The second select bit is honoured only when that tab is
		// enabled.
		if ((pressed&0x20L)!=0||((pressed&0x100000L)!=0&&enabledTabs[saveSlot]))
		{
			flagD=false;
			flagE=true;
			emptyText="";
			flagA=true;
			return;
		}
		if ((pressed&4L)!=0||(pressed&0x10L)!=0||(pressed&0x10000L)!=0||(pressed&0x40000L)!=0)
		{
			// step to the previous enabled tab, wrapping around
			do
			{
				if (saveSlot>0)
					saveSlot--;
				else
					saveSlot=(byte)(labels.length-1);
			}
			while (!enabledTabs[saveSlot]);
		}
		else if ((pressed&0x100L)!=0||(pressed&0x40L)!=0||(pressed&0x20000L)!=0||(pressed&0x80000L)!=0)
		{
			// step to the next enabled tab, wrapping around
			do
			{
				if (saveSlot<labels.length-1)
					saveSlot++;
				else
					saveSlot=0;
			}
			while (!enabledTabs[saveSlot]);
		}
	}

}
