/*
 * Runs the story mode of a game drawn on a 176 by 220 screen: scene setup, per-tick scene logic,
 * world and HUD drawing, challenge results, a 25-row entity table, flying pickup counters, the
 * pause menu and a zooming minimap. enterState picks the chapter, map bounds, actors and trigger
 * slots for a scene, then loadObjects fills the entity table, tagging each row with the mission
 * and stage. Each tick updateFrame runs the current scene's update, which usually moves the
 * player, calls update (entities, flying items, pickups) and checkTriggers; a fired slot opens a
 * dialog in dialogMode 1, and a confirm there starts a challenge. processTurn takes a challenge's
 * reached, bonus and top results, grades the level and may change scene. render then paints the
 * scene in layers; many fields are static, so progress, mission, stage and dialogMode are shared
 * by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Game
{
	public static boolean active = false;
	public static boolean hasSavedState = false;
	public int carHealth;
	public int raceFinished;
	public int carSpeedX;
	public int carSpeedY;
	public int carSpeedSide;
	public int lotteryTimes;
	public int effectIndex;
	/**
	 * Portrait frame for the open dialog. showMessage sets 0, showBlink sets 1 and showSequence
	 * sets its argument. paintDialog draws no portrait while it is -1, and openDialog copies it
	 * into shownFrame so saveState can keep it.
	 */
	public int frame;
	public int countdown = 10;
	/**
	 * Read by the pause menu's star view. Of the five stars, those with an index below
	 * rankPosition use frame 4 and the rest use frame 3, so 0 gives five frame-3 stars and 5 or
	 * more gives five frame-4 stars.
	 */
	public int rankPosition;
	public int penaltyTime;
	public int drsLevel;
	public int carIndex;
	/**
	 * Counts processTurn calls made outside training; reset sets it back to 0. Chapter 0 ties its
	 * intro lines to the values 2 and 4, so the count must not be bumped anywhere else or those
	 * lines shift.
	 */
	public static int turnCount = 0;
	/**
	 * Counts the turns that reported topReached; reset clears it.
	 */
	public static int topCount = 0;

	/** From 0 .. 2 */
	public static int chapter;
	/**
	 * The arrays are static, so every Game instance shares them. Only reset clears them.
	 * cutsceneDone holds one flag per cutscene: index 0 is checked in updateScene4 and index 2 in
	 * updateCave.
	 */
	public static boolean[] cutsceneDone = new boolean[3];
	// indexed by chapter, 0 to 2: chapter 0 unlocks stage 1, and chapter 1 unlocks stage 2
	public static boolean[] unlocked = new boolean[] { true, false, false };
	/**
	 * Chapter 0 medal per level, indexed 0 to 5 by the level that was current when processTurn saw
	 * a top result. Reaching six set flags takes the chapter's completion path.
	 */
	public static boolean[] achievedFlags = new boolean[6];
	/**
	 * Chapter 1 counterpart of achievedFlags, also six levels wide and also finished at six set
	 * flags.
	 */
	public static boolean[] collectedB = new boolean[6];
	/**
	 * Chapter 2 counterpart with five entries. A top result on levelSix sets nothing here, and
	 * five set flags complete the chapter.
	 */
	public static boolean[] collectedC = new boolean[5];
	public static final int[] drawOrder = new int[] { 5, 3, 0, 1, 6, 2 };
	public static final int[] menuKeyCodes = new int[] { '/', '3', '0', '2', '5', '1' };
	private int carTopY;
	private int carBottomY;
	private int carLeftX;
	private int carRightX;
	/**
	 * Tile image for the pause menu border; drawFrame repeats it down and across four 4-pixel edge
	 * strips.
	 */
	public static Image backgroundImage;
	/**
	 * Phone icon in the bottom-left corner. drawPhoneIcon switches it between frames 0 and 1 while
	 * either entry list holds unread rows.
	 */
	public static Sprite phoneSprite;
	/**
	 * Pause menu list icon: frame 0 marks an unread entry and frame 2 a read one. Frame 1 flags
	 * the main-menu rows whose list still holds unread entries.
	 */
	public static Sprite iconSprite;
	public static Sprite partSprite;
	/**
	 * Handle returned by Assets.addAnimation for the vehicle's trail in scenes 4 and 12. update
	 * moves that animation after the vehicle on each tick, so it must be taken after the clear at
	 * the top of enterState.
	 */
	private int vehicleTrail;
	/**
	 * World x of the moving vehicle in scene 4 stage 1 and in scene 12. It starts at 0 when the
	 * Game is built, and update wraps it to -176 once it passes the map's right edge.
	 */
	private int vehicleX = 0;
	private int vehicleY = 0;
	private boolean timerActive = false;
	private int timerFrames;
	private int targetY;
	public static int transitionTimer;
	// Per slot: x, y, radius, channel, three data values, sequence id and frame, return x and y, dwell ticks, cooldown ticks.
	public int[][] slots = new int[10][13];
	/**
	 * Return point of the last slot that fired in checkTriggers or was chosen by selectLevel,
	 * copied from slot columns 9 and 10.
	 */
	public int returnX;
	public int returnY;
	/**
	 * Unlock counters, all cleared by reset. Index 1 at 1 or more removes the four obstacles and
	 * actor 11 from scene 4, blocks the channel 8 slot there, and opens scene 4's west exit to
	 * scene 5.
	 */
	public static int[] unlockCounts = new int[7];
	// the current scene; no case handles -1, so until the first enterState call updateFrame only
	// does the shared checks and scene setup does nothing
	public static int mission = -1;
	/**
	 * Sub-step within the current scene. Its meaning is per scene; scene 4 uses 0 for the drive-in
	 * and 1 for free play. addObject packs it into the low 8 bits of each entity's tag, so it must
	 * stay below 256.
	 */
	public static int stage;
	/**
	 * Camera acceleration in scene 6. It grows by 1 per tick up to 16 and is added to both
	 * Player.cameraX and distance.
	 */
	private int accel;
	/**
	 * Vertical scroll speed for the scene 1 opening, in pixels per tick. It is negative, so
	 * Player.cameraY decreases toward scrollEndY.
	 */
	private int scrollSpeed;
	private int distanceTravelled;
	/**
	 * World y that goes with distance: the car's ground line in scenes 1 and 6, and the tile
	 * layer's y during scene 4's drive-in.
	 */
	private int spawnY;
	private int nitroLeft;
	private int crashFrames;
	private int carX;
	private int menuY;
	private int menuDrop;
	private int carSpeed;
	private int carAngle;
	/**
	 * Set by selectLevel: the matched slot's channel on success, or 1 when no slot matches.
	 */
	public static int levelNumber;
	public static int lastTick;
	public static int mapWidthTiles;
	public static int bestLap;
	/**
	 * Position within a confirm-driven dialogue run in scenes 1 and 2. Each confirm shows the text
	 * for the current value and moves it on, so a stage must set it to 1 before its run starts.
	 */
	private int dialogStep;
	/**
	 * Timestamp in milliseconds taken when an opening step begins. Scene 1's stage 3 and its
	 * drawing compare the elapsed time with half of duration.
	 */
	private long lastTime;
	/**
	 * Length in milliseconds, set to 5000 by scenes 1 and 2. Only half of it is read here, as a
	 * 2500 ms wait.
	 */
	private int duration;
	/**
	 * Tick counter with two uses. Scene 1 counts it up after its scroll ends and moves on past 25;
	 * scene 4's drive-in counts it down from 20 while holding past 640.
	 */
	private int delayTimer;
	/**
	 * Ticks left before the gate prompt can reopen in scenes 4 and 12. Closing that prompt
	 * (dialogMode 3) sets it to 50.
	 */
	private int cooldown;
	public static int progress;
	public int carY;
	private int backupX;
	private int backupY;
	/**
	 * Text id and portrait frame captured by saveState and reopened by restoreState. Only one copy
	 * is kept, so a second saveState replaces the first.
	 */
	private int backupIndex;
	private int backupFrame;
	public int prevState;
	public static boolean hasSave = false;
	private int comboTimer;
	private int comboItem;
	private int comboCount;
	private int totalPlayTime;
	public static boolean hasPlayer;
	/**
	 * Frames left on the chapter finish banner. triggerFlash sets it to 80 and render counts it
	 * down by one per frame.
	 */
	private int bannerTimer;
	private final int[] keyLayout = new int[] { 119, 120, 121, 122, 229 };
	private int fadeLevel;
	/**
	 * Top y of the pause menu lists; paintMenu sets it to 32 on every call before using it.
	 */
	private int listTop;
	private boolean fadeOut;
	// each entry: {label id, text id, done flag, help page}
	public static int[][] entriesA = new int[40][4];
	/**
	 * Number of used rows at the start of entriesA. Readers stop at this count, and addEntryAFull
	 * stops adding at 40.
	 */
	public static int countA;
	// addEntryB always stores the done flag as 1 and never writes the help page column
	public static int[][] entriesB = new int[40][4];
	/**
	 * Number of used rows in entriesB, capped at its 40 rows by addEntryB.
	 */
	public static int countB;
	/**
	 * Text id of the entriesB row last opened from the pause menu.
	 */
	private int chosenId;
	/**
	 * Loop counter shared by paintMenu's row loops.
	 */
	private int rowIndex;
	private int fuelRefill;
	private int oilLevel;
	private int drawIndex;
	private int brakeHeat;
	private int clutchPos;
	private int detailIndex;
	public int[] splitTimes;
	public int[] bestSplits;
	public int offsetY;
	public int pressureRate;
	public int engineRpm;
	public int depth;
	public int lapCount;
	/**
	 * Extra x added only to the scroll target during scene 4's drive-in. It starts at 72 and drops
	 * by 4 on each tick that distance advances.
	 */
	public int scrollOffsetX;
	public int fuelLevel;
	/**
	 * Camera y at which the scene 1 scroll stops; scene 2 also sets it.
	 */
	public int scrollEndY;
	/**
	 * Each row is one object: [0] type, [1] mission << 8 | stage, [2] and [3] position, [4] height,
	 * [5] x with 5 fractional bits for types 10 and 11, [8] state or frame, [9] height in its low
	 * 16 bits; -1 in [0] marks a free row.
	 */
	private int[][] entities = new int[25][11];
	/**
	 * Set by triggerFlash to start the finish banner; render clears it once bannerTimer drops
	 * below 0.
	 */
	private boolean finishReached = false;
	private boolean loseControl = false;
	private boolean isDouble = false;
	/**
	 * Sprites of the shared type-19 event, one row each: [0] state with -1 free, [1] and [2]
	 * position with 5 fractional bits, [3] lift above the ground, [4] the x the row must pass
	 * before it may leave, [5] a copy of the anchor y, [6] and [7] velocity in 1/32 px per tick,
	 * [8] sprite frame, [9] ticks left in a slowing phase.
	 */
	private int[][] effectTable = new int[5][10];
	/**
	 * Player position captured when an event starts; its rows are placed and steered relative to
	 * it.
	 */
	private int anchorX = 0;
	private int anchorY = 0;
	/**
	 * Scratch value for the type 0 animation frame, recomputed for each entity.
	 */
	private int animFrame = 0;
	/**
	 * Start time, in milliseconds, from which the next event's delay is measured.
	 */
	private long eventScheduleTime = 0L;
	/**
	 * Number of effectTable rows the scheduled event fills, capped at 5.
	 */
	private int eventRowCount = 0;
	/**
	 * Event pattern: 0 crosses horizontally, 1 comes down from above and 2 comes up from below.
	 */
	private int eventPattern = 0;
	private int baseX = 0;
	private int baseY = 0;
	private int mapCursor = 0;
	private int mapSelection = 0;
	public int musicIndex = 0;
	/**
	 * Ten flying items: [0] tick counter (-255 free, negative while waiting to start), [1] and [2]
	 * start point in screen pixels, [3] and [4] per-tick step with 5 fractional bits, [5] duration
	 * in ticks, [6] sideways wobble offset and [7] wobble speed.
	 */
	private short[][] flyingItems = new short[10][8];
	public int flashTimer = 0;
	/**
	 * Palette rows of tileColors per chapter. finishSceneSetup copies the current chapter's list
	 * into paletteIndex and pads the rest with -1.
	 */
	public final int[][] chapterPalettes = new int[][] {
		{ 0,  1,  2,  3,  4,  5},
		{ 6,  7,  8,  9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
		{19, 20, 21, 22, 23, 24, 25},
	};
	/**
	 * Maps the 4-bit palette field of a layer-0 tile to a row of tileColors; -1 makes drawMinimap
	 * skip tiles of that palette.
	 */
	public int[] paletteIndex = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Minimap colours: one row per palette and 16 entries indexed by the tile's low 4 bits. A -1
	 * entry ends the current colour run without drawing that tile. Rows 16 to 18 are empty, so a
	 * lookup there throws inside drawMinimap's try and the tile is covered by whatever run is
	 * open.
	 */
	private final int[][] tileColors = new int[][] {
		{16310943, 6708831, 5075482, 5075482, 16310943, 6708831, 9145741, 9145741, 16310943, 6708831, 9145741, 9145741, 16310943, 6708831, 5075482, 5075482},
		{10378834, 10378834, 4407875, 4407875, 10378834, 10378834, 4407875, 4407875, 6829104, 6829104, 8549982, 4407875, 1315864, 1315864, 8549982, 4407875},
		{8549982, 8549982, 8549982, 8549982, 8549982, 8549982, 8549982, 8549982, 5075482, 8549982, 8549982, 5075482, 5075482, 5075482, 5075482, 5075482},
		{26112, 26112, -1, -1, 26112, 26112, -1, -1, -1, -1, -1, -1, 16310943, 16310943, -1, -1},
		{5075482, 8027774, 8027774, 5075482, 8027774, 8027774, 8027774, 8027774, 5075482, 8027774, 8027774, 5075482, 9341573, 9341573, 9341573, 9341573},
		{8549982, 8549982, -1, 8549982, 8549982, 4407875, -1, 8549982, 8549982, 4407875, 8549982, 8549982, 8549982, 8549982, 5075482, 8549982},
		{5921884, 5921884, 5921884, 5921884, 2698798, 2698798, 5921884, 5921884, 3944995, 3944995, -1, -1, 5921884, 5921884, 5921884, 5921884},
		{7233089, 7233089, 3090788, 3090788, 7233089, 7233089, 3090788, 3090788, 7233089, 7233089, 3090788, 5921884, 8258067, 8258067, 8258067, 8258067},
		{5984551, 5984551, -1, -1, 5984551, 5984551, 5983545, -1, 5984551, 5984551, -1, -1, -1, -1, -1, -1},
		{4094336, 4094336, 4094336, 4094336, 5983545, 5983545, 1653049, 4094336, 5983545, 5983545, 1653049, 5983545, 5983545, 5983545, 1653049, 1653049},
		{-1, -1, -1, -1, 7233089, 7233089, 6232612, -1, 7233089, 7233089, 6232612, 4094336, 7233089, 7233089, 8223350, 8223350},
		{4094336, 4094336, 4094336, -1, 4094336, 4094336, -1, -1, 4094336, 5983545, -1, 4094336, 1653049, 1653049, 4094336, -1},
		{5527114, 1653049, 4094336, 1653049, 5527114, 5527114, 5527114, -1, 5527114, 5527114, 5527114, 1653049, 1653049, 1653049, 1653049, 1653049},
		{4094336, 4094336, 13529713, 13529713, 2771512, 2771512, 13529713, 13553358, 2771512, 2771512, 13529713, 13553358, 2771512, 2771512, 13529713, 13553358},
		{6915362, 6915362, 6915362, 6915362, 2771512, 2771512, 2771512, 2771512, 2771512, 2771512, 2771512, 2771512, 6915362, 6915362, 6915362, 6915362},
		{3090788, 3090788, 3090788, 3090788, 8258067, 8258067, 8258067, 8258067, 3496592, 13445177, 8223350, 8223350, 4277071, 4277071, 4094336, 4094336},
		new int[0], new int[0], new int[0],
		{6974066, 6974066, 6974066, 6974066, 9867150, 4605522, 4605522, 4605522, 4342338, 5921351, 6974066, 6974066, 4342338, 3289626, 4273449, 4273449},
		{8013362, 3496529, 4075562, 4075562, 8013362, 3496529, 4075562, 4075562, 4342338, 3496529, 3496529, 3496529, 4342338, 3496529, 3496529, 3496529},
		{8013362, 3496529, 3814970, 9011068, 8013362, 3496529, 4075562, 9011068, 9011068, 5523012, 4075562, 9011068, 9011068, 5523012, 4075562, 9011068},
		{9011068, 9011068, 9011068, 3289649, 9011068, 986895, 986895, 3289649, 5523012, 986895, 986895, 3289649, 9011068, 4342334, 4342334, 3289649},
		{5658198, 5658198, 5658198, 5658198, 4605506, 4605506, 4605506, 4605506, 4605506, 4605506, 4605506, 4605506, 5658198, 5658198, 5658198, 5658198},
		{5921351, 4544037, 4544037, 3814970, 10254422, 4544037, 4544037, 3814970, 5921351, 12237241, 12237241, 5921351, 5921351, 3552826, 3552826, 5921351},
		{4544037, 4544037, 9070438, 13479524, 4544037, 4544037, 13479524, 13479524, 3289626, 3289626, 9070438, 9867150, 6974066, 6974066, 4273449, 13479524}
	};
	private int mapLeft;
	private int scorePos;
	private int gridSize = 8;
	private int gridLimit = 128;
	private int cellSize = 8;
	private int cellOffset = 0;
	private boolean gridVisible = true;
	/**
	 * Minimap markers, one per slot added: [0] the slot's channel as the type (-1 free) and [1] to
	 * [4] the slot's square as left, top, right and bottom in world pixels.
	 */
	private final int[][] markers = new int[8][5];
	/**
	 * Lift of the minimap player icon in pixels; drawMinimap bounces it between 0 and 10.
	 */
	private int bounceHeight = 10;
	private int effectTimer = 0;
	private int lastSelection = -1;
	private int lastKey = -1;
	public boolean active2 = false;
	/**
	 * While set, processTurn returns at once, so a training run records no grade, medal or turn
	 * and does not move the player back.
	 */
	public static boolean trainingMode = false;

	public Game()
	{
		// A failed load skips the rest of this block, and the images not yet loaded keep whatever
		// value they had.
		try
		{
			Assets.carSprite = new Sprite(Image.createImage("/fs3_mustang_main.png"), 141, 56);
			// Reference pixel at the bottom centre, so drawCar's setRefPixelPosition puts the
			// sprite's bottom centre on the given point.
			Assets.carSprite.defineReferencePixel(Assets.carSprite.getWidth() >> 1, Assets.carSprite.getHeight());
			backgroundImage = Image.createImage("/vmob_bg.png");
			phoneSprite = new Sprite(Image.createImage("/vmob.png"), 22, 28);
			iconSprite = new Sprite(Image.createImage("/vmob_icons.png"), 22, 18);
			partSprite = new Sprite(Image.createImage("/carparts.png"), 16, 16);
		}
		catch (Exception ex){}
		// Free every flying-item slot before the first frame can draw them.
		resetFlyingItems();
	}

	/**
	 * This clears only the static progress state and rebinds the six menu keys. Instance fields,
	 * chapter, unlocked and the saved-state flags are left as they are.
	 */
	public final void reset()
	{
		mission = -1;
		stage = 0;
		// dialogMode 0 lets checkTriggers fire again once a scene runs.
		dialogMode = 0;
		turnCount = 0;
		topCount = 0;
		collected = 0;
		for (int i = 0; i < unlockCounts.length; i++)
		{
			unlockCounts[i] = 0;
		}
		for (int i = 0; i < achievedFlags.length; i++)
		{
			achievedFlags[i] = false;
		}
		for (int i = 0; i < collectedB.length; i++)
		{
			collectedB[i] = false;
		}
		for (int i = 0; i < collectedC.length; i++)
		{
			collectedC[i] = false;
		}
		for (int i = 0; i < cutsceneDone.length; i++)
		{
			cutsceneDone[i] = false;
		}
		// Rows are zeroed rather than removed; countA set to 0 is what empties the list, since
		// every reader stops at countA.
		for (int i = 0; i < entriesA.length; i++)
		{
			for (int j = 0; j < entriesA[i].length; j++)
			{
				entriesA[i][j] = 0;
			}
		}
		countA = 0;
		for (int i = 0; i < entriesB.length; i++)
		{
			for (int j = 0; j < entriesB[i].length; j++)
			{
				entriesB[i][j] = 0;
			}
		}
		countB = 0;
		// The B list is then reseeded with six fixed entries, each stored as read, so hasPendingB
		// reports false right after a reset.
		addEntryB(51, 223);
		addEntryB(53, 222);
		addEntryB(48, 138);
		addEntryB(50, 225);
		addEntryB(49, 224);
		addEntryB(47, 137);
	}

	/**
	 * updateEntities runs on every call before the chapter logic. A chapter or mission not listed here
	 * does nothing further.
	 */
	public final void update()
	{
		updateEntities();
		switch (chapter)
		{
			case 0:
				if (mission == 4)
				{
					Assets.levelScript.updateFirstChapter();
					if (stage == 1)
					{
						// the vehicle waits while the player is just ahead of it in its lane
						if (vehicleX < Player.x && Math.abs(Player.y - vehicleY) < 32 && Math.abs(Player.x - vehicleX) < 176)
						{
							vehicleX += 0;
						}
						else
						{
							// Otherwise the vehicle advances 16 px per update.
							vehicleX += 16;
						}
						// y is pinned to 680 on every tick, so the vehicle drives along a single
						// lane.
						vehicleY = 680;
						// The vehicle wraps once it is 176 px past the right end of the map and
						// reappears 176 px before the left end. Here a tile is 32 px wide, so with
						// mapEndX 40 it wraps when x passes 1456.
						if (vehicleX > mapEndX * 32 + 176)
						{
							vehicleX = -176;
						}
						// Flag 3 rides on the moving vehicle: it is collected when the player's
						// centre is within 31 px vertically and 63 px horizontally of it and the
						// player is not busy. spawnBurst takes screen coordinates, found by
						// subtracting the camera minus the screen centre (88, 110).
						if (!Assets.appFlags.isCollected(3) && !Player.busy && Math.abs(vehicleY - Player.centerY) < 32 && Math.abs(vehicleX - Player.centerX) < 64)
						{
							Assets.appFlags.collect(3);
							spawnBurst(vehicleX - (Player.cameraX - 88), vehicleY - 32 - (Player.cameraY - 110), 1, 16);
						}
						// During a cutscene the vehicle trail is still moved every update, with
						// fixed arguments instead of the vehicle's position. Chapter 2 always
						// passes the position.
						if (Cutscene.active)
						{
							Assets.moveAnimation(vehicleTrail, 0, 0, 2);
						}
						else
						{
							Assets.moveAnimation(vehicleTrail, vehicleX + 16, vehicleY - 28, 40);
						}
						// Fixed pickups test a square of half-size 32 around their point; once
						// collected, paintWorld stops marking them.
						if (!Assets.appFlags.isCollected(2) && !Player.busy && Math.abs(844 - Player.centerY) < 32 && Math.abs(780 - Player.centerX) < 32)
						{
							Assets.appFlags.collect(2);
							spawnBurst(780 - (Player.cameraX - 88), 800 - (Player.cameraY - 110), 1, 16);
						}
						if (!Assets.appFlags.isCollected(4) && !Player.busy && Math.abs(895 - Player.centerY) < 32 && Math.abs(575 - Player.centerX) < 32)
						{
							Assets.appFlags.collect(4);
							spawnBurst(575 - (Player.cameraX - 88), 895 - (Player.cameraY - 110), 1, 16);
							return;
						}
					}
				}
				break;
			case 1:
				if (mission == 10)
				{
					Assets.levelScript.updateSecondChapter();
					// This pickup uses half-size 16, so the player's centre must be within 15 px
					// on both axes.
					if (!Assets.appFlags.isCollected(9) && !Player.busy && Math.abs(1196 - Player.centerY) < 16 && Math.abs(464 - Player.centerX) < 16)
					{
						Assets.appFlags.collect(9);
						spawnBurst(464 - (Player.cameraX - 88), 1196 - (Player.cameraY - 110), 1, 16);
						return;
					}
					break;
				}
				// Scene 8's pickup, flag 8, checked only when mission is not 10.
				if (mission == 8 && !Assets.appFlags.isCollected(8) && !Player.busy && Math.abs(280 - Player.centerY) < 32 && Math.abs(654 - Player.centerX) < 32)
				{
					Assets.appFlags.collect(8);
					spawnBurst(654 - (Player.cameraX - 88), 280 - (Player.cameraY - 110), 1, 16);
					return;
				}
				break;
			case 2:
				// Scene 12 repeats scene 4's vehicle logic on lane y 630, with flags 13, 11 and
				// 10.
				if (mission == 12)
				{
					// the vehicle waits while the player is just ahead of it in its lane
					if (vehicleX < Player.x && Math.abs(Player.y - vehicleY) < 32 && Math.abs(Player.x - vehicleX) < 176)
					{
						vehicleX += 0;
					}
					else
					{
						vehicleX += 16;
					}
					vehicleY = 630;
					if (vehicleX > mapEndX * 32 + 176)
					{
						vehicleX = -176;
					}
					if (!Assets.appFlags.isCollected(13) && !Player.busy && Math.abs(vehicleY - Player.centerY) < 32 && Math.abs(vehicleX - Player.centerX) < 64)
					{
						Assets.appFlags.collect(13);
						spawnBurst(vehicleX - (Player.cameraX - 88), vehicleY - 32 - (Player.cameraY - 110), 1, 16);
					}
					Assets.moveAnimation(vehicleTrail, vehicleX + 16, vehicleY - 28, 40);
					if (!Assets.appFlags.isCollected(11) && !Player.busy && Math.abs(507 - Player.centerY) < 32 && Math.abs(239 - Player.centerX) < 32)
					{
						Assets.appFlags.collect(11);
						spawnBurst(239 - (Player.cameraX - 88), 507 - (Player.cameraY - 110), 1, 16);
					}
					if (!Assets.appFlags.isCollected(10) && !Player.busy && Math.abs(335 - Player.centerY) < 32 && Math.abs(1136 - Player.centerX) < 32)
					{
						Assets.appFlags.collect(10);
						spawnBurst(1136 - (Player.cameraX - 88), 335 - (Player.cameraY - 110), 1, 16);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the scene's world props into the Scene: the level script's underlay and the sprite
	 * pass of drawObjects, each inside its own try so a failure there does not stop the props
	 * below, then per-chapter vehicles, gates, obstacles and pickup sparkles. render calls it for
	 * the scenes that show a world, mostly before painting the player.
	 */
	public final void paintWorld(Scene scene, Graphics graphics)
	{
		try
		{
			Assets.levelScript.drawUnderlay(scene);
		}
		catch (Exception ex){}
		try
		{
			drawObjects(scene, graphics, false);
		}
		catch (Exception ex){}
		switch (chapter)
		{
			case 0:
				if (mission == 4)
				{
					Assets.levelScript.drawFirstChapter(scene);
				}
				if (stage == 1)
				{
					if (!Cutscene.active)
					{
						// The vehicle is anchored at its bottom centre and hidden during
						// cutscenes; its pickup sparkle sits 32 px above it until flag 3 is
						// collected.
						scene.drawLifted(Assets.chapterOneVehicle, 0, 0, vehicleX, vehicleY, scene.sprites[Assets.chapterOneVehicle].getWidth() >> 1,
								scene.sprites[Assets.chapterOneVehicle].getHeight(), 0);
						if (!Assets.appFlags.isCollected(3))
						{
							markPickup(vehicleX, vehicleY - 32, 64, 32, 1);
						}
					}
					if (!Assets.appFlags.isCollected(2))
					{
						markPickup(767, 800, 32, 32, 2);
					}
					if (!Assets.appFlags.isCollected(4))
					{
						markPickup(575, 893, 32, 32, 2);
					}
					// Once cutsceneDone[0] is set the gate is drawn 54 px higher, at y 650 instead
					// of 704.
					if (cutsceneDone[0])
					{
						scene.drawAnchored(Assets.gateSprite, 0, 0, 1216, 650);
					}
					else
					{
						scene.drawAnchored(Assets.gateSprite, 0, 0, 1216, 704);
					}
					// Four obstacles at fixed points, shown until unlockCounts[1] reaches 1, which
					// is also when the west exit opens.
					if (unlockCounts[1] < 1)
					{
						scene.drawSprite(Assets.obstacleSprite, 0, 0, 20, 351, scene.sprites[Assets.obstacleSprite].getWidth() >> 1,
								scene.sprites[Assets.obstacleSprite].getHeight() >> 1);
						scene.drawSprite(Assets.obstacleSprite, 0, 0, 68, 320, scene.sprites[Assets.obstacleSprite].getWidth() >> 1,
								scene.sprites[Assets.obstacleSprite].getHeight() >> 1);
						scene.drawSprite(Assets.obstacleSprite, 0, 0, 72, 380, scene.sprites[Assets.obstacleSprite].getWidth() >> 1,
								scene.sprites[Assets.obstacleSprite].getHeight() >> 1);
						scene.drawSprite(Assets.obstacleSprite, 0, 0, 88, 351, scene.sprites[Assets.obstacleSprite].getWidth() >> 1,
								scene.sprites[Assets.obstacleSprite].getHeight() >> 1);
						return;
					}
				}
				break;
			case 1:
				if (mission == 10)
				{
					Assets.levelScript.drawSecondChapter(scene);
					// render paints animations only for chapters 0 and 2, so this call is how
					// scene 10 gets its animations drawn.
					Assets.paintAnimations(graphics, scene);
					if (!Assets.appFlags.isCollected(9))
					{
						markPickup(464, 1196, 16, 16, 2);
						return;
					}
					break;
				}
				if (mission == 8 && !Assets.appFlags.isCollected(8))
				{
					markPickup(654, 280, 16, 16, 2);
					return;
				}
				break;
			case 2:
				if (mission == 12)
				{
					if (!Cutscene.active)
					{
						scene.drawAnchored(Assets.gateSprite, 0, 0, 704, 432);
					}
					scene.drawLifted(Assets.chapterThreeVehicle, 0, 0, vehicleX, vehicleY, scene.sprites[Assets.chapterThreeVehicle].getWidth() >> 1,
							scene.sprites[Assets.chapterThreeVehicle].getHeight(), 0);
					if (!Assets.appFlags.isCollected(13))
					{
						markPickup(vehicleX, vehicleY - 32, 64, 32, 1);
					}
					if (!Assets.appFlags.isCollected(11))
					{
						markPickup(239, 507, 12, 24, 2);
					}
					if (!Assets.appFlags.isCollected(10))
					{
						markPickup(1136, 335, 12, 24, 2);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Square test on Player.x and Player.y, not the player's centre. Both offsets must be strictly
	 * under range, so isNear(1216, 704, 64) covers x 1153 to 1279 and y 641 to 767.
	 */
	private boolean isNear(int x, int y, int range)
	{
		if (Math.abs(Player.x - x) < range && Math.abs(Player.y - y) < range)
		{
			return true;
		}
		return false;
	}

	/**
	 * Starts the finish banner. render shows it only for chapters 1 and 2, counting bannerTimer
	 * down from 80 until it drops below 0.
	 */
	private void triggerFlash()
	{
		finishReached = true;
		bannerTimer = 80;
	}

  private int flagsBefore;
  private int flagsAfter;
  private int flagIndex;
  /**
   * Loop index shared by the slot methods, so none of them may be called from inside another's
   * loop.
   */
  private int slotIndex;
  private int freeSlot;
  /**
   * Channel of the slot that fired last. -1 marks a message-only slot, which a confirm just closes
   * instead of starting a challenge.
   */
  public static int currentType = 0;
  public static int checkpointIndex;
  /**
   * Dialog state shared by the scene updates. 0 is free play, and checkTriggers fires only then; 1
   * is a slot dialog, 3 the gate prompt, 4 a result that may change scene, 5 a plain message.
   * selectLevel sets 999999, which matches no case.
   */
  public static int dialogMode = 0;


  /**
   * Text id and portrait frame of the dialog opened last, kept for saveState.
   */
  private int shownTextId;
  private int shownFrame;

  /**
   * Takes one challenge result: it puts the player back at the return point, counts the turn,
   * grades the current level for the chapter, and on a top result marks the level's medal. It then
   * chooses the follow-up: an intro line, the chapter completion path once every medal is held, or
   * the chapter's failure message. Assets.currentLevel picks the level index 0 to 5 by reference.
   */
  public final void processTurn(boolean reached, boolean bonusReached, boolean topReached) {
    if (trainingMode) return;
    // returnX and returnY hold the return point of the slot that fired last.
    resetPlayer(returnX, returnY);
    turnCount++;
    if (topReached) topCount++;
    // Stays -1 unless a medal below names the row of the level just won.
    AppFlags.selectedRow = -1;

    // Record the result for the active level.
    int levelIndex = -1;
    // Levels are matched by reference against the six level objects; any other currentLevel leaves
    // levelIndex at -1 and skips grading.
    if (Assets.currentLevel == Assets.levelOne) levelIndex = 0;
    else if (Assets.currentLevel == Assets.levelTwo) levelIndex = 1;
    else if (Assets.currentLevel == Assets.levelThree) levelIndex = 2;
    else if (Assets.currentLevel == Assets.levelFour) levelIndex = 3;
    else if (Assets.currentLevel == Assets.levelFive) levelIndex = 4;
    else if (Assets.currentLevel == Assets.levelSix) levelIndex = 5;
    if (levelIndex > -1) {
      // Result codes are 2 for topReached, 1 for bonusReached, 0 for reached and 3 for none. The top
      // result takes precedence over the bonus, and the bonus over a plain reached. A level outside the six skips this.
      if (topReached) Assets.appFlags.setGrade(chapter, levelIndex, 2);
      else if (bonusReached) Assets.appFlags.setGrade(chapter, levelIndex, 1);
      else if (reached) Assets.appFlags.setGrade(chapter, levelIndex, 0);
      else Assets.appFlags.setGrade(chapter, levelIndex, 3);
    }

    // Only chapter 0 has turn-count lines; turns 1, 3 and later than 4 add nothing.
    switch (chapter) {
      case 0:
        // Tick-gated intro lines.
        if (turnCount == 1) {
        } else if (turnCount == 2) {
          // Only the 2nd and 4th turns show an intro line. turnCount counts every processTurn call
          // that passes the training check.
          addEntryAFull(130, 139, -1, true);
          // The entry goes into list A already read (done true), and showSequence opens the same
          // text with portrait frame 5.
          showSequence(139, 5);
          dialogMode = 5;
        } else if (turnCount == 4) {
          addEntryAFull(130, 140, -1, true);
          showSequence(140, 5);
          dialogMode = 5;
        }
        break;
    }

    // --- Medal per level (skipped once all medals are won) ---
    if (topReached && !AppFlags.allMedalsWon) {
      // Count the flags before and after marking the current level.
      flagsBefore = 0;
      // flagsBefore, flagsAfter and flagIndex serve as the count before, the count after and the
      // loop index.
      switch (chapter) {
        case 0:
          // Counting before and after marking lets a repeat top result on a level that already has
          // its flag show nothing.
          for (flagIndex = 0; flagIndex < achievedFlags.length; flagIndex++) if (achievedFlags[flagIndex]) flagsBefore++;
          if (Assets.currentLevel == Assets.levelOne) {
            achievedFlags[0] = true;
            AppFlags.selectedRow = 0;
          } else if (Assets.currentLevel == Assets.levelTwo) {
            achievedFlags[1] = true;
            AppFlags.selectedRow = 1;
          } else if (Assets.currentLevel == Assets.levelThree) {
            achievedFlags[2] = true;
            AppFlags.selectedRow = 2;
          } else if (Assets.currentLevel == Assets.levelFour) {
            achievedFlags[3] = true;
            AppFlags.selectedRow = 3;
          } else if (Assets.currentLevel == Assets.levelFive) {
            achievedFlags[4] = true;
            AppFlags.selectedRow = 4;
          } else if (Assets.currentLevel == Assets.levelSix) {
            achievedFlags[5] = true;
            AppFlags.selectedRow = 5;
          }
          for (flagsAfter = 0, flagIndex = 0; flagIndex < achievedFlags.length; flagIndex++) if (achievedFlags[flagIndex]) flagsAfter++;
          // For example, with levels one to five already marked, a top result on level six raises
          // the count from 5 to 6 and takes case 6. Repeating level six keeps both counts at 6, so
          // no board appears.
          if (flagsBefore < flagsAfter) {
            // A new flag was set; all of them set unlocks the bonus.
            switch (flagsAfter) {
              // Counts 1 to 5 only show the chapter's board.
              case 1: Assets.appFlags.showBoard(215); break;
              case 2: Assets.appFlags.showBoard(215); break;
              case 3: Assets.appFlags.showBoard(215); break;
              case 4: Assets.appFlags.showBoard(215); break;
              case 5: Assets.appFlags.showBoard(215); break;
              // Clearing hasTopTarget here means that, in this same turn, the hasTarget path
              // below takes its else branch and does not finish the chapter.
              case 6: addEntryAFull(130, 141, -1, true); showSequence(141, 5); dialogMode = 5; Assets.appFlags.showBoard(215); AppFlags.allMedalsWon = true; AppFlags.hasTopTarget = false; break;
            }
          }
          break;
        case 1:
          for (flagIndex = 0; flagIndex < collectedB.length; flagIndex++) if (collectedB[flagIndex]) flagsBefore++;
          if (Assets.currentLevel == Assets.levelOne) {
            collectedB[0] = true;
            AppFlags.selectedRow = 0;
          } else if (Assets.currentLevel == Assets.levelTwo) {
            collectedB[1] = true;
            AppFlags.selectedRow = 1;
          } else if (Assets.currentLevel == Assets.levelThree) {
            collectedB[2] = true;
            AppFlags.selectedRow = 2;
          } else if (Assets.currentLevel == Assets.levelFour) {
            collectedB[3] = true;
            AppFlags.selectedRow = 3;
          } else if (Assets.currentLevel == Assets.levelFive) {
            collectedB[4] = true;
            AppFlags.selectedRow = 4;
          } else if (Assets.currentLevel == Assets.levelSix) {
            collectedB[5] = true;
            AppFlags.selectedRow = 5;
          }
          for (flagsAfter = 0, flagIndex = 0; flagIndex < collectedB.length; flagIndex++) if (collectedB[flagIndex]) flagsAfter++;
          if (flagsBefore < flagsAfter) {
            switch (flagsAfter) {
              case 1: Assets.appFlags.showBoard(216); break;
              case 2: Assets.appFlags.showBoard(216); break;
              case 3: Assets.appFlags.showBoard(216); break;
              case 4: Assets.appFlags.showBoard(216); break;
              case 5: Assets.appFlags.showBoard(216); break;
              case 6: addEntryAFull(131, 142, -1, true); showSequence(142, 7); dialogMode = 5; Assets.appFlags.showBoard(216); AppFlags.allMedalsWon = true; AppFlags.hasTopTarget = false; break;
            }
          }
          break;
        case 2:
          // Chapter 2 has no levelSix branch, so a top result there leaves the count unchanged and
          // shows no board.
          for (flagIndex = 0; flagIndex < collectedC.length; flagIndex++) if (collectedC[flagIndex]) flagsBefore++;
          if (Assets.currentLevel == Assets.levelOne) {
            collectedC[0] = true;
            AppFlags.selectedRow = 0;
          } else if (Assets.currentLevel == Assets.levelTwo) {
            collectedC[1] = true;
            AppFlags.selectedRow = 1;
          } else if (Assets.currentLevel == Assets.levelThree) {
            collectedC[2] = true;
            AppFlags.selectedRow = 2;
          } else if (Assets.currentLevel == Assets.levelFour) {
            collectedC[3] = true;
            AppFlags.selectedRow = 3;
          } else if (Assets.currentLevel == Assets.levelFive) {
            collectedC[4] = true;
            AppFlags.selectedRow = 4;
          }
          for (flagsAfter = 0, flagIndex = 0; flagIndex < collectedC.length; flagIndex++) if (collectedC[flagIndex]) flagsAfter++;
          if (flagsBefore < flagsAfter) {
            switch (flagsAfter) {
              case 1: Assets.appFlags.showBoard(217); break;
              case 2: Assets.appFlags.showBoard(217); break;
              case 3: Assets.appFlags.showBoard(217); break;
              case 4: Assets.appFlags.showBoard(217); break;
              case 5: addEntryAFull(132, 244, -1, true); showSequence(244, 6); dialogMode = 5; Assets.appFlags.showBoard(217); AppFlags.allMedalsWon = true; AppFlags.hasTopTarget = false; break;
            }
          }
          break;
      }
    }

    // Both paths return, so the failure message below never plays while allMedalsWon is set.
    if (AppFlags.allMedalsWon) {
      // hasTarget chooses between finishing the chapter and just returning to its hub scene.
      if (AppFlags.hasTarget) {
        switch (chapter) {
          case 0:
            // With a top target the chapter is finished: allMedalsWon is cleared, the chapter's
            // cutscene is marked done, the next chapter is unlocked and the hub scene is entered.
            // Without it, only text 63 is shown.
            if (AppFlags.hasTopTarget) {
              AppFlags.allMedalsWon = false;
              cutsceneDone[0] = true;
              unlocked[1] = true;
              // dialogMode is set after enterState because scene setup resets it to 0.
              enterState(Assets.scene, 4);
              showSequence(62, 5);
            } else {
              showSequence(63, 5);
            }
            dialogMode = 4;
            break;
          case 1:
            if (AppFlags.hasTopTarget) {
              AppFlags.allMedalsWon = false;
              cutsceneDone[1] = true;
              unlocked[2] = true;
              enterState(Assets.scene, 8);
              showSequence(62, 7);
            } else {
              showSequence(63, 7);
            }
            dialogMode = 4;
            break;
          case 2:
            if (AppFlags.hasTopTarget) {
              AppFlags.allMedalsWon = false;
              cutsceneDone[2] = true;
              // only scene 13 leads on to the ending (its mode 4); a last round won in scene 12 goes there first
              if (mission == 12) enterState(Assets.scene, 13);
              showSequence(234, 6);
            } else {
              showSequence(63, 6);
            }
            dialogMode = 4;
            break;
        }
        // scenes 5, 9, 10 and 12 have no mode 4 (nothing would close it): a plain message there
        if (mission == 5 || mission == 9 || mission == 10 || mission == 12) dialogMode = 5;
        return;
      }
      // Without a target the chapter's hub scene is re-entered in mode 5. No new text is opened
      // here, so that mode closes whatever the panel last showed.
      switch (chapter) {
        case 0: enterState(Assets.scene, 4); dialogMode = 5; break;
        case 1: enterState(Assets.scene, 8); dialogMode = 5; break;
        case 2: enterState(Assets.scene, 12); dialogMode = 5; break;
      }
      return;
    }

    // Without success, show the chapter's message once.
    if (!topReached && dialogMode != 5) {
      // Setting dialogMode to 5 afterwards stops this from repeating. An earlier path in the
      // same turn that set 5, such as the intro lines, also suppresses it.
      switch (chapter) {
        case 0:
          showMessage(235);
          break;
        case 1:
          showMessage(236);
          break;
        case 2:
          showMessage(237);
          break;
      }
      dialogMode = 5;
    }
  }

  /**
   * Frees every trigger slot (column 0 and channel set to -1) and every minimap marker. Every
   * scene setup in enterState except scene 6 calls it before adding its own slots, so slots from
   * the previous scene cannot fire.
   */
  private void clearTriggers() {
    for (slotIndex = 0; slotIndex < slots.length; slotIndex++) {
      slots[slotIndex][0] = -1;
      slots[slotIndex][3] = -1;
    }
    clearMarkers();
  }

  /**
   * Returns the index of the occupied slot with a real channel whose centre has the smallest x
   * plus y distance to (x, y), or -1 if there is none. The first slot wins a tie: seen from (120,
   * 100), slots at (100, 100) and (130, 90) both measure 20, so the first is returned. Slots 65535
   * or more away are never chosen.
   */
  public final int findNearestSlot(int x, int y) {
    int best = 65535;
    int nearest = -1;
    int d;
    for (slotIndex = 0; slotIndex < slots.length; slotIndex++) {
      if (slots[slotIndex][0] == -1 || slots[slotIndex][3] == -1) continue;
      d = Math.abs(slots[slotIndex][0] - x) + Math.abs(slots[slotIndex][1] - y);
      if (d < best) {
        best = d;
        nearest = slotIndex;
      }
    }
    return nearest;
  }

  /**
   * Stores a trigger slot in the first free row and adds a minimap marker for its square; with no
   * free row the call does nothing. The last two arguments are replaced, so the return point is
   * the centre x and the centre y plus r plus 2. For example addSlot(480, 680, 80, ...) uses r 64
   * and returns the player to (480, 746).
   */
  private void addSlot(int centerX, int centerY, int r, int channel, int px, int py, int cmd, int seqId, int seqFrame, int checkCenterX, int checkCenterY) {
    // Only a radius of 80 is cut, to 64; other radii are kept, so scene 8's bonus slot with 50
    // keeps a 50 px reach.
    if (r == 80) r = 64;
    checkCenterX = centerX;
    checkCenterY = centerY + r + 2;
    freeSlot = -1;
    for (slotIndex = 0; slotIndex < slots.length; slotIndex++) {
      if (slots[slotIndex][0] == -1) {
        freeSlot = slotIndex;
        break;
      }
    }
    if (freeSlot == -1) return;
    // The marker is the slot's square in world pixels. addMarker holds 8 rows against 10 slots and
    // drops extras without notice. A channel of -1 is stored as the type, which is also the free
    // mark, so message-only slots leave no marker.
    addMarker(channel, centerX - r, centerY - r, centerX + r, centerY + r);
    slots[freeSlot][0] = centerX;
    slots[freeSlot][1] = centerY;
    slots[freeSlot][2] = r;
    slots[freeSlot][3] = channel;
    // Columns 4 to 6 (px, py, cmd) become Assets.challengeMode, challengeX and challengeY when the
    // slot fires.
    slots[freeSlot][4] = px;
    slots[freeSlot][5] = py;
    slots[freeSlot][6] = cmd;
    slots[freeSlot][7] = seqId;
    slots[freeSlot][8] = seqFrame;
    slots[freeSlot][9] = checkCenterX;
    slots[freeSlot][10] = checkCenterY;
    // Dwell and cooldown counters start at 0, so a new slot can fire after 9 ticks in range.
    slots[freeSlot][11] = 0;
    slots[freeSlot][12] = 0;
  }

  // A slot fires once its point has stayed in range for more than 8 ticks, then rests for 25 ticks.
  private boolean checkTriggers() {
    // Only player modes 0 and 2 can fire slots, and any open dialog blocks firing.
    if (Player.mode != 0 && Player.mode != 2) return false;
    if (dialogMode != 0) return false;
    for (slotIndex = 0; slotIndex < slots.length; slotIndex++) {
      if (slots[slotIndex][0] == -1) continue;
      if (isNear(slots[slotIndex][0], slots[slotIndex][1], slots[slotIndex][2])) {
        // Cooldown drains only while the player stays in range, and leaving range clears the dwell
        // count but not the cooldown. So after firing, a slot needs 25 in-range ticks of cooldown
        // and then 9 more of dwell, 34 in all, before it fires again.
        if (slots[slotIndex][12] > 0) {
          slots[slotIndex][12]--;
        } else {
          slots[slotIndex][11]++;
          if (slots[slotIndex][11] > 8) {
            // This return also skips the remaining slots for this tick, and the dwell count stays
            // above 8, so the same check repeats on every in-range tick.
            if (slots[slotIndex][3] == 8 && mission == 4 && stage == 1 && unlockCounts[1] >= 1) return false;
            slots[slotIndex][11] = 0;
            slots[slotIndex][12] = 25;
            // A value of 1 blocks further triggers until dialogMode is set back to 0.
            dialogMode = 1;
            // A message-only slot has channel -1, which the scene's dialog mode 1 treats as
            // confirm-to-close.
            currentType = slots[slotIndex][3];
            Assets.challengeMode = slots[slotIndex][4]; Assets.challengeX = slots[slotIndex][5]; Assets.challengeY = slots[slotIndex][6];
            // Column 8 is the portrait frame, and -1 there hides the portrait.
            showSequence(slots[slotIndex][7], slots[slotIndex][8]);
            // The return point becomes returnX and returnY, which the next processTurn passes
            // to resetPlayer.
            returnX = slots[slotIndex][9];
            returnY = slots[slotIndex][10];
            return true;
          }
        }
      } else {
        slots[slotIndex][11] = 0;
      }
    }
    return false;
  }

  /**
   * showMessage, showBlink and showSequence differ only in the portrait frame they store in frame
   * before openDialog: 0, 1, or the given value.
   */
  public final void showMessage(int textId) {
    frame = 0;
    openDialog(textId);
  }

  public final void showBlink(int textId) {
    frame = 1;
    openDialog(textId);
  }

  public final void showSequence(int textId, int portraitFrame) {
    frame = portraitFrame;
    openDialog(textId);
  }

  /**
   * Records the text and portrait for saveState, then sets up the shared item panel with the text;
   * paintDialog draws that panel each frame.
   */
  public final void openDialog(int textId) {
    shownTextId = textId;
    shownFrame = frame;
    Assets.itemPanel.setupPanel(-1, textId, 4, 0, 172, 83, 88, 155);
  }

  public final void saveState() {
    backupIndex = shownTextId;
    backupFrame = shownFrame;
  }

  /**
   * Reopens the saved text through openDialog, which also makes it the new shownTextId.
   */
  public final void restoreState() {
    frame = backupFrame;
    openDialog(backupIndex);
  }

  /**
   * Frame -1 means no portrait; otherwise the portrait is drawn at (2, 34) under the panel.
   */
  public final void paintDialog(Graphics g) {
    if (frame != -1) {
      Assets.scene.sprites[Assets.portraitSprite].setFrame(frame);
      Assets.scene.sprites[Assets.portraitSprite].setPosition(2, 34);
      Assets.scene.sprites[Assets.portraitSprite].paint(g);
    }

    // The panel is drawn last, on top.
    Assets.itemPanel.paint(g);
  }

    /**
     * When set, the next enterState rebuilds the current scene and then puts back the saved stage,
     * map window and player position; enterState clears it again.
     */
    public static boolean restorePending = false;
    /**
     * Set when the story starts in scene 1 and cleared when the ending scene 14 begins.
     */
    public static boolean storyInProgress = false;
    /**
     * Snapshot taken by enterState while restoring, used only between the start and the end of
     * that call.
     */
    public int savedStage;
    public int savedPlayerX;
    public int savedPlayerY;
    public int savedMapOriginX;
    public int savedMapOriginY;
    public int savedMapWidth;
    public int savedMapHeight;
    /**
     * Signed camera speed in scene 14, limited to plus or minus maxPanSpeed.
     */
    public int panSpeed;
    /**
     * This value caps the pan speed in scene 14. With 10, the camera moves at
     * most 10 pixels per frame.
     */
    public int maxPanSpeed = 10;
    /**
     * x at which scene 14's camera pan reverses; it swaps between targetX + 192 and targetX - 192.
     */
    public int panTurnX;
    public int targetX;
    /**
     * Point in scene 14 where the two halves and the icon are drawn; x moves left 8 px per frame
     * and wraps.
     */
    public int glideCenterX;
    public int glideCenterY;
    public static int sceneCounter = 0;
    public static int sceneTimer = 0;
    public static boolean[] itemFlags = new boolean[6];
    public static boolean[] doorFlags = new boolean[6];
    public static boolean[] eventFlags = new boolean[5];
    /**
     * Scene 14 step: 0 until the easy-difficulty message has been shown, then 1.
     */
    private int sequenceStep;
    public static Image overlayImage;
    public static Sprite overlaySprite;
    public static int pendingLevel;
    /**
     * Horizontal world position or progress counter: the car x in scenes 1 and 6, the drive-in x
     * in scene 4, and the scroll progress in scene 1's stage 1.
     */
    private int distance;
    /**
     * Lift scene (11) state: crashX and crashY place the lift, dropHeight is its height above the
     * ground, dropSpeed its per-tick step, and dropPhase is 0 falling, 1 resting, 2 rising.
     */
    private int crashX;
    private int crashY;
    private int dropHeight;
    private int dropSpeed;
    private int dropPhase;
    /**
     * Tile bounds of the current map window, set by each scene setup; the minimap, the vehicle
     * wrap and scene 6's finish read them.
     */
    public static int mapOriginX;
    public static int mapOriginY;
    public static int mapEndX;
    public static int mapEndY;
    /**
     * Set when scene 6 or scene 11 hands over with a message; closing that message in scene 8 or
     * 12 shows the board and starts the finish banner.
     */
    private boolean chapterBannerPending;
    public int previousState;
    /**
     * When a cutscene ends while this is set, updateFrame clears it and sets AppFlags.waitTimer to
     * 1.
     */
    public static boolean pendingLevelNavigate = false;
    /**
     * Gates both the right soft key pause and the phone icon.
     */
    public static boolean pauseAllowed;
    private boolean inputLocked = false;
    private boolean inputHeld = false;
    /**
     * Collected count for the chapter, sampled at the end of each enterState.
     */
    public int regionItemCount;
    private boolean cutscenePlaying;
    private int cutsceneFrame;
    /**
     * Set by startTraining. The next updateFrame runs selectLevel once and clears it, and while it
     * is set enterState ignores restorePending.
     */
    public boolean trainingPending;

    /**
     * Sets up scene sceneId. When restorePending is set and no training start is pending, the current
     * scene is rebuilt instead, and the saved stage, map window and player position are put back
     * after setup.
     */
    public final void enterState(Scene scene, int sceneId)
    {
        // When restoring, remember the current position so it can be put back after the setup below
        if (!trainingPending && restorePending)
        {
            // The requested id is dropped: the current scene is rebuilt.
            sceneId = mission;
            savedStage = stage;
            savedPlayerX = Player.x;
            savedPlayerY = Player.y;
            savedMapOriginX = mapOriginX;
            savedMapOriginY = mapOriginY;
            savedMapWidth = mapEndX;
            savedMapHeight = mapEndY;
        }

        // This must be recorded before mission changes, because scene 4 reads it to tell
        // whether it was reached from scene 2.
        previousState = mission;
        mission = sceneId;
        // Clears animations and hit areas before setup, so handles such as vehicleTrail come from
        // this setup's addAnimation calls.
        Assets.clearAnimationsAndHitAreas();
        switch (mission)
        {
            case 1:
            {
                storyInProgress = true;
                chapter = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 16;
                mapEndY = 53;
                // No pausing during the opening.
                pauseAllowed = false;

                // Lazy-load mustang bonnet and carproblem sprites
                if (Assets.mustangBonnetSprite == null)
                {
                    try
                    {
                        Assets.mustangBonnetSprite = new Sprite(Image
                                .createImage("/fs3_mustang_bonnetframes.png"), 49, 40);
                        Assets.carProblemSprite = new Sprite(Image
                                .createImage("/fs3_player_carproblem.png"), 28, 60);
                        Assets.carProblemSprite.defineReferencePixel(
                                Assets.carProblemSprite.getWidth() >> 1, Assets.carProblemSprite
                                        .getHeight());
                    }
                    catch (Exception exception)
                    {
                    }
                }

                clearTriggers();
                stage = 0;
                dialogStep = 1;
                // Opens the first picture panel (text 114); updateIntro's stage 0 steps through
                // four more on confirm.
                Assets.itemPanel.setupPanel(-1, 114, 128, 0, 172, 165, 88, 110);
                lastTime = System.currentTimeMillis();
                duration = 5000;

                Player.cameraX = 256;
                Player.cameraY = 1664;
                accel = 0;
                scrollSpeed = 0;
                scrollEndY = 952;
                // With the camera at 1664 and scrollEndY at 952, distance starts at 192 - 712 =
                // -520. updateIntro's stage 1 adds at least 4 per tick and stops scrolling once
                // distance reaches 256.
                distance = 192 - (Player.cameraY - scrollEndY);
                spawnY = 977;

                resetPlayer(256, 1024);
                Assets.backdrop.setScene(0, 0);
            }
            break;

            case 2:
            {
                chapter = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 16;
                mapEndY = 53;
                pauseAllowed = false;
                stage = 0;
                dialogStep = 1;
                // The first line opens at once; updateIntroSequence shows it after the fade and
                // carries on from dialogStep 1.
                showMessage(173);
                lastTime = System.currentTimeMillis();
                duration = 5000;
                Player.cameraX = 256;
                Player.cameraY = 425;
                accel = 0;
                scrollSpeed = 0;
                scrollEndY = 425;
                clearTriggers();
                Assets.actors.clear();
                Assets.actors.place(1, 290, 420, 0);
                resetPlayer(256, 450);
                Assets.backdrop.setScene(0, 1);
            }
            break;

            case 4:
            {
                chapter = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 40;
                mapEndY = 32;
                pauseAllowed = true;

                // Arriving from the intro dialog starts at the first stage
                if (previousState == 2)
                {
                    stage = 0;
                    // Only the path from scene 2 sets delayTimer. Any other arrival starts at
                    // stage 1.
                    delayTimer = 20;
                }
                else
                {
                    stage = 1;
                }

                // Any dialog state from the previous scene is dropped.
                dialogMode = 0;
                Assets.menuScreen.startFadeOut();
                Assets.actors.stopAll();

                // The drive-in starts at x 127 on y 704 with the camera on that point;
                // updateScene4 advances distance by 8 per tick until it passes 892.
                distance = 127;
                spawnY = 704;
                Player.cameraX = distance;
                Player.cameraY = spawnY;
                scrollOffsetX = 72;
                Assets.actors.clear();
                clearTriggers();

                // The bonus layout has a single challenge slot (channel 4) and starts the player
                // just below it. The normal layout has five challenge slots, an optional sixth and
                // four message-only slots.
                if (AppFlags.useBonus)
                {
                    Assets.actors.place(0, 380, 650, 3);
                    Assets.actors.place(1, 350, 670, 0);
                    Assets.actors.place(2, 576, 650, 3);
                    Assets.actors.place(3, 606, 670, 0);
                    Assets.actors.place(4, 480, 680, 5);
                    // r 80 is cut to 64, so this slot fires within 64 px of (480, 680) and returns
                    // the player to (480, 746); text 213 opens with portrait frame 5.
                    addSlot(480, 680, 80, 4, 0, 480, 640, 213, 5, 480, 768);
                    resetPlayer(480, 780);
                }
                else
                {
                    Assets.actors.place(0, 556, 120, 3);
                    Assets.actors.place(1, 596, 136, 0);
                    addSlot(576, 128, 80, 4, 3, 640, 96, 182, 3, 600, 96);
                    Assets.actors.place(2, 579, 864, 3);
                    Assets.actors.place(3, 549, 872, 0);
                    Assets.actors.place(4, 612, 877, 1);
                    addSlot(579, 870, 80, 6, 0, 500, 750, 185, 3, 579, 884);
                    Assets.actors.place(5, 360, 252, 3);
                    Assets.actors.place(6, 320, 248, 2);
                    addSlot(340, 250, 80, 3, 1, 416, 352, 186, 3, 340, 270);
                    Assets.actors.place(7, 1024, 128, 0);
                    Assets.actors.place(8, 1070, 120, 3);
                    addSlot(1044, 124, 80, 7, 0, 1024, 192, 192, 4, 1044, 164);
                    Assets.actors.place(9, 1084, 862, 0);
                    Assets.actors.place(10, 1124, 872, 3);
                    addSlot(1104, 882, 80, 5, 3, 1104, 882, 193, 4, 1104, 882);
                    // Actor 11 and its slot appear only while unlockCounts[1] is below 1.
                    if (unlockCounts[1] < 1)
                    {
                        Assets.actors.place(11, 116, 374, 0);
                        addSlot(96, 384, 80, 8, 1, 128, 432, 190, 4, 128, 384);
                    }
                    // Message-only slots (channel -1, portrait -1) that alternate texts 219 and
                    // 220.
                    addSlot(196, 904, 80, -1, 0, 0, 0, 219, -1, 0, 0);
                    addSlot(392, 904, 80, -1, 0, 0, 0, 220, -1, 0, 0);
                    addSlot(738, 904, 80, -1, 0, 0, 0, 219, -1, 0, 0);
                    addSlot(900, 904, 80, -1, 0, 0, 0, 220, -1, 0, 0);
                    resetPlayer(640, 680);
                }

                // Ambient animations at fixed world points, re-added on each entry because
                // enterState cleared them above.
                Assets.addAnimation(1131, 140, 14);
                Assets.addAnimation(748, 238, 14);
                Assets.addAnimation(557, 366, 14);
                Assets.addAnimation(620, 559, 14);
                Assets.addAnimation(173, 590, 14);
                Assets.addAnimation(333, 590, 14);
                Assets.addAnimation(685, 590, 14);
                Assets.addAnimation(876, 590, 14);
                Assets.addAnimation(1100, 590, 14);
                Assets.addAnimation(44, 845, 14);
                Assets.addAnimation(107, 909, 14);
                Assets.addAnimation(300, 846, 14);
                Assets.addAnimation(780, 844, 14);
                Assets.addAnimation(1004, 909, 14);
                Assets.addAnimation(1227, 876, 14);
                Assets.addAnimation(194, 904, 20);
                Assets.addAnimation(386, 906, 20);
                Assets.addAnimation(736, 909, 20);
                Assets.addAnimation(898, 907, 20);
                Assets.addAnimation(173, 886, 12);
                Assets.addAnimation(430, 916, 12);
                Assets.addAnimation(718, 886, 12);
                Assets.addAnimation(941, 916, 12);
                Assets.addAnimation(926, 286, 8);

                // The value returned for this last entry is kept in vehicleTrail.
                vehicleTrail = Assets.addAnimation(0, 0, 48);
                Assets.backdrop.setScene(0, 2);
            }
            break;

            case 5:
            {
                chapter = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 16;
                mapEndY = 17;
                pauseAllowed = true;
                Assets.menuScreen.startFadeOut();
                stage = 0;
                dialogMode = 0;
                Assets.actors.clear();
                clearTriggers();

                Assets.actors.place(0, 220, 379, 3);
                Assets.actors.place(1, 280, 366, 0);

                // The north area's only slot is left out in the bonus layout, leaving two actors
                // and the exit.
                if (!AppFlags.useBonus)
                {
                    addSlot(250, 372, 80, 8, 0, 272, 337, 191, 4, 250, 400);
                }

                resetPlayer(420, 400);
                Assets.backdrop.setScene(0, 3);
            }
            break;

            case 6:
            {
                chapter = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 38;
                mapEndY = 32;
                pauseAllowed = true;

                // Scene 6 is the drive: the camera starts at (480, 680) and distance follows
                // cameraX, which updateFrame grows by accel on each tick.
                Player.cameraX = 480;
                Player.cameraY = 680;
                accel = 0;
                scrollSpeed = 0;
                scrollEndY = 680;
                distance = Player.cameraX;
                spawnY = Player.cameraY;
                Assets.appFlags.resetFlags();

                Assets.backdrop.setScene(0, 4);
            }
            break;

            case 8:
            {
                chapter = 1;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 44;
                mapEndY = 28;
                pauseAllowed = true;
                Assets.menuScreen.startFadeOut();
                stage = 0;
                dialogMode = 0;
                Assets.actors.clear();
                clearTriggers();

                // The bonus layout keeps one slot with radius 50, which is not cut, so its return
                // point is (992, 340).
                if (AppFlags.useBonus)
                {
                    Assets.actors.place(0, 972, 268, 4);
                    Assets.actors.place(1, 1012, 270, 6);
                    addSlot(992, 288, 50, 8, 2, 992, 272, 154, 7, 992, 308);
                }
                else
                {
                    // Channel 5 slot whose text id and portrait frame are both 0.
                    addSlot(272, 654, 80, 5, 3, 272, 654, 0, 0, 272, 654);
                    Assets.actors.place(0, 204, 332, 3);
                    Assets.actors.place(1, 244, 338, 4);

                    if (!AppFlags.useBonus)
                    {
                        addSlot(224, 340, 40, 4, 3, 192, 288, 183, 3, 224, 370);
                    }

                    Assets.actors.place(2, 869, 286, 4);
                    Assets.actors.place(3, 889, 306, 0);

                    if (!AppFlags.useBonus)
                    {
                        addSlot(879, 296, 64, 3, 1, 768, 384, 186, 4, 879, 296);
                    }
                }
                resetPlayer(64, 350);
                Assets.backdrop.setScene(1, 1);
            }
            break;

            case 9:
            {
                chapter = 1;
                mapOriginX = 0;
                // The map window starts at tile row 18, so the minimap covers rows 18 to 27 only.
                mapOriginY = 18;
                mapEndX = 20;
                mapEndY = 28;
                pauseAllowed = true;
                Assets.menuScreen.startFadeOut();
                stage = 0;
                dialogMode = 0;
                Assets.actors.clear();
                clearTriggers();

                Assets.actors.place(0, 338, 690, 3);
                Assets.actors.place(1, 368, 685, 1);
                Assets.actors.place(2, 398, 692, 4);

                if (!AppFlags.useBonus)
                {
                    addSlot(368, 700, 40, 5, 3, 368, 722, 193, 4, 368, 722);
                }

                resetPlayer(330, 742);
                Assets.backdrop.setScene(1, 1);
            }
            break;

            case 10:
            {
                chapter = 1;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 18;
                mapEndY = 42;
                pauseAllowed = true;
                Assets.menuScreen.startFadeOut();
                stage = 0;
                dialogMode = 0;
                Assets.actors.resetAnimations();
                Assets.actors.clear();
                clearTriggers();

                Assets.actors.place(0, 408, 155, 3);
                Assets.actors.place(1, 458, 165, 4);

                if (!AppFlags.useBonus)
                {
                    addSlot(438, 160, 64, 7, 0, 352, 180, 192, 3, 352, 160);
                }

                Assets.actors.place(2, 256, 384, 0);
                Assets.actors.place(3, 296, 394, 4);

                if (!AppFlags.useBonus)
                {
                    addSlot(276, 404, 80, 6, 0, 320, 733, 185, 3, 276, 404);
                }

                Assets.actors.place(4, 300, 822, 3);
                Assets.actors.place(5, 340, 842, 4);

                if (!AppFlags.useBonus)
                {
                    addSlot(320, 832, 80, 8, 0, 320, 832, 191, 3, 320, 852);
                }

                resetPlayer(176, 416);
                Assets.backdrop.setScene(1, 3);
            }
            break;

            case 11:
            {
                chapter = 1;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 18;
                mapEndY = 42;
                pauseAllowed = true;
                Assets.appFlags.resetFlags();
                clearTriggers();

                // The lift starts 128 px up with a fall step of 10; the scene 11 branch of
                // updateFrame times the fall, rest and rise.
                crashX = 320;
                crashY = 382;
                dropHeight = 128;
                dropSpeed = 10;
                dropPhase = 0;

                // The player is placed on the lift point, and actor 1 stands 32 px right of it and
                // 16 px below.
                resetPlayer(crashX, crashY);
                Assets.actors.place(1, crashX + 32, crashY + 16, 6);
                Assets.backdrop.setScene(1, 3);
            }
            break;

            case 12:
            {
                chapter = 2;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 44;
                mapEndY = 30;
                pauseAllowed = true;
                Assets.menuScreen.startFadeOut();
                dialogMode = 0;
                Assets.actors.clear();
                clearTriggers();

                // Without the bonus the cave gets five actor pairs, each with its own challenge
                // slot.
                if (!AppFlags.useBonus)
                {
                    Assets.actors.place(0, 348, 374, 3);
                    Assets.actors.place(1, 388, 394, 0);
                    addSlot(368, 384, 80, 4, 3, 368, 322, 183, 4, 368, 400);

                    Assets.actors.place(2, 1202, 264, 0);
                    Assets.actors.place(3, 1252, 304, 3);
                    addSlot(1232, 284, 80, 8, 0, 1232, 284, 191, 4, 1232, 284);

                    Assets.actors.place(4, 172, 882, 3);
                    Assets.actors.place(5, 212, 902, 0);
                    addSlot(192, 872, 80, 3, 1, 212, 892, 186, 3, 192, 892);

                    Assets.actors.place(6, 632, 746, 0);
                    Assets.actors.place(7, 672, 736, 3);
                    addSlot(652, 756, 80, 6, 0, 637, 816, 185, 3, 652, 756);

                    Assets.actors.place(8, 493, 470, 3);
                    Assets.actors.place(9, 533, 474, 0);
                    addSlot(513, 472, 80, 5, 3, 320, 512, 193, 3, 513, 462);
                }

                Assets.addAnimation(512, 416, 32);
                Assets.addAnimation(896, 416, 32);
                Assets.addAnimation(1280, 416, 32);

                // The trail handle is taken after the three fixed animations, as in scene 4.
                vehicleTrail = Assets.addAnimation(0, 0, 48);

                resetPlayer(736, 562);
                Assets.backdrop.setScene(2, 0);
            }
            break;

            case 13:
            {
                chapter = 2;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 28;
                mapEndY = 18;
                pauseAllowed = true;
                Assets.menuScreen.startFadeOut();
                dialogMode = 0;
                Assets.actors.clear();
                clearTriggers();

                // Until the chapter 2 cutscene is done, entering forces the bonus flags and places
                // the last challenge slot (channel 4, challenge mode 4).
                if (!cutsceneDone[2])
                {
                    AppFlags.useBonus = true;
                    AppFlags.bonusFlag = false;

                    Assets.actors.place(0, 408, 350, 5);
                    Assets.actors.place(1, 448, 320, 6);
                    Assets.actors.place(2, 478, 340, 7);
                    addSlot(448, 320, 80, 4, 4, 448, 320, 158, 6, 448, 380);
                }

                resetPlayer(446, 192);
                Assets.backdrop.setScene(2, 1);
            }
            break;

            case 14:
            {
                pauseAllowed = false;
                AppFlags.resultPending = true;
                storyInProgress = false;
                Assets.stopMusic();
                Assets.stopSounds();

                chapter = 2;
                mapOriginX = 0;
                mapOriginY = 0;
                mapEndX = 28;
                mapEndY = 18;
                pauseAllowed = true;
                Assets.menuScreen.startFadeOut();
                dialogMode = 0;
                Assets.actors.clear();
                clearTriggers();

                Assets.actors.place(0, 408, 350, 5);
                Assets.actors.place(1, 448, 320, 6);
                Assets.actors.place(2, 478, 340, 7);

                resetPlayer(448, 360);

                // Camera sweeps left and right around this point
                targetX = 446;
                // The camera starts 192 px left of the target (x 254) and first heads for the turn
                // point 192 px right of it (x 638).
                panTurnX = targetX + 192;
                Player.cameraX = targetX - 192;
                Player.cameraY = 280;
                glideCenterX = targetX;
                glideCenterY = Player.cameraY + 96;
                Assets.backdrop.setScene(2, 1);
                sequenceStep = 0;
            }
            break;

            default:
                break;
        }

        // Objects are loaded for the mission and stage set above. Scene 4 entered from scene 2 is
        // at stage 0, which has no objects, so updateScene4 loads them again when it reaches stage
        // 1.
        finishSceneSetup();
        // Counted for the new chapter before any saved position is put back.
        regionItemCount = Assets.appFlags.countCollected(chapter);

        // The restore runs after setup, so the saved stage replaces the one chosen above while the
        // object table stays as loaded for the chosen stage.
        if (!trainingPending && restorePending)
        {
            restorePending = false;
            stage = savedStage;
            mapOriginX = savedMapOriginX;
            mapOriginY = savedMapOriginY;
            mapEndX = savedMapWidth;
            mapEndY = savedMapHeight;
            dialogMode = 0;
            resetPlayer(savedPlayerX, savedPlayerY);
        }
    }

    /**
     * Runs one game tick. The early exits come in order: an active wait timer hands input to
     * AppFlags, a running cutscene steps the backdrop, the item reminder may take over, and the
     * intro overlay runs alone. Otherwise the current mission's update runs, the pause key is
     * checked, and Assets.endFrame closes the tick.
     */
    public final void updateFrame()
    {
        Assets.fullRedraw = false;

        if (Assets.softKeyPressed)
        {
            Assets.softKeyPressed = false;
        }

        if (AppFlags.waitTimer > 0)
        {
            // While the wait timer runs, only AppFlags handles input, and render shows its panel.
            Assets.appFlags.tickInput();
            return;
        }

        if (Cutscene.active)
        {
            // The backdrop steps until it reports done. Arrow keys are cleared below so a press
            // made during the cutscene does not move the player afterwards.
            if (Assets.backdrop.step())
            {
                Cutscene.active = false;
                if (pendingLevelNavigate)
                {
                    pendingLevelNavigate = false;
                    AppFlags.waitTimer = 1;
                }
            }
            Assets.keyUp = false;
            Assets.keyDown = false;
            Assets.keyLeft = false;
            Assets.keyRight = false;
            return;
        }

        if (trainingPending)
        {
            // Runs once, on the first tick after startTraining, starting the chosen challenge
            // directly.
            selectLevel();
            trainingPending = false;
            trainingMode = true;
        }

        // While items remain and no transition is queued, frames are counted. Starting from 0,
        // reminderTicks passes 40 after 41 frames. After that, every frame shows the panel until
        // confirm sets reminderDone.
        if (!AppFlags.reminderDone && Assets.appFlags.countCollected(chapter) > 0
                && dialogMode == 0)
        {
            if (AppFlags.reminderTicks > 40)
            {
                // reminderShown makes message 202 appear only once.
                if (!AppFlags.reminderShown)
                {
                    AppFlags.reminderShown = true;
                    showMessage(202);
                }
                Assets.itemPanel.update();
                if (Assets.confirmPressed())
                {
                    AppFlags.reminderDone = true;
                }
                return;
            }
            AppFlags.reminderTicks++;
        }

        if (AppFlags.introActive)
        {
            Assets.appFlags.updateIntro();
            return;
        }

        switch (mission)
        {
            case 1:
                updateIntro();
                break;

            case 2:
                updateIntroSequence();
                break;

            case 4:
                updateScene4();
                break;

            case 5:
                updateNorth();
                break;

            case 6:
                if (++accel > 16)
                {
                    accel = 16;
                }

                Player.cameraX += accel;
                distance += accel;

                // Keep the scroll within the road boundaries
                Player.cameraX = Player.clampCameraX(Player.cameraX);

                // Finish the level when reaching the end of the road
                if (distance > (mapEndX + 4) * 32)
                {
                    // With mapEndX 38 the drive ends once distance passes 42 * 32 = 1344. From 480
                    // that takes 16 ticks of ramp (136 px), then 46 ticks at 16 px, 62 ticks in
                    // all.
                    enterState(Assets.scene, 8);
                    showMessage(135);
                    // This must follow enterState, because scene 8 setup resets
                    // dialogMode to 0.
                    dialogMode = 5;
                    chapterBannerPending = true;
                    Assets.stopMusic();
                    Assets.stopSounds();
                }
                break;

            case 8:
                updateScene8();
                break;

            case 9:
                updateExplore();
                break;

            case 10:
                updateForest();
                break;

            case 11:
                // Dust grows as the lift nears the ground: one spawn per tick below 64, two below
                // 32 and three below 16.
                if (dropHeight < 64)
                {
                    Assets.scene.particles.spawn(Assets.dustParticle, crashX - 64 + Assets.random(128),
                            crashY + Assets.random(64), Assets.random(6) - 3 << 15, Assets.random(6) - 3 << 15, 10,
                            2);
                }
                if (dropHeight < 32)
                {
                    Assets.scene.particles.spawn(Assets.dustParticle, crashX - 64 + Assets.random(128),
                            crashY + Assets.random(64), Assets.random(6) - 3 << 15, Assets.random(6) - 3 << 15, 10,
                            2);
                }
                if (dropHeight < 16)
                {
                    Assets.scene.particles.spawn(Assets.dustParticle, crashX - 64 + Assets.random(128),
                            crashY + Assets.random(64), Assets.random(6) - 3 << 15, Assets.random(6) - 3 << 15, 10,
                            2);
                }

                switch (dropPhase)
                {
                    // From 128 with step 10 the lift drops 10, 9, ..., 2 (54 px in 9 ticks), then
                    // 1 px per tick for the remaining 74, so it lands after 83 ticks. The fall
                    // holds while the wipe state is 1.
                    case 0:
                        // Falling with a slowing step
                        if (Assets.appFlags.wipeState != 1 && dropHeight > 0)
                        {
                            dropHeight -= dropSpeed;
                            if (--dropSpeed < 2)
                            {
                                dropSpeed = 1;
                            }
                            if (dropHeight <= 0)
                            {
                                dropHeight = 0;
                                dropPhase = 1;
                            }
                        }
                        break;

                    // dropSpeed enters this phase at 1, so the rest lasts 64 ticks, and the rise
                    // then starts with a step of 1.
                    case 1:
                        // Pause on the ground
                        if (++dropSpeed > 64)
                        {
                            dropPhase = 2;
                            dropSpeed = 1;
                        }
                        break;

                    case 2:
                        // Rising with a growing step, then leave the scene
                        if (dropHeight < 256)
                        {
                            // Steps 1, 2, 3 and so on add up to 276 after 23 ticks, the first sum
                            // of 256 or more, so the tick after that moves on to scene 12.
                            dropHeight += dropSpeed;
                            dropSpeed++;
                            break;
                        }
                        enterState(Assets.scene, 12);
                        showMessage(136);
                        // This must follow enterState, because scene 12 setup resets
                        // dialogMode to 0.
                        dialogMode = 5;
                        chapterBannerPending = true;
                        Assets.stopMusic();
                        Assets.stopSounds();
                        break;

                    default:
                        break;
                }
                break;

            case 12:
                updateCave();
                break;

            case 13:
                updateScene13();
                break;

            case 14:
                // Fifteen particles per frame, five each of star, spark and glow, scattered over
                // the visible 176 by 220 area.
                for (int i = 0; i < 5; i++)
                {
                    Assets.scene.particles.spawn(Assets.starParticle, Player.cameraX - 88 + Assets.random(176),
                            Player.cameraY - 110 + Assets.random(220), 20 - Assets.random(40) << 15,
                            20 - Assets.random(40) << 15, 10, 2);
                    Assets.scene.particles.spawn(Assets.sparkParticle, Player.cameraX - 88 + Assets.random(176),
                            Player.cameraY - 110 + Assets.random(220), 20 - Assets.random(40) << 15,
                            20 - Assets.random(40) << 15, 10, 2);
                    Assets.scene.particles.spawn(Assets.glowParticle, Player.cameraX - 88 + Assets.random(176),
                            Player.cameraY - 110 + Assets.random(220), 20 - Assets.random(40) << 15,
                            20 - Assets.random(40) << 15, 10, 2);
                }

                // Pan the camera left and right around the target
                if (Player.cameraX <= panTurnX)
                {
                    // Speed ramps by 1 per frame toward the turn point. After passing it, the
                    // other branch eases the speed down through 0 and back, so the camera
                    // overshoots before it reverses.
                    if (++panSpeed > maxPanSpeed)
                    {
                        panSpeed = maxPanSpeed;
                    }
                    Player.cameraX += panSpeed;
                    if (Player.cameraX > panTurnX)
                    {
                        panTurnX = targetX - 192;
                    }
                }
                else
                {
                    if (--panSpeed < -maxPanSpeed)
                    {
                        panSpeed = -maxPanSpeed;
                    }
                    Player.cameraX += panSpeed;
                    if (Player.cameraX < panTurnX)
                    {
                        panTurnX = targetX + 192;
                    }
                }

                // The halves drift left 8 px per frame and wrap to the right by adding 2048 once x
                // goes below 0.
                glideCenterX -= 8;
                if (glideCenterX < 0)
                {
                    glideCenterX += 2048;
                }

                Assets.scene.scrollTo(Player.cameraX, Player.cameraY);

                if (Assets.confirmPressed())
                {
                    // On the easiest difficulty a message is shown once before leaving
                    if (sequenceStep == 0 && AppFlags.difficulty == 0)
                    {
                        showMessage(232);
                        sequenceStep = 1;
                        break;
                    }
                    // Any other confirm leaves the ending for the main menu.
                    Assets.gameState = 1;
                    Assets.menuScreen.navigate(0, -1, 0, true);
                }
                break;

            default:
                break;
        }

        // Checked after the scene update, so a scene that turns pauseAllowed off during this tick
        // also blocks the pause in this tick.
        if (Assets.rightSoftPressed() && pauseAllowed)
        {
            Assets.gameState = 25;
            Assets.menuMode = 2;
        }

        // Reached only when none of the early returns fired.
        Assets.endFrame();
    }

    /**
     * Scene 2: a fade in, three lines of dialogue, a first challenge at (256, 388), three more
     * lines, then a fade into scene 4. Because previousState is 2 on that entry, scene 4 starts
     * with its drive-in.
     */
    private void updateIntroSequence()
    {
        switch (stage)
        {
            case 0:
                if (Assets.menuScreen.stepFadeOut())
                {
                    stage = 1;
                    return;
                }
                break;

            case 1:
            {
                // Texts 174 and 175 follow the opening 173, and the third confirm moves on.
                if (Assets.confirmPressed())
                {
                    switch (dialogStep)
                    {
                        case 1:
                            showBlink(174);
                            dialogStep++;
                            break;

                        case 2:
                            showMessage(175);
                            dialogStep++;
                            break;

                        case 3:
                            stage = 2;
                            pauseAllowed = true;
                            break;

                        default:
                            break;
                    }
                }
                Assets.itemPanel.update();
                return;
            }

            case 2:
            {
                stage = 3;
                // Runs once: the challenge starts, and stage 3 drives it until it reports done.
                Assets.challenge.startLevel(256, 388, 2);
                return;
            }

            case 3:
                Assets.challenge.update();
                // Pause is switched off on every tick while the challenge runs.
                pauseAllowed = false;

                if (Assets.challenge.done)
                {
                    stage = 4;
                    showSequence(179, 4);
                    dialogStep = 1;
                    return;
                }
                break;

            case 4:
                if (Assets.confirmPressed())
                {
                    switch (dialogStep)
                    {
                        case 1:
                            showMessage(180);
                            dialogStep++;
                            break;

                        case 2:
                            showSequence(181, 4);
                            dialogStep++;
                            break;

                        // The third confirm only lets the fade start.
                        case 3:
                            dialogStep++;
                            break;

                        default:
                            break;
                    }
                }

                if (dialogStep < 4)
                {
                    Assets.itemPanel.update();
                    return;
                }
                if (Assets.menuScreen.stepFadeIn())
                {
                    enterState(Assets.scene, 4);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Loads the objects of the new scene (loadObjects clears the table first, so a scene without
     * objects ends up empty) and picks the minimap palette rows of the chapter: slot i gets row
     * chapterPalettes[chapter][i], or -1 where the chapter has no such row.
     */
    private void finishSceneSetup()
    {
        loadObjects();
        for (int i = 0; i < 16; i++)
        {
            // For example, chapter 2 gives slot 3 row 22 and slot 7 the value -1.
            paletteIndex[i] = i < chapterPalettes[chapter].length ? chapterPalettes[chapter][i] : -1;
        }
    }

    // Opening sequence: picture panels, scrolling, a fade, then the first dialogue
    private void updateIntro()
    {
        switch(stage)
        {
            case 0:
                // Set on every stage 0 tick.
                Main.cutsceneMode=true;
                if(Main.confirmPressed())
                {
                    // Each confirm shows the next panel (115 to 118). Only dialogStep values 1 to
                    // 4 react, so it must be 1 when this stage starts.
                    switch(dialogStep)
                    {
                        case 1:
                            Main.itemPanel.setupPanel(-1,115,0,0,172,165,88,110);
                            dialogStep=2;
                            lastTime=System.currentTimeMillis();
                            break;
                        case 2:
                            Main.itemPanel.setupPanel(-1,116,0,0,172,165,88,110);
                            dialogStep=3;
                            lastTime=System.currentTimeMillis();
                            break;
                        case 3:
                            Main.itemPanel.setupPanel(-1,117,0,0,172,165,88,110);
                            dialogStep=4;
                            lastTime=System.currentTimeMillis();
                            break;
                        case 4:
                            Main.itemPanel.setupPanel(-1,118,0,0,172,165,88,110);
                            stage=1;
                            lastTime=System.currentTimeMillis();
                            delayTimer=0;
                            break;
                    }
                }
                Main.itemPanel.update();
                break;
            case 1:
                // The scroll runs while distance is below 256. After that delayTimer must pass 25,
                // so the fade starts 26 ticks later.
                if(distance<256)
                {
                    Player.cameraY+=scrollSpeed;
                    // The scroll speed scrollSpeed is negative: far from scrollEndY it grows to
                    // -16, and within 220 of it it eases back toward -4.
                    if(Math.abs(Player.cameraY-scrollEndY)<220)
                    {
                        if(scrollSpeed<-4)scrollSpeed++;
                    }
                    else if(scrollSpeed>-16)scrollSpeed--;
                    // distance measures scroll progress: the speed when it is above 8, otherwise a
                    // flat 4, so the slow final approach still ends the stage.
                    if(Math.abs(scrollSpeed)>8)distance+=Math.abs(scrollSpeed);
                    else distance+=4;
                    // Clamps the scroll so it never passes scrollEndY, whatever speed is left
                    // over.
                    if(Player.cameraY<scrollEndY)Player.cameraY=scrollEndY;
                }
                else if(++delayTimer>25)
                {
                    stage=2;
                    Main.menuScreen.startFadeIn();
                }
                break;
            case 2:
                if(Main.menuScreen.stepFadeIn())
                {
                    // Applied once, when the fade-in completes.
                    Player.layerOffset+=48;
                    stage=3;
                    lastTime=System.currentTimeMillis();
                }
                break;
            case 3:
                // Waits half of duration in milliseconds before stepping the fader, e.g. duration
                // 1000 gives 500 ms; Main.menuScreen.stepFadeOut() must also report true before the stage moves
                // on.
                if(System.currentTimeMillis()-lastTime>duration>>1)
                    if(Main.menuScreen.stepFadeOut())
                    {
                        stage=4;
                        lastTime=System.currentTimeMillis();
                        // Adds an unread list A entry. Stage 4 waits until it is read, and
                        // pauseAllowed is turned on here so the pause menu can be opened to read
                        // it.
                        Main.itemPanel.setupPanel(-1,164,0,0,172,110,88  ,165);
                        addEntryA(123,133);
                        pauseAllowed=true;
                    }
                break;
            case 4:
                if(!hasPendingA())
                {
                    Main.playSound(6);
                    stage=5;
                    lastTime=System.currentTimeMillis();
                    showBlink(165);
                }
                break;
            case 5:
                // Stage 5 keeps easing the camera toward scrollEndY with the same rules as stage
                // 1.
                Player.cameraY+=scrollSpeed;
                if(Math.abs(Player.cameraY-scrollEndY)<220)
                {
                    if(scrollSpeed<-4)scrollSpeed++;
                }
                else if(scrollSpeed>-16)scrollSpeed--;
                if(Player.cameraY<scrollEndY)
                {
                    Player.cameraY=scrollEndY;
                }
                Main.itemPanel.update();
                if(Main.confirmPressed())
                {
                    showMessage(166);
                    stage=6;
                    dialogStep=1;
                    // Pause is off during the five-line dialogue.
                    pauseAllowed=false;
                }
                break;
            case 6:
                if(Main.confirmPressed())
                {
                    // Texts 167 to 170 alternate blink and plain portraits, and the fifth confirm
                    // moves on.
                    switch(dialogStep)
                    {
                        case 1:
                            showBlink(167);
                            dialogStep++;
                            break;
                        case 2:
                            showMessage(168);
                            dialogStep++;
                            break;
                        case 3:
                            showBlink(169);
                            dialogStep++;
                            break;
                        case 4:
                            showMessage(170);
                            dialogStep++;
                            break;
                        case 5:
                            stage=7;
                            pauseAllowed=true;
                            break;
                    }
                }
                Main.itemPanel.update();
                break;
            case 7:
                // Scene 2 is entered once the fade-in completes.
                if (Main.menuScreen.stepFadeIn())
                    enterState(Main.scene,2);
                pauseAllowed = false;
                break;
        }
    }

    private void updateScene4()
    {
        switch(stage)
        {
            case 0:
                // Past 640 the advance pauses while delayTimer counts down. Otherwise it moves 8
                // per tick, so from 0 it crosses 892 after 112 ticks (896).
                if(distance>640&&delayTimer>0)delayTimer--;
                else
                {
                    distance+=8;
                    scrollOffsetX-=4;
                    Main.menuScreen.stepFadeOut();
                }
                if(distance>892)
                {
                    // loadObjects runs here because enterState loaded at stage 0, where scene 4
                    // has no objects.
                    showSequence(134,0);
                    dialogMode=5;
                    stage=1;
                    loadObjects();
                }
                break;
            case 1:
                // dialogMode selects the sub-mode here: 0 is free movement and the others wait
                // on a dialog before returning to 0.
                switch(dialogMode)
                {
                    case 0:
                        // The player moves first, so update's pickup tests and checkTriggers use
                        // the new position.
                        Main.player.move();
                        update();
                        checkTriggers();
                        // While the medals are complete but the cutscene is not done, the gate and
                        // exit checks are skipped.
                        if(AppFlags.allMedalsWon&&
                        !cutsceneDone[0])
                            return;
                        if(!cutsceneDone[0])
                        {
                            // The prompt repeats while the player stays near: confirming it sets
                            // cooldown to 50, so it reopens after that countdown.
                            if(cooldown>0)cooldown--;
                            else if(!cutsceneDone[0]&&
                            isNear(1216,704,64))
                            {
                                dialogMode=3;
                                showSequence(188,2);
                            }
                        }
                        // The west exit needs unlockCounts[1] at 1 or more, the player within 48
                        // px of (40, 351), and the player left of x 40.
                        if (
                                unlockCounts[1]
                        >=                 1     &&isNear(40, 351, 48)&&
                                                 Player.x<                    40)
                        {
                            enterState(Main.scene, 5);
                            return;
                        }
                  // Mode 1: a message-only slot closes on confirm; a challenge slot starts its
                  // challenge on confirm or closes on the right soft key.
                  break;  case 1:
                        Main.itemPanel.update();
                        if(currentType==-1)
                        {
                            if(Main.confirmPressed())dialogMode=0;
                        }
                        else if(Main.confirmPressed()) {Main.startChallenge(currentType); dialogMode=0;}
                        else if(Main.rightSoftPressed())dialogMode=0;
                        break;
                    case 2:
                        Main.itemPanel.update();
                        if(Main.confirmPressed())dialogMode=0;
                        break;
                    case 3:
                        Main.itemPanel.update();
                        if(Main.confirmPressed()) {dialogMode=0;cooldown=50;}
                        break;
                    // Mode 4 closes on confirm and, with a top target, moves on to the scene 6
                    // drive.
                    case 4:
                        Main.itemPanel.update();
                        if(
                        Main.confirmPressed()           )
                        {
                            dialogMode=
                            0;if    (AppFlags.hasTopTarget)
                            enterState(Main.scene,6);
                        }
                    break;  case 5:
                        Main.itemPanel.update();
                        if(Main.confirmPressed())
                        {
                            dialogMode=0;
                            // The medal intro opens only when AppFlags.introShown is clear.
                            if(!AppFlags.introShown)
                                Main.appFlags.openIntro();
                        }
                }
        }
    }

    /**
     * Scene 5: free movement with its single slot. Unlike scenes 4, 8, 10 and 12 it never calls
     * update, so entities, flying items and pickups stay still here.
     */
    private void updateNorth()
    {
        switch(stage)
        {
            case 0:
                switch(dialogMode)
                {
                    case 0:
                        Main.player.handleInput();
                        Main.player.move();
                        checkTriggers();
                        if(Player.x>440&&
                        Player.y >352)
                        {
                            // Leaving to the south-east returns to scene 4. enterState puts the
                            // player at scene 4's default start, so resetPlayer afterwards moves
                            // them to the west entrance at (100, 351).
                            enterState(Main.scene, 4);
                            resetPlayer(100, 351);
                            stage = 1;
                        }
                  break;  case 1:
                        Main.itemPanel.update();
                        if(Main.confirmPressed()) {Main.startChallenge(currentType);dialogMode=0;}
                        else if(Main.rightSoftPressed())dialogMode=0;
                  break;  case 5:
                        Main.itemPanel.update();
                            if(Main.confirmPressed())dialogMode=0;
                }
        }
    }

    /**
     * Scene 8, the chapter 1 hub: free play in mode 0 with exits to scenes 9 and 10, slot dialogs
     * in mode 1, and the closing steps of modes 4 and 5.
     */
    private void updateScene8()
    {
        switch(dialogMode)
        {
            case 0:
                Main.player.handleInput();
                Main.player.move();
                update();
                checkTriggers();
                // The first test has an empty body, so within 64 px of (32, 200) neither exit is
                // checked.
                if(isNear( 32, 200,64))
                ;               else if(isNear(272, 575, 32))
                    enterState(Main.scene, 9);
                else if(isNear(560, 144, 48))
                    enterState(Main.scene, 10);
          break; case 1:
                Main.itemPanel.update();
                if(currentType==-1)
                {
                    if(Main.confirmPressed())dialogMode=0;
                }
                else if(Main.confirmPressed()) {Main.startChallenge(currentType); dialogMode=0;}
                else if(Main.rightSoftPressed())dialogMode=0;
          break; case 5:
                Main.itemPanel.update();
                    // Only when chapterBannerPending is set does closing this dialog clear it, open the
                    // board and flash the chapter banner.
                    if(Main.confirmPressed()){dialogMode=0;if(chapterBannerPending){chapterBannerPending=false;Main.appFlags.showBoard(-1);triggerFlash();}}
          break; case 4:
                Main.itemPanel.update();
                    // With a top target the result moves on to scene 11.
                    if(Main.confirmPressed()){dialogMode=0;if(AppFlags.hasTopTarget)enterState(Main.scene,11);}
        }
    }

    /**
     * Scene 9 runs no entity updates. Its exit at (260, 770) returns to scene 8 at (272, 496), 79
     * px from scene 8's exit into scene 9, outside that exit's 32 px range, so it does not fire at
     * once.
     */
    private void updateExplore()
    {
        switch(dialogMode)
        {
            case 0:
                Main.player.handleInput();
                Main.player.move();
                checkTriggers();
                if(isNear(260,770,16))
                {
                    enterState(Main.scene,8);
                    resetPlayer(272,496);
                }
          break;case 1:
                Main.itemPanel.update();
                if(Main.confirmPressed()) {Main.startChallenge(currentType);dialogMode=0;}
                else if(Main.rightSoftPressed())dialogMode=0;
          break;case 5:
                Main.itemPanel.update();
                    if(Main.confirmPressed())dialogMode=0;
        }
    }

    /**
     * Scene 10: returning to scene 8 places the player at (560, 256), 112 px below the exit into
     * scene 10 at (560, 144), so the 48 px exit test does not fire at once.
     */
    private void updateForest()
    {
        switch(dialogMode)
        {
            case 0:
                Main.player.handleInput();
                Main.player.move();
                update();
                checkTriggers();
                if(isNear(104,416,32))
                {
                    enterState(Main.scene, 8);
                    resetPlayer(560, 256);
                }
      break;  case 1:
                Main.itemPanel.update();
                if(currentType==-1)
                {
                    if(Main.confirmPressed())dialogMode=0;
                }
                else if(Main.confirmPressed()) {Main.startChallenge(currentType); dialogMode=0;}
                else if(Main.rightSoftPressed())dialogMode=0;
      break;  case 5:
                Main.itemPanel.update();
                    if(Main.confirmPressed())dialogMode=0;
        }
    }

    /**
     * Scene 12: unlike the other scene updates, update runs before the player moves.
     */
    private void updateCave()
    {
        switch(dialogMode)
        {
            case 0:
                update();
                Main.player.handleInput();
                Main.player.move();
                checkTriggers();
                // Once allMedalsWon or cutsceneDone[2] is set, the prompt stops, and standing
                // within 20 px of (702, 400) enters scene 13.
                if(!AppFlags.allMedalsWon&&
                !cutsceneDone[2])
                {
                    if(cooldown>0)cooldown--;
                    else if(isNear(702,400,80))
                    {
                        dialogMode=3;
                        showSequence(189,2);
                    }
                }
                else if (isNear(702, 400, 20))
                    enterState(Main.scene, 13);
      break;  case 1:
                Main.itemPanel.update();
                if(currentType==-1)
                {
                    if(Main.confirmPressed())dialogMode=0;
                }
                else if(Main.confirmPressed()) {Main.startChallenge(currentType); dialogMode=0;}
                else if(Main.rightSoftPressed())dialogMode=0;
          break; case 3:
                Main.itemPanel.update();
                if(Main.confirmPressed()) {dialogMode=0;cooldown=50;}
      break;  case 5:
                Main.itemPanel.update();
                if (Main.confirmPressed())
                {
                    dialogMode = 0;
                    if (chapterBannerPending)
                    {
                        chapterBannerPending = false;
                        Main.appFlags.showBoard(-1);
                        triggerFlash();
                    }
                }
        }
    }

    /**
     * Scene 13: the player starts at (446, 192), 32 px from the exit at (448, 160) and outside its
     * 16 px range. The exit returns to scene 12 at (702, 460), 60 px below that scene's 20 px
     * entrance.
     */
    private void updateScene13()
    {
        switch(dialogMode)
        {
            case 0:
                Main.player.handleInput();
                Main.player.move();
                checkTriggers();
                if(isNear(448,160,16))
                {
                    enterState(Main.scene, 12);
                    resetPlayer(702, 460);
                }
      break;  case 1:
                Main.itemPanel.update();
                if(Main.confirmPressed()) {Main.startChallenge(currentType); dialogMode=0;}
                else if(Main.rightSoftPressed())dialogMode=0;
      break;  case 4:
                Main.itemPanel.update();
                // With a top target the result moves on to the ending, scene 14.
                if(Main.confirmPressed()) {dialogMode=0;if(AppFlags.hasTopTarget) enterState(Main.scene,14);}
      break;  case 5:
                Main.itemPanel.update();
                if(Main.confirmPressed())dialogMode=0;
        }
    }

    /**
     * Puts the player at a point with no speed, a matching previous position and frame 0, and
     * clears every movement flag and arrow key so a held direction does not carry over.
     */
    public final void resetPlayer(int startX,int startY)
    {
        Player.x=       startX;
        Player.y =      startY;
        Player.prevX=       startX;
        Player.prevY = startY;
        Main.player.setFrame(0);
        Player.speedX=0;Player.speedY=0;
        Player.movingLeft=Player.movingRight=false;Player.animTick=0;
        Player.movingUp=Player.movingDown=Main.keyUp=Main.keyDown=Main.keyLeft=Main.keyRight=false;
    }

	public static boolean sharedFlag = false;
	public int baseValue;
	public int extraValue;
	public int stepValue;
	public static int sharedCounter = 0;
	public static boolean[] optionFlags = new boolean[3];
	public static final int[] SEQUENCE = {5, 3, 0, 1, 6, 2};
	/**
	 * Counter behind the phone icon blink.
	 */
	private int blinkTimer;
	/**
	 * Last smoke puff's size and shade, left behind by drawCar's loop.
	 */
	private int smokeSize;
	private int smokeShade;
	private int smokeIndex;

	/**
	 * The early exits run in a fixed order. An active wait timer returns before the scene is
	 * painted. Loading and the intro return after it, but before any row drawing, flush, HUD,
	 * phone icon or frame.
	 */
	public final void render(Scene scene, Graphics graphics) {
		if (AppFlags.waitTimer > 0) {
			Assets.appFlags.drawPanel(graphics);
			return;
		}
		// Cleared every frame, so drawPhoneIcon skips the icon only if something sets this again
		// during the same frame.
		Assets.iconHidden = false;
		// The scene's own layers are painted first; everything below draws on top.
		scene.paint(graphics);
		if (Assets.loading) {
			if (trainingPending) {
				Assets.menuScreen.paintBackground(graphics, true);
			}
			// loading progress bar
			graphics.setColor(0);
			graphics.fillRect(38, 204, 100, 8);
			graphics.setColor(16776960);
			// The bar is loadProgress * 5 px wide in three colour bands, so progress 20 fills the
			// 100 px track.
			graphics.fillRect(38, 204, Assets.loadProgress * 5, 2);
			graphics.setColor(13421568);
			graphics.fillRect(38, 206, Assets.loadProgress * 5, 4);
			graphics.setColor(8947712);
			graphics.fillRect(38, 210, Assets.loadProgress * 5, 2);
			return;
		}
		if (AppFlags.introActive) {
			Assets.appFlags.paintIntro(graphics);
			return;
		}
		switch (mission) {
			case 1: {
				// Scene 1 draws the background layer and the menu player only from stage 5, and
				// scrolls on every frame.
				switch (stage) {
					case 5:
					case 6:
					case 7:
						scene.drawAnchored(Assets.backgroundLayer, 0, 0, 368, 900);
						Assets.menuPlayer.advanceFrame(75);
						Assets.menuPlayer.drawSprite(graphics, scene, 300, 920, Assets.menuPlayer.frameIndex);
						break;
				}
				Assets.scene.scrollTo(Player.cameraX, Player.cameraY);
				break;
			}
			case 8: {
				// Scene 8 draws its world only in modes 0, 1 and 5.
				switch (dialogMode) {
					case 0:
					case 1:
					case 5:
						Assets.player.update();
						paintWorld(scene, graphics);
						Assets.player.paint(graphics, scene);
						break;
				}
				break;
			}
			case 12:
			case 13: {
				switch (dialogMode) {
					case 0:
						paintWorld(scene, graphics);
						Assets.player.update();
						Assets.player.paint(graphics, scene);
						break;
					case 1:
					case 3:
					case 4:
					case 5: {
						paintWorld(scene, graphics);
						Assets.player.update();
						Assets.player.paint(graphics, scene);
						break;
					}
				}
				break;
			}
			case 4: {
				switch (stage) {
					case 0:
						// The drive-in tile layer is drawn at (distance, spawnY); the camera
						// follows it only while distance is under 640.
						scene.drawLifted(Assets.tileLayer, 0, 1, distance, spawnY, scene.sprites[Assets.tileLayer]
								.getWidth() >> 1,
								scene.sprites[Assets.tileLayer].getHeight(), 0);
						if (distance > 640) {
							Assets.player.paint(graphics, scene);
						}
						if (distance < 640) {
							// Below 640 the view follows distance and spawnY offset by (80,
							// -80), with scrollOffsetX added only to the scroll target.
							Player.cameraX = distance + 80;
							Player.cameraY = spawnY - 80;
							Assets.scene.scrollTo(Player.cameraX + scrollOffsetX, Player.cameraY);
						} else {
							Assets.player.update();
						}
						break;
					case 1:
						Assets.player.update();
						paintWorld(scene, graphics);
						Assets.player.paint(graphics, scene);
						break;
				}
				break;
			}
			case 10: {
				switch (dialogMode) {
					case 0:
					case 1:
						Assets.player.update();
						paintWorld(scene, graphics);
						Assets.player.paint(graphics, scene);
						break;
				}
				break;
			}
			case 9: {
				switch (dialogMode) {
					case 0:
					case 1:
						Assets.player.update();
						paintWorld(scene, graphics);
						Assets.player.paint(graphics, scene);
						break;
				}
				break;
			}
			case 2:
				// Scene 2's stages 0 to 2 draw the background and three copies of the tile layer,
				// centred at x 256 and one width plus 8 px to each side.
				switch (stage) {
					case 0:
						scene.drawAnchored(Assets.backgroundLayer, 0, 0, 300, 440);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256, 380, scene.sprites[Assets.tileLayer]
								.getWidth() >> 1,
								scene.sprites[Assets.tileLayer].getHeight(), 0);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256 - scene.sprites[Assets.tileLayer].getWidth() - 8,
								380,
								scene.sprites[Assets.tileLayer].getWidth() >> 1,
								scene.sprites[Assets.tileLayer]
										.getHeight(),
								0);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256 + scene.sprites[Assets.tileLayer].getWidth() + 8,
								380,
								scene.sprites[Assets.tileLayer].getWidth() >> 1,
								scene.sprites[Assets.tileLayer]
										.getHeight(),
								0);
						paintWorld(scene, graphics);
						Assets.player.paint(graphics, scene);
						Assets.player.update();
						break;
					case 1:
						scene.drawAnchored(Assets.backgroundLayer, 0, 0, 300, 440);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256, 380, scene.sprites[Assets.tileLayer]
								.getWidth() >> 1,
								scene.sprites[Assets.tileLayer].getHeight(), 0);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256 - scene.sprites[Assets.tileLayer].getWidth() - 8,
								380,
								scene.sprites[Assets.tileLayer].getWidth() >> 1,
								scene.sprites[Assets.tileLayer]
										.getHeight(),
								0);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256 + scene.sprites[Assets.tileLayer].getWidth() + 8,
								380,
								scene.sprites[Assets.tileLayer].getWidth() >> 1,
								scene.sprites[Assets.tileLayer]
										.getHeight(),
								0);
						paintWorld(scene, graphics);
						Assets.player.paint(graphics, scene);
						Assets.player.update();
						break;
					case 2:
						scene.drawAnchored(Assets.backgroundLayer, 0, 0, 300, 440);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256, 380, scene.sprites[Assets.tileLayer]
								.getWidth() >> 1,
								scene.sprites[Assets.tileLayer].getHeight(), 0);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256 - scene.sprites[Assets.tileLayer].getWidth() - 8,
								380,
								scene.sprites[Assets.tileLayer].getWidth() >> 1,
								scene.sprites[Assets.tileLayer]
										.getHeight(),
								0);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256 + scene.sprites[Assets.tileLayer].getWidth() + 8,
								380,
								scene.sprites[Assets.tileLayer].getWidth() >> 1,
								scene.sprites[Assets.tileLayer]
										.getHeight(),
								0);
						paintWorld(scene, graphics);
						Assets.player.paint(graphics, scene);
						Assets.player.update();
						break;
					case 3:
						// Returns from render at once, so this stage skips paintAnimations, flush, the
						// HUD, the phone icon and the frame.
						Assets.challenge.render(graphics, scene);
						return;
					case 4:
						// Same as stages 0 to 2 but without Assets.player.update, so the player does
						// not advance in this stage.
						scene.drawAnchored(Assets.backgroundLayer, 0, 0, 300, 440);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256, 380, scene.sprites[Assets.tileLayer]
								.getWidth() >> 1,
								scene.sprites[Assets.tileLayer].getHeight(), 0);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256 - scene.sprites[Assets.tileLayer].getWidth() - 8,
								380,
								scene.sprites[Assets.tileLayer].getWidth() >> 1,
								scene.sprites[Assets.tileLayer]
										.getHeight(),
								0);
						scene.drawLifted(Assets.tileLayer, 0, 0, 256 + scene.sprites[Assets.tileLayer].getWidth() + 8,
								380,
								scene.sprites[Assets.tileLayer].getWidth() >> 1,
								scene.sprites[Assets.tileLayer]
										.getHeight(),
								0);
						paintWorld(scene, graphics);
						Assets.player.paint(graphics, scene);
						break;
				}
				break;
			case 5: {
				switch (stage) {
					case 0:
						Assets.player.update();
						Assets.player.attach(scene);
						Assets.player.paint(graphics, scene);
						break;
				}
				break;
			}
			case 6: {
				Assets.scene.scrollTo(Player.cameraX, Player.cameraY);
				break;
			}
			case 11: {
				Assets.player.update();
				// no move() runs in the lift scene: the camera is put on the player (the lift) here, as in scene 5
				Assets.player.attach(scene);
				if (dropPhase != 2) {
					// dropPhase 2 leaves out the background and track, but both halves below are
					// still drawn.
					scene.drawAnchored(Assets.backgroundLayer, 0, 0, crashX - 32, crashY + 16);
					paintWorld(scene, graphics);
					Assets.player.paint(graphics, scene);
				}
				scene.drawLifted(Assets.leftHalfLayer, 0, 4, crashX, crashY + 48,
						scene.sprites[Assets.leftHalfLayer].getWidth()
								>> 1,
						scene.sprites[Assets.leftHalfLayer].getHeight(), dropHeight);
				// Placed half the left layer's width past crashX, and drawn with dropHeight +
				// 26 where the left half uses dropHeight.
				scene.drawLifted(Assets.rightHalfLayer, 0, 4,
						crashX + (scene.sprites[Assets.leftHalfLayer]
								.getWidth() >> 1),
						crashY + 48, 0, scene.sprites[Assets.rightHalfLayer].getHeight(),
						dropHeight + 26);
				break;
			}
			// The two halves are drawn at the glide point with lift arguments 64 and 90, in the
			// place where scene 11 passes dropHeight, and the player is placed without moving.
			case 14: {
				paintWorld(scene, graphics);
				scene.drawLifted(Assets.leftHalfLayer, 0, 4, glideCenterX, glideCenterY,
						scene.sprites[Assets.leftHalfLayer].getWidth() >> 1,
						scene.sprites[Assets.leftHalfLayer].getHeight(), 64);
				scene.drawLifted(Assets.rightHalfLayer, 0, 4,
						glideCenterX + (scene.sprites[Assets.leftHalfLayer]
								.getWidth() >> 1),
						glideCenterY, 0, scene.sprites[Assets.rightHalfLayer].getHeight(), 90);
				Assets.player.place(scene, Player.x, Player.y, 0);
				break;
			}
		}
		// Animations are painted for chapters 0 and 2; chapter 1 gets them through paintWorld in
		// scene 10.
		if (chapter == 0 || chapter == 2) {
			Assets.paintAnimations(graphics, scene);
		}
		// The player's prepare and commit are skipped in the chapter 0 scenes before 4 and during
		// scene 4's drive-in.
		if (chapter == 0 && (mission < 4 || (mission == 4 && stage == 0))) {
			;
		} else {
			Assets.player.prepare();
			Assets.player.commit(scene);
		}
		scene.flush();
		// When collected items are pending for this chapter, dialogMode is 0 and reminderTicks
		// exceeds 40, the frame stops here. Entities, HUD, phone icon and frame are not drawn,
		// and the dialog only while reminderShown.
		if (!AppFlags.reminderDone && Assets.appFlags.countCollected(chapter) > 0 && dialogMode == 0
				&& AppFlags.reminderTicks > 40) {
			if (AppFlags.reminderShown) {
				paintDialog(graphics);
				Assets.paintSoftKeys(graphics, -1, 3);
			}
			return;
		}
		// The overlay pass gets a null scene. drawObjects reads the scene only behind
		// !overlayPass, so this pass uses graphics alone.
		drawObjects(null, graphics, true);
		if (chapter == 0 && (mission < 4 || (mission == 4 && stage == 0))) {
			;
		} else {
			Assets.player.paintOverlay(graphics);
		}
		// Dialogs, soft keys and per-scene HUD are drawn after the world.
		switch (mission) {
			case 8: {
				switch (dialogMode) {
					case 1:
						paintDialog(graphics);
						// The soft keys follow the slot type, matching updateScene8's mode 1: a
						// message-only slot reacts to confirm alone, and a challenge slot also
						// reacts to the right soft key.
						if (currentType == -1) {
							Assets.paintSoftKeys(graphics, -1, 3);
						} else {
							Assets.paintSoftKeys(graphics, 5, 4);
						}
						break;
					case 4:
					case 5:
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
			case 1: {
				switch (stage) {
					case 0:
						Assets.itemPanel.paint(graphics);
						Assets.arrowSprite.setTransform(Sprite.TRANS_ROT180);
						Assets.arrowSprite.setRefPixelPosition(8, 212);
						Assets.arrowSprite.paint(graphics);
						break;
					case 1:
						drawCar(graphics, false, true, false);
						break;
					case 2:
						drawCar(graphics, false, true, false);
						Assets.menuScreen.paintFade(graphics, false, false);
						break;
					case 3:
						// Matches updateIntro's stage 3 wait: black with the panel for the first
						// half of duration, then the car and the fade.
						if (System.currentTimeMillis() - lastTime > (duration >> 1)) {
							drawCar(graphics, true, true, true);
							Assets.menuScreen.paintFade(graphics, false, false);
						} else {
							graphics.setColor(0);
							graphics.fillRect(0, 0, 176, 220);
							Assets.itemPanel.paint(graphics);
						}
						break;
					case 4:
						drawCar(graphics, true, true, true);
						// Once the entry has been read, the fade is drawn. Until then, after the
						// half-duration wait, panel 164 is set up again and painted on every
						// frame.
						if (!hasPendingA()) {
							Assets.menuScreen.paintFade(graphics, false, false);
						} else if (System.currentTimeMillis() - lastTime > (duration >> 1)) {
							Assets.itemPanel.setupPanel(-1, 164, 0, 0, 172, 110, 88, 165);
							Assets.itemPanel.paint(graphics);
						}
						break;
					case 5:
						drawCar(graphics, true, true, false);
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
					case 6:
						drawCar(graphics, true, true, false);
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
					case 7:
						drawCar(graphics, true, true, false);
						Assets.menuScreen.paintFade(graphics, false, false);
						break;
				}
				break;
			}
			case 2: {
				switch (stage) {
					case 0:
						Assets.menuScreen.paintFade(graphics, false, false);
						break;
					case 1:
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
					case 4:
						// The dialog shows until the third confirm of stage 4, then the fade into
						// scene 4.
						if (dialogStep < 4) {
							paintDialog(graphics);
							Assets.paintSoftKeys(graphics, -1, 3);
						} else {
							Assets.menuScreen.paintFade(graphics, false, false);
						}
						break;
				}
				break;
			}
			case 4: {
				switch (stage) {
					case 0:
						Assets.menuScreen.paintFade(graphics, false, false);
						break;
					case 1:
						switch (dialogMode) {
							case 0:
								Assets.player.paintSelection(graphics);
								break;
							case 1:
								paintDialog(graphics);
								if (currentType == -1) {
									Assets.paintSoftKeys(graphics, -1, 3);
								} else {
									Assets.paintSoftKeys(graphics, 5, 4);
								}
								break;
							case 2:
							case 3:
							case 4:
							case 5:
								paintDialog(graphics);
								Assets.paintSoftKeys(graphics, -1, 3);
								break;
						}
						break;
				}
				break;
			}
			case 5: {
				switch (dialogMode) {
					case 1:
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, 5, 4);
						break;
					case 5:
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
			case 6: {
				// Scene 6 shows the car alone, with no bonnet, smoke or problem figure.
				drawCar(graphics, false, false, false);
				break;
			}
			case 11: {
				// The icon follows the lift: it sits at crashY + 48 - dropHeight, converted to
				// screen coordinates.
				Assets.appFlags.drawIcon(graphics, crashX - (Player.cameraX - 88),
						crashY + 48 - dropHeight - (Player.cameraY - 110));
				break;
			}
			case 12:
			case 13: {
				switch (dialogMode) {
					case 1:
						paintDialog(graphics);
						if (currentType == -1) {
							Assets.paintSoftKeys(graphics, -1, 3);
						} else {
							Assets.paintSoftKeys(graphics, 5, 4);
						}
						break;
					case 3:
					case 4:
					case 5:
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
			case 14: {
				// The icon sits 64 px above the glide point.
				Assets.appFlags.drawIcon(graphics, glideCenterX - (Player.cameraX - 88), glideCenterY - 64 - (Player.cameraY - 110));
				Assets.menuScreen.paintLogo(graphics, 0, -55);
				if (sequenceStep == 1) {
					Assets.itemPanel.update();
					paintDialog(graphics);
				}
				Assets.paintSoftKeys(graphics, -1, 3);
				break;
			}
			case 10: {
				switch (dialogMode) {
					case 0:
						Assets.player.paintChoice(graphics);
						break;
					case 1:
						paintDialog(graphics);
						if (currentType == -1) {
							Assets.paintSoftKeys(graphics, -1, 3);
						} else {
							Assets.paintSoftKeys(graphics, 5, 4);
						}
						break;
					case 5:
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
			case 9: {
				switch (dialogMode) {
					case 1:
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, 5, 4);
						break;
					case 5:
						paintDialog(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
		}
		// Chapter 0 never shows the finish banner. bannerTimer drops by one per frame. Above 40
		// the overlay is painted, and from 21 to 40 a flash is triggered. The frame that takes it
		// below 0 still draws before the flag clears.
		if (finishReached && chapter != 0) {
			bannerTimer--;
			if (bannerTimer < 0) {
				finishReached = false;
			}
			Assets.drawText(graphics, 241, 88, 90, 17, 0);
			if (chapter == 1) {
				Assets.drawText(graphics, 33, 88, 110, 17, 0);
			} else if (chapter == 2) {
				Assets.drawText(graphics, 35, 88, 110, 17, 0);
			}
			if (bannerTimer > 40) {
				Assets.appFlags.drawIcon(graphics, 88, 110);
			} else if (bannerTimer > 20) {
				AppFlags.spawnBurst(88, 110, 88, 0, 32);
			}
			AppFlags.updateParticles();
			AppFlags.drawParticles(graphics);
		}
		// Phone icon, pending message and frame come last, so they sit on top of everything else.
		drawPhoneIcon(graphics);
		if (Assets.messageId != 0) {
			Assets.updateMessage();
			Assets.paintMessage(graphics);
		}
		Assets.paintFrame(graphics);
	}

	/**
	 * Drawn only while pausing is allowed. With the 28 px tall sprite loaded in the constructor it
	 * lands at (2, 190).
	 */
	public final void drawPhoneIcon(Graphics graphics) {
		if (pauseAllowed) {
			if (Assets.iconHidden) {
				return;
			}
			// blink while entries are pending
			if (!hasPendingA() && !hasPendingB()) {
				phoneSprite.setFrame(0);
			} else {
				// blinkTimer runs 1 to 21 and then resets, so frame 1 shows for 9 calls and frame 0 for
				// 12, a 21-call period. blinkTimer keeps its value while nothing is pending, so the
				// next blink resumes mid-cycle.
				blinkTimer++;
				if (blinkTimer < 10) {
					phoneSprite.setFrame(1);
				} else {
					phoneSprite.setFrame(0);
				}
				if (blinkTimer > 20) {
					blinkTimer = 0;
				}
			}
			phoneSprite.setPosition(2, 220 - phoneSprite.getHeight()
					- 2);
			phoneSprite.paint(graphics);
		}
	}

	/**
	 * Paints the opening car straight onto graphics at (distance, spawnY) in world space, with the
	 * bonnet overlay, the problem figure and a puff of smoke each optional. The smoke sits 24 px
	 * further right when the bonnet is not shown.
	 */
	private void drawCar(Graphics graphics, boolean showBonnet, boolean showSmoke,
						   boolean showProblem) {
		// World positions become screen positions by subtracting the camera minus (88, 110), the centre
		// of the 176x220 screen. For example, distance 300 with Player.cameraX 250 lands at x 138.
		Assets.carSprite.setRefPixelPosition(distance - (Player.cameraX - 88),
				spawnY - (Player.cameraY - 110));
		Assets.carSprite.paint(graphics);
		if (showBonnet) {
			// The bonnet sits 21 px right of and 71 px above the car's reference point.
			Assets.mustangBonnetSprite.setRefPixelPosition(distance + 21
					- (Player.cameraX - 88), spawnY - 71 - (Player.cameraY - 110));
			Assets.mustangBonnetSprite.paint(graphics);
		}
		if (showProblem) {
			// The problem figure stands 76 px right and 10 px up, anchored at its bottom centre.
			Assets.carProblemSprite.setRefPixelPosition(distance + 76
					- (Player.cameraX - 88), spawnY - 10 - (Player.cameraY - 110));
			Assets.carProblemSprite.paint(graphics);
		}
		if (showSmoke) {
			int offset = 0;
			if (!showBonnet) {
				offset += 24;
			}
			// grey particles of random size and shade
			for (smokeIndex = 0; smokeIndex < 6; smokeIndex++) {
				// smokeIndex, smokeShade and smokeSize are instance fields reused as loop counter, shade
				// and diameter, so after this call they hold the last particle's values. One shade
				// value goes into red, green and blue alike.
				smokeShade = 0xB4 + Assets.random(0x46);
				graphics
						.setColor((smokeShade << 16) + (smokeShade << 8) + smokeShade);
				smokeSize = 3 + Assets.random(6);
				graphics.fillArc(distance + offset + 40
								- (Player.cameraX - 88) + Assets.random(12),
						spawnY - 10 - (Player.cameraY - 110) - 32
								- Assets.random(12), smokeSize, smokeSize, 0, 360);
			}
		}
	}

	/**
	 * True when any of the first countA entries has done flag 0. The phone icon blinks and scene
	 * 1's stage 4 waits while this holds.
	 */
	public final boolean hasPendingA() {
		for (int i = 0; i < countA; i++) {
			if (entriesA[i][2] == 0)
				return true;
		}
		return false;
	}

	/**
	 * Same test for list B; addEntryB stores each entry as read.
	 */
	public final boolean hasPendingB() {
		for (int i = 0; i < countB; i++) {
			if (entriesB[i][2] == 0)
				return true;
		}
		return false;
	}

	public final void addEntryA(int labelId, int textId) {
		// Entries without a help page get -1 and start pending.
		addEntryAFull(labelId, textId, -1, false);
	}

	/**
	 * A help page other than -1 lets the pause menu jump from this entry's text to that help page
	 * with the right soft key.
	 */
	public final void addTaggedEntryA(int labelId, int textId, int helpPage) {
		addEntryAFull(labelId, textId, helpPage, false);
	}

	/**
	 * A pair already present is ignored, even with a different help page or done flag, so the first
	 * insert wins. Once 40 entries are held, new ones are dropped without notice, and nothing here
	 * removes entries.
	 */
	public final void addEntryAFull(int labelId, int textId, int helpPage, boolean done) {
		for (int i = 0; i < countA; i++) {
			if ((entriesA[i][0] == labelId) && (entriesA[i][1] == textId)) {
				return;
			}
		}
		if (countA < entriesA.length) {
			entriesA[countA][0] = labelId;
			entriesA[countA][1] = textId;
			if (done) {
				entriesA[countA][2] = 1;
			} else {
				entriesA[countA][2] = 0;
			}
			entriesA[countA][3] = helpPage;
			countA++;
		}
	}

	/**
	 * Adds a read entry to list B unless the same label and text pair is already there; with 40
	 * entries held, the call is ignored.
	 */
	public final void addEntryB(int labelId, int textId) {
		for (int i = 0; i < countB; i++) {
			if ((entriesB[i][0] == labelId) && (entriesB[i][1] == textId)) {
				return;
			}
		}
		try {
			if (countB < entriesB.length) {
				entriesB[countB][0] = labelId;
				entriesB[countB][1] = textId;
				entriesB[countB][2] = 1;
				countB++;
			}
		} catch (Exception ex) {
		}
	}

    public int selection;
    public int offset;
    public int counter;







    public static int playerSpriteFrame;






    /**
     * Pause menu screen: 0 main list, 1 and 2 the two entry lists, 3 minimap, 4 status screen with
     * a stars view, 5 paged help, 6 and 7 the text of a list A or list B entry.
     */
    private int menuState;
    /**
     * Text ids of the five main menu rows, passed to MainCanvas.drawText. In state 0 the cursor
     * indexes this array, and its order must match the cases below.
     */
    private final int[] menuTextIds = {119, 120, 121, 122, 229};
    /**
     * Row in the main list, or entry index inside a list. Each sub-screen's back key restores the
     * main row it came from.
     */
    private int cursor;
    /**
     * Help page 0 to 5, wrapping at both ends.
     */
    private int page;
    /**
     * Toggled by the right soft key on screen 4 to switch between the status screen and the stars.
     */
    private boolean showStars;

    private int rowHeight;
    /**
     * Rows that fit in a list: (220 - 2 * 32) / 16 = 9.
     */
    private int visibleRows;
    private int listIndex;
    private int tileX;
    private int tileY;

    public int[] shadePixels;
    public int[] boxPixels;
    public int shadeWidth;
    public int shadeHeight;
    public int shadeRow;
    public int pixelX;
    public int pixelY;
    public int pixelColor;
    /**
     * particleCycle and particleDelay pace markPickup across all its calls, whichever pickup makes
     * them.
     */
    public int particleCycle;
    public int particleDelay;


    /**
     * Handles one tick of pause menu input and returns true when the menu should close: the right
     * soft key on the main list, or the left soft key while reading an entry. Arrow and fire flags
     * are cleared after use so one press acts once.
     */
    public final boolean updatePauseMenu() {
        switch (menuState) {
            case 0:
                if (MainCanvas.keyUp) {
                    MainCanvas.keyUp = false;
                    // The main list wraps from top to bottom and back.
                    if (--cursor < 0) {
                        cursor = menuTextIds.length - 1;
                    }
                } else if (MainCanvas.keyDown) {
                    MainCanvas.keyDown = false;
                    if (++cursor >= menuTextIds.length) {
                        cursor = 0;
                    }
                } else if (MainCanvas.keyFire || MainCanvas.leftSoftPressed()) {
                    MainCanvas.keyFire = false;
                    switch (cursor) {
                        case 0:
                            menuState = 1;
                            // Entering a list selects the highest index, which is the topmost
                            // entry drawn. With an empty list the cursor stays 0 and only the
                            // back key responds.
                            if (countA > 0)
                                cursor = countA - 1;
                            break;
                        case 1:
                            menuState = 2;
                            if (countB > 0)
                                cursor = countB - 1;
                            break;
                        case 2:
                            menuState = 3;
                            initMinimapZoom();
                            cursor = 0;
                            break;
                        case 3:
                            menuState = 4;
                            cursor = 0;
                            showStars = false;
                            break;
                        case 4:
                            menuState = 5;
                            cursor = 0;
                            break;
                        default:
                            break;
                    }
                }
                // Checked after the key handling, so the right soft key still closes the menu in a
                // tick where a row was chosen.
                if (MainCanvas.rightSoftPressed())
                    return true;
                break;
            case 1:
                if (countA > 0) {
                    // Up raises the index because paintMenu draws the highest index at the top;
                    // the list clamps instead of wrapping.
                    if (MainCanvas.keyUp) {
                        MainCanvas.keyUp = false;
                        if (++cursor >= countA) {
                            cursor = countA - 1;
                        }
                    } else if (MainCanvas.keyDown) {
                        MainCanvas.keyDown = false;
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                    } else if (MainCanvas.keyFire || MainCanvas.leftSoftPressed()) {
                        MainCanvas.keyFire = false;
                        // Opening an entry marks it read, which stops the phone icon blink once no
                        // unread entries remain.
                        MainCanvas.itemPanel.setupPanel(-1, entriesA[cursor][1], 128, 0, 152, 193, 88, 110);
                        entriesA[cursor][2] = 1;
                        menuState = 6;
                    }
                }
                // Back returns to main row 0; the other sub-screens return to rows 1 to 4 in the
                // same way.
                if (MainCanvas.rightSoftPressed()) {
                    menuState = 0;
                    cursor = 0;
                }
                break;
            case 2:
                if (countB > 0) {
                    if (MainCanvas.keyUp) {
                        MainCanvas.keyUp = false;
                        if (++cursor >= countB) {
                            cursor = countB - 1;
                        }
                    } else if (MainCanvas.keyDown) {
                        MainCanvas.keyDown = false;
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                    } else if (MainCanvas.keyFire || MainCanvas.leftSoftPressed()) {
                        MainCanvas.keyFire = false;
                        chosenId = entriesB[cursor][1];

                        MainCanvas.itemPanel.setupPanel(-1, chosenId, 128, 0, 152, 193, 88, 110);
                        entriesB[cursor][2] = 1;
                        menuState = 7;
                    }
                }
                if (MainCanvas.rightSoftPressed()) {
                    menuState = 0;
                    cursor = 1;
                }
                break;
            case 3:
                if (MainCanvas.rightSoftPressed()) {
                    menuState = 0;
                    cursor = 2;
                }
                updateMinimapZoom();
                break;
            case 4:
                // The confirm flags are cleared too, so the main list does not see the same press
                // again.
                if (MainCanvas.leftSoftPressed() || MainCanvas.keyFire) {
                    MainCanvas.keyFire = false;
                    MainCanvas.confirmReleased = false;
                    MainCanvas.confirmHeld = false;
                    menuState = 0;
                    cursor = 3;
                } else if (MainCanvas.rightSoftPressed()) {
                    showStars = !showStars;
                }
                break;
            case 5:
                if (MainCanvas.keyLeft) {
                    MainCanvas.keyLeft = false;
                    if (--page < 0) {
                        page = 5;
                    }
                } else if (MainCanvas.keyRight) {
                    MainCanvas.keyRight = false;
                    if (++page > 5) {
                        page = 0;
                    }
                }
                if (MainCanvas.rightSoftPressed()) {
                    menuState = 0;
                    cursor = 4;
                }
                break;
            case 6:
                MainCanvas.itemPanel.update();
                // An entry with a help page sends the right soft key to that page (screen 5),
                // whose back key then leads to main row 4 rather than to the list.
                if (entriesA[cursor][3] != -1) {
                    if (MainCanvas.rightSoftPressed()) {
                        menuState = 5;
                        page = entriesA[cursor][3];
                    }
                } else if (MainCanvas.rightSoftPressed()) {
                    menuState = 1;
                }
                // The left soft key closes the menu straight from the entry text.
                if (MainCanvas.leftSoftPressed()) {
                    menuState = 0;
                    cursor = 0;
                    return true;
                }
                break;
            case 7:
                MainCanvas.itemPanel.update();
                if (MainCanvas.rightSoftPressed()) {
                    menuState = 2;
                    break;
                }
                if (MainCanvas.leftSoftPressed()) {
                    menuState = 0;
                    cursor = 0;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the pause menu for the current screen: background, screen content, the translucent
     * shade, the content that must stay above the shade, and finally the border frame.
     */
    public final void paintMenu(Graphics g) {
        MainCanvas.menuScreen.paintBackground(g, false);
        listTop = 32;
        rowHeight = 16;
        visibleRows = (220 - (listTop << 1)) / rowHeight;
        switch (menuState) {
            case 0:
                for (rowIndex = 0; rowIndex < menuTextIds.length; rowIndex++) {
                    // Rows are 20 px apart from y 64; the highlight starts 2 px below the row's y
                    // and is 14 px tall.
                    if (cursor == rowIndex) {
                        g.setColor(26163);
                        g.fillRect(0, 64 + rowIndex * 20 + 2, 176, 14);
                    }
                    MainCanvas.drawText(g, menuTextIds[rowIndex], 40, 64 + rowIndex * 20, 20, 0);

                    // Rows 0 and 1 get a marker icon while their list holds unread entries.
                    if (rowIndex == 0 && hasPendingA()) {
                        iconSprite.setFrame(1);
                        iconSprite.setPosition(12, 64 + rowIndex * 20);
                        iconSprite.paint(g);
                    } else if (rowIndex == 1 && hasPendingB()) {
                        iconSprite.setFrame(1);
                        iconSprite.setPosition(12, 64 + rowIndex * 20);
                        iconSprite.paint(g);
                    }
                }
                MainCanvas.paintSoftKeys(g, 11, 226);
                break;
            case 1:
                MainCanvas.drawText(g, 119, 88, 8, 17, 0);
                if (countA > 0) {
                    // the list is drawn from the highest index downwards, centred on the cursor
                    listIndex = cursor + (visibleRows >> 1);
                    for (rowIndex = 0; rowIndex < visibleRows; rowIndex++) {
                        // With the cursor at 5 and 9 rows, listIndex starts at 9, so the rows show
                        // indices 9 down to 1 and the cursor lands on the middle row 4. Indices
                        // outside 0 to countA - 1 leave blank rows.
                        if (listIndex >= 0 && listIndex < countA) {
                            if (listIndex == cursor) {
                                g.setColor(26163);
                                g.fillRect(0, listTop + rowIndex * rowHeight + 2, 176, 15);
                            }
                            MainCanvas.drawText(g, entriesA[listIndex][0], 40, listTop + rowIndex * rowHeight, 20, 0);
                            if (entriesA[listIndex][2] == 0)
                                iconSprite.setFrame(0);
                            else
                                iconSprite.setFrame(2);
                            iconSprite.setPosition(12, listTop + rowIndex * rowHeight);
                            iconSprite.paint(g);
                        }
                        listIndex--;
                    }
                }
                MainCanvas.paintSoftKeys(g, 7, 226);
                break;
            case 2:
                MainCanvas.drawText(g, 120, 88, 8, 17, 0);
                if (countB > 0) {
                    listIndex = cursor + (visibleRows >> 1);
                    for (rowIndex = 0; rowIndex < visibleRows; rowIndex++) {
                        if (listIndex >= 0 && listIndex < countB) {
                            if (listIndex == cursor) {
                                g.setColor(26163);
                                g.fillRect(0, listTop + rowIndex * rowHeight + 2, 176, 15);
                            }
                            MainCanvas.drawText(g, entriesB[listIndex][0], 40, listTop + rowIndex * rowHeight, 20, 0);
                                if (entriesB[listIndex][2] == 0)
                                    iconSprite.setFrame(0);
                                else
                                    iconSprite.setFrame(2);
                                iconSprite.setPosition(12, listTop + rowIndex * rowHeight);
                                iconSprite.paint(g);
                        }
                        listIndex--;
                    }
                }
                MainCanvas.paintSoftKeys(g, 7, 226);
                break;
            case 4:
                MainCanvas.drawText(g, 122, 88, 8, 17, 0);
                MainCanvas.paintSoftKeys(g, 9, 3);
                break;
            case 5:
                MainCanvas.drawBackdrop(g, 12);
                MainCanvas.drawText(g, Help.titles[page], 88, 20, 33, 0);
                Help.pageChanged = false;
                MainCanvas.appFlags.drawScoreTable(g, page);
                MainCanvas.paintSoftKeys(g, 7, -1);
                break;
            case 6:
                MainCanvas.itemPanel.paint(g);
                // The soft keys offer the help page only for entries that have one.
                if (entriesA[cursor][3] != -1)
                    MainCanvas.paintSoftKeys(g, 243, 227);
                else
                    MainCanvas.paintSoftKeys(g, 228, 227);
                break;
            case 7:
                MainCanvas.itemPanel.paint(g);
                MainCanvas.paintSoftKeys(g, 228, 227);
                break;
            default:
                break;
        }
        // The translucent shade lies between the two switches. Content from the first switch
        // is shaded, content from the second is drawn on top, and the frame covers everything
        // last.
        drawShade(g);
        switch (menuState) {
            case 3:
                MainCanvas.drawText(g, 121, 88, 8, 17, 0);
                drawMinimap(g, 32);
                // drawMinimap may narrow the clip, so the full screen clip is restored before the soft
                // keys are drawn.
                g.setClip(0, 0, 176, 220);
                MainCanvas.paintSoftKeys(g, 7, -1);
                break;
            case 4:
                if (showStars) {
                    MainCanvas.drawText(g, 13, 88, 32, 17, 0);
                    // Five stars 22 px apart centred on the screen: x = (i - 2) * 22 + 80 gives
                    // 36, 58, 80, 102 and 124.
                    for (int i = 0; i < 5; i++) {
                        if (i < rankPosition)
                            MainCanvas.starSprite.setFrame(4);
                        else
                            MainCanvas.starSprite.setFrame(3);
                        MainCanvas.starSprite.setPosition((i - 2) * 22 + (176 >> 1) - 8, 102);
                        MainCanvas.starSprite.paint(g);
                    }
                } else {
                    MainCanvas.appFlags.drawScreen(g, false);
                    MainCanvas.paintSoftKeys(g, 9, 3);
                }
                break;
            case 5:
                // Paging arrows at both top corners, one rotated 90 degrees and the other 270.
                MainCanvas.arrowSprite.setTransform(Sprite.TRANS_ROT90);
                MainCanvas.arrowSprite.setRefPixelPosition(162, 14);
                MainCanvas.arrowSprite.paint(g);
                MainCanvas.arrowSprite.setTransform(Sprite.TRANS_ROT270);
                MainCanvas.arrowSprite.setRefPixelPosition(14, 14);
                MainCanvas.arrowSprite.paint(g);
                break;
            default:
                break;
        }
        drawFrame(g);
    }

    /**
     * Tiles backgroundImage into 4 px strips along the left, top, right and bottom edges by
     * clipping to each strip in turn, then draws three outlined rectangles just inside and leaves
     * the clip at full screen.
     */
    private void drawFrame(Graphics g) {
        g.setClip(0, 0, 4, 220);
        tileX = 0;
        tileY = 0;
        while (tileY < 220) {
            g.drawImage(backgroundImage, tileX, tileY, Graphics.LEFT | Graphics.TOP);
            tileY += backgroundImage.getHeight();
        }
        g.setClip(0, 0, 176, 4);
        tileX = 0;
        tileY = 0;
        while (tileX < 176) {
            g.drawImage(backgroundImage, tileX, tileY, Graphics.LEFT | Graphics.TOP);
            tileX += backgroundImage.getWidth();
        }
        g.setClip(172, 0, 4, 220);
        tileX = 172;
        tileY = 0;
        while (tileY < 220) {
            g.drawImage(backgroundImage, tileX, tileY, Graphics.LEFT | Graphics.TOP);
            tileY += backgroundImage.getHeight();
        }
        g.setClip(0, 216, 176, 4);
        tileX = 0;
        tileY = 216;
        while (tileX < 176) {
            g.drawImage(backgroundImage, tileX, tileY, Graphics.LEFT | Graphics.TOP);
            tileX += backgroundImage.getWidth();
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(11184298);
        g.drawRect(3, 3, 167, 211);
        g.setColor(6184542);
        g.drawRect(5, 5, 167, 211);
        g.setColor(0);
        g.drawRect(4, 4, 167, 211);
    }

    /**
     * Covers the screen with one translucent colour. The 176 by 27 pixel strip and its image are
     * built once and then drawn 9 times, 243 px in all, enough for the 220 px screen.
     */
    public final void drawShade(Graphics g) {
        // translucent strip, built once and tiled down the screen
        if (shadePixels == null) {
            shadeWidth = 176;
            shadeHeight = 27;
            shadePixels = new int[shadeWidth * shadeHeight];
            for (pixelY = 0; pixelY < shadeHeight; pixelY++) {
                for (pixelX = 0; pixelX < shadeWidth; pixelX++) {
                    pixelColor = -2137141674;
                    shadePixels[pixelX + pixelY * shadeWidth] = pixelColor;
                }
            }
        }
        // drawn as an image: MicroEmulator's drawRGB neither blends the alpha nor clips
        if (shadeImage == null)
            shadeImage = Image.createRGBImage(shadePixels, shadeWidth, shadeHeight, true);
        for (shadeRow = 0; shadeRow < 9; shadeRow++)
            g.drawImage(shadeImage, 0, 0 + shadeRow * shadeHeight, Graphics.TOP | Graphics.LEFT);
    }

    private Image shadeImage;

    /**
     * Fills a box with a fixed colour from a 32 by 32 buffer read with scanlength w, so w times h
     * must stay at or below 1024.
     */
    public final void drawBox(Graphics g, int x, int y, int w, int h) {
        if (boxPixels == null) {
            boxPixels = new int[32 * 32];
            for (pixelY = 0; pixelY < 32; pixelY++) {
                for (pixelX = 0; pixelX < 32; pixelX++) {
                    pixelColor = -1071504811;
                    boxPixels[pixelX + pixelY * 32] = pixelColor;
                }
            }
        }
        g.drawRGB(boxPixels, 0, w, x, y, w, h, true);
    }

    /**
     * Sparkles at a pickup. Every fifth call spawns a dust particle somewhere across width, and
     * particleCycle, counting 4 down to 0, adds a smoke particle up to height above it on its
     * values 4 and 3. The counters are shared fields, so several pickups on screen split one rate
     * between them.
     */
    public final void markPickup(int x, int y, int width, int height, int layer) {
        if (++particleDelay > 4) {
            particleDelay = 0;
            if (--particleCycle < 0)
                particleCycle = 4;
            MainCanvas.scene.particles.spawn(MainCanvas.dustParticle, x - (width >> 1) + MainCanvas.random(width), y - 5, 2 - MainCanvas.random(4) << 14, -MainCanvas.random(15) << 14, 10, layer);
            if (particleCycle > 2)
                MainCanvas.scene.particles.spawn(MainCanvas.smokeParticle, x - (width >> 1) + MainCanvas.random(width),
                        y - MainCanvas.random(height) - 5, 0, 0, 10, layer);
        }
    }

    /**
     * True within one screen size of the camera on each side, a 352 by 440 window, so objects just
     * off screen are still drawn and event sprites keep flying until well clear.
     */
    private boolean isOnScreen(int x, int y) {
        if (x >= Player.cameraX - 176 && x <= Player.cameraX + 176 && y >= Player.cameraY - 220 && y <= Player.cameraY + 220) {
            return true;
        }
        return false;
    }

    /**
     * Fills the entity table for the current mission; scene 4 has objects only at stage 1.
     */
    private void loadObjects() {
        clearObjects();
        switch (mission) {
            case 4:
                if (stage == 1) {
                    // Type 4 with bits 20 and extra 32 stores (20 << 16) + (32 << 8) in [9]:
                    // half-width 10 and half-height 16. It is hit with Player.centerX within 9 px
                    // and hitZ strictly between 68 and 100.
                    addObject(4, 848, 135, 68, 20, 32);
                    addObject(4, 816, 135, 68, 20, 32);
                    addObject(4, 464, 135, 68, 20, 32);
                    addObject(4, 113, 103, 68, 20, 32);
                    addObject(0, 626, 976, 0);
                    // The seven-argument form sets pickup id 1 on this type 0 object.
                    addObject(0, 340, 962, 0, 1, 0, 0);
                    // A type-19 object drives the shared random event while this mission and stage
                    // are current.
                    addObject(19, 1, 1, 0, 100, 80);
                    return;
                }
                break;
            case 8:
                addObject(8, 330, 519, 0);
                addObject(11, 408, 295, 0);
                addObject(8, 458, 279, 0);
                addObject(9, 400, 475, 0, 1020, 400);
                // Pickup 6 on a type 10 object that starts at x -200 and moves toward x 655.
                addObject(10, -200, 480, 0, 6, 655, 0);
                addObject(9, 588, 100, 0, 330, 372);
                addObject(8, 687, 272, 0);
                addObject(9, 817, 386, 0, 817, 100);
                addObject(19, 1, 1, 0, 100, 80);
                return;
            case 10:
                addObject(8, 144, 137, 0);
                addObject(8, 144, 271, 0);
                addObject(9, 428, 205, 0, 193, 261);
                // Crate carrying pickup 7.
                addObject(6, 379, 402, 0, 7);
                addObject(12, 274, 492, 0);
                addObject(12, 370, 492, 0);
                addObject(12, 274, 615, 0);
                addObject(12, 370, 615, 0);
                addObject(12, 274, 745, 0);
                addObject(12, 370, 745, 0);
                addObject(12, 274, 874, 0);
                addObject(12, 370, 874, 0);
                addObject(12, 274, 492, 0);
                addObject(12, 370, 492, 0);
                addObject(8, 144, 1042, 0);
                addObject(16, 184, 148, 0);
                addObject(19, 1, 1, 0, 100, 80);
                return;
            case 12:
                addObject(14, 1363, 562, 0);
                // Half-width 10 and half-height 20 here: extra is halved, so 41 gives 20.
                addObject(4, 848, 424, 50, 20, 41);
                addObject(0, 1113, 893, 0);
                addObject(17, 336, 337, 0, 14);
                addObject(17, 16, 476, 0);
                addObject(0, 630, 888, 0, 12);
                addObject(14, 172, 558, 0);
                addObject(14, 1072, 772, 0);
                addObject(13, 1136, 335, 0);
                addObject(19, 1, 1, 0, 100, 80);
                break;
            default:
                break;
        }
    }

    /**
     * Frees all 25 entity rows ([10] -1 means no pickup), all five event rows and all flying
     * items, and stops any event.
     */
    private void clearObjects() {
        for (int i = 0; i < 25; i++) {
            entities[i][0] = -1;
            entities[i][1] = 0;
            entities[i][2] = 0;
            entities[i][3] = 0;
            entities[i][4] = 0;
            entities[i][5] = 0;
            entities[i][6] = 0;
            entities[i][7] = 0;
            entities[i][8] = 0;
            entities[i][9] = 0;
            entities[i][10] = -1;
        }
        for (int i = 0; i < 5; i++) {
            effectTable[i][0] = -1;
        }
        eventsPending = false;
        eventRunning = false;
        resetFlyingItems();
    }

    /**
     * Frees a single row in place; updateEntities calls it when a broken object finishes.
     */
    private void clearObject(int i) {
        entities[i][0] = -1;
        entities[i][1] = 0;
        entities[i][2] = 0;
        entities[i][3] = 0;
        entities[i][4] = 0;
        entities[i][5] = 0;
        entities[i][6] = 0;
        entities[i][7] = 0;
        entities[i][8] = 0;
        entities[i][9] = 0;
        entities[i][10] = -1;
    }

    /**
     * Object with no pickup and no extra data.
     */
    private int addObject(int type, int x, int y, int height) {
        return addObject(type, x, y, height, -1, 0, 0);
    }

    /**
     * The argument order here is bits then extra, with pickupId fixed at -1. The 7-argument form
     * puts pickupId before them, so a 6-argument call never sets pickupId.
     */
    private int addObject(int type, int x, int y, int height, int bits, int extra) {
        return addObject(type, x, y, height, -1, bits, extra);
    }

    /**
     * Object with a pickup id only.
     */
    private int addObject(int type, int x, int y, int height, int pickupId) {
        return addObject(type, x, y, height, pickupId, 0, 0);
    }

    /**
     * Stores an object in the first free row and returns its index, or -1 when all 25 rows are
     * used, in which case nothing is added. [1] records the mission and stage at the time of the
     * call, which decide when the object updates.
     */
    private int addObject(int type, int x, int y, int height, int pickupId, int bits, int extra) {
        int emptyId = 0;
        for (emptyId = 0; emptyId < 25; emptyId++) {
            if (entities[emptyId][0] == -1)
                break;
        }
        if (emptyId >= 25) return -1;

        entities[emptyId][0] = type;
        entities[emptyId][1] = (mission << 8) + stage;
        entities[emptyId][2] = x;
        entities[emptyId][3] = y;
        entities[emptyId][4] = height;

        switch (entities[emptyId][0]) {
            case 0:
                entities[emptyId][5] = 0;
                entities[emptyId][6] = 0;
                entities[emptyId][7] = 0;
                entities[emptyId][8] = 0;
                // tile coordinates packed as (tileX << 8) + tileY
                entities[emptyId][9] = (x >> 5 << 8) + (y >> 5);
                entities[emptyId][10] = pickupId;
                break;
            case 1:
            case 2:
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                entities[emptyId][8] = 0;
                entities[emptyId][9] = 0;
                entities[emptyId][10] = pickupId;
                break;
            case 4:
                entities[emptyId][8] = 0;
                // Size for the hit test: bits in the upper half, extra in bits 8 to 15.
                entities[emptyId][9] = (bits << 16) + (extra << 8);
                break;
            case 6:
                // [7] holds the tile handle at the crate's position; updateEntities passes it to
                // setHitArea as the area id.
                entities[emptyId][7] = MainCanvas.getTile(x, y, 0);
                entities[emptyId][8] = 0;
                entities[emptyId][9] = 0;
                entities[emptyId][10] = pickupId;
                break;
            case 8:
                entities[emptyId][8] = 0;
                entities[emptyId][9] = 0;
                // Each type 8 object also adds a message-only slot (text 221, radius 64) at its
                // position.
                addSlot(x, y, 64, -1, 0, 0, 0, 221, -1, 0, 0);
                break;
            case 9:
                // without a target the object stays at its own position
                if (bits == 0 || extra == 0) {
                    bits = entities[emptyId][2];
                    extra = entities[emptyId][3];
                }
                // [5] packs half the start x above bit 16 and half the target x below it; [6] does
                // the same for y. Halving lets values up to 131070 fit in 16 bits.
                entities[emptyId][5] = (entities[emptyId][2] >> 1 << 16) + (bits >> 1);
                entities[emptyId][6] = (entities[emptyId][3] >> 1 << 16) + (extra >> 1);
                entities[emptyId][8] = 0;
                entities[emptyId][9] = 6569600;
                entities[emptyId][7] = 0;
                break;
            case 10:
            case 11:
                entities[emptyId][7] = 6;
                entities[emptyId][8] = 0;
                entities[emptyId][10] = pickupId;
                // [5] keeps x with 5 fractional bits; the object moves by changing [5], while [2]
                // stays its home x.
                entities[emptyId][5] = entities[emptyId][2] << 5;
                // A non-zero bits value is the far x in [6] and starts the object moving in state
                // 1. With bits 0 the state is 6, which matches no case of the movement switch, so
                // the object stays where it was placed.
                if (bits != 0) {
                    entities[emptyId][7] = 1;
                    entities[emptyId][6] = bits;
                } else {
                    entities[emptyId][7] = 6;
                }
                // [9] holds a tile handle used as the hit area id; -1 skips the hit area.
                entities[emptyId][9] = MainCanvas.getTile(x, y, 0);
                break;
            case 12:
                entities[emptyId][8] = 0;
                entities[emptyId][9] = 0;
                break;
            case 18:
                entities[emptyId][8] = bits;
                entities[emptyId][9] = extra;
                break;
            case 19:
                entities[emptyId][8] = bits;
                entities[emptyId][9] = extra;
                eventsPending = false;
                eventRunning = false;
                break;
            default:
                break;
        }
        return emptyId;
    }

    /**
     * eventsPending is set while an event is scheduled or running. eventRunning is set while its rows
     * are moving.
     */
    private boolean eventsPending=false;
    private boolean eventRunning=false;
    /**
     * When set, the current event runs right to left and its sprites are mirrored.
     */
    private boolean effectsFlipped=false;
    /**
     * Milliseconds after eventScheduleTime at which the scheduled event starts.
     */
    private int eventDelay=0;
    // ===========================================================
    // entity Update
    // ===========================================================

    private void updateEntities() {
        // Advances each entity of the current mission and stage by one tick, then the flying items. In
        // every entity row, [0] is the type, [1] the mission and stage, and [2],[3] the position. The
        // rest depends on the type.
        for (int entityId = 0; entityId < 25; entityId++) {

            // [1] packs mission<<8 | stage. An entity runs only when both parts match mission and
            // stage, so stage must fit in 8 bits.
            if (entities[entityId][1] >> 8 != mission) continue;
            if ((entities[entityId][1] & 255) != stage) continue;

            switch (entities[entityId][0]) {
                case 0: {
                    // A resting or low ball (height >> 4 under 5) within 14 px of the player is
                    // pushed away from the player's position. [5] and [6] are velocities in 1/16
                    // px per tick, each push adds one to the kick count in [8]'s top byte, and [7]
                    // gets an upward speed of (Assets.random(6) + 12) << 4.
                    if ((entities[entityId][4] >> 4) < 5 && Math.abs(entities[entityId][2] - Player.x) < 15 && Math.abs(entities[entityId][3] - Player.y) < 15) {
                        if (Math.abs(entities[entityId][3] - Player.y) > 6) {
                            if (entities[entityId][3] < Player.y) entities[entityId][6] = -48;
                            if (entities[entityId][3] > Player.y) entities[entityId][6] = 48;
                            entities[entityId][8] += 0x1000000;
                        }
                        if (Math.abs(entities[entityId][2] - Player.x) > 6) {
                            if (entities[entityId][2] < Player.x) entities[entityId][5] = -96;
                            if (entities[entityId][2] > Player.x) entities[entityId][5] = 96;
                            entities[entityId][8] += 0x1000000;
                        } else {
                            if (entities[entityId][3] < Player.y) entities[entityId][6] = -64;
                            if (entities[entityId][3] > Player.y) entities[entityId][6] = 64;
                            entities[entityId][8] += 0x1000000;
                        }
                        entities[entityId][7] = ((Assets.random(6)) + 12) << 4;
                    } else if (entities[entityId][3] > Assets.waterLevel >> Assets.waterLevelShift && entities[entityId][4] < 2) {
                        if (Assets.waterSpeed < 0) entities[entityId][3] = entities[entityId][3] - 2;
                        else entities[entityId][3]++;
                    }
                    // Velocity is applied in whole pixels, so [5] at 96 moves the ball 6 px per
                    // tick.
                    entities[entityId][2] = entities[entityId][2] + (entities[entityId][5] >> 4);
                    entities[entityId][3] = entities[entityId][3] + (entities[entityId][6] >> 4);
                    // The low 4 bits of [8] roll through frames 0 to 3, forward for rightward or
                    // downward motion and backward otherwise.
                    animFrame = (entities[entityId][8] & 0xF);
                    if (entities[entityId][5] > 0) animFrame++;
                    else if (entities[entityId][5] < 0) animFrame--;
                    else if (entities[entityId][6] > 0) animFrame++;
                    else if (entities[entityId][6] < 0) animFrame--;
                    if (animFrame < (0)) animFrame = 3;
                    if (animFrame > 3) animFrame = 0;
                    entities[entityId][8] = entities[entityId][8] - (entities[entityId][8] & 0xF) + animFrame;
                    // Friction applies only below height 80: 8 per tick, and speeds under 32 snap
                    // to 0.
                    if (entities[entityId][4] < 80) {
                        if (entities[entityId][5] > 0) entities[entityId][5] -= 8;
                        if (entities[entityId][5] < 0) entities[entityId][5] += 8;
                        if (entities[entityId][6] > 0) entities[entityId][6] -= 8;
                        if (entities[entityId][6] < 0) entities[entityId][6] += 8;
                        if (Math.abs(entities[entityId][5]) < 32) entities[entityId][5] = 0;
                        if (Math.abs(entities[entityId][6]) < 32) entities[entityId][6] = 0;
                    }
                    // Gravity takes 32 from the vertical speed on each tick. On landing, a speed
                    // of 80 or more bounces back with 1/8 lost, so -200 becomes 175; slower
                    // landings stop.
                    entities[entityId][7] -= 32;
                    entities[entityId][4] += entities[entityId][7];
                    if (entities[entityId][4] < 0) {
                        entities[entityId][4] = 0;
                        if (Math.abs(entities[entityId][7]) < 80) entities[entityId][7] = 0;
                        else {
                            entities[entityId][7] = entities[entityId][7] - (entities[entityId][7] >> 3);
                            entities[entityId][7] = -entities[entityId][7];
                        }
                    }
                    // off the map: count down, then put it back at the tile stored in [9]
                    if ((entities[entityId][8] & 0x10) == 0) {
                        // Leaving the map sets bit 4 and a counter of 120 in bits 5 and up,
                        // dropping the kick count.
                        if (entities[entityId][2] < 0 || entities[entityId][3] < 0 || entities[entityId][2] > 1260 || entities[entityId][3] > 1064) {
                            entities[entityId][8] += 16;
                            entities[entityId][8] = (15 << 8) + (entities[entityId][8] & ((1 << 5) - 1));
                        }
                    } else {
                        // The counter drops by 1 per tick. Once it is under 5, after 116 ticks, a
                        // ball back on the map just clears bit 4, and one still off it respawns
                        // 320 high at its home tile, keeping only its frame bits.
                        if (((entities[entityId][8] & 0xFFFFFF) >> 5) < 5) {
                            if (entities[entityId][2] >= 0 && entities[entityId][3] >= 0 && entities[entityId][2] <= 1260 && entities[entityId][3] <= 1064) {
                                entities[entityId][8] -= 16;
                            } else {
                                entities[entityId][2] = (entities[entityId][9] >> 8) << 5;
                                entities[entityId][3] = ((entities[entityId][9] & 255)) << 5;
                                entities[entityId][4] = 320;
                                entities[entityId][5] = 0;
                                entities[entityId][6] = 0;
                                entities[entityId][7] = 0;
                                entities[entityId][8] = (entities[entityId][8] & ~0xFFFFFF) + (entities[entityId][8] & 0xF);
                            }
                        } else entities[entityId][8] -= 32;
                    }
                    // A ball carrying a pickup sparkles until collected. More than 6 kicks or a
                    // touch collects it, after which the ball is moved far off the map to (5040,
                    // 4256) and the off-map countdown later brings it home.
                    if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                        markPickup(entities[entityId][2], entities[entityId][3] + 2 - Assets.scene.sprites[Assets.ballSprite].getHeight(), 8, 8, 1);
                        if ((entities[entityId][8] >> 24 > 6) || (!Player.busy && Math.abs(Player.centerX - entities[entityId][2]) < Assets.scene.sprites[Assets.ballSprite].getWidth() >> 1 && Math.abs(Player.centerY - (entities[entityId][3] - 6)) < 12)) {
                                spawnBurst(entities[entityId][2] - (Player.cameraX - 88), entities[entityId][3] - (Player.cameraY - (220 >> 1)), 1, 16);
                            Assets.appFlags.collect(entities[entityId][10]);
                            Assets.scene.particles.spawn(Assets.burstParticle, entities[entityId][2] + Assets.random(16 << 1), entities[entityId][3] - (Assets.scene.sprites[Assets.ballSprite].getHeight() >> 1) - Assets.random(16 << 2), (8 - Assets.random(16)) << 15, ((16 - Assets.random(8)) << 15), 10, 2);
                            Assets.scene.particles.spawn(Assets.burstParticle, entities[entityId][2] + Assets.random(16 << 1), entities[entityId][3] - (Assets.scene.sprites[Assets.ballSprite].getHeight() >> 1) - Assets.random(16 << 2), (8 - Assets.random(16)) << 15, ((16 - Assets.random(8)) << 15), 10, 2);
                            Assets.scene.particles.spawn(Assets.burstParticle, entities[entityId][2] + Assets.random(16 << 1), entities[entityId][3] - (Assets.scene.sprites[Assets.ballSprite].getHeight() >> 1) - Assets.random(16 << 2), (16 - Assets.random(16)) << 15, ((16 - Assets.random(8)) << 15), 10, 2);
                            entities[entityId][2] = 5040;
                            entities[entityId][3] = 133 << 5;
                        }
                    }
                    // Kick counts above 20 reset to 0.
                    if ((entities[entityId][8] >> 24) > 20) {
                        entities[entityId][8] = entities[entityId][8] & 0xFFFFFF;
                    }
                }
                break;

                case 4: {
                    // Once hit (bit 5), the low nibble counts ticks and bit 4 is set when it
                    // passes 1; the object is removed when the nibble passes 10, on the 11th tick
                    // after the hit.
                    if ((entities[entityId][8] & (1 << 5)) > 0) {
                        if (((entities[entityId][8]) & 15) > 1 && (entities[entityId][8] & (1 << 4)) == 0)
                            entities[entityId][8] += 16;
                        entities[entityId][8]++;
                        if (((entities[entityId][8]) & 15) > 10) clearObject(entityId);
                    } else {
                        // [9] packs the size. Bits 17 and up give half the width, and (bits 8 to
                        // 15)>>1 gives half the height. hitZ must fall inside that height above
                        // [4]. For example, [9] = (40<<16)|(20<<8) needs Player.centerX within 20 px and
                        // hitZ strictly between [4] and [4]+20.
                        if (!Player.busy && Math.abs(Player.centerX - entities[entityId][2]) < (entities[entityId][9] >> 17) && Math.abs(Player.centerY - ((3) + entities[entityId][3])) < 10 && Math.abs(Player.hitZ - (entities[entityId][4] + ((entities[entityId][9] & 0xFF00) >> 9))) < ((entities[entityId][9] & 0xFF00) >> 9)) {
                            entities[entityId][8] += (1 << 5);
                        }
                    }
                }
                break;

                case 6: {
                    // The crate's hit area is refreshed on every tick from its tile handle,
                    // centred a quarter of its height above its base.
                    Assets.setHitArea(entities[entityId][7], entities[entityId][2], entities[entityId][3] - (Assets.scene.sprites[Assets.spriteCrate].getHeight() >> 2), Assets.scene.sprites[Assets.spriteCrate].getWidth() >> 1);

                    if ((entities[entityId][8] & (1 << 5)) > 0) {
                        if (((entities[entityId][8]) & 15) > 1 && (entities[entityId][8] & (1 << 4)) == 0)
                            entities[entityId][8] += 16;
                        entities[entityId][8]++;
                        if (((entities[entityId][8]) & 15) > 10) {
                            Assets.setHitArea(entities[entityId][7], 0, 0, 0);
                            clearObject(entityId);
                        }
                    } else {
                        // Touching the crate (within 23 px across and 19 px of the point 8 px
                        // below its base) starts the break and collects its pickup.
                        if (!Player.busy && Math.abs(Player.centerX - entities[entityId][2]) < 24 && Math.abs(Player.centerY - (entities[entityId][3] + 8)) < 20) {
                            entities[entityId][8] += (1 << 5);
                            if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                                spawnBurst(entities[entityId][2] - (Player.cameraX - 88), entities[entityId][3] - (Player.cameraY - (220 >> 1)), 1, 16);
                                Assets.appFlags.collect(entities[entityId][10]);
                            }
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                        markPickup(entities[entityId][2] , (entities[entityId][3] + 8) - Assets.scene.sprites[Assets.spriteCrate].getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 8: {
                    // State in [8]: 0 idle, 1 puffing for [9] ticks, 2 quiet for [9] ticks.
                    if (entities[entityId][8] == 0) {
                        // Idle with the quiet timer spent: a rare roll starts a quiet spell of 20
                        // + random(20) ticks; otherwise another roll may start a puff lasting 8
                        // ticks or 1 tick.
                        if (entities[entityId][9] <= 0 && Assets.random(1000) > 960) {
                            entities[entityId][8] = 2;
                            entities[entityId][9] = 20 + Assets.random(20);
                        } else {
                            if (Assets.random(100) > 90) {
                                if (Assets.random(100) > 75) entities[entityId][9] = 8;
                                else entities[entityId][9] = 1;
                                entities[entityId][8] = 1;
                            }
                        }
                    }
                    if (entities[entityId][8] == 1) {
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                            // Each puffing tick spawns two puffs and a spark 18 px left of and 28
                            // px above the object.
                            Assets.scene.particles.spawn(Assets.puffParticle, entities[entityId][2] - 18, entities[entityId][3] - 28, (6 - Assets.random(12)) << 15, -Assets.random(8) << 15, 8, 2);
                            Assets.scene.particles.spawn(Assets.puffParticle, entities[entityId][2] - 18, entities[entityId][3] - 28, (6 - Assets.random(12)) << 15, -Assets.random(8) << 15, 8, 2);
                            Assets.scene.particles.spawn(Assets.sparkParticle, entities[entityId][2] - 18, entities[entityId][3] - 28, (6 - Assets.random(12)) << 15, -Assets.random(8) << 15, 8, 2);
                        } else {
                            entities[entityId][8] = 0;
                        }
                    } else if (entities[entityId][8] == 2) {
                        // After a quiet spell the timer is set to 20, which idle then counts down
                        // before another quiet spell can start.
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                        } else {
                            entities[entityId][8] = 0;
                            entities[entityId][9] = 20;
                        }
                    } else if (entities[entityId][8] == 0) {
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                        }
                    }
                }
                break;

                case 9: {
                    // Phases: 0 wait on the upper half of [9] until it is under 5; 1 lower the
                    // height in the low half by 128 per tick down to 2 << 10; 2 walk toward the
                    // target; 3 raise by 128 per tick up to 125 << 7 and load a new wait; 4 wait;
                    // 5 lower; 6 walk back to the start; 7 raise and load a wait, then 0 again.
                    switch ((entities[entityId][7])) {
                        case 0: {
                            if (((entities[entityId][9] >> 16)) < 5) {
                                entities[entityId][9] = (entities[entityId][9] & 65535);
                                entities[entityId][7] = 1;
                            } else entities[entityId][9] -= 0x10000;
                        }
                        break;
                        case 1: {
                            if (entities[entityId][9] > (2 << 10)) entities[entityId][9] -= 128;
                            else {
                                entities[entityId][9] = 2 << 10;
                                entities[entityId][7] = 2;
                            }
                        }
                        break;
                        case 2: {
                            // Positions are compared in 4 px units, matching the 4 px step: ([5] &
                            // 0xFFFF) >> 1 is the target x divided by 4. x is walked first, then
                            // y.
                            if ((entities[entityId][2] >> 2) > ((entities[entityId][5] & 0xFFFF) >> 1))
                                entities[entityId][2] = entities[entityId][2] - 4;
                            else if ((entities[entityId][2] >> 2) < ((entities[entityId][5] & 0xFFFF) >> 1))
                                entities[entityId][2] = entities[entityId][2] + 4;
                            else {
                                if ((entities[entityId][3] >> 2) > ((entities[entityId][6] & 0xFFFF) >> 1))
                                    entities[entityId][3] = entities[entityId][3] - 4;
                                else if ((entities[entityId][3] >> 2) < ((entities[entityId][6] & 0xFFFF) >> 1))
                                    entities[entityId][3] = entities[entityId][3] + 4;
                                else entities[entityId][7] = 3;
                            }
                        }
                        break;
                        case 3: {
                            if (entities[entityId][9] < (125 << 7)) entities[entityId][9] += 128;
                            else {
                                entities[entityId][9] = (100 + Assets.random(100) << 16) + (125 << 12);
                                entities[entityId][7] = 4;
                            }
                        }
                        break;
                        case 4: {
                            if ((entities[entityId][9] >> 16) < 5) {
                                entities[entityId][9] = entities[entityId][9] & 65535;
                                entities[entityId][7] = 5;
                            } else entities[entityId][9] -= 65536;
                        }
                        break;
                        case 5: {
                            if (entities[entityId][9] > (2 << 10)) entities[entityId][9] -= 128;
                            else {
                                entities[entityId][9] = 2 << 10;
                                entities[entityId][7] = 6;
                            }
                        }
                        break;
                        case 6: {

                            // [5] >> 17 is the start x divided by 4.
                            if ((entities[entityId][2] >> 2) > (entities[entityId][5] >> 17)) {
                                entities[entityId][2] = entities[entityId][2] - 4;
                            } else if ((entities[entityId][2] >> 2) < (entities[entityId][5] >> 17)) {
                                entities[entityId][2] = entities[entityId][2] + 4;
                            } else {
                                if ((entities[entityId][3] >> 2) > (entities[entityId][6] >> 17))
                                    entities[entityId][3] = entities[entityId][3] - 4;
                                else if ((entities[entityId][3] >> 2) < (entities[entityId][6] >> 17))
                                    entities[entityId][3] = entities[entityId][3] + 4;
                                else entities[entityId][7] = 7;
                            }
                        }
                        break;
                        case 7: {
                            if (entities[entityId][9] < (125 << 7)) entities[entityId][9] += 128;
                            else {
                                entities[entityId][9] = (100 + Assets.random(100) << 16) + (125 << 12);
                                entities[entityId][7] = 0;
                            }
                        }
                        break;
                    }
                }
                break;

                case 10:
                case 11: {
                    // The pickup rides the moving x in [5] >> 5.
                    if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                        markPickup(entities[entityId][5] >> 5, entities[entityId][3] + 8 + 0 - Assets.scene.sprites[Assets.spriteGatePost].getHeight(), 8, 8, 1);
                        if ((!Player.busy && Math.abs(Player.centerX - (entities[entityId][5] >> 5)) < Assets.scene.sprites[Assets.spriteGatePost].getWidth() >> 1 && Math.abs(Player.centerY - (entities[entityId][3] + 8)) < 20)) {
                            spawnBurst((entities[entityId][5] >> 5) - (Player.cameraX - 88), entities[entityId][3] - (Player.cameraY - (220 >> 1)), 1, 16);
                            Assets.appFlags.collect(entities[entityId][10]);
                        }
                    }
                    switch ((entities[entityId][7])) {
                        case 0: {
                            if (entities[entityId][8] <= 0) {
                                // Once the wait [8] runs out, it sets off only when outside the
                                // window viewOffsetX-40..viewOffsetX+216 by viewOffsetY-40..viewOffsetY+300.
                                if (entities[entityId][5] >> 5 < viewOffsetX - 40 || entities[entityId][5] >> 5 > viewOffsetX + 176 + 40 || entities[entityId][3] < viewOffsetY - 40 || entities[entityId][3] > viewOffsetY + 220 + 80) {
                                    entities[entityId][7] = 1;
                                }
                            } else entities[entityId][8]--;
                        }
                        break;
                        case 1: {
                            // It moves right as type 10 while left of [6] and left as type 11
                            // otherwise, 4 px per tick (128 in 1/32 px). It holds still while the
                            // player is just ahead of it, within 50 px across and 60 px of its y -
                            // 30.
                            if (entities[entityId][5] >> 5 < entities[entityId][6]) {
                                entities[entityId][0] = 10;
                                if (Math.abs(Player.x - (entities[entityId][5] >> 5)) >= 50 || Math.abs(entities[entityId][3] - 30 - Player.y) >= 60 || Player.x <= entities[entityId][5] >> 5)
                                    entities[entityId][5] = entities[entityId][5] + 128;
                            } else {
                                entities[entityId][0] = 11;
                                if (Math.abs((entities[entityId][5] >> 5) - Player.x) >= 50 || Math.abs(entities[entityId][3] - 30 - Player.y) >= 60 || Player.x >= entities[entityId][5] >> 5)
                                    entities[entityId][5] = entities[entityId][5] - 128;
                            }
                            // Within 8 px of the end it snaps there and waits 100 + random(100)
                            // ticks.
                            if ((Math.abs((entities[entityId][5] >> 5) - entities[entityId][6]) < 8)) {
                                entities[entityId][5] = entities[entityId][6] << 5;
                                entities[entityId][7] = 2;
                                entities[entityId][8] = 100 + Assets.random(100);
                            }
                        }
                        break;
                        case 2: {
                            if (entities[entityId][8] <= 0) {
                                if (entities[entityId][5] >> 5 < viewOffsetX - 40 || entities[entityId][5] >> 5 > viewOffsetX + 176 + 40 || entities[entityId][3] < viewOffsetY - 40 || entities[entityId][3] > viewOffsetY + 220 + 80) {
                                    entities[entityId][7] = 3;
                                }
                            } else entities[entityId][8]--;
                        }
                        break;
                        case 3: {
                            // On the return trip it holds for a nearby player on either side.
                            if (entities[entityId][5] >> 5 < entities[entityId][2]) {
                                entities[entityId][0] = 10;
                                if (Math.abs(Player.x - (entities[entityId][5] >> 5)) >= 50 || Math.abs(entities[entityId][3] - 30 - Player.y) >= 60)
                                    entities[entityId][5] = entities[entityId][5] + 128;
                            } else {
                                entities[entityId][0] = 11;
                                if (Math.abs((entities[entityId][5] >> 5) - Player.x) >= 50 || Math.abs(entities[entityId][3] - 30 - Player.y) >= 60)
                                    entities[entityId][5] = entities[entityId][5] - 128;
                            }
                            if ((Math.abs((entities[entityId][5] >> 5) - entities[entityId][2]) < 8)) {
                                entities[entityId][5] = entities[entityId][2] << 5;
                                entities[entityId][7] = 0;
                                entities[entityId][8] = 100 + Assets.random(100);
                            }
                        }
                        break;
                    }
                    if (entities[entityId][9] != -1)
                        Assets.setHitArea(entities[entityId][9], entities[entityId][5] >> 5, entities[entityId][3] - 30, Assets.scene.sprites[Assets.spriteGatePost].getWidth() >> 1);
                }
                break;

                case 12: {
                    // Alternates on (state 1, 10 + random(30) ticks) and off (10 + random(90)
                    // ticks); drawObjects emits particles while it is on.
                    if (entities[entityId][8] == 1) {
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                        } else {
                            entities[entityId][8] = 0;
                            entities[entityId][9] = 10 + Assets.random(90);
                        }
                    } else {
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                        } else {
                            entities[entityId][8] = 1;
                            entities[entityId][9] = 10 + Assets.random(30);
                        }
                    }
                }
                break;

                case 13: {
                    // Damage applies on every tick of overlap unless Player.busy is set. Overlap
                    // means within half the sprite width in x and 12 px of y-6. Cases 14 to 17
                    // repeat this with their own sprites.
                    if (!Player.busy && Math.abs(Player.centerX - entities[entityId][2]) < Assets.scene.sprites[Assets.spriteHole].getWidth() >> 1 && Math.abs(Player.centerY - (entities[entityId][3] - 6)) < 12) {
                        Assets.player.takeHit();
                        if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Player.cameraX - 88), entities[entityId][3] - (Player.cameraY - (220 >> 1)), 1, 16);
                            Assets.appFlags.collect(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                        markPickup(entities[entityId][2], (entities[entityId][3] + 8) - Assets.scene.sprites[Assets.spriteHole].getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 14: {
                    if (!Player.busy && Math.abs(Player.centerX - entities[entityId][2]) < Assets.scene.sprites[Assets.spriteMound].getWidth() >> 1 && Math.abs(Player.centerY - (entities[entityId][3] - 6)) < 12) {
                        Assets.player.takeHit();
                        if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Player.cameraX - 88), entities[entityId][3] - (Player.cameraY - (220 >> 1)), 1, 16);
                            Assets.appFlags.collect(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                        markPickup(entities[entityId][2], (entities[entityId][3] + 8) - Assets.scene.sprites[Assets.spriteMound].getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 15: {
                    if (!Player.busy && Math.abs(Player.centerX - entities[entityId][2]) < Assets.scene.sprites[Assets.spriteMound].getWidth() >> 1 && Math.abs(Player.centerY - (entities[entityId][3] - 6)) < 12) {
                        Assets.player.takeHit();
                        if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Player.cameraX - 88), entities[entityId][3] - (Player.cameraY - (220 >> 1)), 1, 16);
                            Assets.appFlags.collect(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                        markPickup(entities[entityId][2], (entities[entityId][3] + 8) - Assets.scene.sprites[Assets.spriteMound].getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 16: {
                    if (!Player.busy && Math.abs(Player.centerX - entities[entityId][2]) < Assets.scene.sprites[Assets.spriteHole].getWidth() >> 1 && Math.abs(Player.centerY - (entities[entityId][3] - 6)) < 12) {
                        Assets.player.takeHit();
                        if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Player.cameraX - 88), entities[entityId][3] - (Player.cameraY - (220 >> 1)), 1, 16);
                            Assets.appFlags.collect(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                        markPickup(entities[entityId][2], (entities[entityId][3] + 8) - Assets.scene.sprites[Assets.spriteHole].getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 17: {
                    if (!Player.busy && Math.abs(Player.centerX - entities[entityId][2]) < Assets.scene.sprites[Assets.spriteTree].getWidth() >> 1 && Math.abs(Player.centerY - (entities[entityId][3] - 6)) < 12) {
                        Assets.player.takeHit();
                        if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Player.cameraX - 88), entities[entityId][3] - (Player.cameraY - (220 >> 1)), 1, 16);
                            Assets.appFlags.collect(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.appFlags.isCollected(entities[entityId][10])) {
                        markPickup(entities[entityId][2], (entities[entityId][3] + 8) - Assets.scene.sprites[Assets.spriteTree].getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 19: {
                    // The event state lives in instance fields, not in the entity row, so every
                    // type-19 entity drives one shared event. Scheduling picks 2 + random(4) rows,
                    // clamped to the 5 rows of effectTable, then a pattern from eventPattern, then a
                    // delay of 8000 + random(5)*1000 ms.
                    if (!eventsPending) {
                        eventRowCount = 2 + Assets.random(4);
                        if (eventRowCount > 5) eventRowCount = 5;
                        eventPattern = Assets.random(3);
                        eventScheduleTime = System.currentTimeMillis();
                        eventDelay = 8000 + Assets.random(5) * 1000;
                        eventsPending = true;
                        eventRunning = false;
                    } else {
                        if (!eventRunning) {
                            if (System.currentTimeMillis() > eventScheduleTime + eventDelay) {
                                // The rows are placed relative to where the player stands when the
                                // delay runs out.
                                anchorX = Player.x;
                                anchorY = Player.y;
                                if (Assets.random(50) > 25) effectsFlipped = true;
                                else effectsFlipped = false;

                                switch (eventPattern) {
                                    case 0:
                                        // Pattern 0 starts each row about 352 px to one side at
                                        // about the player's height and flies it straight across
                                        // at 10 px per tick; [4] is the x 352 px past the player
                                        // on the far side.
                                        for (int slot = 0; slot < eventRowCount; slot++) {
                                            if (effectsFlipped) {
                                                effectTable[slot][1] = (anchorX + 327 + Assets.random(50)) << 5;
                                                effectTable[slot][6] = -320;
                                                effectTable[slot][4] = anchorX - 352;
                                            } else {
                                                effectTable[slot][1] = ((anchorX - 352) - 25 + Assets.random(50)) << 5; //x
                                                effectTable[slot][6] = 320;  //vx
                                                effectTable[slot][4] = anchorX + 352;
                                            }
                                            effectTable[slot][2] = (anchorY - Assets.random(30)) << 5;
                                            effectTable[slot][3] = 50;
                                            effectTable[slot][7] = 0;
                                            effectTable[slot][8] = 1;
                                            effectTable[slot][5] = (anchorY);
                                            effectTable[slot][0] = 0;
                                        }
                                        break;
                                    case 1:
                                        // Patterns 1 and 2 start 415 + random(50) px to the side
                                        // and about 440 px above or 415 px below, moving 10 px per
                                        // tick on both axes toward the player.
                                        for (int slot = 0; slot < eventRowCount; slot++) {
                                            effectTable[slot][1] = 415 + (Assets.random(50)) << 5;
                                            effectTable[slot][2] = ((anchorY - 440) - 25 + Assets.random(50)) << 5;
                                            if (effectsFlipped) {
                                                effectTable[slot][1] = (anchorX + 415 + Assets.random(50)) << 5;
                                                effectTable[slot][6] = -320;
                                                effectTable[slot][4] = anchorX - 352;
                                            } else {
                                                effectTable[slot][1] = (anchorX - (415 + Assets.random(50))) << 5;
                                                effectTable[slot][6] = 320;
                                                effectTable[slot][4] = anchorX + 352;
                                            }
                                            effectTable[slot][3] = 50;
                                            effectTable[slot][7] = 320;
                                            effectTable[slot][8] = 0;
                                            effectTable[slot][5] = (anchorY);
                                            effectTable[slot][0] = 1;
                                        }
                                        break;
                                    case 2:
                                        for (int slot = 0; slot < eventRowCount; slot++) {
                                            effectTable[slot][1] = 415 + (Assets.random(50)) << 5;
                                            effectTable[slot][2] = (anchorY + (415 + Assets.random(50))) << 5;
                                            if (effectsFlipped) {
                                                effectTable[slot][1] = (anchorX + 415 + Assets.random(50)) << 5;
                                                effectTable[slot][6] = -320;
                                                effectTable[slot][4] = anchorX - 352;
                                            } else {
                                                effectTable[slot][1] = (anchorX - (415 + Assets.random(50))) << 5;
                                                effectTable[slot][6] = 320;
                                                effectTable[slot][4] = anchorX + 352;
                                            }
                                            effectTable[slot][3] = 50;
                                            effectTable[slot][7] = -320;
                                            effectTable[slot][8] = 2;
                                            effectTable[slot][5] = (anchorY);
                                            effectTable[slot][0] = 4;
                                        }
                                        break;
                                }
                                eventRunning = true;

                            }

                        } else {
                            for (int slot = 0; slot < 5; slot++) {
                                if (effectTable[slot][0] != -1) {
                                    effectTable[slot][1] += effectTable[slot][6];
                                    effectTable[slot][2] += effectTable[slot][7];
                                }

                                // States 0, 3 and 6 free a row only once it is past its far x and
                                // outside isOnScreen's window.
                                switch (effectTable[slot][0]) {
                                    case 0:
                                        if (((effectsFlipped && effectTable[slot][1] >> 5 < effectTable[slot][4]) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > effectTable[slot][4])) &&
                                                (!isOnScreen(effectTable[slot][1] >> 5, effectTable[slot][2] >> 5))
                                                ) {
                                            effectTable[slot][0] = -1;                 //type->inactive
                                        }
                                        break;
                                    // State 1 ends when the row reaches the player's x or drops
                                    // below anchorY. State 2 then slows it for 3 + random(5)
                                    // ticks, halving the vertical speed and easing the horizontal
                                    // speed to 5 px per tick, before state 3 climbs away.
                                    case 1:
                                        if ((effectsFlipped && effectTable[slot][1] >> 5 < anchorX) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > anchorX) ||
                                                (effectTable[slot][2] >> 5 > anchorY)

                                                ) {
                                            effectTable[slot][0] = 2;
                                            effectTable[slot][8] = 1;
                                            effectTable[slot][9] = 3 + Assets.random(5);
                                        }
                                        break;
                                    case 2: // decel y
                                        effectTable[slot][7] = effectTable[slot][7] >> 1;
                                        if (effectsFlipped) {
                                            effectTable[slot][6] += 16;
                                            if (effectTable[slot][6] > -160) effectTable[slot][6] = -160;
                                        } else {
                                            effectTable[slot][6] -= 16;
                                            if (effectTable[slot][6] < 160) effectTable[slot][6] = 160;
                                        }
                                        effectTable[slot][9]--;
                                        if (effectTable[slot][9] < 0) {
                                            effectTable[slot][8] = 2;
                                            effectTable[slot][0] = 3;
                                        }
                                        break;
                                    case 3:
                                        // State 3 climbs, gaining 64 of upward speed per tick
                                        // until past -256, while the horizontal speed rises to 8
                                        // px per tick.
                                        if (effectTable[slot][7] > -256) effectTable[slot][7] -= 64;
                                        if (effectsFlipped) {
                                            effectTable[slot][6] -= 16;
                                            if (effectTable[slot][6] < -256) effectTable[slot][6] = -256;
                                        } else {
                                            effectTable[slot][6] += 16;
                                            if (effectTable[slot][6] > 256) effectTable[slot][6] = 256;
                                        }

                                        if (((effectsFlipped && effectTable[slot][1] >> 5 < effectTable[slot][4]) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > effectTable[slot][4])) &&
                                                (!isOnScreen(effectTable[slot][1] >> 5, effectTable[slot][2] >> 5))
                                                ) {
                                            effectTable[slot][0] = -1;
                                        }
                                        break;
                                    // States 4 to 6 mirror 1 to 3 for rows rising from below.
                                    case 4:
                                        if ((effectsFlipped && effectTable[slot][1] >> 5 < anchorX) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > anchorX) ||
                                                (effectTable[slot][2] >> 5 < anchorY)
                                                ) {
                                            effectTable[slot][0] = 5;
                                            effectTable[slot][8] = 1;
                                            effectTable[slot][9] = 3 + Assets.random(5);
                                        }
                                        break;
                                    case 5: // decel y
                                        effectTable[slot][7] = effectTable[slot][7] >> 1;
                                        if (effectsFlipped) {
                                            effectTable[slot][6] += 16;
                                            if (effectTable[slot][6] > -160) effectTable[slot][6] = -160;
                                        } else {
                                            effectTable[slot][6] -= 16;
                                            if (effectTable[slot][6] < 160) effectTable[slot][6] = 160;
                                        }
                                        effectTable[slot][9]--;
                                        if (effectTable[slot][9] < 0) {
                                            effectTable[slot][8] = 0;
                                            effectTable[slot][0] = 6;
                                        }
                                        break;
                                    case 6:
                                        if (effectTable[slot][7] < 256) effectTable[slot][7] += 64;
                                        if (effectsFlipped) {
                                            effectTable[slot][6] -= 16;
                                            if (effectTable[slot][6] < -256) effectTable[slot][6] = -256;
                                        } else {
                                            effectTable[slot][6] += 16;
                                            if (effectTable[slot][6] > 256) effectTable[slot][6] = 256;
                                        }

                                        if (((effectsFlipped && effectTable[slot][1] >> 5 < effectTable[slot][4]) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > effectTable[slot][4])) &&
                                                (!isOnScreen(effectTable[slot][1] >> 5, effectTable[slot][2] >> 5))
                                                ) {
                                            effectTable[slot][0] = -1;

                                        }
                                        break;
                                }

                            }
                            // When every row is free the event is over, and clearing eventsPending
                            // lets the next tick schedule a new one.
                            eventRunning = false;
                            for (int slot = 0; slot < 5; slot++) {
                                if (effectTable[slot][0] != -1) {
                                    eventRunning = true;
                                }
                            }
                            if (!eventRunning) eventsPending = false;
                        }
                    }
                }
                break;

            } // switch

        } // for

        // Flying items advance once per call, after every entity has had its tick.
        updateFlyingItems();
    }

    private int viewOffsetX;
    private int viewOffsetY;
    private int objectFrame;
    private int shadowSize;
    public int collected;
    public int counterTimer;
    private int minimapLeft;
    private int minimapTop;
    private int minimapOriginX;
    private int minimapOriginY;
    private int minimapScale;
    private int minimapTargetScale;
    private int minimapMinScale;
    private int playerIconFrame;
    private boolean minimapDirty;
    private int bounceSpeed;
    private int levelIndex;
    private int levelId;

    /**
     * Draws the current objects in one of two passes: the sprite pass (overlayPass false) into the
     * Scene, or the overlay pass straight onto graphics in screen coordinates.
     */
    private void drawObjects(Scene scene, Graphics graphics, boolean overlayPass)
    {
        // The clip is reset because earlier drawing may have narrowed it.
        graphics.setClip(0, 0, 176, 220);
        // Screen origin in world pixels; the type 10 and 11 logic in updateEntities reads these
        // values from the last draw.
        viewOffsetX = Player.cameraX - 88;
        viewOffsetY = Player.cameraY - 110;
        for (int i = 0; i < 25; i++)
        {
            // entities[i][1] holds the mission above bit 8 and the stage in its low 8 bits. An object
            // is skipped only when both match the current ones and its point lies outside
            // the screen (isOnScreen); types 10 and 11 test x as entities[i][5] >> 5 instead of
            // entities[i][2].
            if (!((entities[i][1] >> 8) != mission || (entities[i][1] & 0xff) != stage
                    || (entities[i][0] != 10 && entities[i][0] != 11
                        ? isOnScreen(entities[i][2], entities[i][3])
                        : isOnScreen(entities[i][5] >> 5, entities[i][3]))))
            {
                continue;
            }
            switch (entities[i][0])
            {
                case 0:
                    if (!overlayPass)
                    {
                        objectFrame = entities[i][8] & 0xf;
                        if (entities[i][4] > 0)
                        {
                            scene.drawSprite(GameState.ballShadowSprite, 0, 1, entities[i][2], entities[i][3],
                                scene.sprites[GameState.ballShadowSprite].getWidth() >> 1,
                                scene.sprites[GameState.ballShadowSprite].getHeight());
                        }
                        // The pickup rises by entities[i][4] >> 4 pixels. Its ground shadow is
                        // drawn only while that height is above 0.
                        scene.drawSprite(GameState.ballSprite, objectFrame, 0, entities[i][2], entities[i][3]
                                - (entities[i][4] >> 4), scene.sprites[GameState.ballSprite].getWidth() >> 1,
                            scene.sprites[GameState.ballSprite].getHeight());
                    }
                    break;
                case 1:
                case 2:
                    if (!overlayPass)
                    {
                        scene.drawSprite(GameState.spriteBlock, 0, 0, entities[i][2], entities[i][3],
                            scene.sprites[GameState.spriteBlock].getWidth() >> 1,
                            scene.sprites[GameState.spriteBlock].getHeight());
                    }
                    break;
                case 5:
                    if (!overlayPass)
                    {
                        scene.drawSprite(GameState.spriteBarrel, 0, 0, entities[i][2], entities[i][3],
                            scene.sprites[GameState.spriteBarrel].getWidth() >> 1,
                            scene.sprites[GameState.spriteBarrel].getHeight());
                    }
                    break;
                case 6:
                    if (!overlayPass)
                    {
                        // While breaking, the crate is drawn on nibble values 0, 1, 2, 4, 6 and 8
                        // and hidden on the others, so it flickers until removed; the even values
                        // from 2 also puff smoke.
                        switch (entities[i][8] & 0xf)
                        {
                            case 0:
                            case 1:
                                break;
                            case 2:
                            case 4:
                            case 6:
                            case 8:
                                GameState.scene.particles
                                    .spawn(GameState.smokeParticle, entities[i][2]
                                            + GameState.random(32),
                                        entities[i][3]
                                                - (scene.sprites[GameState.spriteCrate].getHeight() >> 1)
                                                - GameState.random(64),
                                        (8 - GameState.random(16)) << 15,
                                        (16 - GameState.random(8)) << 15, 10, 2);
                                break;
                            default:
                                // other states skip drawing this object
                                continue;
                        }
                        scene.drawSprite(GameState.spriteCrate, 0, 0, entities[i][2], entities[i][3],
                            scene.sprites[GameState.spriteCrate].getWidth() >> 1,
                            scene.sprites[GameState.spriteCrate].getHeight());
                    }
                    break;
                case 8:
                    if (!overlayPass)
                    {
                        // The frame is the object's puff state, 0 to 2.
                        scene.drawSprite(GameState.spriteSwitch, entities[i][8], 0, entities[i][2], entities[i][3],
                            scene.sprites[GameState.spriteSwitch].getWidth() >> 1,
                            scene.sprites[GameState.spriteSwitch].getHeight());
                    }
                    break;
                case 9:
                    if (!overlayPass)
                    {
                        // The sprite is lifted by the height in [9]'s low half divided by 32; at
                        // the low point of 2 << 10 that is 64 px.
                        scene.drawSprite(GameState.spriteCrate, 0, 1, entities[i][2], entities[i][3]
                                - (entities[i][9] & 0xffff) / 32, scene.sprites[GameState.spriteCrate].getWidth() >> 1,
                            scene.sprites[GameState.spriteCrate].getHeight());
                        // The height is entities[i][9] & 0xffff in 1/32 pixels. Below 200 pixels
                        // the shadow is a full 40 by 40 box. From 200 to 279 it shrinks by 1 for
                        // every 2 pixels, so at 240 it is 40 - 20 = 20. From 280 up no shadow is
                        // drawn.
                        if ((entities[i][9] & 0xffff) / 32 < 200)
                        {
                            scene.fillBox(0, entities[i][2] - 20, entities[i][3] - 20, 40, 40,
                                0x333333);
                            break;
                        }
                        if ((entities[i][9] & 0xffff) / 32 < 280)
                        {
                            shadowSize = 40
                                    - (((entities[i][9] & 0xffff) >> 5) - 200 >> 1);
                            scene.fillBox(0,
                                entities[i][2] - (shadowSize >> 1),
                                entities[i][3] - (shadowSize >> 1), shadowSize, shadowSize, 0x333333);
                        }
                        break;
                    }
                    // This is reached only when overlayPass is set, because the branch above always
                    // breaks. Lines are drawn straight to graphics in screen coordinates: a line
                    // from y -50 down to a point 60 pixels above the object, lifted by its height,
                    // then a small box and four lines fanning out from that point.
                    graphics.setColor(0xffffff);
                    graphics.drawLine(entities[i][2] - viewOffsetX, -50, entities[i][2]
                            - viewOffsetX, entities[i][3]
                            - viewOffsetY - 60
                            - (entities[i][9] & 0xffff) / 32);
                    graphics.fillRect(entities[i][2]
                            - viewOffsetX - 2, entities[i][3]
                            - viewOffsetY - 60
                            - (entities[i][9] & 0xffff) / 32 - 5, 5, 10);
                    graphics.drawLine(entities[i][2]
                            - viewOffsetX, entities[i][3]
                            - viewOffsetY - 60
                            - (entities[i][9] & 0xffff) / 32, entities[i][2]
                            - viewOffsetX - 14, entities[i][3]
                            - viewOffsetY - 60
                            - (entities[i][9] & 0xffff) / 32 + 7);
                    graphics.drawLine(entities[i][2]
                            - viewOffsetX, entities[i][3]
                            - viewOffsetY - 60
                            - (entities[i][9] & 0xffff) / 32, entities[i][2]
                            - viewOffsetX + 23, entities[i][3]
                            - viewOffsetY - 60
                            - (entities[i][9] & 0xffff) / 32 + 23);
                    graphics.drawLine(entities[i][2]
                            - viewOffsetX, entities[i][3]
                            - viewOffsetY - 60
                            - (entities[i][9] & 0xffff) / 32, entities[i][2]
                            - viewOffsetX - 23, entities[i][3]
                            - viewOffsetY - 60
                            - (entities[i][9] & 0xffff) / 32 + 26);
                    graphics.drawLine(entities[i][2]
                            - viewOffsetX, entities[i][3]
                            - viewOffsetY - 60
                            - (entities[i][9] & 0xffff) / 32, entities[i][2]
                                    - viewOffsetX + 14, entities[i][3]
                                        - viewOffsetY - 60
                                        - (entities[i][9] & 0xffff) / 32 + 30);
                    break;

                case 10:
                    if (!overlayPass)
                    {
                        scene.drawSprite(GameState.spriteGatePost, 0, 0, entities[i][5] >> 5, entities[i][3],
                            scene.sprites[GameState.spriteGatePost].getWidth() >> 1,
                            scene.sprites[GameState.spriteGatePost].getHeight());
                        // The bars rise by half of entities[i][4] & 0xffff. While that value is
                        // above 0, a fixed copy of each bar stays at rest height.
                        scene.drawSprite(GameState.spriteGateBar, 0, 0, (entities[i][5] >> 5)
                                + (scene.sprites[GameState.spriteGatePost].getWidth() >> 1), entities[i][3]
                                - 4
                                - ((entities[i][4] & 0xffff) >> 1), 0,
                            scene.sprites[GameState.spriteGateBar].getHeight());
                        scene.drawSprite(GameState.spriteGateBar, 0, 0, ((entities[i][5] >> 5)
                                + (scene.sprites[GameState.spriteGatePost].getWidth() >> 1) - 2), entities[i][3]
                                - 13
                                - ((entities[i][4] & 0xffff) >> 1), 0,
                            scene.sprites[GameState.spriteGateBar].getHeight());
                        if ((entities[i][4] & 0xffff) > 0)
                        {
                            scene.drawSprite(GameState.spriteGateBarFixed, 0, 0, (entities[i][5] >> 5)
                                    + (scene.sprites[GameState.spriteGateBarFixed].getWidth() >> 1), entities[i][3]
                                    - 4, 0,
                                scene.sprites[GameState.spriteGateBar].getHeight());
                            scene.drawSprite(GameState.spriteGateBarFixed, 0, 0, ((entities[i][5] >> 5)
                                    + (scene.sprites[GameState.spriteGateBarFixed].getWidth() >> 1) - 2), entities[i][3]
                                    - 13, 0,
                                scene.sprites[GameState.spriteGateBar].getHeight());
                        }
                    }
                    break;

                case 11:
                    if (!overlayPass)
                    {
                        scene.drawSpriteTransformed(GameState.spriteGatePost, 0, 0, entities[i][5] >> 5, entities[i][3],
                            scene.sprites[GameState.spriteGatePost].getWidth() >> 1,
                            scene.sprites[GameState.spriteGatePost].getHeight(), 0, Sprite.TRANS_MIRROR);
                        scene.drawSpriteTransformed(GameState.spriteGateBar, 0, 0, ((entities[i][5] >> 5)
                                - (scene.sprites[GameState.spriteGatePost].getWidth() >> 1)), entities[i][3]
                                - 4
                                - ((entities[i][4] & 0xffff) >> 1),
                            scene.sprites[GameState.spriteGateBar].getWidth(),
                            scene.sprites[GameState.spriteGateBar].getHeight(), 0, Sprite.TRANS_MIRROR);
                        scene.drawSpriteTransformed(GameState.spriteGateBar, 0, 0, ((entities[i][5] >> 5)
                                - (scene.sprites[GameState.spriteGatePost].getWidth() >> 1) + 2), entities[i][3]
                                - 13
                                - ((entities[i][4] & 0xffff) >> 1),
                            scene.sprites[GameState.spriteGateBar].getWidth(),
                            scene.sprites[GameState.spriteGateBar].getHeight(), 0, Sprite.TRANS_MIRROR);
                        if ((entities[i][4] & 0xffff) > 0)
                        {
                            scene.drawSpriteTransformed(GameState.spriteGateBarFixed, 0, 0, ((entities[i][5] >> 5)
                                    - (scene.sprites[GameState.spriteGateBarFixed].getWidth() >> 1)), entities[i][3]
                                    - 4,
                                scene.sprites[GameState.spriteGateBar].getWidth(),
                                scene.sprites[GameState.spriteGateBar].getHeight(), 0, Sprite.TRANS_MIRROR);
                            scene.drawSpriteTransformed(GameState.spriteGateBarFixed, 0, 0, ((entities[i][5] >> 5)
                                    - (scene.sprites[GameState.spriteGateBarFixed].getWidth() >> 1) + 2), entities[i][3]
                                    - 13,
                                scene.sprites[GameState.spriteGateBar].getWidth(),
                                scene.sprites[GameState.spriteGateBar].getHeight(), 0, Sprite.TRANS_MIRROR);
                        }
                    }
                    break;

                case 12:
                    // Type 12 draws no sprite. While entities[i][8] is 1 it emits one spark and one
                    // debris particle per frame.
                    if (!overlayPass && entities[i][8] == 1)
                    {
                        GameState.scene.particles
                            .spawn(GameState.sparkParticle, entities[i][2]
                                    + GameState.random(16) - 8, entities[i][3]
                                        + GameState.random(16) - 8,
                                GameState.random(8) << 15,
                                GameState.random(8) << 15, 10, 2);
                        GameState.scene.particles
                            .spawn(GameState.debrisParticle, entities[i][2]
                                    + GameState.random(16) - 8, entities[i][3]
                                        + GameState.random(16) - 8,
                                GameState.random(8) << 15,
                                GameState.random(8) << 15, 10, 2);
                    }
                    break;

                case 13:
                    if (!overlayPass)
                    {
                        scene.drawSprite(GameState.spriteHole, 0, 0, entities[i][2], entities[i][3],
                            scene.sprites[GameState.spriteHole].getWidth() >> 1,
                            scene.sprites[GameState.spriteHole].getHeight());
                    }
                    break;

                case 14:
                    if (!overlayPass)
                    {
                        scene.drawSprite(GameState.spriteMound, 0, 0, entities[i][2], entities[i][3],
                            scene.sprites[GameState.spriteMound].getWidth() >> 1,
                            scene.sprites[GameState.spriteMound].getHeight());
                    }
                    break;

                case 15:
                    if (!overlayPass)
                    {
                        scene.drawSprite(GameState.spriteMound, 0, 0, entities[i][2], entities[i][3],
                            scene.sprites[GameState.spriteMound].getWidth() >> 1,
                            scene.sprites[GameState.spriteMound].getHeight());
                    }
                    break;

                case 16:
                    if (!overlayPass)
                    {
                        scene.drawSprite(GameState.spriteHole, 0, 0, entities[i][2], entities[i][3],
                            scene.sprites[GameState.spriteHole].getWidth() >> 1,
                            scene.sprites[GameState.spriteHole].getHeight());
                    }
                    break;
                case 17:
                    if (!overlayPass)
                    {
                        scene.drawSprite(GameState.spriteTree, 0, 0, entities[i][2], entities[i][3],
                            scene.sprites[GameState.spriteTree].getWidth() >> 1,
                            scene.sprites[GameState.spriteTree].getHeight());
                    }
                    break;
                default:
                    break;
            }
        }

        // The overlay pass paints only the flying items and the type 9 lines. The other pass paints
        // the sprites and the particles.
        if (overlayPass)
        {
            drawFlyingItems(graphics);
        }
        if (!overlayPass && eventRunning)
        {
            for (int i = 0; i < 5; i++)
            {
                // A value of -1 in effectTable[i][0] marks a free slot. [1] and [2] carry 5
                // fractional bits, and [3] lifts the sprite.
                if (effectTable[i][0] != -1)
                {
                    // Mirrored when the event runs right to left.
                    if (effectsFlipped)
                    {
                        scene.drawSpriteTransformed(GameState.spriteParticle, effectTable[i][8], 4,
                            effectTable[i][1] >> 5, (effectTable[i][2] >> 5)
                                    - effectTable[i][3],
                            scene.sprites[GameState.spriteParticle].getWidth() >> 1,
                            scene.sprites[GameState.spriteParticle].getHeight(), 0, Sprite.TRANS_MIRROR);
                    }
                    else
                    {
                        scene.drawSpriteTransformed(GameState.spriteParticle, effectTable[i][8], 4,
                            effectTable[i][1] >> 5, (effectTable[i][2] >> 5)
                                    - effectTable[i][3],
                            scene.sprites[GameState.spriteParticle].getWidth() >> 1,
                            scene.sprites[GameState.spriteParticle].getHeight(), 0, Sprite.TRANS_NONE);
                    }
                }
            }
        }
    }

    /**
     * Marks all ten flying items free with -255 in [0].
     */
    private void resetFlyingItems()
    {
        for (int i = 0; i < 10; i++)
        {
            flyingItems[i][0] = -255;
            flyingItems[i][1] = 0;
            flyingItems[i][2] = 0;
            flyingItems[i][3] = 0;
            flyingItems[i][4] = 0;
            flyingItems[i][5] = 1;
            flyingItems[i][6] = 0;
            flyingItems[i][7] = 0;
        }
    }

    /**
     * Sends count items from a screen point to the counter icon at (44, 165), each taking duration
     * ticks.
     */
    public final void spawnBurst(int x, int y, int count, int duration)
    {
       launchFlyingItems(x, y, 44, 165, count, duration);
    }

    /**
     * Starts count items flying from one screen point to another. Items wait in a stagger: with
     * count 3 their start values are -5, -3 and -1, so they leave 2 ticks apart. duration must not
     * be 0, and stored values are cut to 16 bits.
     */
    public final void launchFlyingItems(int fromX, int fromY, int toX, int toY, int count, int duration)
    {
        for (; count > 0; count--)
        {
            int slot;
            for (slot = 0; slot < 10 && flyingItems[slot][0] != -255; slot++);
            if (slot >= 10)
            {
                // no free slot: count the item directly
                collected++;
            }
            else
            {
                flyingItems[slot][0] = (short) (1 - (count << 1));
                flyingItems[slot][1] = (short) fromX;
                flyingItems[slot][2] = (short) fromY;
                // Per-tick step with 5 fractional bits: from x 140 to 44 over 16 ticks gives (-96
                // << 5) / 16 = -192, and 140 + (-192 * 16 >> 5) = 44.
                flyingItems[slot][3] = (short) ((((toX - fromX) << 5) / duration));
                flyingItems[slot][4] = (short) ((((toY - fromY) << 5) / duration));
                flyingItems[slot][5] = (short) duration;
                flyingItems[slot][6] = 0;
                flyingItems[slot][7] = 0;
            }
        }

    }

    /**
     * Advances each flying item by one tick. Started items wobble sideways: [7] gains 8 while [6]
     * is at most 10 and loses 8 above it, so [6] runs 8, 24, 32, 32, 24, 8, 0, 0 and repeats. An
     * item whose counter reaches its duration is added to collected and freed.
     */
    private void updateFlyingItems()
    {
        for (int i = 0; i < 10; i++)
        {
            if (flyingItems[i][0] == -255)
            {
                continue;
            }
            if (flyingItems[i][0] >= 0)
            {
                if (flyingItems[i][6] <= 10)
                {
                    flyingItems[i][7] += 8;
                }
                if (flyingItems[i][6] > 10)
                {
                    flyingItems[i][7] -= 8;
                }
                flyingItems[i][6] += flyingItems[i][7];
            }
            if (++flyingItems[i][0] >= flyingItems[i][5])
            {
                collected++;
                flyingItems[i][0] = -255;
            }
        }

    }

    /**
     * Draws each started item at its start plus step times elapsed ticks plus its wobble, and
     * keeps the counter icon and the collected number at (44, 165) on screen for 25 frames after
     * the last item was drawn.
     */
    private void drawFlyingItems(Graphics graphics)
    {
        for (int i = 0; i < 10; i++)
        {
            if (flyingItems[i][0] >= 0)
            {
                GameState.itemSprite.setFrame(4);
                GameState.itemSprite.setPosition(flyingItems[i][6]
                        + flyingItems[i][1]
                        + (flyingItems[i][3] * flyingItems[i][0] >> 5),
                    flyingItems[i][2]
                            + (flyingItems[i][4] * flyingItems[i][0] >> 5));
                GameState.itemSprite.paint(graphics);
                counterTimer = 25;
            }
        }

        if (counterTimer > 0)
        {
            counterTimer--;
            GameState.itemSprite.setFrame(4);
            GameState.itemSprite.setPosition(44, 165);
            GameState.itemSprite.paint(graphics);
            GameState.drawNumber(graphics, 76, 165, 1, 16, collected, 2);
        }
    }

    /**
     * Picks the zoom for the current map. The scale, in 1/32 px per tile, grows until the map
     * would reach 156 by 180 px, then is rounded down to a multiple of 4; for scene 4's 41 by 33
     * tiles the loop stops at 122, which rounds to 120, or 3.75 px per tile. The shown scale
     * starts 96 above or below the target so it animates toward it.
     */
    private void initMinimapZoom()
    {
        playerIconFrame = 0;
        minimapTargetScale = 1;
        while ((mapEndX - mapOriginX + 1) * minimapTargetScale < 4992
                && (mapEndY - mapOriginY + 1) * minimapTargetScale < 5760)
        {
            minimapTargetScale++;
        }
        minimapTargetScale -= minimapTargetScale & 3;
        minimapMinScale = minimapTargetScale - 48;
        if (minimapMinScale < 8)
        {
            minimapMinScale = 8;
        }
        if (GameState.random(100) > 50)
        {
            minimapScale = minimapTargetScale - 96;
            if (minimapScale < 8)
            {
                minimapScale = 8;
            }
        }
        else
        {
            minimapScale = minimapTargetScale + 96;
        }
        minimapDirty = true;
    }

    /**
     * Moves the scale 4 per call toward the target and snaps once within 4, so a start 96 away
     * arrives in 24 calls.
     */
    private void updateMinimapZoom()
    {
        // The player icon uses playerIconFrame >> 1, so each of its 4 frames shows for two calls.
        if (++playerIconFrame > 7)
        {
            playerIconFrame = 0;
        }
        if (Math.abs(minimapTargetScale - minimapScale) < 4)
        {
            minimapScale = minimapTargetScale;
            minimapDirty = true;
        }
        else if (minimapTargetScale > minimapScale)
        {
            minimapScale += 4;
            minimapDirty = true;
        }
        else if (minimapTargetScale < minimapScale)
        {
            minimapScale -= 4;
            minimapDirty = true;
        }
    }

    private void clearMarkers()
    {
        for (int i = 0; i < 8; i++)
        {
            markers[i][0] = -1;
        }

    }

    /**
     * Stores a marker in the first free row and returns its index, or -1 when all 8 rows are used.
     */
    private int addMarker(int type, int x1, int y1, int x2, int y2)
    {
        for (int slot = 0; slot < 8; slot++)
        {
            if (markers[slot][0] == -1)
            {
                markers[slot][0] = type;
                markers[slot][1] = x1;
                markers[slot][2] = y1;
                markers[slot][3] = x2;
                markers[slot][4] = y2;
                return slot;
            }
        }

        return -1;
    }

    /**
     * Draws the layer-0 tiles of the map window as coloured runs, then the slot markers and the
     * bouncing player icon, all centred on the screen. Tiles map to pixels as tile * scale >> 5
     * and world pixels as x * scale >> 10; at scale 120, Player.x 640 lands 75 px from the map's
     * left edge.
     */
    private void drawMinimap(Graphics graphics, int mode) {
        graphics.setClip(0, 25, 176, 175);
        // With scene 4's 40-tile width at scale 120, minimapLeft is 88 - (20 * 120 >> 5) = 13.
        minimapLeft = 88
                - ((mapEndX - mapOriginX >> 1) * minimapScale >> 5);
        minimapTop = 110
                - ((mapEndY - mapOriginY >> 1) * minimapScale >> 5);
        minimapOriginX = minimapLeft
                - (mapOriginX * minimapScale >> 5);
        minimapOriginY = minimapTop
                - (mapOriginY * minimapScale >> 5);

        if (minimapDirty)
        {
            for (int row = mapOriginY; row < mapEndY; row++ )
            {
                int color = -1;
                int runStart = mapOriginX * minimapScale;
                for (int col = mapOriginX; col < mapEndX; col++ )
                {
                    int tile;
                    // The tile's high nibble picks the palette slot and its low nibble the shade
                    // within that row.
                    int palette = (tile = Scene.tiles[0][col][row]) >> 4 & 0xf;
                    if (palette >= 0 && (tile & 0xf) >= 0)
                    {
                        int paletteRow = paletteIndex[palette];
                        int shade = tile & 0xf;
                        if (paletteRow != -1)
                        {
                            try
                            {
                                int tileColor;
                                // draw one rectangle for each run of equally coloured tiles
                                if ((tileColor = tileColors[paletteRow][shade]) != color)
                                {
                                    if (color != -1)
                                    {
                                        graphics.setColor(color);
                                        graphics.fillRect(minimapOriginX
                                                + (runStart >> 5), minimapOriginY
                                                + (row * minimapScale >> 5),
                                            1 + (col * minimapScale - runStart >> 5), 2 + (minimapScale >> 5));
                                    }
                                    runStart = col * minimapScale;
                                    color = tileColor;
                                }
                            } catch (Exception e)
                            {
                            }
                        }
                    }
                }

                // This flushes the row's last run out to mapEndX. The tile loops themselves stop
                // before mapEndX and mapEndY.
                if (runStart < mapEndX * minimapScale && color != -1)
                {
                    graphics.setColor(color);
                    graphics.fillRect(minimapOriginX
                            + (runStart >> 5), minimapOriginY
                            + (row * minimapScale >> 5),
                        1 + (mapEndX * minimapScale - runStart >> 5), 2 + (minimapScale >> 5));
                }
            }

            graphics.setColor(0);
            graphics.drawRect(minimapLeft - 1, minimapTop,
                1 + ((mapEndX - mapOriginX) * minimapScale >> 5), 1 + ((mapEndY - mapOriginY) * minimapScale >> 5));
        }
        graphics.setColor(64 + GameState.random(128), 0, 0);

        for (int i = 0; i < 8; i++ )
        {
            if (markers[i][0] == -1)
            {
                continue;
            }
            graphics.setColor(0, 0, 96);
            // The marker type (the slot's channel) picks the icon frame; other types use frame 8.
            switch (markers[i][0])
            {
                case 3:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(0);
                    break;
                case 4:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(5);
                    break;
                case 5:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(6);
                    break;
                case 6:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(1);
                    break;
                case 7:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(2);
                    break;

                case 8:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(3);
                    break;

                default:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(8);
                    break;
            }
            // Markers sit at the centre of their slot square, converted with >> 10 like the
            // player.
            GameState.scene.sprites[GameState.spriteMapIcon]
                .setPosition(minimapOriginX
                        + (((markers[i][1] + (markers[i][3] - markers[i][1] >> 1)) * minimapScale) >> 10)
                        - (GameState.scene.sprites[GameState.spriteMapIcon]
                            .getWidth() >> 1), minimapOriginY
                        + (((markers[i][2] + (markers[i][4] - markers[i][2] >> 1)) * minimapScale) >> 10)
                        - (GameState.scene.sprites[GameState.spriteMapIcon]
                            .getHeight() >> 1));
            GameState.scene.sprites[GameState.spriteMapIcon]
                .paint(graphics);
        }
        graphics.setColor(0x333344);
        // An 8 by 4 shadow under the player icon.
        graphics.fillArc(minimapOriginX
                - 1
                + ((Player.x * minimapScale) >> 10)
                - 4, minimapOriginY
                        - 1
                        + ((Player.y * minimapScale) >> 10)
                        - 2, 8, 4, 0, 360);
        GameState.scene.sprites[GameState.spritePlayerIcon]
            .setPosition(minimapOriginX
                    - 1
                    + ((Player.x * minimapScale) >> 10)
                    - (GameState.scene.sprites[GameState.spritePlayerIcon]
                        .getWidth() >> 1), minimapOriginY
                    - 1
                    + ((Player.y * minimapScale) >> 10)
                    - (GameState.scene.sprites[GameState.spritePlayerIcon]
                        .getHeight() >> 1) - bounceHeight);
        GameState.scene.sprites[GameState.spritePlayerIcon].setFrame(playerIconFrame >> 1);
        GameState.scene.sprites[GameState.spritePlayerIcon].paint(graphics);
        // bounce the player icon up and down
        if (bounceHeight > 0)
        {
            // Starting from 10 with speed 0 the height runs 9, 7, 4, 0, 4, 7, 9, 10, 10 and
            // repeats, a 9-call bounce.
            bounceSpeed--;
        }
        bounceHeight += bounceSpeed;
        if (bounceHeight <= 0)
        {
            bounceHeight = 0;
            bounceSpeed = -bounceSpeed;
        }
    }

    /**
     * Enters a scene for a training run of one level. trainingPending makes enterState skip any
     * restore and makes the next updateFrame call selectLevel, which starts the slot whose channel
     * equals levelId.
     */
    public final void startTraining(int sceneId, int levelId)
    {
        trainingMode = true;
        this.levelId = levelId;
        this.trainingPending = true;
        trainingMode = false;
        enterState(GameState.scene, sceneId);
    }

    /**
     * Finds the slot whose channel equals levelId and starts its challenge directly, setting the
     * same challenge fields and return point that checkTriggers would. On success dialogMode
     * becomes 999999, which no scene update handles, so movement and triggers stay off. With no
     * match it navigates the menu screen away and clears the training flags.
     */
    private boolean selectLevel()
    {
        levelIndex = -1;
        MenuScreen.exitRequested = false;
        GameState.clearKeys();
        for (int i = 0; i < slots.length; i++)
        {
            // When several rows share levelId, the last one wins. GameState.clearKeys() above runs
            // whether or not a row is found.
            if (slots[i][3] == levelId)
            {
                levelIndex = i;
            }
        }

        if (levelIndex != -1)
        {
            dialogMode = 999999;
            currentType = slots[levelIndex][3];
            GameState.challengeMode = slots[levelIndex][4];
            GameState.challengeX = slots[levelIndex][5];
            GameState.challengeY = slots[levelIndex][6];
            returnX = slots[levelIndex][9];
            returnY = slots[levelIndex][10];
            GameState.startChallenge(currentType);
            levelNumber = slots[levelIndex][3];
            return true;
        }
        else
        {
            levelNumber = 1;
            trainingMode = false;
            this.trainingPending = false;
            trainingMode = false;
            GameState.menuScreen.navigate(13, 241, 0, true);
            return false;
        }
    }
}
