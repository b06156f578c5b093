/*
 * Runs a timed loop on its own thread that turns key presses into a bitmask, advances a numbered
 * screen state machine in updateFrame and draws the current screen in drawScene. keyPressed hands
 * the held keys to handleInput, which either moves focus between widgets or leaves them in
 * inputBits for updateFrame. Screen changes are queued in nextState and applied by enterState at
 * the start of the next frame, which rebuilds the widgets and the active commands. Modes 1 and 2
 * sail a hero Unit over a 30 by 15 tile map among five Casino objects and random enemies, and mode
 * 3 runs one Casino turn by turn. Progress is saved as a ';'-separated string. A software renderer
 * draws palette images into the pixels buffer and presents it with drawRGB.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game canvas: runs the game loop, renders into a software pixel buffer and
 * drives all game screens.
 */
public class ArcadeGame extends Canvas implements Runnable, CommandListener
{
	/**
	 * Each element is itself a Vector holding one layer's drawable objects. The index that
	 * addLayer returns is the position in this outer Vector, and addToLayer and paintLayer look
	 * layers up by it.
	 */
	Vector layers = new Vector();
	public MainMidlet midlet;
	/**
	 * paint sets this after every draw and gameLoop clears it after each tick. It decides whether
	 * updateFrame runs only while idleSkip is true.
	 */
	public boolean needsRedraw = true;
	/**
	 * The one Player alive at a time. playSoundLooping closes it through stopSound before it
	 * creates the next one.
	 */
	Player player;
	InputStream soundStream;
	Vector reservedObjects = new Vector();
	Vector reservedSprites = new Vector();
	Vector reservedLayers = new Vector();
	/**
	 * Software frame of viewWidth by viewHeight + 1 ints in row-major order, handed to drawRGB
	 * with alpha processing on. ensureBuffer creates it lazily, and setViewport sets it to null
	 * when the size changes.
	 */
	public int[] pixels;
	/**
	 * One row of viewWidth ints. When repeatRows is set, blitBuffer copies it over every row of
	 * pixels after presenting. It exists only if repeatRows was true when ensureBuffer allocated
	 * the buffers.
	 */
	public int[] rowBuffer;
	public int viewWidth;
	public int viewHeight;
	public int viewX;
	public int viewY;
	/**
	 * The tile drawing methods set this after they write pixels. blitBuffer draws and clears the
	 * frame only while it is set, then resets it.
	 */
	public boolean bufferDirty;
	public boolean repeatRows = true;
	/**
	 * Parallel to types. The index at which a sound resource with one of these endings is found
	 * selects the content type at the same index for Manager.createPlayer. The endings are tried
	 * in this order.
	 */
	static final String[] extensions =
	{
		".mid", ".wav", ".amr", ".mp3"
	};
	static final String[] types =
	{
		"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg"
	};
	/** Thread that runs the actual game loop */
	public Thread gameThread = null;
	/** Frame delay (in milliseconds) */
	int frameDelay = 0;
	/**
	 * When true, the five direction game actions set their own bits, 0x400000 to 0x4000000,
	 * instead of the bits of the number keys 4, 6, 2, 8 and 5.
	 */
	public boolean altKeys = false;
	/**
	 * 256 signed bytes read from resource 5. spawnEnemy reads index a as the sine and index a + 64
	 * as the cosine of a 256-step angle, scaled by 127. loadResources inverts one half of it into
	 * angleTable.
	 */
	public byte[] sineTable;
	public boolean idleSkip = true;
	/**
	 * Key codes of the two soft keys, read from config entries 5000 and 5001. The first acts as
	 * back and the second opens the command list.
	 */
	public int[] softKeyCodes = new int[2];
	/** The current state of keys */
	public long keyBits;
	/**
	 * Indexed by unit type 0 to 5, like maxHealth and maxCargo. hero.typeId or the enemy's random
	 * type picks the entry.
	 */
	static final int[] maxArmor =
	{
		8, 16, 24, 12, 38, 50
	};
	static final int[] maxHealth =
	{
		40, 68, 140, 48, 76, 180
	};
	static final int[] maxCargo =
	{
		160, 240, 480, 100, 160, 320
	};
	/**
	 * Pixel positions of the five casino markers, read as x,y pairs from config entries 33 to 42.
	 * Entry i belongs to the casino at index i of unitSlots, both for drawing and for the
	 * proximity test in findNearestSlot.
	 */
	int[][] nodePositions = new int[5][2];
	int tileSize;
	int cullRange;
	/**
	 * The two numbers passed to the Casino constructor for each of the five casinos, in unitSlots
	 * order.
	 */
	byte[][] spawnCells =
	{
		{
			3, 3
		},
		{
			10, 12
		},
		{
			19, 3
		},
		{
			23, 13
		},
		{
			26, 5
		}
	};
	/**
	 * Per-casino positions in multiples of the tile size, which enterMode copies into posX and
	 * posY. The hero starts at its home casino's position times 64, the sub-pixel scale every Unit
	 * coordinate uses, so x / 64 gives pixels.
	 */
	int[][] nodeScreenPos;
	/**
	 * Build menu layout indexed by [group][column][slot]. Each value is an item id that picks from
	 * cellIcons, the label 247 + id and the argument to the Casino item methods. Group 0 has two
	 * columns and every other group one.
	 */
	byte[][][] pageSlots =
	{
		{
			{
				0
			},
			{
				1, 2, 3
			}
		},
		{
			{
				8
			}
		},
		{
			{
				4, 5
			}
		},
		{
			{
				6, 7
			}
		},
		{
			{
				10, 11, 12
			}
		},
		{
			{
				9
			}
		},
		{
			{
				13
			}
		}
	};
	/**
	 * The most cells one column shows at a time. drawScene scrolls each column so the selected
	 * slot stays inside this window.
	 */
	byte visibleSlots = 3;
	byte selectedSlot = 0;
	byte selectedColumn = 0;
	byte selectedGroup = 0;
	byte itemIndex = 0;
	byte activeSlotIndex = 0;
	/**
	 * Counts consecutive tycoon turns that advanceTurn judges bad. Any good turn resets it to 0,
	 * and a count above 6 ends the game.
	 */
	byte badTurns = 0;
	/**
	 * x,y of the three mode choices on the selection screen, read from config entries 1 to 6.
	 * menuIndex indexes it.
	 */
	int[][] menuPositions;
	int menuIndex = 0;
	int cursorIdx = 0;
	int slotIdx = 0;
	int cardCount = 0;
	int repairPercent = 0;
	int repairCost = 0;
	/**
	 * Together with savedTypes, a snapshot of the hero's slots taken when a trade starts. Leaving
	 * the trade screen compares against it to update the average purchase price of goods bought.
	 */
	int[] savedLevels = new int[6];
	int totalScore = 0;
	Item upgrade;
	public int margin;
	/**
	 * Maps a scaled cosine plus 127, in the range 0 to 254, to an angle from 0 to 127 in 256-step
	 * units. loadResources builds it once and computeDirection reads it.
	 */
	byte[] angleTable = new byte[256];
	byte[] savedTypes = new byte[6];
	byte[] levelMap;
	/**
	 * Fifty colors that the constructor fills from red at index 0, through yellow at 25, to green
	 * at 49. Bars index it as a percent times 49 / 100.
	 */
	int[] colorRamp = new int[50];
	/**
	 * Nine lines split from label 274. hintIndex picks the one shown on the tycoon and level up
	 * screens.
	 */
	String[] hints;
	int hintIndex = 0;
	/**
	 * Index of the hero slot whose type is 12 and whose count backs hero.armor, or -1 when no slot
	 * holds it.
	 */
	int cannonSlot = 0;
	int mapPixelWidth;
	int mapPixelHeight;
	int hudY;
	int armorX;
	int healthX;
	int enemyArmorX;
	int enemyHealthX;
	int rightBarX;
	int rightBarY;
	int rightBarW;
	int rightBarH;
	int leftBarX;
	int leftBarY;
	int leftBarW;
	int leftBarH;
	boolean alarmPlaying = false;
	boolean displayChanged = true;
	boolean followCamera;
	boolean altNumbers;
	boolean exitRequested = false;
	boolean capturePending = false;
	boolean needsLoad = true;
	boolean backPressed = false;
	boolean inTransition = false;
	boolean introShown = false;
	boolean lockedFlag = false;
	boolean finished = false;
	boolean alertPending = false;
	boolean choiceConfirmed = false;
	boolean tradeRequested = false;
	MainMidlet config;
	MainMidlet resources;
	int curState;
	int frame;
	int cashTicks;
	int lastHitFrame = 0;
	int nextState;
	/**
	 * The map page, in pages of mapPixelWidth by mapPixelHeight, that mapCache holds. updateFrame
	 * drops the cache when the hero moves onto another page.
	 */
	int cachedMapX = -1;
	int cachedMapY = -1;
	int listIndex = 0;
	int scrollX;
	int scrollY;
	int gameMode;
	/**
	 * Hero (row 0) and enemy (row 1) positions in pixels, three entries each, from oldest at index
	 * 0 to newest at index 2; -1 marks an empty entry. yHistory and dirHistory use the same
	 * layout, and drawScene draws one arrow per filled entry.
	 */
	int[][] xHistory;
	int[][] yHistory;
	int[][] dirHistory;
	/**
	 * Loading percentage set through setProgress, 0 to 100, or -1 once loading is done. While it
	 * is above 0 the command list stays closed, and the selection and splash screens draw a
	 * loading bar.
	 */
	int progress = 0;
	int[] slotCosts;
	int mapLayer;
	int startYear = 1503;
	int turns = 0;
	int digitWidth;
	int digitHeight;
	int panelY;
	PixelTileLayer tileMap;
	Vector reservedUnits = new Vector();
	Vector unitSlots = new Vector();
	Vector reservedShots = new Vector();
	Vector choiceIds = new Vector();
	Vector choiceCosts = new Vector();
	Image splashImage;
	Image cellImage = null;
	Image bgImage = null;
	Image levelImage;
	Image mapCache;
	Image[] icons;
	Image[] checkBoxImages;
	Image coinIcon;
	Image altHintIcon;
	Image[] cardIcons;
	Image[] cellIcons;
	Image hudBar;
	Image nodeImage;
	Image numberImage;
	Image altNumberImage;
	Image shipImage;
	Image cursorImage;
	String[] monthNames = null;
	Graphics cacheGraphics;
	List choiceList;
	Font labelFont;
	CheckItem[] listItems;
	SliderItem[] sliders;
	ProgressPanel[] itemPanels;
	ScrollText[] labels;
	ScrollBar listScroller;
	Vector widgets = new Vector();
	Vector activeCommands = new Vector();
	Widget focused = null;
	Command[] islandCommands;
	Command backCommand = null;
	Command[] marketCommands;
	Command[] buildingCommands;
	Command buildCommand;
	Command demolishCommand;
	Command[] tradingCommands;
	Command yesCommand;
	Command noCommand;
	Command[] resultCommands = null;
	Command plunderCommand;
	Command sinkCommand;
	Command captureCommand;
	Command[] harbourCommands;
	Command tradeCommand;
	Command repairCommand;
	Command confirmCommand;
	Command okCommand;
	Command marketCommand;
	Command buildingsCommand;
	Command lockCommand;
	Command unlockCommand;
	Command endGameCommand;
	Command helpCommand;
	Casino selectedUnit;
	Casino targetUnit;
	SpriteSheet compassSprite;
	SpriteSheet shipSprite;
	SpriteSheet shotSprite;
	SpriteSheet cursorSprite;
	SpriteSheet arrowSprite;
	SpriteSheet nodeSprite;
	Unit hero;
	Unit enemy;
	/**
	 * Wind direction in 256-step angle units. It drifts at random while sailing and is shown
	 * through the compass frame.
	 */
	int windHeading = 90;
	int windStrength = 0;
	/**
	 * handleInput copies keyBits here on each press. The per-screen code in updateFrame reads it
	 * and sets it to 0 after acting, and enterState clears it on every screen change.
	 */
	long inputBits = 0L;
	Alert alert;
	int[] compassPos = new int[2];
	int[] gaugePos = new int[2];
	int[] cursorOffset = new int[2];
	int[] arrowOffset = new int[2];
	public int titleY;
	public int titleGap;
	public int shopY;
	public int hintY;
	public int levelLabelY;
	public int cardLabelY;
	public int slotY;
	public int spacing;
	public int barHeight;
	public int barGap;
	public int gridX;
	public int gridY;
	public int cellSize;
	public int bgMode;
	public int useLevelImage;
	public int introTextY;
	public int infoY;
	public int loadBarX;
	public int loadBarY;
	public int purchaseX;
	public int purchaseY;
	public int labelGap;
	public int sliderX;
	public int sliderGap;
	public int sliderY;
	public int meterX;
	public int meterY;
	public int iconOffset;
	public int nameY;
	public int valueY;
	public int listX;
	public int listY;
	public int listRowH;
	public int listW;
	public int scrollerY;
	public int scrollerH;
	public int visibleRows;
	public int itemX;
	public int itemY;
	public int cardX;
	public int cardY;
	public int cardW;
	public int altX;
	public int altY;
	public int altW;
	public int sliderBX;
	public int sliderBY;
	public int sliderBW;
	public int sliderBStep;
	public int slider2X;
	public int slider2Y;
	public int slider2W;
	public int slider2Step;
	public int cellStartX;
	public int cellStartY;
	public int cellStepX;
	public int cellStepY;
	public int meterX2;
	public int meterW;
	public int titleX;
	public int titleW;
	public int mapTileW;
	public int mapTileH;
	public int hintOffsetX;
	public int hintOffsetY;
	public int nearRange;
	public int hitRange;
	public int textRaise;
	public int asciiOnly;

	public void begin(final MainMidlet midlet_)
	{
		// Keeps the midlet, sets the viewport to the whole canvas and turns full screen mode off.
		midlet = midlet_;
		setViewport(0, 0, getWidth(), getHeight());
		setFullScreenMode(false);
	}

	/**
	 * Adds a new empty layer. The layer must then be filled with objects
	 */
	public int addLayer()
	{
		// New layers go at the end, so indices already handed out stay valid. The returned index
		// is what addToLayer and paintLayer take.
		final Vector vObj = new Vector();
		layers.addElement(vObj);
		return layers.size() - 1;
	}

	public void paint(final Graphics g)
	{
		drawScene(g);
		// Marks that a frame was drawn, which lets gameLoop run updateFrame on its next tick while
		// idleSkip is on.
		needsRedraw = true;
	}

	/**
	 * Plays sound once.
	 * @param soundIndex index of the sound resource
	 */
	public void playSound(final int soundIndex)
	{
		playSoundLooping(soundIndex, false);
	}

	/**
	 * Plays sound.
	 * @param soundIndex index of the sound resource
	 * @param looping whether to loop endlessly
	 */
	public void playSoundLooping(final int soundIndex, final boolean looping)
	{
		// Sound is off unless the midlet's firstOption is set. In that case no resource is opened
		// and any current player keeps running.
		if (!midlet.firstOption)
		{
			return;
		}
		// Only one sound plays at a time: the previous player is closed first, even when no
		// resource is found below.
		stopSound();
		soundStream = null;

		int type;
		// try every known sound format until a resource is found
		for (type = 0; type < extensions.length; type++)
		{
			// Resource names are '/_' followed by the index in upper-case hex and the ending. For
			// example, index 228 tries '/_E4.mid', then '/_E4.wav' and so on until one exists.
			soundStream = getClass().getResourceAsStream("/_" + Integer.toHexString(soundIndex).toUpperCase() + extensions[type]);
			if (soundStream != null)
			{
				break;
			}
		}
		// When none of the four endings exists, type ends at 4 and nothing is played.
		if (soundStream != null)
		{
			// Errors while creating or starting the player are dropped, so a failure only silences
			// the sound. player may then stay set, and the next stopSound closes it.
			try
			{
				player = Manager.createPlayer(soundStream, types[type]);
				// A loop count of -1 repeats until stopSound; 1 plays once.
				player.setLoopCount(looping ? -1 : 1);
				player.realize();
				player.prefetch();
				player.start();
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Stops sound. Upon error nothing happens
	 */
	public void stopSound()
	{
		try
		{
			// If stop, deallocate or close throws, the exception is swallowed and player is left
			// as it was.
			if (player != null)
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Adds an object to the specified layer
	 */
	public void addToLayer(final int layer, final Object o)
	{
		((Vector) layers.elementAt(layer)).addElement(o);
	}

	/**
	 * Paints a layer (draws from end to 0) at an offset
	 */
	public void paintLayer(final int layer, final Graphics g, final int xo, final int yo)
	{
		// Objects are drawn from the last added to the first, so the first one added ends up on
		// top. Entries that are neither SpriteSheet nor PixelTileLayer are skipped.
		final Vector vObj = (Vector) layers.elementAt(layer);
		final int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		for (int i = vObj.size() - 1; i >= 0; i--)
		{
			final Object o = vObj.elementAt(i);
			if (o instanceof SpriteSheet)
			{
				((SpriteSheet) o).drawClipped(this, g, xo, yo, false, clipX, clipY, clipW, clipH);
			}
			else if (o instanceof PixelTileLayer)
			{
				((PixelTileLayer) o).paintAt(g, xo, yo);
			}
		}
		// If any drawing in this pass wrote into the software buffer, the buffer is presented once
		// here, after all objects.
		if (bufferDirty)
		{
			presentBuffer(g);
		}
	}

	/**
	 * Sets the viewport region. The buffers are dropped when the dimensions
	 * change and are created again on the next draw.
	 *
	 * @param x x offset of viewport
	 * @param y y offset of viewport
	 * @param width viewport width
	 * @param height viewport height
	 */
	public void setViewport(final int x, final int y, final int width, final int height)
	{
		viewX = x;
		viewY = y;
		// The buffers are dropped only on a size change. Moving the viewport keeps them, because
		// the drawing code subtracts viewX and viewY on each call.
		if (width != viewWidth || height != viewHeight)
		{
			rowBuffer = null;
			pixels = null;
		}
		viewWidth = width;
		viewHeight = height;
	}

	/** Presents the offscreen buffer at the viewport position. */
	public final void presentBuffer(final Graphics g)
	{
		blitBuffer(g, viewX, viewY);
	}

	/**
	 * Blits the buffer if something was drawn into it. If rows are repeated,
	 * the buffer is afterwards cleared with the row buffer.
	 *
	 * @param g graphics to draw on
	 * @param drawX x drawing offset
	 * @param drawY y drawing offset
	 */
	public void blitBuffer(final Graphics g, int drawX, int drawY)
	{
		if (bufferDirty)
		{
			// start is the first buffer pixel to copy, and cx and cy are the copied width and
			// height. The clipping below trims them when the viewport lies partly left of or above
			// the screen.
			int start = 0, cx = viewWidth, cy = viewHeight;
			g.setClip(drawX, drawY, viewWidth, viewHeight);

			// horizontal clipping
			if (drawX < 0)
			{
				// Example: drawX -10 skips the first 10 columns of every row (start 10) and copies
				// viewWidth - 10 columns to x 0.
				start -= drawX;
				cx += drawX;
				drawX = 0;
			}

			// vertical clipping
			if (drawY < 0)
			{
				// Example: drawY -3 skips three whole rows, so start advances by 3 * viewWidth and
				// cy drops by 3.
				start += viewWidth * -drawY;
				cy += drawY;
				drawY = 0;
			}
			// The scan length stays viewWidth even when fewer columns are copied, so each row
			// still starts at the right offset. processAlpha is on, so the alpha byte of each int
			// decides transparency.
			g.drawRGB(pixels, start, viewWidth, drawX, drawY, cx, cy, true);

			// Copying the row buffer over every row makes the next frame start from that row's
			// contents. Without repeatRows the old pixels stay and are drawn over.
			if (repeatRows)
			{
				for (start = 0; start < pixels.length; start += viewWidth)
				{
					System.arraycopy(rowBuffer, 0, pixels, start, viewWidth);
				}
			}
		}
		bufferDirty = false;
	}

	protected void ensureBuffer()
	{
		// create pixel/row buffers if they don't already exist
		if (pixels == null)
		{
			// The array holds viewHeight + 1 rows of viewWidth. The row buffer exists only if
			// repeatRows is true at this moment, and blitBuffer copies from it under the same
			// flag.
			pixels = new int[viewWidth * (viewHeight + 1)];
			if (repeatRows)
			{
				rowBuffer = new int[viewWidth];
			}
		}
	}

	/**
	 * Draws a source region directly into the pixel buffer. The source is
	 * either one palette index per byte or, when packed, two 4-bit indices
	 * per byte (high nibble first). Palette entries of 0 are transparent.
	 *
	 * @param g graphics context
	 * @param tile source image data
	 * @param packed whether two pixels are stored in each byte
	 * @param sourceWidth the source width
	 * @param sourceHeight the source height
	 * @param colors the source palette
	 * @param destX screen x
	 * @param destY screen y
	 * @param flipX whether to mirror the source horizontally
	 * @param flipY whether to mirror the source vertically
	 * @param clipX clip left
	 * @param clipY clip top
	 * @param clipRight clip right
	 * @param clipBottom clip bottom
	 */
	public void drawTileRegion(final Graphics g, final byte[] tile, final boolean packed, int sourceWidth, int sourceHeight, final int[] colors, final int destX, final int destY, final boolean flipX, final boolean flipY, final int clipX, final int clipY, final int clipRight, final int clipBottom)
	{
		// sx and sy become the first source column and row that survive clipping. fullWidth and
		// fullHeight keep the source size, because sourceWidth and sourceHeight are cut down to
		// the visible part below.
		int sy = 0;
		int sx = 0;
		final int fullWidth = sourceWidth;
		final int fullHeight = sourceHeight;

		// manually apply clipping just for this image
		int xStart = destX - viewX;
		// All positions move into buffer coordinates by subtracting the viewport origin. The clip
		// rectangle is then narrowed to the buffer.
		int yStart = destY - viewY;
		int x1 = clipX - viewX;
		int y1 = clipY - viewY;
		int x2 = clipRight - viewX;
		int y2 = clipBottom - viewY;
		if (x1 < 0)
		{
			x1 = 0;
		}
		if (x2 > viewWidth)
		{
			x2 = viewWidth;
		}
		if (y1 < 0)
		{
			y1 = 0;
		}
		if (y2 > viewHeight)
		{
			y2 = viewHeight;
		}

		// vertical clipping
		if (yStart < y1)
		{
			// Example: a 16-row source at yStart -5 with the clip top at 0 keeps 11 rows, starts
			// reading at source row 5 and draws from buffer row 0.
			sourceHeight += yStart - y1;
			if (sourceHeight <= 0)
			{
				return;
			}
			sy = -(yStart - y1);
			yStart = y1;
		}
		if (yStart + sourceHeight > y2)
		{
			// Rows past the clip bottom are dropped. If the image starts at or below the clip
			// bottom, nothing is drawn.
			sourceHeight = y2 - yStart;
			if (sourceHeight <= 0)
			{
				return;
			}
		}

		// horizontal clipping
		if (xStart < x1)
		{
			// The left edge is trimmed the same way: the skipped columns move sx right and shorten
			// the width.
			sourceWidth += xStart - x1;
			if (sourceWidth <= 0)
			{
				return;
			}
			sx = -(xStart - x1);
			xStart = x1;
		}
		if (xStart + sourceWidth > x2)
		{
			sourceWidth = x2 - xStart;
			if (sourceWidth <= 0)
			{
				return;
			}
		}

		// finish pre-calculations
		int skip = yStart * viewWidth + xStart;
		// skip is the buffer index of the first pixel written. rowAdd moves it from the end of one
		// drawn row to the start of the next.
		final int rowAdd = viewWidth - sourceWidth;
		// The buffers are created only now, after all early returns, so a fully clipped draw
		// allocates nothing.
		ensureBuffer();

		if (flipY)
		{
			// With a vertical flip the first drawn row comes from the bottom of the source, and
			// counting the clipped rows from there gives row fullHeight - 1 - sy. For example,
			// height 16 with 5 rows clipped at the top starts at source row 10.
			sy = fullHeight - 1 - sy;
		}
		if (flipX)
		{
			// Likewise, a horizontal flip starts at column fullWidth - 1 - sx and reads leftwards.
			sx = fullWidth - 1 - sx;
		}

		if (packed)
		{
			// In packed data even columns sit in the high nibble and odd columns in the low
			// nibble. An odd first column or an odd end therefore leaves a byte only half used.
			boolean oddStart = (sx & 1) == 1;
			boolean oddEnd = (sx + sourceWidth & 1) == 1;
			// Bytes per source row, rounded up: width 7 uses 4 bytes.
			final int rowBytes = fullWidth + 1 >> 1;
			int pairs;
			int srcRowAdd;
			if (!flipX)
			{
				// pairs counts every byte touched in a row. Example: sx 1 and width 4 touch bytes
				// 0 to 2, and (1 + 4 + 1) >> 1 gives 3.
				pairs = (sx & 1) + sourceWidth + 1 >> 1;
				if (!flipY)
				{
					// srcRowAdd uses the full byte count, taken before the half bytes are
					// subtracted below, because reading those half bytes also advances src.
					srcRowAdd = rowBytes - pairs;
				}
				else
				{
					srcRowAdd = -rowBytes - pairs;
				}
			}
			else
			{
				// Reading backwards from column sx, an odd sx starts on a low nibble, which is a
				// whole byte when walking left; hence the inverted parity. For example, sx 7 with
				// width 8 gives (0 + 8 + 1) >> 1 = 4 whole bytes.
				pairs = 1 - (sx & 1) + sourceWidth + 1 >> 1;
				// When mirrored, src walks backwards through a row. Adding the bytes read plus one
				// row moves it to the last byte of the next row, or of the previous one when also
				// flipped vertically.
				srcRowAdd = flipY ? pairs - rowBytes : rowBytes + pairs;
				// The flags flip for the same reason: a half byte at a mirrored start or end is
				// the opposite nibble.
				oddStart = !oddStart;
				oddEnd = !oddEnd;
			}
			// src starts at the byte that holds column sx in row sy.
			int src = sy * rowBytes + (sx >> 1);
			// half used bytes at either end are drawn separately
			if (oddStart)
			{
				// In the example of sx 1 and width 4, both ends are half bytes and pairs drops
				// from 3 to 1: one low nibble, one full byte and one high nibble, four pixels in
				// all.
				pairs--;
			}
			if (oddEnd)
			{
				pairs--;
			}
			int val;
			if (!flipX)
			{
				for (int yt = sourceHeight; yt > 0; yt--)
				{
					if (oddStart)
					{
						// The low nibble indexes colors directly, from 0 to 15. The high nibble is
						// masked with 0xf0 and not shifted, so it indexes colors at 16, 32 and so
						// on up to 240, and the palette must carry high-nibble colors there. A
						// color of 0 leaves the buffer pixel as it was.
						if ((val = colors[tile[src++] & 0xf]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
					}
					for (int xt = pairs; xt > 0; xt--)
					{
						final byte b = tile[src++];
						if ((val = colors[b & 0xf0]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
						if ((val = colors[b & 0xf]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
					}
					if (oddEnd)
					{
						if ((val = colors[tile[src++] & 0xf0]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
					}
					// After each row, skip jumps to the next buffer row and src to the start byte
					// of the next source row, up or down according to flipY.
					skip += rowAdd;
					src += srcRowAdd;
				}
			}
			else
			{
				for (int yt = sourceHeight; yt > 0; yt--)
				{
					// When mirrored, a half byte at the start is a high nibble. Each byte then
					// gives its low nibble before its high one, and a half byte at the end is a
					// low nibble.
					if (oddStart)
					{
						if ((val = colors[tile[src--] & 0xf0]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
					}
					for (int xt = pairs; xt > 0; xt--)
					{
						final byte b = tile[src--];
						if ((val = colors[b & 0xf]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
						if ((val = colors[b & 0xf0]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
					}
					if (oddEnd)
					{
						if ((val = colors[tile[src--] & 0xf]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
					}
					skip += rowAdd;
					src += srcRowAdd;
				}
			}
		}
		else
		{
			int srcRowAdd;
			if (!flipX)
			{
				if (!flipY)
				{
					// Unpacked rows are fullWidth bytes, so after sourceWidth reads this lands on
					// the same column one row down. The flipped case goes one row up instead.
					srcRowAdd = fullWidth - sourceWidth;
				}
				else
				{
					srcRowAdd = -fullWidth - sourceWidth;
				}
			}
			else
			{
				// Mirrored reading runs backwards along a row. Stepping forward by the row length
				// plus the bytes read lands on the next row's last column, or back to the previous
				// row's when also flipped vertically.
				srcRowAdd = flipY ? sourceWidth - fullWidth : fullWidth + sourceWidth;
			}
			// Each byte is a palette index used as a signed array index, so unpacked sources hold
			// indices 0 to 127.
			int src = sy * fullWidth + sx;
			int val;
			if (!flipX)
			{
				for (int yt = sourceHeight; yt > 0; yt--)
				{
					for (int xt = sourceWidth; xt > 0; xt--)
					{
						if ((val = colors[tile[src++]]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
					}
					skip += rowAdd;
					src += srcRowAdd;
				}
			}
			else
			{
				for (int yt = sourceHeight; yt > 0; yt--)
				{
					for (int xt = sourceWidth; xt > 0; xt--)
					{
						if ((val = colors[tile[src--]]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
					}
					skip += rowAdd;
					src += srcRowAdd;
				}
			}
		}
		// Marks the frame for blitBuffer. Nothing reaches the screen until presentBuffer or
		// paintLayer presents it.
		bufferDirty = true;
	}

	/**
	 * Draws a source region scaled to the given size into the pixel buffer,
	 * using 16.16 fixed point stepping.
	 */
	public void drawScaledTileRegion(final Graphics g, final byte[] tile, final boolean packed, final int sourceWidth, final int sourceHeight, final int[] colors, int destX, int destY, int destWidth, int destHeight, final boolean flipX, final boolean flipY, final int clipX, final int clipY, final int clipRight, final int clipBottom)
	{
		// Source positions are 16.16 fixed point: the upper bits give the source column or row,
		// and the lower 16 bits the fraction.
		int ygSrc = 0;
		int xgSrc = 0;
		// A zero target size draws nothing, which also avoids dividing by zero in the step sizes.
		if (destWidth != 0 && destHeight != 0)
		{
			// Step per target pixel: a 16-pixel source drawn 32 wide gives 16 * 65536 / 32 =
			// 32768, half a source pixel per target pixel.
			int ygSrcStep = sourceHeight * 65536 / destHeight;
			int xgSrcStep = sourceWidth * 65536 / destWidth;

			// manually apply clipping just for this image
			int x1 = clipX - viewX;
			int y1 = clipY - viewY;
			int x2 = clipRight - viewX;
			int y2 = clipBottom - viewY;
			if (x1 < 0)
			{
				x1 = 0;
			}
			if (x2 > viewWidth)
			{
				x2 = viewWidth;
			}
			if (y1 < 0)
			{
				y1 = 0;
			}
			if (y2 > viewHeight)
			{
				y2 = viewHeight;
			}

			// vertical clipping
			if (destY < y1)
			{
				destHeight += destY - y1;
				if (destHeight <= 0)
				{
					return;
				}
				// Clipped target rows skip ahead in the source by the same number of steps. With
				// the 32768 step, 4 clipped rows move the source start 2 rows down.
				ygSrc += (y1 - destY) * ygSrcStep;
				destY = y1;
			}
			if (destY + destHeight > y2)
			{
				destHeight = y2 - destY;
				if (destHeight <= 0)
				{
					return;
				}
			}

			// horizontal clipping
			if (destX < x1)
			{
				destWidth += destX - x1;
				if (destWidth <= 0)
				{
					return;
				}
				xgSrc += (x1 - destX) * xgSrcStep;
				destX = x1;
			}
			if (destX + destWidth > x2)
			{
				destWidth = x2 - destX;
				if (destWidth <= 0)
				{
					return;
				}
			}

			// finish pre-calculations
			int skip = destY * viewWidth + destX;
			// gdx moves skip from the end of a drawn row to the start of the next. skip uses destX
			// and destY without subtracting viewX and viewY, unlike drawTileRegion. This method
			// therefore takes buffer coordinates, while its clip bounds are screen coordinates.
			final int gdx = viewWidth - destWidth;
			if (flipX)
			{
				// Mirroring starts from the far edge and steps backwards. The position ((width -
				// 1) << 16) + 65535 lies at the end of the last source pixel, and clipped pixels
				// are counted back from there.
				xgSrc = (sourceWidth - 1 << 16) + 65535 - xgSrc;
				xgSrcStep = -xgSrcStep;
			}
			if (flipY)
			{
				ygSrc = (sourceHeight - 1 << 16) + 65535 - ygSrc;
				ygSrcStep = -ygSrcStep;
			}
			ensureBuffer();

			int val;
			if (packed)
			{
				final int rowBytes = sourceWidth + 1 >> 1;
				for (int y = destHeight; y > 0; y--)
				{
					// Each target row samples one whole source row: the integer part of ygSrc
					// times the row length in bytes.
					final int si = (ygSrc >> 16) * rowBytes;
					int t1 = xgSrc;
					for (int x = destWidth; x > 0; x--)
					{
						// bit 16 selects the low or high nibble
						if ((t1 & 0x10000) == 0)
						{
							// t1 >> 17 is the source column halved, which is the byte holding it.
							// As in drawTileRegion, the masked high nibble indexes colors at
							// multiples of 16.
							val = colors[tile[si + (t1 >> 17)] & 0xf0];
						}
						else
						{
							val = colors[tile[si + (t1 >> 17)] & 0xf];
						}
						if (val != 0)
						{
							pixels[skip] = val;
						}
						skip++;
						t1 += xgSrcStep;
					}
					ygSrc += ygSrcStep;
					skip += gdx;
				}
			}
			else
			{
				for (int y = destHeight; y > 0; y--)
				{
					final int si = (ygSrc >> 16) * sourceWidth;
					int t1 = xgSrc;
					for (int x = destWidth; x > 0; x--)
					{
						if ((val = colors[tile[si + (t1 >> 16)]]) != 0)
						{
							pixels[skip] = val;
						}
						skip++;
						t1 += xgSrcStep;
					}
					ygSrc += ygSrcStep;
					skip += gdx;
				}
			}
			bufferDirty = true;
			return;
		}
	}

	public void addFrameSpace(long time)
	{
	}

	public void loadConfig(MainMidlet m_)
	{
		// Runs from the constructor before any layout is read. The viewport must exist before
		// drawing, and the sine table before loadResources inverts it.
		begin(m_);
		sineTable = MainMidlet.getResourceBytes(5);
		for (int i = 0; i < 2; i++)
		{
			softKeyCodes[i] = m_.findEntry(5000 + i);
			// stored as unsigned 16-bit values
			if (softKeyCodes[i] > 32767)
			{
				// Example: 65530 becomes -6.
				softKeyCodes[i] -= 65536;
			}
		}
	}

	/**
	 * Changes the refresh rate on the thread (the FPS).
	 *
	 * @param fps frames per second
	 */
	public void setFrameRate(final int fps)
	{
		// Integer milliseconds per frame: 7 fps gives 142 ms. A rate of 0 throws
		// ArithmeticException.
		frameDelay = 1000 / fps;
	}

	public void gameLoop()
	{
		// cur holds the start time of the previous tick, and elapsed is the time between tick
		// starts. minDelay keeps at least 5 ms of sleep per tick even when a frame overruns.
		long cur = System.currentTimeMillis(), elapsed, minDelay = 5;
		// The loop ends once stopThread clears gameThread or another thread replaces it. The
		// current tick still finishes.
		while (Thread.currentThread() == gameThread && gameThread != null)
		{
			long temp = System.currentTimeMillis();
			elapsed = temp - cur;
			cur = temp;
			if (needsRedraw || !idleSkip)
			{
				updateFrame(elapsed);
			}
			needsRedraw = false;
			// serviceRepaints blocks until paint has run, so the update and the drawing of one
			// tick never overlap.
			repaint();
			serviceRepaints();
			try
			{
				// Sleeps for the rest of the frame time. With 142 ms per frame and 30 ms spent, it
				// sleeps 112 ms; a 200 ms frame still sleeps 5 ms.
				Thread.sleep(Math.max(minDelay, frameDelay - (System.currentTimeMillis() - temp)));
			}
			catch (final Exception e)
			{
				System.out.println("ERROR: " + e);
			}
		}
	}

	public void showNotify()
	{
		// Clears the held keys when the canvas is shown again, so a key released while a list or
		// alert was on screen does not stay pressed.
		keyBits = 0L;
	}

	public long getKeyBits()
	{
		return keyBits;
	}

	public void keyPressed(final int keyCode)
	{
		int mKey = 0;
		// Soft keys are tested first, so their codes win over any digit or game action they might
		// share.
		if (keyCode == softKeyCodes[0])
		{
			keyBits |= 0x4000L;
		}
		else if (keyCode == softKeyCodes[1])
		{
			keyBits |= 0x8000L;
		}
		else if (keyCode == '0')
		{
			keyBits |= 1L;
		}
		else if (keyCode == '1')
		{
			keyBits |= 2L;
		}
		else if (keyCode == '2')
		{
			keyBits |= 4L;
		}
		else if (keyCode == '3')
		{
			keyBits |= 8L;
		}
		else if (keyCode == '4')
		{
			keyBits |= 0x10L;
		}
		else if (keyCode == '5')
		{
			keyBits |= 0x20L;
		}
		else if (keyCode == '6')
		{
			keyBits |= 0x40L;
		}
		else if (keyCode == '7')
		{
			keyBits |= 0x80L;
		}
		else if (keyCode == '8')
		{
			keyBits |= 0x100L;
		}
		else if (keyCode == '9')
		{
			keyBits |= 0x200L;
		}
		else if (keyCode == '#')
		{
			keyBits |= 0x800L;
		}
		else if (keyCode == '*')
		{
			keyBits |= 0x400L;
		}
		else
		{
			try
			{
				// getGameAction can throw for codes the device does not map. mKey then stays 0 and
				// matches no action.
				mKey = getGameAction(keyCode);
			}
			catch (final Exception e)
			{
			}
			// game actions map onto the number keys 4, 6, 2, 8 and 5
			if (mKey == LEFT)
			{
				if (altKeys)
				{
					keyBits |= 0x400000L;
				}
				else
				{
					keyBits |= 0x10L;
				}
			}
			else if (mKey == RIGHT)
			{
				if (altKeys)
				{
					keyBits |= 0x800000L;
				}
				else
				{
					keyBits |= 0x40L;
				}
			}
			else if (mKey == UP)
			{
				if (altKeys)
				{
					keyBits |= 0x1000000L;
				}
				else
				{
					keyBits |= 4L;
				}
			}
			else if (mKey == DOWN)
			{
				if (altKeys)
				{
					keyBits |= 0x2000000L;
				}
				else
				{
					keyBits |= 0x100L;
				}
			}
			else if (mKey == FIRE)
			{
				if (altKeys)
				{
					keyBits |= 0x4000000L;
				}
				else
				{
					keyBits |= 0x20L;
				}
			}
		}
		// Each press passes the full mask of held keys to handleInput. handleInput stores it as
		// inputBits unless it first handles a back press or the splash exit.
		if (keyBits != 0L)
		{
			handleInput(keyBits);
		}
	}

	public void keyReleased(final int keyCode)
	{
		keyBits = 0L;
		int mKey = 0;
		try
		{
			mKey = getGameAction(keyCode);
		}
		catch (final Exception e)
		{
		}
		if (mKey == LEFT)
		{
			if (altKeys)
			{
				keyBits &= ~0x400000L;
			}
			else
			{
				keyBits &= ~0x10L;
			}
		}
		else if (mKey == RIGHT)
		{
			if (altKeys)
			{
				keyBits &= ~0x800000L;
			}
			else
			{
				keyBits &= ~0x40L;
			}
		}
		else if (mKey == UP)
		{
			if (altKeys)
			{
				keyBits &= ~0x1000000L;
			}
			else
			{
				keyBits &= ~4L;
			}
		}
		else if (mKey == DOWN)
		{
			if (altKeys)
			{
				keyBits &= ~0x2000000L;
			}
			else
			{
				keyBits &= ~0x100L;
			}
		}
		else if (mKey == FIRE)
		{
			if (altKeys)
			{
				keyBits &= ~0x4000000L;
			}
			else
			{
				keyBits &= ~0x20L;
			}
		}
		if (keyCode == '0')
		{
			keyBits &= ~1L;
		}
		else if (keyCode == '1')
		{
			keyBits &= ~2L;
		}
		else if (keyCode == '2')
		{
			keyBits &= ~4L;
		}
		else if (keyCode == '3')
		{
			keyBits &= ~8L;
		}
		else if (keyCode == '4')
		{
			keyBits &= ~0x10L;
		}
		else if (keyCode == '5')
		{
			keyBits &= ~0x20L;
		}
		else if (keyCode == '6')
		{
			keyBits &= ~0x40L;
		}
		else if (keyCode == '7')
		{
			keyBits &= ~0x80L;
		}
		else if (keyCode == '8')
		{
			keyBits &= ~0x100L;
		}
		else if (keyCode == '9')
		{
			keyBits &= ~0x200L;
		}
		else if (keyCode == '#')
		{
			keyBits &= ~0x800L;
		}
		else if (keyCode == '*')
		{
			keyBits &= ~0x400L;
		}
		else if (keyCode == softKeyCodes[0])
		{
			keyBits &= ~0x4000L;
		}
		else if (keyCode == softKeyCodes[1])
		{
			keyBits &= ~0x8000L;
		}
		// clearInput discards the argument and always clears keyBits. inputBits stay until
		// updateFrame has handled them, so a tap shorter than a frame still counts.
		clearInput(keyBits);
	}

	public ArcadeGame(final MainMidlet midlet)
	{
		// loadConfig must run first: it stores the midlet and the soft key codes that later key
		// handling and loading use.
		loadConfig(midlet);

		// With idleSkip off, gameLoop calls updateFrame on every tick, not only after a paint.
		idleSkip = false;

		labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		tileSize = midlet.findEntry(22);
		// Pixel distance beyond which an enemy is dropped. updateFrame compares it, times 64,
		// against unit distances.
		cullRange = getWidth() + 20;

		// Five casino positions in pixels, scaled by the configured tile size. enterMode copies
		// them into posX and posY.
		nodeScreenPos = new int[][]
		{
			{
				5 * tileSize, 3 * tileSize
			},
			{
				11 * tileSize, 12 * tileSize
			},
			{
				18 * tileSize, 3 * tileSize
			},
			{
				24 * tileSize, 13 * tileSize
			},
			{
				26 * tileSize, 6 * tileSize
			}
		};

		digitWidth = midlet.findEntry(23);
		digitHeight = midlet.findEntry(24);

		hudY = midlet.findEntry(25);

		armorX = midlet.findEntry(26);
		healthX = midlet.findEntry(27);
		enemyArmorX = midlet.findEntry(28);
		enemyHealthX = midlet.findEntry(29);

		margin = midlet.findEntry(31);
		panelY = midlet.findEntry(32);

		this.config = midlet;
		resources = midlet;

		// 142 ms per frame. The turn clock (45 frames) and the game over timeout (80 frames) count
		// frames at this rate.
		setFrameRate(7);
		menuPositions = new int[][]
		{
			{
				midlet.findEntry(1), midlet.findEntry(2)
			},
			{
				midlet.findEntry(3), midlet.findEntry(4)
			},
			{
				midlet.findEntry(5), midlet.findEntry(6)
			}
		};
		for (int i = 0; i < 2; i++)
		{
			cursorOffset[i] = midlet.findEntry(7 + i);
			gaugePos[i] = midlet.findEntry(9 + i);
			compassPos[i] = midlet.findEntry(11 + i);
			arrowOffset[i] = midlet.findEntry(15 + i);
		}
		// Entries 33 to 42 give x,y pairs; for example, marker 2 reads entries 37 and 38.
		for (int i = 0; i < 5; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				nodePositions[i][j] = midlet.findEntry(33 + i * 2 + j);
			}
		}

		// red to yellow: increase green
		for (int i = 0; i < 25; i++)
		{
			// Example: i 10 adds green 10 * 255 / 25 = 102, giving 0xFF6600. Index 0 is pure red.
			colorRamp[i] = 0xFF0000 + (i * 255 / 25 << 8);
		}
		// yellow to green: decrease red
		for (int i = 0; i < 25; i++)
		{
			// Example: i 10 gives red 255 - 102 = 153, so 0x99FF00. Index 25 is 0xFFFF00 and index
			// 49 is 0x0BFF00.
			colorRamp[i + 25] = 0x00FF00 + (255 - i * 255 / 25 << 16);
		}
		// The alert used for help texts. showAlert replaces it, and updateFrame shows it once
		// alertPending is set.
		alert = new Alert(midlet.getString(2));
		titleY = midlet.findEntry(201);
		titleGap = midlet.findEntry(202);
		shopY = midlet.findEntry(203);
		hintY = midlet.findEntry(204);
		levelLabelY = midlet.findEntry(205);
		cardLabelY = midlet.findEntry(206);
		slotY = midlet.findEntry(207);
		spacing = midlet.findEntry(208);
		barHeight = midlet.findEntry(209);
		barGap = midlet.findEntry(210);
		cellSize = midlet.findEntry(211);
		gridX = midlet.findEntry(212);
		gridY = midlet.findEntry(213);
		bgMode = midlet.findEntry(214);
		useLevelImage = midlet.findEntry(215);
		introTextY = midlet.findEntry(216);
		infoY = midlet.findEntry(217);
		loadBarX = midlet.findEntry(218);
		loadBarY = midlet.findEntry(219);
		purchaseX = midlet.findEntry(220);
		purchaseY = midlet.findEntry(221);
		labelGap = midlet.findEntry(222);
		sliderX = midlet.findEntry(223);
		sliderGap = midlet.findEntry(224);
		sliderY = midlet.findEntry(225);
		meterX = midlet.findEntry(226);
		meterY = midlet.findEntry(227);
		iconOffset = midlet.findEntry(228);
		nameY = midlet.findEntry(229);
		valueY = midlet.findEntry(230);
		listX = midlet.findEntry(231);
		listY = midlet.findEntry(232);
		listRowH = midlet.findEntry(233);
		listW = midlet.findEntry(234);
		scrollerY = midlet.findEntry(235);
		scrollerH = midlet.findEntry(236);
		visibleRows = midlet.findEntry(237);
		itemX = midlet.findEntry(238);
		itemY = midlet.findEntry(239);
		cardX = midlet.findEntry(240);
		cardY = midlet.findEntry(241);
		cardW = midlet.findEntry(242);
		altX = midlet.findEntry(243);
		altY = midlet.findEntry(244);
		altW = midlet.findEntry(245);
		sliderBX = midlet.findEntry(246);
		sliderBY = midlet.findEntry(247);
		sliderBW = midlet.findEntry(248);
		sliderBStep = midlet.findEntry(249);
		slider2X = midlet.findEntry(250);
		slider2Y = midlet.findEntry(251);
		slider2W = midlet.findEntry(252);
		slider2Step = midlet.findEntry(253);
		cellStartX = midlet.findEntry(254);
		cellStartY = midlet.findEntry(255);
		cellStepX = midlet.findEntry(256);
		cellStepY = midlet.findEntry(257);
		meterX2 = midlet.findEntry(258);
		meterW = midlet.findEntry(259);
		titleX = midlet.findEntry(260);
		titleW = midlet.findEntry(261);
		mapTileW = midlet.findEntry(262);
		mapTileH = midlet.findEntry(263);
		hintOffsetX = midlet.findEntry(272);
		hintOffsetY = midlet.findEntry(273);
		nearRange = midlet.findEntry(277);
		hitRange = midlet.findEntry(278);
		leftBarX = midlet.findEntry(264);
		leftBarY = midlet.findEntry(265);
		leftBarW = midlet.findEntry(266);
		leftBarH = midlet.findEntry(267);
		rightBarX = midlet.findEntry(268);
		rightBarY = midlet.findEntry(269);
		rightBarW = midlet.findEntry(270);
		rightBarH = midlet.findEntry(271);
		// Entries 275 and 276 hold 1 to switch on the paged map camera and the alternative digit
		// strip for enemy counters.
		followCamera = midlet.findEntry(275) == 1;
		altNumbers = midlet.findEntry(276) == 1;

		textRaise = midlet.findEntry(274);
		asciiOnly = midlet.findEntry(279);
	}

	public void startThread()
	{
		// Only one loop thread runs: a second call while one is running does nothing.
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public void stopThread()
	{
		// Clearing the reference is the stop signal. The thread leaves gameLoop at its next check,
		// and nothing waits for it.
		if (gameThread != null)
		{
			gameThread = null;
		}
	}

	public void run()
	{
		// Only the thread currently stored in gameThread enters the loop; a stale thread returns
		// at once.
		if (Thread.currentThread() == gameThread)
		{
			gameLoop();
		}
	}

	public void setProgress(int prc)
	{
		progress = prc;
		// Forces a paint right away, so the loading bar moves while resources load on the calling
		// thread.
		repaint();
		serviceRepaints();
	}

	/**
	 * Loads the shared resources once, reporting the loading progress.
	 */
	public void loadResources()
	{
		// Runs once: needsLoad is cleared below and is not set again here.
		if (!needsLoad)
		{
			return;
		}
		hintIndex = 0;
		hints = new String[9];
		String cat = config.asciiLabel(274);
		// Label 274 must have a ';' after each of the nine hints. A missing one makes indexOf
		// return -1, and substring then throws.
		for (int j = 0; j < hints.length; j++)
		{
			hints[j] = cat.substring(0, cat.indexOf(";"));
			cat = cat.substring(cat.indexOf(";") + 1);
		}

		needsLoad = false;
		// invert the sine table into an angle lookup table
		for (int j = 64; j < 192; j++)
		{
			// Builds an arccos-style lookup from the signed bytes of the sine table.
			// Index j % 256 spans the falling quarter between 64 and 192.
			angleTable[sineTable[j % 256] + 127] = (byte) (j - 64);
		}
		// Fills the gaps the inversion leaves. An entry still 0 takes the last nonzero angle seen
		// while scanning upwards, and leading gaps take 127.
		byte last = 127;
		for (int j = 0; j < angleTable.length; j++)
		{
			if (angleTable[j] == 0)
			{
				angleTable[j] = last;
			}
			if (angleTable[j] != last)
			{
				last = angleTable[j];
			}
		}
		setProgress(5);
		setProgress(10);
		// The marker sheet. setTile with a casino or unit id later picks the frame for each casino
		// marker and for the enemy badge.
		cursorSprite = new SpriteSheet(resources.loadImage(70), cursorOffset[0], cursorOffset[1]);
		cellImage = resources.loadImage(19);

		setProgress(15);
		icons = new Image[6];
		setProgress(25);
		checkBoxImages = new Image[2];
		for (int i = 0; i < checkBoxImages.length; i++)
		{
			checkBoxImages[i] = resources.loadImage(67 + i);
		}
		setProgress(30);
		cardIcons = new Image[13];
		for (int i = 0; i < 13; i++)
		{
			cardIcons[i] = resources.loadImage(25 + i);
			setProgress(30 + i);
		}
		coinIcon = resources.loadImage(24);
		setProgress(45);
		// The hint icon for '#' as first soft key is loaded only when needed, and drawScene picks
		// the icon by the same test.
		if (softKeyCodes[0] == KEY_POUND)
		{
			altHintIcon = resources.loadImage(18);
		}
		setProgress(50);
		for (int i = 0; i < 4; i++)
		{
			icons[i] = resources.loadImage(20 + i);
		}
		for (int i = 0; i < 2; i++)
		{
			icons[4 + i] = resources.loadImage(84 + i);
		}
		setProgress(55);
		// Node markers go on their own layer. When no layer was added before, this is layer 0, the
		// default of mapLayer, which drawScene paints under the units.
		int layer = addLayer();
		nodeImage = resources.loadImage(72);
		// The five sheets share one image, and each is offset to its casino's marker position.
		for (int k = 0; k < 5; k++)
		{
			nodeSprite = new SpriteSheet(nodeImage, nodeImage.getWidth(), nodeImage.getHeight());
			nodeSprite.setOffset(nodePositions[k][0], nodePositions[k][1]);
			addToLayer(layer, nodeSprite);
		}
		setProgress(60);
		numberImage = resources.loadImage(52);
		if (altNumbers)
		{
			altNumberImage = resources.loadImage(88);
		}

		setProgress(65);
		setProgress(70);
		cursorImage = resources.loadImage(69);

		setProgress(75);
		okCommand = new Command("OK", Command.SCREEN, 1);
		backCommand = new Command(midlet.getString(12), Command.BACK, 20);

		setProgress(85);
		plunderCommand = new Command(midlet.getString(234), Command.SCREEN, 0);
		captureCommand = new Command(midlet.getString(235), Command.SCREEN, 1);
		sinkCommand = new Command(midlet.getString(236), Command.SCREEN, 2);
		// Plunder, capture and sink are offered after a fight. insertCommand sorts them by
		// priority whenever setCommands adds them.
		resultCommands = new Command[3];
		resultCommands[0] = plunderCommand;
		resultCommands[1] = captureCommand;
		resultCommands[2] = sinkCommand;
		tradeCommand = new Command(midlet.getString(244), Command.SCREEN, 0);
		repairCommand = new Command(midlet.getString(245), Command.SCREEN, 1);
		endGameCommand = new Command(midlet.getString(264), Command.SCREEN, 3);
		harbourCommands = new Command[3];
		harbourCommands[0] = tradeCommand;
		harbourCommands[1] = repairCommand;
		harbourCommands[2] = endGameCommand;
		yesCommand = new Command(midlet.getString(227), Command.SCREEN, 5);
		noCommand = new Command(midlet.getString(228), Command.SCREEN, 5);
		confirmCommand = new Command(midlet.getString(272), Command.SCREEN, 5);
		tradingCommands = new Command[1];
		tradingCommands[0] = backCommand;
		helpCommand = new Command(midlet.getString(2), Command.SCREEN, 19);
		monthNames = new String[12];
		// Label 262 is split at each ';', and the remainder after the last separator becomes the
		// last name. It may have at most eleven separators, because monthNames holds twelve
		// entries.
		String months = config.asciiLabel(262);
		byte count = 0;
		while (months.indexOf(";") != -1)
		{
			monthNames[count] = months.substring(0, months.indexOf(";"));
			months = months.substring(months.indexOf(";") + 1);
			count++;
		}
		monthNames[count] = months;
		setProgress(100);
		// -1 marks loading as finished, which reopens the command list and hides the loading bars.
		progress = -1;
	}

	public void resetGame()
	{
		// The history arrays are rebuilt before clearEnemy, which writes into the enemy row of
		// each.
		xHistory = new int[][]
		{
			{
				-1, -1, -1
			},
			{
				-1, -1, -1
			}
		};
		yHistory = new int[][]
		{
			{
				-1, -1, -1
			},
			{
				-1, -1, -1
			}
		};
		dirHistory = new int[][]
		{
			{
				-1, -1, -1
			},
			{
				-1, -1, -1
			}
		};
		// Resets turn, score and menu state for a new game. enterMode builds the casinos, the hero
		// and the map.
		stopSound();
		clearEnemy();
		badTurns = 0;
		activeSlotIndex = 0;
		itemIndex = 0;
		selectedGroup = 0;
		selectedColumn = 0;
		selectedSlot = 0;
		cashTicks = 0;
		frame = 0;
		turns = 0;
		totalScore = 0;
		hintIndex = 0;
		slotIdx = 0;
		cursorIdx = 0;
		menuIndex = 0;
		lockedFlag = false;
		capturePending = false;
		introShown = false;
	}

	public void sendSaveState()
	{
		// The save is one ';'-separated string stored under 'sg': the mode, the screen to resume
		// in, then mode-specific fields. A mode 1 save begins '1;1;', followed by the hero's type,
		// x, y, heading, cash, health, armor and health percent.
		String s = "" + gameMode + ";";
		// hero and casino visits
		if (gameMode == 1 || gameMode == 2)
		{
			// Modes 1 and 2 always resume in the main game (state 1), whatever screen is showing.
			s += "1;";
			s += hero.typeId + ";" + hero.x + ";" + hero.y + ";" + hero.heading + ";";
			s += hero.cash + ";" + hero.health + ";" + hero.armor + ";" + hero.healthPercent + ";";
			// Each hero slot adds its type, count and value. '|' then closes the hero part so
			// loadSaveState can hand it to hero.loadState.
			for (int i = 0; i < hero.slotTypes.length; i++)
			{
				s += hero.slotTypes[i] + ";" + hero.slotCounts[i] + ";" + hero.slotValues[i] + ";";
			}
			s += "|";
			for (int i = 0; i < unitSlots.size(); i++)
			{
				s += ((Casino) unitSlots.elementAt(i)).ticks + ";";
			}
		}
		if (gameMode == 2)
		{
			s += cannonSlot + ";";
			for (int i = 0; i < unitSlots.size(); i++)
			{
				// Each casino saves only its own entry i of stock and prices, so casino i keeps
				// item i only.
				s += ((Casino) unitSlots.elementAt(i)).stock[i] + ";";
			}
			for (int i = 0; i < unitSlots.size(); i++)
			{
				s += ((Casino) unitSlots.elementAt(i)).prices[i] + ";";
			}
		}
		if (gameMode == 3)
		{
			// Mode 3 always resumes on the tycoon screen (state 5).
			s += "5;";
			s += hintIndex + ";" + activeSlotIndex + ";" + turns + ";" + totalScore + ";";
			for (int i = 0; i < unitSlots.size(); i++)
			{
				// The player's own casino is skipped here; its full data follows the '|' through
				// serialize.
				if (i != activeSlotIndex)
				{
					s += ((Casino) unitSlots.elementAt(i)).prices[i] + ";";
				}
			}
			s += "|" + selectedUnit.serialize();
		}
		midlet.putSetting("sg", s, true);
	}

	public int parseSavedInt(String s)
	{
		// Reads the number before the first ';'. A string without ';', or with something other
		// than a number there, throws.
		return Integer.valueOf(s.substring(0, s.indexOf(";"))).intValue();
	}

	public void loadSaveState(String s)
	{
		// Fields must be read in exactly the order sendSaveState writes them. enterMode runs first
		// to build the casinos, hero and map, whose values the saved ones then overwrite.
		int mode = parseSavedInt(s);
		enterMode(mode);
		String s2 = s.substring(s.indexOf(";") + 1);
		int state = parseSavedInt(s2);
		s2 = s2.substring(s2.indexOf(";") + 1);
		if (mode == 1 || mode == 2)
		{
			// The hero gets everything up to '|': position, stats and slot triples.
			hero.loadState(s2.substring(0, s2.indexOf("|")));
			s2 = s2.substring(s2.indexOf("|") + 1);
			for (int i = 0; i < unitSlots.size(); i++)
			{
				((Casino) unitSlots.elementAt(i)).ticks = parseSavedInt(s2);
				s2 = s2.substring(s2.indexOf(";") + 1);
			}
			// Mode 2's extra fields are read after this, from the remaining string.
			enterState(state);
		}
		if (mode == 2)
		{
			cannonSlot = parseSavedInt(s2);
			s2 = s2.substring(s2.indexOf(";") + 1);
			for (int i = 0; i < unitSlots.size(); i++)
			{
				((Casino) unitSlots.elementAt(i)).stock[i] = parseSavedInt(s2);
				s2 = s2.substring(s2.indexOf(";") + 1);
			}
			for (int i = 0; i < unitSlots.size(); i++)
			{
				((Casino) unitSlots.elementAt(i)).prices[i] = parseSavedInt(s2);
				s2 = s2.substring(s2.indexOf(";") + 1);
			}
		}
		if (mode == 3)
		{
			hintIndex = parseSavedInt(s2);
			s2 = s2.substring(s2.indexOf(";") + 1);
			activeSlotIndex = (byte) parseSavedInt(s2);
			s2 = s2.substring(s2.indexOf(";") + 1);
			turns = parseSavedInt(s2);
			s2 = s2.substring(s2.indexOf(";") + 1);
			totalScore = parseSavedInt(s2);
			s2 = s2.substring(s2.indexOf(";") + 1);
			// The saved casino replaces the one enterMode chose at random, and its items are reset
			// before deserialize restores them.
			selectedUnit = (Casino) unitSlots.elementAt(activeSlotIndex);
			selectedUnit.initItems();
			for (int i = 0; i < unitSlots.size(); i++)
			{
				if (i != activeSlotIndex)
				{
					((Casino) unitSlots.elementAt(i)).prices[i] = parseSavedInt(s2);
					s2 = s2.substring(s2.indexOf(";") + 1);
				}
			}
			// Skips any text before the '|' and hands the rest to the casino.
			selectedUnit.deserialize(s2.substring(s2.indexOf("|") + 1));
			enterState(state);
			return;
		}
	}

	public void updateWeaponSlot()
	{
		// cannonSlot stays -1 when no slot holds type 12, and hero.armor is then left untouched.
		cannonSlot = -1;
		for (int i = 0; i < hero.slotTypes.length; i++)
		{
			// Type 12 is the armor item. Its count sets hero.armor, capped at maxArmor for the hero's
			// type. With several matching slots, the last one wins.
			if (hero.slotTypes[i] == 12)
			{
				cannonSlot = i;
				hero.armor = Math.min(maxArmor[hero.typeId], hero.slotCounts[i]);
			}
		}
	}

	public void releaseCaches()
	{
		// In mode 3 only the build icons are dropped. The sailing modes drop the map, its cache
		// and the HUD sprites, which enterMode loads again for the next game.
		if (gameMode == 3)
		{
			for (int i = 0; i < 14; i++)
			{
				cellIcons[i] = null;
			}
			return;
		}
		tileMap = null;
		mapCache = null;
		hudBar = null;
		compassSprite = null;
		arrowSprite = null;
		shotSprite = null;
	}

	public void enterMode(int mode)
	{
		// Builds the five casinos, then either the tycoon commands for mode 3 or the map, hero and
		// HUD sprites for modes 1 and 2, reporting progress throughout.
		setProgress(1);
		gameMode = mode;
		for (int i = 0; i < 5; i++)
		{
			Casino c;
			// unitSlots is appended to and never cleared here, so calling this twice without the
			// clean-up in updateFrame leaves ten casinos. Ids run 3..7, matching the
			// index plus 3.
			unitSlots.addElement(c = new Casino(this, spawnCells[i][0], spawnCells[i][1], 3 + i));
			// Starting cash is 100 plus a MainMidlet.random(200) draw.
			c.cash = 100 + MainMidlet.random(200);
			c.inhabitants = 50;
			c.posX = nodeScreenPos[i][0];
			c.posY = nodeScreenPos[i][1];
		}
		// random starting position for player
		int randUnitPos = MainMidlet.random(5);
		int unitType = 3;
		int playerBot = 1;
		int homeX = ((Casino) unitSlots.elementAt(randUnitPos)).posX;
		int homeY = ((Casino) unitSlots.elementAt(randUnitPos)).posY;
		activeSlotIndex = -1;

		// Mode 1 keeps unit type 3 and owner value 1, while mode 2 uses type 1 and owner value 2;
		// both are passed to the Unit constructor below.
		if (mode == 2)
		{
			unitType = 1;
			playerBot = 2;
		}
		else if (mode == 3)
		{
			setProgress(1);
			cellIcons = new Image[14];
			for (int i = 0; i < 14; i++)
			{
				cellIcons[i] = resources.loadImage(38 + i);
				setProgress(1 + i * 2);
			}
			playerBot = 3 + MainMidlet.random(5);
			// In tycoon mode the player's casino is the slot whose id equals playerBot,
			// that is playerBot - 3.
			activeSlotIndex = (byte) (playerBot - 3);
			selectedUnit = (Casino) unitSlots.elementAt(activeSlotIndex);
			selectedUnit.initItems();
			setProgress(80);
			for (int i = 0; i < unitSlots.size(); i++)
			{
				if (unitSlots.elementAt(i) != selectedUnit)
				{
					((Casino) unitSlots.elementAt(i)).randomizeStock();
				}
			}
			homeX = selectedUnit.posX;
			homeY = selectedUnit.posY;
			// The score sum and the player's cash both start at 13000.
			totalScore = 13000;
			selectedUnit.cash = 13000;
			selectedUnit.stock[0] = 100;
			selectedUnit.stock[1] = 100;
			buildCommand = new Command(midlet.getString(223), Command.SCREEN, 0);
			demolishCommand = new Command(midlet.getString(224), Command.SCREEN, 1);
			marketCommand = new Command(midlet.getString(220), Command.SCREEN, 0);
			buildingsCommand = new Command(midlet.getString(221), Command.SCREEN, 1);
			lockCommand = new Command(midlet.getString(281), Command.SCREEN, 2);
			unlockCommand = new Command(midlet.getString(282), Command.SCREEN, 2);
			setProgress(90);
			islandCommands = new Command[4];
			islandCommands[0] = marketCommand;
			islandCommands[1] = buildingsCommand;
			islandCommands[2] = lockCommand;
			islandCommands[3] = endGameCommand;
			buildingCommands = new Command[3];
			buildingCommands[0] = buildCommand;
			buildingCommands[1] = demolishCommand;
			buildingCommands[2] = backCommand;
			marketCommands = new Command[1];
			marketCommands[0] = backCommand;
			setProgress(100);
		}
		if (mode != 3)
		{
			try
			{
				// The map resource holds a width byte, a height byte and then the cells. levelMap
				// is sized for 30 by 15 cells, the size the rest of the class assumes.
				levelMap = new byte[450];
				DataInputStream stream = new DataInputStream(MainMidlet.findResourceStream(254));
				byte mapWidth = (byte) stream.read();
				byte mapHeight = (byte) stream.read();
				stream.read(levelMap);
				stream.close();
				setProgress(20);
				// randomize the special cells
				for (int i = 0; i < levelMap.length; i++)
				{
					// Each cell of value 13 becomes 13 plus a MainMidlet.random(3) draw, so the
					// tiles vary between games.
					if (levelMap[i] == 13)
					{
						levelMap[i] = (byte) (13 + MainMidlet.random(3));
					}
				}
				// initialize the tilemap
				Image img = resources.loadImage(54);
				// The layer covers 30 by 15 tiles of tileSize pixels.
				tileMap = new PixelTileLayer(mapWidth, mapHeight, img, tileSize, tileSize, levelMap, tileSize * 30, tileSize * 15);

				shipImage = resources.loadImage(58);
				shipSprite = new SpriteSheet(shipImage, midlet.findEntry(20), midlet.findEntry(21));
				setProgress(30);
				if (useLevelImage == 1)
				{
					// prerender the overview map
					levelImage = Image.createImage(cellSize * 30, cellSize * 15);
					Graphics g2 = levelImage.getGraphics();
					Image baseImg = resources.loadImage(74);
					for (int y = 0; y < 15; y++)
					{
						for (int x = 0; x < 30; x++)
						{
							g2.setClip(x * cellSize, y * cellSize, cellSize, cellSize);
							// Each cell is clipped to its square, and the strip image is shifted
							// left by (value - 1) cells so the cell shows frame value - 1. For
							// example, value 4 with cellSize 3 shifts the strip 9 pixels.
							g2.drawImage(baseImg, x * cellSize - (levelMap[y * 30 + x] - 1) * cellSize, y * cellSize, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				setProgress(40);
			}
			catch (final Exception ex)
			{
			}
			hudBar = resources.loadImage(55);
			// Page size for the paged camera: the map width in pixels divided by mapTileW, but
			// never smaller than the screen. For example, tileSize 16 and mapTileW 2 give 240,
			// which is kept on a narrower screen. The height leaves room for the HUD.
			mapPixelWidth = Math.max(30 * tileSize / mapTileW, getWidth());
			mapPixelHeight = Math.max(15 * tileSize / mapTileH, getHeight() - hudBar.getHeight());
			setProgress(55);
			// Unit coordinates are pixels times 64, hence the scaling of the home position. The
			// two stat values depend on the mode: 90 and 180 in mode 1, and 75 and 165 otherwise.
			hero = new Unit(this, homeX * 64, homeY * 64, 500, unitType, 30 + (mode == 1 ? 60 : 45), 105 + (mode == 1 ? 75 : 60), 0, playerBot);
			// set initial values for unit + articles
			hero.armor = maxArmor[hero.typeId] / 2;
			// Slot 0 starts with a count equal to the armor, and cannonSlot points at it, so armor
			// lost in combat comes out of that slot. For a hero of typeId 3 this gives armor 12 /
			// 2 = 6 and health 48 * 3 / 4 = 36.
			hero.slotCounts[0] = hero.armor;
			cannonSlot = 0;
			hero.health = maxHealth[hero.typeId] * 3 / 4;

			shotSprite = new SpriteSheet(resources.loadImage(65), arrowOffset[0], arrowOffset[1]);
			setProgress(65);
			arrowSprite = new SpriteSheet(resources.loadImage(71), gaugePos[0], gaugePos[1]);
			setProgress(80);

			compassSprite = new SpriteSheet(resources.loadImage(53), compassPos[0], compassPos[1]);
			setProgress(100);
		}
		progress = -1;
	}

	public int getCurrentScore()
	{
		// Mode 3 scores the average cash per turn, because totalScore sums the cash after each
		// turn on top of the 13000 start. For example, 40000 after 3 turns gives 40000 / 4 =
		// 10000, and negative averages count as 0. The other modes score the hero's cash.
		if (gameMode == 3)
		{
			return Math.max(0, totalScore / (turns + 1));
		}
		return hero.cash;
	}

	public void showBuildingName(int move)
	{
		// While the title has focus, selectedColumn is -1, so column 0 supplies the name.
		labels[1].setText(config.asciiLabel(247 + pageSlots[selectedGroup][Math.max(0, selectedColumn)][move]), 0xFF8000);
	}

	public void showMarketGood(int move)
	{
		listItems[0].checked = selectedUnit.modes[move] == 2;
		listItems[1].checked = selectedUnit.modes[move] == 1;
		// The price slider spans 70% to 130% of the average price over all casinos, widened to
		// include the current price. For example, average 50 and price 80 give a range of 35 to
		// 80.
		sliders[0].minValue = Math.min(selectedUnit.prices[move], averagePrice(move) * 70 / 100);
		sliders[0].maxValue = Math.max(selectedUnit.prices[move], averagePrice(move) * 130 / 100);
		sliders[0].setValue(selectedUnit.prices[move]);
		sliders[1].setValue(selectedUnit.ratings[move]);
		itemPanels[0].icon = cardIcons[move];
		// Stock is shown as a percent of capacity.
		itemPanels[0].progress = selectedUnit.stock[move] * 100 / selectedUnit.capacity;
		labels[0].setText(config.asciiLabel(207 + move), 0xFF8000);
	}

	public void showAlert(String text)
	{
		// A fresh Alert each time. It holds the text until alertPending or the help command shows
		// it.
		alert = new Alert(midlet.getString(2));
		alert.setString(text);
	}

	public void showResultMenu()
	{
		// Swaps the harbour commands for the post-fight choices, then removes the one the mode
		// does not allow: plunder in mode 1, capture in mode 2.
		setCommands(harbourCommands, false);
		setCommands(resultCommands, true);
		alert.setString(midlet.getString(278) + midlet.getString(293));
		targetUnit = null;
		if (gameMode == 1)
		{
			dropCommand(plunderCommand);
		}
		else if (gameMode == 2)
		{
			dropCommand(captureCommand);
		}
		stopSound();
	}

	public void updateFrame(long dT)
	{
		// Game logic pauses while a list, popup or alert covers the canvas.
		if (midlet.display.getCurrent() != this)
		{
			return;
		}
		if (backPressed)
		{
			// A back press returns to the midlet's screen 0 at the start of the frame, before any
			// other input is handled.
			backPressed = false;
			alarmPlaying = false;
			config.showScreen(0);
			return;
		}
		if (alertPending)
		{
			// Alerts are shown from here rather than from key handling, and this frame's game step
			// is skipped.
			alertPending = false;
			displayChanged = true;
			midlet.display.setCurrent(alert);
			return;
		}
		frame++;

		// enterState resets frame to 0 for the splash, so this fires on the second update after
		// it: the loop stops and screen 0 follows.
		if (curState == 13 && frame > 1)
		{
			stopThread();
			config.showScreen(0);
			return;
		}
		// time out for the game over screen
		if (curState == 10 && frame > 80)
		{
			// With the 7 fps set in the constructor, 80 frames are about eleven seconds.
			exitRequested = true;
		}
		if (exitRequested)
		{
			// Ending a game drops the caches, empties every casino's items and the casino list,
			// and hands the mode index and score to finishGame. The score is read after the
			// casinos are gone, which works because getCurrentScore reads only totalScore, turns
			// and the hero's cash.
			releaseCaches();
			exitRequested = false;
			stopSound();
			try
			{
				for (int i = 0; i < unitSlots.size(); i++)
				{
					((Casino) unitSlots.elementAt(i)).items.removeAllElements();
				}
				unitSlots.removeAllElements();
				config.finishGame(gameMode - 1, getCurrentScore());
			}
			catch (Exception ex2)
			{
			}
			mapCache = null;
			bgImage = null;
			System.gc();
			return;
		}
		// Screen changes requested during the previous frame take effect here, before any input is
		// read.
		if (nextState != curState)
		{
			enterState(nextState);
			nextState = curState;
		}

		long key = getKeyBits();
		// second soft key opens the command list
		if ((key & 0x8000L) > 0L && activeCommands.size() > 0 && progress <= 0)
		{
			inputBits = 0L;
			keyBits = 0L;
			showSelectList();
			return;
		}
		// overview map
		if (curState == 12)
		{
			// On the overview map, key 0 or 5 returns to the main game.
			if ((inputBits & 1L) > 0L || (inputBits & 0x20L) > 0L)
			{
				nextState = 1;
				inputBits = 0L;
				return;
			}
		}
		// game mode selection
		else if (curState == 8)
		{
			// Key 6 steps right through the three modes and key 4 steps left, wrapping around.
			// Each step updates the mode name and the note shown under it.
			if ((inputBits & 0x40L) > 0L)
			{
				menuIndex++;
				if (menuIndex == menuPositions.length)
				{
					menuIndex = 0;
				}
				String text;
				if (menuIndex == 0)
				{
					text = "(" + config.asciiLabel(294) + ")";
				}
				else if (menuIndex == 1)
				{
					text = "(" + config.asciiLabel(294) + "/" + config.asciiLabel(295) + ")";
				}
				else
				{
					text = "(" + config.asciiLabel(295) + ")";
				}
				labels[1].setText(config.asciiLabel(231 + menuIndex), 0xFF8000);
				labels[2].setText(text, 0xFF8000);
				inputBits = 0L;
			}
			else if ((inputBits & 0x10L) > 0L)
			{
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = menuPositions.length - 1;
				}
				String text;
				if (menuIndex == 0)
				{
					text = "(" + config.asciiLabel(294) + ")";
				}
				else if (menuIndex == 1)
				{
					text = "(" + config.asciiLabel(294) + "/" + config.asciiLabel(295) + ")";
				}
				else
				{
					text = "(" + config.asciiLabel(295) + ")";
				}
				labels[1].setText(config.asciiLabel(231 + menuIndex), 0xFF8000);
				labels[2].setText(text, 0xFF8000);
				inputBits = 0L;
			}
			else if ((inputBits & 0x20L) > 0L)
			{
				// Key 5 starts the chosen mode: menuIndex 0 to 2 becomes mode 1 to 3, with start
				// sound 225 to 227.
				gameMode = 1 + menuIndex;
				enterMode(gameMode);
				playSound(224 + gameMode);
				if (gameMode == 1)
				{
					nextState = 1;
				}
				else if (gameMode == 2)
				{
					nextState = 1;
				}
				else if (gameMode == 3)
				{
					// Clearing the background lets the tycoon screen load its own.
					bgImage = null;
					nextState = 5;
				}
			}
		}
		// item build menu
		else if (curState == 7)
		{
			if ((inputBits & 0x10L) > 0L)
			{
				// selectedColumn -1 means the group title has focus. Left and right then switch
				// groups instead of slots, wrapping over the casino's slots count.
				if (selectedColumn != -1)
				{
					if (selectedSlot == 0)
					{
						selectedSlot = (byte) (pageSlots[selectedGroup][selectedColumn].length - 1);
					}
					else
					{
						selectedSlot--;
					}
					showBuildingName(selectedSlot);
				}
				else
				{
					if (selectedGroup == 0)
					{
						selectedGroup = (byte) (selectedUnit.slots - 1);
					}
					else
					{
						selectedGroup--;
					}
					labels[0].setText(config.asciiLabel(207 + Casino.slotIndices[selectedGroup]), 0xFFFFFF);
					selectedSlot = 0;
					showBuildingName(0);
				}
				inputBits = 0L;
			}
			else if ((inputBits & 0x40L) > 0L)
			{
				if (selectedColumn != -1)
				{
					if (selectedSlot == pageSlots[selectedGroup][selectedColumn].length - 1)
					{
						selectedSlot = 0;
					}
					else
					{
						selectedSlot++;
					}
					showBuildingName(selectedSlot);
				}
				else
				{
					if (selectedGroup == selectedUnit.slots - 1)
					{
						selectedGroup = 0;
					}
					else
					{
						selectedGroup++;
					}
					labels[0].setText(config.asciiLabel(207 + Casino.slotIndices[selectedGroup]), 0xFFFFFF);
					selectedSlot = 0;
					showBuildingName(0);
				}
				inputBits = 0L;
			}
			else if ((inputBits & 4L) > 0L)
			{
				// Key 2 moves up: from the first column to the title, and from the title to the
				// last column. Build and demolish are offered only while a column is selected.
				if (selectedColumn == 0)
				{
					selectedColumn = -1;
					(focused = labels[0]).selected = true;
					dropCommand(buildCommand);
					dropCommand(demolishCommand);
				}
				else if (selectedColumn == -1)
				{
					selectedColumn = (byte) (cardCount - 1);
					focused = null;
					labels[0].selected = false;
					insertCommand(buildCommand);
					insertCommand(demolishCommand);
				}
				else
				{
					selectedColumn--;
				}
				if (selectedColumn != -1)
				{
					selectedSlot = 0;
					showBuildingName(0);
				}
				inputBits = 0L;
			}
			else if ((inputBits & 0x100L) > 0L)
			{
				if (selectedColumn == cardCount - 1)
				{
					selectedColumn = -1;
					dropCommand(buildCommand);
					dropCommand(demolishCommand);
					(focused = labels[0]).selected = true;
				}
				else if (selectedColumn == -1)
				{
					insertCommand(buildCommand);
					insertCommand(demolishCommand);
					focused = null;
					labels[0].selected = false;
					selectedColumn = 0;
				}
				else
				{
					selectedColumn++;
				}
				if (selectedColumn != -1)
				{
					selectedSlot = 0;
					showBuildingName(0);
				}
				inputBits = 0L;
			}
		}
		// main game
		else if (curState == 1)
		{
			// Only key 0 on its own (inputBits exactly 1) opens the overview map; together with
			// other keys it does nothing.
			if (inputBits == 1L)
			{
				nextState = 12;
				inputBits = 0L;
				return;
			}
			if (hero != null)
			{
				// An enemy can appear only on frames where frame % 15 is 5, and only when a
				// MainMidlet.random(20) draw is below 5. Setting lastHitFrame starts the badge
				// slide-in.
				if (enemy == null && frame % 15 == 5 && MainMidlet.random(20) < 5)
				{
					spawnEnemy();
					lastHitFrame = frame;
				}
				if (enemy != null && enemy.unitId != 0)
				{
					enemy.decide(hero);
				}
				// Turning reads the held keys. Each frame with 4 held turns left by 32 of the 256
				// steps, an eighth of a circle, and 6 turns right the same amount. Keys 9 and 7
				// fire to the right and left sides.
				if ((key & 0x10L) > 0L)
				{
					hero.heading = (hero.heading + 32) % 256;
				}
				else if ((key & 0x40L) > 0L)
				{
					hero.heading -= 32;
					if (hero.heading < 0)
					{
						hero.heading += 256;
					}
				}
				else if ((key & 0x200L) > 0L)
				{
					hero.fire(RIGHT);
				}
				else if ((key & 0x80L) > 0L)
				{
					hero.fire(LEFT);
				}
				// update history (shift)
				if (frame % 3 == 0)
				{
					// Every third frame the two older entries shift down one place. The newest
					// entry, at index 2, is rewritten every frame, so the arrows trail about 3 and
					// 6 frames behind.
					for (int i = 0; i < 2; i++)
					{
						for (int j = 0; j < 2; j++)
						{
							xHistory[i][j] = xHistory[i][j + 1];
							yHistory[i][j] = yHistory[i][j + 1];
							dirHistory[i][j] = dirHistory[i][j + 1];
						}
					}
				}
				hero.steer(windHeading, windStrength, enemy);
				if (followCamera)
				{
					// With the paged camera, leaving the cached page drops the cache so that
					// drawScene renders the new page.
					int cx = hero.x / 64 / mapPixelWidth;
					int cy = hero.y / 64 / mapPixelHeight;
					if (cx != cachedMapX || cy != cachedMapY)
					{
						mapCache = null;
					}
				}
				int curCell = findNearestSlot(hero.x / 64 / tileSize, hero.y / 64 / tileSize);
				// Only helpCommand is active and the hero stands by a casino, so the harbour
				// commands are offered, unless a sunk enemy (unitId 0) is present.
				if (activeCommands.size() == 1 && curCell != 0 && (enemy == null || enemy.unitId != 0))
				{
					setCommands(harbourCommands, true);
					// curCell holds a casino id in 3..7. Subtracting 3 gives the slot
					// index.
					targetUnit = (Casino) unitSlots.elementAt(curCell - 3);
					if (gameMode == 1)
					{
						dropCommand(tradeCommand);
					}
				}
				else if (curCell == 0 && activeCommands.size() > 0)
				{
					// Sailing away drops the harbour commands. After a fight with a sunk enemy,
					// the result choices and their help text come back.
					setCommands(harbourCommands, false);
					if (enemy != null && enemy.unitId == 0 && targetUnit != null)
					{
						setCommands(resultCommands, true);
						showAlert(midlet.getString(278) + midlet.getString(293));
						if (gameMode == 1)
						{
							dropCommand(plunderCommand);
						}
						else if (gameMode == 2)
						{
							dropCommand(captureCommand);
						}
					}
					targetUnit = null;
				}
				// history plotting
				xHistory[0][2] = hero.x / 64;
				yHistory[0][2] = hero.y / 64;
				dirHistory[0][2] = hero.heading;
				if (enemy != null && enemy.unitId != 0)
				{
					enemy.steer(windHeading, windStrength, hero);
					xHistory[1][2] = enemy.x / 64;
					yHistory[1][2] = enemy.y / 64;
					dirHistory[1][2] = enemy.heading;
				}
				else
				{
					xHistory[1][2] = -1;
					yHistory[1][2] = -1;
					dirHistory[1][2] = -1;
				}
				// The wind changes at random: a MainMidlet.random(100) draw below 5 picks a new
				// strength, and a draw below 6 turns the heading slightly, wrapped back into 0 to
				// 255.
				if (MainMidlet.random(100) < 5)
				{
					windStrength = MainMidlet.random(3);
				}
				if (MainMidlet.random(100) < 6)
				{
					windHeading += -6 + MainMidlet.random(12);
					if (windHeading < 0)
					{
						windHeading += 256;
					}
					else
					{
						windHeading %= 256;
					}
				}
				// Adding 16 rounds to the nearest of eight compass frames: heading 250 gives (266
				// % 256) / 32 = 0.
				int compassBearing = (windHeading + 16) % 256;
				compassSprite.setTile(compassBearing / 32);
			}
			// Each shot update reports whether it hit the other unit.
			boolean enemyHit = hero.updateShot(enemy);
			if (enemy != null)
			{
				int prevArmor = hero.armor;
				boolean heroHit = enemy.updateShot(hero);
				// lost armor is taken from the armor slot
				if (cannonSlot != -1)
				{
					// Example: armor 10 in a slot of 10 drops to 7 after a hit. The slot drops to
					// 7, and armor becomes min(max(7, 7), maxArmor) = 7.
					hero.slotCounts[cannonSlot] -= prevArmor - hero.armor;
					hero.armor = Math.min(Math.max(hero.armor, hero.slotCounts[cannonSlot]), maxArmor[hero.typeId]);
				}
				else
				{
					hero.armor = 0;
				}
				if (heroHit)
				{
					addFrameSpace(80L);
					provoke(hero);
					// A hero with unitId 0 is sunk, which leads to the game over screen.
					if (hero.unitId == 0)
					{
						nextState = 10;
						return;
					}
				}
				if (enemyHit)
				{
					provoke(enemy);
				}
				// drop enemies that are too far away
				if (Unit.distance(hero.x, hero.y, enemy.x, enemy.y) > cullRange * 64)
				{
					// A sunk enemy left behind also takes its result choices away.
					if (enemy.unitId == 0)
					{
						setCommands(resultCommands, false);
					}
					clearEnemy();
					lastHitFrame = 0;
				}
			}
			if (tradeRequested)
			{
				tradeRequested = false;
				// A trade visit counts as a turn. The hero's slots are then copied so the trade
				// screen can later tell new purchases from goods already carried.
				advanceTurn();
				for (int i = 0; i < savedTypes.length; i++)
				{
					savedTypes[i] = (byte) hero.slotTypes[i];
					savedLevels[i] = hero.slotCounts[i];
				}
				setCommands(harbourCommands, false);
				// A casino with ticks may instead cost 10 plus a random(20) draw, as a percent of
				// health. That happens when a random(202) draw is below ticks * 10 / 20; for
				// example, ticks 20 need a draw below 10.
				int hp2 = (10 + MainMidlet.random(20)) * hero.health / 100;
				if (targetUnit != null && targetUnit.ticks > 0 && MainMidlet.random(202) < targetUnit.ticks * 10 / 20 && hp2 > 0)
				{
					hero.health -= hp2;
					showPopup("", hp2 + " " + midlet.getString(263), 1, 1);
				}
				else
				{
					// Otherwise the trade offer is built. Goods the hero does not carry become
					// choices, with the casino's stock as the amount. For goods already carried,
					// the stock is stored as the amount that slot can still buy.
					choiceIds.removeAllElements();
					choiceCosts.removeAllElements();
					slotCosts = new int[6];
					for (int i = 0; i < targetUnit.stock.length; i++)
					{
						boolean allowed = true;
						for (int j = 0; j < hero.slotTypes.length; j++)
						{
							if (hero.slotTypes[j] == i)
							{
								allowed = false;
								slotCosts[j] = targetUnit.stock[i];
								break;
							}
						}
						if (allowed)
						{
							choiceIds.addElement(new Integer(i));
							choiceCosts.addElement(new Integer(targetUnit.stock[i]));
						}
					}
					nextState = 3;
				}
			}
		}
		// fight won
		else if (curState == 11)
		{
			if ((key & 0x20L) > 0L)
			{
				// After a won fight, modes 2 and 3 go on to the trade screen to take goods. Mode 1
				// returns to sea, clears the enemy and saves.
				if (gameMode != 1)
				{
					nextState = 3;
				}
				else
				{
					nextState = 1;
					clearEnemy();
					sendSaveState();
				}
			}
		}
		// game over
		else if (curState == 10)
		{
			if ((key & 0x20L) > 0L)
			{
				exitRequested = true;
			}
		}
		// level up message
		else if (curState == 6)
		{
			if ((key & 0x20L) > 0L)
			{
				nextState = 5;
			}
		}
		// casino item settings
		else if (curState == 2)
		{
			if (focused instanceof ProgressPanel)
			{
				if ((inputBits & 0x10L) > 0L)
				{
					if (itemIndex == 0)
					{
						// Goods cycle from 0 to selectedUnit.multiplier inclusive, wrapping both
						// ways.
						itemIndex = (byte) selectedUnit.multiplier;
					}
					else
					{
						itemIndex--;
					}
					showMarketGood(itemIndex);
					inputBits = 0L;
				}
				else if ((inputBits & 0x40L) > 0L)
				{
					if (itemIndex == selectedUnit.multiplier)
					{
						itemIndex = 0;
					}
					else
					{
						itemIndex++;
					}
					showMarketGood(itemIndex);
					inputBits = 0L;
				}
			}
		}
		// tycoon screen
		else if (curState == 5)
		{
			if (focused != null)
			{
				if ((inputBits & 0x10L) > 0L)
				{
					// On the tycoon screen, left and right step through the casino's slots and
					// update the icon and name of the slot shown.
					if (slotIdx == 0)
					{
						slotIdx = selectedUnit.slots - 1;
					}
					else
					{
						slotIdx--;
					}
					itemPanels[0].icon = cardIcons[Casino.slotIndices[slotIdx]];
					labels[4].setText(config.asciiLabel(207 + Casino.slotIndices[slotIdx]), 0xFF8000);
					inputBits = 0L;
				}
				else if ((inputBits & 0x40L) > 0L)
				{
					if (slotIdx == selectedUnit.slots - 1)
					{
						slotIdx = 0;
					}
					else
					{
						slotIdx++;
					}
					itemPanels[0].icon = cardIcons[Casino.slotIndices[slotIdx]];
					labels[4].setText(config.asciiLabel(207 + Casino.slotIndices[slotIdx]), 0xFF8000);
					inputBits = 0L;
				}
			}
		}
		// apply the checked choice to the current slot
		else if (curState == 9 && choiceConfirmed)
		{
			// Applies only the first checked entry to slot cursorIdx, then returns to the trade
			// screen.
			choiceConfirmed = false;
			int i = 0;
			while (i < listItems.length)
			{
				if (!listItems[i].checked)
				{
					i++;
					continue;
				}
				// The slot's previous good is sold back at the casino's price and takes the chosen
				// entry's place in the list, so it can be picked again. Choosing for an empty slot
				// removes the entry instead.
				int oldType = hero.slotTypes[cursorIdx];
				int oldCount = hero.slotCounts[cursorIdx];
				hero.slotTypes[cursorIdx] = ((Integer) choiceIds.elementAt(i)).intValue();
				int cost = ((Integer) choiceCosts.elementAt(i)).intValue();
				hero.slotCounts[cursorIdx] = 0;
				// The slot starts empty and may now buy up to the offered amount.
				slotCosts[cursorIdx] = cost;
				if (oldType != -1)
				{
					if (targetUnit != null)
					{
						hero.cash += targetUnit.prices[oldType] * oldCount;
					}
					choiceIds.setElementAt(new Integer(oldType), i);
					choiceCosts.setElementAt(new Integer(oldCount), i);
				}
				else
				{
					choiceIds.removeElementAt(i);
					choiceCosts.removeElementAt(i);
				}
				break;
			}
			nextState = 3;
		}
		// The tycoon turn clock plays a turn every 45 frames on the tycoon screen, about 6.4
		// seconds at 7 fps. inTransition stays true after other screens until the tycoon screen is
		// entered again.
		if (!inTransition && gameMode == 3 && curState == 5)
		{
			cashTicks++;
			if (cashTicks % 45 == 0)
			{
				advanceTurn();
			}
		}
	}

	public void advanceTurn()
	{
		// Plays one turn: a random event, settling every casino, updating the date and cash
		// labels, judging the tycoon game and saving.
		turns++;
		int messageId = 0;
		int tempA = 0;
		// A MainMidlet.random(100) draw below 3 causes a loss. At sea it is up to 5 percent of
		// health, and on the tycoon screen up to 20 percent of inhabitants, at least 1 in both
		// cases. tempA keeps the amount for the message.
		if (curState == 1 && MainMidlet.random(100) < 3)
		{
			messageId = 271;
			hero.health -= tempA = Math.max(MainMidlet.random(hero.health * 5 / 100), 1);
		}
		else if (curState == 5 && MainMidlet.random(100) < 3)
		{
			messageId = 270;
			selectedUnit.inhabitants -= tempA = Math.max(MainMidlet.random(selectedUnit.inhabitants * 20 / 100), 1);
		}
		// Every casino settles the turn. Only the player's own casino gets true as the first flag,
		// and lockedFlag is passed to all of them.
		for (int i = 0; i < unitSlots.size(); i++)
		{
			((Casino) unitSlots.elementAt(i)).settle(unitSlots.elementAt(i) == selectedUnit, true, turns, lockedFlag);
		}
		if (curState == 5)
		{
			// Example: turns 14 shows monthNames[2] and the year startYear + 1.
			labels[0].setText(monthNames[turns % 12] + " " + (startYear + turns / 12), 0xFFFFFF);
			labels[3].setText(selectedUnit.cash + " " + config.asciiLabel(237), selectedUnit.cash > 0 ? 0xFFFF00 : 0xFF0000);
			labels[2].setText(selectedUnit.inhabitants + " " + config.asciiLabel(261), 0xFFFFFF);
		}
		if (gameMode == 3)
		{
			// The score sums the cash after every turn, before the turn is saved.
			totalScore += selectedUnit.cash;
			// A turn is bad when cash and cash flow are both negative, or when the overall rate is
			// below 20. Seven bad turns in a row, or no inhabitants, end the game.
			if (selectedUnit.cash < 0 && selectedUnit.cashFlow < 0 || selectedUnit.overallRate < 20)
			{
				badTurns++;
			}
			else
			{
				badTurns = 0;
			}
			if (badTurns > 6 || selectedUnit.inhabitants == 0)
			{
				nextState = 10;
			}
			// Reaching the inhabitant threshold for the current hint moves to the next hint and
			// shows the level up screen.
			if (hintIndex < Casino.thresholds.length - 1 && curState == 5 && selectedUnit.inhabitants >= Casino.thresholds[hintIndex])
			{
				hintIndex++;
				nextState = 6;
			}
		}
		if (messageId != 0)
		{
			// At sea the message is not shown while the hero is in a fight.
			if (gameMode != 3 && hero.aggressive)
			{
				return;
			}
			// the message has a "|" placeholder for the amount
			String pdu = midlet.getString(messageId);
			String text = pdu.substring(0, pdu.indexOf("|")) + tempA + pdu.substring(pdu.indexOf("|") + 1);
			showPopup(midlet.getString(269), text, 1, 5);
		}
		sendSaveState();
	}

	public int computeDirection(int ax, int ay, int nx, int ny, int distA, int distB)
	{
		// val is the cosine of the angle between the two vectors, scaled to -127..127: their dot
		// product over the product of their lengths. angleTable turns it into an angle from 0 to
		// 127 of a 256-step circle, so only the size of the angle comes back, not its side. For
		// example, vectors at right angles give val 0 and angle 64.
		int val = (ax * nx + ay * ny) * 127 / (distA * distB);
		return angleTable[(val + 127) % 256];
	}

	public void clearEnemy()
	{
		// Also wipes the enemy's trail and stops the alarm loop that provoke started.
		enemy = null;
		for (int i = 0; i < 3; i++)
		{
			xHistory[1][i] = -1;
			yHistory[1][i] = -1;
			dirHistory[1][i] = -1;
		}
		stopSound();
		alarmPlaying = false;
	}

	public void spawnEnemy()
	{
		// The enemy appears one screen width from the hero in a random direction. The position is
		// retried until isWalkable accepts the cell.
		int maxDist = getWidth();
		int xb = 0, yb = 0;
		// pick a random free cell at screen distance from the hero
		for (boolean empty = false; !empty; empty = isWalkable(xb / tileSize, yb / tileSize, hero))
		{
			int angle = MainMidlet.random(256);
			// x uses the cosine (index + 64) and y the negated sine, because screen y grows
			// downward.
			xb = hero.x / 64 + sineTable[(angle + 64) % 256] * maxDist / 127;
			yb = hero.y / 64 - sineTable[angle] * maxDist / 127;
		}
		int unitNum = MainMidlet.random(6);

		int unitIntelligence = 1 + MainMidlet.random(7);
		if (gameMode == 3)
		{
			for (; unitIntelligence == selectedUnit.id; unitIntelligence = 1 + MainMidlet.random(7))
			{
			}
		}

		// Cash is a random amount, half again as much in mode 1. Health is 50 plus a random(51)
		// draw, as a percent of the type's maximum.
		enemy = new Unit(this, xb * 64, yb * 64, MainMidlet.random(5000) * (gameMode == 1 ? 15 : 10) / 10, unitNum, 50, 80, maxHealth[unitNum] * (50 + MainMidlet.random(51)) / 100, 1 + MainMidlet.random(7));
		// Armor is 30 plus a random(70) draw, as a percent of the type's maximum.
		enemy.armor = maxArmor[unitNum] * (30 + MainMidlet.random(70)) / 100;
		// fill random distinct slots
		int slots = 1 + MainMidlet.random(4);
		// Fills one to four cargo slots, each with a different good.
		for (int i = 0; i < slots; i++)
		{
			boolean available = false;
			int type = -1;
			while (!available)
			{
				available = true;
				type = MainMidlet.random(12);
				if (type == 12)
				{
					available = false;
					continue;
				}
				// check for doubles
				for (int j = 0; j < i; j++)
				{
					if (enemy.slotTypes[j] == type)
					{
						available = false;
					}
				}
			}
			enemy.slotTypes[i] = type;
			// Each good gets at most an equal share of the type's cargo; for example, type 2 (480)
			// with 3 slots gets 1 plus a random(160) draw.
			enemy.slotCounts[i] = 1 + MainMidlet.random(maxCargo[enemy.typeId] / slots);
		}
		// turn towards the player
		int deltaObjX = hero.x - enemy.x;
		int deltaObjY = hero.y - enemy.y;
		// Compares the reference vector (1, 0), of length 1, with the vector to the hero.
		// computeDirection only gives the size of the angle, so a hero below the enemy (positive y
		// difference) mirrors it to 256 - angle. For example, a hero straight below gives 64,
		// which becomes 192.
		int angle = computeDirection(1, 0, deltaObjX, deltaObjY, 1, Unit.distance(enemy.x, enemy.y, hero.x, hero.y));
		if (deltaObjY > 0)
		{
			angle = 256 - angle;
		}
		enemy.heading = angle;

		// Enemies with unitId 1 are hostile at once and carry double cash. Mode 2 then cuts any
		// enemy's cash to a tenth.
		if (enemy.unitId == 1)
		{
			provoke(enemy);
			enemy.cash *= 2;
		}
		if (gameMode == 2)
		{
			enemy.cash /= 10;
		}
		// The casino whose id matches the enemy's unitId makes the enemy hostile when a random(20)
		// draw is below its ticks.
		for (int rand = 0; rand < unitSlots.size(); rand++)
		{
			if (((Casino) unitSlots.elementAt(rand)).id == enemy.unitId && MainMidlet.random(20) < ((Casino) unitSlots.elementAt(rand)).ticks)
			{
				provoke(enemy);
			}
		}
	}

	public boolean isWalkable(int nx, int ny, Unit exclude)
	{
		try
		{
			// Offsets of the cells tested around (nx, ny); here only the cell itself.
			byte exclusion[][] =
			{
				{
					0, 0
				}
			};
			for (int i = 0; i < exclusion.length; i++)
			{
				// A cell is blocked when its map value is 1 to 12, or when it lies outside x 1 to
				// 28 or y 1 to 13, which blocks the outer ring of the 30 by 15 map. Values of 0
				// and of 13 and up are open. The lookup clamps its indices, so the bounds test
				// does the rejecting.
				if ((levelMap[Math.max(0, Math.min(nx + exclusion[i][0], 29)) + Math.max(0, Math.min(ny + exclusion[i][1], 14)) * 30] < 13 && levelMap[Math.max(0, Math.min(nx + exclusion[i][0], 29)) + Math.max(0, Math.min(ny + exclusion[i][1], 14)) * 30] > 0) || nx + exclusion[i][0] < 1 || nx + exclusion[i][0] >= 29 || ny + exclusion[i][1] < 1 || ny + exclusion[i][1] >= 14)
				{
					return false;
				}
			}
			// The hero's own cell also counts as blocked.
			if (exclude != null && nx == exclude.x / 64 / tileSize && ny == exclude.y / 64 / tileSize)
			{
				return false;
			}
			return true;
		}
		catch (Exception ex)
		{
			// Any failure, such as levelMap not being loaded yet, reports the cell as blocked.
			return false;
		}
	}

	public int findNearestSlot(int nx, int ny)
	{
		try
		{
			for (int i = 0; i < unitSlots.size(); i++)
			{
				// Matches by the node marker's center against the hero. Returns the first casino's
				// id in range, or 0 when none is near.
				if (Unit.distance(nodePositions[i][0] + nodeImage.getWidth() / 2, nodePositions[i][1] + nodeImage.getHeight() / 2, hero.x / 64, hero.y / 64) < nearRange)
				{
					return ((Casino) unitSlots.elementAt(i)).id;
				}
			}
			return 0;
		}
		catch (Exception ex1)
		{
			return 0;
		}
	}

	public void drawOutlinedText(Graphics g, String s, int cx, int y, int color, int anchor)
	{
		// Draws the text four times in black, shifted one pixel up, left, right and down, then
		// once on top in the color, giving a one-pixel outline.
		g.setFont(labelFont);
		g.setColor(0x000000);
		// outline
		g.drawString(s, cx, y - 1, anchor);
		g.drawString(s, cx - 1, y, anchor);
		g.drawString(s, cx + 1, y, anchor);
		g.drawString(s, cx, y + 1, anchor);
		// draw inline
		g.setColor(color);
		g.drawString(s, cx, y, anchor);
	}

	public void drawHud(Graphics g)
	{
		// The HUD bar sits at the bottom. Armor uses two digits and health three, drawn from the
		// digit strip at the configured offsets.
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(hudBar, 0, getHeight() - hudBar.getHeight(), Graphics.TOP | Graphics.LEFT);

		int y = getHeight() - hudBar.getHeight();
		drawCounter(g, hero.armor, armorX, y + hudY, 10, false);
		drawCounter(g, hero.health, healthX, y + hudY, 100, false);
		if (enemy != null)
		{
			g.setClip(0, 0, getWidth(), getHeight());
			// The red bars frame the enemy counters only with the normal digit strip; the
			// alternative strip is drawn without them.
			if (!altNumbers)
			{
				g.setColor(0xFF0000);
				g.fillRect(leftBarX, y + leftBarY, leftBarW, leftBarH);
				g.fillRect(rightBarX, y + rightBarY, rightBarW, rightBarH);
			}
			drawCounter(g, enemy.armor, enemyArmorX, y + hudY, 10, altNumbers);
			drawCounter(g, enemy.health, enemyHealthX, y + hudY, 100, altNumbers);
		}
	}

	/**
	 * Draws a number with the digit strip image, starting with the given
	 * decimal place.
	 */
	public void drawCounter(Graphics g, int value, int x, int showY, int decimals, boolean altMode)
	{
		// The strip holds the digits stacked vertically, one digitHeight each. Each place clips to
		// one digit cell and shifts the strip up by the digit times digitHeight. For example, 57
		// with decimals 10 draws 5, then 7 one digitWidth + 1 to the right. The value must stay
		// below 10 * decimals, or the first digit reads past 9.
		Image img = altMode ? altNumberImage : numberImage;
		for (; decimals > 0; decimals /= 10)
		{
			g.setClip(x, showY, digitWidth, digitHeight);
			g.drawImage(img, x, showY - value / decimals * digitHeight, Graphics.TOP | Graphics.LEFT);
			x += digitWidth + 1;
			value %= decimals;
		}
	}

	public void refreshInfoPanel()
	{
		itemPanels[0].icon = hero.slotTypes[cursorIdx] != -1 ? cardIcons[hero.slotTypes[cursorIdx]] : null;
		labels[0].setText(hero.slotTypes[cursorIdx] != -1 ? config.asciiLabel(207 + hero.slotTypes[cursorIdx]) : "--", 0xFFFFFF);
		if (targetUnit != null && hero.slotTypes[cursorIdx] != -1)
		{
			labels[1].visible = true;
			labels[1].setText(config.asciiLabel(205) + " " + targetUnit.prices[hero.slotTypes[cursorIdx]], 0xFFFF00);
		}
		else
		{
			labels[1].visible = false;
		}
		sliders[0].visible = hero.slotTypes[cursorIdx] != -1;
		// The slider can go up to the current count plus the smaller of the free cargo space and
		// the amount on offer, and its maximum is never below the current count or below 1. For
		// example, count 20, cargo 160 with 100 used and 30 on offer gives max(20, max(1, 20 +
		// 30)) = 50.
		sliders[0].maxValue = Math.max(hero.slotCounts[cursorIdx], Math.max(1, hero.slotCounts[cursorIdx] + Math.min(maxCargo[hero.typeId] - hero.countSlots(), slotCosts[cursorIdx])));
		sliders[0].setValue(hero.slotCounts[cursorIdx]);
	}

	public void drawBackground(Graphics g)
	{
		if (bgImage != null)
		{
			g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawScene(Graphics g)
	{
		if (midlet.display.getCurrent() != this)
		{
			return;
		}
		// Undoes any translation left on the Graphics, so all drawing below uses canvas
		// coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		switch (curState)
		{
			// main game
			case 1:
			{
				// mapY is the height of the map area above the HUD.
				int mapY = getHeight() - hudBar.getHeight();
				int offx;
				int offy;
				if (followCamera)
				{
					// draw from a cached map section
					scrollX = hero.x / 64 % mapPixelWidth;
					scrollY = hero.y / 64 % mapPixelHeight;
					// The camera centres on the hero inside the current page and is clamped to
					// that page, and offx adds the page origin to give the world offset. For
					// example, with page width 240, screen width 176 and the hero at pixel 300,
					// the hero is on page 1, scrollX = min(64, max(0, 60 - 88)) = 0 and offx =
					// 240.
					scrollX = Math.min(mapPixelWidth - getWidth(), Math.max(0, scrollX - getWidth() / 2));
					scrollY = Math.min(mapPixelHeight - mapY, Math.max(0, scrollY - mapY / 2));
					offx = scrollX + hero.x / 64 / mapPixelWidth * mapPixelWidth;
					offy = Math.min(scrollY + hero.y / 64 / mapPixelHeight * mapPixelHeight, 15 * tileSize - mapY);
					// The page is rendered into the cache only when the cache is missing;
					// updateFrame drops it on a page change.
					if (mapCache == null)
					{
						mapCache = Image.createImage(mapPixelWidth, mapPixelHeight);
						cacheGraphics = mapCache.getGraphics();
						tileMap.setPosition(-hero.x / 64 / mapPixelWidth * mapPixelWidth, -Math.min(hero.y / 64 / mapPixelHeight * mapPixelHeight, 15 * tileSize - mapY));
						tileMap.paint(cacheGraphics);
						cachedMapX = hero.x / 64 / mapPixelWidth;
						cachedMapY = hero.y / 64 / mapPixelHeight;
					}
					g.setClip(0, 0, getWidth(), mapY);
					g.drawImage(mapCache, -scrollX, -scrollY, 0);
				}
				else
				{
					// Without paging, the whole tile layer is painted each frame, with the view
					// centred on the hero and clamped to the map edges.
					scrollX = offx = Math.min(tileMap.getPixelWidth() - getWidth(), Math.max(0, hero.x / 64 - getWidth() / 2));
					scrollY = offy = Math.min(tileMap.getPixelHeight() - mapY, Math.max(0, hero.y / 64 - getHeight() / 2));
					tileMap.setPosition(-scrollX, -scrollY);
					tileMap.paint(g);
				}
				paintLayer(mapLayer, g, -offx, -offy);
				// casino markers, the target one blinks
				for (int i = 0; i < unitSlots.size(); i++)
				{
					Casino c = (Casino) unitSlots.elementAt(i);
					cursorSprite.setTile(c.id);
					// The casino being targeted blinks: it is hidden on three of every six frames.
					if (frame % 6 >= 3 || targetUnit == null || c.id != targetUnit.id)
					{
						cursorSprite.draw(g, nodePositions[i][0] - offx, nodePositions[i][1] - offy);
					}
				}
				// draw history
				for (int i = 0; i < 2; i++)
				{
					for (int k = 0; k < 3; k++)
					{
						if (xHistory[i][k] != -1)
						{
							// Adding 16 rounds each heading to the nearest of eight arrow frames.
							arrowSprite.setTile((dirHistory[i][k] + 16) % 256 / 32);
							arrowSprite.draw(g, xHistory[i][k] - offx - hintOffsetX, yHistory[i][k] - offy - hintOffsetY);
						}
					}
				}
				Vector v2 = new Vector();
				v2.addElement(hero);
				if (enemy != null)
				{
					v2.addElement(enemy);
				}
				if (hero.shot != null)
				{
					v2.addElement(hero.shot);
				}
				if (enemy != null && enemy.shot != null)
				{
					v2.addElement(enemy.shot);
				}
				// sort by y so lower objects are drawn on top
				for (int i = v2.size() - 1; i > 0; i--)
				{
					for (int j = 0; j < i; j++)
					{
						if (((Positioned) v2.elementAt(j + 1)).y < ((Positioned) v2.elementAt(j)).y)
						{
							Positioned old = (Positioned) v2.elementAt(j);
							v2.setElementAt(v2.elementAt(j + 1), j);
							v2.setElementAt(old, j + 1);
						}
					}
				}
				for (int i = 0; i < v2.size(); i++)
				{
					((Positioned) v2.elementAt(i)).draw(g, -offx, -offy);
				}
				// The compass sits in the top right corner, one pixel in.
				compassSprite.draw(g, getWidth() - compassSprite.getFrameWidth() - 1, 1);

				if (enemy != null)
				{
					cursorSprite.setTile(enemy.unitId);
					// the enemy badge slides in after a hit
					int temp = getHeight() - hudBar.getHeight() - cursorImage.getHeight();
					if (lastHitFrame != 0)
					{
						// Example: with a badge 30 pixels high, 4 frames after the hit the badge
						// sits 30 - 12 = 18 pixels below its rest position. It moves up 3 pixels
						// per frame until fully shown.
						temp += cursorImage.getHeight() - Math.min(cursorImage.getHeight(), (frame - lastHitFrame) * 3);
					}
					cursorSprite.draw(g, getWidth() - cursorImage.getWidth() + (cursorImage.getWidth() - cursorSprite.getFrameWidth()) / 2, temp + (cursorImage.getHeight() - cursorSprite.getFrameHeight()) / 2);
					g.drawImage(cursorImage, getWidth() - cursorImage.getWidth(), temp, Graphics.TOP | Graphics.LEFT);
					// draw directional pointer
					int deltaObjX = enemy.x - hero.x;
					int deltaObjY = enemy.y - hero.y;
					int dir;
					// Picks the dominant direction to the enemy. y grows downward, so a negative y
					// difference means north, and the vertical arrows win when the y difference is
					// larger than the x difference.
					if (deltaObjX >= 0)
					{
						dir = 5;
						if (deltaObjY >= 0 && deltaObjY > deltaObjX)
						{
							dir = 6;
						}
						else if (deltaObjY < 0 && deltaObjY * -1 > deltaObjX)
						{
							dir = 1;
						}
					}
					else
					{
						dir = 2;
						if (deltaObjY >= 0 && deltaObjY > deltaObjX * -1)
						{
							dir = 6;
						}
						else if (deltaObjY < 0 && deltaObjY < deltaObjX)
						{
							dir = 1;
						}
					}
					if (dir == 2)
					{
						// west
						g.drawImage(icons[0], 1, (getHeight() - hudBar.getHeight() - icons[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					}
					else if (dir == 5)
					{
						// east
						g.drawImage(icons[1], getWidth() - icons[1].getWidth() - 1, (getHeight() - hudBar.getHeight() - icons[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					}
					else if (dir == 1)
					{
						// north
						g.drawImage(icons[2], (getWidth() - icons[2].getWidth()) / 2, 1, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						// south
						g.drawImage(icons[3], (getWidth() - icons[2].getWidth()) / 2, getHeight() - hudBar.getHeight() - icons[3].getHeight() - 1, Graphics.TOP | Graphics.LEFT);
					}
				}
				drawHud(g);
				// health bars
				int barY = getHeight() - hudBar.getHeight();
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0x000000);
				g.fillRect(1, barY - 4, 15, 3);
				// Health percent 0 to 100 maps onto ramp entries 0 to 49, red to green, and onto a
				// line up to 12 pixels long inside the black frame.
				g.setColor(colorRamp[hero.healthPercent * 49 / 100]);
				g.drawLine(2, barY - 3, 2 + hero.healthPercent * 12 / 100, barY - 3);
				if (enemy != null)
				{
					g.setColor(0x000000);
					g.fillRect(getWidth() - 16, barY - 4, 15, 3);
					g.setColor(colorRamp[enemy.healthPercent * 49 / 100]);
					g.drawLine(getWidth() - 15, barY - 3, getWidth() - 15 + enemy.healthPercent * 12 / 100, barY - 3);
				}
				break;
			}
			case 2:
			case 6:
			case 10:
			case 11:
			{
				drawBackground(g);
				break;
			}
			// trading screen
			case 3:
			{
				drawBackground(g);
				g.setColor(0);
				g.fillRect(meterX, meterY, getWidth() - 2 * meterX, 5);
				// The cargo meter shows used cargo as a percent of the type's maximum, capped at
				// 100. The ramp is read backwards, so an empty hold is green and a full one red.
				int pct = Math.min(hero.countSlots(), maxCargo[hero.typeId]) * 100 / maxCargo[hero.typeId];
				g.setColor(colorRamp[49 - pct * 49 / 100]);
				g.fillRect(meterX + 1, meterY + 1, (getWidth() - 2 * (meterX + 1)) * pct / 100, 3);
				if (hero.slotTypes[cursorIdx] != -1 && hero.slotValues[cursorIdx] != 0 && targetUnit != null && labels != null && labels.length > 1)
				{
					// Compares the slot's average purchase price with this casino's price and
					// draws an icon next to the price label: icons[3] when more was paid, icons[2]
					// when less, and the coin when equal.
					int pct2 = hero.slotValues[cursorIdx] - targetUnit.prices[hero.slotTypes[cursorIdx]];
					if (pct2 > 0)
					{
						g.drawImage(icons[3], labels[1].x + Math.min(labels[1].maxWidth, labels[1].textWidth) + 2, labels[1].y + iconOffset, Graphics.TOP | Graphics.LEFT);
						break;
					}
					if (pct2 < 0)
					{
						g.drawImage(icons[2], labels[1].x + Math.min(labels[1].maxWidth, labels[1].textWidth) + 2, labels[1].y + iconOffset, Graphics.TOP | Graphics.LEFT);
						break;
					}
					g.drawImage(coinIcon, labels[1].x + Math.min(labels[1].maxWidth, labels[1].textWidth) + 2, labels[1].y + iconOffset, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 4:
			{
				if (splashImage == null)
				{
					return;
				}
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			// tycoon screen
			case 5:
			{
				drawBackground(g);
				g.setColor(0);
				g.fillRect(getWidth() / 4, labels[0].y + labelFont.getHeight() + spacing, getWidth() / 2 - 1, barHeight);
				g.fillRect(getWidth() / 4, labels[4].y + labelFont.getHeight() + spacing, getWidth() / 2 - 1, barHeight);
				g.fillRect(getWidth() / 4, labels[4].y + labelFont.getHeight() + spacing + barGap, getWidth() / 2 - 1, barHeight);
				// Three bars on the tycoon screen: the slot's allocation percent, its stock
				// against capacity, and the progress toward the next turn, which takes 45 frames.
				int pct = selectedUnit.allocations[slotIdx];
				g.setColor(colorRamp[Math.max(0, pct / 2 - 1)]);
				g.fillRect(getWidth() / 4 + 1, labels[4].y + labelFont.getHeight() + spacing + 1, (getWidth() / 2 - 3) * pct / 100, barHeight - 2);
				// stock times 49 / capacity must stay within 0..49. A stock above capacity overruns the
				// ramp.
				g.setColor(colorRamp[selectedUnit.stock[Casino.slotIndices[slotIdx]] * 49 / selectedUnit.capacity]);
				g.fillRect(getWidth() / 4 + 1, labels[4].y + labelFont.getHeight() + spacing + barGap + 1, (getWidth() / 2 - 3) * selectedUnit.stock[Casino.slotIndices[slotIdx]] / selectedUnit.capacity, barHeight - 2);
				// time until the next turn
				g.setColor(colorRamp[cashTicks % 45 * 49 / 45]);
				g.fillRect(getWidth() / 4 + 1, labels[0].y + labelFont.getHeight() + spacing + 1, (getWidth() / 2 - 3) * (cashTicks % 45) / 45, barHeight - 2);
				// Rising cash flow shows icons[2], falling cash flow icons[3] and zero the coin,
				// beside the cash label.
				if (selectedUnit.cashFlow > 0)
				{
					g.drawImage(icons[2], (getWidth() + labels[3].textWidth) / 2 + 2, labels[3].y + (labelFont.getHeight() + 2 - icons[2].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					break;
				}
				if (selectedUnit.cashFlow < 0)
				{
					g.drawImage(icons[3], (getWidth() + labels[3].textWidth) / 2 + 2, labels[3].y + (labelFont.getHeight() + 2 - icons[3].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					break;
				}
				g.drawImage(coinIcon, (getWidth() + labels[3].textWidth) / 2 + 2, labels[3].y + (labelFont.getHeight() + 2 - coinIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				break;
			}
			// item build menu
			case 7:
			{
				drawBackground(g);
				// Group 0 shows only its first column until the casino's peak inhabitants reach
				// 150.
				cardCount = pageSlots[selectedGroup].length;
				if (selectedGroup == 0 && selectedUnit.peakInhabitants < 150)
				{
					cardCount = 1;
				}
				int dispY = cellStartY;
				for (int j = 0; j < cardCount; j++)
				{
					int dispX = cellStartX;
					// ofs is the first visible slot. It keeps the selected slot in view and never
					// lets the window run past the column's end; for example, length 5 with
					// selected slot 4 gives min(2, 2) = 2, showing slots 2 to 4. The same
					// selectedSlot is used for every column.
					int ofs = Math.min(Math.max(0, selectedSlot - (visibleSlots - 1)), Math.max(0, pageSlots[selectedGroup][j].length - visibleSlots));
					for (int i = ofs; i < ofs + Math.min(visibleSlots, pageSlots[selectedGroup][j].length); i++)
					{
						g.drawImage(cellImage, dispX, dispY, Graphics.TOP | Graphics.LEFT);
						g.setColor(0x000000);
						g.fillRect(dispX + margin, dispY + margin, cellImage.getWidth() - 2 * margin, cellImage.getHeight() - 2 * margin);
						g.drawImage(cellIcons[pageSlots[selectedGroup][j][i]], dispX + (cellImage.getWidth() - cardIcons[0].getWidth()) / 2, dispY + (cellImage.getHeight() - cardIcons[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						// draw level
						int level = selectedUnit.getItemLevel(pageSlots[selectedGroup][j][i]);
						// The level is drawn with two digits below 100, three below 1000, and four
						// otherwise.
						drawCounter(g, level, dispX + (cellImage.getWidth() - cardIcons[0].getWidth()) / 2, dispY + (cellImage.getHeight() - cardIcons[0].getHeight()) / 2, level < 1000 ? (level < 100 ? 10 : 100) : 1000, false);
						g.setClip(0, 0, getWidth(), getHeight());
						if (i > 0)
						{
							g.drawImage(icons[0], dispX - icons[0].getWidth(), dispY + (cellImage.getHeight() - icons[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						}
						// The selected cell's frame blinks, drawn on three of every six frames.
						if (frame % 6 < 3 && i == selectedSlot && j == selectedColumn)
						{
							g.setColor(0xFF8000);
							g.drawRect(dispX, dispY, cellImage.getWidth() - 1, cellImage.getHeight() - 1);
						}
						dispX += cellStepX;
					}
					// more items to the right
					if (ofs + visibleSlots < pageSlots[selectedGroup][j].length)
					{
						g.drawImage(icons[0], dispX - icons[0].getWidth(), dispY + (cellImage.getHeight() - icons[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					}
					dispY += cellStepY;
				}
				if (selectedColumn != -1)
				{
					g.setColor(0);
					g.fillRect(meterX2, panelY + 1, meterW, 5);
					// The yield of the selected item, drawn as a bar that spans meterW - 2 pixels
					// at 100 percent.
					int pct = selectedUnit.getItemYield(pageSlots[selectedGroup][selectedColumn][selectedSlot]);
					g.setColor(colorRamp[49 - pct / 2 % 50]);
					g.fillRect(meterX2 + 1, panelY + 2, (meterW - 2) * pct / 100, 3);
				}
				break;
			}
			// game mode selection
			case 8:
			{
				drawBackground(g);
				cursorSprite.setTile(1);
				// The three mode badges use marker frames 1 to 3, and the cursor blinks over the
				// current choice.
				cursorSprite.draw(g, menuPositions[0][0] - cursorSprite.getFrameWidth() / 2, menuPositions[0][1]);
				cursorSprite.setTile(2);
				cursorSprite.draw(g, menuPositions[1][0] - cursorSprite.getFrameWidth() / 2, menuPositions[1][1]);
				cursorSprite.setTile(3);
				cursorSprite.draw(g, menuPositions[2][0] - cursorSprite.getFrameWidth() / 2, menuPositions[2][1]);
				if (frame % 6 < 3)
				{
					g.drawImage(cursorImage, menuPositions[menuIndex][0], menuPositions[menuIndex][1] - (cursorImage.getHeight() - cursorSprite.getFrameHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				}
				// While enterMode loads, a progress value between 1 and 99 draws a bar.
				if (progress < 100 && progress > 0)
				{
					g.setColor(0x000000);
					g.fillRect(loadBarX, loadBarY, getWidth() - 2 * loadBarX, 4);
					g.setColor(0xFF0000);
					g.fillRect(loadBarX + 1, loadBarY + 1, (getWidth() - 2 * (loadBarX + 1)) * progress / 100, 2);
				}
				break;
			}
			case 9:
			{
				drawBackground(g);
				if (labels != null && labels.length > 0)
				{
					labels[0].draw(g);
				}
				break;
			}
			// overview map
			case 12:
			{
				if (bgMode == 1)
				{
					drawBackground(g);
				}
				else
				{
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
				}
				if (useLevelImage != 1)
				{
					for (int i = 0; i < 15; i++)
					{
						for (int j = 0; j < 30; j++)
						{
							// Without the prerendered image the map is drawn cell by cell: values
							// below 13 in green, the rest in blue.
							if (levelMap[i * 30 + j] < 13)
							{
								g.setColor(0x00FF00);
							}
							else
							{
								g.setColor(0x0000FF);
							}
							g.fillRect(gridX + j * cellSize, gridY + i * cellSize, cellSize, cellSize);
						}
					}
				}
				else
				{
					g.drawImage(levelImage, gridX, gridY, Graphics.TOP | Graphics.LEFT);
				}
				// Casinos show as red cells, and the hero's cell blinks white.
				g.setColor(0xFF0000);
				for (int i = 0; i < unitSlots.size(); i++)
				{
					g.fillRect(gridX + ((Casino) unitSlots.elementAt(i)).cellX * cellSize, gridY + ((Casino) unitSlots.elementAt(i)).cellY * cellSize, cellSize, cellSize);
				}
				if (frame % 6 < 3)
				{
					g.setColor(0xFFFFFF);
					g.fillRect(gridX + hero.x / 64 / tileSize * cellSize, gridY + hero.y / 64 / tileSize * cellSize, cellSize, cellSize);
				}
				break;
			}
			// splash screen with loading bar
			case 13:
			{
				if (splashImage == null)
				{
					return;
				}
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				if (progress < 100)
				{
					g.setColor(0);
					g.fillRect(1, 1, getWidth() - 2, 4);
					g.setColor(0xFF0000);
					g.fillRect(2, 2, (getWidth() - 4) * progress / 100, 2);
				}
				break;
			}
			default:
				break;
		}
		// Widgets are always drawn except on the splash screen, where they show only while frame
		// is at most 25 and progress is between 0 and 29.
		if ((frame <= 25 || curState != 13) && (progress < 30 && progress > -1 || curState != 13))
		{
			for (int i = 0; i < widgets.size(); i++)
			{
				((Widget) widgets.elementAt(i)).draw(g);
			}
		}
		if (curState == 3)
		{
			// On the trade screen the 1-based slot number is drawn as a single digit on the item
			// panel.
			drawCounter(g, cursorIdx + 1, itemPanels[0].x + margin + 1, itemPanels[0].y + margin + 1, 1, false);
		}
		if (activeCommands.size() > 0)
		{
			// hint that commands are available
			g.setClip(0, 0, getWidth(), getHeight());
			// A hint icon appears in the bottom left corner whenever commands are available; '#'
			// as first soft key gets its own icon.
			Image bmp = softKeyCodes[0] == KEY_POUND ? altHintIcon : icons[3];
			g.drawImage(bmp, 2, getHeight() - bmp.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void scrollItemList()
	{
		// On the choice screen the check items are the first widgets, so listIndex is also the
		// index of the focused item. The window keeps it centred and is clamped to the end of the
		// list. For example, 10 choices, 4 rows and focus 7 give offset min(max(0, 5), 6) = 5,
		// showing items 5 to 8.
		int offset = Math.min(Math.max(0, listIndex - visibleRows / 2), choiceIds.size() - visibleRows);
		for (int i = 0; i < listItems.length; i++)
		{
			if (i >= offset && i - offset < visibleRows)
			{
				listItems[i].setPosition(listItems[i].x, listY + (i - offset) * listRowH);
				listItems[i].visible = true;
			}
			else
			{
				listItems[i].visible = false;
			}
		}
		// The scroll bar follows the first visible row.
		listScroller.position = offset;
	}

	public void clearInput(long keybits)
	{
		keyBits = 0L;
	}

	public void handleInput(long keybits)
	{
		// A key press while the loop is stopped on screen 4, with the midlet's last screen at 0,
		// goes to screen 0 once; finished stops it repeating.
		if (gameThread == null && midlet.lastScreen == 0 && curState == 4)
		{
			if (!finished)
			{
				finished = true;
				midlet.showScreen(0);
			}
			return;
		}
		// first soft key goes back
		if ((keybits & 0x4000L) > 0L && curState != 11)
		{
			// The fight result screen (11) ignores the back key.
			backPressed = true;
			keyBits = 0L;
			inputBits = 0L;
			return;
		}
		// The main game, mode selection, result and splash screens read inputBits in updateFrame.
		// Every other screen routes keys to the focused widget here.
		inputBits = keybits;
		// these screens process their input in updateFrame
		if (curState != 8 && curState != 1 && curState != 11 && curState != 13)
		{
			if ((keybits & 0x20L) > 0L)
			{
				if (focused != null)
				{
					// Widgets receive 32, 16 and 64 for keys 5, 4 and 6, the same values as those
					// keys' bits.
					focused.onKey(32L);
					if (curState != 2 && curState != 9)
					{
						// Key 5 on the trade item panel opens the choice list when there is
						// anything to choose.
						if (curState == 3 && focused == itemPanels[0] && choiceIds.size() > 0)
						{
							nextState = 9;
						}
					}
					else
					{
						// On the market and choice screens the check items act as a radio group:
						// checking one clears the others.
						if (focused instanceof CheckItem && ((CheckItem) focused).checked)
						{
							for (int i = 0; i < listItems.length; i++)
							{
								if (listItems[i] != focused)
								{
									listItems[i].checked = false;
								}
							}
						}
						if (curState == 2)
						{
							// The market's two check items set the good's mode: 2 for the first, 1
							// for the second and 0 for neither.
							if (listItems[0].checked)
							{
								selectedUnit.modes[itemIndex] = 2;
							}
							else if (listItems[1].checked)
							{
								selectedUnit.modes[itemIndex] = 1;
							}
							else
							{
								selectedUnit.modes[itemIndex] = 0;
							}
						}
					}
				}
			}
			else if ((keybits & 0x10L) > 0L)
			{
				if (focused != null)
				{
					focused.onKey(16L);
					if (curState == 3)
					{
						if (focused == itemPanels[0])
						{
							// Key 4 on the trade panel moves to the previous slot, wrapping to the
							// last.
							cursorIdx--;
							if (cursorIdx < 0)
							{
								cursorIdx += hero.slotTypes.length;
							}
							refreshInfoPanel();
						}
						else if (focused == sliders[0])
						{
							// Moving the slider left sells. The amount sold returns to slotCosts
							// so it can be bought back, and the hero is paid the casino's price
							// per unit when a price is shown. For example, going from 20 down to
							// 15 at price 30 pays 150.
							int diff = hero.slotCounts[cursorIdx];
							hero.slotCounts[cursorIdx] = sliders[0].value;
							slotCosts[cursorIdx] += diff - hero.slotCounts[cursorIdx];
							if (labels[1].visible)
							{
								// selling refunds the casino price
								hero.cash += targetUnit.prices[hero.slotTypes[cursorIdx]] * (diff - hero.slotCounts[cursorIdx]);
								labels[2].setText(hero.cash + " " + config.asciiLabel(237), 0xFFFF00);
							}
						}
					}
					else if (curState == 2)
					{
						if (focused == sliders[0])
						{
							selectedUnit.prices[itemIndex] = sliders[0].value;
						}
						else if (focused == sliders[1])
						{
							selectedUnit.ratings[itemIndex] = sliders[1].value;
						}
					}
				}
			}
			else if ((keybits & 0x40L) > 0L)
			{
				if (focused != null)
				{
					int val = 0;
					// The old slider value is kept so that a purchase the hero cannot afford can
					// be undone.
					if (sliders != null && focused == sliders[0])
					{
						val = sliders[0].value;
					}
					focused.onKey(64L);
					if (curState == 3)
					{
						if (focused == itemPanels[0])
						{
							cursorIdx = (cursorIdx + 1) % hero.slotTypes.length;
							refreshInfoPanel();
						}
						else if (focused == sliders[0])
						{
							int diff = hero.slotCounts[cursorIdx];
							hero.slotCounts[cursorIdx] = sliders[0].value;
							slotCosts[cursorIdx] += diff - hero.slotCounts[cursorIdx];
							if (labels[1].visible)
							{
								// Buying costs the price times the units added. If that exceeds
								// the hero's cash, the slider, the count and the offer are reset.
								int pct = targetUnit.prices[hero.slotTypes[cursorIdx]] * (hero.slotCounts[cursorIdx] - diff);
								// not enough money: revert the slider
								if (pct > hero.cash)
								{
									sliders[0].setValue(val);
									slotCosts[cursorIdx] += hero.slotCounts[cursorIdx] - diff;
									hero.slotCounts[cursorIdx] = diff;
								}
								else
								{
									hero.cash -= pct;
									labels[2].setText(hero.cash + " " + config.asciiLabel(237), 0xFFFF00);
								}
							}
						}
					}
					else if (curState == 2)
					{
						if (focused == sliders[0])
						{
							selectedUnit.prices[itemIndex] = sliders[0].value;
						}
						else if (focused == sliders[1])
						{
							selectedUnit.ratings[itemIndex] = sliders[1].value;
						}
					}
				}
			}
			// move the focus to the previous selectable widget
			else if ((keybits & 4L) > 0L)
			{
				// The build menu and the overview map handle keys 2 and 8 themselves in
				// updateFrame.
				if (curState == 7 || curState == 12)
				{
					return;
				}
				if (focused != null)
				{
					focused.selected = false;
				}
				// On the choice screen all widgets are made visible for the search, and
				// scrollItemList hides those outside the window again.
				if (curState == 9)
				{
					for (int i = 0; i < widgets.size(); i++)
					{
						((Widget) widgets.elementAt(i)).visible = true;
					}
				}
				// Cycles to the previous widget that is selectable and visible; a screen without one
				// (level up, game over) stops after one round.
				int tries = widgets.size();
				do
				{
					if (listIndex > 0)
					{
						listIndex--;
					}
					else
					{
						listIndex = widgets.size() - 1;
					}
				}
				while ((!((Widget) widgets.elementAt(listIndex)).selectable || !((Widget) widgets.elementAt(listIndex)).visible) && --tries > 0);
				if (tries == 0)
				{
					return;
				}
				focused = (Widget) widgets.elementAt(listIndex);
				focused.selected = true;
				if (curState == 9 && choiceIds.size() - visibleRows > 0)
				{
					scrollItemList();
				}
			}
			// move the focus to the next selectable widget
			else if ((keybits & 0x100L) > 0L)
			{
				if (curState == 7 || curState == 12)
				{
					return;
				}
				if (focused != null)
				{
					focused.selected = false;
				}
				if (curState == 9)
				{
					for (int i = 0; i < widgets.size(); i++)
					{
						((Widget) widgets.elementAt(i)).visible = true;
					}
				}
				int tries = widgets.size();
				do
				{
					if (listIndex < widgets.size() - 1)
					{
						listIndex++;
					}
					else
					{
						listIndex = 0;
					}
				}
				while ((!((Widget) widgets.elementAt(listIndex)).selectable || !((Widget) widgets.elementAt(listIndex)).visible) && --tries > 0);
				if (tries == 0)
				{
					return;
				}
				focused = (Widget) widgets.elementAt(listIndex);
				focused.selected = true;
				if (curState == 9 && choiceIds.size() - visibleRows > 0)
				{
					scrollItemList();
				}
			}
			return;
		}
	}

	public void disposeWidgets()
	{
		// Empties the widget list and nulls every entry of the widget arrays while keeping the
		// arrays. Focus and listIndex return to the start for the next screen.
		widgets.removeAllElements();
		if (listItems != null)
		{
			for (int i = 0; i < listItems.length; i++)
			{
				listItems[i] = null;
			}
		}
		if (sliders != null)
		{
			for (int i = 0; i < sliders.length; i++)
			{
				sliders[i] = null;
			}
		}
		if (labels != null)
		{
			for (int i = 0; i < labels.length; i++)
			{
				labels[i] = null;
			}
		}
		if (itemPanels != null)
		{
			for (int i = 0; i < itemPanels.length; i++)
			{
				itemPanels[i] = null;
			}
		}
		listIndex = 0;
		focused = null;
	}

	public void provoke(Unit unit)
	{
		// Makes the unit hostile and starts the looping alarm once. clearEnemy and the other
		// stopSound calls end it.
		unit.aggressive = true;
		if (!alarmPlaying)
		{
			alarmPlaying = true;
			playSoundLooping(228, true);
		}
	}

	public void showSelectList()
	{
		// An implicit List of the labels of all active commands. commandAction later matches the
		// chosen label text, so each command needs a distinct label.
		choiceList = new List("", List.IMPLICIT);
		choiceList.addCommand(okCommand);
		choiceList.addCommand(backCommand);
		for (int i = 0; i < activeCommands.size(); i++)
		{
			choiceList.append(((Command) activeCommands.elementAt(i)).getLabel(), null);
		}
		choiceList.setCommandListener(this);
		// displayChanged records that the canvas was replaced.
		displayChanged = true;
		midlet.display.setCurrent(choiceList);
	}

	public void setCommands(Command[] commands, boolean activate)
	{
		try
		{
			// A null array, such as a mode 3 command group in the sailing modes, throws here, and
			// the exception is ignored.
			for (int i = 0; i < commands.length; i++)
			{
				if (activate)
				{
					insertCommand(commands[i]);
				}
				else
				{
					dropCommand(commands[i]);
				}
			}
			if (!activate)
			{
				// Removing commands outside the main game and the menu also sets the help text for
				// the mode, except right after an enemy was sunk.
				if (nextState != 1 && nextState != 8)
				{
					if (enemy == null || enemy.unitId != 0)
					{
						showAlert(midlet.getString(274 + gameMode) + midlet.getString(293));
					}
				}
				else
				{
					// When going back to the main game or the menu, help stays available even
					// after a group of commands is removed.
					insertCommand(helpCommand);
				}
			}
			if (activate)
			{
				insertCommand(helpCommand);
			}
		}
		catch (Exception ex2)
		{
		}
	}

	public void dropCommand(Command command)
	{
		activeCommands.removeElement(command);
	}

	public void insertCommand(Command command)
	{
		// Duplicates are ignored.
		if (activeCommands.indexOf(command) != -1)
		{
			return;
		}
		// Insert by priority
		int insertIndex = -1;
		// Keeps the list sorted by priority: the command goes before the first one of equal or
		// higher priority. For example, inserting priority 2 into 0, 1, 19 puts it at index 2.
		for (int j = 0; j < activeCommands.size(); j++)
		{
			if (((Command) activeCommands.elementAt(j)).getPriority() >= command.getPriority())
			{
				insertIndex = j;
				break;
			}
		}
		if (insertIndex == -1)
		{
			activeCommands.addElement(command);
		}
		else
		{
			activeCommands.insertElementAt(command, insertIndex);
		}
	}

	public void enterState(int nextState)
	{
		// Every screen change starts from an empty widget list and cleared keys. inTransition
		// stays set, pausing the tycoon clock, until the tycoon screen is entered.
		disposeWidgets();
		keyBits = 0L;
		inputBits = 0L;
		inTransition = true;
		switch (nextState)
		{
			// main game
			case 1:
			{
				// Returning from the overview map skips the help text. The first entry in each
				// game of mode 1 or 2 queues the mode's intro alert.
				if (curState != 12)
				{
					if (gameMode == 1)
					{
						showAlert(midlet.getString(275) + midlet.getString(293));
					}
					else if (gameMode == 2)
					{
						showAlert(midlet.getString(276) + midlet.getString(293));
					}
					if (gameMode != 3 && !introShown)
					{
						introShown = true;
						alertPending = true;
					}
				}
				insertCommand(helpCommand);
				bgImage = null;
				break;
			}
			// casino item settings
			case 2:
			{
				bgImage = resources.loadImage(59);
				showAlert(midlet.getString(280) + midlet.getString(293));
				itemPanels = new ProgressPanel[1];
				labels = new ScrollText[1];
				listItems = new CheckItem[2];
				sliders = new SliderItem[2];
				// The market screen for good itemIndex: a stock panel, two mode check items, price
				// and rating sliders, and the good's name.
				widgets.addElement(itemPanels[0] = new ProgressPanel(this, itemX, itemY, cardIcons[itemIndex], 100, true, true, true));
				itemPanels[0].progress = selectedUnit.stock[itemIndex] * 100 / selectedUnit.capacity;
				widgets.addElement(listItems[0] = new CheckItem(this, config.asciiLabel(203), cardX, cardY, cardW, 0xFFFFFF, selectedUnit.modes[itemIndex] == 2, false, true));
				widgets.addElement(listItems[1] = new CheckItem(this, config.asciiLabel(204), altX, altY, altW, 0xFFFFFF, selectedUnit.modes[itemIndex] == 1, false, true));
				// The price slider starts at the average price; showMarketGood then sets the range
				// and the real price.
				widgets.addElement(sliders[0] = new SliderItem(this, config.asciiLabel(205), sliderBX, sliderBY, sliderBW, 0xFFFFFF, sliderBStep, averagePrice(itemIndex), 0, false, true));
				sliders[0].showValue = true;
				widgets.addElement(sliders[1] = new SliderItem(this, config.asciiLabel(206), slider2X, slider2Y, slider2W, 0xFFFFFF, slider2Step, selectedUnit.ratings[itemIndex], 100, false, true));
				widgets.addElement(labels[0] = new ScrollText(this, config.asciiLabel(207 + itemIndex), getWidth() / 2, panelY, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false));
				showMarketGood(itemIndex);
				focused = itemPanels[0];
				setCommands(marketCommands, true);
				break;
			}
			// trading screen
			case 3:
			{
				// Coming from the fight result screen keeps its background.
				if (bgImage == null)
				{
					bgImage = resources.loadImage(57);
				}
				showAlert(midlet.getString(290) + midlet.getString(293));
				stopSound();
				setCommands(resultCommands, false);
				setCommands(harbourCommands, false);
				// The trade offer or prepareBooty normally fills slotCosts. A fresh array starts
				// with nothing on offer.
				if (slotCosts == null)
				{
					slotCosts = new int[]
					{
						0, 0, 0, 0, 0, 0
					};
				}
				cursorIdx = 0;
				itemPanels = new ProgressPanel[1];
				labels = new ScrollText[3];
				sliders = new SliderItem[1];
				widgets.addElement(new ScrollText(this, config.asciiLabel(229), getWidth() / 2, panelY, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false));
				widgets.addElement(itemPanels[0] = new ProgressPanel(this, purchaseX, purchaseY, hero.slotTypes[cursorIdx] != -1 ? cardIcons[hero.slotTypes[cursorIdx]] : null, 0, false, true, true));
				widgets.addElement(labels[0] = new ScrollText(this, hero.slotTypes[cursorIdx] != -1 ? config.asciiLabel(207 + hero.slotTypes[cursorIdx]) : "--", itemPanels[0].x + cellImage.getWidth() + labelGap, nameY, getWidth() - (itemPanels[0].x + cellImage.getWidth() + labelGap) - 2, 0xFFFFFF, Graphics.TOP | Graphics.LEFT, false));
				widgets.addElement(labels[1] = new ScrollText(this, "", itemPanels[0].x + cellImage.getWidth() + labelGap, valueY, getWidth() - labels[0].x - 2, 0xFFFF00, Graphics.TOP | Graphics.LEFT, false));
				widgets.addElement(sliders[0] = new SliderItem(this, config.asciiLabel(241), sliderX, itemPanels[0].y + cellImage.getHeight() + sliderGap, getWidth() - 2 * sliderX, 0xFFFFFF, sliderY, 40, 100, false, true));
				sliders[0].showValue = true;
				widgets.addElement(labels[2] = new ScrollText(this, hero.cash + " " + config.asciiLabel(237), getWidth() / 2, getHeight() - labelFont.getHeight() - 5, getWidth(), 0xFFFF00, Graphics.TOP | Graphics.HCENTER, false));
				sliders[0].visible = hero.slotTypes[cursorIdx] != -1;
				labels[2].visible = targetUnit != null;
				if (targetUnit != null && hero.slotTypes[cursorIdx] != -1)
				{
					labels[1].visible = true;
					labels[1].setText(config.asciiLabel(205) + " " + targetUnit.prices[hero.slotTypes[cursorIdx]], 0xFFFF00);
				}
				else
				{
					labels[1].visible = false;
				}
				focused = itemPanels[0];
				setCommands(tradingCommands, true);
				refreshInfoPanel();
				break;
			}
			// tycoon screen
			case 5:
			{
				bgImage = resources.loadImage(1);
				itemPanels = new ProgressPanel[1];
				widgets.addElement(itemPanels[0] = new ProgressPanel(this, (getWidth() - cellImage.getWidth()) / 2, shopY, cardIcons[Casino.slotIndices[slotIdx]], 0, false, true, true));
				// Entering the tycoon screen restarts the turn clock that updateFrame advances.
				inTransition = false;
				showAlert(midlet.getString(279) + midlet.getString(293));
				labels = new ScrollText[5];
				widgets.addElement(labels[0] = new ScrollText(this, monthNames[turns % 12] + " " + (startYear + turns / 12), getWidth() / 2, panelY, getWidth(), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, false));
				widgets.addElement(labels[1] = new ScrollText(this, hints[hintIndex], getWidth() / 2, hintY, getWidth(), 0xE0B000, Graphics.TOP | Graphics.HCENTER, false));
				widgets.addElement(labels[2] = new ScrollText(this, selectedUnit.inhabitants + " " + config.asciiLabel(261), getWidth() / 2, levelLabelY, getWidth(), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, false));
				widgets.addElement(labels[3] = new ScrollText(this, selectedUnit.cash + " " + config.asciiLabel(237), getWidth() / 2, cardLabelY, getWidth() - 2 * (coinIcon.getWidth() + 2), selectedUnit.cash >= 0 ? 0xFFFF00 : 0xFF0000, Graphics.TOP | Graphics.HCENTER, false));
				widgets.addElement(labels[4] = new ScrollText(this, config.asciiLabel(207 + Casino.slotIndices[slotIdx]), getWidth() / 2, slotY, getWidth() - 12, 0xFF8000, Graphics.TOP | Graphics.HCENTER, false));
				focused = itemPanels[0];
				setCommands(islandCommands, true);
				// frame restarts at 1 here.
				frame = 1;
				if (!introShown)
				{
					showAlert(midlet.getString(277) + midlet.getString(293));
					alertPending = true;
					introShown = true;
				}
				break;
			}
			// level up message
			case 6:
			{
				bgImage = resources.loadImage(11);
				// Leaving the tycoon screen takes its commands away.
				if (curState == 5)
				{
					setCommands(islandCommands, false);
				}
				labels = new ScrollText[2];
				// The two lines split the free height into three equal gaps.
				int top = (getHeight() - 2 * labelFont.getHeight()) / 3;
				widgets.addElement(labels[0] = new ScrollText(this, config.asciiLabel(273), getWidth() / 2, top, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false));
				int second = top + ((getHeight() - 2 * labelFont.getHeight()) / 3 + labelFont.getHeight());
				widgets.addElement(labels[1] = new ScrollText(this, hints[hintIndex], getWidth() / 2, second, getWidth(), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, false));
				break;
			}
			// item build menu
			case 7:
			{
				bgImage = resources.loadImage(59);
				showAlert(midlet.getString(291) + midlet.getString(293));
				labels = new ScrollText[2];
				widgets.addElement(labels[0] = new ScrollText(this, config.asciiLabel(207), titleX, panelY, titleW, 0xFFFFFF, Graphics.TOP | Graphics.LEFT, true));
				widgets.addElement(labels[1] = new ScrollText(this, config.asciiLabel(247), getWidth() / 2, getHeight() - labelFont.getHeight() - 2, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false));
				// The build menu always opens on the first group, column and slot.
				selectedSlot = 0;
				selectedGroup = 0;
				selectedColumn = 0;
				setCommands(buildingCommands, true);
				break;
			}
			// game mode selection
			case 8:
			{
				bgImage = resources.loadImage(16);
				showAlert(midlet.getString(200));
				insertCommand(helpCommand);
				labels = new ScrollText[3];
				labels[0] = new ScrollText(this, config.asciiLabel(230), getWidth() / 2, panelY, getWidth(), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, false);
				labels[1] = new ScrollText(this, config.asciiLabel(231), getWidth() / 2, introTextY, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false);
				labels[2] = new ScrollText(this, "(" + config.asciiLabel(294) + ")", getWidth() / 2, infoY, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false);
				for (int i = 0; i < 3; i++)
				{
					widgets.addElement(labels[i]);
				}
				System.gc();
				break;
			}
			// choice list
			case 9:
			{
				labels = new ScrollText[1];
				labels[0] = new ScrollText(this, config.asciiLabel(240), getWidth() / 2, panelY, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false);
				listItems = new CheckItem[choiceIds.size()];
				for (int i = 0; i < choiceIds.size(); i++)
				{
					// Each entry shows the good's name and, at a casino, its price in brackets;
					// only the first entry starts checked. Rows past visibleRows start hidden.
					listItems[i] = new CheckItem(this, config.asciiLabel(207 + ((Integer) choiceIds.elementAt(i)).intValue()) + (targetUnit != null ? " (" + targetUnit.prices[((Integer) choiceIds.elementAt(i)).intValue()] + ")" : ""), listX, listY + i * listRowH, listW, 0xFFFFFF, false, i == 0, true);
					if (i >= visibleRows)
					{
						listItems[i].visible = false;
					}
					widgets.addElement(listItems[i]);
				}
				// A scroll bar appears only when the list is longer than the window.
				if (visibleRows < choiceIds.size())
				{
					listScroller = new ScrollBar(this, getWidth() - coinIcon.getWidth() - 2, scrollerY, scrollerH, 0, choiceIds.size() - visibleRows);
					widgets.addElement(listScroller);
				}
				if (listItems != null)
				{
					focused = listItems[0];
				}
				// Here the back command confirms the choice; commandAction sets choiceConfirmed
				// for it.
				setCommands(tradingCommands, false);
				insertCommand(backCommand);
				break;
			}
			// game over
			case 10:
			{
				releaseCaches();
				bgImage = resources.loadImage(64);
				labels = new ScrollText[2];
				int top = (getHeight() - 2 * labelFont.getHeight()) / 3;
				widgets.addElement(labels[0] = new ScrollText(this, config.asciiLabel(265), getWidth() / 2, top, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false));
				int second = top + ((getHeight() - 2 * labelFont.getHeight()) / 3 + labelFont.getHeight());
				widgets.addElement(labels[1] = new ScrollText(this, config.asciiLabel(242) + " " + config.asciiLabel(243), getWidth() / 2, second, getWidth(), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, false));
				playSound(229);
				frame = 0;
				// The game over screen has no commands. It ends after 80 frames or on key 5.
				activeCommands.removeAllElements();
				break;
			}
			// fight won: collect the rewards
			case 11:
			{
				bgImage = resources.loadImage(57);
				setCommands(resultCommands, false);
				dropCommand(helpCommand);
				widgets.addElement(new ScrollText(this, config.asciiLabel(239), getWidth() / 2, panelY, getWidth(), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, false));
				// The three reward lines split the height into four equal gaps: health gained,
				// armor gained and cash.
				int gap = (getHeight() - 3 * (labelFont.getHeight() + 2)) / 4;
				int step = labelFont.getHeight() + 2 + gap;
				widgets.addElement(new ScrollText(this, Math.max(Math.min(enemy.health, maxHealth[hero.typeId] - hero.health), 0) + " " + config.asciiLabel(238), getWidth() / 2, gap, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false));
				int lineY = gap + step;
				// Health gained is capped at the hero type's maximum health. The displayed amount
				// uses the same formula.
				hero.health += Math.max(0, Math.min(enemy.health, maxHealth[hero.typeId] - hero.health));
				// In mode 2 the enemy's armor goes into the armor slot, if the hero has one, and
				// updateWeaponSlot then recomputes hero.armor with its cap. Other modes add armor
				// directly, up to the type's maximum.
				if (gameMode == 2)
				{
					int gained = enemy.armor;
					if (cannonSlot == -1)
					{
						gained = 0;
					}
					widgets.addElement(new ScrollText(this, gained + " " + config.asciiLabel(219), getWidth() / 2, lineY, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false));
					if (cannonSlot != -1)
					{
						hero.slotCounts[cannonSlot] += gained;
					}
					updateWeaponSlot();
				}
				else
				{
					widgets.addElement(new ScrollText(this, Math.max(Math.min(enemy.armor, maxArmor[hero.typeId] - hero.armor), 0) + " " + config.asciiLabel(219), getWidth() / 2, lineY, getWidth(), 0xFF8000, Graphics.TOP | Graphics.HCENTER, false));
					hero.armor += Math.max(0, Math.min(enemy.armor, maxArmor[hero.typeId] - hero.armor));
				}
				widgets.addElement(new ScrollText(this, enemy.cash + " " + config.asciiLabel(237), getWidth() / 2, lineY + step, getWidth(), 0xFFFF00, Graphics.TOP | Graphics.HCENTER, false));
				hero.cash += enemy.cash;
				// take over the defeated unit
				if (capturePending)
				{
					// The hero takes the enemy's type and health percent, and the maxima of the
					// new type apply from now on.
					hero.typeId = enemy.typeId;
					hero.healthPercent = enemy.healthPercent;
					capturePending = false;
				}
				// The enemy is cleared last because the lines above read it, so this state needs a
				// live enemy on entry.
				clearEnemy();
				break;
			}
			// overview map
			case 12:
			{
				if (bgImage == null)
				{
					bgImage = resources.loadImage(98);
				}
				break;
			}
			// splash screen
			case 13:
			{
				widgets.addElement(new ScrollText(this, "ANNO 1503", getWidth() / 2, titleY, getWidth(), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, false));
				widgets.addElement(new ScrollText(this, "(C) 1998-2004 by", getWidth() / 2, titleY + titleGap, getWidth(), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, false));
				widgets.addElement(new ScrollText(this, "NORTHWIND STUDIOS", getWidth() / 2, titleY + 2 * titleGap, getWidth(), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, false));
				System.gc();
				splashImage = resources.loadImage(6);
				frame = 0;
				break;
			}
			default:
				break;
		}
		this.nextState = nextState;
		curState = nextState;
	}

	public void showPopup(String header, String message, int buttons, int menuId)
	{
		// buttons 0 gives yes and no, and 1 gives a single confirm. menuId tells commandAction
		// which popup answered, and the canvas listens to the popup's commands.
		MenuForm popup = new MenuForm(header, menuId);
		popup.append(message);
		if (buttons == 0)
		{
			popup.addCommand(yesCommand);
			popup.addCommand(noCommand);
		}
		else if (buttons == 1)
		{
			popup.addCommand(confirmCommand);
		}
		displayChanged = true;
		midlet.display.setCurrent(popup);
		popup.setCommandListener(this);
	}

	public void prepareBooty()
	{
		// Builds the booty offer like a trade offer, with the enemy's cargo in place of the
		// casino's stock, and moves to the result screen.
		this.nextState = 11;
		choiceIds.removeAllElements();
		choiceCosts.removeAllElements();
		for (int i = 0; i < enemy.slotTypes.length; i++)
		{
			// offer all enemy items the hero doesn't carry yet
			if (enemy.slotTypes[i] != -1)
			{
				boolean allowed = true;
				for (int j = 0; j < hero.slotTypes.length; j++)
				{
					if (hero.slotTypes[j] == enemy.slotTypes[i])
					{
						allowed = false;
						slotCosts[j] = enemy.slotCounts[i];
						break;
					}
				}
				if (allowed)
				{
					choiceIds.addElement(new Integer(enemy.slotTypes[i]));
					choiceCosts.addElement(new Integer(enemy.slotCounts[i]));
				}
			}
		}
		setCommands(resultCommands, false);
	}

	public void commandAction(Command command, Displayable die)
	{
		// The midlet sees every command first.
		midlet.commandAction(command, die);
		if (die instanceof MenuForm)
		{
			// Popups are told apart by menuId: 1 goes to the trade screen, 2 with yes ends the
			// game, 4 settles a building upgrade, 5 refreshes inhabitants after an event, and 6
			// with yes pays for repairs.
			if (((MenuForm) die).menuId == 1)
			{
				nextState = 3;
			}
			else if (((MenuForm) die).menuId == 2 && command == yesCommand)
			{
				activeCommands.removeAllElements();
				exitRequested = true;
			}
			else if (((MenuForm) die).menuId == 4)
			{
				if (command == yesCommand)
				{
					// upgradeItem already raised the level before the popup: yes pays for it, and
					// no takes the level back.
					selectedUnit.cash -= upgrade.cost;
				}
				else
				{
					selectedUnit.downgradeItem(upgrade.itemType);
					upgrade = null;
				}
			}
			else if (((MenuForm) die).menuId == 5)
			{
				if (curState == 5)
				{
					labels[2].setText(selectedUnit.inhabitants + " " + config.asciiLabel(261), 0xFFFFFF);
				}
			}
			else if (((MenuForm) die).menuId == 6 && command == yesCommand)
			{
				hero.cash -= repairCost;
				hero.healthPercent += repairPercent;
			}
			midlet.display.setCurrent(this);
			return;
		}
		if (die == choiceList)
		{
			midlet.display.setCurrent(this);
		}
		// A choice from the command list is found by comparing the selected label with each
		// command's label.
		if (command == okCommand && die == choiceList || choiceList != null && command == List.SELECT_COMMAND)
		{
			final String text = choiceList.getString(choiceList.getSelectedIndex());
			if (text.equals(helpCommand.getLabel()))
			{
				alertPending = true;
				return;
			}
			if (text.equals(backCommand.getLabel()))
			{
				if (curState == 9)
				{
					// On the choice screen, back confirms the checked entry, which updateFrame
					// then applies.
					choiceConfirmed = true;
				}
				else if (curState == 3)
				{
					setCommands(tradingCommands, false);
					nextState = 1;
					updateWeaponSlot();
					// recalculate the average purchase prices
					if (targetUnit != null)
					{
						// Leaving the trade screen averages the purchase prices of slots that
						// gained units and resets slots left empty.
						for (int i = 0; i < hero.slotTypes.length; i++)
						{
							if (hero.slotTypes[i] != -1 && hero.slotCounts[i] > 0)
							{
								if (hero.slotTypes[i] == savedTypes[i])
								{
									if (savedLevels[i] < hero.slotCounts[i])
									{
										// Example: 10 units at 20 before the trade and 15 after
										// buying at 30 give (10 * 20 + 5 * 30) / 15 = 23.
										hero.slotValues[i] = (savedLevels[i] * hero.slotValues[i] + (hero.slotCounts[i] - savedLevels[i]) * targetUnit.prices[hero.slotTypes[i]]) / hero.slotCounts[i];
									}
								}
								else
								{
									// A slot that now holds a different good takes this casino's
									// price.
									hero.slotValues[i] = targetUnit.prices[hero.slotTypes[i]];
								}
							}
							else
							{
								hero.slotTypes[i] = -1;
								hero.slotCounts[i] = 0;
								hero.slotValues[i] = 0;
							}
						}
					}
					sendSaveState();
				}
				else if (curState == 2)
				{
					setCommands(marketCommands, false);
					nextState = 5;
				}
				else if (curState == 7)
				{
					setCommands(buildingCommands, false);
					nextState = 5;
				}
				midlet.display.setCurrent(this);
			}
			else if (text.equals(plunderCommand.getLabel()))
			{
				prepareBooty();
			}
			else if (text.equals(sinkCommand.getLabel()))
			{
				// Sinking in modes 2 and 3 just removes the enemy; in mode 1 it leads to the
				// reward screen.
				if (gameMode != 1)
				{
					setCommands(resultCommands, false);
					clearEnemy();
				}
				else
				{
					nextState = 11;
				}
			}
			else if (text.equals(captureCommand.getLabel()))
			{
				setCommands(resultCommands, false);
				capturePending = true;
				prepareBooty();
			}
			else if (text.equals(tradeCommand.getLabel()))
			{
				tradeRequested = true;
			}
			else if (text.equals(repairCommand.getLabel()))
			{
				// Repairs cost 15, 30 or 45 per percent, depending on typeId % 3. The percent
				// bought is limited by the missing health and by cash. For example, 70% health,
				// cash 500 and type 4 give 30 per percent and min(30, 16) = 16 percent for 480.
				int cP = 100 - hero.healthPercent;
				int costs = (hero.typeId % 3 + 1) * 15;
				int hpP = Math.min(cP, hero.cash / costs);
				if (hpP > 0)
				{
					showPopup(midlet.getString(245), midlet.getString(205) + ": " + hpP * costs + "\n" + midlet.getString(237) + ": " + hero.cash, 0, 6);
					repairCost = hpP * costs;
					repairPercent = hpP;
				}
				else if (hero.healthPercent < 100)
				{
					// When cash does not cover even one percent, an info popup shows instead.
					showPopup("", midlet.getString(267), 1, 3);
				}
			}
			else if (text.equals(endGameCommand.getLabel()))
			{
				showPopup("", midlet.getString(266), 0, 2);
			}
			else if (text.equals(marketCommand.getLabel()))
			{
				setCommands(islandCommands, false);
				nextState = 2;
			}
			else if (text.equals(buildingsCommand.getLabel()))
			{
				setCommands(islandCommands, false);
				nextState = 7;
			}
			else if (text.equals(buildCommand.getLabel()))
			{
				if (selectedColumn != -1)
				{
					// The upgrade is applied first to learn its cost. If cash does not cover it,
					// it is taken back and the cost is shown.
					upgrade = selectedUnit.upgradeItem(pageSlots[selectedGroup][selectedColumn][selectedSlot]);
					if (selectedUnit.cash < upgrade.cost)
					{
						selectedUnit.downgradeItem(pageSlots[selectedGroup][selectedColumn][selectedSlot]);
						showPopup("", midlet.getString(267) + "\n" + midlet.getString(205) + ": " + upgrade.cost + " " + midlet.getString(237), 1, 3);
					}
					else
					{
						showPopup(midlet.getString(247 + upgrade.itemType), midlet.getString(205) + ": " + upgrade.cost + "\n" + midlet.getString(268) + ": " + upgrade.value + "\n" + midlet.getString(237) + ": " + selectedUnit.cash, 0, 4);
					}
				}
			}
			else if (text.equals(demolishCommand.getLabel()))
			{
				if (selectedColumn != -1)
				{
					selectedUnit.downgradeItem(pageSlots[selectedGroup][selectedColumn][selectedSlot]);
				}
			}
			else if (text.equals(lockCommand.getLabel()))
			{
				// Lock and unlock are also swapped inside islandCommands, so the next time the
				// tycoon commands are added the current one appears.
				islandCommands[2] = unlockCommand;
				dropCommand(lockCommand);
				insertCommand(unlockCommand);
				lockedFlag = true;
			}
			else if (text.equals(unlockCommand.getLabel()))
			{
				islandCommands[2] = lockCommand;
				dropCommand(unlockCommand);
				insertCommand(lockCommand);
				lockedFlag = false;
			}
			else
			{
				midlet.display.setCurrent(this);
			}
		}
		else if (command == backCommand && die == choiceList)
		{
			midlet.display.setCurrent(this);
		}
	}

	public int averagePrice(int index)
	{
		// Integer mean of one good's price over all casinos. unitSlots must not be empty, or the
		// division by zero throws.
		int sum = 0;
		for (int i = 0; i < unitSlots.size(); i++)
		{
			sum += ((Casino) unitSlots.elementAt(i)).prices[index];
		}
		return sum / unitSlots.size();
	}
}
