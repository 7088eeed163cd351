/*
 * Runs a timed rhythm round in which direction notes rise from below the screen toward a target
 * box and the player presses the matching arrow key as each note crosses it. startLevel must run
 * first: it loads the dancer animation and resets all round state, after which update and render
 * are called every frame and share the notes table, timers and meters. update steps a state
 * machine (intro wait, wait for confirm, two one-step intro states, play, finish) and during play
 * moves, spawns and judges notes and raises the level once the power meter fills. render draws the
 * scene, the target box, the notes and the HUD from that same state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Play states are 0 intro wait, 1 wait for confirm, 4 and 5 one-step intro, 3 play and 2 finish;
 * done becomes true two and a half seconds after the time runs out.
 */
public final class RhythmLevel implements Updatable
{
	public boolean done;
	public boolean showingTutorial;
	public int scoreDelta		= 0;
	public int score		= 0;
	public int missMeter		= 0;
	public int power		= 0;
	public int powerGain		= 17;
	public int streak;
	public int level;
	public int initialLevel;
	public boolean levelChanged;
	public int activeNotes;
	/**
	 * Counts updates with power full and no note left; past 30 the level goes up.
	 */
	public int bonusTimer;
	public boolean powerFull;
	public int startDelay;
	public int elapsed;
	private int frameInterval;
	private int baseFrameInterval;
	/**
	 * Animation data as pairs of ints per frame, so frame offsets are always even.
	 */
	public int[] frames;
	public static int frameBase;
	public static int frameBaseAlt;
	public int frameIndex		= 0;
	/**
	 * Int offset into frames where the animation restarts after its last frame; set from the last
	 * type 3 frame found, or 0 if none.
	 */
	private int loopStart;
	private long lastFrameTime;
	private long stateTime;
	public int timeLimit;
	public int bodySprite;
	public int bodyFrame;
	public int ballX;
	public int ballY;
	public int ballHeight;
	public int frameType;
	public int ballHidden;
	public int x;
	public int y;
	public int backgroundX;
	public int slideOffset;
	public int slideSpeed;
	public int backgroundY;
	public int ballFrame;
	private int[] keyFrames;
	/**
	 * Bit 0 set makes each level-up add only 4 seconds to timeLimit.
	 */
	private int modeFlags;
	private int state;
	public int introFrame;
	public int speed		= 40;
	public int reserved;
	private long endTime;
	private int missedNotes;
	// per note: type, direction, x, y, x speed, y speed
	private int[][] notes		= new int[10][6];
	/**
	 * Vertical shift of the target box from its centre at y 55; swings on difficulties 1 and 2.
	 */
	private int targetOffset;
	private int targetVelocity;
	/**
	 * Lowest y a new note may take; rebuilt each update from the notes still on the table.
	 */
	private int nextSpawnY;
	private int noteIndex;
	private int noteSpacing;
	/**
	 * New notes are hittable type 2 only while this is 0 or less; each type 1 note lowers it.
	 */
	private int plainNotes;
	private int jitter;
	private int shake;

	public final boolean isDone()
	{
		return done;
	}
	
	public final int getScore()
	{
		return score;
	}

	/**
	 * Picks a resource number from the id (ids above 11 use 6), reads the animation table and
	 * indexes it. The stream must start with the expected header int, then a record count, then
	 * two ints per record. frameType is overwritten while scanning, and frameIndex ends at 0.
	 */
	public final void loadFrames(int id)
	{
		switch (id)
		{
			case 0:
				id = 3;
				break;
			case 1:
				id = 1;
				break;
			case 2:
				id = 2;
				break;
			case 3:
				id = 3;
				break;
			case 4:
				id = 2;
				break;
			case 5:
				id = 4;
				break;
			case 6:
				id = 3;
				break;
			case 7:
				id = 5;
				break;
			case 8:
				id = 4;
				break;
			case 9:
				id = 6;
				break;
			case 10:
				id = 3;
				break;
			case 11:
				id = 4;
				break;
			default:
				id = 6;
		}
		loopStart = 0;

		try
		{
			InputStream resourceAsStream = this.getClass().getResourceAsStream (("/freestyle_0" + id) + ".fs3");
			DataInputStream dataInputStream;
			if ((dataInputStream = new DataInputStream(resourceAsStream)).readInt() == 322376503)
			{
				frames = null;
				System.gc();
				int recordCount = dataInputStream.readInt();
				// Each record holds two ints, so a count of 10 reads 20 ints.
				frames = new int[recordCount << 1];
				for (int i = 0; i < (recordCount << 1); i++)
				{
					frames[i] = dataInputStream.readInt();
				}
			}
			dataInputStream.close();
		}
		catch (Exception ex)
		{
		}
		int keyCount = 0;
		for (int offset = 0; offset < frames.length; offset += 2)
		{
			// Byte 1 of a record's second int gives the frame type: 1 marks a key frame, 3 the
			// loop start.
			frameType = (byte) ((255 & frames[offset + 1] >> 8));
			if (frameType == 1)
			{
				keyCount++;
			}
			if (frameType == 3)
			{
				loopStart = offset;
			}
		}
		// Second pass stores the int offset of each type 1 frame, counted in the first pass, in
		// file order.
		keyFrames = new int[keyCount];
		int keyIndex = 0;
		for (int offset = 0; offset < frames.length; offset += 2)
		{
			frameType = (byte) ((255 & frames[offset + 1] >> 8));
			if (frameType == 1)
			{
				keyFrames[keyIndex] = offset;
				keyIndex++;
			}
		}
		frameIndex = 0;
	}
	
	/**
	 * The tutorial message is shown only while its flag is 0; setting the flag to 2 keeps it from
	 * showing again.
	 */
	public final void startLevel (int x, int y, int mode)
	{
		if (GameState.tutorialFlags [5] ==0)
		{
			showingTutorial = true;
			Assets.gameLogic.showMessage (222);
			GameState.tutorialFlags [5] = 2;
		}
		// Any other difficulty value keeps the previous level and initialLevel.
		switch (GameState.difficulty)
		{
		case 0:
			level = 0;
			initialLevel = 0;
			break;
		case 1:
			level = 3;
			initialLevel = 3;
			break;
		case 2:
			level = 4;
			initialLevel = 4;
			break;
		}
		bonusTimer = 0;
		powerFull = false;
		levelChanged = false;
		// levelUp runs first so level is one above initialLevel; since level - 1 equals
		// initialLevel, it counts as no level change and neither adds time nor shows the message.
		levelUp();
		startDelay = 35;
		loadFrames (1);
		modeFlags = mode;
		state = 0;
		done = false;
		frameIndex = 0;
		scoreDelta = 0;
		score = 0;
		this.x = x;
		this.y = y;
		backgroundX = this.x + 44;
		backgroundY = this.y - 32;
		slideOffset = -256;
		slideSpeed = 0;
		lastFrameTime = System.currentTimeMillis();
		introFrame = 2;
		baseFrameInterval = 60;
		frameInterval = baseFrameInterval;
		stateTime = System.currentTimeMillis();
		clearNotes();
		missMeter = 0;
		power = 0;
		timeLimit = 30;
		elapsed = 0;
		targetVelocity = 0;
		// Perfect hits needed to fill the power meter: 6 at gain 17, 8 at 13, 7 at 16.
		if (GameState.difficulty == 0)
		{
			powerGain = 17;
			targetOffset = 0;
		}
		else if (GameState.difficulty == 1)
		{
			powerGain = 13;
			targetOffset = 5;
		}
		else
		{
			powerGain = 16;
			targetOffset = 7;
		}
	}
	
	public final void update()
	{
		// While the tutorial is up only its panel runs; closing it restarts stateTime so the intro
		// wait is timed from then.
		if (showingTutorial)
		{
			Assets.itemPanel.update();
			if (Assets.confirmPressed())
			{
				showingTutorial = false;
				stateTime = System.currentTimeMillis();
			}
			return;
		}
		switch (state)
		{
			case 0:
				// AppFlags.longIntro doubles the intro wait from 3 to 6 seconds.
				if ((!AppFlags.longIntro && System.currentTimeMillis() - stateTime > 3000L) || (AppFlags.longIntro && System.currentTimeMillis() - stateTime > 6000L))
				{
					state = 1;
					stateTime = System.currentTimeMillis();
				}
				break;
			case 1:
				if (Assets.confirmPressed())
				{
					Assets.playMusic();
					state = 4;
					stateTime = System.currentTimeMillis();
					startDelay = 35;
				}
				break;
			case 2:
				if (System.currentTimeMillis() - endTime > 2500L)
				{
					Assets.stopMusic();
					done = true;
				}
				break;
			case 3:
				// startDelay counts down 35 updates before the clock starts, and the clock stops
				// while power is full.
				if (!powerFull && startDelay > 0)
				{
					--startDelay;
				}
				if (System.currentTimeMillis() - stateTime > 1000L)
				{
					if (!powerFull && !showingTutorial && startDelay <= 0)
					{
						++elapsed;
					}
					stateTime = System.currentTimeMillis();
				}
				if (elapsed > timeLimit)
				{
					state = 2;
					endTime = System.currentTimeMillis();
				}
				// Velocity is pulled toward the centre each update, so the box swings like a
				// spring; from offset 5 and velocity 0 it goes 4, 2, -1, -3, and then back.
				if (GameState.difficulty != 0)
				{
					// the target box swings up and down on harder difficulties
					if (targetOffset > 0)
					{
						--targetVelocity;
					}
					else
					{
						++targetVelocity;
					}
					targetOffset += targetVelocity;
				}
				updateNotes();
				break;
			case 4:
				// States 4 and 5 last one update each: 4 resets the intro frame and the frame
				// timer, 5 starts the dance from frame 0.
				state = 5;
				introFrame = 2;
				lastFrameTime = System.currentTimeMillis();
				break;
			case 5:
				state = 3;
				frameIndex = 0;
				break;
		}
	}

	/**
	 * Every change after the first adds time: with bit 0 of modeFlags clear, reaching level 5 adds
	 * 10 + 5*16 = 90 seconds. Streak and miss count reset, and notes still waiting below the
	 * screen are dropped.
	 */
	private void levelUp()
	{
		level++;
		if (level > 1 && level - 1 != initialLevel)
		{
			levelChanged = true;
			if (frameInterval > 70)
			{
				frameInterval -= 3;
			}
			Assets.showMessage (89, 0);
			if ((modeFlags & 0x1) > 0)
			{
				timeLimit += 4;
			}
			else
			{
				timeLimit += 10 + (level << 4);
			}
		}
		// Speed goes down one per level from 39 at level 1 and is fixed at 25 from level 12 on.
		if (level < 12)
		{
			speed = 40 - level;
		}
		else
		{
			speed = 25;
		}
		streak = 0;
		missedNotes = 0;
		recycleNotes(true);
	}

	private void clearNotes()
	{
		recycleNotes(false);
	}

	/**
	 * y above 284 means the note is still queued below the visible area; clearNotes empties every
	 * slot.
	 */
	private void recycleNotes(boolean offscreenOnly)
	{
		noteIndex = 0;
		while (noteIndex < notes.length)
		{
			if (offscreenOnly)
			{
				if (notes[noteIndex][3] > 284)
				{
					notes[noteIndex][0] = 0;
				}
			}
			else
			{
				notes[noteIndex][0] = 0;
			}
			noteIndex++;
		}
	}

	/**
	 * Notes move up by their y speed each update. A note is missed once it passes 24 above the
	 * target centre while still type 2. A key press judges the type 2 note nearest the centre by
	 * its distance: under 8, under 16 and under 24 score in falling amounts, up to 32 counts as a
	 * miss.
	 */
	private void updateNotes()
	{
		// Gap between spawned notes: 72 at level 0, 62 at level 5, never below 48.
		noteSpacing = 72 - (level << 1);
		if (noteSpacing < 48)
		{
			noteSpacing = 48;
		}
		// The new note goes one gap below the lowest active note, and never above 252 + gap.
		nextSpawnY = 252;
		noteIndex = 0;
		while (noteIndex < notes.length)
		{
			if (notes[noteIndex][0] != 0)
			{
				if (notes[noteIndex][3] > nextSpawnY)
				{
					nextSpawnY = notes[noteIndex][3];
				}
			}
			noteIndex++;
		}
		nextSpawnY += noteSpacing;
		activeNotes = 0;
		noteIndex = 0;
		while (noteIndex < notes.length)
		{
			if (notes[noteIndex][0] == 0)
			{
				if (!powerFull)
				{
					// The chance of a hittable type 2 note instead of an undrawn type 1 filler
					// falls by 25 per thousand each level.
					if (plainNotes <= 0 && Assets.random(1000) <= 1000 - level * 25)
					{
						notes[noteIndex][0] = 2;
					}
					else
					{
						notes[noteIndex][0] = 1;
						--plainNotes;
					}
					notes[noteIndex][1] = Assets.random(4);
					notes[noteIndex][4] = 0;
					// Rise speed is 5 plus one per four levels, so level 8 notes rise 7 per
					// update.
					notes[noteIndex][5] = 5 + (level >> 2);
					notes[noteIndex][2] = 132;
					notes[noteIndex][3] = 55;
					// Starting from 55, the note steps down by its speed until it reaches
					// nextSpawnY, so its y stays on the grid the note will climb.
					while (notes[noteIndex][3] < nextSpawnY)
					{
						notes[noteIndex][3] += notes[noteIndex][5];
					}
					nextSpawnY += noteSpacing;
				}
			}
			else
			{
				// Counted before the checks below remove a note, so activeNotes includes notes
				// cleared during this update.
				activeNotes++;
				// With power full no notes spawn and notes still outside the play area are
				// dropped, so the screen empties and the bonus can begin.
				if (powerFull && (notes[noteIndex][3] > 252 || notes[noteIndex][3] < -32))
				{
					notes[noteIndex][0] = 0;
				}
				notes[noteIndex][2] += notes[noteIndex][4];
				notes[noteIndex][3] -= notes[noteIndex][5];
				// Notes leaving the top or right edge free their slot; any type counts toward
				// missedNotes.
				if (notes[noteIndex][2] > 208 || notes[noteIndex][3] < -32)
				{
					notes[noteIndex][0] = 0;
					missedNotes++;
				}
				else if (notes[noteIndex][3] < (55 + targetOffset) - 24 && notes[noteIndex][0] == 2)
				{
					missMeter += 8;
					notes[noteIndex][0] = 6;
					Assets.showPopup(71, 0, 0, -80);
					scoreDelta = -25;
				}
			}
			noteIndex++;
		}
		// Key flags are cleared after one judgement, so a held press is judged only once.
		if (Assets.keyUp | Assets.keyDown | Assets.keyLeft | Assets.keyRight)
		{
			int closest = -1;
			int distance = 1000;
			noteIndex = 0;
			while (noteIndex < notes.length)
			{
				if (notes[noteIndex][0] == 2 && Math.abs((55 + targetOffset) - notes[noteIndex][3]) < distance)
				{
					closest = noteIndex;
					distance = Math.abs((55 + targetOffset) - notes[noteIndex][3]);
				}
				noteIndex++;
			}
			if (closest > -1 && distance <= 32)
			{
				// Direction codes are 0 up, 1 right, 2 down, 3 left, the same order as the arrow
				// rotations in render.
				if ((notes[closest][1] == 0 && Assets.keyUp) || (notes[closest][1] == 1 && Assets.keyRight) || (notes[closest][1] == 2 && Assets.keyDown) || (notes[closest][1] == 3 && Assets.keyLeft))
				{
					if (distance < 8)
					{
						shake = 12;
						notes[closest][0] = 3;
						missMeter -= 0;
						power += powerGain;
						// At level 4 a perfect hit scores 38, a good hit 24 and a close hit 10.
						scoreDelta = 30 + (level << 1);
						Assets.showPopup (80, 2, 0, -80);
					}
					else if (distance < 16)
					{
						shake = 5;
						notes[closest][0] = 4;
						power += (powerGain >> 2);
						scoreDelta = 20 + level;
						Assets.showPopup (79, 2, 0, -80);
					}
					else if (distance < 24)
					{
						notes[closest][0] = 5;
						scoreDelta = 10;
						Assets.showPopup (78, 2, 0, -80);
					}
					else
					{
						notes[closest][0] = 6;
						missMeter += 8;
					}
				}
				else
				{
					notes[closest][0] = 6;
					missMeter += 8;
				}
			}
			Assets.keyUp = false;
			Assets.keyRight = false;
			Assets.keyDown = false;
			Assets.keyLeft = false;
		}
		// Gains add to both score and streak; a -25 penalty lowers only the streak, never below 0,
		// so score never falls.
		if (scoreDelta > 0)
		{
			score += scoreDelta;
			streak += scoreDelta;
			scoreDelta = 0;
		}
		else if (scoreDelta < 0)
		{
			streak += scoreDelta;
			scoreDelta = 0;
			if (streak < 0)
			{
				streak = 0;
			}
		}
		// The update that first reaches 100 only sets powerFull; the bonus timer starts on later
		// updates once no notes remain.
		if (power >= 100)
		{
			power = 100;
			if (powerFull)
			{
				if (activeNotes == 0)
				{
					bonusTimer++;
					if (bonusTimer > 30)
					{
						powerFull = false;
						startDelay = 35;
						bonusTimer = 0;
						levelUp();
						power = 0;
						plainNotes = 0;
						AppFlags.spawnBurst (44, 180, 44, 180, 40);
						AppFlags.spawnBurst (19, 180, 44, 180, 40);
						AppFlags.spawnBurst (69, 180, 44, 180, 40);
					}
				}
			}
			else
			{
				powerFull = true;
			}
		}
		if (missMeter >= 100)
		{
			missMeter = 100;
		}
		else if (missMeter < 0)
		{
			missMeter = 0;
		}
		// Runs on play updates only; the dance animation does not advance in the other states.
		advanceFrame (frameInterval);
	}
	
	/**
	 * advances the animation to the next frame once the given delay has passed
	 * 
	 * @param frameInterval
	 *            delay in milliseconds between two frames
	 */
	public final void advanceFrame(int frameInterval)
	{
		if (System.currentTimeMillis() - lastFrameTime > frameInterval)
		{
			lastFrameTime = System.currentTimeMillis();
			// Steps one two-int record; on wrap a pending level change swaps in that level's
			// animation, so swaps happen only at loop ends.
			frameIndex += 2;
			if (frameIndex >= frames.length)
			{
				frameIndex = loopStart;
				if (levelChanged)
				{
					levelChanged = false;
					loadFrames(level);
				}
			}
			// cycle the ball animation through its four frames
			ballFrame++;
			if (ballFrame > 3)
			{
				ballFrame = 0;
			}
		}
	}

	public final void render(Graphics graphics, Scene scene)
	{
		// The clip covers the whole 176 by 220 screen.
		graphics.setClip(0, 0, 176, 220);
		scene.begin(graphics);
		scene.scrollTo(backgroundX + slideOffset, backgroundY);
		// Slide-in: speed climbs 1, 2, 3, then 4 per render, so the offset goes from -256 to 0 in
		// about 66 renders.
		if (slideOffset < 0)
		{
			if (slideSpeed < 4)
			{
				slideSpeed++;
			}
			slideOffset += slideSpeed;
			if (slideOffset > 0)
			{
				slideOffset = 0;
				slideSpeed = 0;
			}
		}
		// keep the frame index inside the animation data
		if (frameIndex >= frames.length)
		{
			frameIndex = loopStart;
		}
		switch (state)
		{
			case 0:
			case 1:
			case 4:
				Assets.player.drawPose(scene, x, y, 3);
				break;
			case 2:
				Assets.player.drawPose(scene, x, y, Assets.player.poseForScore(score));
				break;
			case 3:
				// During the bonus wait a fixed pose replaces the dance.
				if (powerFull && bonusTimer > 0)
				{
					Assets.player.drawPose(scene, x, y, 6);
					break;
				}
				drawSprite(graphics, scene, x, y, frameIndex);
				break;
			case 5:
				bodySprite = frameBase;
				scene.drawSprite(Assets.shadowSprite, 0, 0, x, y - 1, scene.sprites[Assets.shadowSprite].getWidth() >> 1, scene.sprites[Assets.shadowSprite].getHeight() >> 1);
				scene.drawSprite(frameBase, introFrame, 0, x, y - 8, scene.sprites[bodySprite].getWidth() >> 1, scene.sprites[bodySprite].getHeight() - 8);
				break;
		}
		if (GameState.difficulty == 0 || GameState.difficulty == 2)
		{
			Assets.paintAnimations(graphics, scene);
		}
		scene.flush();
		// target box, each edge shaken by a random amount
		jitter = -(shake >> 1) + Assets.random(shake);
		// A slide offset of -256 moves the box 128 to the right, past the 176 wide screen, and it
		// slides in with the scene.
		graphics.drawLine(108 - (slideOffset >> 1), 55 + targetOffset - 16 + jitter, 156 - (slideOffset >> 1), 55 + targetOffset - 16 + jitter);
		jitter = -(shake >> 1) + Assets.random(shake);
		graphics.drawLine(108 - (slideOffset >> 1), 55 + targetOffset + 16 + jitter, 156 - (slideOffset >> 1), 55 + targetOffset + 16 + jitter);
		jitter = -(shake >> 1) + Assets.random(shake);
		graphics.drawLine(108 - (slideOffset >> 1) + jitter, 55 + targetOffset - 16, 108 - (slideOffset >> 1) + jitter, 55 + targetOffset + 16);
		jitter = -(shake >> 1) + Assets.random(shake);
		graphics.drawLine(156 - (slideOffset >> 1) + jitter, 55 + targetOffset - 16, 156 - (slideOffset >> 1) + jitter, 55 + targetOffset + 16);
		if (shake > 0)
		{
			shake--;
			// Bursts spawn only on the first renders after a perfect hit, while shake is still
			// above 8.
			if (shake > 8)
			{
				AppFlags.spawnBurst(120 + Assets.random(24), 55 + targetOffset - 12 + Assets.random(24), 120 + Assets.random(24), 55 + targetOffset - 12 + Assets.random(24), 24);
			}
		}
		AppFlags.updateParticles();
		AppFlags.drawParticles(graphics);
		noteIndex = 0;
		while (noteIndex < notes.length)
		{
			// Types 0 and 1 are never drawn; the square colour shows the judged result of types 3
			// to 6.
			if (notes[noteIndex][0] >= 2)
			{
				switch (notes[noteIndex][0])
				{
					case 3:
						graphics.setColor(16636195);
						break;
					case 4:
						graphics.setColor(17646);
						break;
					case 5:
					case 6:
						graphics.setColor(16711680);
						break;
					default:
						graphics.setColor(13421789);
						break;
				}
				graphics.fillRect(notes[noteIndex][2] - 11, notes[noteIndex][3] - 11, 22, 22);
				Assets.arrowSprite.setRefPixelPosition(notes[noteIndex][2], notes[noteIndex][3]);
				switch (notes[noteIndex][1])
				{
					case 0:
						Assets.arrowSprite.setTransform(Sprite.TRANS_NONE);
						break;
					case 1:
						Assets.arrowSprite.setTransform(Sprite.TRANS_ROT90);
						break;
					case 2:
						Assets.arrowSprite.setTransform(Sprite.TRANS_ROT180);
						break;
					case 3:
						Assets.arrowSprite.setTransform(Sprite.TRANS_ROT270);
						break;
				}
				Assets.arrowSprite.paint(graphics);
			}
			noteIndex++;
		}
		if (showingTutorial)
		{
			Assets.scene.sprites[Assets.portraitSprite].setFrame(0);
			Assets.scene.sprites[Assets.portraitSprite].setPosition(2, 34);
			Assets.scene.sprites[Assets.portraitSprite].paint(graphics);
			Assets.itemPanel.paint(graphics);
			Assets.paintSoftKeys(graphics, -1, 3);
		}
		else
		{
			// States 0 and 1 show only their caption and return before the HUD.
			if (state == 0)
			{
				Assets.drawCaption(graphics, 53);
				return;
			}
			if (state == 1)
			{
				Assets.drawPrompt(graphics, 110);
				return;
			}
			graphics.setColor(65280);
			// The bar is power / 2 wide, so a full 100 fills the 50 wide panel frame.
			graphics.fillRect(19 - (slideOffset >> 1), 180, power >> 1, 12);
			Assets.drawPanelFrame(graphics, 19 - (slideOffset >> 1), 180, 50, 12);
			Assets.drawText(graphics, 19, 43, -2, 17, 0);
			// The level shows as gained levels, starting at 1 since startLevel has already raised
			// it once.
			Assets.drawNumber(graphics, 37, 14, 2, 15, level - initialLevel, 2);
			Assets.drawTimeAndScore(graphics, timeLimit - elapsed, score, -1);
		}
	}

	public final void drawSprite(Graphics graphics, Scene scene, int posX, int posY, int frame)
	{
		drawSpriteFrame(graphics, scene, posX, posY, frame, false);
	}

	/**
	 * frame is an int offset into frames, as from frameIndex. Sprite sizes for centring come from
	 * the given scene in both paths; type 2 frames draw the body mirrored.
	 */
	public final void drawSpriteFrame(Graphics graphics, Scene scene, int posX, int posY, int frame, boolean direct)
	{
		// each frame is two ints: sprite, frame, ball x, ball y / ball height, type, ball hidden
		bodySprite = (0xFF & frames[frame] >> 24) + frameBase;
		bodyFrame = 0xFF & frames[frame] >> 16;
		// The byte casts make ball x, ball y and ball height signed, -128 to 127; sprite and frame
		// stay 0 to 255.
		ballX = (byte) (0xFF & frames[frame] >> 8);
		ballY = (byte) (0xFF & frames[frame] >> 0);
		ballHeight = (byte) (0xFF & frames[frame + 1] >> 24);
		frameType = (byte) (0xFF & frames[frame + 1] >> 8);
		ballHidden = (byte) (0xFF & frames[frame + 1] >> 0);
		// With direct set, painting goes through Assets.scene sprites. Otherwise it goes through
		// the given scene.
		if (direct)
		{
			if (frameType == 2)
			{
				Assets.scene.sprites[bodySprite].setTransform(Sprite.TRANS_MIRROR);
			}
			else
			{
				Assets.scene.sprites[bodySprite].setTransform(Sprite.TRANS_NONE);
			}
			Assets.scene.sprites[Assets.shadowSprite].setFrame(0);
			Assets.scene.sprites[Assets.shadowSprite].setPosition(posX - (scene.sprites[Assets.shadowSprite].getWidth() >> 1), (posY - 1) - (scene.sprites[Assets.shadowSprite].getHeight() >> 1));
			Assets.scene.sprites[Assets.shadowSprite].paint(graphics);

			Assets.scene.sprites[bodySprite].setFrame(bodyFrame);
			Assets.scene.sprites[bodySprite].setPosition(posX - (scene.sprites[bodySprite].getWidth() >> 1), (posY - 8) - (scene.sprites[bodySprite].getHeight() - 8));
			Assets.scene.sprites[bodySprite].paint(graphics);
			if (ballHidden == 0)
			{
				Assets.scene.sprites[Assets.ballShadowSprite].setFrame(0);
				Assets.scene.sprites[Assets.ballShadowSprite].setPosition(posX + ballX - (scene.sprites[Assets.ballShadowSprite].getWidth() >> 1), posY + ballY - scene.sprites[Assets.ballShadowSprite].getHeight());
				Assets.scene.sprites[Assets.ballShadowSprite].paint(graphics);

				Assets.scene.sprites[Assets.ballSprite].setFrame(ballFrame);
				// The ball is raised ballHeight above its shadow.
				Assets.scene.sprites[Assets.ballSprite].setPosition(posX + ballX - (scene.sprites[Assets.ballSprite].getWidth() >> 1), posY + ballY - scene.sprites[Assets.ballSprite].getHeight() - ballHeight);
				Assets.scene.sprites[Assets.ballSprite].paint(graphics);
			}
		}
		else
		{
			scene.drawSprite(Assets.shadowSprite, 0, 0, posX, posY - 1, scene.sprites[Assets.shadowSprite].getWidth() >> 1, scene.sprites[Assets.shadowSprite].getHeight() >> 1);
			if (frameType == 2)
			{
				scene.drawTransformed(bodySprite, bodyFrame, 0, posX, posY - 8, Sprite.TRANS_MIRROR);
			}
			else
			{
				scene.drawTransformed(bodySprite, bodyFrame, 0, posX, posY - 8, Sprite.TRANS_NONE);
			}
			if (ballHidden == 0)
			{
				scene.drawSprite(Assets.ballShadowSprite, 0, 0, posX + ballX, posY + ballY, scene.sprites[Assets.ballShadowSprite].getWidth() >> 1, scene.sprites[Assets.ballShadowSprite].getHeight());
				scene.drawLifted(Assets.ballSprite, ballFrame, 0, posX + ballX, posY + ballY, scene.sprites[Assets.ballSprite].getWidth() >> 1, scene.sprites[Assets.ballSprite].getHeight(), ballHeight);
			}
			// The ball effect is drawn only at effect level 2 and only when painting through the
			// scene.
			if (Options.effectLevel == 2)
			{
				Assets.player.effectType = 5;
				Assets.player.drawBallEffect(scene, posX + ballX, posY + ballY, ballHeight);
			}
		}
	}
}
