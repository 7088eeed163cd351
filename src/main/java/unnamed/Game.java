package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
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
	public int frame;
	public int countdown = 10;
	public int rankPosition;
	public int penaltyTime;
	public int drsLevel;
	public int carIndex;
	public static int tickCount = 0;
	public static int exitRequest = 0;

	/** From 0 .. 2 */
	public static int chapter;
	/**
	 * The arrays are static, so every Game instance shares them. Only reset clears them.
	 */
	public static boolean[] cutsceneDone = new boolean[3];
	public static boolean[] stageUnlocked = new boolean[] { true, false, false };
	public static boolean[] achievedFlags = new boolean[6];
	public static boolean[] collectedB = new boolean[6];
	public static boolean[] collectedC = new boolean[5];
	/**
	 * This is a permutation of six of the indices 0..6; 4 is absent.
	 */
	public static final int[] drawOrder = new int[] { 5, 3, 0, 1, 6, 2 };
	public static final int[] menuKeyCodes = new int[] { '/', '3', '0', '2', '5', '1' };
	private int carTopY;
	private int carBottomY;
	private int carLeftX;
	private int carRightX;
	public static Image backgroundImage;
	public static Sprite playerSprite;
	public static Sprite iconSprite;
	public static Sprite partSprite;
	private int vehicleSound;
	private int vehicleX = 0;
	private int vehicleY = 0;
	private boolean timerActive = false;
	private int timerFrames;
	private int targetX;
	private int targetY;
	public static int transitionTimer;
	public int[][] tileGrid = new int[10][13];
	public int trackIndex;
	public int trackPosition;
	public static int[] unlockCounts = new int[7];
	public static int mission = -1;
	public static int stage;
	private int accel;
	private int raceTicks;
	private int distanceTravelled;
	private int boostTimer;
	private int nitroLeft;
	private int crashFrames;
	private int carX;
	private int menuY;
	private int menuDrop;
	private int carSpeed;
	private int carAngle;
	public static int levelNumber;
	public static int lastTick;
	public static int mapWidthTiles;
	public static int bestLap;
	private int frameCount;
	private long lastTime;
	private int duration;
	private int bonusTimer;
	private int cooldown;
	public static int progress;
	public int carY;
	private boolean advancing;
	private int backupX;
	private int backupY;
	private int backupIndex;
	private int backupFrame;
	public int prevState;
	public static boolean hasSaveData = false;
	private int comboTimer;
	private int comboItem;
	private int comboCount;
	private int totalPlayTime;
	public static boolean hasPlayer;
	private int flashTimer2;
	private final int[] keyLayout = new int[] { 119, 120, 121, 122, 229 };
	private int fadeLevel;
	private int listTop;
	private boolean fadeOut;
	public static int[][] entriesA = new int[40][4];
	public static int countA;
	public static int[][] entriesB = new int[40][4];
	public static int countB;
	private int chosenId;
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
	public int countdownY;
	public int fuelLevel;
	public int sceneHeight;
	private int[][] entities = new int[25][11];
	private boolean finishReached = false;
	private boolean loseControl = false;
	private boolean isDouble = false;
	private int[][] effectTable = new int[5][10];
	private int anchorX = 0;
	private int anchorY = 0;
	private int animFrame = 0;
	private long lastInputTime = 0L;
	private int inputRepeat = 0;
	private int inputHold = 0;
	private int baseX = 0;
	private int baseY = 0;
	private int mapCursor = 0;
	private int mapSelection = 0;
	public int musicIndex = 0;
	private short[][] mapData = new short[10][8];
	public int flashTimer = 0;
	/**
	 * The rows hold the consecutive indices 0..25, split 6, 13 and 7.
	 */
	public final int[][] laneCoords = new int[][] {
		{ 0,  1,  2,  3,  4,  5},
		{ 6,  7,  8,  9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
		{19, 20, 21, 22, 23, 24, 25},
	};
	/**
	 * There are 16 slots, all starting at -1.
	 */
	public int[] laneOwners = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Every row has 16 entries except rows 16–18, which are empty. Any lookup into those rows
	 * throws.
	 */
	private final int[][] palette = new int[][] {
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
	private int mapOriginX;
	private int mapOriginY;
	private int mapLeft;
	private int scorePos;
	private int gridSize = 8;
	private int gridLimit = 128;
	private int cellSize = 8;
	private int cellOffset = 0;
	private boolean gridVisible = true;
	private final int[][] cellFlags = new int[8][5];
	private int enemyHealth = 10;
	private int effectTimer = 0;
	private int lastSelection = -1;
	private int lastKey = -1;
	public boolean active2 = false;
	public static boolean debugEnabled = false;

	public Game()
	{
		int[] carSprites = {0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Every image is loaded in one try block. The first failure skips the loads after it,
		// leaving those fields null with no error reported.
		try
		{
			// The image is cut into 141 x 56 frames.
			Assets.carSprite = new Sprite(Image.createImage("/fs3_mustang_main.png"), 141, 56);
			Assets.carSprite.defineReferencePixel(Assets.carSprite.getWidth() >> 1, Assets.carSprite.getHeight());
			backgroundImage = Image.createImage("/vmob_bg.png");
			playerSprite = new Sprite(Image.createImage("/vmob.png"), 22, 28);
			iconSprite = new Sprite(Image.createImage("/vmob_icons.png"), 22, 18);
			partSprite = new Sprite(Image.createImage("/carparts.png"), 16, 16);
		}
		catch (Exception ex){}
	}

	/**
	 * This clears only the static progress state and rebinds the six menu keys. Instance fields,
	 * chapter, stageUnlocked and the saved-state flags are left as they are.
	 */
	public final void reset()
	{
		mission = -1;
		stage = 0;
		progress = 0;
		tickCount = 0;
		exitRequest = 0;
		musicIndex = 0;
		int row = 0;
		int column = 0;
		int count = 0;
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
		// The first arguments are the character codes of menuKeyCodes: '3' is 51, '5' is 53, '0'
		// is 48, '2' is 50, '1' is 49 and '/' is 47.
		bindKey(51, 223);
		bindKey(53, 222);
		bindKey(48, 138);
		bindKey(50, 225);
		bindKey(49, 224);
		bindKey(47, 137);
	}

	/**
	 * preUpdate runs on every call before the chapter logic. A chapter or mission not listed here
	 * does nothing further.
	 */
	public final void update()
	{
		preUpdate();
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
							vehicleX += 16;
						}
						vehicleY = 680;
						// The vehicle wraps once it is 176 px past the right end of the map and
						// reappears 176 px before the left end. Here a tile is 32 px wide, so with
						// mapWidthTiles 40 it wraps when x passes 1456.
						if (vehicleX > mapWidthTiles * 32 + 176)
						{
							vehicleX = -176;
						}
						// Pickup 3 rides on the moving vehicle. The test uses strict '<', so the
						// player centre must be at most 63 px off horizontally and 31 px off
						// vertically. It also needs !Player.busy, and isCollected keeps it from
						// being taken twice.
						if (!Assets.pickups.isCollected(3) && !Player.busy && Math.abs(vehicleY - Player.centerY) < 32 && Math.abs(vehicleX - Player.centerX) < 64)
						{
							Assets.pickups.collect(3);
							// The effect is placed in screen space: world x minus (Player.cameraX
							// - 88), and world y minus (Player.cameraY - 110). For example,
							// vehicleX 500 with cameraX 300 gives 500 - 212 = 288. It is spawned
							// 32 px above the vehicle's anchor.
							Assets.effects.spawn(vehicleX - (Player.cameraX - 88), vehicleY - 32 - (Player.cameraY - 110), 1, 16);
						}
						// During a cutscene the vehicle sound is still fed every update, with
						// fixed arguments instead of the vehicle's position. Chapter 2 always
						// passes the position.
						if (Cutscene.active)
						{
							Assets.playEffect(vehicleSound, 0, 0, 2);
						}
						else
						{
							Assets.playEffect(vehicleSound, vehicleX + 16, vehicleY - 28, 40);
						}
						if (!Assets.pickups.isCollected(2) && !Player.busy && Math.abs(844 - Player.centerY) < 32 && Math.abs(780 - Player.centerX) < 32)
						{
							Assets.pickups.collect(2);
							Assets.effects.spawn(780 - (Player.cameraX - 88), 800 - (Player.cameraY - 110), 1, 16);
						}
						if (!Assets.pickups.isCollected(4) && !Player.busy && Math.abs(895 - Player.centerY) < 32 && Math.abs(575 - Player.centerX) < 32)
						{
							Assets.pickups.collect(4);
							Assets.effects.spawn(575 - (Player.cameraX - 88), 895 - (Player.cameraY - 110), 1, 16);
							return;
						}
					}
				}
				break;
			case 1:
				if (mission == 10)
				{
					Assets.levelScript.updateSecondChapter();
					// This pickup uses a tighter 16 px tolerance than the 32 px used elsewhere.
					if (!Assets.pickups.isCollected(9) && !Player.busy && Math.abs(1196 - Player.centerY) < 16 && Math.abs(464 - Player.centerX) < 16)
					{
						Assets.pickups.collect(9);
						Assets.effects.spawn(464 - (Player.cameraX - 88), 1196 - (Player.cameraY - 110), 1, 16);
						return;
					}
					break;
				}
				// This is only reached when mission is not 10.
				if (mission == 8 && !Assets.pickups.isCollected(8) && !Player.busy && Math.abs(280 - Player.centerY) < 32 && Math.abs(654 - Player.centerX) < 32)
				{
					Assets.pickups.collect(8);
					Assets.effects.spawn(654 - (Player.cameraX - 88), 280 - (Player.cameraY - 110), 1, 16);
					return;
				}
				break;
			case 2:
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
					if (vehicleX > mapWidthTiles * 32 + 176)
					{
						vehicleX = -176;
					}
					if (!Assets.pickups.isCollected(13) && !Player.busy && Math.abs(vehicleY - Player.centerY) < 32 && Math.abs(vehicleX - Player.centerX) < 64)
					{
						Assets.pickups.collect(13);
						Assets.effects.spawn(vehicleX - (Player.cameraX - 88), vehicleY - 32 - (Player.cameraY - 110), 1, 16);
					}
					Assets.playEffect(vehicleSound, vehicleX + 16, vehicleY - 28, 40);
					if (!Assets.pickups.isCollected(11) && !Player.busy && Math.abs(507 - Player.centerY) < 32 && Math.abs(239 - Player.centerX) < 32)
					{
						Assets.pickups.collect(11);
						Assets.effects.spawn(239 - (Player.cameraX - 88), 507 - (Player.cameraY - 110), 1, 16);
					}
					if (!Assets.pickups.isCollected(10) && !Player.busy && Math.abs(335 - Player.centerY) < 32 && Math.abs(1136 - Player.centerX) < 32)
					{
						Assets.pickups.collect(10);
						Assets.effects.spawn(1136 - (Player.cameraX - 88), 335 - (Player.cameraY - 110), 1, 16);
					}
				}
				break;
			default:
				break;
		}
	}

	public final void draw(Renderer renderer, Graphics graphics)
	{
		// Each layer catches its own exceptions. A failing underlay therefore does not stop the
		// scene from drawing, and neither stops the chapter overlays.
		try
		{
			Assets.levelScript.drawUnderlay(renderer);
		}
		catch (Exception ex){}
		try
		{
			drawScene(renderer, graphics, false);
		}
		catch (Exception ex){}
		switch (chapter)
		{
			case 0:
				if (mission == 4)
				{
					Assets.levelScript.drawFirstChapter(renderer);
				}
				// This is drawn for stage 1 under any chapter-0 mission. vehicleX/vehicleY only
				// change in update while mission is 4.
				if (stage == 1)
				{
					if (!Cutscene.active && !Cutscene.active)
					{
						// The pivot is the sprite's bottom-centre, so vehicleX/vehicleY mark the
						// point where the vehicle meets the ground. The car sprite in the
						// constructor uses the same reference point.
						renderer.drawAnchored(Assets.chapterOneVehicle, 0, 0, vehicleX, vehicleY, ((Layer) renderer.sprites[Assets.chapterOneVehicle]).getWidth() >> 1,
								((Layer) renderer.sprites[Assets.chapterOneVehicle]).getHeight(), 0);
						if (!Assets.pickups.isCollected(3))
						{
							drawPickupMarker(vehicleX, vehicleY - 32, 64, 32, 1);
						}
					}
					if (!Assets.pickups.isCollected(2))
					{
						drawPickupMarker(767, 800, 32, 32, 2);
					}
					if (!Assets.pickups.isCollected(4))
					{
						drawPickupMarker(575, 893, 32, 32, 2);
					}
					// After cutsceneDone[0] the gate is drawn 54 px higher, at y 650 instead of
					// 704.
					if (cutsceneDone[0])
					{
						renderer.draw(Assets.gateSprite, 0, 0, 1216, 650);
					}
					else
					{
						renderer.draw(Assets.gateSprite, 0, 0, 1216, 704);
					}
					// The four obstacles stay until unlockCounts[1] reaches 1. Their pivot is the
					// sprite centre.
					if (unlockCounts[1] < 1)
					{
						renderer.drawWithPivot(Assets.obstacleSprite, 0, 0, 20, 351, ((Layer) renderer.sprites[Assets.obstacleSprite]).getWidth() >> 1,
								((Layer) renderer.sprites[Assets.obstacleSprite]).getHeight() >> 1);
						renderer.drawWithPivot(Assets.obstacleSprite, 0, 0, 68, 320, ((Layer) renderer.sprites[Assets.obstacleSprite]).getWidth() >> 1,
								((Layer) renderer.sprites[Assets.obstacleSprite]).getHeight() >> 1);
						renderer.drawWithPivot(Assets.obstacleSprite, 0, 0, 72, 380, ((Layer) renderer.sprites[Assets.obstacleSprite]).getWidth() >> 1,
								((Layer) renderer.sprites[Assets.obstacleSprite]).getHeight() >> 1);
						renderer.drawWithPivot(Assets.obstacleSprite, 0, 0, 88, 351, ((Layer) renderer.sprites[Assets.obstacleSprite]).getWidth() >> 1,
								((Layer) renderer.sprites[Assets.obstacleSprite]).getHeight() >> 1);
						return;
					}
				}
				break;
			case 1:
				if (mission == 10)
				{
					Assets.levelScript.drawSecondChapter(renderer);
					Assets.overlay.draw(graphics, renderer);
					if (!Assets.pickups.isCollected(9))
					{
						drawPickupMarker(464, 1196, 16, 16, 2);
						return;
					}
					break;
				}
				if (mission == 8 && !Assets.pickups.isCollected(8))
				{
					drawPickupMarker(654, 280, 16, 16, 2);
					return;
				}
				break;
			case 2:
				if (mission == 12)
				{
					if (!Cutscene.active)
					{
						renderer.draw(Assets.gateSprite, 0, 0, 704, 432);
					}
					// Unlike chapter 0, this vehicle is drawn even while a cutscene is active.
					renderer.drawAnchored(Assets.chapterThreeVehicle, 0, 0, vehicleX, vehicleY, ((Layer) renderer.sprites[Assets.chapterThreeVehicle]).getWidth() >> 1,
							((Layer) renderer.sprites[Assets.chapterThreeVehicle]).getHeight(), 0);
					if (!Assets.pickups.isCollected(13))
					{
						drawPickupMarker(vehicleX, vehicleY - 32, 64, 32, 1);
					}
					if (!Assets.pickups.isCollected(11))
					{
						drawPickupMarker(239, 507, 12, 24, 2);
					}
					if (!Assets.pickups.isCollected(10))
					{
						drawPickupMarker(1136, 335, 12, 24, 2);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The test is a square, not a circle, and uses strict '<'. With range 32, each axis may be off
	 * by at most 31. A range of 0 or less never matches. It reads Player.x/y, not the centre
	 * fields.
	 */
	private boolean isPlayerNear(int x, int y, int range)
	{
		if (Math.abs(Player.x - x) < range && Math.abs(Player.y - y) < range)
		{
			return true;
		}
		return false;
	}

	private void startTimer()
	{
		timerActive = true;
		// The timer lasts 80 frames.
		timerFrames = 80;
	}
}
