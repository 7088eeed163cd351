package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runs one scene at a time, chosen by currentState. enterState sets a scene up and update advances
 * it once per frame. Most fields are static, so every instance shares them.
 */
public final class Game
{
    public static boolean restorePending = false;
    public static boolean introMode = false;
    public int savedStage;
    public int savedPlayerX;
    public int savedPlayerY;
    public int savedMapOriginX;
    public int savedMapOriginY;
    public int savedMapWidth;
    public int savedMapHeight;
    public int accel2;
    /**
     * Besides its name, this value caps the pan speed in scene 14. With 10, the camera moves at
     * most 10 pixels per frame.
     */
    public int lives = 10;
    public int distance2;
    public int targetX;
    public int glideCenterX;
    public int glideCenterY;
    public static int sceneCounter = 0;
    public static int sceneTimer = 0;
    public static int sceneType;
    public static boolean[] areaFlags = new boolean[3];
    public static boolean[] itemFlags = new boolean[6];
    public static boolean[] doorFlags = new boolean[6];
    public static boolean[] eventFlags = new boolean[5];
    private int sequenceStep;
    public static Image overlayImage;
    public static Sprite overlaySprite;
    private int sceneBurstTimer;
    public static int pendingLevel;
    public int[][] tileGrid = new int[10][13];
    public static int[] itemCounts = new int[7];
    /**
     * No case handles -1, so until the first enterState call update only does the shared checks
     * and scene setup does nothing.
     */
    public static int currentState = -1;
    public static int gameStageIndex;
    private int accel;
    private int cameraVelX;
    private int distance;
    private int spawnY;
    private int crashX;
    private int crashY;
    private int dropHeight;
    /**
     * Phase 1 of scene 11 reuses this as a frame counter rather than a step size.
     */
    private int dropSpeed;
    private int dropPhase;
    private int sceneDelay;
    private int roadStartY;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int mapWidth;
    public static int mapHeight;
    private int dialogStep;
    private long startTime;
    private int timeLimitMs;
    private int arrivalTimer;
    public static int pendingSceneTransition;
    private boolean transitionStarted;
    public int previousState;
    public static boolean pendingLevelNavigate = false;
    public static boolean pauseAllowed;
    private boolean inputLocked = false;
    private boolean inputHeld = false;
    public int regionItemCount;
    private boolean cutscenePlaying;
    private int cutsceneFrame;
    public boolean advancing;
    public static boolean advanceDone = false;

    /**
     * Sets up scene sceneId. When restorePending is set and no advance is running, the current
     * scene is rebuilt instead, and the saved stage, map window and player position are put back
     * after setup.
     */
    public final void enterState(MenuScreen exitUi, int sceneId)
    {
        // When restoring, remember the current position so it can be put back after the setup below
        if (!advancing && restorePending)
        {
            // The requested scene is replaced, so a restore always re-enters the scene that is
            // already active.
            sceneId = currentState;
            savedStage = gameStageIndex;
            savedPlayerX = Controller.playerX;
            savedPlayerY = Controller.playerY;
            savedMapOriginX = mapOriginX;
            savedMapOriginY = mapOriginY;
            savedMapWidth = mapWidth;
            savedMapHeight = mapHeight;
        }

        // This must be recorded before currentState changes, because scene 4 reads it to tell
        // whether it was reached from scene 2.
        previousState = currentState;
        currentState = sceneId;
        Assets.clearWarnings();
        switch (currentState)
        {
            case 1:
            {
                introMode = true;
                sceneType = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 16;
                mapHeight = 53;
                pauseAllowed = false;

                // Lazy-load mustang bonnet and carproblem sprites
                if (Assets.mustangBonnetSprite == null)
                {
                    try
                    {
                        // Both sprites load together, so only the bonnet sprite is checked to tell
                        // whether loading is still needed.
                        Assets.mustangBonnetSprite = new Sprite(Image
                                .createImage("/fs3_mustang_bonnetframes.png"), 49, 40);
                        Assets.carProblemSprite = new Sprite(Image
                                .createImage("/fs3_player_carproblem.png"), 28, 60);
                        // Anchors the sprite at its bottom centre, which is (14, 60) for a 28x60
                        // frame.
                        Assets.carProblemSprite.defineReferencePixel(
                                Assets.carProblemSprite.getWidth() >> 1, Assets.carProblemSprite
                                        .getHeight());
                    }
                    catch (Exception exception)
                    {
                    }
                }

                clearTriggers();
                gameStageIndex = 0;
                dialogStep = 1;
                Assets.signPanel.setupPanel(-1, 114, 128, 0, 172, 165, 88, 110);
                startTime = System.currentTimeMillis();
                timeLimitMs = 5000;

                Controller.scrollX = 256;
                Controller.scrollY = 1664;
                accel = 0;
                cameraVelX = 0;
                roadStartY = 952;
                // With these values, distance = 192 - (1664 - 952) = -520.
                distance = 192 - (Controller.scrollY - roadStartY);
                spawnY = 977;

                resetPlayer(256, 1024);
                Assets.backdrop.setScene(0, 0);
            }
            break;

            case 2:
            {
                sceneType = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 16;
                mapHeight = 53;
                pauseAllowed = false;
                gameStageIndex = 0;
                dialogStep = 1;
                showMessage(173);
                startTime = System.currentTimeMillis();
                timeLimitMs = 5000;
                Controller.scrollX = 256;
                Controller.scrollY = 425;
                accel = 0;
                cameraVelX = 0;
                roadStartY = 425;
                clearTriggers();
                Assets.actors.clear();
                Assets.actors.place(1, 290, 420, 0);
                resetPlayer(256, 450);
                Assets.backdrop.setScene(0, 1);
            }
            break;

            case 4:
            {
                sceneType = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 40;
                mapHeight = 32;
                pauseAllowed = true;

                // Arriving from the intro dialog starts at the first stage
                if (previousState == 2)
                {
                    gameStageIndex = 0;
                    // Only the path from scene 2 sets arrivalTimer. Any other arrival starts at
                    // stage 1.
                    arrivalTimer = 20;
                }
                else
                {
                    gameStageIndex = 1;
                }

                pendingSceneTransition = 0;
                Assets.transition.reset();
                Assets.actors.stopAll();

                distance = 127;
                spawnY = 704;
                // The camera starts at (127, 704), the same values stored in distance and spawnY.
                Controller.scrollX = distance;
                Controller.scrollY = spawnY;
                sceneDelay = 72;
                Assets.actors.clear();
                clearTriggers();

                if (AppFlags.useBonus)
                {
                    Assets.actors.place(0, 380, 650, 3);
                    Assets.actors.place(1, 350, 670, 0);
                    Assets.actors.place(2, 576, 650, 3);
                    Assets.actors.place(3, 606, 670, 0);
                    Assets.actors.place(4, 480, 680, 5);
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
                    // Actor 11 and its slot appear only while itemCounts[1] is below 1.
                    if (itemCounts[1] < 1)
                    {
                        Assets.actors.place(11, 116, 374, 0);
                        addSlot(96, 384, 80, 8, 1, 128, 432, 190, 4, 128, 384);
                    }
                    addSlot(196, 904, 80, -1, 0, 0, 0, 219, -1, 0, 0);
                    addSlot(392, 904, 80, -1, 0, 0, 0, 220, -1, 0, 0);
                    addSlot(738, 904, 80, -1, 0, 0, 0, 219, -1, 0, 0);
                    addSlot(900, 904, 80, -1, 0, 0, 0, 220, -1, 0, 0);
                    resetPlayer(640, 680);
                }

                Assets.addIntSnowAnimation(1131, 140, 14);
                Assets.addIntSnowAnimation(748, 238, 14);
                Assets.addIntSnowAnimation(557, 366, 14);
                Assets.addIntSnowAnimation(620, 559, 14);
                Assets.addIntSnowAnimation(173, 590, 14);
                Assets.addIntSnowAnimation(333, 590, 14);
                Assets.addIntSnowAnimation(685, 590, 14);
                Assets.addIntSnowAnimation(876, 590, 14);
                Assets.addIntSnowAnimation(1100, 590, 14);
                Assets.addIntSnowAnimation(44, 845, 14);
                Assets.addIntSnowAnimation(107, 909, 14);
                Assets.addIntSnowAnimation(300, 846, 14);
                Assets.addIntSnowAnimation(780, 844, 14);
                Assets.addIntSnowAnimation(1004, 909, 14);
                Assets.addIntSnowAnimation(1227, 876, 14);
                Assets.addIntSnowAnimation(194, 904, 20);
                Assets.addIntSnowAnimation(386, 906, 20);
                Assets.addIntSnowAnimation(736, 909, 20);
                Assets.addIntSnowAnimation(898, 907, 20);
                Assets.addIntSnowAnimation(173, 886, 12);
                Assets.addIntSnowAnimation(430, 916, 12);
                Assets.addIntSnowAnimation(718, 886, 12);
                Assets.addIntSnowAnimation(941, 916, 12);
                Assets.addIntSnowAnimation(926, 286, 8);

                // The value returned for this last entry is kept in sceneBurstTimer.
                sceneBurstTimer = Assets.addIntSnowAnimation(0, 0, 48);
                Assets.backdrop.setScene(0, 2);
            }
            break;

            case 5:
            {
                sceneType = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 16;
                mapHeight = 17;
                pauseAllowed = true;
                Assets.transition.reset();
                gameStageIndex = 0;
                pendingSceneTransition = 0;
                Assets.actors.clear();
                clearTriggers();

                Assets.actors.place(0, 220, 379, 3);
                Assets.actors.place(1, 280, 366, 0);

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
                sceneType = 0;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 38;
                mapHeight = 32;
                pauseAllowed = true;

                Controller.scrollX = 480;
                Controller.scrollY = 680;
                accel = 0;
                cameraVelX = 0;
                roadStartY = 680;
                // Scene 6 measures distance from the starting scroll, so it begins at 480.
                distance = Controller.scrollX;
                spawnY = Controller.scrollY;
                Assets.spriteBackground.clearLayers();

                Assets.backdrop.setScene(0, 4);
            }
            break;

            case 8:
            {
                sceneType = 1;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 44;
                mapHeight = 28;
                pauseAllowed = true;
                Assets.transition.reset();
                gameStageIndex = 0;
                pendingSceneTransition = 0;
                Assets.actors.clear();
                clearTriggers();

                if (AppFlags.useBonus)
                {
                    Assets.actors.place(0, 972, 268, 4);
                    Assets.actors.place(1, 1012, 270, 6);
                    addSlot(992, 288, 50, 8, 2, 992, 272, 154, 7, 992, 308);
                }
                else
                {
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
                sceneType = 1;
                mapOriginX = 0;
                mapOriginY = 18;
                mapWidth = 20;
                mapHeight = 28;
                pauseAllowed = true;
                Assets.transition.reset();
                gameStageIndex = 0;
                pendingSceneTransition = 0;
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
                sceneType = 1;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 18;
                mapHeight = 42;
                pauseAllowed = true;
                Assets.transition.reset();
                gameStageIndex = 0;
                pendingSceneTransition = 0;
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
                sceneType = 1;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 18;
                mapHeight = 42;
                pauseAllowed = true;
                Assets.spriteBackground.clearLayers();
                clearTriggers();

                crashX = 320;
                crashY = 382;
                dropHeight = 128;
                dropSpeed = 10;
                dropPhase = 0;

                resetPlayer(crashX, crashY);
                Assets.actors.place(1, crashX + 32, crashY + 16, 6);
                Assets.backdrop.setScene(1, 3);
            }
            break;

            case 12:
            {
                sceneType = 2;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 44;
                mapHeight = 30;
                pauseAllowed = true;
                Assets.transition.reset();
                pendingSceneTransition = 0;
                Assets.actors.clear();
                clearTriggers();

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

                Assets.addIntSnowAnimation(512, 416, 32);
                Assets.addIntSnowAnimation(896, 416, 32);
                Assets.addIntSnowAnimation(1280, 416, 32);

                sceneBurstTimer = Assets.addIntSnowAnimation(0, 0, 48);

                resetPlayer(736, 562);
                Assets.backdrop.setScene(2, 0);
            }
            break;

            case 13:
            {
                sceneType = 2;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 28;
                mapHeight = 18;
                pauseAllowed = true;
                Assets.transition.reset();
                pendingSceneTransition = 0;
                Assets.actors.clear();
                clearTriggers();

                if (!areaFlags[2])
                {
                    // AppFlags.useBonus is static and is read by the bonus branches of scenes 4,
                    // 5, 8, 9, 10 and 12. Setting it here changes how those scenes are built
                    // later.
                    AppFlags.useBonus = true;
                    AppFlags.bonusAvailable = false;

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
                introMode = false;
                Assets.stopMusic();
                Assets.stopSounds();

                sceneType = 2;
                mapOriginX = 0;
                mapOriginY = 0;
                mapWidth = 28;
                mapHeight = 18;
                pauseAllowed = true;
                Assets.transition.reset();
                pendingSceneTransition = 0;
                Assets.actors.clear();
                clearTriggers();

                Assets.actors.place(0, 408, 350, 5);
                Assets.actors.place(1, 448, 320, 6);
                Assets.actors.place(2, 478, 340, 7);

                resetPlayer(448, 360);

                // Camera sweeps left and right around this point
                targetX = 446;
                // The pan swings between 446 - 192 = 254 and 446 + 192 = 638. It starts at the
                // left end, heading right.
                distance2 = targetX + 192;
                Controller.scrollX = targetX - 192;
                Controller.scrollY = 280;
                glideCenterX = targetX;
                // 280 + 96 = 376.
                glideCenterY = Controller.scrollY + 96;
                Assets.backdrop.setScene(2, 1);
                sequenceStep = 0;
            }
            break;

            default:
                break;
        }

        // This runs for every scene, including the default case where nothing was set up.
        finishSceneSetup();
        // Counted for the new sceneType before any saved position is put back.
        regionItemCount = Assets.spriteBackground.countItems(sceneType);

        // restorePending is cleared only here, after setup, so the check at the top and this one
        // see the same value.
        if (!advancing && restorePending)
        {
            restorePending = false;
            gameStageIndex = savedStage;
            mapOriginX = savedMapOriginX;
            mapOriginY = savedMapOriginY;
            mapWidth = savedMapWidth;
            mapHeight = savedMapHeight;
            // The scene setup may have queued a transition. It is cleared so the restored position
            // is not moved on at once.
            pendingSceneTransition = 0;
            resetPlayer(savedPlayerX, savedPlayerY);
        }
    }

    /**
     * Runs one frame. The early returns are ordered: waiting, cutscene, the item reminder and
     * blackout each stop the frame before scene logic runs.
     */
    public final void update()
    {
        Assets.fullRedraw = false;

        if (Assets.softKeyPressed)
        {
            Assets.softKeyPressed = false;
        }

        if (AppFlags.waitTimer > 0)
        {
            Assets.spriteBackground.updateWaiting();
            return;
        }

        if (Cutscene.active)
        {
            if (Assets.backdrop.step())
            {
                Cutscene.active = false;
                if (pendingLevelNavigate)
                {
                    pendingLevelNavigate = false;
                    AppFlags.waitTimer = 1;
                }
            }
            // Direction flags are cleared every cutscene frame, so presses made during it do not
            // carry into gameplay.
            Assets.upPressed = false;
            Assets.downPressed = false;
            Assets.leftPressed = false;
            Assets.rightPressed = false;
            return;
        }

        if (advancing)
        {
            finishAdvance();
            advancing = false;
            advanceDone = true;
        }

        // While items remain and no transition is queued, frames are counted. Starting from 0,
        // objCountdown passes 40 after 41 frames. After that, every frame shows the panel until
        // confirm sets unlockDirty.
        if (!AppFlags.unlockDirty && Assets.spriteBackground.countItems(sceneType) > 0
                && pendingSceneTransition == 0)
        {
            if (AppFlags.objCountdown > 40)
            {
                // checkScreenReady makes message 202 appear only once.
                if (!AppFlags.checkScreenReady)
                {
                    AppFlags.checkScreenReady = true;
                    showMessage(202);
                }
                Assets.signPanel.update();
                if (Assets.isConfirmPressed())
                {
                    AppFlags.unlockDirty = true;
                }
                return;
            }
            AppFlags.objCountdown++;
        }

        if (AppFlags.screenBlackout)
        {
            Assets.spriteBackground.updatePaused();
            return;
        }

        switch (currentState)
        {
            case 1:
                updateIntro();
                break;

            case 2:
                updateIntroSequence();
                break;

            case 4:
                updateStage4();
                break;

            case 5:
                updateNorth();
                break;

            case 6:
                // Acceleration grows by 1 per frame up to 16 pixels per frame.
                if (++accel > 16)
                {
                    accel = 16;
                }

                Controller.scrollX += accel;
                // distance gets the unclamped step, so the road end is reached even when the
                // scroll is held at a boundary.
                distance += accel;

                // Keep the scroll within the road boundaries
                Controller.scrollX = Assets.actors.clampScroll(Controller.scrollX);

                // Finish the level when reaching the end of the road
                if (distance > (mapWidth + 4) * 32)
                {
                    enterState(Assets.mainScreen, 8);
                    showMessage(135);
                    // This must follow enterState, because scene 8 setup resets
                    // pendingSceneTransition to 0.
                    pendingSceneTransition = 5;
                    transitionStarted = true;
                    Assets.stopMusic();
                    Assets.stopSounds();
                }
                break;

            case 8:
                updateMenu();
                break;

            case 9:
                updateExplore();
                break;

            case 10:
                updateForest();
                break;

            case 11:
                // Dust grows as the drop nears the ground: one burst below 64, two below 32 and
                // three below 16. The same bursts happen again on the way back up.
                if (dropHeight < 64)
                {
                    // The subtraction happens before the shift, so each velocity is (random(6) -
                    // 3) << 15.
                    Assets.mainScreen.particles.spawn(Assets.dustParticle, crashX - 64 + Assets.random(128),
                            crashY + Assets.random(64), Assets.random(6) - 3 << 15, Assets.random(6) - 3 << 15, 10,
                            2);
                }
                if (dropHeight < 32)
                {
                    Assets.mainScreen.particles.spawn(Assets.dustParticle, crashX - 64 + Assets.random(128),
                            crashY + Assets.random(64), Assets.random(6) - 3 << 15, Assets.random(6) - 3 << 15, 10,
                            2);
                }
                if (dropHeight < 16)
                {
                    Assets.mainScreen.particles.spawn(Assets.dustParticle, crashX - 64 + Assets.random(128),
                            crashY + Assets.random(64), Assets.random(6) - 3 << 15, Assets.random(6) - 3 << 15, 10,
                            2);
                }

                switch (dropPhase)
                {
                    case 0:
                        // Falling with a slowing step
                        if (Assets.spriteBackground.mode != 1 && dropHeight > 0)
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
                            dropHeight += dropSpeed;
                            dropSpeed++;
                            break;
                        }
                        enterState(Assets.mainScreen, 12);
                        showMessage(136);
                        // This must follow enterState, because scene 12 setup resets
                        // pendingSceneTransition to 0.
                        pendingSceneTransition = 5;
                        transitionStarted = true;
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
                updateStage13();
                break;

            case 14:
                // Spawns 15 particles per frame across the 176x220 area around the camera.
                for (int i = 0; i < 5; i++)
                {
                    Assets.mainScreen.particles.spawn(Assets.starParticle, Controller.scrollX - 88 + Assets.random(176),
                            Controller.scrollY - 110 + Assets.random(220), 20 - Assets.random(40) << 15,
                            20 - Assets.random(40) << 15, 10, 2);
                    Assets.mainScreen.particles.spawn(Assets.sparkParticle, Controller.scrollX - 88 + Assets.random(176),
                            Controller.scrollY - 110 + Assets.random(220), 20 - Assets.random(40) << 15,
                            20 - Assets.random(40) << 15, 10, 2);
                    Assets.mainScreen.particles.spawn(Assets.glowParticle, Controller.scrollX - 88 + Assets.random(176),
                            Controller.scrollY - 110 + Assets.random(220), 20 - Assets.random(40) << 15,
                            20 - Assets.random(40) << 15, 10, 2);
                }

                // Pan the camera left and right around the target
                if (Controller.scrollX <= distance2)
                {
                    if (++accel2 > lives)
                    {
                        accel2 = lives;
                    }
                    Controller.scrollX += accel2;
                    if (Controller.scrollX > distance2)
                    {
                        distance2 = targetX - 192;
                    }
                }
                else
                {
                    if (--accel2 < -lives)
                    {
                        accel2 = -lives;
                    }
                    Controller.scrollX += accel2;
                    if (Controller.scrollX < distance2)
                    {
                        distance2 = targetX + 192;
                    }
                }

                // glideCenterX stays within 0..2047. It drops 8 per frame, so a single +2048 is
                // always enough to wrap it.
                glideCenterX -= 8;
                if (glideCenterX < 0)
                {
                    glideCenterX += 2048;
                }

                Assets.mainScreen.centerOn(Controller.scrollX, Controller.scrollY);

                if (Assets.isConfirmPressed())
                {
                    // On the easiest difficulty a message is shown once before leaving
                    if (sequenceStep == 0 && AppFlags.difficulty == 0)
                    {
                        showMessage(232);
                        sequenceStep = 1;
                        break;
                    }
                    Assets.menuState = 1;
                    Assets.transition.navigate(0, -1, 0, true);
                }
                break;

            default:
                break;
        }

        // Checked after the scene logic, so a scene that changes pauseAllowed during this frame
        // controls whether pause opens.
        if (Assets.isPausePressed() && pauseAllowed)
        {
            Assets.menuState = 25;
            Assets.menuMode = 2;
        }

        Assets.endFrame();
    }

    /**
     * Drives scene 2 through its stages: fade out, dialog, challenge, closing dialog, fade in,
     * then scene 4.
     */
    private void updateIntroSequence()
    {
        switch (gameStageIndex)
        {
            case 0:
                // Stays in stage 0 until the fade-out reports it is done.
                if (Assets.transition.stepFadeOut())
                {
                    gameStageIndex = 1;
                    return;
                }
                break;

            case 1:
            {
                if (Assets.isConfirmPressed())
                {
                    // Message 173 is shown on entry, so each confirm moves the dialog on one step.
                    // Step 3 ends it and allows pausing.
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
                            gameStageIndex = 2;
                            pauseAllowed = true;
                            break;

                        default:
                            break;
                    }
                }
                Assets.signPanel.update();
                return;
            }

            case 2:
            {
                // Stage 2 lasts one frame, so the challenge starts only once.
                gameStageIndex = 3;
                Assets.challenge.start(256, 388, 2);
                return;
            }

            case 3:
                Assets.challenge.update();
                // Cleared every frame the challenge runs, so pausing stays off even if something
                // else turns it on.
                pauseAllowed = false;

                if (Assets.challenge.finished)
                {
                    gameStageIndex = 4;
                    showSequence(179, 4);
                    dialogStep = 1;
                    return;
                }
                break;

            case 4:
                if (Assets.isConfirmPressed())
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

                        case 3:
                            // Step 3 shows nothing. It keeps the last message on screen until
                            // confirm, then lets the fade-in start.
                            dialogStep++;
                            break;

                        default:
                            break;
                    }
                }

                if (dialogStep < 4)
                {
                    Assets.signPanel.update();
                    return;
                }
                if (Assets.transition.stepFadeIn())
                {
                    // Scene 4 sees previousState 2 here and starts at its stage 0.
                    enterState(Assets.mainScreen, 4);
                }
                break;

            default:
                break;
        }
    }
}
