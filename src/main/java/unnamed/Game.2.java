package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

public final class Game {
  public static boolean active = false;

  public int carX;
  public int offsetY;

  public int carAngle;
  public int depth;

  // --- Game counters ---
  public static int tickCount = 0;
  public static int exitRequest = 0;

  public static int chapter = 0;
  /**
   * These are indexed by chapter, 0 to 2. Chapter 0 unlocks stage 1, and chapter 1 unlocks stage
   * 2.
   */
  public static boolean[] cutsceneDone = new boolean[3];
  public static boolean[] stageUnlocked = {true, false, false};
  public static boolean[] achievedFlags = new boolean[6];
  public static boolean[] collectedB = new boolean[6];
  public static boolean[] collectedC = new boolean[5];
  private int cameraX;
  private int cameraY;
  private int cameraZoom;
  public static Image backgroundImage;
  private int gridIndex;
  private int freeSlot;
  public static int currentType = 0;
  // Per slot: x, y, radius, channel, three data values, sequence id and frame, return x and y, dwell ticks, cooldown ticks.
  public int tileGrid[][] = new int[10][13];
  public int mapWidth;
  public int mapHeight;
  public static int unlockCounts[] = new int[7];
  public static int currentRow = -1;
  public static int stage = 0;
  public static int checkpointIndex;
  private long lastTime;
  /**
   * This gates slot triggers: checkTriggers fires only while it is 0. A trigger sets it to 1, and
   * processTurn sets it to 4 or 5.
   */
  public static int bestDistance = 0;

  public int frame;

  private int rivalX;
  private int rivalY;
  private int backupIndex;
  private int backupFrame;
  private short[][] mapData;

  public static boolean debugEnabled = false;
  public final void processTurn(boolean win, boolean warn, boolean success) {
    if (debugEnabled) return;
    // mapWidth and mapHeight hold the return point of the slot that fired last.
    resetPlayer(mapWidth, mapHeight);
    tickCount++;
    if (success) exitRequest++;
    AppFlags.selectedRow = -1;

    // Record the result for the active level.
    int levelIndex = -1;
    if (Assets.currentLevel == Assets.levelOne) levelIndex = 0;
    else if (Assets.currentLevel == Assets.levelTwo) levelIndex = 1;
    else if (Assets.currentLevel == Assets.levelThree) levelIndex = 2;
    else if (Assets.currentLevel == Assets.levelFour) levelIndex = 3;
    else if (Assets.currentLevel == Assets.levelFive) levelIndex = 4;
    else if (Assets.currentLevel == Assets.levelSix) levelIndex = 5;
    if (levelIndex > -1) {
      // Result codes are 2 for success, 1 for warn, 0 for win and 3 for none. Success takes
      // precedence over warn, and warn over win. A level outside the six skips this.
      if (success) Assets.dialog.select(chapter, levelIndex, 2);
      else if (warn) Assets.dialog.select(chapter, levelIndex, 1);
      else if (win) Assets.dialog.select(chapter, levelIndex, 0);
      else Assets.dialog.select(chapter, levelIndex, 3);
    }

    switch (chapter) {
      case 0:
        // Tick-gated intro lines.
        if (tickCount == 1) {
        } else if (tickCount == 2) {
          // Only the 2nd and 4th turns show an intro line. tickCount counts every processTurn call
          // that passes the debug check.
          addEntryAFull(130, 139, -1, true);
          showSequence(139, 5);
          bestDistance = 5;
        } else if (tickCount == 4) {
          addEntryAFull(130, 140, -1, true);
          showSequence(140, 5);
          bestDistance = 5;
        }
        break;
    }

    // --- Bonus medal per level (skipped when the bonus is already active) ---
    if (success && !AppFlags.isMaxLevel) {
      // Count the flags before and after marking the current level.
      cameraX = 0;
      // This overwrites cameraX, cameraY and cameraZoom: they serve as the count before, the count
      // after and the loop index. Any camera values they held are lost.
      switch (chapter) {
        case 0:
          for (cameraZoom = 0; cameraZoom < achievedFlags.length; cameraZoom++) if (achievedFlags[cameraZoom]) cameraX++;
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
          for (cameraY = 0, cameraZoom = 0; cameraZoom < achievedFlags.length; cameraZoom++) if (achievedFlags[cameraZoom]) cameraY++;
          // A repeat success on a level already marked leaves the count unchanged. No sound plays,
          // and the set cannot complete twice.
          if (cameraX < cameraY) {
            // A new flag was set; all of them set unlocks the bonus.
            switch (cameraY) {
              case 1: Assets.dialog.play(215); break;
              case 2: Assets.dialog.play(215); break;
              case 3: Assets.dialog.play(215); break;
              case 4: Assets.dialog.play(215); break;
              case 5: Assets.dialog.play(215); break;
              // Clearing isLoading here means that, in this same turn, the isNewBestMove path
              // below takes its else branch and does not finish the chapter.
              case 6: addEntryAFull(130, 141, -1, true); showSequence(141, 5); bestDistance = 5; Assets.dialog.play(215); AppFlags.isMaxLevel = true; AppFlags.isLoading = false; break;
            }
          }
          break;
        case 1:
          for (cameraZoom = 0; cameraZoom < collectedB.length; cameraZoom++) if (collectedB[cameraZoom]) cameraX++;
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
          for (cameraY = 0, cameraZoom = 0; cameraZoom < collectedB.length; cameraZoom++) if (collectedB[cameraZoom]) cameraY++;
          if (cameraX < cameraY) {
            switch (cameraY) {
              case 1: Assets.dialog.play(216); break;
              case 2: Assets.dialog.play(216); break;
              case 3: Assets.dialog.play(216); break;
              case 4: Assets.dialog.play(216); break;
              case 5: Assets.dialog.play(216); break;
              case 6: addEntryAFull(131, 142, -1, true); showSequence(142, 7); bestDistance = 5; Assets.dialog.play(216); AppFlags.isMaxLevel = true; AppFlags.isLoading = false; break;
            }
          }
          break;
        case 2:
          // Chapter 2 has only five flags, so level six marks nothing here, and five marked flags
          // complete the set.
          for (cameraZoom = 0; cameraZoom < collectedC.length; cameraZoom++) if (collectedC[cameraZoom]) cameraX++;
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
          for (cameraY = 0, cameraZoom = 0; cameraZoom < collectedC.length; cameraZoom++) if (collectedC[cameraZoom]) cameraY++;
          if (cameraX < cameraY) {
            switch (cameraY) {
              case 1: Assets.dialog.play(217); break;
              case 2: Assets.dialog.play(217); break;
              case 3: Assets.dialog.play(217); break;
              case 4: Assets.dialog.play(217); break;
              case 5: addEntryAFull(132, 244, -1, true); showSequence(244, 6); bestDistance = 5; Assets.dialog.play(217); AppFlags.isMaxLevel = true; AppFlags.isLoading = false; break;
            }
          }
          break;
      }
    }

    // Both paths return, so the failure message below never plays while isMaxLevel is set.
    if (AppFlags.isMaxLevel) {
      if (AppFlags.isNewBestMove) {
        switch (chapter) {
          case 0:
            if (AppFlags.isLoading) {
              AppFlags.isMaxLevel = false;
              cutsceneDone[0] = true;
              stageUnlocked[1] = true;
              enterState(Assets.scene, 4);
              showSequenceFrames(62, 5);
            } else {
              showSequenceFrames(63, 5);
            }
            bestDistance = 4;
            break;
          case 1:
            if (AppFlags.isLoading) {
              AppFlags.isMaxLevel = false;
              cutsceneDone[1] = true;
              stageUnlocked[2] = true;
              enterState(Assets.scene, 8);
              showSequenceFrames(62, 7);
            } else {
              showSequenceFrames(63, 7);
            }
            bestDistance = 4;
            break;
          case 2:
            if (AppFlags.isLoading) {
              AppFlags.isMaxLevel = false;
              cutsceneDone[2] = true;
              showSequenceFrames(234, 6);
            } else {
              showSequenceFrames(63, 6);
            }
            bestDistance = 4;
            break;
        }
        return;
      }
      switch (chapter) {
        case 0: enterState(Assets.scene, 4); bestDistance = 5; break;
        case 1: enterState(Assets.scene, 8); bestDistance = 5; break;
        case 2: enterState(Assets.scene, 12); bestDistance = 5; break;
      }
      return;
    }

    // Without success, show the chapter's message once.
    if (!success && bestDistance != 5) {
      // Setting bestDistance to 5 afterwards stops this from repeating. An earlier path in the
      // same turn that set 5, such as the intro lines, also suppresses it.
      switch (chapter) {
        case 0:
          Assets.effects.play(235);
          break;
        case 1:
          Assets.effects.play(236);
          break;
        case 2:
          Assets.effects.play(237);
          break;
      }
      bestDistance = 5;
    }
  }

  private void clearSlots() {
    for (gridIndex = 0; gridIndex < tileGrid.length; gridIndex++) {
      // An x of -1 marks the slot free for addSlot. A channel of -1 also hides it from
      // findNearestSlot.
      tileGrid[gridIndex][0] = -1;
      tileGrid[gridIndex][3] = -1;
    }
    clearMarkers();
  }

  /**
   * Returns the occupied slot with the smallest Manhattan distance, or -1 if there is none.
   * Example: slot (10, 20) and point (13, 16) give 3 + 4 = 7. Ties keep the lower index, and a
   * distance of 65535 or more never matches.
   */
  public final int findNearestSlot(int x, int y) {
    int best = 65535;
    int nearest = -1;
    int d;
    for (gridIndex = 0; gridIndex < tileGrid.length; gridIndex++) {
      if (tileGrid[gridIndex][0] == -1 || tileGrid[gridIndex][3] == -1) continue;
      d = Math.abs(tileGrid[gridIndex][0] - x) + Math.abs(tileGrid[gridIndex][1] - y);
      if (d < best) {
        best = d;
        nearest = gridIndex;
      }
    }
    return nearest;
  }

  /**
   * Uses the first slot whose x is -1. When all ten are taken, it returns without adding a marker.
   * The last two arguments are replaced by a return point 2 below the circle: centerY 100 and r 64
   * give 166.
   */
  private void addSlot(int centerX, int centerY, int r, int channel, int px, int py, int cmd, int seqId, int seqFrame, int checkCenterX, int checkCenterY) {
    // A radius of 80 is stored and marked as 64.
    if (r == 80) r = 64;
    checkCenterX = centerX;
    checkCenterY = centerY + r + 2;
    freeSlot = -1;
    for (gridIndex = 0; gridIndex < tileGrid.length; gridIndex++) {
      if (tileGrid[gridIndex][0] == -1) {
        freeSlot = gridIndex;
        break;
      }
    }
    if (freeSlot == -1) return;
    addMarker(channel, centerX - r, centerY - r, centerX + r, centerY + r);
    tileGrid[freeSlot][0] = centerX;
    tileGrid[freeSlot][1] = centerY;
    tileGrid[freeSlot][2] = r;
    tileGrid[freeSlot][3] = channel;
    tileGrid[freeSlot][4] = px;
    tileGrid[freeSlot][5] = py;
    tileGrid[freeSlot][6] = cmd;
    tileGrid[freeSlot][7] = seqId;
    tileGrid[freeSlot][8] = seqFrame;
    tileGrid[freeSlot][9] = checkCenterX;
    tileGrid[freeSlot][10] = checkCenterY;
    // The dwell and cooldown counters start at 0.
    tileGrid[freeSlot][11] = 0;
    tileGrid[freeSlot][12] = 0;
  }

  // A slot fires once its point has stayed in range for more than 8 ticks, then rests for 25 ticks.
  private boolean checkTriggers() {
    if (Config.mode != 0 && Config.mode != 2) return false;
    if (bestDistance != 0) return false;
    for (gridIndex = 0; gridIndex < tileGrid.length; gridIndex++) {
      if (tileGrid[gridIndex][0] == -1) continue;
      if (isNear(tileGrid[gridIndex][0], tileGrid[gridIndex][1], tileGrid[gridIndex][2])) {
        // The cooldown counts down only while the point stays in range. Leaving range resets the
        // dwell count but not the cooldown.
        if (tileGrid[gridIndex][12] > 0) {
          tileGrid[gridIndex][12]--;
        } else {
          tileGrid[gridIndex][11]++;
          if (tileGrid[gridIndex][11] > 8) {
            // This early return keeps the dwell count above 8, so the slot tries again on every
            // tick, and slots after it are not checked on that tick.
            if (tileGrid[gridIndex][3] == 8 && currentRow == 4 && stage == 1 && unlockCounts[1] >= 1) return false;
            tileGrid[gridIndex][11] = 0;
            tileGrid[gridIndex][12] = 25;
            // A value of 1 blocks further triggers until bestDistance is set back to 0.
            bestDistance = 1;
            currentType = tileGrid[gridIndex][3];
            Assets.dataA = tileGrid[gridIndex][4]; Assets.dataB = tileGrid[gridIndex][5]; Assets.dataC = tileGrid[gridIndex][6];
            showSequence(tileGrid[gridIndex][7], tileGrid[gridIndex][8]);
            // The return point becomes mapWidth and mapHeight, which the next processTurn passes
            // to resetPlayer.
            mapWidth = tileGrid[gridIndex][9];
            mapHeight = tileGrid[gridIndex][10];
            return true;
          }
        }
      } else {
        tileGrid[gridIndex][11] = 0;
      }
    }
    return false;
  }

  public final void showStill(int cursorIdx) {
    frame = 0;
    placeCursor(cursorIdx);
  }

  public final void showBlink(int cursorIdx) {
    frame = 1;
    placeCursor(cursorIdx);
  }

  public final void showSequence(int cursorIdx, int sprite) {
    frame = sprite;
    placeCursor(cursorIdx);
  }

  public final void showSequenceFrames(int cursorIdx, int sprite) {
    frame = sprite;
    placeCursor(cursorIdx);
  }

  /**
   * Records the cursor and frame so saveState can copy them. restoreState replays them through
   * this method.
   */
  public final void placeCursor(int rowCursor) {
    rivalX = rowCursor;
    rivalY = frame;
    Assets.menu.setupPanel(-1, rowCursor, 4, 0, 172, 83, 88, 155);
  }

  public final void saveState() {
    backupIndex = rivalX;
    backupFrame = rivalY;
  }

  public final void restoreState() {
    frame = backupFrame;
    placeCursor(backupIndex);
  }

  public final void paintSlots(Graphics g) {
    // A frame of -1 hides the layer. The layer is always placed at (2, 34).
    if (frame != -1) {
      Assets.scene.layers[Assets.layerIndex].setFrame(frame);
      ((Layer) Assets.scene.layers[Assets.layerIndex]).setPosition(2, 34);
      Assets.scene.layers[Assets.layerIndex].paint(g);
    }

    // The panel is drawn last, on top.
    Assets.menu.paint(g);
  }

}
