/*
 * Runs the end-of-round results screen. A score first slides in with particle bursts, then a grade
 * medal appears, then the entry drops into one of six ten-row high-score tables, and a circle wipe
 * closes the screen. The class also draws the completion screen and its step-by-step intro, and
 * holds per-chapter grades and pickup flags. startResults sets the grade flags, table index and
 * phase. The caller's per-frame update and render then read these to drive the phase machine, so
 * startResults must run before them. Most state is static and shared between instances, including
 * the loop counters rowIndex and circleIndex and the particle cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AppFlags 
{

	private int roundScore;
	private int phase;
	/**
	 * Gap between score digits in 8.8 fixed point; render passes digitSpacing >> 8, so it shrinks
	 * from 64 px to 16 px.
	 */
	private int digitSpacing;
	private int spacingTarget;


	/**
	 * Grows by 32 each phase-0 tick, so the digits close in faster and faster. Starting at 16384,
	 * the spacing reaches the 4096 target on the 28th tick, when the summed speeds first exceed
	 * 12288.
	 */
	private int spacingSpeed;


	/**
	 * Counts ticks inside phases 1 and 2; each phase advances once it passes 30.
	 */
	private int phaseTimer;



	// each row: type, flags, x, y (8.8 fixed point), target x, target y, velocity x, velocity y, lifetime
	private static int[][] particles = new int[100][9];

	/**
	 * Shared cursor over the particle rows; every particle method resets it to 0 before scanning.
	 */
	private static int particleIndex;


	private static int updatedCount;


	private static int drawnCount;


	/**
	 * Static and advanced once per drawn particle, not once per frame, so the X or plus shape
	 * rotates among particles as well as over frames.
	 */
	private static int drawTick = 0;

	// per challenge: ten rows of {name id, score}
	public static int[][][] scoreTable = new int[6][10][2];
	
	/**
	 * Generated rival name ids are idBase plus a slot in usedIds, so they fall in 247..546 and sit
	 * above the 100 cutoff that insertScore uses for the player.
	 */
	public static int idBase = 247;
	
	/**
	 * Marks which generated ids are taken, so no two rival rows in any table share a name.
	 */
	public static boolean[] usedIds = new boolean[300];

	public static final int[] keyCodes = {53, 47, 51, 49, 48, 50};

	/**
	 * Static loop counters; insertScore, resetScores and drawScoreTable all overwrite rowIndex.
	 */
	public static int tableIndex, rowIndex, colIndex;
	
	/**
	 * True when the last insertScore placed its score in the table; it decides whether results go
	 * to the table phases.
	 */
	public static boolean hasInsert;

	/**
	 * Row that insertScore wrote to; drawScoreTable blinks this row.
	 */
	public static int insertedRow;
	
	/**
	 * Blink cycle of the inserted row: it is drawn while the value is 1..6 and hidden until the
	 * value passes 14.
	 */
	public static int blinkTick;


	/**
	 * Per-row vertical offset below the final position. A positive value is still dropping in; row
	 * 0 also limits the score clip in render.
	 */
	private int[] rowOffsets = new int[10];


	/**
	 * Per-row speed toward the final place; it grows by 1 each frame in drawScoreTable.
	 */
	private int[] rowVelocities = new int[10];


	/**
	 * Row of the completion screen to blink, or -1 for none; tickInput clears it on confirm.
	 */
	public static int selectedRow = -1;

	/**
	 * Blink cycle for the selected completion row: drawn at 1..4, hidden from 5 until it passes
	 * 10.
	 */
	private int blinkCount;


	/**
	 * Set to 80 by showBoard and zeroed by a confirm press in tickInput.
	 */
	public static int waitTimer;

	public static int randomIndex;


	/**
	 * Completion in 16.16 fixed point: each achieved item adds 385505, and the counter shows
	 * completion >> 16.
	 */
	private int completion;
	
	/**
	 * Vertical cursor down the current completion column; starts at 32 and steps 25 per row.
	 */
	private int rowY;
	
	/**
	 * True while showBoard's message covers the screen; the next confirm restores the saved state
	 * instead of skipping the wait.
	 */
	public boolean messageOpen;
	
	public static boolean resultPending;

	private int boardMessage;
	public static boolean introShown = false;

	private int introStep;

	public static boolean introActive = false;

	// the rhythm challenge intro waits 6 s instead of 3 s when set
	public static boolean longIntro = false;
	
	/**
	 * Rows are chapters. Columns are the scores for the base, middle and top medal, then the bonus
	 * flag score, all compared with >= in startResults.
	 */
	public static final int[][] easyThresholds = {
		{2000, 1000, 500, 2500}, 
		{2500, 1500, 750, 3000}, 
		{3000, 2000, 1000, 5000}
	};
	
	public static final int[][] hardThresholds = {
		{2500, 2000, 1000, 2750}, 
		{3000, 2500, 1500, 3500}, 
		{3500, 3000, 2000, 7500}
	};
	
	/**
	 * Points at one of the two tables; setDifficulty switches it and startResults indexes it by
	 * Game.chapter.
	 */
	public static int[][] activeThresholds = easyThresholds;
	
	/**
	 * Grade flags are nested: any score that earns a higher flag also sets the lower ones.
	 */
	public static boolean hasTarget;

	public static boolean hasBonusTarget;

	public static boolean hasTopTarget;
	
	/**
	 * When set, startResults grades only the bonus flag and goes straight to finishResults,
	 * skipping the animation and the table.
	 */
	public static boolean useBonus = false;

	// set when a chapter's medals are all won; the next top result finishes the chapter
	public static boolean allMedalsWon = false;

	public static boolean bonusFlag = false;
	
	public static boolean bonusActive = false;
	
	public static int difficulty;

	// the new-game flow asks for the difficulty (menu screen 3) after the name entry
	public static boolean askDifficulty = true;

	// cleared when the challenges menu opens; nothing reads it
	public static boolean specialMode = false;

	/**
	 * Table, score and name of a rival entry queued by insertScore and inserted during the wipe
	 * after pendingDelay ticks.
	 */
	public static int pendingTable;

	public static int pendingScore;

	private boolean showCounter = true;
	private boolean showPortraits = true;
	private boolean showModes = true;

	private boolean showMedals = true;
	
	private int counterTick;


	/**
	 * Wipe stages: 0 idle, 1 circles growing until one radius exceeds 176, 2 circles sinking and
	 * shrinking until all are under 8.
	 */
	public int wipeState = 0;





	private int circleIndex;



	private int settledCount;
	private int activeCount;
	private int tickCount;

	/**
	 * Each circle is {centre x, centre y, radius, growth step}.
	 */
	private int[][] circles = new int[8][4];
	
	/**
	 * Ticks left before the queued rival entry is inserted; 0 means none is queued, and
	 * insertScore only queues while it is 0.
	 */
	public static int pendingDelay;

	public static int pendingNameId = -1;

	/**
	 * Rival entries inserted so far; insertScore stops queuing new ones once this reaches 3.
	 */
	public static int insertCount = 0;




	/**
	 * Grades per chapter (3 rows) and per mode slot (6 columns); resetGrades fills every cell with
	 * 3, the same value getGrid returns for unknown modes.
	 */
	public static int[][] grades = new int[3][6];

	public static boolean reminderDone = false;

	public static boolean reminderShown = false;

	public static int reminderTicks = 0;	
	
	/**
	 * Fifteen pickups. Column 3 is the chapter (rows 0-4 are 0, 5-9 are 1, 10-14 are 2) and column
	 * 4 is the collected flag; the other columns are always 0 here.
	 */
	public static int[][] pickupTable = {
			{0, 0, 0, 0, 0}, 
			{0, 0, 0, 0, 0}, 
			{0, 0, 0, 0, 0}, 
			{0, 0, 0, 0, 0}, 
			{0, 0, 0, 0, 0}, 
			{0, 0, 0, 1, 0}, 
			{0, 0, 0, 1, 0}, 
			{0, 0, 0, 1, 0}, 
			{0, 0, 0, 1, 0}, 
			{0, 0, 0, 1, 0}, 
			{0, 0, 0, 2, 0}, 
			{0, 0, 0, 2, 0}, 
			{0, 0, 0, 2, 0}, 
			{0, 0, 0, 2, 0}, 
			{0, 0, 0, 2, 0}, 
			};
	

	
	/**
	 * Level 1 selects the hard thresholds; 0 and any other value fall back to the easy ones.
	 */
	public final void setDifficulty(int level) 
	{
		difficulty = level;
		// the rhythm challenge reads the holder's copy (GameState.difficulty)
		Assets.difficulty = level;
		switch (difficulty) 
		{
			case 0:
				activeThresholds = easyThresholds;
				break;
			case 1:
				activeThresholds = hardThresholds;
				break;
			default:
				activeThresholds = easyThresholds; 
		}
	}
	
	/**
	 * Per-chapter limit of 60, 65 or 70, with 60 for a chapter outside 0..2.
	 */
	public final int getTimeLimit() 
	{
		switch (Game.chapter) 
		{
			case 0: return 60;
			
			case 1: return 65;
			
			case 2: return 70; 
			
			default: return 60;
		}
	}
	
	/**
	 * Either leaves early for the two special exits, or grades the score and sets up phase 0 of
	 * the results animation. The table insert happens here, so hasInsert is known before update
	 * reaches the table phases.
	 */
	public final void startResults(int score) 
	{
		
		// This level and challenge mode skip the results entirely and play sequence 214 instead.
		if (Assets.currentLevel == Assets.levelTwo && Assets.challengeMode == 1) 
		{
			Assets.nextState = 2;
			Game.dialogMode = 2;
			Assets.gameLogic.showSequence(214, 4);
			return;
		}
		
		// A player who quit gets no grade or table entry; the player is put back at the stored
		// return position.
		if (MenuScreen.exitRequested) 
		{
			Assets.nextState = 2;
			Assets.gameLogic.resetPlayer(Assets.gameLogic.returnX, Assets.gameLogic.returnY);
			// a quit training game has no story to go back to: the challenges menu, as after results
			if (Game.trainingMode) { Assets.nextState = 1; Game.trainingMode = false; Assets.menuScreen.navigate(13, 241, 0, true); }
			return;
		}
		
		roundScore = score;
		Assets.nextState = 50;
		Assets.pendingVerb = -1;
		Assets.lastFrame = -1;
		Assets.clearKeys();
		
		// Game.chapter must be 0..2, the row count of both threshold tables. Example with easy
		// chapter 0 {2000,1000,500}: a score of 1200 fails 2000, passes 1000, and sets the target
		// and bonus flags but not the top flag.
		if (roundScore >= activeThresholds[Game.chapter][0]) 
		{
			hasTarget = true; 
			hasBonusTarget = true; 
			hasTopTarget = true; 
		} 
		else if (roundScore >= activeThresholds[Game.chapter][1]) 
		{
			hasTarget = true; 
			hasBonusTarget = true; 
			hasTopTarget = false;
		} 
		else if (roundScore >= activeThresholds[Game.chapter][2]) 
		{
			hasTarget = true; 
			hasBonusTarget = false; 
			hasTopTarget = false;
		}
		else 
		{
			hasTarget = false;
			hasBonusTarget = false;
			hasTopTarget = false;
		}
		
		clearParticles();


		// Digits start 64 px apart and slide to 16 px; the values are 8.8 fixed point.
		digitSpacing = 16384; spacingTarget = 0x1000;


		spacingSpeed = 0;
		phase = 0;
		// Bonus mode compares only the fourth threshold. On easy chapter 0, a score of 2600 >=
		// 2500 sets bonusFlag; finishResults then jumps to phase 9.
		if (useBonus == true) 
		{
			bonusActive = true;
			if (score >= activeThresholds[Game.chapter][3]) 
			{
				bonusFlag = true; 
			} else 
			{
				bonusFlag = false;
				}
			finishResults();
			return;		
		} else 
		{
			bonusActive = false;
		}
		// Maps the current level to a table. A level not listed, or levelThree with Settings.level
		// 2, keeps the previous tableIndex.
		if (Assets.currentLevel == Assets.levelFive) tableIndex = 0;
		else if (Assets.currentLevel == Assets.levelOne) tableIndex = 1;
		else if (Assets.currentLevel == Assets.levelTwo) tableIndex = 2;
		else if (Assets.currentLevel == Assets.levelSix) tableIndex = 3;
		else if (Assets.currentLevel == Assets.levelThree && Settings.level != 2) tableIndex = 4;
		else if (Assets.currentLevel == Assets.levelFour) tableIndex = 5;
		// Assets.nameCode is the player's id; insertScore only treats ids under 100 as the player
		// when deciding to queue a rival.
		insertScore(tableIndex, roundScore, Assets.nameCode);
	}


	

	/**
	 * Hands the grade flags to game logic, starts the wipe, and saves records. Phase 9 then waits
	 * for the wipe before leaving the screen.
	 */
	public final void finishResults() 
	{
		Assets.gameLogic.processTurn(hasTarget, hasBonusTarget, hasTopTarget);
		startWipe();
		phase = 9;
		
		Assets.clearKeys();
		
		Assets.storeRecordsAndProgress();
	}
	
	/**
	 * Per-frame step of the results phases: 0 digits slide in, 1 bursts settle, 2 grade shown, 7
	 * and 8 table shown, 9 wipe out. Particles update in every phase.
	 */
	public final void update() 
	{
		
		updateParticles();
		switch (phase) 
		{
			case 0:
				
				// Speed is added before it is subtracted, so the first tick already moves 32 and
				// the steps grow by 32 each tick.
				spacingSpeed += 32;
				digitSpacing -= spacingSpeed;
				if (digitSpacing <= spacingTarget) 
				{
					digitSpacing = spacingTarget;
					// With the top grade, each burst is given a target near (88,110), so the
					// sparks gather under the score; otherwise they fly outward with no target.
					if (hasTopTarget) 
					{
						spawnBurst(44, 55, 72, 110, 40);
						spawnBurst(88, 55, 88, 110, 40);
						spawnBurst(132, 55, 104, 110, 40);
					} 
					else 
					{
						spawnBurst(44, 55, -1, -1, 40);
						spawnBurst(88, 55, -1, -1, 40);
						spawnBurst(132, 55, -1, -1, 40);
					}

					// phase 1 waits for phaseTimer to pass 30, that is 31 ticks after the bursts.
					phaseTimer = 0;
					Assets.menuScreen.shake(10);
					phase = 1; 
				}
				break;
			
			case 1: 

				if (++phaseTimer > 30) 
				{
					// Top grade scatters the gathered sparks and adds 1500 points, then restarts
					// the timer so phase 2 waits its full 31 ticks. Without the top grade,
					// phaseTimer stays at 31 and phase 2 passes its wait on its first tick.
					if (hasTopTarget) 
					{
						scatterParticles();
						Assets.menuScreen.shake(20);
						Assets.playSound(3);
						Assets.addScore(1500);
						phaseTimer = 0;
					} 
					// No medal skips phase 2; the table is shown only if the score was inserted.
					if (hasTarget == true) 
					{
						phase = 2;
					} 
					else 
					{ 
						if (hasInsert == true) 
						{
							phase = 7;
						} 
						else 
						{ 
							finishResults();
						}
					}
				}
				break;
			
			case 2: 
				if (++phaseTimer > 30) 
				{
					phaseTimer = 0;
					if (hasInsert == true) 
					{
						phase = 7;
						Assets.playSound(3);
						// Table rows start off screen below and drop in, starting at 220 + 55 per
						// row.
						resetRows(false);
					} 
					else 
					{
						finishResults();
					}

				} 


				break;

			// Phase 7 lasts one tick before phase 8 starts listening for confirm.
			case 7: 
				phase = 8;
				break;
			case 8: 
				if (Assets.confirmPressed()) 
				{

					finishResults();
				}
				break;
				
			// The next state is chosen only once the wipe has covered the screen (wipeState 2).
			case 9: 
				updateWipe();
				if (wipeState == 2) 
				{
					
					if (Game.trainingMode) 
					{
						Assets.nextState = 1;
						Game.trainingMode = false;
						reminderDone = false;
						resultPending = false;
						Assets.menuScreen.navigate(13, 241, 0, true);
						Assets.storeRecords();
					} 
					else 
					{
						Assets.nextState = 2;
					// The queued rival entry waits pendingDelay ticks. Its score beats the
					// player's, so insertScore puts it back on top and pushes the player down one
					// row.
					if (pendingDelay > 0) 
					{
						--pendingDelay;
						if (pendingDelay <= 0) 
						{
							pendingDelay = 0;
							Assets.gameLogic.addTaggedEntryA(pendingNameId, 242, pendingTable);
							insertScore(pendingTable, pendingScore, pendingNameId);
							insertCount++;
						}
						
					}
					}
				}
				break;
		}
	
	}
	/**
	 * Draws the current phase. The background is skipped during the wipe, and particles are drawn
	 * last in every phase so they sit on top.
	 */
	public final void render(Graphics g, Scene sceneData) 
	{
		if (phase != 9) 
		{
			Assets.menuScreen.paintBackground(g, false); Assets.drawBackdrop(g, 12);
		}
		g.setClip(0, 0, 176, 220);


		switch (phase) 
		{
			case 0: 
			case 1: 
				Assets.drawText(g, 41, 88, 20, 33, 0);
				Assets.drawNumber(g, 82, 55, 6, digitSpacing >> 8, roundScore, 2);
				break;
			case 2: 
				Assets.drawText(g, 41, 88, 20, 33, 0); 
				Assets.drawNumber(g, 82, 55, 6, digitSpacing >> 8, roundScore, 2);
				Assets.gradeSprite.setPosition(58, 94);
				if (hasTopTarget) Assets.gradeSprite.setFrame(2);
				else if (hasBonusTarget) Assets.gradeSprite.setFrame(1);
				else if (hasTarget) Assets.gradeSprite.setFrame(0);
				Assets.gradeSprite.paint(g);
				break;
			case 7: case 8: 
				Assets.drawText(g, 195, 88, 20, 33, 0);
				// As row 0 rises, the clip height rowOffsets[0] + 16 shrinks, so the rising table
				// hides the score and medal. Once row 0 is in place they are no longer drawn.
				if (rowOffsets[0] > 0) 
				{
					g.setClip(0, 0, 176, rowOffsets[0] + 16);
					Assets.drawNumber(g, 82, 55, 6, digitSpacing >> 8, roundScore, 2);
					Assets.gradeSprite.setPosition(58, 94);
					if (hasTopTarget) Assets.gradeSprite.setFrame(2);
					else if (hasBonusTarget) Assets.gradeSprite.setFrame(1);
					else if (hasTarget) Assets.gradeSprite.setFrame(0);
					Assets.gradeSprite.paint(g);
				}

				g.setClip(0, 0, 176, 220);  
				// The mode sprite frame follows the level, using the same levelThree and
				// Settings.level 2 split as the table choice in startResults. The frame is painted
				// in both top corners.
				if (Assets.currentLevel == Assets.levelOne) Assets.scene.sprites[Assets.modeSprite].setFrame(5);
				else if (Assets.currentLevel == Assets.levelTwo) Assets.scene.sprites[Assets.modeSprite].setFrame(3);
				else if (Assets.currentLevel == Assets.levelSix) Assets.scene.sprites[Assets.modeSprite].setFrame(2);
				else if (Assets.currentLevel == Assets.levelThree) 
				{
					if (Settings.level == 2) Assets.scene.sprites[Assets.modeSprite].setFrame(4);
					else Assets.scene.sprites[Assets.modeSprite].setFrame(0);

				} else if (Assets.currentLevel == Assets.levelFour) Assets.scene.sprites[Assets.modeSprite].setFrame(1);
				else if (Assets.currentLevel == Assets.levelFive) Assets.scene.sprites[Assets.modeSprite].setFrame(6);
				else Assets.scene.sprites[Assets.modeSprite].setFrame(7);
				Assets.scene.sprites[Assets.modeSprite].setPosition(6, 6);
				Assets.scene.sprites[Assets.modeSprite].paint(g);
				Assets.scene.sprites[Assets.modeSprite].setPosition(146, 6);
				Assets.scene.sprites[Assets.modeSprite].paint(g);
				drawScoreTable(g, tableIndex); 
				Assets.paintSoftKeys(g, -1, 3);
				break;
			case 9: 
				drawWipe(g);
				break;
		}
		drawParticles(g);


	}
	/**
	 * Type -1 marks a free row; all particle loops skip or reuse such rows.
	 */
	public static final void clearParticles() 
	{


		particleIndex = 0;
		while (particleIndex < particles.length) 
		{
			particles[particleIndex][0] = -1; 
			particleIndex += 1;
		}
	}
	/**
	 * Turns each live particle loose: targets are dropped, a fresh random velocity is set and
	 * lifetime becomes 20. The lifetime is already under 30, so updateParticles starts pushing
	 * them outward on the next tick.
	 */
	public static final void scatterParticles() 
	{


		particleIndex = 0;
		while (particleIndex < particles.length) 
		{
			if (particles[particleIndex][0] != -1) 
			{


				particles[particleIndex][4] = -1;


				particles[particleIndex][5] = -1;
				particles[particleIndex][6] = (Assets.random(512) - (Assets.random(512) >> 1));
				particles[particleIndex][7] = (Assets.random(512) - (Assets.random(512) >> 1));
				particles[particleIndex][8] = 20;
			}
			particleIndex += 1;
		}
		

	}
	/**
	 * Spawns 10 pairs, one red (type 0) and one yellow (type 1), each placed at random within a
	 * spread-wide square around (x, y). With spread 40, a start x is x - 20 + random(40).
	 */
	public static final void spawnBurst(int x, int y, int targetX, int targetY, int spread) 
	{

		int count = 10; 
		for (int i = 0; i < count; i++) 
		{

			spawnParticle(0, 0, x - (spread >> 1) + Assets.random(spread),
					y - (spread >> 1) + Assets.random(spread), targetX, targetY,
					Assets.random(512) - (Assets.random(512) >> 1),
					Assets.random(512) - (Assets.random(512) >> 1));

			spawnParticle(1, 0, x - (spread >> 1) + Assets.random(spread),
					y - (spread >> 1) + Assets.random(spread), targetX, targetY,
					Assets.random(512) - (Assets.random(512) >> 1),
					Assets.random(512) - (Assets.random(512) >> 1));
		}
	}

	/**
	 * Takes the first free row; when all 100 rows are live, the particle is silently dropped.
	 */
	public static final void spawnParticle(int type, int flags, int startX, int startY, 
	int targetX, int targetY, int velX, int velY) 
	{


		particleIndex = 0;
		while (particleIndex < particles.length) 
		{


			if (particles[particleIndex][0] == -1) 
			{


				particles[particleIndex][0] = type;


				particles[particleIndex][1] = flags;


				// Positions and targets are stored in 8.8 fixed point; a target of -1 is kept as
				// is, meaning no target.
				particles[particleIndex][2] = startX << 8;


				particles[particleIndex][3] = startY << 8;


				if (targetX == -1) particles[particleIndex][4] = -1;
				else particles[particleIndex][4] = targetX << 8;


				if (targetY == -1) particles[particleIndex][5] = -1; 
				else particles[particleIndex][5] = targetY << 8;


				// Velocity is doubled on the way in, so random velocities from spawnBurst cover
				// twice their range.
				particles[particleIndex][6] = velX << 1;


				particles[particleIndex][7] = velY << 1;
				// Every spawned particle lives 40 ticks; the first 10 are free flight.
				particles[particleIndex][8] = 40;
				break;
		}
	particleIndex += 1;
	}
	}
	/**
	 * Each tick a live particle loses one lifetime unit, is freed at 0, and otherwise moves by its
	 * velocity. Steering applies once lifetime drops under 30.
	 */
	public static final void updateParticles() 
	{


		updatedCount = 0;


		particleIndex = 0;
		while (particleIndex < particles.length) 
		{
			if (particles[particleIndex][0] == -1) 
			{
				particleIndex += 1;
			} 
			else 
			{
				particles[particleIndex][8] = (-1 + particles[particleIndex][8]);


				if (particles[particleIndex][8] <= 0) 
				{
					particles[particleIndex][0] = -1;
					particleIndex += 1;
				} 
				else 
				{


					particles[particleIndex][2] += particles[particleIndex][6];
					particles[particleIndex][3] += particles[particleIndex][7];


					// Steering only starts after 10 ticks (from 40 down to 29), so bursts first
					// spread before gathering or fleeing.
					if (particles[particleIndex][8] < 30) 
					{


						// With a target, the axis acts as a damped spring. Velocity heading past
						// the target is halved, then 128 (half a pixel per tick) is pulled back
						// toward it, so the spark oscillates and settles on the target.
						if (particles[particleIndex][4] != -1) 
						{
							if (particles[particleIndex][2] > particles[particleIndex][4]) 
							{
								if (particles[particleIndex][6] > 0) 
								{
									particles[particleIndex][6] = particles[particleIndex][6] >> 1;
								}
								particles[particleIndex][6] -= 128;
							} 
							else 
							{
								if (particles[particleIndex][6] < 0) 
								{
									particles[particleIndex][6] = particles[particleIndex][6] >> 1;
								}
								particles[particleIndex][6] += 128;
							}
						} 
						else 
						{
							// Without a target, the particle speeds up 2 px per tick along its
							// current direction. A velocity of exactly 0 counts as negative.
							if (particles[particleIndex][6] > 0) 
							{
								particles[particleIndex][6] += 512;
							} 
							else 
							{
								particles[particleIndex][6] -= 512;
							}
						}
						if (particles[particleIndex][5] != -1) 
						{
							if (particles[particleIndex][3] > particles[particleIndex][5]) 
							{
								if (particles[particleIndex][7] > 0) 
								{
									particles[particleIndex][7] = particles[particleIndex][7] >> 1;
								}
								particles[particleIndex][7] -= 128;
							} 
							else 
							{
								if (particles[particleIndex][7] < 0) 
								{
									particles[particleIndex][7] = particles[particleIndex][7] >> 1;
								}
								particles[particleIndex][7] += 128;
							}
						} 
						else 
						{
							if (particles[particleIndex][7] > 0) 
							{
								particles[particleIndex][7] += 512;
							} 
							else 
							{
								particles[particleIndex][7] -= 512;
							}
						}
					}
					updatedCount += 1;
					particleIndex += 1;
}
}
}
}
	/**
	 * Draws each live particle as a 3x3 red or yellow X or plus at its whole-pixel position.
	 */
	public static final void drawParticles(Graphics g) 
	{

		drawnCount = 0;

		particleIndex = 0;
		while (particleIndex < particles.length) 
		{
			if (particles[particleIndex][0] == -1) 
			{
				particleIndex += 1;
			} 
			else 
			{


				switch (particles[particleIndex][0]) 
				{
					case 0:
						g.setColor(0xFF0000);
						break;
					case 1:
						g.setColor(0xFFFF00);
						break;  
				}
				// drawTick runs 1..7 and then resets. Values 1 and 2 give an X and 3..7 a plus, so
				// 2 of every 7 drawn particles are crosses.
				drawTick += 1;
				if (drawTick < 3) 
				{

					g.drawLine((particles[particleIndex][2] >> 8) - 1, (particles[particleIndex][3] >> 8) - 1, 
					(particles[particleIndex][2] >> 8) + 1, (particles[particleIndex][3] >> 8) + 1);
					g.drawLine((particles[particleIndex][2] >> 8) - 1, (particles[particleIndex][3] >> 8) + 1, 
					(particles[particleIndex][2] >> 8) + 1, (particles[particleIndex][3] >> 8) - 1);
				} 
				else 
				{


					g.drawLine((particles[particleIndex][2] >> 8) - 1, particles[particleIndex][3] >> 8, 
					(particles[particleIndex][2] >> 8) + 1, particles[particleIndex][3] >> 8);
					g.drawLine(particles[particleIndex][2] >> 8, (particles[particleIndex][3] >> 8) + 1, 
					particles[particleIndex][2] >> 8, (particles[particleIndex][3] >> 8) - 1);
				}
				if (drawTick > 6) {
					drawTick = 0;
				}
				drawnCount += 1;
				particleIndex += 1;

			}
		}
	}
	/**
	 * Keeps each table sorted from high to low. The new entry takes the first row whose score is
	 * <= score, and every row below moves down one, so the last row drops out. A score below all
	 * ten rows leaves the table unchanged and hasInsert false.
	 */
	public static final void insertScore(int table, int score, int nameId) 
	{
		hasInsert = false;
		boolean inserted = false;
		int carryName = 0; 
		int carryScore = 0;
		for (rowIndex = 0; rowIndex < scoreTable[table].length; rowIndex += 1) 
		{

			if (inserted) 
			{

				int tmpName = scoreTable[table][rowIndex][0];
				int tmpScore = scoreTable[table][rowIndex][1];

				scoreTable[table][rowIndex][0] = carryName;
				scoreTable[table][rowIndex][1] = carryScore;

				carryName = tmpName;
				carryScore = tmpScore;
			} 
			else 
			{
				// The comparison uses <=, so a new score equal to an existing one is placed above
				// it.
				if (scoreTable[table][rowIndex][1] <= score) 
				{


					// A player id (under 100) taking the top row from a generated rival (over 100)
					// reports that rival. It also queues the rival to answer with a higher score,
					// if fewer than 3 have been inserted and none is already waiting.
					if (rowIndex == 0) 
					{
						if (nameId < 100) 
						{
							if (scoreTable[table][rowIndex][0] > 100) 
							{
								Assets.gameLogic.addEntryA(scoreTable[table][rowIndex][0], 210);
								if (insertCount < 3) 
								{
									if (pendingDelay == 0) 
									{
										pendingDelay = 2;


				// Raises the score by (4 + random(2)) percent in 8.8 fixed point. For a score of
				// 3000 with factor 4: 3000 << 8 / 100 = 7680, times 4 is 30720, >> 8 gives 120, so
				// the pending score is 3120.
				pendingScore = (score + (((score << 8) / 100) * (4 + Assets.random(2)) >> 8));
				                     

										pendingTable = table;
										pendingNameId = scoreTable[table][rowIndex][0];
									}
								}
							}
						}
					}

					// The displaced row is carried and written one row lower on each later pass of
					// the loop.
					inserted = true;
					insertedRow = rowIndex;
					carryName = scoreTable[table][rowIndex][0];
					carryScore = scoreTable[table][rowIndex][1];
					scoreTable[table][rowIndex][0] = nameId;
					scoreTable[table][rowIndex][1] = score;
				}
			}
		}
		hasInsert = inserted;
	}
	
	/**
	 * Releases all generated ids, then refills all six tables with fresh unique ids. Scores run
	 * from 5000 in row 0 down by 375 per row to 1625 in row 9.
	 */
	public static final void resetScores() 
	{

		for (rowIndex = 0; rowIndex < usedIds.length; rowIndex += 1) 
		{
			usedIds[rowIndex] = false;
		}

		for (rowIndex = 0; rowIndex < scoreTable.length; rowIndex += 1) 
		{
			for (colIndex = 0; colIndex < scoreTable[rowIndex].length; colIndex += 1) 
			{
				scoreTable[rowIndex][colIndex][0] = nextId();

				scoreTable[rowIndex][colIndex][1] = 5000 - colIndex * 375;
			}
		}
	}
	
	/**
	 * Draws a random slot until it finds a free one, retrying by recursion, then marks it taken.
	 * resetScores uses 60 of the 300 slots.
	 */
	private static int nextId() 
	{

		idBase = 247;
		randomIndex = Assets.random(300);


		if (usedIds[randomIndex]) return nextId();
		else 
		{

			usedIds[randomIndex] = true;
			return (idBase + randomIndex);
		}
	}
	
	/**
	 * true places every row at its final position; false staggers them below the screen for the
	 * drop-in animation.
	 */
	public final void resetRows(boolean visible) 
	{
		for (int i=0;i<rowOffsets.length;i=i+1) 
		{
			if (visible == true) rowOffsets[i] = 0;
			else rowOffsets[i] = (220 + i * 55);
			rowVelocities[i] = 0;
		}
	}
	
	/**
	 * Draws the ten rows of a table at 16 px spacing plus each row's offset. It also advances the
	 * drop-in motion, so calling it is what animates the rows.
	 */
	public final void drawScoreTable(Graphics g, int table) 
	{

		int x;
		for (rowIndex = 0; 
		rowIndex < scoreTable[table].length; rowIndex++) 
		{
			try {
			// The inserted row blinks, drawn for 6 frames out of every 15, on a tiled highlight
			// band across the full 176 px width.
			if (hasInsert == true && insertedRow == rowIndex) 
			{
				++blinkTick;
				if (blinkTick < 7) 
				{
					x = 0;
					MenuScreen.cursorSprite.setFrame(1);
					for (; x < 176;  x += MenuScreen.cursorSprite.getWidth()) 
					{
						MenuScreen.cursorSprite.setPosition(x , 31 + rowIndex * 16 + rowOffsets[rowIndex]);
						MenuScreen.cursorSprite.paint(g);
					}
					Assets.drawNumber(g, 12, 35 + rowIndex * 16 + rowOffsets[rowIndex], 2, 8, rowIndex + 1, 0);
					// Negative ids are drawn as name codes through the item panel; other ids are
					// text entries.
					if (scoreTable[table][rowIndex][0] < 0) 
					{
						Assets.itemPanel.drawNameCode(g, scoreTable[table][rowIndex][0], 27, 48 + rowIndex * 16 + rowOffsets[rowIndex], 36, 0);
					} 
					else
					{
						Assets.drawText(g, scoreTable[table][rowIndex][0], 27, 48 + rowIndex * 16 + rowOffsets[rowIndex], 36, 0);
					}
					Assets.drawNumber(g, 146, 35 + rowIndex * 16 + rowOffsets[rowIndex], 5, 8, scoreTable[table][rowIndex][1], 0);
				}
				if (blinkTick > 14) 
				{
					blinkTick = 0;
				}
			} 
			else 
			{
				Assets.drawNumber(g, 12, 35 + rowIndex * 16 + rowOffsets[rowIndex], 2, 8, rowIndex + 1, 0);
					if (scoreTable[table][rowIndex][0] < 0) 
					{
						Assets.itemPanel.drawNameCode(g, scoreTable[table][rowIndex][0], 27, 48 + rowIndex * 16 + rowOffsets[rowIndex], 36, 0);
					} 
					else 
					{
					Assets.drawText(g, scoreTable[table][rowIndex][0], 27, 48 + rowIndex * 16 + rowOffsets[rowIndex], 36, 0);
				}
				Assets.drawNumber(g, 146, 35 + rowIndex * 16 + rowOffsets[rowIndex], 5, 8, scoreTable[table][rowIndex][1], 0);
			} 
			} catch (Exception e) {}
		}
		// rows drop in from below and bounce when they pass their place
		for (int i=0;i<rowOffsets.length;i++) 
		{
			if (rowOffsets[i] > 0) 
			{
				rowVelocities[i] = (1 + rowVelocities[i]);
				rowOffsets[i] -= rowVelocities[i];
				// Overshooting above the final place reflects the row: the offset turns positive
				// at half its size and the speed reverses at half. A negative value shifted right
				// never reaches 0, so a row only stops when offset minus speed lands exactly on 0.
				if (rowOffsets[i] < 0) 
				{
					Assets.menuScreen.shake(2);
					rowOffsets[i] = -(rowOffsets[i] >> 1);
					rowVelocities[i] = -(rowVelocities[i] >> 1);
				}
			}
		}
	}

	/**
	 * messageId -1 shows no message but still starts the 80-tick wait. Otherwise the game state is
	 * saved first so tickInput can restore it when the message closes.
	 */
	public final void showBoard(int messageId) 
	{
		boardMessage = messageId;
		if (boardMessage != -1) {
			
			Assets.gameLogic.saveState();
			Assets.gameLogic.showMessage(boardMessage);
			messageOpen = true;
		}
		
		waitTimer = 80;
	}
	
	public final void drawPanel(Graphics g) 
	{
		drawScreen(g, true);
	}

	/**
	 * The intro starts with only the counter visible; each confirm in updateIntro reveals
	 * portraits, then modes, then medals.
	 */
	public final void openIntro() 
	{
		introActive = true;
		showCounter = true;
		showPortraits = false;
		showModes = false;
		showMedals = false;
		introStep = 0;


		setIntroText(205);
	}
	
	private void setIntroText(int messageId) 
	{
		Assets.itemPanel.setupPanel(-1, messageId, 4, 0, 172, 83, 88, 155);
	}
	  
	/**
	 * Each confirm press moves one step and swaps the panel text to 206, 207 and 208. Step 3 moves
	 * on without new text, and the confirm at step 4 ends the intro with message 209.
	 */
	public final void updateIntro() 
	{
		Assets.itemPanel.update();

		switch (introStep) 
		{
			case 0: 
				if (Assets.confirmPressed()) 
				{
				setIntroText(206); introStep = 1; showPortraits = true; 
				}
				break;
			case 1: 
				if (Assets.confirmPressed()) 
				{
				setIntroText(207); introStep = 2; showModes = true; 
				}
				break;
			case 2: if (Assets.confirmPressed()) 
			{
				setIntroText(208); introStep = 3; showMedals = true; 
			} 
			break;

			case 3: if (Assets.confirmPressed()) introStep = 4; 
				break;
			
			case 4: 
				if (Assets.confirmPressed()) {
				introShown = true; introActive = false; Assets.gameLogic.showMessage(209);
				Game.dialogMode = 5;
			} 
			break;
			default:
				break;
			
		}
	
	}
	/**
	 * Each intro step draws its own layout; steps 0 and 4 draw the full completion screen, using
	 * whatever show flags are set so far.
	 */
	public final void paintIntro(Graphics g) 
	{
		// Six slots in two columns, so Game.drawOrder may hold at most six entries here.
		int[][] grid = {{12, 14}, {164, 14}, {12, 50}, {164, 50}, {12, 86}, {164, 86}};
		switch (introStep) 
		{
			case 0: 
			drawScreen(g, true);
			Assets.itemPanel.paint(g);
			break;
			case 1: 
				Assets.menuScreen.paintBackground(g, false);
				Assets.scene.sprites[Assets.portraitSprite].setFrame(5);
				Assets.scene.sprites[Assets.portraitSprite].setPosition(30 - (Assets.scene.sprites[Assets.portraitSprite].getWidth() >> 1), 55);
				Assets.scene.sprites[Assets.portraitSprite].paint(g);
				Assets.scene.sprites[Assets.portraitSprite].setFrame(7);
				Assets.scene.sprites[Assets.portraitSprite].setPosition(88 - (Assets.scene.sprites[Assets.portraitSprite].getWidth() >> 1), 55);
				Assets.scene.sprites[Assets.portraitSprite].paint(g);
				Assets.scene.sprites[Assets.portraitSprite].setFrame(6);
				Assets.scene.sprites[Assets.portraitSprite].setPosition(146 - (Assets.scene.sprites[Assets.portraitSprite].getWidth() >> 1), 55);
				Assets.scene.sprites[Assets.portraitSprite].paint(g);
				Assets.itemPanel.paint(g);
				Assets.paintSoftKeys(g, -1, 3);
				break;
			case 2: 
				Assets.menuScreen.paintBackground(g, false);
				for (int i = 0; i < Game.drawOrder.length; i++) 
				{
					drawFrame(g, Game.drawOrder[i], grid[i][0], grid[i][1]);
				}

				for (int i = 0; i < Game.drawOrder.length; i++) 
				{
					// Slots in the left column label at x 2, and those on the right at x 174.
					if (grid[i][0] < 88) 
					{
						Assets.drawText(g, Game.menuKeyCodes[i], 2, grid[i][1] + 4, 4 | 16, 0);
					} else 
					{
						Assets.drawText(g, Game.menuKeyCodes[i], 174, grid[i][1] + 4, 8 | 16, 0);
					}
				}
				Assets.itemPanel.paint(g);
				Assets.paintSoftKeys(g, -1, 3);
				break;
			// Shows the top medal, a medal at x 44 and a covered one at x 132, contrasting an
			// earned medal with an unearned one.
			case 3: 
				Assets.menuScreen.paintBackground(g, false);
				Assets.gradeSprite.setPosition(58, 7);
				Assets.gradeSprite.setFrame(2);
				Assets.gradeSprite.paint(g);
				drawSprite(g, 0, 44, 55);
				drawSprite(g, 0, 132, 55);
				drawBox(g, 132, 55, 24, 24);
				Assets.itemPanel.paint(g);
				Assets.paintSoftKeys(g, -1, 3);
				break;
			case 4: 
				drawScreen(g, true);
				break;
		}
	
	}

	/**
	 * The first confirm closes an open message and restores the saved state. A confirm with no
	 * message open ends the wait and clears the blinking row.
	 */
	public final void tickInput() 
	{
		if (messageOpen) 
		{
			Assets.itemPanel.update();
		}
		if (Assets.confirmPressed()) 
		{
			if (messageOpen) 
			{
				Assets.gameLogic.restoreState();
				messageOpen = false;
			} 
			else 
			{
				waitTimer = 0;
				selectedRow = -1;
			}
		}
	}
	
	/**
	 * Lays out three chapter columns, each a mode frame and a medal per item, under a portrait
	 * whose lower half is off the bottom edge. Columns two and three appear only after their
	 * cutscene flags are set. completion is rebuilt from the achievement flags on every call.
	 */
	public final void drawScreen(Graphics g, boolean showHighlight) 
	{
		Assets.menuScreen.paintBackground(g, false);
		completion = 0;
		rowY = 32;
		// The column dividers at x 59 and 117 are hidden during the intro.
		if (introActive == false) {
		g.setColor(136);
		g.drawLine(59, rowY, 59, 188);
		g.drawLine(117, rowY, 117, 188);
		}
		if (showPortraits == true) 
		{
			Assets.scene.sprites[Assets.portraitSprite].setFrame(5);
			Assets.scene.sprites[Assets.portraitSprite].setPosition(30 - (Assets.scene.sprites[Assets.portraitSprite].getWidth() >> 1), 220 - (Assets.scene.sprites[Assets.portraitSprite].getHeight() >> 1));
			Assets.scene.sprites[Assets.portraitSprite].paint(g);
		}
		// each achieved item adds a fixed share; the counter shows the high 16 bits
		for (int i = 0; i < Game.achievedFlags.length; i++) 
		{
			if (Game.achievedFlags[i] == true) 
			{
				completion += 385505;
			} 
			if (showModes == true) 
			{
				// The selected row blinks only in the column of the current chapter. While hidden
				// it also skips its medal, but its completion share has already been added.
				if (selectedRow == i && Game.chapter == 0) 
				{
					++blinkCount;
					if (blinkCount < 5) 
					{
						drawFrame(g, Game.drawOrder[i], 18, rowY);
					}
					if (blinkCount > 10) 
					{
						blinkCount = 0;
					}
					if (blinkCount >= 5) 
					{
						rowY += 25;
						continue;
					}
				}
				else 
				{
					drawFrame(g, Game.drawOrder[i], 18, rowY);
				}
			}
			if (showMedals == true) 
			{
				drawSprite(g, 0, 42, rowY);
				if (Game.achievedFlags[i] == false) 
				{
					drawBox(g, 42, rowY, 24, 24);
				}
			}
			rowY += 25;
		}
		
		if (showPortraits == true) 
		{
			// completion adds up across columns, so the chapter icon shows until the running count
			// reaches 6 items after column one, 12 after column two and 17 after column three. Six
			// items give 2313030, whose high 16 bits read 35.
			if (completion < 2313030) {
			drawIcon(g, 42, 220 - (Assets.scene.sprites[Assets.portraitSprite].getHeight() >> 1));
			}
		}
		// Column two is drawn and counted only after Game.cutsceneDone[0]; column three likewise
		// needs Game.cutsceneDone[1].
		if (Game.cutsceneDone[0] == true) 
		{
			rowY = 32;
			for (int i = 0; i < Game.collectedB.length; i++) 
			{
				if (Game.collectedB[i] == true) 
				{
					completion += 385505;
				} 
				if (showModes == true) 
				{
					if (selectedRow == i && Game.chapter == 1) 
					{
						++blinkCount;
						if (blinkCount < 5) 
						{
							drawFrame(g, Game.drawOrder[i], 76, rowY);
						}
						if (blinkCount > 10) 
						{
							blinkCount = 0;
						}
						if (blinkCount >= 5) 
						{
							rowY += 25;
							continue;
						}
					}
					else 
					{
						drawFrame(g, Game.drawOrder[i], 76, rowY);
					}
				}
				if (showMedals == true) 
				{
					drawSprite(g, 1, 100, rowY);
					if (Game.collectedB[i] == false) 
					{
						drawBox(g, 100, rowY, 24, 24);
					}
				}
				rowY += 25;
			}
		}
		if (showPortraits == true) 
		{
			Assets.scene.sprites[Assets.portraitSprite].setFrame(7);
			Assets.scene.sprites[Assets.portraitSprite].setPosition(88 - (Assets.scene.sprites[Assets.portraitSprite].getWidth() >> 1), 220 - (Assets.scene.sprites[Assets.portraitSprite].getHeight() >> 1));
			Assets.scene.sprites[Assets.portraitSprite].paint(g);
			if (completion < 4626060) {
			drawIcon(g, 100, 220 - (Assets.scene.sprites[Assets.portraitSprite].getHeight() >> 1));
			}
		}
		if (Game.cutsceneDone[1] == true) 
		{
			rowY = 32;
			for (int i = 0; i < Game.collectedC.length; i++) 
			{
				if (Game.collectedC[i] == true) 
				{
					completion += 385505;
				}
				if (showModes == true) 
				{
					if (selectedRow == i && Game.chapter == 2) 
					{
						++blinkCount;
						if (blinkCount < 5) 
						{
							drawFrame(g, Game.drawOrder[i], 134, rowY);
						}
						if (blinkCount > 10) 
						{
							blinkCount = 0;
						}
						if (blinkCount >= 5) 
						{
							rowY += 25;
							continue;
						}
					}
					else 
					{
						drawFrame(g, Game.drawOrder[i], 134, rowY);
					}
				}
				if (showMedals == true) 
				{
					drawSprite(g, 2, 158, rowY);
					if (Game.collectedC[i] == false) 
					{
						drawBox(g, 158, rowY, 24, 24);
					}
				}
				rowY += 25;
			}
		}
		if (showPortraits == true) 
		{
			Assets.scene.sprites[Assets.portraitSprite].setFrame(6);
			Assets.scene.sprites[Assets.portraitSprite].setPosition(146 - (Assets.scene.sprites[Assets.portraitSprite].getWidth() >> 1), 220 - (Assets.scene.sprites[Assets.portraitSprite].getHeight() >> 1));
			Assets.scene.sprites[Assets.portraitSprite].paint(g);
			if (completion < 6553585) {
			drawIcon(g, 158, 220 - (Assets.scene.sprites[Assets.portraitSprite].getHeight() >> 1));
			}
		}
		// The open message is drawn last so the shade covers the columns.
		if (messageOpen) 
		{
			Assets.gameLogic.drawShade(g);
			Assets.scene.sprites[Assets.portraitSprite].setFrame(0);
			Assets.scene.sprites[Assets.portraitSprite].setPosition(2, 34);
			Assets.scene.sprites[Assets.portraitSprite].paint(g);
			Assets.itemPanel.paint(g);
		}
		if (showCounter == true) 
		{
			Assets.drawText(g, 211, 8, 4, 20, 0);
			++counterTick;
			// Text 211 always shows, but the number and text 218 blink: hidden while counterTick
			// is 1..15 and shown from 16 until it passes 40.
			if (counterTick > 15) 
			{
				Assets.drawNumber(g, 144, 8, 2, 12, completion >> 16, 0);
				Assets.drawText(g, 218, 168, 4, 24, 0);
			}
			if (counterTick > 40) 
			{
				counterTick = 0;
			}
		}
		Assets.paintSoftKeys(g, -1, 3);
	}
	
	/**
	 * Centres the chapter sprite on (x, y).
	 */
	public final void drawIcon(Graphics g, int x, int y) 
	{
		Assets.scene.sprites[Assets.chapterSprite].setPosition(x - (Assets.scene.sprites[Assets.chapterSprite].getWidth() >> 1), y - (Assets.scene.sprites[Assets.chapterSprite].getHeight() >> 1));
		Assets.scene.sprites[Assets.chapterSprite].paint(g);
	}
	
	private void drawBox(Graphics g, int x, int y, int width, int height) 
	{
		Assets.gameLogic.drawBox(g, x - (width >> 1), y - (height >> 1), width, height);
	}
	
	/**
	 * Centres the mode sprite on (x, y); the position uses the sprite's size before the frame
	 * changes.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y) 
	{
		Assets.scene.sprites[Assets.modeSprite].setPosition(x - (Assets.scene.sprites[Assets.modeSprite].getWidth() >> 1), y - (Assets.scene.sprites[Assets.modeSprite].getHeight() >> 1));
		Assets.scene.sprites[Assets.modeSprite].setFrame(frame);
		Assets.scene.sprites[Assets.modeSprite].paint(g);
	}
	
	/**
	 * Frame 0 and 1 pass through; any other value shows frame 2.
	 */
	public final void drawSprite(Graphics g, int frame, int x, int y) 
	{
		Game.partSprite.setPosition(x - (Game.partSprite.getWidth() >> 1), y - (Game.partSprite.getHeight() >> 1));
		if (frame == 0) Game.partSprite.setFrame(0);
		else if (frame == 1) Game.partSprite.setFrame(1);
		else Game.partSprite.setFrame(2);
		Game.partSprite.paint(g);
	}
	
	/**
	 * Places eight circles at random on the 176x220 screen with radius 0 and a random starting
	 * growth step.
	 */
	public final void startWipe() 
	{

		wipeState = 1; 

		activeCount = 0;
		tickCount = 0;

		for (circleIndex = 0; circleIndex < circles.length; circleIndex++) 
		{

			circles[circleIndex][0] = Assets.random(176);
			circles[circleIndex][1] = Assets.random(220); 
			circles[circleIndex][2] = 0; 
			circles[circleIndex][3] = 1 + Assets.random(5);
		}
	}
	
	/**
	 * In stage 1 a new circle joins every second tick and each active radius grows by its step,
	 * which then rises by 1, so growth speeds up. Once any radius passes 176, stage 2 sinks the
	 * circles 10+ px a tick and shrinks them by a quarter of their step.
	 */
	public final void updateWipe() 
	{

		switch (wipeState) 
		{
			case 1:

				++tickCount;
				if (tickCount > 1) 
				{
					tickCount = 0;
					++activeCount;
					if (activeCount >= circles.length) activeCount = circles.length;
				}

				for (circleIndex = 0; circleIndex < activeCount; circleIndex++) 
				{
					circles[circleIndex][2] += circles[circleIndex][3]++;
					if (circles[circleIndex][2] > 176) 
					{
						wipeState = 2;
					}
				}
				break;

			case 2:

				settledCount = 0;
				for (circleIndex = 0; circleIndex < circles.length; circleIndex++) 
				{

					circles[circleIndex][1] += (10 + Assets.random(10));

					circles[circleIndex][2] -= circles[circleIndex][3] >> 2; 

					if (circles[circleIndex][2] < 8) 
					{
						settledCount++;
					}
				}

				// Circles never activated keep radius 0 and count as settled at once.
				if (settledCount >= circles.length) 
				{
					wipeState = 0;
				}
				break;
		}
	}

	/**
	 * All dark rims go down before any black fill, so no rim paints over another circle's black
	 * interior; each rim is 3 px wider than its fill.
	 */
	public final void drawWipe(Graphics g) 
	{
		if (wipeState == 0) return;

		for (circleIndex = 0; circleIndex < circles.length; circleIndex++) 
		{
			if (circles[circleIndex][2] > 1) 
			{ 

				g.setColor(0x224433); 

				g.fillArc(
					circles[circleIndex][0] - (circles[circleIndex][2] + 3),
					circles[circleIndex][1] - (circles[circleIndex][2] + 3),
					(circles[circleIndex][2] + 3) << 1,
					(circles[circleIndex][2] + 3) << 1,
					0, 360
				);
			}
		}

		for (circleIndex = 0; circleIndex < circles.length; circleIndex++) 
		{
			if (circles[circleIndex][2] > 1) 
			{ 

				g.setColor(0x000000); 

				g.fillArc(
					circles[circleIndex][0] - circles[circleIndex][2],
					circles[circleIndex][1] - circles[circleIndex][2],
					circles[circleIndex][2] << 1,
					circles[circleIndex][2] << 1,
					0, 360
				);
			}
		}
	}
	
	/**
	 * Maps modes 3..8 to 0, 5, 6, 1, 2 and 3; any other mode gives 8.
	 */
	public final int mapIndex(int mode) 
	{
		if (mode == 3) return 0;
		else if (mode == 4) {
			return 5;
		} else if (mode == 5) return 6;
		else if (mode == 6) return 1;
		else if (mode == 7) return 2;
		else if (mode == 8) return 3;
		else return 8;
	}
	public final void resetGrades() 
	{
		for (int i = 0; i < grades.length; i++) 
		{
			for (int j = 0; j < grades[0].length; j++) 
			{
				grades[i][j] = 3;
			}
		}
	}
	public final void setGrade(int chapter, int index, int grade) 
	{
		grades[chapter][index] = grade;
	}
	/**
	 * Maps modes 3..8 to grade columns 2, 0, 4, 3, 5 and 1 for the current chapter; any other mode
	 * gives 3.
	 */
	public final int getGrid(int mode) 
	{
		if (mode == 3) return grades[Game.chapter][2];
		else if (mode == 4) {
			return grades[Game.chapter][0];
		} else if (mode == 5) {
			return grades[Game.chapter][4];
		} else if (mode == 6) return grades[Game.chapter][3];
		else if (mode == 7) return grades[Game.chapter][5];
		else if (mode == 8) return grades[Game.chapter][1];
		else return 3;
	}
	/**
	 * Clears the reminder state and every collected flag, keeping each pickup's chapter column.
	 */
	public final void resetFlags() 
	{
		reminderDone = false;
		reminderShown = false;
		reminderTicks = 0;
		for (int j = 0; j < pickupTable.length; j++) 
		{
			pickupTable[j][4] = 0;
		}
	}
	public final boolean isCollected(int index) 
	{
		if (pickupTable[index][4] == 1) return true;
		else return false;
	}
	public final void collect(int index) 
	{
		pickupTable[index][4] = 1;
		Assets.addScore(1000);
	}
	/**
	 * Counts rows whose chapter column matches and whose collected flag is 1; with the table as
	 * shown each chapter has five pickups.
	 */
	public final int countCollected(int chapter) 
	{
		int total = 0;
		for (int j = 0; j < pickupTable.length; j++) 
		{
			if (pickupTable[j][3] == chapter) 
			{
				if (pickupTable[j][4] == 1) 
				{
					total++;
				}
			}
		}
		return total;
	}
}
