package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Per-frame screen painting chosen by currentRow, with stage or bestDistance as the sub-state,
 * plus two static lists of keyed entries whose pending state makes the corner icon blink.
 */
public final class Game {
	public static boolean sharedFlag = false;
	public int baseValue;
	public int extraValue;
	public int stepValue;
	public int bubbleX;
	public int bubbleY;
	public static int sharedCounter = 0;
	public static int chapter;
	public static boolean[] optionFlags = new boolean[3];
	public static final int[] SEQUENCE = {5, 3, 0, 1, 6, 2};
	private int panelState;
	public static Sprite playerSprite;
	private boolean finishReached = false;
	private int flashTimer2;
	public static int currentType;
	public static int currentRow = -1;
	public static int stage;
	private int distance;
	private int boostTimer;
	private int crashFrames;
	private int menuY;
	private int menuDrop;
	private int engineRpm;
	private int countdownY;
	private int frameCount;
	private long lastTime;
	private int duration;
	public static int bestDistance;
	private int dashX;
	private int dashY;
	private int dashTimer;
	private int dashCount;
	public static boolean hasPlayer;
	// each entry: {first key, second key, done flag, tag}
	public static int[][] entriesA = new int[40][4];
	public static int countA;
	/**
	 * Same layout and capacity as entriesA; addEntryB always stores the done flag as 1 and never
	 * writes the tag column.
	 */
	public static int[][] entriesB = new int[40][4];
	public static int countB;
	public boolean active2;

	/**
	 * The early exits run in a fixed order. An active wait timer returns before the scene is
	 * painted. Loading and the intro return after it, but before any row drawing, flush, HUD,
	 * player icon or frame.
	 */
	public final void render(Scene scene, Graphics graphics) {
		if (AppFlags.waitTimer > 0) {
			Assets.overlay.drawPanel(graphics);
			return;
		}
		// Cleared every frame, so drawPlayer skips the icon only if something sets this again
		// during the same frame.
		Assets.iconHidden = false;
		scene.paint(graphics);
		if (Loader.loading) {
			if (active2) {
				Assets.hud.paintBar(graphics, true);
			}
			// loading progress bar
			graphics.setColor(0);
			// The bar track is 100 px wide and the fill is progress * 5 wide, so progress 20 fills
			// it and larger values draw past its end. The fill is split into bands 2, 4 and 2 px
			// high in three shades.
			graphics.fillRect(38, 204, 100, 8);
			graphics.setColor(16776960);
			graphics.fillRect(38, 204, Loader.progress * 5, 2);
			graphics.setColor(13421568);
			graphics.fillRect(38, 206, Loader.progress * 5, 4);
			graphics.setColor(8947712);
			graphics.fillRect(38, 210, Loader.progress * 5, 2);
			return;
		}
		if (AppFlags.introActive) {
			Assets.overlay.paintIntro(graphics);
			return;
		}
		switch (currentRow) {
			case 1: {
				switch (stage) {
					case 5:
					case 6:
					case 7:
						scene.drawLayer(Assets.backgroundLayer, 0, 0, 368, 900);
						Assets.banner.select(75);
						Assets.banner.paint(graphics, scene, 300, 920, Assets.banner.frame);
						break;
				}
				Assets.scroller.scrollTo(View.x, View.y);
				break;
			}
			case 8: {
				switch (bestDistance) {
					case 0:
					case 1:
					case 5:
						Assets.track.update();
						paint2(scene, graphics);
						Assets.track.paint(graphics, scene);
						break;
				}
				break;
			}
			case 12:
			case 13: {
				switch (bestDistance) {
					case 0:
						paint2(scene, graphics);
						Assets.track.update();
						Assets.track.paint(graphics, scene);
						break;
					case 1:
					case 3:
					case 4:
					case 5: {
						paint2(scene, graphics);
						Assets.track.update();
						Assets.track.paint(graphics, scene);
						break;
					}
				}
				break;
			}
			case 4: {
				switch (stage) {
					case 0:
						scene.drawTile(Assets.tileLayer, 0, 1, distance, boostTimer, ((Layer) scene.layers[Assets.tileLayer])
								.getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer]).getHeight(), 0);
						// When distance is exactly 640 neither the paint nor the scroll runs: the
						// track is updated but not painted that frame.
						if (distance > 640) {
							Assets.track.paint(graphics, scene);
						}
						if (distance < 640) {
							// Below 640 the view follows distance and boostTimer offset by (80,
							// -80), with countdownY added only to the scroll target.
							View.x = distance + 80;
							View.y = boostTimer - 80;
							Assets.scroller.scrollTo(View.x + countdownY, View.y);
						} else {
							Assets.track.update();
						}
						break;
					case 1:
						Assets.track.update();
						paint2(scene, graphics);
						Assets.track.paint(graphics, scene);
						break;
				}
				break;
			}
			case 10: {
				switch (bestDistance) {
					case 0:
					case 1:
						Assets.track.update();
						paint2(scene, graphics);
						Assets.track.paint(graphics, scene);
						break;
				}
				break;
			}
			case 9: {
				switch (bestDistance) {
					case 0:
					case 1:
						Assets.track.update();
						paint2(scene, graphics);
						Assets.track.paint(graphics, scene);
						break;
				}
				break;
			}
			case 2:
				switch (stage) {
					case 0:
						scene.drawLayer(Assets.backgroundLayer, 0, 0, 300, 440);
						// Stages 0, 1 and 2 draw the same way: the tile three times, at 256 and
						// one layer width plus 8 to either side. The track is then painted before
						// it is updated.
						scene.drawTile(Assets.tileLayer, 0, 0, 256, 380, ((Layer) scene.layers[Assets.tileLayer])
								.getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer]).getHeight(), 0);
						scene.drawTile(Assets.tileLayer, 0, 0, 256 - ((Layer) scene.layers[Assets.tileLayer]).getWidth() - 8,
								380,
								((Layer) scene.layers[Assets.tileLayer]).getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer])
										.getHeight(),
								0);
						scene.drawTile(Assets.tileLayer, 0, 0, 256 + ((Layer) scene.layers[Assets.tileLayer]).getWidth() + 8,
								380,
								((Layer) scene.layers[Assets.tileLayer]).getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer])
										.getHeight(),
								0);
						paint2(scene, graphics);
						Assets.track.paint(graphics, scene);
						Assets.track.update();
						break;
					case 1:
						scene.drawLayer(Assets.backgroundLayer, 0, 0, 300, 440);
						scene.drawTile(Assets.tileLayer, 0, 0, 256, 380, ((Layer) scene.layers[Assets.tileLayer])
								.getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer]).getHeight(), 0);
						scene.drawTile(Assets.tileLayer, 0, 0, 256 - ((Layer) scene.layers[Assets.tileLayer]).getWidth() - 8,
								380,
								((Layer) scene.layers[Assets.tileLayer]).getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer])
										.getHeight(),
								0);
						scene.drawTile(Assets.tileLayer, 0, 0, 256 + ((Layer) scene.layers[Assets.tileLayer]).getWidth() + 8,
								380,
								((Layer) scene.layers[Assets.tileLayer]).getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer])
										.getHeight(),
								0);
						paint2(scene, graphics);
						Assets.track.paint(graphics, scene);
						Assets.track.update();
						break;
					case 2:
						scene.drawLayer(Assets.backgroundLayer, 0, 0, 300, 440);
						scene.drawTile(Assets.tileLayer, 0, 0, 256, 380, ((Layer) scene.layers[Assets.tileLayer])
								.getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer]).getHeight(), 0);
						scene.drawTile(Assets.tileLayer, 0, 0, 256 - ((Layer) scene.layers[Assets.tileLayer]).getWidth() - 8,
								380,
								((Layer) scene.layers[Assets.tileLayer]).getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer])
										.getHeight(),
								0);
						scene.drawTile(Assets.tileLayer, 0, 0, 256 + ((Layer) scene.layers[Assets.tileLayer]).getWidth() + 8,
								380,
								((Layer) scene.layers[Assets.tileLayer]).getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer])
										.getHeight(),
								0);
						paint2(scene, graphics);
						Assets.track.paint(graphics, scene);
						Assets.track.update();
						break;
					case 3:
						// Returns from render at once, so this stage skips paintLayers, flush, the
						// HUD, the player icon and the frame.
						Assets.dialog.paint(graphics, scene);
						return;
					case 4:
						// Same as stages 0 to 2 but without Assets.track.update, so the track does
						// not advance in this stage.
						scene.drawLayer(Assets.backgroundLayer, 0, 0, 300, 440);
						scene.drawTile(Assets.tileLayer, 0, 0, 256, 380, ((Layer) scene.layers[Assets.tileLayer])
								.getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer]).getHeight(), 0);
						scene.drawTile(Assets.tileLayer, 0, 0, 256 - ((Layer) scene.layers[Assets.tileLayer]).getWidth() - 8,
								380,
								((Layer) scene.layers[Assets.tileLayer]).getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer])
										.getHeight(),
								0);
						scene.drawTile(Assets.tileLayer, 0, 0, 256 + ((Layer) scene.layers[Assets.tileLayer]).getWidth() + 8,
								380,
								((Layer) scene.layers[Assets.tileLayer]).getWidth() >> 1,
								((Layer) scene.layers[Assets.tileLayer])
										.getHeight(),
								0);
						paint2(scene, graphics);
						Assets.track.paint(graphics, scene);
						break;
				}
				break;
			case 5: {
				switch (stage) {
					case 0:
						Assets.track.update();
						Assets.track.attach(scene);
						Assets.track.paint(graphics, scene);
						break;
				}
				break;
			}
			case 6: {
				Assets.scroller.scrollTo(View.x, View.y);
				break;
			}
			case 11: {
				Assets.track.update();
				if (engineRpm != 2) {
					// engineRpm 2 leaves out the background and track, but both halves below are
					// still drawn.
					scene.drawLayer(Assets.backgroundLayer, 0, 0, crashFrames - 32, menuY + 16);
					paint2(scene, graphics);
					Assets.track.paint(graphics, scene);
				}
				scene.drawTile(Assets.leftHalfLayer, 0, 4, crashFrames, menuY + 48,
						((Layer) scene.layers[Assets.leftHalfLayer]).getWidth()
								>> 1,
						((Layer) scene.layers[Assets.leftHalfLayer]).getHeight(), menuDrop);
				// Placed half the left layer's width past crashFrames, and drawn with menuDrop +
				// 26 where the left half uses menuDrop.
				scene.drawTile(Assets.rightHalfLayer, 0, 4,
						crashFrames + (((Layer) scene.layers[Assets.leftHalfLayer])
								.getWidth() >> 1),
						menuY + 48, 0, ((Layer) scene.layers[Assets.rightHalfLayer]).getHeight(),
						menuDrop + 26);
				break;
			}
			case 14: {
				paint2(scene, graphics);
				scene.drawTile(Assets.leftHalfLayer, 0, 4, bubbleX, bubbleY,
						((Layer) scene.layers[Assets.leftHalfLayer]).getWidth() >> 1,
						((Layer) scene.layers[Assets.leftHalfLayer]).getHeight(), 64);
				scene.drawTile(Assets.rightHalfLayer, 0, 4,
						bubbleX + (((Layer) scene.layers[Assets.leftHalfLayer])
								.getWidth() >> 1),
						bubbleY, 0, ((Layer) scene.layers[Assets.rightHalfLayer]).getHeight(), 90);
				Assets.track.place(scene, View.anchorX, View.anchorY, 0);
				break;
			}
		}
		if (chapter == 0 || chapter == 2) {
			Assets.paintLayers(graphics, scene);
		}
		// Must stay in step with the same condition before paintOverlay. Together they keep the
		// track out of chapter 0 rows below 4 and out of row 4 stage 0.
		if (chapter == 0 && (currentRow < 4 || (currentRow == 4 && stage == 0))) {
			;
		} else {
			Assets.track.prepare();
			Assets.track.commit(scene);
		}
		scene.flush();
		// When the overlay has pending items for this chapter, bestDistance is 0 and unlockCount
		// exceeds 40, the frame stops here. Entities, HUD, player icon and frame are not drawn,
		// and the slots only while unlockPending.
		if (!AppFlags.unlockDirty && Assets.overlay.pendingCount(chapter) > 0 && bestDistance == 0
				&& AppFlags.unlockCount > 40) {
			if (AppFlags.unlockPending) {
				paintSlots(graphics);
				Assets.paintSoftKeys(graphics, -1, 3);
			}
			return;
		}
		drawEntities(null, graphics, true);
		if (chapter == 0 && (currentRow < 4 || (currentRow == 4 && stage == 0))) {
			;
		} else {
			Assets.track.paintOverlay(graphics);
		}
		switch (currentRow) {
			case 8: {
				switch (bestDistance) {
					case 1:
						paintSlots(graphics);
						// A chosen type (currentType not -1) switches the soft keys from (-1, 3)
						// to (5, 4).
						if (currentType == -1) {
							Assets.paintSoftKeys(graphics, -1, 3);
						} else {
							Assets.paintSoftKeys(graphics, 5, 4);
						}
						break;
					case 4:
					case 5:
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
			case 1: {
				switch (stage) {
					case 0:
						Assets.panel.paint(graphics);
						Assets.cornerSprite.setTransform(3);
						Assets.cornerSprite.setRefPixelPosition(8, 212);
						Assets.cornerSprite.paint(graphics);
						break;
					case 1:
						drawScene(graphics, false, true, false);
						break;
					case 2:
						drawScene(graphics, false, true, false);
						Assets.hud.paint(graphics, false, false);
						break;
					case 3:
						// For the first half of duration the 176x220 screen is blanked and only
						// the panel shows. For example, duration 1000 switches to the scene 500 ms
						// after lastTime.
						if (System.currentTimeMillis() - lastTime > (duration >> 1)) {
							drawScene(graphics, true, true, true);
							Assets.hud.paint(graphics, false, false);
						} else {
							graphics.setColor(0);
							graphics.fillRect(0, 0, 176, 220);
							Assets.panel.paint(graphics);
						}
						break;
					case 4:
						drawScene(graphics, true, true, true);
						if (!hasPendingA()) {
							Assets.hud.paint(graphics, false, false);
						} else if (System.currentTimeMillis() - lastTime > (duration >> 1)) {
							Panel it = Assets.panel;
							it.setupPanel(-1, 164, 0, 0, 172, 110, 88, 165);
							Assets.panel.paint(graphics);
						}
						break;
					case 5:
						drawScene(graphics, true, true, false);
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
					case 6:
						drawScene(graphics, true, true, false);
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
					case 7:
						drawScene(graphics, true, true, false);
						Assets.hud.paint(graphics, false, false);
						break;
				}
				break;
			}
			case 2: {
				switch (stage) {
					case 0:
						Assets.hud.paint(graphics, false, false);
						break;
					case 1:
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
					case 4:
						if (frameCount < 4) {
							paintSlots(graphics);
							Assets.paintSoftKeys(graphics, -1, 3);
						} else {
							Assets.hud.paint(graphics, false, false);
						}
						break;
				}
				break;
			}
			case 4: {
				switch (stage) {
					case 0:
						Assets.hud.paint(graphics, false, false);
						break;
					case 1:
						switch (bestDistance) {
							case 0:
								Assets.track.paintSelection(graphics);
								break;
							case 1:
								paintSlots(graphics);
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
								paintSlots(graphics);
								Assets.paintSoftKeys(graphics, -1, 3);
								break;
						}
						break;
				}
				break;
			}
			case 5: {
				switch (bestDistance) {
					case 1:
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, 5, 4);
						break;
					case 5:
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
			case 6: {
				drawScene(graphics, false, false, false);
				break;
			}
			case 11: {
				Assets.dialog.paintAt(graphics, crashFrames,
						menuY + 48 - menuDrop);
				break;
			}
			case 12:
			case 13: {
				switch (bestDistance) {
					case 1:
						paintSlots(graphics);
						if (currentType == -1) {
							Assets.paintSoftKeys(graphics, -1, 3);
						} else {
							Assets.paintSoftKeys(graphics, 5, 4);
						}
						break;
					case 3:
					case 4:
					case 5:
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
			case 14: {
				Assets.dialog.paintAt(graphics, bubbleX, bubbleY - 64);
				Assets.hud.paintShifted(graphics, 0, -55);
				if (panelState == 1) {
					Assets.panel.update();
					paintSlots(graphics);
				}
				Assets.paintSoftKeys(graphics, -1, 3);
				break;
			}
			case 10: {
				switch (bestDistance) {
					case 0:
						Assets.track.paintChoice(graphics);
						break;
					case 1:
						paintSlots(graphics);
						if (currentType == -1) {
							Assets.paintSoftKeys(graphics, -1, 3);
						} else {
							Assets.paintSoftKeys(graphics, 5, 4);
						}
						break;
					case 5:
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
			case 9: {
				switch (bestDistance) {
					case 1:
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, 5, 4);
						break;
					case 5:
						paintSlots(graphics);
						Assets.paintSoftKeys(graphics, -1, 3);
						break;
				}
				break;
			}
		}
		// Chapter 0 never shows the finish banner. flashTimer2 drops by one per frame. Above 40
		// the overlay is painted, and from 21 to 40 a flash is triggered. The frame that takes it
		// below 0 still draws before the flag clears.
		if (finishReached && chapter != 0) {
			flashTimer2--;
			if (flashTimer2 < 0) {
				finishReached = false;
			}
			Assets.drawGraphic(graphics, 241, 88, 90, 17, 0);
			if (chapter == 1) {
				Assets.drawGraphic(graphics, 33, 88, 110, 17, 0);
			} else if (chapter == 2) {
				Assets.drawGraphic(graphics, 35, 88, 110, 17, 0);
			}
			if (flashTimer2 > 40) {
				Assets.overlay.paintAt(graphics, 88, 110);
			} else if (flashTimer2 > 20) {
				AppFlags.flash(88, 110, 88, 0, 32);
			}
			AppFlags.tick();
			AppFlags.paintEffects(graphics);
		}
		drawPlayer(graphics);
		if (Assets.overlay.messageId != 0) {
			Assets.overlay.updateMessage();
			Assets.overlay.paintMessage(graphics);
		}
		Assets.paintFrame(graphics);
	}

	/**
	 * Draws the icon in the bottom-left corner, 2 px in from the left and bottom edges of the
	 * 220-high screen.
	 */
	public final void drawPlayer(Graphics graphics) {
		if (hasPlayer) {
			if (Assets.iconHidden) {
				return;
			}
			// blink while entries are pending
			if (!hasPendingA() && !hasPendingB()) {
				playerSprite.setFrame(0);
			} else {
				// dashX runs 1 to 21 and then resets, so frame 1 shows for 9 calls and frame 0 for
				// 12, a 21-call period. dashX keeps its value while nothing is pending, so the
				// next blink resumes mid-cycle.
				dashX++;
				if (dashX < 10) {
					playerSprite.setFrame(1);
				} else {
					playerSprite.setFrame(0);
				}
				if (dashX > 20) {
					dashX = 0;
				}
			}
			playerSprite.setPosition(2, 220 - ((Layer) playerSprite).getHeight()
					- 2);
			playerSprite.paint(graphics);
		}
	}

	private void drawScene(Graphics graphics, boolean showFirst, boolean showArcs,
						   boolean showLast) {
		// World positions become screen positions by subtracting View minus (88, 110), the centre
		// of the 176x220 screen. For example, distance 300 with View.x 250 lands at x 138.
		Assets.baseSprite.setRefPixelPosition(distance - (View.x - 88),
				boostTimer - (View.y - 110));
		Assets.baseSprite.paint(graphics);
		if (showFirst) {
			Assets.topSprite.setRefPixelPosition(distance + 21
					- (View.x - 88), boostTimer - 71 - (View.y - 110));
			Assets.topSprite.paint(graphics);
		}
		if (showLast) {
			Assets.sideSprite.setRefPixelPosition(distance + 76
					- (View.x - 88), boostTimer - 10 - (View.y - 110));
			Assets.sideSprite.paint(graphics);
		}
		if (showArcs) {
			int offset = 0;
			if (!showFirst) {
				// Without the top sprite the particles shift 24 px right.
				offset += 24;
			}
			// grey particles of random size and shade
			for (dashCount = 0; dashCount < 6; dashCount++) {
				// dashCount, dashTimer and dashY are instance fields reused as loop counter, shade
				// and diameter, so after this call they hold the last particle's values. One shade
				// value goes into red, green and blue alike.
				dashTimer = 0xB4 + Assets.random(0x46);
				graphics
						.setColor((dashTimer << 16) + (dashTimer << 8) + dashTimer);
				dashY = 3 + Assets.random(6);
				graphics.fillArc(distance + offset + 40
								- (View.x - 88) + Assets.random(12),
						boostTimer - 10 - (View.y - 110) - 32
								- Assets.random(12), dashY, dashY, 0, 360);
			}
		}
	}

	/**
	 * An entry is pending while its done flag (column 2) is 0.
	 */
	public final boolean hasPendingA() {
		for (int i = 0; i < countA; i++) {
			if (entriesA[i][2] == 0)
				return true;
		}
		return false;
	}

	public final boolean hasPendingB() {
		for (int i = 0; i < countB; i++) {
			if (entriesB[i][2] == 0)
				return true;
		}
		return false;
	}

	public final void addEntryA(int first, int second) {
		// Untagged entries get tag -1 and start pending.
		addEntryAFull(first, second, -1, false);
	}

	public final void addTaggedEntryA(int first, int second, int tag) {
		addEntryAFull(first, second, tag, false);
	}

	/**
	 * A pair already present is ignored, even with a different tag or done flag, so the first
	 * insert wins. Once 40 entries are held, new ones are dropped without notice, and nothing here
	 * removes entries.
	 */
	public final void addEntryAFull(int first, int second, int tag, boolean done) {
		for (int i = 0; i < countA; i++) {
			if ((entriesA[i][0] == first) && (entriesA[i][1] == second)) {
				return;
			}
		}
		if (countA < entriesA.length) {
			entriesA[countA][0] = first;
			entriesA[countA][1] = second;
			if (done) {
				entriesA[countA][2] = 1;
			} else {
				entriesA[countA][2] = 0;
			}
			entriesA[countA][3] = tag;
			countA++;
		}
	}

	/**
	 * Entries added here start done, so none added through this method counts as pending in
	 * hasPendingB. Duplicates and overflow are handled as in addEntryAFull.
	 */
	public final void addEntryB(int first, int second) {
		for (int i = 0; i < countB; i++) {
			if ((entriesB[i][0] == first) && (entriesB[i][1] == second)) {
				return;
			}
		}
		try {
			if (countB < entriesB.length) {
				entriesB[countB][0] = first;
				entriesB[countB][1] = second;
				entriesB[countB][2] = 1;
				countB++;
			}
		} catch (Exception ex) {
		}
	}
}
