package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The one static holder: the shared objects, input latches, drawing helpers, sound, saves and the
 * main loop. GameState, Main and MainCanvas are empty subclasses, so their names reach the same
 * statics.
 */
public class Assets extends Canvas implements Runnable
{
	// objects, created in this order on the first boot frame
	public static ItemPanel itemPanel;
	public static MenuScreen menuScreen;
	public static AppFlags appFlags;
	public static Scene scene;
	public static Game gameLogic;
	public static RhythmLevel challenge;
	public static RhythmLevel menuPlayer;
	public static Updatable levelOne, levelTwo, levelThree, levelFour, levelFive, levelSix;
	public static Updatable currentLevel;
	public static Player player;
	public static Actors actors;
	public static Cutscene backdrop;
	public static LevelScript levelScript;
	public static javax.microedition.media.Player musicPlayer;

	// sprites outside the table; the three car sprites are loaded by Game
	public static Sprite arrowSprite, gradeSprite, starSprite, itemSprite;
	public static Sprite carSprite, mustangBonnetSprite, carProblemSprite;

	// indices into scene.sprites
	public static int portraitSprite, modeSprite, chapterSprite, figureSpriteIndex, lockSpriteIndex;
	public static int ballSprite, ballShadowSprite, shadowSprite;
	public static int spriteBlock, spriteBarrel, spriteSwitch, spriteGateBar, spriteGateBarFixed, spriteParticle, spriteMapIcon, spritePlayerIcon;
	public static int backgroundLayer, tileLayer, leftHalfLayer, rightHalfLayer;
	public static int chapterOneVehicle, chapterThreeVehicle, gateSprite, obstacleSprite;
	public static int spriteCrate, spriteGatePost, spriteHole, spriteMound, spriteTree;
	public static int dustParticle, sparkParticle, smokeParticle, starParticle, glowParticle, burstParticle, puffParticle, debrisParticle;

	// input latches; arrows stay set while held, the others last one frame unless read first
	public static boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keyExit, keyClear;
	public static boolean rightSoftKey;
	private static boolean leftSoftKey;
	public static boolean softKeyPressed;
	// written by the phone menu and the level select only
	public static boolean confirmReleased, confirmHeld, levelFinished;
	// true: the positive soft key is the left one, as on this device
	public static boolean layoutFlipped = true;
	public static boolean busy;
	private static int pressedKeys, releasedKeys;

	// flow
	public static int gameState = 0;
	public static int nextState;
	public static int menuMode = 2;
	public static boolean running = true;
	public static boolean pauseRequested;
	public static int startDelay;
	public static boolean loading;
	public static int loadProgress;
	public static boolean fullRedraw, cutsceneMode, iconHidden;
	private static boolean phoneOpen;
	private static int ticks;

	// data
	public static int nameCode;
	public static int challengeMode, challengeX, challengeY;
	public static int difficulty;
	public static int[] tutorialFlags = new int[6];
	public static int pendingVerb, lastFrame;
	public static int score;
	// no water unless a scene sets a level
	public static int waterLevel = Integer.MAX_VALUE, waterLevelShift, waterSpeed;
	public static boolean frenchLocale;
	public static Object font;

	// ambient animations {x, y, size} drawn by paintAnimations, and hit circles {x, y, radius} read
	// by Player.move (radius 0 = free slot)
	private static int[][] animations = new int[40][3];
	private static int animationCount;
	public static int[][] hitAreas = new int[32][3];

	// popup text
	public static int messageId;
	private static int messageX, messageY, messageStyle, messageTimer;

	private static Random rng = new Random();
	private static Hashtable sounds = new Hashtable();

	public Assets()
	{
		setFullScreenMode(true);
	}

	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			latchKeys();
			try
			{
				step();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			releaseKeys();
			repaint();
			serviceRepaints();
			// about 15 frames a second
			long rest = 66 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 5 ? rest : 5);
			}
			catch (InterruptedException ex)
			{
			}
		}
		NovusMidlet.midlet.notifyDestroyed();
	}

	private void step()
	{
		ticks++;
		if (pauseRequested)
		{
			pauseRequested = false;
			if (gameState == 2 || gameState == 5) menuScreen.openOptions();
		}
		switch (gameState)
		{
			case 0:
				if (menuScreen == null) createObjects();
				if (menuScreen.advanceLoad())
				{
					gameState = 1;
					if (MenuScreen.musicEnabled) playMusic();
				}
				break;
			case 1:
				if (menuScreen.finished)
				{
					// screen 0x09: the story starts after the loading pause
					menuScreen.finished = false;
					gameState = 2;
					loading = true;
					phoneOpen = false;
					break;
				}
				menuScreen.update();
				// a training game set up its scene; the story frame selects it
				if (gameLogic.trainingPending) gameState = 2;
				break;
			case 2:
				if (startDelay > 0)
				{
					startDelay -= 8;
					loadProgress = (120 - startDelay) / 6;
					break;
				}
				loading = false;
				if (phoneOpen)
				{
					if (gameLogic.updatePauseMenu()) phoneOpen = false;
					break;
				}
				// the phone menu opens with the left soft key in free walk
				if (Game.dialogMode == 0 && Game.pauseAllowed && AppFlags.waitTimer == 0 && !Cutscene.active && !AppFlags.introActive && leftSoftPressed())
				{
					phoneOpen = true;
					break;
				}
				gameLogic.updateFrame();
				break;
			case 25:
				// pause: the options open over the story (list 0x0b)
				gameState = menuMode;
				menuScreen.openOptions();
				break;
			case 5:
				if (MenuScreen.exitRequested || currentLevel.isDone())
				{
					appFlags.startResults(currentLevel.getScore());
					MenuScreen.exitRequested = false;
					// a quit or the scripted ball event skips the results (whose last phase would
					// run again and rewrite nextState)
					gameState = nextState;
				}
				else if (rightSoftPressed())
				{
					menuScreen.openOptions();
				}
				else
				{
					currentLevel.update();
				}
				break;
			case 50:
				appFlags.update();
				// the results write nextState once the wipe covers the screen; the training path
				// clears trainingMode in that same frame, so the switch cannot wait for a later one
				if (nextState != 50) gameState = nextState;
				break;
		}
	}

	public void paint(Graphics g)
	{
		try
		{
			switch (gameState)
			{
				case 0:
					if (menuScreen != null) menuScreen.paintIfLoaded(g);
					break;
				case 1:
					menuScreen.paintScreen(g, scene);
					break;
				case 2:
				case 25:
					if (phoneOpen) gameLogic.paintMenu(g);
					else gameLogic.render(scene, g);
					break;
				case 5:
					currentLevel.render(g, scene);
					if (messageId != 0)
					{
						updateMessage();
						paintMessage(g);
					}
					break;
				case 50:
					appFlags.render(g, scene);
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void createObjects()
	{
		itemPanel = new ItemPanel();
		menuScreen = new MenuScreen();
		appFlags = new AppFlags();
		scene = new Scene();
		loadSprites();
		gameLogic = new Game();
		challenge = new RhythmLevel();
		// the menu figure and the intro banner are one animation; MenuScreen loads its frames
		menuPlayer = new RhythmLevel();
		levelOne = new RhythmLevel();
		levelTwo = new RhythmLevel();
		levelThree = new RhythmLevel();
		levelFour = new RhythmLevel();
		levelFive = new RhythmLevel();
		levelSix = new RhythmLevel();
		player = new Player();
		actors = new Actors();
		backdrop = new Cutscene();
		levelScript = new LevelScript();
		arrowSprite = sheet("/spr_arrow.png", 12, 12, 1);
		arrowSprite.defineReferencePixel(6, 6);
		gradeSprite = sheet("/spr_grade.png", 60, 30, 3);
		starSprite = sheet("/spr_star.png", 16, 16, 5);
		itemSprite = sheet("/spr_star.png", 16, 16, 5);
		try
		{
			InputStream in = Assets.class.getResourceAsStream("/music.mid");
			if (in != null)
			{
				musicPlayer = Manager.createPlayer(in, "audio/midi");
				musicPlayer.setLoopCount(-1);
			}
		}
		catch (Throwable ex)
		{
		}
		loadRecords();
		// the saved story also tells which challenge lists are unlocked
		prepareGameStart();
	}

	/**
	 * Fills the sprite table. Frame counts cover every frame the callers set.
	 */
	private static void loadSprites()
	{
		Sprite[] table = scene.sprites;
		int i = 0;
		table[portraitSprite = i++] = sheet("/spr_portrait.png", 32, 40, 8);
		table[modeSprite = i++] = sheet("/spr_modes.png", 24, 24, 9);
		table[chapterSprite = i++] = sheet("/spr_chapter.png", 16, 16, 1);
		table[ballSprite = i++] = sheet("/spr_ball.png", 12, 12, 4);
		table[ballShadowSprite = i++] = sheet("/spr_ballshadow.png", 12, 4, 1);
		table[spriteCrate = i++] = sheet("/spr_crate.png", 24, 24, 1);
		table[spriteGatePost = i++] = sheet("/spr_post.png", 16, 40, 1);
		table[spriteHole = i++] = sheet("/spr_hole.png", 32, 16, 1);
		table[spriteMound = i++] = sheet("/spr_mound.png", 32, 16, 1);
		table[spriteTree = i++] = sheet("/spr_tree.png", 32, 48, 1);
		table[shadowSprite = i++] = sheet("/spr_shadow.png", 20, 6, 1);
		table[spriteBlock = i++] = sheet("/spr_block.png", 32, 32, 1);
		table[spriteBarrel = i++] = sheet("/spr_barrel.png", 20, 28, 1);
		table[spriteSwitch = i++] = sheet("/spr_switch.png", 16, 24, 4);
		table[spriteGateBar = i++] = sheet("/spr_gatebar.png", 32, 8, 1);
		table[spriteGateBarFixed = i++] = sheet("/spr_gatebar2.png", 32, 8, 1);
		// one sheet serves every particle kind: the scene sets frame and position before each paint
		Sprite particle = sheet("/spr_particle.png", 6, 6, 16);
		table[spriteParticle = i++] = particle;
		table[spriteMapIcon = i++] = sheet("/spr_mapicon.png", 8, 8, 9);
		table[spritePlayerIcon = i++] = sheet("/spr_playericon.png", 8, 8, 4);
		table[backgroundLayer = i++] = sheet("/spr_backdrop.png", 128, 96, 1);
		table[tileLayer = i++] = sheet("/spr_tile.png", 48, 48, 1);
		table[leftHalfLayer = i++] = sheet("/spr_half.png", 40, 60, 1);
		table[rightHalfLayer = i++] = sheet("/spr_half.png", 40, 60, 1);
		table[chapterOneVehicle = i++] = sheet("/spr_vehicle.png", 64, 32, 1);
		table[chapterThreeVehicle = i++] = sheet("/spr_vehicle.png", 64, 32, 1);
		table[gateSprite = i++] = sheet("/spr_gate.png", 32, 48, 1);
		table[obstacleSprite = i++] = sheet("/spr_obstacle.png", 24, 24, 1);
		table[figureSpriteIndex = i++] = sheet("/spr_figures.png", 24, 32, 3);
		table[lockSpriteIndex = i++] = sheet("/spr_lock.png", 12, 12, 1);
		// particle kinds: 16 frames each, picked by age
		table[dustParticle = i++] = particle;
		table[sparkParticle = i++] = particle;
		table[smokeParticle = i++] = particle;
		table[starParticle = i++] = particle;
		table[glowParticle = i++] = particle;
		table[burstParticle = i++] = particle;
		table[puffParticle = i++] = particle;
		table[debrisParticle = i++] = particle;
		// the player body; the animation files count sprites from here
		RhythmLevel.frameBase = i;
		table[i++] = sheet("/spr_body.png", 24, 40, 16);
	}

	/**
	 * A sheet of frames w x h. A missing image gives a blank sheet of the same size.
	 */
	private static Sprite sheet(String name, int w, int h, int frames)
	{
		try
		{
			return new Sprite(Image.createImage(name), w, h);
		}
		catch (Exception ex)
		{
			return new Sprite(Image.createImage(w * frames, h), w, h);
		}
	}

	// ---- input

	protected void keyPressed(int keyCode)
	{
		press(keyBits(keyCode), true);
	}

	protected void keyReleased(int keyCode)
	{
		press(keyBits(keyCode), false);
	}

	protected void hideNotify()
	{
		pauseRequested = true;
	}

	protected void showNotify()
	{
		fullRedraw = true;
	}

	// bits: 1 fire, 2 left soft, 4 right soft, 8 clear, 16 up, 32 down, 64 left, 128 right
	private int keyBits(int keyCode)
	{
		switch (keyCode)
		{
			case -5:
			case KEY_NUM5:
				return 1;
			case -6:
				return 2;
			case -7:
				return 4;
			case -8:
				return 8;
			case -1:
			case KEY_NUM2:
				return 16;
			case -2:
			case KEY_NUM8:
				return 32;
			case -3:
			case KEY_NUM4:
				return 64;
			case -4:
			case KEY_NUM6:
				return 128;
		}
		try
		{
			switch (getGameAction(keyCode))
			{
				case UP:
					return 16;
				case DOWN:
					return 32;
				case LEFT:
					return 64;
				case RIGHT:
					return 128;
				case FIRE:
					return 1;
			}
		}
		catch (Exception ex)
		{
		}
		return 0;
	}

	private static synchronized void press(int bits, boolean down)
	{
		if (down)
		{
			pressedKeys |= bits;
			releasedKeys &= ~bits;
			if ((bits & 16) != 0) keyUp = true;
			if ((bits & 32) != 0) keyDown = true;
			if ((bits & 64) != 0) keyLeft = true;
			if ((bits & 128) != 0) keyRight = true;
		}
		else
		{
			releasedKeys |= bits;
		}
	}

	// one-frame presses are taken at the start of a frame
	private static synchronized void latchKeys()
	{
		keyFire = (pressedKeys & 1) != 0;
		leftSoftKey = (pressedKeys & 2) != 0;
		rightSoftKey = (pressedKeys & 4) != 0;
		keyExit = keyClear = (pressedKeys & 8) != 0;
		pressedKeys = 0;
	}

	// releases count after the frame, so a short tap is still seen once
	private static synchronized void releaseKeys()
	{
		if ((releasedKeys & 16) != 0) keyUp = false;
		if ((releasedKeys & 32) != 0) keyDown = false;
		if ((releasedKeys & 64) != 0) keyLeft = false;
		if ((releasedKeys & 128) != 0) keyRight = false;
		releasedKeys = 0;
	}

	public static boolean leftSoftPressed()
	{
		boolean pressed = leftSoftKey;
		leftSoftKey = false;
		return pressed;
	}

	public static boolean rightSoftPressed()
	{
		boolean pressed = rightSoftKey;
		rightSoftKey = false;
		return pressed;
	}

	/** Confirm: fire or the left soft key, consumed. */
	public static boolean confirmPressed()
	{
		boolean pressed = keyFire || leftSoftKey;
		keyFire = false;
		leftSoftKey = false;
		return pressed;
	}

	/** Ends a story frame: an unread press does not carry into the next dialog. */
	public static void endFrame()
	{
		keyFire = false;
		leftSoftKey = false;
		rightSoftKey = false;
		keyExit = false;
		keyClear = false;
	}

	/** Clears every latch (round start, level select). */
	public static void clearKeys()
	{
		endFrame();
		keyUp = keyDown = keyLeft = keyRight = false;
	}

	// ---- drawing helpers

	/** 0 .. n-1, and 0 for n <= 0. */
	public static int random(int n)
	{
		return n <= 0 ? 0 : rng.nextInt(n);
	}

	/** Draws text id through the item panel's text engine. */
	public static void drawText(Graphics g, int textId, int x, int y, int anchor, int flags)
	{
		itemPanel.drawText(g, textId, x, y, anchor);
	}

	/**
	 * Draws value in digits cells spacing px apart, centred on x. Flag 2 pads with zeros,
	 * otherwise leading zeros stay blank.
	 */
	public static void drawNumber(Graphics g, int x, int y, int digits, int spacing, int value, int flags)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		value = Math.abs(value);
		int cellX = x + (((digits - 1) * spacing) >> 1);
		for (int i = 0; i < digits; i++)
		{
			if (i > 0 && value == 0 && (flags & 2) == 0) break;
			char digit = (char) ('0' + value % 10);
			g.setColor(0);
			g.drawChar(digit, cellX + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffff00);
			g.drawChar(digit, cellX, y, Graphics.TOP | Graphics.HCENTER);
			value /= 10;
			cellX -= spacing;
		}
	}

	/** Soft key labels, -1 for none. */
	public static void paintSoftKeys(Graphics g, int rightId, int leftId)
	{
		g.setClip(0, 0, 176, 220);
		if (leftId != -1) drawText(g, leftId, layoutFlipped ? 2 : 174, 218, layoutFlipped ? 36 : 40, 0);
		if (rightId != -1) drawText(g, rightId, layoutFlipped ? 174 : 2, 218, layoutFlipped ? 40 : 36, 0);
	}

	/** The panel behind score tables and help pages. */
	public static void drawBackdrop(Graphics g, int style)
	{
		g.setClip(0, 0, 176, 220);
		g.setColor(0xe8e0c0);
		g.fillRect(4, 24, 168, 172);
		drawPanelFrame(g, 4, 24, 168, 172);
	}

	public static void drawPanelFrame(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xffffff);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	public static void drawString(Graphics g, String text, Object font, int x, int y, int anchor, int rgb, int flags)
	{
		g.setColor(rgb);
		g.drawString(text, x, y, anchor);
	}

	public static void drawCaption(Graphics g, int id)
	{
		drawText(g, id, 88, 100, Graphics.TOP | Graphics.HCENTER, 0);
	}

	/** A blinking prompt near the bottom. */
	public static void drawPrompt(Graphics g, int id)
	{
		if ((ticks & 8) == 0) drawText(g, id, 88, 160, Graphics.TOP | Graphics.HCENTER, 0);
	}

	/** Seconds left at the top right, score at the bottom right. */
	public static void drawTimeAndScore(Graphics g, int secs, int score, int flags)
	{
		drawNumber(g, 150, 14, 2, 8, secs < 0 ? 0 : secs, 2);
		drawNumber(g, 140, 200, 6, 7, score, 0);
	}

	/** The ambient animations: snow flakes drifting around each point, size px wide. */
	public static void paintAnimations(Graphics g, Scene scene)
	{
		g.setClip(0, 0, 176, 220);
		g.setColor(0xffffff);
		for (int i = 0; i < animationCount; i++)
		{
			int size = animations[i][2];
			if (size <= 0) continue;
			int left = animations[i][0] - (Player.cameraX - 88) - (size >> 1);
			int top = animations[i][1] - (Player.cameraY - 110) - (size >> 1);
			if (left > 176 || top > 220 || left + size < 0 || top + size < 0) continue;
			for (int k = 0; k < (size >> 2) + 1; k++)
			{
				g.fillRect(left + (k * 37 + ticks * (1 + (k & 1))) % size, top + (k * 53 + ticks * 2) % size, 2, 2);
			}
		}
	}

	public static void paintFrame(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.drawRect(0, 0, 175, 219);
	}

	/** The tile under world point (x, y), -1 off the map. */
	public static int getTile(int x, int y, int layer)
	{
		try
		{
			return Scene.tiles[layer][x >> 5][y >> 5];
		}
		catch (Exception ex)
		{
			return -1;
		}
	}

	/** Adds an ambient animation and returns its slot (moveAnimation moves it). */
	public static int addAnimation(int x, int y, int size)
	{
		if (animationCount >= animations.length) return animations.length - 1;
		animations[animationCount][0] = x;
		animations[animationCount][1] = y;
		animations[animationCount][2] = size;
		return animationCount++;
	}

	/** Drops the ambient animations and hit areas of the last scene. */
	public static void clearAnimationsAndHitAreas()
	{
		animationCount = 0;
		for (int i = 0; i < hitAreas.length; i++) hitAreas[i][2] = 0;
	}

	public static void setHitArea(int slot, int x, int y, int r)
	{
		if (slot < 0 || slot >= hitAreas.length) return;
		hitAreas[slot][0] = x;
		hitAreas[slot][1] = y;
		hitAreas[slot][2] = r;
	}

	// ---- popups

	public static void showPopup(int id, int style, int dx, int dy)
	{
		messageId = id;
		messageStyle = style;
		messageX = 88 + dx;
		messageY = 110 + dy;
		messageTimer = 20;
	}

	public static void showMessage(int id, int style)
	{
		showPopup(id, style, 0, -20);
	}

	public static void updateMessage()
	{
		// style 2 floats up
		if (messageStyle == 2) messageY--;
		if (--messageTimer <= 0) messageId = 0;
	}

	public static void paintMessage(Graphics g)
	{
		if (messageId != 0) drawText(g, messageId, messageX, messageY, Graphics.TOP | Graphics.HCENTER, 0);
	}

	// ---- sound

	public static void playMusic()
	{
		if (!MenuScreen.musicEnabled || musicPlayer == null) return;
		try
		{
			musicPlayer.start();
		}
		catch (Throwable ex)
		{
		}
	}

	public static void stopMusic()
	{
		if (musicPlayer == null) return;
		try
		{
			musicPlayer.stop();
			musicPlayer.setMediaTime(0);
		}
		catch (Throwable ex)
		{
		}
	}

	public static void stopSounds()
	{
		for (Enumeration e = sounds.elements(); e.hasMoreElements();)
		{
			Object sound = e.nextElement();
			try
			{
				if (sound instanceof javax.microedition.media.Player) ((javax.microedition.media.Player) sound).stop();
			}
			catch (Throwable ex)
			{
			}
		}
	}

	/** Effect id plays "/sfx<id>.wav". A missing or unplayable file is skipped (and not tried again). */
	public static void playSound(int id)
	{
		if (!MenuScreen.soundEnabled) return;
		Integer key = new Integer(id);
		Object sound = sounds.get(key);
		try
		{
			if (sound == null)
			{
				sounds.put(key, key);
				InputStream in = Assets.class.getResourceAsStream("/sfx" + id + ".wav");
				if (in == null) return;
				sound = Manager.createPlayer(in, "audio/x-wav");
				sounds.put(key, sound);
			}
			if (sound instanceof javax.microedition.media.Player)
			{
				javax.microedition.media.Player player = (javax.microedition.media.Player) sound;
				player.stop();
				player.setMediaTime(0);
				player.start();
			}
		}
		catch (Throwable ex)
		{
		}
	}

	/** Moves ambient animation slot to (x, y) with the given size (the vehicle's trail). */
	public static void moveAnimation(int slot, int x, int y, int range)
	{
		if (slot < 0 || slot >= animationCount) return;
		animations[slot][0] = x;
		animations[slot][1] = y;
		animations[slot][2] = range;
	}

	public static void addScore(int points)
	{
		score += points;
	}

	// ---- challenges

	/** Starts the challenge of slot type 3..8 with the slot's data; other types start nothing. */
	public static void startChallenge(int type)
	{
		switch (type)
		{
			case 4:
				currentLevel = levelOne;
				break;
			case 8:
				currentLevel = levelTwo;
				break;
			case 3:
				currentLevel = levelThree;
				break;
			case 6:
				currentLevel = levelFour;
				break;
			case 5:
				currentLevel = levelFive;
				break;
			case 7:
				currentLevel = levelSix;
				break;
			default:
				return;
		}
		MenuScreen.exitRequested = false;
		stopSounds();
		clearKeys();
		currentLevel.startLevel(challengeX, challengeY, challengeMode);
		gameState = 5;
	}

	// ---- saves: "settings" (sound, music, language), "progress" (the story), "records"

	private static DataInputStream readStore(String name) throws IOException
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		}
		catch (Exception ex)
		{
			throw new IOException(name);
		}
	}

	private static void writeStore(String name, ByteArrayOutputStream bytes)
	{
		try
		{
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
			else store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	public static void saveSettings(byte slot)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeBoolean(MenuScreen.soundEnabled);
			out.writeBoolean(MenuScreen.musicEnabled);
			out.writeByte(slot);
		}
		catch (IOException ex)
		{
		}
		writeStore("settings", bytes);
	}

	/** The saved language slot, -1 if none. Also restores the sound and music settings. */
	public static int storedSlot()
	{
		try
		{
			DataInputStream in = readStore("settings");
			boolean sound = in.readBoolean();
			boolean music = in.readBoolean();
			int slot = in.readByte();
			MenuScreen.soundEnabled = sound;
			MenuScreen.musicEnabled = music;
			return slot;
		}
		catch (Exception ex)
		{
			return -1;
		}
	}

	public static void storeRecords()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(nameCode);
			for (int t = 0; t < AppFlags.scoreTable.length; t++)
				for (int r = 0; r < AppFlags.scoreTable[t].length; r++)
					writeInts(out, AppFlags.scoreTable[t][r]);
			writeFlags(out, AppFlags.usedIds);
		}
		catch (IOException ex)
		{
		}
		writeStore("records", bytes);
	}

	private static void loadRecords()
	{
		try
		{
			DataInputStream in = readStore("records");
			nameCode = in.readInt();
			for (int t = 0; t < AppFlags.scoreTable.length; t++)
				for (int r = 0; r < AppFlags.scoreTable[t].length; r++)
					readInts(in, AppFlags.scoreTable[t][r]);
			readFlags(in, AppFlags.usedIds);
		}
		catch (Exception ex)
		{
			AppFlags.resetScores();
		}
	}

	/** Saves the story; a training game (trainingMode) is not saved. */
	public static void storeProgress()
	{
		if (Game.trainingMode) return;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeBoolean(Game.storyInProgress);
			writeInts(out, new int[] { Game.chapter, Game.mission, Game.stage, Player.x, Player.y, Game.mapOriginX, Game.mapOriginY, Game.mapEndX, Game.mapEndY, AppFlags.difficulty });
			out.writeBoolean(AppFlags.useBonus);
			writeFlags(out, Game.cutsceneDone);
			writeFlags(out, Game.unlocked);
			writeFlags(out, Game.achievedFlags);
			writeFlags(out, Game.collectedB);
			writeFlags(out, Game.collectedC);
			writeInts(out, Game.unlockCounts);
			writeInts(out, tutorialFlags);
			for (int i = 0; i < AppFlags.grades.length; i++) writeInts(out, AppFlags.grades[i]);
			for (int i = 0; i < AppFlags.pickupTable.length; i++) out.writeInt(AppFlags.pickupTable[i][4]);
			out.writeInt(Game.countA);
			for (int i = 0; i < Game.entriesA.length; i++) writeInts(out, Game.entriesA[i]);
			out.writeInt(Game.countB);
			for (int i = 0; i < Game.entriesB.length; i++) writeInts(out, Game.entriesB[i]);
		}
		catch (IOException ex)
		{
		}
		writeStore("progress", bytes);
		Game.hasSave = true;
	}

	/** Reads the saved story into the Game statics, so Continue can rebuild the saved scene. */
	public static void prepareGameStart()
	{
		// a story starts here: a training game quit before its results left the flag set
		Game.trainingMode = false;
		try
		{
			DataInputStream in = readStore("progress");
			Game.storyInProgress = in.readBoolean();
			int[] values = new int[10];
			readInts(in, values);
			Game.chapter = values[0];
			Game.mission = values[1];
			Game.stage = values[2];
			Player.x = values[3];
			Player.y = values[4];
			Game.mapOriginX = values[5];
			Game.mapOriginY = values[6];
			Game.mapEndX = values[7];
			Game.mapEndY = values[8];
			appFlags.setDifficulty(values[9]);
			AppFlags.useBonus = in.readBoolean();
			readFlags(in, Game.cutsceneDone);
			readFlags(in, Game.unlocked);
			readFlags(in, Game.achievedFlags);
			readFlags(in, Game.collectedB);
			readFlags(in, Game.collectedC);
			readInts(in, Game.unlockCounts);
			readInts(in, tutorialFlags);
			for (int i = 0; i < AppFlags.grades.length; i++) readInts(in, AppFlags.grades[i]);
			for (int i = 0; i < AppFlags.pickupTable.length; i++) AppFlags.pickupTable[i][4] = in.readInt();
			Game.countA = in.readInt();
			for (int i = 0; i < Game.entriesA.length; i++) readInts(in, Game.entriesA[i]);
			Game.countB = in.readInt();
			for (int i = 0; i < Game.entriesB.length; i++) readInts(in, Game.entriesB[i]);
			Game.hasSave = true;
		}
		catch (Exception ex)
		{
			// a short store has already overwritten part of the story
			resetGame();
			Game.hasSave = false;
			Game.storyInProgress = false;
		}
	}

	/** Clears the story for a new game. */
	public static void resetGame()
	{
		gameLogic.reset();
		appFlags.resetGrades();
		appFlags.resetFlags();
		AppFlags.useBonus = false;
		Game.chapter = 0;
		Game.unlocked[0] = true;
		Game.unlocked[1] = false;
		Game.unlocked[2] = false;
		Game.restorePending = false;
		for (int i = 0; i < tutorialFlags.length; i++) tutorialFlags[i] = 0;
	}

	/** After a result: scores and story. */
	public static void storeRecordsAndProgress()
	{
		storeRecords();
		storeProgress();
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException
	{
		for (int i = 0; i < values.length; i++) out.writeInt(values[i]);
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException
	{
		for (int i = 0; i < values.length; i++) values[i] = in.readInt();
	}

	private static void writeFlags(DataOutputStream out, boolean[] flags) throws IOException
	{
		for (int i = 0; i < flags.length; i++) out.writeBoolean(flags[i]);
	}

	private static void readFlags(DataInputStream in, boolean[] flags) throws IOException
	{
		for (int i = 0; i < flags.length; i++) flags[i] = in.readBoolean();
	}
}
