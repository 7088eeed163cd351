/*
 * Drives a game's menu system: update() reads the key flags held in Assets and acts on the current
 * screen, and paintScreen() draws it, both keyed by the integer screenId whose list rows live in
 * menuItems. A call to navigate() mostly just stores its target in nextScreen, nextIndex and
 * nextTitleId. paintItems steps a two-phase slide on each call and swaps in that target halfway,
 * while update ignores input until the slide ends, so both must keep being called for a move to
 * finish. Separate paths handle startup (advanceLoad with paintIfLoaded), the five-character code
 * entry grid that packs its result into Assets.nameCode, and the fade, shake and scrolling-strip
 * effects the screens share. Several fields are static and shared by every instance, among them
 * the sound flags, enteredChars and languageSlot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen {

    /**
     * Read by update to decide whether to restart stalled music; set by the startup prompt in
     * advanceLoad and flipped by the 0x24 entry on screen 0x05.
     */
    public static boolean musicEnabled = false;
    /**
     * Flipped by the 0x26 entry on screen 0x05, which then calls Assets.saveSettings and plays
     * sound 0xfa only when turning it on.
     */
    public static boolean soundEnabled = true;
    /**
     * Set only when the left soft key confirms screen 0x36; this class never clears it.
     */
    public static boolean exitRequested = false;

    /**
     * Owns screen 0x06: update hands input to store.update, which sends the menu back to screen
     * 0x00 by returning true, and paintScreen hands drawing to store.paint.
     */
    public StoreScreen   store;
    /**
     * Set when entry 0x00f1 is chosen with no code yet. On screen 0x02 it sends a confirmed code
     * to screen 0x0d, and backing out while it is set also clears Assets.nameCode.
     */
    private boolean      toChallenges   = false;

    /**
     * Extra upper bound on the screens whose selection update moves with the arrow keys; with 50,
     * ids 0x32 and above never move it, on top of the menuItems length test.
     */
    public static int    maxScreenId    = 50;

    /**
     * Starts on screen 0x0a, which has no list. paintScreen shows the logo there, and the first
     * update navigates to the main list 0x00, so the logo slides off as the menu slides in.
     */
    public int           screenId       = 0x0a;
    /**
     * Index into menuItems[screenId]; update wraps it at both ends, and on screen 0x03 it is
     * passed straight on as the difficulty.
     */
    public int           selectedIndex  = 0x00;
    /**
     * Text id drawn centred above the list; -1 draws no title.
     */
    private int          titleId  = -1;
    private int          itemIndex      = 0x00;

    /**
     * One row per screen id, the row index being the screen id. Each entry is a text id that
     * paintItems draws and that update compares to choose an action. Empty rows belong to screens
     * with no list (0x02, 0x06, 0x07, 0x09, 0x0a). Ids 0x11 and above have no row, so paintItems
     * draws no list for them. advanceLoad may replace row 0.
     */
    private int[][]      menuItems      = new int[][] {
        {   0x16,0x00f1,0x18,0x19,0x1a,0x00cc,0x1b},
        {   0x1d,0x1c},
        {},
        {   0x00c7,0x00c8},
        {   0x00a1,0x00a2,0x00a3},
        {   0x24,0x26,0x27},
        {},
        {},
        {   0x2f,0x30,0x31},
        {},
        {},
        {   0x1e,0x18,0x00cc,0x1b},
        {   0x1e,0x18,0x00cc,0x00ee},
        {   0x22,0x21,0x23},
        {   0x2f,0x33,0x30,0x32,0x35,0x31},
        {   0x2f,0x33,0x30,0x32,0x35,0x31},
        {   0x2f,0x33,0x30,0x32,0x35}
    };

    /**
     * Strip of 16 by 20 pixel frames. paintItems uses frame 0 for the left end of the selection
     * bar, frame 2 for the right end and frame 1 for the pieces between.
     */
    public static Sprite cursorSprite;
    /**
     * Shown centred on the screen during the last startup stage.
     */
    private Image speakerIcon;
    /**
     * paintLogo centres it on the point (88, 110).
     */
    private Image logoImage;

    /**
     * Set when update reaches screen 0x09, after a game state has been entered; this class never
     * clears it.
     */
    public boolean finished = false;

    /**
     * Tiled along the bottom edge by paintBackground and moved by scrollBackground. Both strip
     * fields are static, so they are shared by every instance.
     */
    public static Image lowerStrip;
    /**
     * Tiled along the top edge. paintEntry also draws it as the fill behind the character grid and
     * behind the entered-code box.
     */
    public static Image upperStrip;

    /**
     * Only element 0 is loaded. It is the image drawn for drawSlot slot 0 and the tile of the
     * border around the entry grid.
     */
    private Image[]      itemImages     = new Image[0x04];
    /**
     * True only after the logo, cursor sprite and speaker icon have all loaded. It stops
     * loadImages from loading twice and lets paintIfLoaded draw.
     */
    public boolean       assetsLoaded   = false;

    /**
     * Target of a pending navigate. paintItems copies these three values into screenId,
     * selectedIndex and titleId when it reaches slide state 2 or 5.
     */
    private int          nextScreen;
    private int          nextIndex;
    private int          nextTitleId;
    /**
     * Where the back key of screens 0x05 and 0x33 to 0x37 leads; navigate records it, and 0 means
     * the main list. Screen 0x34 also reads 0 as a sign that it was opened from the main list.
     */
    private int          returnScreen;
    private int          returnTitleId = -1;
    /**
     * Assets.gameState as saved by openOptions. It is written back when the pause lists 0x0b/0x0c
     * or screen 0x36 are left, which hands control back to the state that opened the options.
     */
    private int          previousState;
    /**
     * Counts the updates in a row in which the music player reports a media time of 0.
     */
    private int          idleTicks;

    /**
     * Position chosen by drawSlot for the slot being drawn. Slot 2 has no case and keeps the
     * previous values.
     */
    public int           itemX;
    public int           itemY;
    /**
     * 0 is idle. States 1, 2 and 3 slide the content out to the left, swap screens and slide the
     * new screen in from the right. States 4, 5 and 6 do the same in the other direction.
     */
    private int          slideState;
    /**
     * Horizontal shift applied while sliding to the list, the title, the panels and some slots. It
     * is 0 when idle and can reach -255 or 255 on the last frame of the outward phase.
     */
    private int          slideOffset;
    /**
     * Change of slideOffset per frame: it doubles each frame on the way out and drops by 16 while
     * above 24 on the way in.
     */
    private int          slideStep;
    /**
     * Number of cursor frames drawn for the selected row, grown toward cursorTarget. It is reset
     * to 0 on each selection change and screen swap, so the bar draws out again from the left.
     */
    private int          cursorPieces;
    private int          cursorTarget;
    /**
     * Left x of the list text (20 plus slideOffset). Rows start at y 24 and are 24 pixels apart.
     */
    private int          baseX;
    private int          rowY;
    private int          rowHeight;
    /**
     * Jitter added to the background, logo and slot positions; paintBackground sets it again from
     * shakeAmount on each call while shakeAmount is above 0.
     */
    private int          shakeX;
    private int          shakeY;
    /**
     * Remaining shake, capped at 30 by shake and reduced by one on each paintBackground call.
     */
    private int          shakeAmount;
    /**
     * Width of the black frame that paintFade draws in from each edge, 0 to 88. 88 is half the
     * 176-pixel screen width, so at that value the side bars cover the whole screen.
     */
    private int          fadeOffset;
    /**
     * Grows by 2 on each fade step, so the frame moves faster every frame.
     */
    private int          fadeSpeed;
    /**
     * fadingIn is set by startFadeIn and cleared by startFadeOut or when stepFadeIn completes;
     * fadeDone is set when stepFadeOut completes.
     */
    public boolean       fadingIn;
    public boolean       fadeDone;

    /**
     * Horizontal phase of each background strip, kept within one strip width of 0 by
     * scrollBackground.
     */
    private int          upperScroll        = 0x00;
    private int          lowerScroll        = 0x00;

    /**
     * charCount and lastIndex are refreshed from the char set in resetEntry and paintEntry.
     */
    public int           charCount     = 0x1b;
    /**
     * Character set loaded through Renderer.loadText with id 201. Its glyphs are drawn by index in
     * the grid and in the entered-code row.
     */
    private static Text charSet;
    /**
     * Index of the last character in the set. That character marks an empty position in
     * enteredChars, and its grid cell is drawn as a bar instead of a glyph.
     */
    private static int   lastIndex      = 0x1a;
    /**
     * Indices into charSet for the five code positions, filled from the front; positions not yet
     * used hold lastIndex.
     */
    public static int[]  enteredChars  = new int[0x05];
    /**
     * Grid cell under the cursor, 0 to 49 in rows of ten; cell 49 is the delete key.
     */
    private byte         charCursor    = 0x00;
    /**
     * Number of filled positions, 0 to 5, which is also the index the next character goes to.
     */
    private int          enteredCount   = 0x00;
    /**
     * Startup step shared by advanceLoad and paintIfLoaded: 0 loads, 1 picks a slot by hand, 2
     * applies it, 3 waits for the sound prompt.
     */
    private int          loadStage      = 0x00;
    /**
     * Slot picked on screen 0x37 or during startup. It wraps within 0 to ItemPanel.itemCount - 1,
     * is passed to itemPanel.applySelection and is the value handed to saveSettings.
     */
    public static int    languageSlot   = 0x00;

    /**
     * Starts idle with an empty code and builds the store screen; no images are loaded until
     * loadImages or advanceLoad runs.
     */
    public MenuScreen() {
        slideState = 0x00;
        // enteredChars is static, shared by all instances, and refilled here.
        enteredChars = new int[0x05];
        int index = 0x00;
        while (index < 0x05) {
            enteredChars[index] = 0x00;
            index++;
        }
        store = new StoreScreen(NovusMidlet.midlet);
    }

    /**
     * Loads the menu images in three separate try blocks, so a failure in one group leaves the
     * others loaded; an image that fails to load stays null. Once assetsLoaded is set, it returns
     * at once.
     */
    public final void loadImages() {
        if (assetsLoaded) return;
        try {
            lowerStrip = Image.createImage("/menu2_lower_strip.png");
            upperStrip = Image.createImage("/menu2_upper_strip.png");
            itemImages[0x00] = Image.createImage("/menu2_item_1.png");
        } catch (Exception ex) {}
        try {
            logoImage = Image.createImage("/menulogo.png");
            // Each frame of BUTTONS.png is 16 by 20 pixels.
            cursorSprite = new Sprite(Image.createImage("/BUTTONS.png"), 0x10, 0x14);
            speakerIcon = Image.createImage("/speaker.png");
            System.currentTimeMillis();
            assetsLoaded = true;
        } catch (Exception ex) {}
        // The menu figure's animation is loaded once here and stepped in drawSlot. A missing or
        // bad file leaves frames null, and the figure is then skipped.
        try {
            if (Assets.menuPlayer.frames == null) Assets.menuPlayer.loadFrames(0x19);
        } catch (Exception ex) {}
    }

    /**
     * Opens the pause lists from outside the menu. It switches Assets.gameState to 1 and sets the
     * screen, selection and title directly, with no slide. A previous state of 2 picks row 0x0b,
     * whose last entry is 0x1b; any other state picks row 0x0c, which ends in 0x00ee.
     */
    public final void openOptions() {
        Assets.playMusic();
        previousState = Assets.gameState;
        Assets.gameState = 0x01;
        if (previousState == 0x02) {
            screenId = 0x0b;
        } else {
            screenId = 0x0c;
        }
        selectedIndex = 0x00;
        titleId = 0x1f;
    }

    /**
     * Switches to screen with list index and title text id (-1 for none). instant true
     * starts the slide with content moving left (state 1), false moves it right (state 4). The new
     * values take effect when paintItems reaches its swap state.
     */
    public final void navigate(int screen, int title, int index, boolean instant) {
        // Screens whose back key returns to a caller record the current screen and title here.
        // Skipping this when leaving 0x37 keeps the caller of 0x05 intact when the 0x37 selector
        // goes back to 0x05. Screen 0x32 is not recorded and always goes back to the main list.
        if ((screen == 0x05 || screen == 0x33 || screen == 0x34 || screen == 0x35 || screen == 0x36) && screenId != 0x37) {
            returnScreen = screenId;
            returnTitleId = titleId;
        }
        // Screen 0x06 paints only through store and never calls paintItems. Transitions
        // advance and screens swap only inside paintItems, so moving into or out of 0x06 switches
        // at once instead of sliding.
        if (screen == 0x06 || screenId == 0x06) {
            screenId = screen;
            selectedIndex = index;
            titleId = title;
        } else {
            beginTransition(instant);
            nextScreen = screen;
            nextIndex = index;
            nextTitleId = title;
        }
    }

    public final void update() {
        // No input is consumed while a slide runs.
        if (slideState != 0x00) return;
        // Arrow keys move the list selection only on screens with a list. 0x02 reads arrows in
        // updateEntry, 0x06 in store, and 0x09 and 0x0a have no list. The selection wraps at
        // both ends.
        boolean hasSelection = screenId < menuItems.length && screenId != 0x09 && screenId != 0x0a;
        boolean notEntry = screenId != 0x02;
        boolean limitCheck = screenId < maxScreenId;
        boolean notHelp = screenId != 0x06;
        if (hasSelection && notEntry && limitCheck && notHelp) {
            // One press moves one row: the key flag is cleared here, and cursorPieces restarts the
            // bar animation.
            if (Assets.keyUp) {
                Assets.keyUp = false;
                selectedIndex--;
                cursorPieces = 0x00;
            } else if (Assets.keyDown) {
                Assets.keyDown = false;
                selectedIndex++;
                cursorPieces = 0x00;
            }
            if (selectedIndex < 0x00) {
                selectedIndex = menuItems[screenId].length - 1;
            }
            if (selectedIndex >= menuItems[screenId].length) {
                selectedIndex = 0x00;
            }
        }
        if (musicEnabled) {
            // restart the music once it has stayed at the start for a while
            if (Assets.musicPlayer.getMediaTime() == 0x0L) {
                // After 41 updates in a row at time 0, playMusic is called. It is called again on
                // every later update until the media time moves off 0 and idleTicks resets.
                if (++idleTicks > 0x28) {
                    Assets.playMusic();
                }
            } else {
                idleTicks = 0x00;
            }
        }
        // Each case handles the keys of one screen. Fire and the left soft key select, the right
        // soft key goes back, and most paths end in navigate.
        switch (screenId) {
            case 0x00:
                if (Assets.keyFire || Assets.leftSoftPressed()) {
                    Assets.keyFire = false;
                    // Entry 0x16 starts a game. With a save in progress it offers screen 0x01.
                    // Otherwise the save is dropped; with a code already set and no difficulty
                    // question, the game starts at difficulty 0 and screen 0x09 ends the menu, and
                    // in every other case code entry opens.
                    if (menuItems[screenId][selectedIndex] == 0x16) {
                        Assets.prepareGameStart();
                        if (Game.hasSave && Game.storyInProgress) {
                            navigate(0x01, 0x16, 0x00, true);
                        } else {
                            Game.hasSave = false;
                            Assets.resetGame();
                            if (Assets.nameCode != 0x00 && !AppFlags.askDifficulty) {
                                Assets.appFlags.setDifficulty(0x00);
                                Assets.gameLogic.enterState(Assets.scene, 0x01);
                                navigate(0x09, -1, 0x00, true);
                            } else {
                                resetEntry();
                                navigate(0x02, 0x16, 0x00, true);
                            }
                        }
                    } else if (menuItems[screenId][selectedIndex] == 0x00f1) {
                        // With no code yet, one is entered first. toChallenges makes code entry
                        // continue to 0x0d instead of starting a match.
                        if (Assets.nameCode == 0x00) {
                            toChallenges = true;
                            resetEntry();
                            navigate(0x02, 0x16, 0x00, true);
                        } else {
                            toChallenges = false;
                            navigate(0x0d, 0x00f1, 0x00, true);
                        }
                    } else if (menuItems[screenId][selectedIndex] == 0x17) {
                        navigate(0x08, 0x17, 0x00, true);
                    } else if (menuItems[screenId][selectedIndex] == 0x18) {
                        navigate(0x05, 0x18, 0x00, true);
                    } else if (menuItems[screenId][selectedIndex] == 0x1a) {
                        // Entries 0x1a, 0x00cc and 0x1b each configure itemPanel and open a panel
                        // screen. Their setupPanel calls differ only in the second and third
                        // arguments.
                        Assets.itemPanel.setupPanel(-1, 0x224, 0x00, 0x00, 0xac, 0x94, 0x58, 0x72);
                        navigate(0x32, 0x1a, 0x00, true);
                    } else if (menuItems[screenId][selectedIndex] == 0x00cc) {
                        Assets.itemPanel.setupPanel(-1, 0xcb, 0x00, 0x00, 0xac, 0x94, 0x58, 0x72);
                        navigate(0x33, 0x00cc, 0x00, true);
                    } else if (menuItems[screenId][selectedIndex] == 0x19) {
                        // Screen 0x06 is entered at once, without a slide, and the store is reset
                        // for it.
                        navigate(0x06, 0x19, 0x00, true);
                        store.reset();
                    } else if (menuItems[screenId][selectedIndex] == 0x1b) {
                        Assets.itemPanel.setupPanel(-1, 0xd4, 0x80, 0x00, 0xac, 0x94, 0x58, 0x72);
                        navigate(0x34, 0x1b, 0x00, true);
                    }
                }
                // The exit key opens the same 0x34 panel as entry 0x1b. Opened from here,
                // returnScreen is 0, so the left soft key on that panel stops the app.
                if (Assets.keyExit) {
                    Assets.keyExit = false;
                    Assets.itemPanel.setupPanel(-1, 0xd4, 0x80, 0x00, 0xac, 0x94, 0x58, 0x72);
                    navigate(0x34, 0x1b, 0x00, true);
                    return;
                }
                return;
            case 0x01:
                if (!Assets.keyFire && !Assets.leftSoftPressed()) {
                    if (Assets.rightSoftPressed()) {
                        navigate(0x00, 0x00f5, 0x00, false);
                        return;
                    }
                    return;
                }
                Assets.keyFire = false;
                // restorePending is cleared on every selection and set again only for 0x1d, which
                // resumes by entering game state 0. Entry 0x1c opens the 0x35 confirmation before
                // any save is dropped.
                Game.restorePending = false;
                if (menuItems[screenId][selectedIndex] == 0x1d) {
                    Game.restorePending = true;
                    Assets.gameLogic.enterState(Assets.scene, 0x00);
                    navigate(0x09, -1, 0x00, true);
                    return;
                }
                if (menuItems[screenId][selectedIndex] == 0x1c) {
                    Assets.itemPanel.setupPanel(-1, 0xf6, 0x80, 0x00, 0xac, 0x94, 0x58, 0x72);
                    navigate(0x35, 0x1c ,0x00, true);
                    return;
                }
                return;
            case 0x02:
                // The grid keys are handled first; the left soft key confirms only once at least
                // one character has been entered.
                updateEntry();
                if (enteredCount > 0x00 && Assets.leftSoftPressed()) {
                    if (toChallenges) {
                        toChallenges = false;
                        navigate(0x0d, 0x00f1, 0x00, true);
                        return;
                    } else if (AppFlags.askDifficulty) {
                        navigate(0x03, 0x00c5, 0x00, true);
                        return;
                    } else {
                        Assets.appFlags.setDifficulty(0x00);
                        Assets.gameLogic.enterState(Assets.scene, 0x01);
                        navigate(0x09, -1, 0x00, true);
                        return;
                    }
                } else if (Assets.rightSoftPressed()) {
                    // Leaving a code entry that was opened for challenges clears Assets.nameCode,
                    // which updateEntry had already set, so the challenge entry asks for a code
                    // again next time.
                    if (toChallenges) {
                        Assets.nameCode = 0x00;
                        toChallenges = false;
                    }
                    navigate(0x00, 0x00f5, 0x00, false);
                    return;
                }
                return;
            case 0x03:
                if (!Assets.keyFire && !Assets.leftSoftPressed()) {
                    if (Assets.rightSoftPressed()) {
                        // Going back keeps the characters already entered, because resetEntry is
                        // not called on this path.
                        navigate(0x02, -1, 0x00, false);
                        return;
                    }
                    return;
                }
                Assets.keyFire = false;
                // Row 3 has two entries, so the difficulty passed is 0 or 1.
                Assets.appFlags.setDifficulty(selectedIndex);
                Assets.gameLogic.enterState(Assets.scene, 0x01);
                navigate(0x09, -1, 0x00, true);
                return;
            case 0x04:
                if (!Assets.keyFire && !Assets.leftSoftPressed()) {
                    if (Assets.rightSoftPressed()) {
                        navigate(0x0b, 0x1f, 0x00, false);
                        return;
                    }
                    return;
                }
                Assets.rightSoftKey = false;
                Assets.keyFire = false;
                // The three entries of row 4 map to game states 4, 8 and 12.
                if (selectedIndex == 0x00) {
                    Assets.gameLogic.enterState(Assets.scene, 0x04);
                } else if (selectedIndex == 0x01) {
                    Assets.gameLogic.enterState(Assets.scene, 0x08);
                } else if (selectedIndex == 0x02) {
                    Assets.gameLogic.enterState(Assets.scene, 0x0c);
                }
                navigate(0x09, -1, 0x00, true);
                return;
            case 0x05:
                if (!Assets.keyFire && !Assets.leftSoftPressed()) {
                    if (Assets.rightSoftPressed()) {
                        // Back from the options list: a caller of 0 means the main list, reached
                        // with a leftward slide; any other caller is returned to with a rightward
                        // slide.
                        if (returnScreen == 0x00) {
                            navigate(0x00, 0x00f5, 0x00, true);
                            return;
                        } else {
                            navigate(returnScreen, returnTitleId, 0x00, false);
                            return;
                        }
                    }
                    return;
                }
                Assets.keyFire = false;
                // Music changes take effect at once; on this screen only the sound toggle calls
                // saveSettings.
                if (menuItems[screenId][selectedIndex] == 0x24) {
                    musicEnabled = !musicEnabled;
                    if (musicEnabled) {
                        Assets.playMusic();
                        return;
                    } else {
                        Assets.stopMusic();
                        return;
                    }
                } else {
                    if (menuItems[screenId][selectedIndex] == 0x26) {
                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            Assets.playSound(0xfa);
                        }
                        Assets.saveSettings((byte) languageSlot);
                        return;
                    }
                    if (menuItems[screenId][selectedIndex] == 0x27) {
                        navigate(0x37, 0x27, 0x00, true);
                        return;
                    }
                }
                return;
            case 0x06:
                if (store.update()) {
                    navigate(0x00, 0x00f5, 0x00, false);
                    return;
                }
                return;
            case 0x08:
                if (Assets.rightSoftPressed()) {
                    navigate(0x00, 0x00f5, 0x00, false);
                    return;
                }
                return;
            case 0x09:
                // Screen 0x09 is reached after a game state was entered. It ends the menu by
                // setting finished and loads Assets.startDelay with 120.
                Assets.stopMusic();
                finished = true;
                Assets.startDelay = 0x78;
                return;
            case 0x0a:
                // The first update on the start screen leaves the logo for the main list.
                navigate(0x00, 0x00f5, 0x00, true);
                return;
            case 0x0b:
            case 0x0c:
                if (!Assets.keyFire && !Assets.leftSoftPressed()) {
                    if (Assets.rightSoftPressed()) {
                        // Resuming restores the saved game state; the music is stopped unless that
                        // state was 5.
                        if (previousState != 0x05) {
                            Assets.stopMusic();
                        }
                        Assets.gameState = previousState;
                        return;
                    }
                    return;
                }
                Assets.keyFire = false;
                if (menuItems[screenId][selectedIndex] == 0x1e) {
                    if (previousState != 0x05) {
                        Assets.stopMusic();
                    }
                    Assets.gameState = previousState;
                    return;
                } else if (menuItems[screenId][selectedIndex] == 0x18) {
                    navigate(0x05, 0x18, 0x00, true);
                    return;
                } else if (menuItems[screenId][selectedIndex] == 0x00cc) {
                    Assets.itemPanel.setupPanel(-1, 0xcb, 0x00, 0x00, 0xac, 0x94, 0x58, 0x72);
                    navigate(0x33, 0x00cc ,0x00, true);
                } else if (menuItems[screenId][selectedIndex] == 0x1b) {
                    Assets.itemPanel.setupPanel(-1, 0xd4, 0x80, 0x00, 0xac, 0x94, 0x58, 0x72);
                    navigate(0x34, 0x1b, 0x00, true);
                    // Opening the 0x34 panel from a pause list also stores progress and records
                    // once Game.mission is above 2.
                    if(Game.mission > 2){
                        Assets.storeProgress();
                        Assets.storeRecords();
                    }
                } else if (menuItems[screenId][selectedIndex] == 0x20) {
                    navigate(0x04, 0x16, 0x00, true);
                } else if (menuItems[screenId][selectedIndex] == 0x00ee) {
                    Assets.itemPanel.setupPanel(-1, 0xd4, 0x80, 0x00, 0xac, 0x94, 0x58, 0x72);
                    navigate(0x36, 0x00ee, 0x00, true);
                }
                return;
            case 0x0d:
                if (!Assets.keyFire && !Assets.leftSoftPressed()) {
                    if (Assets.rightSoftPressed()) {
                        navigate(0x00, 0x00f5, 0x00, false);
                        return;
                    }
                    return;
                }
                Assets.keyFire = false;
                // AppFlags.specialMode is cleared on every selection here. A locked 0x21 or 0x23
                // entry does nothing, and paintItems marks it with a lock.
                AppFlags.specialMode = false;
                switch (menuItems[screenId][selectedIndex]) {
                    case 0x21:
                        if (Game.unlocked[0x01]) navigate(0x0f, 0x00f1, 0x00, false);
                        break;
                    case 0x22:
                        navigate(0x0e, 0x00f1, 0x00, false);
                        break;
                    case 0x23:
                        if (Game.unlocked[0x02]) navigate(0x10, 0x00f1, 0x00, false);
                        break;
                }
                return;
            case 0x0e:
                if (!Assets.keyFire && !Assets.leftSoftPressed()) {
                    if (Assets.rightSoftPressed()) {
                        navigate(0x0d, 0x00f1, 0x00, true);
                        return;
                    }
                    return;
                }
                Assets.keyFire = false;
                // Each training entry calls startTraining with a pair of values fixed by screen
                // and entry; update does not navigate afterwards.
                switch (menuItems[screenId][selectedIndex]) {
                    case 0x2f:
                        Assets.gameLogic.startTraining(0x04, 0x04);
                        break;
                    case 0x30:
                        Assets.gameLogic.startTraining(0x04, 0x03);
                        break;
                    case 0x31:
                        Assets.gameLogic.startTraining(0x04, 0x07);
                        break;
                    case 0x32:
                        Assets.gameLogic.startTraining(0x04, 0x06);
                        break;
                    case 0x33:
                        Assets.gameLogic.startTraining(0x05, 0x08);
                        break;
                    case 0x35:
                        Assets.gameLogic.startTraining(0x04, 0x05);
                        break;
                }
                return;
            case 0x0f:
                if (!Assets.keyFire && !Assets.leftSoftPressed()) {
                    if (Assets.rightSoftPressed()) {
                        navigate(0x0d, 0x00f1, 0x00, true);
                        return;
                    }
                    return;
                }
                Assets.keyFire = false;
                switch (menuItems[screenId][selectedIndex]) {
                    case 0x2f:
                        Assets.gameLogic.startTraining(0x08, 0x04);
                        break;
                    case 0x30:
                        Assets.gameLogic.startTraining(0x08, 0x03);
                        break;
                    case 0x31:
                        Assets.gameLogic.startTraining(0x0a, 0x07);
                        break;
                    case 0x32:
                        Assets.gameLogic.startTraining(0x0a, 0x06);
                        break;
                    case 0x33:
                        Assets.gameLogic.startTraining(0x0a, 0x08);
                        break;
                    case 0x35:
                        Assets.gameLogic.startTraining(0x09, 0x05);
                        break;
                }
                return;
            case 0x10:
                if (!Assets.keyFire && !Assets.leftSoftPressed()) {
                    if (Assets.rightSoftPressed()) {
                        navigate(0x0d, 0x00f1, 0x00, true);
                    }
                    return;
                }
                Assets.keyFire = false;
                // Every case on screen 0x10 passes 12 as the first argument, and row 0x10 has no
                // 0x31 entry.
                switch (menuItems[screenId][selectedIndex]) {
                    case 0x2f:
                        Assets.gameLogic.startTraining(0x0c, 0x04);
                        break;
                    case 0x30:
                        Assets.gameLogic.startTraining(0x0c, 0x03);
                        break;
                    case 0x32:
                        Assets.gameLogic.startTraining(0x0c, 0x06);
                        break;
                    case 0x33:
                        Assets.gameLogic.startTraining(0x0c, 0x08);
                        break;
                    case 0x35:
                        Assets.gameLogic.startTraining(0x0c, 0x05);
                        break;
                }
                return;
            case 0x32:
                // The panel screens pass each update to itemPanel before reading the soft keys.
                Assets.itemPanel.update();
                if (Assets.rightSoftPressed()) {
                    navigate(0x00, 0x00f5, 0x00, false);
                    return;
                }
                return;
            case 0x33:
                Assets.itemPanel.update();
                if (Assets.rightSoftPressed()) {
                    if(returnScreen == 0) {
                        navigate(0x00, 0x00f5, 0x00, true);
                        return;
                    }else {
                        navigate(returnScreen, returnTitleId , 0x00, false);
                        return;
                    }
                }
                return;
            case 0x34:
                Assets.itemPanel.update();
                // On the left soft key, a panel opened from the main list clears Assets.running;
                // opened from a pause list, it returns to the main list instead.
                if (Assets.leftSoftPressed()) {
                    if(returnScreen == 0) {
                        Assets.running = false;
                        return;
                    }
                    navigate(0x00, 0x00f5, 0x00, false);
                    return;
                } else if (Assets.rightSoftPressed()) {
                    if(returnScreen == 0) {
                        navigate(0x00, 0x00f5, 0x00, true);
                        return;
                    }else {
                        navigate(returnScreen, returnTitleId , 0x00, false);
                        return;
                    }
                }
                return;
            case 0x35:
                Assets.itemPanel.update();
                if (Assets.leftSoftPressed()) {
                    // Confirmed restart: the save is dropped, the game is reset and an empty code
                    // entry opens.
                    Game.hasSave = false;
                    Assets.resetGame();
                    resetEntry();
                    navigate(0x02, 0x16, 0x00, true);
                    return;
                } else if (Assets.rightSoftPressed()) {
                    if(returnScreen == 0) {
                        navigate(0x00, 0x00f5, 0x00, true);
                        return;
                    }else {
                        navigate(returnScreen, returnTitleId , 0x00, false);
                        return;
                    }
                }
                return;
            case 0x36:
                Assets.itemPanel.update();
                if (Assets.leftSoftPressed()) {
                    // Confirmed exit from a pause list: exitRequested is raised and control goes
                    // back to the saved game state without a slide.
                    exitRequested = true;
                    Assets.stopMusic();
                    Assets.gameState = previousState;
                    return;
                } else if (Assets.rightSoftPressed()) {
                    if(returnScreen == 0) {
                        navigate(0x00, 0x00f5, 0x00, true);
                        return;
                    }else {
                        navigate(returnScreen, returnTitleId , 0x00, false);
                        return;
                    }
                }
                return;
            case 0x37:
                // The selector cycles languageSlot through ItemPanel.itemCount entries with
                // wrap-around. Confirming applies the slot and returns to the caller; the back key
                // returns to 0x05 without applying it.
                if (Assets.keyUp) {
                    Assets.keyUp = false;
                    languageSlot--;
                    if (languageSlot < 0) {
                        languageSlot = ItemPanel.itemCount - 1;
                    }
                    return;
                } else if (Assets.keyDown) {
                    Assets.keyDown = false;
                    languageSlot++;
                    if (languageSlot >= ItemPanel.itemCount) {
                        languageSlot = 0x00;
                    }
                    return;
                } else if (Assets.leftSoftPressed() || Assets.keyFire) {
                    Assets.keyFire = false;
                    Assets.itemPanel.applySelection((byte)languageSlot);
                    if(returnScreen == 0) {
                        navigate(0x00, 0x00f5, 0x00, true);
                        return;
                    }else {
                        navigate(returnScreen, returnTitleId , 0x00, false);
                        return;
                    }
                } else if (Assets.rightSoftPressed()) {
                    navigate(0x05, 0x18, 0x00, true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws one decorative piece at a fixed point for its slot, moved by the shake and the slide.
     * Slots 1 and 3 to 5 shift left by part of the slide's size, whichever way it runs, while slot
     * 0 moves with the signed slideOffset like the list.
     */
    private void drawSlot(Graphics graphics, int slot) {
        switch (slot) {
            case 0x00:
                itemX = 0x10;
                itemY = 0x9c;
                break;
            case 0x01:
                itemX = 0x84;
                itemY= 0xa5;
                break;
            case 0x03:
                itemX = 0x60;
                itemY = 0x41;
                break;
            case 0x04:
                itemX = 0x74;
                itemY = 0x4b;
                break;
            case 0x05:
                itemX = 0x88;
                itemY = 0x41;
                break;
        }
        if (slot == 0x01) {
            // The animated figure is drawn only when its frames have loaded and Assets.gameState
            // is not 0, and it moves half as far as the list. A drawing exception skips it for
            // that frame.
            if (Assets.menuPlayer.frames != null && Assets.gameState != 0x00) {
                try {
                    Assets.menuPlayer.advanceFrame(0x19);
                    Assets.menuPlayer.drawSpriteFrame(graphics, Assets.scene, itemX + shakeX + -Math.abs(slideOffset >> 0x01), itemY, Assets.menuPlayer.frameIndex, true);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
        } else {
            if (slot >= 0x03 && slot <= 0x05) {
                // Slots 3, 4 and 5 use frames 0, 1 and 2 of the shared figure sprite, drawn 32
                // pixels below the slot point. They shift by slideOffset shifted right by 0, 1 and
                // 2 bits, so with slideOffset -80 they move 80, 40 and 20 pixels left.
                Assets.scene.sprites[Assets.figureSpriteIndex].setFrame(slot - 0x03);
                Assets.scene.sprites[Assets.figureSpriteIndex].setPosition(itemX + shakeX + -Math.abs(slideOffset >> slot - 0x03), itemY + 0x20);
                Assets.scene.sprites[Assets.figureSpriteIndex].paint(graphics);
                return;
            }
            if (slot == 0x00) {
                if (itemImages[slot] == null) {
                    return;
                }
                // Anchor 0x14 is Graphics.TOP | Graphics.LEFT, the anchor used by every image draw
                // in this class that passes it.
                graphics.drawImage(itemImages[slot], itemX + shakeX  +  slideOffset, itemY, 0x14);
            }
        }
    }

    /**
     * Draws the background and then the current screen. Every case except 0x06 and unknown ids
     * calls paintItems, which also advances a running slide.
     */
    public final void paintScreen(Graphics graphics, Scene scene) {
        paintBackground(graphics, false);
        switch (screenId) {
            case 0x00:
                drawSlot(graphics, 0x01);
                paintItems(graphics, scene);
                Assets.paintSoftKeys(graphics, -1, 0x03);
                return;
            case 0x01:
                drawSlot(graphics, 0x03);
                drawSlot(graphics, 0x04);
                drawSlot(graphics, 0x05);
                drawSlot(graphics, 0x00);
                paintItems(graphics, scene);
                Assets.paintSoftKeys(graphics, 0x07, 0x03);
                return;
            // paintItems runs here for the slide and the title. paintPanel then repaints the
            // background and draws the grid at the slid position, and slot 0 is drawn over it.
            case 0x02:
                paintItems(graphics, scene);
                paintPanel(graphics);
                drawSlot(graphics, 0x00);
                if (enteredCount > 0x00) {
                    Assets.paintSoftKeys(graphics, 0x07, 0x03);
                    return;
                }
                Assets.paintSoftKeys(graphics, 0x07, -1);
                return;
            case 0x03:
                paintItems(graphics, scene);
                Assets.paintSoftKeys(graphics, 0x07, 0x03);
                return;
            case 0x04:
                paintItems(graphics, scene);
                Assets.paintSoftKeys(graphics, 0x07, 0x03);
                return;
            case 0x05:
                paintItems(graphics, scene);
                Assets.paintSoftKeys(graphics, 0x07, 0x0c);
                return;
            case 0x06:
                store.paint(graphics);
                return;
            case 0x08:
                paintItems(graphics, scene);
                Assets.paintSoftKeys(graphics, 0x07, 0x03);
                return;
            case 0x09:
                paintItems(graphics, scene);
                // The logo follows slideOffset, so on the start screen it slides out with the
                // first transition.
                paintLogo(graphics, slideOffset, 0x00);
                return;
            case 0x0a:
                paintItems(graphics, scene);
                paintLogo(graphics, slideOffset, 0x00);
                return;
            case 0x0b:
            case 0x0c:
                paintItems(graphics, scene);
                Assets.paintSoftKeys(graphics, 0x07, 0x03);
                return;
            case 0x0d:
            case 0x0e:
            case 0x0f:
            case 0x10:
                paintItems(graphics, scene);
                Assets.paintSoftKeys(graphics, 0x07, 0x03);
                return;
            case 0x32:
                // Screen 0x32 also draws itemPanel.drawVersion in red at (88, 218) before the
                // panel drawing it shares with 0x33.
                graphics.setColor(0x00ff0000);
                Assets.itemPanel.drawVersion(graphics, 0x58, 0x00da);
                // falls through to draw the panel like screen 0x33
            case 0x33:
                paintItems(graphics, scene);
                Assets.drawText(graphics, titleId, 0x58 + slideOffset, 0x02, 0x11, 0x00);
                // The panel gets slideOffset so it slides together with the title.
                Assets.itemPanel.setHomeOffset(slideOffset);
                Assets.itemPanel.paint(graphics);
                Assets.paintSoftKeys(graphics, 0x07, -1);
                return;
            case 0x34:
            case 0x35:
            case 0x36:
                paintItems(graphics, scene);
                if (titleId != -1) Assets.drawText(graphics, titleId, 0x58 + slideOffset, 0x02, 0x11, 0x00);
                Assets.itemPanel.setHomeOffset(slideOffset);
                Assets.itemPanel.paint(graphics);
                Assets.paintSoftKeys(graphics, 0x05, 0x04);
                return;
            case 0x37:
                paintItems(graphics, scene);
                if (titleId != -1) Assets.drawText(graphics, titleId, 0x58 + slideOffset, 0x02, 0x11, 0x00);
                // The selector is drawn with the current languageSlot and follows the slide.
                Assets.itemPanel.paintSelector(graphics, languageSlot, slideOffset);
                return;
            default:
                return;
        }
    }

    /**
     * Starts a slide from offset 0 with a step of 1. paintItems doubles the step each frame, so
     * the outward phase speeds up.
     */
    private void beginTransition(boolean instant) {
        if (instant) {
            slideState = 0x01;
        } else {
            slideState = 0x04;
        }
        slideOffset = 0x00;
        slideStep = 0x01;
    }

    /**
     * Advances the slide by one frame, then lays out the current list with its cursor and its
     * markers.
     */
    public final void paintItems(Graphics graphics, Scene scene) {
        switch (slideState) {
            case 0x00:
                slideOffset = 0x00;
                break;
            case 0x01:
                // Outward to the left: the step doubles each frame, giving offsets -1, -3, -7 and
                // so on to -255. After eight frames the offset passes -176 and state 2 follows.
                // The background scrolls left by 8 plus a quarter of the offset's size.
                scrollBackground(-(0x08 + Math.abs(slideOffset >> 0x02)));
                slideOffset -= slideStep;
                slideStep <<= 0x01;
                if (slideOffset < -0xb0) {
                    slideState = 0x02;
                    break;
                }
                break;
            // Swap frame: the pending screen becomes current, with its content parked 176 pixels
            // to the right. It then falls into state 3, so the content already moves on this
            // frame.
            case 0x02:
                slideState = 0x03;
                slideOffset = 0xb0;
                slideStep = 0x2c;
                screenId = nextScreen;
                if (screenId == 0x00) {
                    titleId = -1;
                }
                selectedIndex = nextIndex;
                titleId = nextTitleId;
                cursorPieces = 0x00;
                cursorTarget = 0x00;
            // Inward phase: the step runs 44, 28 and then stays at 12. From 176 the offsets run
            // 132, 104, 92, 80 and so on down to 8; the next step goes below 0, is clamped to 0
            // and ends the slide.
            case 0x03:
                scrollBackground(-(0x08 + Math.abs(slideOffset >> 0x02)));
                slideOffset -= slideStep;
                if (slideStep > 0x18) {
                    slideStep -= 0x10;
                }
                if (slideOffset < 0x00) {
                    slideOffset = 0x00;
                    slideState = 0x00;
                    break;
                }
                break;
            // Mirror of states 1 to 3: the content leaves to the right, the new screen is parked
            // at -176 and comes in from the left.
            case 0x04:
                scrollBackground(0x08 + Math.abs(slideOffset >> 0x02));
                slideOffset += slideStep;
                slideStep <<= 0x01;
                if (slideOffset > 0xb0) {
                    slideState = 0x05;
                    break;
                }
                break;
            case 0x05:
                slideState = 0x06;
                slideOffset = -0xb0;
                slideStep = 0x2c;
                screenId = nextScreen;
                if (screenId == 0x00) {
                    titleId = -1;
                }
                selectedIndex = nextIndex;
                titleId = nextTitleId;
                cursorPieces = 0x00;
                cursorTarget = 0x00;
            case 0x06:
                scrollBackground(0x08 + Math.abs(slideOffset >> 0x02));
                slideOffset += slideStep;
                if (slideStep > 0x18) {
                    slideStep -= 0x10;
                }
                if (slideOffset > 0x00) {
                    slideOffset = 0x00;
                    slideState = 0x00;
                    break;
                }
                break;
        }
        baseX = 0x14 + slideOffset;
        rowY = 0x18;
        rowHeight = 0x18;
        // Only ids that have a menuItems row get a list and a cursor.
        if (screenId < menuItems.length) {
            try {
                // The cursor is textWidth / 16 + 2 pieces, at least 3. Each piece is one 16-pixel
                // cursor frame, so a text width of 100 gives 8 pieces. cursorPieces grows by 2 a
                // frame up to that target and is capped at 10 (160 pixels), so the bar draws out
                // after each move.
                cursorTarget = (Assets.itemPanel.textWidth(menuItems[screenId][selectedIndex]) >> 0x04) + 0x02;
                if (cursorTarget < 0x03) {
                    cursorTarget = 0x03;
                }
            } catch (Exception ex) {
                cursorTarget = 0x03;
            }
            if (cursorPieces < cursorTarget) {
                cursorPieces += 0x02;
                if (cursorPieces > cursorTarget) {
                    cursorPieces = cursorTarget;
                }
                if (cursorPieces > 0x0a) {
                    cursorPieces = 0x0a;
                }
            }
            graphics.setClip(0x00, 0x00, 0xb0, 0xdc);
            if (titleId != -1) Assets.drawText(graphics, titleId, 0x58 + slideOffset, 0x02, 0x11, 0x00);
            itemIndex = 0x00;
            while (itemIndex < menuItems[screenId].length) {
                // The selection bar is drawn before the row text, so the text lies on top. The bar
                // starts 12 pixels left of the text, and each piece is one sprite width further
                // right.
                if (selectedIndex == itemIndex) {
                    for (int piece = 0; piece < cursorPieces; piece++) {
                        if (piece == 0) {
                            cursorSprite.setFrame(0x00);
                        } else if (piece == cursorPieces - 1) {
                            cursorSprite.setFrame(0x02);
                        } else {
                            cursorSprite.setFrame(0x01);
                        }
                        cursorSprite.setPosition(baseX - 12 + piece * cursorSprite.getWidth(), rowY);
                        cursorSprite.paint(graphics);
                    }
                }
                Assets.drawText(graphics, menuItems[screenId][itemIndex], baseX, rowY, 0x14, 0x00);
                // Challenge entries 0x21 and 0x23 show a lock at x 144 while Game.unlocked[1] or
                // Game.unlocked[2] is false, the same checks update makes on screen 0x0d.
                if (menuItems[screenId][itemIndex] == 0x21 && !Game.unlocked[0x01]) {
                    scene.sprites[Assets.lockSpriteIndex].setFrame(0x00);
                    scene.sprites[Assets.lockSpriteIndex].setPosition(0x90 + slideOffset, rowY + 0x02);
                    scene.sprites[Assets.lockSpriteIndex].paint(graphics);
                } else if (menuItems[screenId][itemIndex] == 0x23 && !Game.unlocked[0x02]) {
                    scene.sprites[Assets.lockSpriteIndex].setFrame(0x00);
                    scene.sprites[Assets.lockSpriteIndex].setPosition(0x90 + slideOffset, rowY + 0x02);
                    scene.sprites[Assets.lockSpriteIndex].paint(graphics);
                }
                // Toggle boxes for 0x24 (musicEnabled) and 0x26 (soundEnabled) are green when on and
                // red when off.
                if (menuItems[screenId][itemIndex] == 0x24) {
                    if (musicEnabled) {
                        graphics.setColor(65280);
                    } else {
                        graphics.setColor(16711680);
                    }
                    graphics.fillRect(0x94 + slideOffset, rowY - 0x02, 0x18, 0x10);
                    graphics.setColor(0x00);
                    graphics.drawRect(0x94 + slideOffset, rowY - 0x02, 0x18, 0x10);
                } else if (menuItems[screenId][itemIndex] == 0x26) {
                    if (soundEnabled) {
                        graphics.setColor(65280);
                    } else {
                        graphics.setColor(16711680);
                    }
                    graphics.fillRect(0x94 + slideOffset, rowY - 0x02, 0x18, 0x10);
                    graphics.setColor(0x00);
                    graphics.drawRect(0x94 + slideOffset, rowY - 0x02, 0x18, 0x10);
                }
                rowY += rowHeight;
                itemIndex++;
            }
        }
    }

    /**
     * Adds to shakeAmount, which sets both how long and how far the screen shakes, capped at 30.
     */
    public final void shake(int amount) {
        shakeAmount += amount;
        if (shakeAmount > 0x1e) {
            shakeAmount = 0x1e;
        }
    }

    /**
     * Starts with no black frame; stepFadeIn then closes a black frame in from the edges.
     */
    public final void startFadeIn() {
        fadeOffset = 0x00;
        fadeSpeed = 0x00;
        fadingIn = true;
        fadeDone = false;
    }

    /**
     * Starts fully covered (offset 88) for stepFadeOut to open.
     */
    public final void startFadeOut() {
        fadeOffset = 0x58;
        fadeSpeed = 0x00;
        fadingIn = false;
        fadeDone = false;
    }

    /**
     * Offsets run 0, 2, 6, 12, 20, 30, 42, 56, 72 and then 90, which is clamped to 88. The tenth
     * call therefore returns true and clears fadingIn.
     */
    public final boolean stepFadeIn() {
        fadeOffset += fadeSpeed;
        fadeSpeed += 0x02;
        if (fadeOffset >= 0x58) {
            fadingIn = false;
            fadeSpeed = 0x00;
            fadeOffset = 0x58;
            return true;
        }
        return false;
    }

    /**
     * From 88 the offsets run 88, 86, 82, 76, 68, 58, 46, 32, 16 and -2, so the tenth call returns
     * true and sets fadeDone; the value is left unclamped.
     */
    public final boolean stepFadeOut() {
        fadeOffset -= fadeSpeed;
        fadeSpeed += 0x02;
        if (fadeOffset <= 0x00) {
            fadeDone = true;
            return true;
        }
        return false;
    }

    public final void paintWithFade(Graphics graphics, boolean withBackground) {
        paintFade(graphics, withBackground, true);
    }

    /**
     * Draws four black bars, fadeOffset wide, along the top, bottom, left and right edges over the
     * optional background, then optionally the logo at its resting place plus the shake.
     */
    public final void paintFade(Graphics graphics, boolean withBackground, boolean withLogo) {
        graphics.setClip(0x00, 0x00, 0xb0, 0xdc);
        if (withBackground) {
            paintBackground(graphics, false);
        }
        graphics.setClip(0x00, 0x00, 0xb0, 0xdc);
        graphics.setColor(0x00);
        graphics.fillRect(0x00, 0x00, 0xb0, fadeOffset);
        graphics.fillRect(0x00, 0xdc - fadeOffset, 0xb0, fadeOffset);
        graphics.fillRect(0x00, 0x00, fadeOffset, 0xdc);
        graphics.fillRect(0xb0 - fadeOffset, 0x00, fadeOffset, 0xdc);
        if (withLogo) paintLogo(graphics, 0x00, 0x00);
    }

    /**
     * Fills the screen with the base colour, takes one step of shake, then tiles both strips
     * across the width.
     */
    public final void paintBackground(Graphics graphics, boolean withLogo) {
        graphics.setClip(0x00, 0x00, 0xb0, 0xdc);
        graphics.setColor(0xcac19b);
        graphics.fillRect(0x00, 0x00, 0xb0, 0xdc);
        if (shakeAmount > 0x00) {
            shakeX = Assets.random(shakeAmount) - (shakeAmount >> 0x01);
            this.shakeY = Assets.random(shakeAmount) - (shakeAmount >> 0x01);
            shakeAmount--;
        }
        if (upperStrip != null) {
            // Tiling starts one strip width left of the scroll phase. With the phase between minus
            // and plus one width, the first tile starts left of x 0. With a 64-pixel strip and a
            // phase of -10, tiles land at -74, -10, 54 and 118.
            int tile = upperScroll - upperStrip.getWidth();
            while (tile < 0xb0) {
                graphics.drawImage(upperStrip, tile + shakeX,  0x00 + this.shakeY, 0x14);
                tile += upperStrip.getWidth();
            }
        }
        if (lowerStrip != null) {
            int tile = lowerScroll - lowerStrip.getWidth();
            while (tile < 0xb0) {
                // The lower strip is aligned to the bottom by subtracting its height from 220.
                graphics.drawImage(lowerStrip, tile + shakeX, 0xdc - lowerStrip.getHeight() + this.shakeY, 0x14);
                tile += lowerStrip.getWidth();
            }
        }
        if (withLogo) paintLogo(graphics, 0x00, 0x00);
    }

    /**
     * Centres the logo on (88, 110), the middle of the 176 by 220 screen, offset by the shake and
     * by dx and dy.
     */
    public final void paintLogo(Graphics graphics, int dx, int dy) {
        if (logoImage != null) {
            graphics.drawImage(logoImage, 0x58 - (logoImage.getWidth() >> 0x01) + shakeX + dx, 0x6e - (logoImage.getHeight() >> 0x01) + shakeY + dy, 0x14);
        }
    }

    /**
     * Moves the lower strip by the full delta and the upper strip by a quarter; a positive delta
     * scrolls right. Only the slide states in paintItems call it.
     */
    private void scrollBackground(int delta) {
        if (upperStrip != null) {
            upperScroll += delta >> 0x02;
            // Java's % keeps the sign, so upperScroll and lowerScroll stay strictly between minus and plus
            // the strip width. The upper strip moves a quarter as far, and >> rounds toward minus
            // infinity. A delta of -23 moves the lower strip 23 pixels and the upper strip 6.
            upperScroll %= upperStrip.getWidth();
            lowerScroll += delta;
            lowerScroll %= lowerStrip.getWidth();
        }
    }

    /**
     * Draws the code entry grid centred on (x, y). It is a 10 by 5 grid of 12 by 14 cells whose
     * top-left is (x - 60, y - 28), with a framed delete key in cell 49 and the cursor highlight.
     * Below it is a box holding the five entered characters.
     */
    private void paintEntry(Graphics graphics, int x, int y, int cursor) {
        int left = x - 0x3c;
        int top = y - 0x1c;
        Renderer.setGraphics(graphics);
        // The char set is reloaded on every paint, which refreshes charCount and lastIndex.
        charSet = Renderer.loadText(201, null);
        charCount = charSet.charCount;
        lastIndex = charCount - 1;
        graphics.setColor(0x990000);
        // The border is tiled from itemImages[0] inside a clip slightly larger than the grid. Each
        // tile steps by its size minus 8, so neighbouring tiles overlap.
        graphics.setClip(left - 0x02, top - 0x02, 0x7f, 0x4d);
        for (int pos = 0x00; pos < 0x7f; pos += itemImages[0].getWidth() - 0x08) {
            graphics.drawImage(itemImages[0], left - 0x04 + pos, top - 0x28 + 0x03, 0x14);
            graphics.drawImage(itemImages[0], left - 0x04 + pos, top + 0x46 + 0x05 - 0x2b, 0x14);
        }
        for (int pos = 0x00; pos < 0x4d; pos += itemImages[0].getHeight() - 0x08) {
            graphics.drawImage(itemImages[0], left - 0x04 - 0x25, top - 0x08 + pos, 0x14);
            graphics.drawImage(itemImages[0], left - 0x04 + 0x78 - 0x29, top - 0x08 + pos, 0x14);
        }
        // Two copies of upperStrip fill the grid background inside a 123 by 73 clip.
        graphics.setClip(left, top, 0x7b, 0x49);
        graphics.drawImage(upperStrip, left, top, 0x14);
        graphics.drawImage(upperStrip, left + upperStrip.getWidth(), top, 0x14);
        graphics.setClip(0x00, 0x00, 0xb0, 0xdc);
        // The delete key sits at left + 108, top + 56. That is column 9, row 4 of the grid, cell
        // 49, the same cell updateEntry treats as delete.
        graphics.drawRect(left + 0x6c, top + 0x38 , 0x0c, 0x0e);
        graphics.setColor(204);
        graphics.fillRect(left + 0x6c + 0x01, top + 0x38 + 0x01, 0x0b, 0x0d);
        graphics.setColor(0xa14544);
        // Highlights the cursor cell, which is 12 by 14 pixels. Cursor 23 is column 3, row 2, drawn
        // at left+36, top+28.
        graphics.fillRect(left + 0x0c * (cursor % 0x0a), top + 0x0e * (cursor / 0x0a), 0x0d, 0x0f);
        graphics.setColor(0x962224);
        graphics.drawRect(left + 0x0c * (cursor % 0x0a), top + 0x0e * (cursor / 0x0a), 0x0d, 0x0f);
        graphics.setColor(0x00ffffff);
        // arrow on the delete key
        graphics.drawLine(left + 0x6c + 0x02, top + 0x38 + 0x07, left + 0x6c + 0x07 + 0x02, top + 0x38 + 0x07);
        graphics.drawLine(left + 0x6c + 0x02, top + 0x38 + 0x07, left + 0x6c + 0x02 + 0x02, top + 0x38 + 0x07 - 0x03);
        graphics.drawLine(left + 0x6c + 0x02, top + 0x38 + 0x07, left + 0x6c + 0x02 + 0x02, top + 0x38 + 0x07 + 0x03);
        int row = 0;
        while (row < 0x05) {
            for (int col = 0; col < 0x0a; col++) {
                // Only cells below charCount get a glyph; the lastIndex cell shows a white bar
                // instead of its character.
                if (row * 0x0a + col < charCount) {
                    if (row * 0x0a + col == lastIndex) {
                        graphics.setColor(0x00ffffff);
                        graphics.fillRect(left + col * 0x0c + 0x02, top + row * 0x0e + 0x0e - 0x05, 0x09, 0x03);
                        graphics.setColor(0x00);
                        graphics.drawRect(left + col * 0x0c + 0x02, top + row * 0x0e + 0x0e - 0x05, 0x09, 0x03);
                    } else {
                        Renderer.drawChar(charSet, row * 0x0a + col, 0x01, left + col * 0x0c + 0x06, top + row * 0x0e  - 0x01, 0x11);
                    }
                }
            }
            row++;
        }
        // The entered-code box sits 84 pixels below the grid top. Its five glyphs are 12 pixels
        // apart, starting 24 pixels left of x.
        top += 0x54;
        graphics.setClip(x - 0x1e - 0x02, top + 0x01 - 0x02, 0x41, 0x13);
        for (int pos = 0x00; pos < 0x7f; pos += itemImages[0].getWidth() - 0x08) {
            graphics.drawImage(itemImages[0], x - 0x1e - 0x02 - 0x0a + pos, top + 0x01 - 0x1b, 0x14);
        }
        graphics.setClip(x - 0x1e, top + 0x01, 0x3d, 0x0f);
        graphics.drawImage(upperStrip, x - 0x1e, top + 0x01, 0x14);
        graphics.drawImage(upperStrip, x - 0x1e + upperStrip.getWidth(), top + 0x01, 0x14);
        graphics.setClip(0x00, 0x00, 0xb0, 0xdc);
        graphics.setColor(0x00ffffff);
        row = 0;
        while (row < 0x05) {
            // Positions not yet used hold lastIndex, so they show that character's glyph.
            Renderer.drawChar(charSet, enteredChars[row], 0x01, 0x06 + x - 0x1e + row * 0x0c, top, 0x11);
            row++;
        }
    }

    /**
     * Draws the code entry page: the background, itemPanel.drawText with 0x3c centred at the top,
     * and the grid centred at (88, 80). Both the text and the grid follow slideOffset.
     */
    public final void paintPanel(Graphics graphics) {
        paintBackground(graphics, false);
        Assets.itemPanel.drawText(graphics, 0x3c, 0x58 + slideOffset, 0x0a, 0x11);
        paintEntry(graphics, 0x58 + slideOffset, 0x50, charCursor);
    }

    /**
     * Reloads the character set and empties the code: every position gets lastIndex and the cursor
     * returns to cell 0. Each path into screen 0x02 except the back key of 0x03 calls it first, so
     * backing up from 0x03 keeps the entry.
     */
    public final void resetEntry() {
        charSet = Renderer.loadText(201, null);
        charCount = charSet.charCount;
        lastIndex = charCount - 1;
        enteredCount = 0x00;
        charCursor = 0x00;
        int i = 0x00;
        while (i < 0x05) {
            enteredChars[i] = lastIndex;
            i++;
        }
    }

    public final void updateEntry() {
        // Direction flags add up, so two at once combine: right plus down moves 11 cells.
        if (Assets.keyRight) charCursor++;
        if (Assets.keyLeft) charCursor--;
        if (Assets.keyUp) charCursor -= 0x0a;
        if (Assets.keyDown) charCursor += 0x0a;
        // Wrap into 0..0x31. Moving down from 45 gives 55, which becomes 5. Moving left from 0
        // gives -1, which becomes 49. charCursor is a byte but stays within -10..59 here.
        if (charCursor >= 0x32) {
            charCursor -= 0x32;
        }
        if (charCursor < 0x00) {
            charCursor += 0x32;
        }
        // Cells from charCount to 0x30 hold no character. Landing on one jumps to the delete key
        // when moving right or up, otherwise back to the last character. This check runs after
        // the wrap above, so moving up from the top row cannot stop on an empty cell.
        if (charCursor >= charCount && charCursor < 0x31) {
            if (Assets.keyRight | Assets.keyUp) {
                charCursor = 0x31;
            } else {
                charCursor = (byte)(charCount - 1);
            }
        }
        // Each fire press rebuilds Assets.nameCode from all five positions. Entries 1, 2, 3, 4, 5
        // give -(1073741824 + 16777216 + 524288 + 12288 + 256 + 5) = -1091055877. With indices
        // below 64 the 0x40000000 term keeps the code negative, so it is non-zero.
        if (Assets.keyFire) {
            // Fire on the delete cell removes the last character by putting lastIndex back. On any
            // other cell it appends while fewer than five are entered, and further presses are
            // ignored.
            if (charCursor == 0x31) {
                if (enteredCount > 0x00) {
                    enteredCount--;
                    enteredChars[enteredCount] = lastIndex;
                }
            } else if (enteredCount < 0x05) {
                enteredChars[enteredCount] = charCursor;
                enteredCount++;
            }
            Assets.keyFire = false;
            // packs the five entered characters, six bits each, into a negative code
            Assets.nameCode = -(0x40000000 + (enteredChars[0x00] << 0x18) + (enteredChars[0x01] << 0x12) + (enteredChars[0x02] << 0x0c) + (enteredChars[0x03] << 0x06) + enteredChars[0x04]);
        } else if (Assets.keyClear) {
            // The clear key deletes like the delete cell, but it rebuilds the code only when
            // something was removed.
            Assets.keyClear = false;
            if (enteredCount > 0x00) {
                enteredCount--;
                enteredChars[enteredCount] = lastIndex;
                // the code follows the name here too, as on the delete cell
                Assets.nameCode = -(0x40000000 + (enteredChars[0x00] << 0x18) + (enteredChars[0x01] << 0x12) + (enteredChars[0x02] << 0x0c) + (enteredChars[0x03] << 0x06) + enteredChars[0x04]);
            }
        }
        // Direction flags are cleared after each call so that a press moves the cursor one step;
        // fire and clear are cleared above.
        Assets.keyRight = false;
        Assets.keyLeft = false;
        Assets.keyUp = false;
        Assets.keyDown = false;
    }

    /**
     * Runs the startup sequence one step per call. It returns true only when the sound prompt is
     * answered, with musicEnabled set from the answer.
     */
    public final boolean advanceLoad() {
        switch (loadStage) {
            case 0x00:
                loadImages();
                Assets.itemPanel.loadFonts();
                // loadIndex returns a negative value when a slot must be chosen by hand, with the
                // starting slot encoded as -1 - slot: -3 starts the chooser on slot 2. A
                // non-negative result is applied at once, and the chooser is skipped.
                languageSlot = Assets.itemPanel.loadIndex(Assets.storedSlot());
                if (languageSlot < 0x00) {
                    languageSlot = -1 - languageSlot;
                    loadStage = 0x01;
                } else {
                    Assets.itemPanel.applySelection((byte)languageSlot);
                    loadStage = 0x03;
                }
                // Replaces row 0 without the 0x19 entry, the one that opens store.
                if(StoreScreen.disabled)
                    menuItems[0] = new int[] {0x16,0x00f1,0x18,0x1a,0x00cc,0x1b};
                break;
            case 0x01:
                // Stage 1 cycles languageSlot with wrap-around, like screen 0x37. Confirming moves
                // to stage 2, which applies the slot on the next call.
                if (Assets.keyUp) {
                    Assets.keyUp = false;
                    languageSlot--;
                    if (languageSlot < 0x00) {
                        languageSlot = ItemPanel.itemCount - 1;
                        return false;
                    }
                    return false;
                } else if (Assets.keyDown) {
                    Assets.keyDown = false;
                    languageSlot++;
                    if (languageSlot >= ItemPanel.itemCount) {
                        languageSlot = 0x00;
                    }
                    return false;
                } else if (Assets.leftSoftPressed() || Assets.keyFire) {
                    Assets.keyFire = false;
                    loadStage = 0x02;
                    return false;
                }
                return false;
            case 0x02:
                Assets.itemPanel.applySelection((byte)languageSlot);
                loadStage = 0x03;
                return false;
            case 0x03:
                // The left soft key turns music on and the right soft key turns it off. While
                // keyExit is set, the right soft key is not read and the prompt stays.
                if (Assets.leftSoftPressed()) {
                    musicEnabled = true;
                    return true;
                } else if (Assets.keyExit || !Assets.rightSoftPressed()) {
                    return false;
                }
                musicEnabled = false;
                return true;
        }
        return false;
    }

    /**
     * Draws nothing until the images have loaded; stage 2 shows only the background for the one
     * call it lasts.
     */
    public final void paintIfLoaded(Graphics graphics) {
        if (assetsLoaded) {
            paintBackground(graphics, false);
            switch (loadStage) {
                case 0x00:
                    return;
                case 0x01:
                    Assets.itemPanel.paintSelector(graphics, languageSlot, 0x00);
                    return;
                case 0x03:
                    // Anchor 0x03 is Graphics.HCENTER | Graphics.VCENTER, so the icon is centred
                    // on the middle of the screen at (88, 110).
                    graphics.drawImage(speakerIcon, 0x58, 0x6e, 0x03);
                    Assets.paintSoftKeys(graphics, 0x05, 0x04);
                    return;
                default:
                    break;
            }
        }
    }
}
