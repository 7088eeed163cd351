package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;

/**
 * Level state shared with GameState and Player: the object table and how it is drawn, the
 * collected-item counter with its flying items, the zooming minimap with markers, and level
 * lookup.
 */
public final class Game
{

    public static boolean active = false;
    public int frameCount;
    public int countdown = 10;
    public static int stage = 0;
    public static boolean[] unlocked = new boolean[5];
    public static int selectedLevel;
    /**
     * Used columns: [3] level id, [4] to [6] start x, y and direction, [9] and [10] target.
     */
    public int[][] levels = new int[10][13];
    public int targetX;
    public int targetY;
    public static int currentArea = -1;
    public static int currentRoom;
    public static int mapMinX;
    public static int mapMinY;
    public static int mapMaxX;
    public static int mapMaxY;
    private long lastTick;
    public static int recordTime;
    /**
     * Each row is one object: [0] type, [1] area << 8 | room, [2] and [3] position, [4] height,
     * [5] x with 5 fractional bits for types 10 and 11, [8] state or frame, [9] height in its low
     * 16 bits.
     */
    private int[][] objects = new int[25][11];
    private boolean particlesVisible = false;
    private boolean particlesMirrored = false;
    private int[][] particles = new int[5][10];
    private int viewOffsetX;
    private int viewOffsetY;
    private int objectFrame;
    private int shadowSize;
    public int collected;
    /**
     * Each row is one item: [0] step (-255 when free, negative while waiting), [1] and [2] start,
     * [3] and [4] velocity, [5] duration, [6] sideways offset, [7] its velocity.
     */
    private short[][] flyingItems;
    public int counterTimer;
    public int[] paletteIndex;
    private final int[][] tileColors;
    private int minimapLeft;
    private int minimapTop;
    private int minimapOriginX;
    private int minimapOriginY;
    private int minimapScale;
    private int minimapTargetScale;
    private int minimapMinScale;
    private int markerFrame;
    private boolean minimapDirty;
    private final int[][] markers;
    private int bounceHeight;
    private int bounceSpeed;
    private int levelIndex;
    private int levelId;
    public boolean levelActive;
    public static boolean levelLoaded = false;

    private void drawObjects(Scene scene, Graphics graphics, boolean pausedFlag)
    {
        graphics.setClip(0, 0, 176, 220);
        // Subtracting these offsets from a world point gives its screen position with the camera
        // at the screen centre.
        viewOffsetX = Player.cameraX - 88;
        viewOffsetY = Player.cameraY - 110;
        for (int i = 0; i < 25; i++)
        {
            // objects[i][1] holds the area above bit 8 and the room in its low 8 bits. An object
            // is skipped only when both match the current ones and its point lies outside
            // GameState.viewport; types 10 and 11 test x as objects[i][5] >> 5 instead of
            // objects[i][2].
            if (!((objects[i][1] >> 8) != currentArea || (objects[i][1] & 0xff) != currentRoom
                    || (objects[i][0] != 10 && objects[i][0] != 11
                        ? GameState.viewport.contains(objects[i][2], objects[i][3])
                        : GameState.viewport.contains(objects[i][5] >> 5, objects[i][3]))))
            {
                continue;
            }
            switch (objects[i][0])
            {
                case 0:
                    if (!pausedFlag)
                    {
                        objectFrame = objects[i][8] & 0xf;
                        if (objects[i][4] > 0)
                        {
                            scene.drawSprite(GameState.spriteShadow, 0, 1, objects[i][2], objects[i][3],
                                ((Layer) scene.sprites[GameState.spriteShadow]).getWidth() >> 1,
                                ((Layer) scene.sprites[GameState.spriteShadow]).getHeight());
                        }
                        // The pickup rises by objects[i][4] >> 4 pixels. Its ground shadow is
                        // drawn only while that height is above 0.
                        scene.drawSprite(GameState.spritePickup, objectFrame, 0, objects[i][2], objects[i][3]
                                - (objects[i][4] >> 4), ((Layer) scene.sprites[GameState.spritePickup]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spritePickup]).getHeight());
                    }
                    break;
                case 1:
                case 2:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteBlock, 0, 0, objects[i][2], objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteBlock]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteBlock]).getHeight());
                    }
                    break;
                case 5:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteBarrel, 0, 0, objects[i][2], objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteBarrel]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteBarrel]).getHeight());
                    }
                    break;
                case 6:
                    if (!pausedFlag)
                    {
                        // Only states 0 to 8 draw the crate, and the even states 2 to 8 also emit
                        // smoke. The continue in default moves the for loop on to the next object.
                        switch (objects[i][8] & 0xf)
                        {
                            case 0:
                            case 1:
                                break;
                            case 2:
                            case 4:
                            case 6:
                            case 8:
                                GameState.scene.effects
                                    .emit(GameState.smokeParticle, objects[i][2]
                                            + GameState.random(32),
                                        objects[i][3]
                                                - (((Layer) scene.sprites[GameState.spriteCrate]).getHeight() >> 1)
                                                - GameState.random(64),
                                        (8 - GameState.random(16)) << 15,
                                        (16 - GameState.random(8)) << 15, 10, 2);
                                break;
                            default:
                                // other states skip drawing this object
                                continue;
                        }
                        scene.drawSprite(GameState.spriteCrate, 0, 0, objects[i][2], objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteCrate]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteCrate]).getHeight());
                    }
                    break;
                case 8:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteSwitch, objects[i][8], 0, objects[i][2], objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteSwitch]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteSwitch]).getHeight());
                    }
                    break;
                case 9:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteCrate, 0, 1, objects[i][2], objects[i][3]
                                - (objects[i][9] & 0xffff) / 32, ((Layer) scene.sprites[GameState.spriteCrate]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteCrate]).getHeight());
                        // The height is objects[i][9] & 0xffff in 1/32 pixels. Below 200 pixels
                        // the shadow is a full 40 by 40 box. From 200 to 279 it shrinks by 1 for
                        // every 2 pixels, so at 240 it is 40 - 20 = 20. From 280 up no shadow is
                        // drawn.
                        if ((objects[i][9] & 0xffff) / 32 < 200)
                        {
                            scene.fillBox(0, objects[i][2] - 20, objects[i][3] - 20, 40, 40,
                                0x333333);
                            break;
                        }
                        if ((objects[i][9] & 0xffff) / 32 < 280)
                        {
                            shadowSize = 40
                                    - (((objects[i][9] & 0xffff) >> 5) - 200 >> 1);
                            scene.fillBox(0,
                                objects[i][2] - (shadowSize >> 1),
                                objects[i][3] - (shadowSize >> 1), shadowSize, shadowSize, 0x333333);
                        }
                        break;
                    }
                    // This is reached only when pausedFlag is set, because the branch above always
                    // breaks. Lines are drawn straight to graphics in screen coordinates: a line
                    // from y -50 down to a point 60 pixels above the object, lifted by its height,
                    // then a small box and four lines fanning out from that point.
                    graphics.setColor(0xffffff);
                    graphics.drawLine(objects[i][2] - viewOffsetX, -50, objects[i][2]
                            - viewOffsetX, objects[i][3]
                            - viewOffsetY - 60
                            - (objects[i][9] & 0xffff) / 32);
                    graphics.fillRect(objects[i][2]
                            - viewOffsetX - 2, objects[i][3]
                            - viewOffsetY - 60
                            - (objects[i][9] & 0xffff) / 32 - 5, 5, 10);
                    graphics.drawLine(objects[i][2]
                            - viewOffsetX, objects[i][3]
                            - viewOffsetY - 60
                            - (objects[i][9] & 0xffff) / 32, objects[i][2]
                            - viewOffsetX - 14, objects[i][3]
                            - viewOffsetY - 60
                            - (objects[i][9] & 0xffff) / 32 + 7);
                    graphics.drawLine(objects[i][2]
                            - viewOffsetX, objects[i][3]
                            - viewOffsetY - 60
                            - (objects[i][9] & 0xffff) / 32, objects[i][2]
                            - viewOffsetX + 23, objects[i][3]
                            - viewOffsetY - 60
                            - (objects[i][9] & 0xffff) / 32 + 23);
                    graphics.drawLine(objects[i][2]
                            - viewOffsetX, objects[i][3]
                            - viewOffsetY - 60
                            - (objects[i][9] & 0xffff) / 32, objects[i][2]
                            - viewOffsetX - 23, objects[i][3]
                            - viewOffsetY - 60
                            - (objects[i][9] & 0xffff) / 32 + 26);
                    graphics.drawLine(objects[i][2]
                            - viewOffsetX, objects[i][3]
                            - viewOffsetY - 60
                            - (objects[i][9] & 0xffff) / 32, objects[i][2]
                                    - viewOffsetX + 14, objects[i][3]
                                        - viewOffsetY - 60
                                        - (objects[i][9] & 0xffff) / 32 + 30);
                    break;

                case 10:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteGatePost, 0, 0, objects[i][5] >> 5, objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteGatePost]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteGatePost]).getHeight());
                        // The bars rise by half of objects[i][4] & 0xffff. While that value is
                        // above 0, a fixed copy of each bar stays at rest height.
                        scene.drawSprite(GameState.spriteGateBar, 0, 0, (objects[i][5] >> 5)
                                + (((Layer) scene.sprites[GameState.spriteGatePost]).getWidth() >> 1), objects[i][3]
                                - 4
                                - ((objects[i][4] & 0xffff) >> 1), 0,
                            ((Layer) scene.sprites[GameState.spriteGateBar]).getHeight());
                        scene.drawSprite(GameState.spriteGateBar, 0, 0, ((objects[i][5] >> 5)
                                + (((Layer) scene.sprites[GameState.spriteGatePost]).getWidth() >> 1) - 2), objects[i][3]
                                - 13
                                - ((objects[i][4] & 0xffff) >> 1), 0,
                            ((Layer) scene.sprites[GameState.spriteGateBar]).getHeight());
                        if ((objects[i][4] & 0xffff) > 0)
                        {
                            scene.drawSprite(GameState.spriteGateBarFixed, 0, 0, (objects[i][5] >> 5)
                                    + (((Layer) scene.sprites[GameState.spriteGateBarFixed]).getWidth() >> 1), objects[i][3]
                                    - 4, 0,
                                ((Layer) scene.sprites[GameState.spriteGateBar]).getHeight());
                            scene.drawSprite(GameState.spriteGateBarFixed, 0, 0, ((objects[i][5] >> 5)
                                    + (((Layer) scene.sprites[GameState.spriteGateBarFixed]).getWidth() >> 1) - 2), objects[i][3]
                                    - 13, 0,
                                ((Layer) scene.sprites[GameState.spriteGateBar]).getHeight());
                        }
                    }
                    break;

                case 11:
                    if (!pausedFlag)
                    {
                        // Like type 10, but the bars are placed left of the post.
                        scene.drawSpriteTransformed(GameState.spriteGatePost, 0, 0, objects[i][5] >> 5, objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteGatePost]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteGatePost]).getHeight(), 0, 2);
                        scene.drawSpriteTransformed(GameState.spriteGateBar, 0, 0, ((objects[i][5] >> 5)
                                - (((Layer) scene.sprites[GameState.spriteGatePost]).getWidth() >> 1)), objects[i][3]
                                - 4
                                - ((objects[i][4] & 0xffff) >> 1),
                            ((Layer) scene.sprites[GameState.spriteGateBar]).getWidth(),
                            ((Layer) scene.sprites[GameState.spriteGateBar]).getHeight(), 0, 2);
                        scene.drawSpriteTransformed(GameState.spriteGateBar, 0, 0, ((objects[i][5] >> 5)
                                - (((Layer) scene.sprites[GameState.spriteGatePost]).getWidth() >> 1) + 2), objects[i][3]
                                - 13
                                - ((objects[i][4] & 0xffff) >> 1),
                            ((Layer) scene.sprites[GameState.spriteGateBar]).getWidth(),
                            ((Layer) scene.sprites[GameState.spriteGateBar]).getHeight(), 0, 2);
                        if ((objects[i][4] & 0xffff) > 0)
                        {
                            scene.drawSpriteTransformed(GameState.spriteGateBarFixed, 0, 0, ((objects[i][5] >> 5)
                                    - (((Layer) scene.sprites[GameState.spriteGateBarFixed]).getWidth() >> 1)), objects[i][3]
                                    - 4,
                                ((Layer) scene.sprites[GameState.spriteGateBar]).getWidth(),
                                ((Layer) scene.sprites[GameState.spriteGateBar]).getHeight(), 0, 2);
                            scene.drawSpriteTransformed(GameState.spriteGateBarFixed, 0, 0, ((objects[i][5] >> 5)
                                    - (((Layer) scene.sprites[GameState.spriteGateBarFixed]).getWidth() >> 1) + 2), objects[i][3]
                                    - 13,
                                ((Layer) scene.sprites[GameState.spriteGateBar]).getWidth(),
                                ((Layer) scene.sprites[GameState.spriteGateBar]).getHeight(), 0, 2);
                        }
                    }
                    break;

                case 12:
                    // Type 12 draws no sprite. While objects[i][8] is 1 it emits one spark and one
                    // debris particle per frame.
                    if (!pausedFlag && objects[i][8] == 1)
                    {
                        GameState.scene.effects
                            .emit(GameState.sparkParticle, objects[i][2]
                                    + GameState.random(16) - 8, objects[i][3]
                                        + GameState.random(16) - 8,
                                GameState.random(8) << 15,
                                GameState.random(8) << 15, 10, 2);
                        GameState.scene.effects
                            .emit(GameState.debrisParticle, objects[i][2]
                                    + GameState.random(16) - 8, objects[i][3]
                                        + GameState.random(16) - 8,
                                GameState.random(8) << 15,
                                GameState.random(8) << 15, 10, 2);
                    }
                    break;

                case 13:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteHole, 0, 0, objects[i][2], objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteHole]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteHole]).getHeight());
                    }
                    break;

                case 14:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteMound, 0, 0, objects[i][2], objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteMound]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteMound]).getHeight());
                    }
                    break;

                case 15:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteMound, 0, 0, objects[i][2], objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteMound]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteMound]).getHeight());
                    }
                    break;

                case 16:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteHole, 0, 0, objects[i][2], objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteHole]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteHole]).getHeight());
                    }
                    break;
                case 17:
                    if (!pausedFlag)
                    {
                        scene.drawSprite(GameState.spriteTree, 0, 0, objects[i][2], objects[i][3],
                            ((Layer) scene.sprites[GameState.spriteTree]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteTree]).getHeight());
                    }
                    break;
                default:
                    break;
            }
        }

        // The paused pass paints only the flying items and the type 9 lines. The other pass paints
        // the sprites and the particles.
        if (pausedFlag)
        {
            drawFlyingItems(graphics);
        }
        if (!pausedFlag && particlesVisible)
        {
            for (int i = 0; i < 5; i++)
            {
                // A value of -1 in particles[i][0] marks a free slot. [1] and [2] carry 5
                // fractional bits, and [3] lifts the sprite.
                if (particles[i][0] != -1)
                {
                    if (particlesMirrored)
                    {
                        scene.drawSpriteTransformed(GameState.spriteParticle, particles[i][8], 4,
                            particles[i][1] >> 5, (particles[i][2] >> 5)
                                    - particles[i][3],
                            ((Layer) scene.sprites[GameState.spriteParticle]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteParticle]).getHeight(), 0, 2);
                    }
                    else
                    {
                        scene.drawSpriteTransformed(GameState.spriteParticle, particles[i][8], 4,
                            particles[i][1] >> 5, (particles[i][2] >> 5)
                                    - particles[i][3],
                            ((Layer) scene.sprites[GameState.spriteParticle]).getWidth() >> 1,
                            ((Layer) scene.sprites[GameState.spriteParticle]).getHeight(), 0, 0);
                    }
                }
            }
        }
    }

    private void resetFlyingItems()
    {
        for (int i = 0; i < 10; i++)
        {
            flyingItems[i][0] = -255;
            flyingItems[i][1] = 0;
            flyingItems[i][2] = 0;
            flyingItems[i][3] = 0;
            flyingItems[i][4] = 0;
            flyingItems[i][5] = 1;
            flyingItems[i][6] = 0;
            flyingItems[i][7] = 0;
        }
    }

    public final void addFlyingItems(int x, int y, int count, int duration)
    {
       // The target (44, 165) is where drawFlyingItems paints the counter icon.
       launchFlyingItems(x, y, 44, 165, count, duration);
    }

    public final void launchFlyingItems(int fromX, int fromY, int toX, int toY, int count, int duration)
    {
        int started = 0;
        for (; count > 0; count--)
        {
            int slot;
            for (slot = 0; slot < 10 && flyingItems[slot][0] != -255; slot++);
            if (slot >= 10)
            {
                // no free slot: count the item directly
                collected++;
            }
            else
            {
                // A negative start staggers the batch. With count 3 the items start at -5, -3 and
                // -1, and each update adds 1, so they become visible two frames apart. Keep count
                // below 128, because a start of -255 is the free-slot mark.
                flyingItems[slot][0] = (short) (1 - (count << 1));
                flyingItems[slot][1] = (short) fromX;
                flyingItems[slot][2] = (short) fromY;
                // Velocity has 5 fractional bits. A 64-pixel move over 16 steps stores 128, and at
                // step 16 the drawn offset is 128 * 16 >> 5 = 64. duration must be nonzero, and
                // the quotient must fit in a short.
                flyingItems[slot][3] = (short) ((((toX - fromX) << 5) / duration));
                flyingItems[slot][4] = (short) ((((toY - fromY) << 5) / duration));
                flyingItems[slot][5] = (short) duration;
                flyingItems[slot][7] = 0;
            }
        }

    }

    private void updateFlyingItems()
    {
        for (int i = 0; i < 10; i++)
        {
            if (flyingItems[i][0] == -255)
            {
                continue;
            }
            if (flyingItems[i][0] >= 0)
            {
                // Once visible, [7] is a velocity that pulls the sideways offset [6] back towards
                // 10. From 0 the offset runs 8, 24, 32, 32, 24, 8, 0, 0 and then repeats.
                if (flyingItems[i][6] <= 10)
                {
                    flyingItems[i][7] += 8;
                }
                if (flyingItems[i][6] > 10)
                {
                    flyingItems[i][7] -= 8;
                }
                flyingItems[i][6] += flyingItems[i][7];
            }
            // Items still waiting at a negative step also count up here. Reaching the duration in
            // [5] adds one to collected and frees the slot.
            if (++flyingItems[i][0] >= flyingItems[i][5])
            {
                collected++;
                flyingItems[i][0] = -255;
            }
        }

    }

    private void drawFlyingItems(Graphics graphics)
    {
        for (int i = 0; i < 10; i++)
        {
            if (flyingItems[i][0] >= 0)
            {
                GameState.itemSprite.setFrame(4);
                GameState.itemSprite.setPosition(flyingItems[i][6]
                        + flyingItems[i][1]
                        + (flyingItems[i][3] * flyingItems[i][0] >> 5),
                    flyingItems[i][2]
                            + (flyingItems[i][4] * flyingItems[i][0] >> 5));
                GameState.itemSprite.paint(graphics);
                // Every visible item resets the timer, so the counter stays up for 25 draws after
                // the last item lands.
                counterTimer = 25;
            }
        }

        if (counterTimer > 0)
        {
            counterTimer--;
            GameState.itemSprite.setFrame(4);
            GameState.itemSprite.setPosition(44, 165);
            GameState.itemSprite.paint(graphics);
            GameState.drawNumber(graphics, 76, 165, 1, 16, collected, 2);
        }
    }

    private void initMinimapZoom()
    {
        markerFrame = 0;
        minimapTargetScale = 1;
        // The scale is in 1/32 pixel per tile, so the limits are 156 by 180 pixels. For a 40 by 30
        // tile map the loop stops at 125 (40 * 125 = 5000), and rounding down to a multiple of 4
        // gives 124, with a floor of 76.
        while ((mapMaxX - mapMinX + 1) * minimapTargetScale < 4992
                && (mapMaxY - mapMinY + 1) * minimapTargetScale < 5760)
        {
            minimapTargetScale++;
        }
        minimapTargetScale -= minimapTargetScale & 3;
        minimapMinScale = minimapTargetScale - 48;
        if (minimapMinScale < 8)
        {
            minimapMinScale = 8;
        }
        // The zoom starts 96 below or above the target (28 or 220 for 124) and moves 4 per update.
        // All of these values are multiples of 4, so the zoom lands exactly on the target.
        if (GameState.random(100) > 50)
        {
            minimapScale = minimapTargetScale - 96;
            if (minimapScale < 8)
            {
                minimapScale = 8;
            }
        }
        else
        {
            minimapScale = minimapTargetScale + 96;
        }
        minimapDirty = true;
    }

    private void updateMinimapZoom()
    {
        // The player icon uses markerFrame >> 1, so each of its 4 frames shows for two calls.
        if (++markerFrame > 7)
        {
            markerFrame = 0;
        }
        // Within 4 of the target the scale snaps to it. This branch keeps running once the target
        // is reached, so minimapDirty is set on every call.
        if (Math.abs(minimapTargetScale - minimapScale) < 4)
        {
            minimapScale = minimapTargetScale;
            minimapDirty = true;
        }
        else if (minimapTargetScale > minimapScale)
        {
            minimapScale += 4;
            minimapDirty = true;
        }
        else if (minimapTargetScale < minimapScale)
        {
            minimapScale -= 4;
            minimapDirty = true;
        }
    }

    private void clearMarkers()
    {
        for (int i = 0; i < 8; i++)
        {
            markers[i][0] = -1;
        }

    }

    /**
     * Returns the slot used, or -1 when all 8 slots are taken and the marker is dropped.
     */
    private int addMarker(int type, int x1, int y1, int x2, int y2)
    {
        for (int slot = 0; slot < 8; slot++)
        {
            if (markers[slot][0] == -1)
            {
                markers[slot][0] = type;
                markers[slot][1] = x1;
                markers[slot][2] = y1;
                markers[slot][3] = x2;
                markers[slot][4] = y2;
                return slot;
            }
        }

        return -1;
    }

    private void drawMinimap(Graphics graphics, int mode) {
        int rowStart = 0;
        int rowEnd = 0;
        int colStart = 0;
        int colEnd = 0;
        int cellX = 0;
        int cellY = 0;
        int cellColor = 0;
        graphics.setClip(0, 25, 176, 175);
        // This centres the map on the 176 by 220 screen. For a 40-tile-wide map at scale 124, (39
        // >> 1) * 124 >> 5 = 73, so minimapLeft is 15.
        minimapLeft = 88
                - ((mapMaxX - mapMinX >> 1) * minimapScale >> 5);
        minimapTop = 110
                - ((mapMaxY - mapMinY >> 1) * minimapScale >> 5);
        // The origin is where tile column 0 would sit, so column col lands at minimapOriginX +
        // (col * minimapScale >> 5).
        minimapOriginX = minimapLeft
                - (mapMinX * minimapScale >> 5);
        minimapOriginY = minimapTop
                - (mapMinY * minimapScale >> 5);

        // Tiles are painted only while minimapDirty is set. The markers and the player icon below
        // are drawn on every call.
        if (minimapDirty)
        {
            for (int row = mapMinY; row < mapMaxY; row++ )
            {
                int color = -1;
                // runStart stays in scale units and is shifted by 5 only when a run is filled, so
                // rounding does not build up along the row.
                int runStart = mapMinX * minimapScale;
                for (int col = mapMinX; col < mapMaxX; col++ )
                {
                    int tile;
                    int palette = (tile = Scene.tiles[0][col][row]) >> 4 & 0xf;
                    if (palette >= 0 && (tile & 0xf) >= 0)
                    {
                        int paletteRow = paletteIndex[palette];
                        int shade = tile & 0xf;
                        // A tile whose palette maps to -1, or whose colour lookup throws, leaves
                        // the current run open, and the run's colour spreads over it.
                        if (paletteRow != -1)
                        {
                            try
                            {
                                int tileColor;
                                // draw one rectangle for each run of equally coloured tiles
                                if ((tileColor = tileColors[paletteRow][shade]) != color)
                                {
                                    if (color != -1)
                                    {
                                        graphics.setColor(color);
                                        // The rectangle is 1 pixel wider and 2 pixels taller than
                                        // the tile step, so neighbouring runs and rows overlap
                                        // without gaps.
                                        graphics.fillRect(minimapOriginX
                                                + (runStart >> 5), minimapOriginY
                                                + (row * minimapScale >> 5),
                                            1 + (col * minimapScale - runStart >> 5), 2 + (minimapScale >> 5));
                                    }
                                    runStart = col * minimapScale;
                                    color = tileColor;
                                }
                            } catch (Exception e)
                            {
                            }
                        }
                    }
                }

                // This flushes the row's last run out to mapMaxX. The tile loops themselves stop
                // before mapMaxX and mapMaxY.
                if (runStart < mapMaxX * minimapScale && color != -1)
                {
                    graphics.setColor(color);
                    graphics.fillRect(minimapOriginX
                            + (runStart >> 5), minimapOriginY
                            + (row * minimapScale >> 5),
                        1 + (mapMaxX * minimapScale - runStart >> 5), 2 + (minimapScale >> 5));
                }
            }

            graphics.setColor(0);
            graphics.drawRect(minimapLeft - 1, minimapTop,
                1 + ((mapMaxX - mapMinX) * minimapScale >> 5), 1 + ((mapMaxY - mapMinY) * minimapScale >> 5));
        }
        graphics.setColor(64 + GameState.random(128), 0, 0);

        for (int i = 0; i < 8; i++ )
        {
            if (markers[i][0] == -1)
            {
                continue;
            }
            graphics.setColor(0, 0, 96);
            switch (markers[i][0])
            {
                case 3:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(0);
                    break;
                case 4:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(5);
                    break;
                case 5:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(6);
                    break;
                case 6:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(1);
                    break;
                case 7:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(2);
                    break;

                case 8:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(3);
                    break;

                default:
                    GameState.scene.sprites[GameState.spriteMapIcon]
                        .setFrame(8);
                    break;
            }
            // Marker and player coordinates are world units, 32 per tile, hence >> 10 instead of
            // >> 5. The icon is centred on the midpoint of (x1, y1) and (x2, y2).
            GameState.scene.sprites[GameState.spriteMapIcon]
                .setPosition(minimapOriginX
                        + (((markers[i][1] + (markers[i][3] - markers[i][1] >> 1)) * minimapScale) >> 10)
                        - (((Layer) GameState.scene.sprites[GameState.spriteMapIcon])
                            .getWidth() >> 1), minimapOriginY
                        + (((markers[i][2] + (markers[i][4] - markers[i][2] >> 1)) * minimapScale) >> 10)
                        - (((Layer) GameState.scene.sprites[GameState.spriteMapIcon])
                            .getHeight() >> 1));
            GameState.scene.sprites[GameState.spriteMapIcon]
                .paint(graphics);
        }
        graphics.setColor(0x333344);
        graphics.fillArc(minimapOriginX
                - 1
                + ((Player.posX * minimapScale) >> 10)
                - 4, minimapOriginY
                        - 1
                        + ((Player.posY * minimapScale) >> 10)
                        - 2, 8, 4, 0, 360);
        GameState.scene.sprites[GameState.spritePlayerIcon]
            .setPosition(minimapOriginX
                    - 1
                    + ((Player.posX * minimapScale) >> 10)
                    - (((Layer) GameState.scene.sprites[GameState.spritePlayerIcon])
                        .getWidth() >> 1), minimapOriginY
                    - 1
                    + ((Player.posY * minimapScale) >> 10)
                    - (((Layer) GameState.scene.sprites[GameState.spritePlayerIcon])
                        .getHeight() >> 1) - bounceHeight);
        GameState.scene.sprites[GameState.spritePlayerIcon].setFrame(markerFrame >> 1);
        GameState.scene.sprites[GameState.spritePlayerIcon].paint(graphics);
        // bounce the player icon up and down
        if (bounceHeight > 0)
        {
            // While the icon is off the ground its speed drops by 1 per call. On landing the speed
            // flips sign, so every bounce keeps the same height; with bounceSpeed 0 the icon
            // rests.
            bounceSpeed--;
        }
        bounceHeight += bounceSpeed;
        if (bounceHeight <= 0)
        {
            bounceHeight = 0;
            bounceSpeed = -bounceSpeed;
        }
    }

    public final void startLevel(int entry, int levelId)
    {
        GameState.menu.inGame = true;
        this.levelId = levelId;
        this.levelActive = true;
        levelLoaded = false;
        enterLevel(GameState.scene, entry);
    }

    private boolean selectLevel()
    {
        levelIndex = -1;
        GameState.levelFinished = false;
        GameState.reset();
        for (int i = 0; i < levels.length; i++)
        {
            // When several rows share levelId, the last one wins. GameState.reset() above runs
            // whether or not a row is found.
            if (levels[i][3] == levelId)
            {
                levelIndex = i;
            }
        }

        if (levelIndex != -1)
        {
            recordTime = 999999;
            selectedLevel = levels[levelIndex][3];
            GameState.startX = levels[levelIndex][4];
            GameState.startY = levels[levelIndex][5];
            GameState.startDir = levels[levelIndex][6];
            targetX = levels[levelIndex][9];
            targetY = levels[levelIndex][10];
            GameState.loadLevel(selectedLevel);
            GameState.levelNumber = levels[levelIndex][3];
            return true;
        }
        else
        {
            GameState.levelNumber = 1;
            levelLoaded = false;
            this.levelActive = false;
            GameState.menu.inGame = false;
            MenuScreen menu = GameState.menu;
            menu.showScreen(13, 241, 0, true);
            return false;
        }
    }

}
