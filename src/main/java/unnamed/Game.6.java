package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Game {
    public int selection;
    public int offset;
    public int counter;

    public static int tickCount = 0;

    public static boolean[] cutsceneDone = new boolean[3];

    public static boolean[] achievedFlags = new boolean[6];

    public static Image backgroundImage;

    public static Sprite playerSprite;

    public static Sprite iconSprite;

    public static int playerSpriteFrame;

    public int mapWidth;

    public static int currentRow = -1;

    public static int currentStage;

    public static int levelNumber;

    public static int lastTick;

    private int menuState;
    /**
     * Text ids of the five main menu rows, passed to MainCanvas.drawString. In state 0 the cursor
     * indexes this array, and its order must match the cases below.
     */
    private final int[] keyCodes = {119, 120, 121, 122, 229};
    private int cursor;
    private int page;
    private boolean showStars;

    public static int[][] leaderACache = new int[40][4];
    public static int leaderACacheCount;
    public static int[][] leaderBCache = new int[40][4];
    public static int leaderBCacheCount;

    private int chosenId;
    private int rowIndex;
    private int listTop;
    private int rowHeight;
    private int visibleRows;
    private int listIndex;
    private int tileX;
    private int tileY;

    public int[] shadePixels;
    public int[] iconPixels;
    public int shadeWidth;
    public int shadeHeight;
    public int shadeRow;
    public int pixelX;
    public int pixelY;
    public int pixelColor;
    public int particleCycle;
    public int particleDelay;

    // Each row: type, (currentRow << 8) + currentStage, x, y, parameter, then type-specific data; -1 in slot 0 marks a free row
    private int[][] objects = new int[25][11];
    private boolean eventActive = false;
    private boolean eventHandled = false;
    private int[][] effects = new int[5][10];

    /**
     * Returns true when the caller should leave the menu. Each handled key flag is cleared here,
     * so one press moves the selection only once.
     */
    public final boolean updateMenu() {
        switch (menuState) {
            case 0:
                if (MainCanvas.keyUp) {
                    MainCanvas.keyUp = false;
                    // The main menu wraps: up from row 0 goes to row 4, and down from row 4 goes
                    // to row 0.
                    if (--cursor < 0) {
                        cursor = keyCodes.length - 1;
                    }
                } else if (MainCanvas.keyDown) {
                    MainCanvas.keyDown = false;
                    if (++cursor >= keyCodes.length) {
                        cursor = 0;
                    }
                } else if (MainCanvas.keyFire || MainCanvas.leftSoftKeyPressed()) {
                    MainCanvas.keyFire = false;
                    switch (cursor) {
                        case 0:
                            menuState = 1;
                            // Entering a list selects the highest index, which is the topmost
                            // entry drawn. With an empty cache the cursor stays 0 and only the
                            // back key responds.
                            if (leaderACacheCount > 0)
                                cursor = leaderACacheCount - 1;
                            break;
                        case 1:
                            menuState = 2;
                            if (leaderBCacheCount > 0)
                                cursor = leaderBCacheCount - 1;
                            break;
                        case 2:
                            menuState = 3;
                            initMap();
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
                if (MainCanvas.rightSoftKeyPressed())
                    return true;
                break;
            case 1:
                if (leaderACacheCount > 0) {
                    if (MainCanvas.keyUp) {
                        MainCanvas.keyUp = false;
                        // Up raises the index because higher indices are drawn higher on screen.
                        // The ends clamp and do not wrap, unlike the main menu.
                        if (++cursor >= leaderACacheCount) {
                            cursor = leaderACacheCount - 1;
                        }
                    } else if (MainCanvas.keyDown) {
                        MainCanvas.keyDown = false;
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                    } else if (MainCanvas.keyFire || MainCanvas.leftSoftKeyPressed()) {
                        MainCanvas.keyFire = false;
                        MainCanvas.infoPanel.setupPanel(-1, leaderACache[cursor][1], 128, 0, 152, 193, 88, 110);
                        // Slot 2 set to 1 marks the entry as read, which changes its list icon and
                        // the unread marker on the main menu.
                        leaderACache[cursor][2] = 1;
                        menuState = 6;
                    }
                }
                if (MainCanvas.rightSoftKeyPressed()) {
                    menuState = 0;
                    cursor = 0;
                }
                break;
            case 2:
                if (leaderBCacheCount > 0) {
                    if (MainCanvas.keyUp) {
                        MainCanvas.keyUp = false;
                        if (++cursor >= leaderBCacheCount) {
                            cursor = leaderBCacheCount - 1;
                        }
                    } else if (MainCanvas.keyDown) {
                        MainCanvas.keyDown = false;
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                    } else if (MainCanvas.keyFire || MainCanvas.leftSoftKeyPressed()) {
                        MainCanvas.keyFire = false;
                        chosenId = leaderBCache[cursor][1];

                        MainCanvas.infoPanel.setupPanel(-1, chosenId, 128, 0, 152, 193, 88, 110);
                        leaderBCache[cursor][2] = 1;
                        menuState = 7;
                    }
                }
                if (MainCanvas.rightSoftKeyPressed()) {
                    menuState = 0;
                    // Going back restores the cursor to the main menu row this screen was opened
                    // from.
                    cursor = 1;
                }
                break;
            case 3:
                if (MainCanvas.rightSoftKeyPressed()) {
                    menuState = 0;
                    cursor = 2;
                }
                scrollMap();
                break;
            case 4:
                if (MainCanvas.leftSoftKeyPressed() || MainCanvas.confirmPressed) {
                    MainCanvas.confirmPressed = false;
                    MainCanvas.confirmReleased = false;
                    MainCanvas.confirmHeld = false;
                    menuState = 0;
                    cursor = 3;
                } else if (MainCanvas.rightSoftKeyPressed()) {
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
                if (MainCanvas.rightSoftKeyPressed()) {
                    menuState = 0;
                    cursor = 4;
                }
                break;
            case 6:
                MainCanvas.infoPanel.update();
                // Slot 3 holds a help page index, or -1 for none. When it is set, the right soft
                // key opens that help page, and leaving help from there returns to the main menu
                // rather than to this entry.
                if (leaderACache[cursor][3] != -1) {
                    if (MainCanvas.rightSoftKeyPressed()) {
                        menuState = 5;
                        page = leaderACache[cursor][3];
                    }
                } else if (MainCanvas.rightSoftKeyPressed()) {
                    menuState = 1;
                }
                // The left soft key closes the whole menu. State 0 and the cursor are reset first
                // so the menu reopens at its top.
                if (MainCanvas.leftSoftKeyPressed()) {
                    menuState = 0;
                    cursor = 0;
                    return true;
                }
                break;
            case 7:
                MainCanvas.infoPanel.update();
                if (MainCanvas.rightSoftKeyPressed()) {
                    menuState = 2;
                    // Breaking here means a frame that handles the right soft key never also tests
                    // the left one.
                    break;
                }
                if (MainCanvas.leftSoftKeyPressed()) {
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

    public final void paintMenu(Graphics g) {
        MainCanvas.background.draw(g, false);
        listTop = 32;
        rowHeight = 16;
        // (220 - 64) / 16 = 9 visible list rows, using integer division.
        visibleRows = (220 - (listTop << 1)) / rowHeight;
        switch (menuState) {
            case 0:
                for (rowIndex = 0; rowIndex < keyCodes.length; rowIndex++) {
                    if (cursor == rowIndex) {
                        g.setColor(26163);
                        g.fillRect(0, 64 + rowIndex * 20 + 2, 176, 14);
                    }
                    MainCanvas.drawString(g, keyCodes[rowIndex], 40, 64 + rowIndex * 20, 20, 0);

                    if (rowIndex == 0 && hasUnreadLeaderA()) {
                        iconSprite.setFrame(1);
                        iconSprite.setPosition(12, 64 + rowIndex * 20);
                        iconSprite.paint(g);
                    } else if (rowIndex == 1 && hasUnreadLeaderB()) {
                        iconSprite.setFrame(1);
                        iconSprite.setPosition(12, 64 + rowIndex * 20);
                        iconSprite.paint(g);
                    }
                }
                MainCanvas.drawSoftKeys(g, 11, 226);
                break;
            case 1:
                MainCanvas.drawString(g, 119, 88, 8, 17, 0);
                if (leaderACacheCount > 0) {
                    // the list is drawn from the highest index downwards, centred on the cursor
                    listIndex = cursor + (visibleRows >> 1);
                    for (rowIndex = 0; rowIndex < visibleRows; rowIndex++) {
                        if (listIndex >= 0 && listIndex < leaderACacheCount) {
                            if (listIndex == cursor) {
                                g.setColor(26163);
                                g.fillRect(0, listTop + rowIndex * rowHeight + 2, 176, 15);
                            }
                            MainCanvas.drawString(g, leaderACache[listIndex][0], 40, listTop + rowIndex * rowHeight, 20, 0);
                            if (leaderACache[listIndex][2] == 0)
                                iconSprite.setFrame(0);
                            else
                                iconSprite.setFrame(2);
                            iconSprite.setPosition(12, listTop + rowIndex * rowHeight);
                            iconSprite.paint(g);
                        }
                        listIndex--;
                    }
                }
                MainCanvas.drawSoftKeys(g, 7, 226);
                break;
            case 2:
                MainCanvas.drawString(g, 120, 88, 8, 17, 0);
                if (leaderBCacheCount > 0) {
                    listIndex = cursor + (visibleRows >> 1);
                    for (rowIndex = 0; rowIndex < visibleRows; rowIndex++) {
                        if (listIndex >= 0 && listIndex < leaderBCacheCount) {
                            if (listIndex == cursor) {
                                g.setColor(26163);
                                g.fillRect(0, listTop + rowIndex * rowHeight + 2, 176, 15);
                            }
                            MainCanvas.drawString(g, leaderBCache[listIndex][0], 40, listTop + rowIndex * rowHeight, 20, 0);
                            if (leaderBCache[listIndex][2] == 0)  {
                                if (leaderBCache[listIndex][2] == 0)
                                    iconSprite.setFrame(0);
                                else
                                    iconSprite.setFrame(2);
                                iconSprite.setPosition(12, listTop + rowIndex * rowHeight);
                                iconSprite.paint(g);
                            }
                        }
                        listIndex--;
                    }
                }
                MainCanvas.drawSoftKeys(g, 7, 226);
                break;
            case 4:
                MainCanvas.drawString(g, 122, 88, 8, 17, 0);
                MainCanvas.drawSoftKeys(g, 9, 3);
                break;
            case 5:
                MainCanvas.drawBackdrop(g, 12);
                MainCanvas.drawString(g, Help.titles[page], 88, 20, 33, 0);
                Help.pageChanged = false;
                MainCanvas.guide.drawPage(g, page);
                MainCanvas.drawSoftKeys(g, 7, -1);
                break;
            case 6:
                MainCanvas.infoPanel.paint(g);
                if (leaderACache[cursor][3] != -1)
                    MainCanvas.drawSoftKeys(g, 243, 227);
                else
                    MainCanvas.drawSoftKeys(g, 228, 227);
                break;
            case 7:
                MainCanvas.infoPanel.paint(g);
                MainCanvas.drawSoftKeys(g, 228, 227);
                break;
            default:
                break;
        }
        // The translucent wallpaper lies between the two switches. Content from the first switch
        // is shaded, content from the second is drawn on top, and the frame covers everything
        // last.
        drawWallpaper(g);
        switch (menuState) {
            case 3:
                MainCanvas.drawString(g, 121, 88, 8, 17, 0);
                drawMap(g, 32);
                // drawMap may narrow the clip, so the full screen clip is restored before the soft
                // keys are drawn.
                g.setClip(0, 0, 176, 220);
                MainCanvas.drawSoftKeys(g, 7, -1);
                break;
            case 4:
                if (showStars) {
                    MainCanvas.drawString(g, 13, 88, 32, 17, 0);
                    for (int i = 0; i < 5; i++) {
                        if (i < MainCanvas.progress.rank)
                            MainCanvas.starSprite.setFrame(4);
                        else
                            MainCanvas.starSprite.setFrame(3);
                        // Five stars 22 pixels apart, centred on x = 88: i = 0 gives 36, i = 2
                        // gives 80 and i = 4 gives 124. The first rank stars use frame 4.
                        MainCanvas.starSprite.setPosition((i - 2) * 22 + (176 >> 1) - 8, 102);
                        MainCanvas.starSprite.paint(g);
                    }
                } else {
                    MainCanvas.guide.draw(g, false);
                    MainCanvas.drawSoftKeys(g, 9, 3);
                }
                break;
            case 5:
                // Values 5 and 6 are Sprite.TRANS_ROT90 and TRANS_ROT270, so one arrow image
                // points both ways. Reference pixel positioning keeps each arrow in place after
                // the turn.
                MainCanvas.arrowSprite.setTransform(0x05);
                MainCanvas.arrowSprite.setRefPixelPosition(162, 14);
                MainCanvas.arrowSprite.paint(g);
                MainCanvas.arrowSprite.setTransform(0x06);
                MainCanvas.arrowSprite.setRefPixelPosition(14, 14);
                MainCanvas.arrowSprite.paint(g);
                break;
            default:
                break;
        }
        drawFrame(g);
    }

    /**
     * Tiles the background image along four 4-pixel border strips, each limited by its own clip,
     * then draws three nested outlines over the edge.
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

    public final void drawWallpaper(Graphics g) {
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
        for (shadeRow = 0; shadeRow < 9; shadeRow++)
            g.drawRGB(shadePixels, 0, shadeWidth, 0, 0 + shadeRow * shadeHeight, shadeWidth, shadeHeight, true);
    }

    public final void drawIcon(Graphics g, int i, int j, int w, int h) {
        if (iconPixels == null) {
            iconPixels = new int[32 * 32];
            for (pixelY = 0; pixelY < 32; pixelY++) {
                for (pixelX = 0; pixelX < 32; pixelX++) {
                    pixelColor = -1071504811;
                    iconPixels[pixelX + pixelY * 32] = pixelColor;
                }
            }
        }
        // Rows are read with scan length w from a 1024-entry buffer, so w * h must not exceed
        // 1024. Every pixel has one colour, so the block comes out uniform for any w.
        g.drawRGB(iconPixels, 0, w, i, j, w, h, true);
    }

    public final void spawnDust(int x, int y, int width, int height, int layer) {
        // Particles are emitted only on every fifth call.
        if (++particleDelay > 4) {
            particleDelay = 0;
            // particleCycle runs 4, 3, 2, 1, 0, so smoke joins the dust on 2 of every 5 bursts.
            if (--particleCycle < 0)
                particleCycle = 4;
            // Shift binds more loosely than minus, so the whole (2 - random(4)) is scaled by 2^14.
            MainCanvas.world.particles.spawn(MainCanvas.particleDust, x - (width >> 1) + MainCanvas.random(width), y - 5, 2 - MainCanvas.random(4) << 14, -MainCanvas.random(15) << 14, 10, layer);
            if (particleCycle > 2)
                MainCanvas.world.particles.spawn(MainCanvas.particleSmoke, x - (width >> 1) + MainCanvas.random(width),
                        y - MainCanvas.random(height) - 5, 0, 0, 10, layer);
        }
    }

    private boolean isOnScreen(int x, int y) {
        // True when the point lies within one screen width (176) and one screen height (220) of
        // the viewport origin in each direction.
        if (x >= Viewport.x - 176 && x <= Viewport.x + 176 && y >= Viewport.y - 220 && y <= Viewport.y + 220) {
            return true;
        }
        return false;
    }

    private void loadObjects() {
        // The table is emptied before loading, so rows with no case here, and row 4 at any stage
        // other than 1, leave it empty.
        clearObjects();
        switch (currentRow) {
            case 4:
                if (currentStage == 1) {
                    addObject(4, 848, 135, 68, 20, 32);
                    addObject(4, 816, 135, 68, 20, 32);
                    addObject(4, 464, 135, 68, 20, 32);
                    addObject(4, 113, 103, 68, 20, 32);
                    addObject(0, 626, 976, 0);
                    addObject(0, 340, 962, 0, 1, 0, 0);
                    addObject(19, 1, 1, 0, 100, 80);
                    return;
                }
                break;
            case 8:
                addObject(8, 330, 519, 0);
                addObject(11, 408, 295, 0);
                addObject(8, 458, 279, 0);
                addObject(9, 400, 475, 0, 1020, 400);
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

    private void clearObjects() {
        for (int i = 0; i < 25; i++) {
            objects[i][0] = -1;
            objects[i][1] = 0;
            objects[i][2] = 0;
            objects[i][3] = 0;
            objects[i][4] = 0;
            objects[i][5] = 0;
            objects[i][6] = 0;
            objects[i][7] = 0;
            objects[i][8] = 0;
            objects[i][9] = 0;
            objects[i][10] = -1;
        }
        // Effects, event flags and level state are reset along with the objects, so a reload
        // starts from nothing.
        for (int i = 0; i < 5; i++) {
            effects[i][0] = -1;
        }
        eventActive = false;
        eventHandled = false;
        resetLevelState();
    }

    private void clearObject(int i) {
        objects[i][0] = -1;
        objects[i][1] = 0;
        objects[i][2] = 0;
        objects[i][3] = 0;
        objects[i][4] = 0;
        objects[i][5] = 0;
        objects[i][6] = 0;
        objects[i][7] = 0;
        objects[i][8] = 0;
        objects[i][9] = 0;
        objects[i][10] = -1;
    }

    private int addObject(int type, int x, int y, int checkpointId) {
        return addObject(type, x, y, checkpointId, -1, 0, 0);
    }

    /**
     * The argument order here is bits then extra, with steering fixed at -1. The 7-argument form
     * puts steering before them, so a 6-argument call never sets steering.
     */
    private int addObject(int type, int x, int y, int checkpointId, int bits, int extra) {
        return addObject(type, x, y, checkpointId, -1, bits, extra);
    }

    private int addObject(int type, int x, int y, int checkpointId, int steering) {
        return addObject(type, x, y, checkpointId, steering, 0, 0);
    }

    private int addObject(int type, int x, int y, int checkpointId, int steering, int bits, int extra) {
        int emptyId = 0;
        // Before clearObjects has run, slot 0 of every row is still 0, so no row counts as free
        // and every add returns -1; with all 25 rows taken the object is dropped the same way.
        for (emptyId = 0; emptyId < 25; emptyId++) {
            if (objects[emptyId][0] == -1)
                break;
        }
        if (emptyId >= 25) return -1;

        objects[emptyId][0] = type;
        // The row and stage are packed as (row << 8) + stage, which stays unambiguous only while
        // the stage is below 256.
        objects[emptyId][1] = (currentRow << 8) + currentStage;
        objects[emptyId][2] = x;
        objects[emptyId][3] = y;
        objects[emptyId][4] = checkpointId;

        switch (objects[emptyId][0]) {
            case 0:
                objects[emptyId][5] = 0;
                objects[emptyId][6] = 0;
                objects[emptyId][7] = 0;
                objects[emptyId][8] = 0;
                // tile coordinates packed as (tileX << 8) + tileY
                objects[emptyId][9] = (x >> 5 << 8) + (y >> 5);
                objects[emptyId][10] = steering;
                break;
            case 1:
            case 2:
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                objects[emptyId][8] = 0;
                objects[emptyId][9] = 0;
                objects[emptyId][10] = steering;
                break;
            case 4:
                objects[emptyId][8] = 0;
                // For addObject(4, 848, 135, 68, 20, 32) this is (20 << 16) + (32 << 8) = 1318912.
                // Slots that are not written keep the values clearObject left in them.
                objects[emptyId][9] = (bits << 16) + (extra << 8);
                break;
            case 6:
                // Slot 7 keeps the tile that lay under the object when it was created.
                objects[emptyId][7] = MainCanvas.getTile(x, y, 0);
                objects[emptyId][8] = 0;
                objects[emptyId][9] = 0;
                objects[emptyId][10] = steering;
                break;
            case 8:
                objects[emptyId][8] = 0;
                objects[emptyId][9] = 0;
                // Every type 8 object also registers an area at its own position.
                addArea(x, y, 64, -1, 0, 0, 0, 221, -1, 0, 0);
                break;
            case 9:
                // without a target the object stays at its own position
                if (bits == 0 || extra == 0) {
                    bits = objects[emptyId][2];
                    extra = objects[emptyId][3];
                }
                // Both ends are halved and packed as (half << 16) + half. For addObject(9, 400,
                // 475, 0, 1020, 400), slot 5 is (200 << 16) + 510 = 13107710 and slot 6 is (237 <<
                // 16) + 200 = 15532232. A halved value has to fit in 16 bits and must not be
                // negative.
                objects[emptyId][5] = (objects[emptyId][2] >> 1 << 16) + (bits >> 1);
                objects[emptyId][6] = (objects[emptyId][3] >> 1 << 16) + (extra >> 1);
                objects[emptyId][8] = 0;
                objects[emptyId][9] = 6569600;
                objects[emptyId][7] = 0;
                break;
            case 10:
            case 11:
                objects[emptyId][7] = 6;
                objects[emptyId][8] = 0;
                objects[emptyId][10] = steering;
                // Slot 5 holds x scaled by 32. For x = -200 that is -6400.
                objects[emptyId][5] = objects[emptyId][2] << 5;
                // A nonzero bits value goes into slot 6 and switches slot 7 from 6 to 1.
                if (bits != 0) {
                    objects[emptyId][7] = 1;
                    objects[emptyId][6] = bits;
                } else {
                    objects[emptyId][7] = 6;
                }
                objects[emptyId][9] = MainCanvas.getTile(x, y, 0);
                break;
            case 12:
                objects[emptyId][8] = 0;
                objects[emptyId][9] = 0;
                break;
            case 18:
                objects[emptyId][8] = bits;
                objects[emptyId][9] = extra;
                break;
            case 19:
                objects[emptyId][8] = bits;
                objects[emptyId][9] = extra;
                // Adding an event object rearms the event, so it starts unhandled.
                eventActive = false;
                eventHandled = false;
                break;
            default:
                break;
        }
        return emptyId;
    }
}
