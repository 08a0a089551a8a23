import javax.microedition.lcdui.Graphics;

/**
 * Runs the game screen; among other things it draws the status bar and the
 * skill panel and plays the cutscene.
 */
public final class AiController implements Renderable
{
	/**
	 * The player's actor.
	 */
	private Actor player;	
	
	public Level world;
	
	public String[] messages = new String[0];
	
	private int flags = 0;
	
	public byte maxHealth = 10;
	
	public byte direction2 = 1;
	
	public byte maxSpeed = 5;
	
	private int stage = 0;
	
	public Font bgImages;
	
	public boolean paused = false;
	
	public Camera camera;
	
	private Font barIcons;
	
	private Font digitFont;
	
	private Transition descBox;
	
	private String[] descTexts = new String[0];
	
	public boolean showingText = false;
	
	public boolean countdownActive = false;
	
	public boolean alarmActive = false;
	
	public byte direction3;
	
	public byte columnCount = 4;

	private Font mainPack;
	
	private Font endPack;
	
	public int centerX = 0;

	public int baseY = 0;

	public int listX = 0;

	public int listY = 0;
	
	private Font arrowImages2;
	
	public int bonus = 0;	

	public int bitmask = 0;

	public boolean autoFire = false;

	public int blinkCounter = 0;

	private int[] skillFlags;

	/**
	 * The number of skills to show at once.
	 */
	private int visibleCount;

	/**
	 * Index of the selected skill.
	 */
	private int lastAction;

	/**
	 * The first visible skill of the scrolling row.
	 */
	private int firstVisible;

	public int lastTick = 0;

	public int bonus2 = 0;

	public int contentWidth = 0;
	
	public int angle = 0;

	/**
	 * Defines a font for skill icons.
	 */
	private Font cellIcons;
	
	/**
	 * Bits 2, 4, 8, 16 and 32 mark status bar parts for drawStatusIcons; -1 marks all.
	 */
	public int direction;
	
	/**
	 * The value of stats[0] that the status bar showed last.
	 */
	private int lastGold;
	
	/**
	 * The phase of the cinematic.
	 */
	private int phase = 0;

	/**
	 * The index into the spawn point list.
	 */
	private byte spawnIndex = 0;

	/**
	 * The cinematic positions, containing {x1, y1, x2, y2}: enemies
	 * spawn around x2, y2 and the player moves toward x1, y1.
	 */
	private int[][] spawnPoints = {{48, 53, 240, 53}, {144, 106, 336, 106}, {96, 159, 288, 159}, };

	/**
	 * Opening step of the skill panel; it counts up while the panel opens
	 * and down while it closes.
	 */
	private int animStep = 0;	
	
	/**
	 * How long a given cinematic stage should last.
	 */
	private int stageTimer = 0;

	/**
	 * While set, the skill panel keeps opening; otherwise it closes.
	 */
	private boolean acceptInput = true;
	
	/**
	 * Opens, updates and closes the skill panel, one step per call.
	 */
	private void updateSkillPanel(int delay)
	{
		// Taken before any input so that a real change of selection can be detected below.
		final int previous = lastAction;
		
		firstVisible = clampScroll(skillFlags.length, lastAction, visibleCount);
		
		//	First step: load the images and texts and lay the panel out.
		
		if (animStep == 0)
		{
			ArrayUtil.openPack("/list.pak");
			
			endPack = new Font();
			cellIcons = new Font();
			arrowImages2 = new Font();
			mainPack = new Font();
			
			// Font indices follow add order: cellIcons.images[k] for k up to 10 is pack image 12 +
			// k, and 28 to 30 become 11 to 13, as drawCells expects.
			endPack.add(ArrayUtil.loadImage(9));
			endPack.add(ArrayUtil.loadImage(10));
			endPack.add(ArrayUtil.loadImage(11));
			endPack.add(ArrayUtil.loadImage(24));
			
			for (int i = 12; i <= 22; ++i)
			{
				cellIcons.add(ArrayUtil.loadImage(i));
			}
			
			cellIcons.add(ArrayUtil.loadImage(28));
			cellIcons.add(ArrayUtil.loadImage(29));
			cellIcons.add(ArrayUtil.loadImage(30));
			
			arrowImages2.add(ArrayUtil.loadImage(7));
			arrowImages2.add(ArrayUtil.loadImage(8));
			
			for (int i = 2; i <= 6; ++i)
			{
				mainPack.add(ArrayUtil.loadImage(i));
			}
			
			mainPack.add(ArrayUtil.loadImage(25));
			mainPack.add(ArrayUtil.loadImage(26));
			mainPack.add(ArrayUtil.loadImage(27));
			
			//	The last entry of the pack holds the skill texts, one per line.
			
			descTexts = ArrayUtil.split(ArrayUtil.readEntry(ArrayUtil.entries.length - 1), '\n');
			
			// Every load and readEntry above must come before the pack is closed.
			ArrayUtil.closePack();
			
			// Keeps 16 pixels free on each side and rounds down to a multiple of 16; width 240
			// gives 208.
			final int boxWidth = (camera.width - 32) / 16 * 16;
			// Parsed as ((height - 16) >> 1), then rounded down to 16; height 208 gives 96.
			final int halfHeight = (camera.height - 16 >> 1) / 16 * 16;
			// Views 128 or shorter get a fixed 32.
			final int boxHeight = camera.height <= 128 ? 32 : halfHeight;
			
			centerX = camera.x + (camera.width >> 1);
			baseY = camera.y + 43;
			
			visibleCount = 3;
			
			descBox = new Transition(2, boxWidth, boxHeight, -1, -16777216, 0, 0);
			
			// Line i + 1 of descTexts describes skill i; line 0 is only spliced into the first
			// message.
			if ((skillFlags[lastAction] & flags) != 0)
			{
				descBox.setText(descTexts[lastAction + 1]);
				descBox.anchor = 20;
			}
			else
			{
				// Indices up to 7 get the first message, higher ones the second.
				descBox.setText(lastAction <= 7
					? "\u6280\u80fd\u82af\u7247\uff0c" + descTexts[0]
						+ "\u53ef\u4ee5\u6309\u83dc\u5355\u952e\u76f4\u63a5\u8d2d\u4e70."
					: "\u8d85\u4eba\u788e\u7247,\u5bfb\u627e\u4e2d......\u4e0d\u53ef\u8d2d\u4e70.");
				descBox.anchor = 1;
			}
			
			listX = centerX - (descBox.width >> 1);
			listY = baseY + 8;
			
			lastTick = visibleCount;
			bonus2 = cellIcons.images[0].getWidth();
			contentWidth = descBox.width / lastTick * lastTick - 12;
			// Gap between cells; with a 208-wide box and 40-wide slots, contentWidth is 207 - 12 =
			// 195 and angle is (195 - 120) / 2 = 37. lastTick must be at least 2.
			angle = (contentWidth - lastTick * bonus2) / (lastTick - 1);
			
			// Closing starts only once acceptInput is cleared; until then animStep keeps growing
			// each call.
			acceptInput = true;
		}
		else if (animStep >= delay + 1)
		{
			//	With autoFire set, key 1024 steps through the skill bits.
			
			if (autoFire && GameData.isKeyPressed(1024))
			{
				blinkCounter++;
				
				if (blinkCounter > 8)
				{
					blinkCounter = 0;
					// Keeps only the top eight bits, clearing every skill bit below bit 24.
					flags = -16777216;
				}
				else
				{
					// Presses 1 to 8 add bits 2 to 256 one at a time; the 9th resets.
					flags = flags | 1 << blinkCounter;
				}
			}
			
			descBox.update();
			
			int move = (GameData.isKeyPressed(16402) ? -1 : 0) + (GameData.isKeyPressed(32840) ? 1 : 0);
			
			//	Touch areas on both sides of the row.
			
			if (GameData.isPointerIn(0, baseY - 33 + 12 - 8, 30, 16))
			{
				move = -1;
			}
			else if (GameData.isPointerIn(0 + GameData.screenWidth - 30, baseY - 33 + 12 - 8, 30, 16))
			{
				move = 1;
			}
			
			// Selection stops at both ends and never wraps.
			if (move < 0)
			{
				lastAction--;
				
				if (lastAction < 0)
				{
					lastAction = 0;
				}
			}
			else if (move > 0)
			{
				lastAction++;
				
				if (lastAction >= skillFlags.length)
				{
					lastAction = skillFlags.length - 1;
				}
			}
			
			// Text changes only when the selection really moved, so pushing against an end does
			// nothing.
			if (move != 0 && previous != lastAction)
			{
				firstVisible = clampScroll(skillFlags.length, lastAction, visibleCount);
				
				if ((skillFlags[lastAction] & flags) != 0)
				{
					descBox.setText(descTexts[lastAction + 1]);
					descBox.anchor = 20;
				}
				else
				{
					descBox.setText(lastAction <= 7
						? "\u6280\u80fd\u82af\u7247\uff0c" + descTexts[0]
							+ "\u53ef\u4ee5\u6309\u83dc\u5355\u952e\u76f4\u63a5\u8d2d\u4e70."
						: "\u8d85\u4eba\u788e\u7247,\u5bfb\u627e\u4e2d......\u4e0d\u53ef\u8d2d\u4e70.");
					descBox.anchor = 1;
				}
			}
			
			//	Scroll the row toward the selected skill.
			
			bonus = camera.x + (camera.width - contentWidth >> 1) - firstVisible * (bonus2 + angle);
			
			if (bitmask != bonus)
			{
				final int sign = bonus - bitmask > 0 ? 1 : -1;
				final int gap = Math.abs(bonus - bitmask);
				// A third of the gap, kept between 5 and 30; a gap of 60 moves 20 and a gap of 4
				// snaps, since step 5 >= 4.
				final int step = ArrayUtil.clamp(gap / 3, 5, 30);
				
				if (step >= gap)
				{
					bitmask = bonus;
				}
				else
				{
					// step * gap / gap equals step here because gap is nonzero.
					bitmask = bitmask + step * gap / gap * sign;
				}
			}
		}
		
		if (acceptInput)
		{
			animStep++;
			return;
		}
		
		// While closing, the row logic above still runs until animStep drops to delay.
		animStep--;
		
		//	Fully closed: release the panel.
		
		if (animStep < 1)
		{
			// arrowImages2 and mainPack are kept; with animStep back at 0, the next call reloads
			// everything.
			descBox = null;
			endPack = null;
			cellIcons = null;
			
			GameData.setMenuActive(false);
			GameData.setState(4);
		}
	}
	
	/**	 	 
	 * Returns an offset for the scrolling panel so that the panel
	 * is correctly scrolled.  This will take into account the skill
	 * which is currently selected and also takes into account the left
	 * edge and right edge of the skill panel.
	 * 	 
	 */
	private static int clampScroll(int total, int index, int visible)
	{
		int begin = 0;
		
		// With total 10 and visible 3: indices 0 and 1 give 0, 2 to 7 give index - 1, and 8 and 9
		// give 7.
		if (index < visible - 1)
		{
			begin = 0;
		}
		else
		{
			if (index > total - visible)
			{
				begin = total;
				begin -= visible;
			}
			else
			{
				begin = index;				
				begin -= visible >> 1;
			}
		}
		
		return begin;
	}
	
	/**	 	 
	 * Draws the skill panel: a single empty slot while it opens, then
	 * the scrolling row of skill slots.
	 * 	 
	 */
	private void drawCells(Graphics graphics, int delay)
	{
		int y = baseY - 33;
		
		//	Draw a single skill panel in the middle of the screen.  This
		//	cell will expand into a list.
		
		if (animStep == delay + 1)
		{			
			//	Draw an empty slot.
			
			ArrayUtil.drawImage(
				graphics,
				cellIcons.images[0],
				camera.x + (camera.width - bonus2 >> 1),
				y,
				2
			);
		}
		
		//	Draw a scroller window.
		
		else if (animStep >= delay + 2)
		{
			//	Determine the range of the list.
			
			final int begin = (firstVisible - 1) < 0 ? 0 : (firstVisible - 1);
			// One extra cell on each side fills the edges while the row slides; the clip hides the
			// rest.
			final int finish = (firstVisible + lastTick + 1) > skillFlags.length ? skillFlags.length : (firstVisible + lastTick + 1);
			
			//	Clip the drawing area to a certain height.
			
			graphics.setClip(listX, listY - 50, descBox.width, 60);
			
			//	Here, we draw visible skills.
			
			for (int i = begin; i < finish; ++i)
			{
				//	Draw the background slot for a given item.
				
				ArrayUtil.drawImage(
					graphics,
					cellIcons.images[0],
					bitmask + i * (bonus2 + angle),
					y,
					2
				);
				
				//	Draw the corresponding icon for a given skill.  If the
				//	skill is not available, we'll draw this little "X".
				
				int index = 0;
				int transform = 0;	            
				
				// Each skill flag is one bit: 2 to 256 map to icons 1 to 8, 512 and 2048 share 11,
				// 1024 and 4096 share 12, 8192 maps to 13; any other value keeps the empty slot
				// image 0.
				if ((skillFlags[i] & flags) != 0)
				{    	
					switch (skillFlags[i])
					{
					case 2:
					{
						index = 1;
					}
					break;
					
					case 4:
					{
						index = 2;
					}
					break;
					
					case 8:
					{
						index = 3;
					}
					break;
					
					case 16:
					{
						index = 4;
					}
					break;
					
					case 32:
					{
						index = 5;
					}
					break;
					
					case 64:
					{
						index = 6;
					}
					break;
					
					case 128:
					{
						index = 7;
					}
					break;
					
					case 256:
					{
						index = 8;
					}
					break;
					
					case 512:
					{
						index = 11;
					}
					break;
					
					case 1024:
					{
						index = 12;
					}
					break;
					
					case 2048:
					{
						index = 11;
						
						transform = 2;
					}
					break;
					
					case 4096:
					{
						index = 12;
						
						transform = 2;
					}
					break;
					
					case 8192:
					{
						index = 13;
					}
					break;
					}
					
				}
				
				//	Draw the additional X icon if it's necessary.
				
				else
				{
					index = 10;
				}
				
				ArrayUtil.drawImage(
					graphics,
					cellIcons.images[index],
					2 + bitmask + i * (bonus2 + angle) + 1,
					y + 3,
					transform
				);
				
				//	If the current skill is the selected skill, draw a
				//	little flashy effect.
				
				if (i == lastAction)
				{
					//	Determine the offset of a cell position.
					
					final int offset = ArrayUtil.frameCount % 3 + 4;
					
					//	Determine the size of a flashy effect cell.
					
					final int cellSize = cellIcons.images[9].getWidth();
					
					//	Top left.
					
					ArrayUtil.drawImage(
						graphics,
						cellIcons.images[9],
						bitmask + i * (bonus2 + angle) + -offset,
						y + -offset,
						0
					);
					
					//	Bottom left.
					
					ArrayUtil.drawImage(
						graphics,
						cellIcons.images[9],
						bitmask + i * (bonus2 + angle) + -offset,
						y + bonus2 + (offset - cellSize),
						1
					);
					
					//	Top right.
					
					ArrayUtil.drawImage(
						graphics,
						cellIcons.images[9],
						bitmask + i * (bonus2 + angle) + bonus2 + (offset - cellSize),
						y + -offset,
						2
					);
					
					//	Bottom right.
					
					ArrayUtil.drawImage(
						graphics,
						cellIcons.images[9],
						bitmask + i * (bonus2 + angle) + bonus2 + (offset - cellSize),
						y + bonus2 + (offset - cellSize),
						3
					);
				}
				
			}
			
			//	Reset the clip region back to normal.
			
			graphics.setClip(camera.x, camera.y, camera.width, camera.height);			
		}		
	}
	
	/**	 	 
	 * Draws the status bar background with its empty bars.
	 */
	private void drawFrame(Graphics graphics, Font font)
	{
		final int width = GameData.screenWidth;
		
		int x = 0;
		int y = 0;	
		
		int tileX = 0;
		int tileY = 0;
		int tileW = 0;
		int tileH = 0;
		
		//	Draw the background.
		
		tileW = font.images[42].getWidth();
		tileH = tileW;
		
		// Two rows of square tiles; width / tileW drops a partial tile, so 240 with 16-pixel tiles
		// draws 15 per row.
		for (int j = 0; j < 2; ++j)
		{
			for (int i = 0; i < width / tileW; ++i)
			{
				ArrayUtil.drawImage(
					graphics,
					font.images[42],
					x + i * tileW + tileX,
					y + j * tileH + tileY,
					0
				);
			}
		}
		
		x += font.images[28].getWidth();
		
		int border = 0;
		
		// Places the bottom strip so it ends 32 pixels below the top, the status bar height.
		int strip3 = y + 32 - font.images[29].getHeight();
		int strip2 = y;
		
		border = width - font.images[31].getWidth();
		
		// Both strips are drawn one pixel column at a time between the corners.
		for (int i = x; i < border; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[30],
				i,
				strip2,
				0
			);
			
			ArrayUtil.drawImage(
				graphics,
				font.images[29],
				i,
				strip3,
				0
			);
		}
		
		//	Draw corners.
		
		x = 0;
		
		ArrayUtil.drawImage(
			graphics,
			font.images[28],
			x,
			y,
			0
		);
		
		ArrayUtil.drawImage(
			graphics,
			font.images[31],
			x + width - font.images[31].getWidth(),
			y,
			0
		);
		
		x += 10;
		y += 3;
		
		//	Draw the first icon.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[32],
			x,
			y,
			0
		);	
		
		//	Determine the number of cells we'll fill for the first bar.
		
		int count = 20 * player.stats[0];
		count /= 20;		
		
		x = 69;
		
		//	Draw the first bar's left cap.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[33],
			x,
			y + 1,
			0
		);		
		
		x += font.images[33].getWidth();
		
		//	Draw the first bar's background.
		
		for (int i = 0; i < 40; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[34],
				x + i,
				y + 1,
				0
			);
		}
		
		//	Draw each filled cell of the first bar.
		
		for (int i = 0; i < count; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[40],
				x + i * 2,
				y + 3,
				0
			);
		}		
		
		x += 40;
		
		//	Draw the first bar's end cap.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[35],
			x,
			y + 1,
			0
		);
		
		//	Draw the icon at the right edge.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[39],
			width - font.images[39].getWidth() - 8,
			y + 1,
			0
		);		
		
		x = 68;
		y = 17;
		
		//	Draw the second bar's left cap.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[36],
			x,
			y,
			0
		);
		
		x += font.images[36].getWidth();
		
		int cellCount = 10;
		
		//	Draw the second bar's empty cells.
		
		for (int i = 0; i < cellCount; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[37],
				x + i * font.images[37].getWidth(),
				y + 1,
				0
			);
		}
		
		//	Determine the number of filled cells of the second bar.
		
		int cellCount2 = player.stats[18];
		// Multiplying before dividing keeps precision: stats[18] 3 with maxHealth 7 gives 30 / 7 =
		// 4 cells. maxHealth must not be 0.
		cellCount2 *= cellCount;
		cellCount2 /= maxHealth;
		
		for (int i = 0; i < cellCount2; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[41],
				x + i * 3 + 1,
				y + 3,
				0
			);
		}
		
		//	Draw the second bar's end cap.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[38],
			x + cellCount * font.images[37].getWidth(),
			y + 1,
			0
		);
	}
	
	/**	 	 
	 * Redraws the status bar parts whose bits are set in direction,
	 * clearing each bit.
	 */
	private void drawStatusIcons(Graphics graphics)
	{
		int x = 0;
		int y = 0;
		
		//	If a change bit was set, redraw the background.
		
		if (ArrayUtil.hasFlag(direction, 32))
		{
			// The frame is checked first so the parts below draw over it; each bit is cleared as
			// its part is drawn.
			direction = ArrayUtil.setFlag(direction, false, 32);
			
			drawFrame(graphics, bgImages);
		}
		
		int cellID = 0;
		
		//	If the first bar changed.
		
		if (ArrayUtil.hasFlag(direction, 4))
		{
			direction = ArrayUtil.setFlag(direction, false, 4);
			
			int eCount = 20 * lastGold;
			eCount /= 20;
			
			int nCount = 20 * player.stats[0];
			nCount /= 20;
			
			if (eCount < 0)
			{
				eCount = 0;
			}
			
			if (nCount < 0)
			{
				nCount = 0;
			}
			else if (nCount == 0)
			{
				nCount = 1;
			}
			
			//	Redraw the cells between the old and the new value.
			
			if (eCount != nCount)
			{
				// Only cells between the old and new counts are redrawn: image 0 at y 6 when
				// growing, image 3 at y 4 when shrinking, at x 85 + 2i.
				int from = eCount < nCount ? eCount : nCount;
				int too = eCount < nCount ? nCount : eCount;
				
				for (int i = from; i < too; ++i)
				{
					cellID = eCount < nCount ? 0 : 3;
					
					x = 95 - 10 + i * 2;
					
					y = 6;
					y = eCount < nCount ? y : 4;
					
					ArrayUtil.drawImage(
						graphics,
						barIcons.images[cellID],
						x,
						y,
						0
					);
				}
			}
			
		}
		
		//	If the second bar changed.
		
		if (ArrayUtil.hasFlag(direction, 8))
		{
			direction = ArrayUtil.setFlag(direction, false, 8);
			
			int mx = player.stats[18];
			mx *= 10;
			mx /= maxHealth;
			
			//	Draw the empty cells.
			
			for (int i = 0; i < 10; ++i)
			{
				ArrayUtil.drawImage(
					graphics,
					barIcons.images[4],
					81 + i * 3,
					20 - 2,
					0
				);
			}
			
			//	Draw the filled cells.
			
			int cells = 0;
			int from = cells < mx ? cells : mx;
			int too = cells < mx ? mx : cells;
			
			for (int i = from; i < too; ++i)
			{
				cellID = (cells < mx) ? 1 : 4;
				
				x = 81 + i * 3;
				x = (cells < mx) ? x + 1 : x;
				
				y = 20 - 2;
				y = (cells < mx) ? y + 2 : y;
				
				ArrayUtil.drawImage(
					graphics,
					barIcons.images[cellID],
					x,
					y,
					0
				);
			}
			
			//	Draw the remainder.
			
			for (int i = mx + 1; i < 10; ++i)
			{
				ArrayUtil.drawImage(
					graphics,
					barIcons.images[4],
					81 + i * 3,
					20 - 2,
					0
				);
			}
				
		}
		
		//	If the icon at the right edge changed.
		
		if (ArrayUtil.hasFlag(direction, 16))
		{
			direction = ArrayUtil.setFlag(direction, false, 16);
			
			int status = flags;
			
			//	The icon depends on flag 32768.
			
			if (ArrayUtil.hasFlag(status, 32768))
			{
				ArrayUtil.drawImage(
					graphics,
					barIcons.images[2],
					0 + camera.width - 32 + 1 - 1 + 8 + 1,
					9,
					0
				);
			}
			else
			{
				ArrayUtil.drawImage(
					graphics,
					barIcons.images[5],
					0 + camera.width - 24 - 8,
					3,
					0
				);
			}			
		}
		
		//	Draw the icon and the value of stats[19].
		
		if (ArrayUtil.hasFlag(direction, 2))
		{
			direction = ArrayUtil.setFlag(direction, false, 2);
			
			ArrayUtil.drawImage(
				graphics,
				barIcons.images[6],
				10,
				3,
				0
			);
			
			ArrayUtil.drawNumber(
				graphics,
				digitFont,
				'0',
				1,
				String.valueOf(player.stats[19]),
				53,
				5 + 3
			);
		}
		
	}
	
	/**
	 * Runs the cinematic, one phase step per call.  Key 1 or a touch on
	 * the right half of the top edge skips it.
	 */
	private void runPhases()
	{
		int cameraRotateFrameDelay = 20;
		int rangeLow = -5;
		int rangeHigh = 5;
		
		// Checked on every call, even while a message is shown, and jumps straight to cleanup.
		if (GameData.isKeyPressed(1) || GameData.isPointerIn(0 + (GameData.screenWidth >> 1), 0, GameData.screenWidth >> 1, 20))
		{
			phase = 13;
		}
		
		switch (phase)
		{
		case 0:
		{
			applyAction(player, 33, 0);
			
			//	Put the player to the left side of the view.
			
			player.setPosition(
				(0) << 8,
				(camera.worldY + (camera.height >> 1)) << 8
			);
			
			//	Move them to the right.
			
			player.speedX = (256 << 3);
			
			phase = 1;
			
			GameData.setState(4);
			
			// The view is split into fifths across and quarters down; width 240 and height 212
			// give midX 48 and midY 53, the same offsets as the initial table.
			final int midX = camera.width / 5;
			final int midY = camera.height / 4;
			
			//	Initialize the spawn point positions from the view.
			
			spawnPoints = new int[][]
			{
				{
					camera.worldX + midX * 1,
					camera.worldY + midY * 1,
					camera.worldX + midX * 1 + midX * 4,
					camera.worldY + midY * 1,
				},
				
				{
					camera.worldX + midX * 3,
					camera.worldY + midY * 2,
					camera.worldX + midX * 3 + midX * 4,
					camera.worldY + midY * 2,
				},

				{
					camera.worldX + midX * 2,
					camera.worldY + midY * 3,
					camera.worldX + midX * 2 + midX * 4,
					camera.worldY + midY * 3,
				},
			};			
		}
		break;
		
		//	Wait until the player passes three quarters of the view.
		
		case 1:
		{
			if (player.x >= camera.worldX + (camera.width / 4) * 3)
			{
				phase = 2;
			}
		}
		break;			
		
		//	Slow the character down.
		
		case 2:
		{
			// From 2048 the speed goes negative after 8 ticks, so the player turns and drifts back
			// toward the middle.
			player.speedX -= 256;
			
			//	Once the character is back at the middle, stop and show a message.
			
			if (player.x <= camera.worldX + (camera.width >> 1))
			{
				player.speedX = 0;				
				
				phase = 3;
				
				showMessage('6');
			}
		}
		break;
		
		//	Wait until the message is closed.
		
		case 3:
		{
			if (!showingText)
			{
				//	Start walking to the right.
				
				player.speedX = (256 << 3);
				
				phase = 4;
			}
		}
		break;
		
		//	Wait until the character is past the right edge of the view.
		
		case 4:
		{
			if (player.x > camera.worldX + camera.width + 40)
			{
				//	Make the character walk to the left.
				
				player.speedX = -2560;
				
				phase = 5;
			}
		}
		break;
		
		//	Wait until the player is at a certain position.
		
		case 5:
		{
			if (player.x < camera.worldX + (camera.width / 4) * 1)
			{
				//	Stop walking.
				
				player.speedX = (0);
				
				stageTimer = 50;
				
				phase = 6;
			}
			
			rangeLow = -10;
			rangeHigh = 0;
		}
		break;
		
		//	Wait, then show a message.
		
		case 6:
		{
			// Post-decrement: a timer of 50 fails the test for values 50 down to 0 and passes on
			// the 52nd call.
			if (stageTimer-- < 0)
			{
				phase = 7;
				
				showMessage('7');
			}
			
			rangeLow = -30;
			rangeHigh = -20;
			cameraRotateFrameDelay = 5;
		}
		break;
		
		//	Wait until the message is closed.
		
		case 7:
		{
			if (!showingText)
			{
				stageTimer = 30;
				
				phase = 8;
			}
			
			rangeLow = -30;
			rangeHigh = -20;
			cameraRotateFrameDelay = 5;
		}
		break;
		
		//	Wait, then show a message.
		
		case 8:
		{
			if (stageTimer-- < 0)
			{
				phase = 9;
				
				showMessage('8');
			}
			
			cameraRotateFrameDelay = 10;
			rangeLow = -10;
			rangeHigh = 0;
		}
		break;
		
		//	Wait until the message is closed.
		
		case 9:
		{
			if (!showingText)
			{
				phase = 10;
				
				//	Enemies are spawned during the next phase until this runs out.
				
				stageTimer = 80;
			}			
		}
		break;
		
		//	Spawn enemies that the player can hit.
		
		case 10:
		{
			//	Time is up: show a message and go on.
			
			if (stageTimer-- < 0)
			{
				showMessage('9');
				
				phase = 11;
				
				break;
			}			
			
			if (world.groups[6].length == 0)
			{
				// The bound is drawn again on every pass, so the wave size is not a single draw of
				// random(1, 3).
				for (int i = 0; i < ArrayUtil.random(1, 3); ++i)
				{
					//	Get a reference to the newly spawned actor.
					
					final Actor actor = world.templates[25].spawn();
					
					//	Move the character to the spawn position.
					
					actor.setPosition(
						(spawnPoints[spawnIndex][2]) << 8,
						(ArrayUtil.random(
							spawnPoints[spawnIndex][3] - 20,
							spawnPoints[spawnIndex][3] + 20
						)) << 8
					);
					
					// Every enemy is spawned at x2 in the current lane, within 20 pixels of y2,
					// heading left at 8 pixels.
					actor.floating = true;
					
					actor.speedX = -(256 << 3);
					
					//	Make the enemy go left.
					
					turnAround(actor, -1);				
					
					actor.lane = spawnIndex;
					
					// Four fifths of the view is the gap from x2 to x1, and 2048 is 8 pixels in
					// 8-bit fixed point; width 240 gives 192 / 8 = 24.
					actor.counter = (short)(((camera.width / 5) * 4) / 8);
					
					player.counter = actor.counter;
					
					actor.behavior = 2;
					
					actor.stats[5] = 20;
					
					world.add(6, actor);
				}
				
				//	Move on to the next spawn point.
				
				spawnIndex++;
				
				//	Wrap around if necessary.
				
				if (spawnIndex >= spawnPoints.length)
				{
					spawnIndex = 0;
				}			
			}
			
			//	Track the first enemy in the array.
			
			else
			{
				//	Get the first enemy in the enemy list.
				
				final Actor actor = world.groups[6][0];
				
				//	Only move while the enemy's counter is at least a third
				//	of the player's.
				
				if (actor.counter < (player.counter / 3))
				{
					break;
				}
				
				// spawnIndex has already moved on, so the player heads for x1, y1 of the next
				// wave's lane.
				final int px = spawnPoints[spawnIndex][0] << 8;
				final int py = spawnPoints[spawnIndex][1] << 8;
				
				//	Move the player towards the next spot.
				
				int speed = distance(player.posX, player.posY, px, py);
				final int max = 2048;
				final int min = (256 << 2);
				// A third of the remaining distance, kept between 4 and 8 pixels in 8-bit fixed
				// point; 6000 away gives 2000, 1500 away gives 1024.
				final int delta = ArrayUtil.clamp(speed / 3, min, max);
				
				// Stops once the target is within one step; a speed of 0 also stops here before
				// the division below.
				if (delta >= speed)
				{
					break;
				}
				
				final int dx = px - player.posX;
				final int dy = py - player.posY;
				
				// Reaching here means speed > delta >= 1024, so the divisor is never zero and each
				// step covers delta along the line to the target without overshooting it.
				player.move((delta * dx) / speed, (delta * dy) / speed);
			}
		}
		break;
		
		//	Keep spawning until the message is closed.
		
		case 11:
		{
			if (!showingText)
			{
				player.speedX = 1536;
				player.speedY = 256 << 1;
				
				phase = 12;
				
				break;
			}
			
			// Same wave logic as the previous phase, so enemies keep coming until the message
			// closes.
			if (world.groups[6].length == 0)
			{
				for (int i = 0; i < ArrayUtil.random(1, 3); ++i)
				{
					//	Get a reference to the newly spawned actor.
					
					final Actor actor = world.templates[25].spawn();
					
					//	Move the character to the spawn position.
					
					actor.setPosition(
						spawnPoints[spawnIndex][2] << 8,
						(ArrayUtil.random(
							spawnPoints[spawnIndex][3] - 20,
							spawnPoints[spawnIndex][3] + 20
						)) << 8
					);
					
					actor.floating = true;
					
					actor.speedX = -(256 << 3);
					
					//	Make the enemy go left.
					
					turnAround(actor, -1);				
					
					actor.lane = spawnIndex;
					
					actor.counter = (short)(((camera.width / 5) * 4) / 8);
					
					player.counter = actor.counter;
					
					actor.behavior = 2;
					
					actor.stats[5] = 20;
					
					world.add(6, actor);
				}
				
				//	Move on to the next spawn point.
				
				spawnIndex++;
				
				//	Wrap around if necessary.
				
				if (spawnIndex >= spawnPoints.length)
				{
					spawnIndex = 0;
				}			
			}
			
			//	Track the first enemy in the array.
			
			else
			{
				//	Get the first enemy in the enemy list.
				
				final Actor actor = world.groups[6][0];
				
				//	Only move while the enemy's counter is at least a third
				//	of the player's.
				
				if (actor.counter < (player.counter / 3))
				{
					break;
				}
				
				final int px = spawnPoints[spawnIndex][0] << 8;
				final int py = spawnPoints[spawnIndex][1] << 8;
				
				//	Move the player towards the next spot.
				
				int speed = distance(player.posX, player.posY, px, py);
				final int max = 2048;
				final int min = (256 << 2);
				final int delta = ArrayUtil.clamp(speed / 3, min, max);
				
				if (delta >= speed)
				{
					break;
				}
				
				final int dx = px - player.posX;
				final int dy = py - player.posY;
				
				player.move((delta * dx) / speed, (delta * dy) / speed);
			}			
		}
		break;
		
		//	Wait until the character has dropped below a certain height.
		
		case 12:
		{
			if (player.y > 130)
			{
				phase = 13;
			}
		}
		break;
		
		//	Finish the cinematic.
		
		case 13:
		{
			//	Remove all the remaining enemies.
			
			for (int i = world.groups[6].length - 1; i >= 0; --i)
			{
				world.remove(6, i);
			}
			
			//	Remove all particle effects.
			
			clearEffects();			
			
			alarmActive = false;			
			
			//	Reset the animation states.
			
			animStep = 0;
			
			//	Mark every status bar part for redrawing.
			
			lastGold = player.stats[0];
			// Syncing lastGold first means the first bar redraws against the current value; -1
			// sets every part bit.
			direction = -1;			
			
			// The 32 pixels left out are the status bar height that drawFrame fills.
			camera.setSize(GameData.screenWidth, GameData.screenHeight - 32);
			camera.active = true;			
			
			stage = 0;
			
			direction3 = 0;			
			
			resetLevel(false);
			
			// Skips the frame range and effect step below after cleanup.
			return;
		}
		
		default:
		break;
		}
		
		//	Pick the player's frame range for the current phase.

		int phases = 1 << phase;
		
		//	Phases 3, 9, 10 and 11 use frames 2 to 9.
		
		if ((phases & (0x800 | 0x400 | 0x200 | 8)) != 0)
		{
			// The animation is reset only when the current frame lies outside the range, so a
			// frame already inside it is left alone.
			if ((player.frame < 2)
				|| player.frame > 9)
			{	
				player.setAnimation(
					player.animation,
					2
				);
			}
			
			player.setFrameRange(2, 9);
		}
		
		//	Phases 6, 7 and 12 use frames 10 to 12.

		else if ((phases & (0x1000 | 0x80 | 0x40)) != 0)
		{
			if ((player.frame < 10) || player.frame > 12)
			{	
				player.setAnimation(
					player.animation,
					10
				);				
			}
			
			player.setFrameRange(10, 12);			
		}

		//	Phases 1, 2, 4, 5 and 8 use frames 0 and 1.

		else if ((phases & (0x100 | 32 | 16 | 4 | 2)) != 0)
		{
			if ((player.frame < 0)
				|| player.frame > 1)
			{	
				player.setAnimation(
					player.animation,
					0
				);
			}
			
			player.setFrameRange(0, 1);			
		}
		
		//	In every phase but the first, update the player and spawn debris.
		
		if ((phases & 1) == 0)
		{
			player.update();	
			
			camera.setLimits(0, 0, 99, 99);
			
			//	Sometimes, spawn some effects.
			
			if (ArrayUtil.frameCount % cameraRotateFrameDelay == 0)
			{
				// Thirty effects every cameraRotateFrameDelay frames; the fifth value spans -15 to
				// -5 by default and -40 to -30 in phases 6 and 7.
				for (int i = 0; i < 30; ++i)
				{
					addEffect
					(
						new int[] 
						{
							5,
							100,
							ArrayUtil.random(
								camera.width,
								camera.width << 1
							),
							ArrayUtil.random(
								camera.worldY,
								camera.worldY + camera.height
							),
							ArrayUtil.random(
								-10 + rangeLow,
								-10 + rangeHigh
							),
							0
						}
					);
				}
			}
		}
	}
	
}
