package unnamed;

public final class Game
{
    public static boolean active=false;
    private int raceTicks,distance,countdownY,sceneHeight;
    private int frameCount;
    private long lastTime;
    private int duration,bonusTimer;
    public int carX,carAngle;
    public int depth,lives=10,score,bonusValue,bubbleY;
    private int cooldown;
    public static int tickCount=0;
    /**
     * One flag per cutscene. Index 0 is checked in updateStage4 and index 2 in updateCave.
     */
    public static boolean[] cutsceneDone=new boolean[3];
    public static boolean[] collectedB=new boolean[6];
    public static boolean[] collectedC=new boolean[5];
    public static int[]     unlockCounts=new int[7];
    public static int stage,exitRequest=0,chapter;
    public static int bestDistance;
    public static int currentType;
    private boolean advancing;
    /**
     * 10 rows of 13 entries each.
     */
    public int[][] tileGrid=new int[10][13];
    public static boolean hasPlayer;

    // Opening sequence: picture panels, scrolling, a fade, then the first dialogue
    private void updateIntro()
    {
        switch(stage)
        {
            case 0:
                Main.cutsceneMode=true;
                if(Main.confirmPressed())
                {
                    // Each confirm shows the next panel (115 to 118). Only frameCount values 1 to
                    // 4 react, so it must be 1 when this stage starts.
                    switch(frameCount)
                    {
                        case 1:
                            Main.dialog.setupPanel(-1,115,0,0,172,165,88,110);
                            frameCount=2;
                            lastTime=System.currentTimeMillis();
                            break;
                        case 2:
                            Main.dialog.setupPanel(-1,116,0,0,172,165,88,110);
                            frameCount=3;
                            lastTime=System.currentTimeMillis();
                            break;
                        case 3:
                            Main.dialog.setupPanel(-1,117,0,0,172,165,88,110);
                            frameCount=4;
                            lastTime=System.currentTimeMillis();
                            break;
                        case 4:
                            Main.dialog.setupPanel(-1,118,0,0,172,165,88,110);
                            stage=1;
                            lastTime=System.currentTimeMillis();
                            bonusTimer=0;
                            break;
                    }
                }
                Main.dialog.update();
                break;
            case 1:
                if(distance<256)
                {
                    CanvasView.scrollY+=raceTicks;
                    // The scroll speed raceTicks is negative: far from sceneHeight it grows to
                    // -16, and within 220 of it it eases back toward -4.
                    if(Math.abs(CanvasView.scrollY-sceneHeight)<220)
                    {
                        if(raceTicks<-4)raceTicks++;
                    }
                    else if(raceTicks>-16)raceTicks--;
                    // Progress counts the real speed when faster than 8, otherwise a floor of 4,
                    // so the scroll ends after 256 units even when slow. At speed 16 that takes 16
                    // ticks.
                    if(Math.abs(raceTicks)>8)distance+=Math.abs(raceTicks);
                    else distance+=4;
                    // Clamps the scroll so it never passes sceneHeight, whatever speed is left
                    // over.
                    if(CanvasView.scrollY<sceneHeight)CanvasView.scrollY=sceneHeight;
                }
                else if(++bonusTimer>25)
                {
                    stage=2;
                    Main.fader.start();
                }
                break;
            case 2:
                if(Main.fader.isDone())
                {
                    CanvasView.layerOffset+=48;
                    stage=3;
                    lastTime=System.currentTimeMillis();
                }
                break;
            case 3:
                // Waits half of duration in milliseconds before stepping the fader, e.g. duration
                // 1000 gives 500 ms; fader.advance() must also report true before the stage moves
                // on.
                if(System.currentTimeMillis()-lastTime>duration>>1)
                    if(Main.fader.advance())
                    {
                        stage=4;
                        lastTime=System.currentTimeMillis();
                        Main.dialog.setupPanel(-1,164,0,0,172,110,88  ,165);
                        addEntryA(123,133);
                        hasPlayer=true;
                    }
                break;
            case 4:
                // Stays here until the entry added with addEntryA has been consumed.
                if(!hasPendingEntries())
                {
                    Main.audio.play(6);
                    stage=5;
                    lastTime=System.currentTimeMillis();
                    showBlink(165);
                }
                break;
            case 5:
                CanvasView.scrollY+=raceTicks;
                if(Math.abs(CanvasView.scrollY-sceneHeight)<220)
                {
                    if(raceTicks<-4)raceTicks++;
                }
                else if(raceTicks>-16)raceTicks--;
                if(CanvasView.scrollY<sceneHeight)
                {
                    CanvasView.scrollY=sceneHeight;
                }
                Main.dialog.update();
                if(Main.confirmPressed())
                {
                    showStill(166);
                    stage=6;
                    frameCount=1;
                    hasPlayer=false;
                }
                break;
            case 6:
                if(Main.confirmPressed())
                {
                    // Confirms alternate blink and still panels 167 to 170. The fifth confirm
                    // leaves for stage 7.
                    switch(frameCount)
                    {
                        case 1:
                            showBlink(167);
                            frameCount++;
                            break;
                        case 2:
                            showStill(168);
                            frameCount++;
                            break;
                        case 3:
                            showBlink(169);
                            frameCount++;
                            break;
                        case 4:
                            showStill(170);
                            frameCount++;
                            break;
                        case 5:
                            stage=7;
                            hasPlayer=true;
                            break;
                    }
                }
                Main.dialog.update();
                break;
            case 7:
                if (Main.fader.isDone())
                    enterState(Main.gameState,2);
                // Cleared on every tick of stage 7, whether or not the fader has finished.
                hasPlayer = false;
                break;
        }
    }

    private void updateStage4()
    {
        switch(stage)
        {
            case 0:
                // Past 640 the advance pauses while bonusTimer counts down. Otherwise it moves 8
                // per tick, so from 0 it crosses 892 after 112 ticks (896).
                if(distance>640&&bonusTimer>0)bonusTimer--;
                else
                {
                    distance+=8;
                    countdownY-=4;
                    Main.fader.advance();
                }
                if(distance>892)
                {
                    showSequence(134,0);
                    bestDistance=5;
                    stage=1;
                    loadStageEvents();
                }
                break;
            case 1:
                // bestDistance selects the sub-mode here: 0 is free movement and the others wait
                // on a dialog before returning to 0.
                switch(bestDistance)
                {
                    case 0:
                        Main.player.move();
                        update();
                        checkTriggers();
                        // While the quest is active and the first cutscene is unseen, this returns
                        // early, so the exit check below is skipped too.
                        if(AppFlags.questActive&&
                        !cutsceneDone[0])
                            return;
                        if(!cutsceneDone[0])
                        {
                            // The cooldown of 50 set on closing dialog 3 keeps the cutscene from
                            // firing again straight away while the player is still in range.
                            if(cooldown>0)cooldown--;
                            else if(!cutsceneDone[0]&&
                            isNear(1216,704,64))
                            {
                                bestDistance=3;
                                showSequence(188,2);
                            }
                        }
                        // The exit needs one unlock of kind 1, nearness to (40,351) and x below
                        // 40, all together.
                        if (
                                unlockCounts[1]
                        >=                 1     &&isNear(40, 351, 48)&&
                                                 CanvasView.playerX<                    40)
                        {
                            enterState(Main.gameState, 5);
                            return;
                        }
                  break;  case 1:
                        Main.dialog.update();
                        // A currentType of -1 means a plain message: only confirm closes it, and
                        // no choice is handled.
                        if(currentType==-1)
                        {
                            if(Main.confirmPressed())bestDistance=0;
                        }
                        else if(Main.confirmPressed()) {Main.handleChoice(currentType); bestDistance=0;}
                        else if(Main.cancelPressed())bestDistance=0;
                        break;
                    case 2:
                        Main.dialog.update();
                        if(Main.confirmPressed())bestDistance=0;
                        break;
                    case 3:
                        Main.dialog.update();
                        // Arms the cooldown that the trigger check in mode 0 counts down.
                        if(Main.confirmPressed()) {bestDistance=0;cooldown=50;}
                        break;
                    case 4:
                        Main.dialog.update();
                        if(
                        Main.confirmPressed()           )
                        {
                            bestDistance=
                            0;if    (AppFlags.confirmed)
                            enterState(Main.gameState,6);
                        }
                    break;  case 5:
                        Main.dialog.update();
                        if(Main.confirmPressed())
                        {
                            bestDistance=0;
                            // The menu opens only when AppFlags.menuLocked is clear.
                            if(!AppFlags.menuLocked)
                                Main.menu.open();
                        }
                }
        }
    }

    private void updateNorth()
    {
        switch(stage)
        {
            case 0:
                switch(bestDistance)
                {
                    case 0:
                        Main.player.handleInput();
                        Main.player.move();
                        checkTriggers();
                        // Leaving to state 4 also moves stage to 1. This method has no case for
                        // stage 1, so it does nothing more after that.
                        if(CanvasView.playerX>440&&
                        CanvasView.playerY >352)
                        {
                            enterState(Main.gameState, 4);
                            resetPlayer(100, 351);
                            stage = 1;
                        }
                  break;  case 1:
                        Main.dialog.update();
                        if(Main.confirmPressed()) {Main.handleChoice(currentType);bestDistance=0;}
                        else if(Main.cancelPressed())bestDistance=0;
                  break;  case 5:
                        Main.dialog.update();
                            if(Main.confirmPressed())bestDistance=0;
                }
        }
    }

    private void updateMenu()
    {
        switch(bestDistance)
        {
            case 0:
                Main.player.handleInput();
                Main.player.move();
                update();
                checkTriggers();
                // The empty branch means that near (32,200) neither exit below is checked. The
                // order of these tests matters.
                if(isNear( 32, 200,64))
                ;               else if(isNear(272, 575, 32))
                    enterState(Main.gameState, 9);
                else if(isNear(560, 144, 48))
                    enterState(Main.gameState, 10);
          break; case 1:
                Main.dialog.update();
                if(currentType==-1)
                {
                    if(Main.confirmPressed())bestDistance=0;
                }
                else if(Main.confirmPressed()) {Main.handleChoice(currentType); bestDistance=0;}
                else if(Main.cancelPressed())bestDistance=0;
          break; case 5:
                Main.dialog.update();
                    // Only when advancing is set does closing this dialog clear it, reset the menu
                    // selection and flash.
                    if(Main.confirmPressed()){bestDistance=0;if(advancing){advancing=false;Main.menu.select(-1);triggerFlash();}}
          break; case 4:
                Main.dialog.update();
                    if(Main.confirmPressed()){bestDistance=0;if(AppFlags.confirmed)enterState(Main.gameState,11);}
        }
    }

    private void updateExplore()
    {
        switch(bestDistance)
        {
            case 0:
                Main.player.handleInput();
                Main.player.move();
                checkTriggers();
                if(isNear(260,770,16))
                {
                    enterState(Main.gameState,8);
                    resetPlayer(272,496);
                }
          break;case 1:
                Main.dialog.update();
                if(Main.confirmPressed()) {Main.handleChoice(currentType);bestDistance=0;}
                else if(Main.cancelPressed())bestDistance=0;
          break;case 5:
                Main.dialog.update();
                    if(Main.confirmPressed())bestDistance=0;
        }
    }

    private void updateForest()
    {
        switch(bestDistance)
        {
            case 0:
                Main.player.handleInput();
                Main.player.move();
                update();
                checkTriggers();
                if(isNear(104,416,32))
                {
                    enterState(Main.gameState, 8);
                    resetPlayer(560, 256);
                }
      break;  case 1:
                Main.dialog.update();
                if(currentType==-1)
                {
                    if(Main.confirmPressed())bestDistance=0;
                }
                else if(Main.confirmPressed()) {Main.handleChoice(currentType); bestDistance=0;}
                else if(Main.cancelPressed())bestDistance=0;
      break;  case 5:
                Main.dialog.update();
                    if(Main.confirmPressed())bestDistance=0;
        }
    }

    private void updateCave()
    {
        switch(bestDistance)
        {
            case 0:
                update();
                Main.player.handleInput();
                Main.player.move();
                checkTriggers();
                // Within 80 of (702,400) the cutscene plays once the cooldown expires. Once the
                // quest is active or the cutscene is done, the tighter radius of 20 around the
                // same point leads to state 13 instead.
                if(!AppFlags.questActive&&
                !cutsceneDone[2])
                {
                    if(cooldown>0)cooldown--;
                    else if(isNear(702,400,80))
                    {
                        bestDistance=3;
                        showSequence(189,2);
                    }
                }
                else if (isNear(702, 400, 20))
                    enterState(Main.gameState, 13);
      break;  case 1:
                Main.dialog.update();
                if(currentType==-1)
                {
                    if(Main.confirmPressed())bestDistance=0;
                }
                else if(Main.confirmPressed()) {Main.handleChoice(currentType); bestDistance=0;}
                else if(Main.cancelPressed())bestDistance=0;
          break; case 3:
                Main.dialog.update();
                if(Main.confirmPressed()) {bestDistance=0;cooldown=50;}
      break;  case 5:
                Main.dialog.update();
                if (Main.confirmPressed())
                {
                    bestDistance = 0;
                    if (advancing)
                    {
                        advancing = false;
                        Main.menu.select(-1);
                        triggerFlash();
                    }
                }
        }
    }

    private void updateStage13()
    {
        switch(bestDistance)
        {
            case 0:
                Main.player.handleInput();
                Main.player.move();
                checkTriggers();
                if(isNear(448,160,16))
                {
                    enterState(Main.gameState, 12);
                    // Places the player 60 below the way in at (702,400), further than the 20 used
                    // to enter, so state 13 is not re-entered at once.
                    resetPlayer(702, 460);
                }
      break;  case 1:
                Main.dialog.update();
                if(Main.confirmPressed()) {Main.handleChoice(currentType); bestDistance=0;}
                else if(Main.cancelPressed())bestDistance=0;
      break;  case 4:
                Main.dialog.update();
                if(Main.confirmPressed()) {bestDistance=0;if(AppFlags.confirmed) enterState(Main.gameState,14);}
      break;  case 5:
                Main.dialog.update();
                if(Main.confirmPressed())bestDistance=0;
        }
    }

    /**
     * Puts the player at a point with no motion. prev is set equal to current so nothing moves
     * from the old position, and all held directions are cleared so a key held across the switch
     * does not carry over.
     */
    public final void resetPlayer(int startX,int startY)
    {
        CanvasView.playerX=       startX;
        CanvasView.playerY =      startY;
        CanvasView.prevX=       startX;
        CanvasView.prevY = startY;
        Main.player.setFrame(0);
        CanvasView.speedX=0;CanvasView.speedY=0;
        CanvasView.movingLeft=CanvasView.movingRight=false;CanvasView.animTick=0;
        CanvasView.movingUp=CanvasView.movingDown=Main.upHeld=Main.downHeld=Main.leftHeld=Main.rightHeld=false;
    }
}
