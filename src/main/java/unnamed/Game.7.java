package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

public final class Game {
    public static int tickCount = 0;
    public static Image backgroundImage;
    public int mapHeight;
    public int[][] tileGrid=new int[10][13];
    public int carAngle;

    
    public static int currentRow=-1;
    public static int stage;
    
    private int baseX;
    private int baseY;
    private int animFrame;
    
    /**
     * 25 entity rows of 11 ints each. Fields past [3] mean different things for each type [0].
     */
    private int[][] entities = new int[25][11];
    /**
     * eventsPending is set while an event is scheduled or running. eventFlag is set while its rows
     * are moving.
     */
    private boolean eventsPending=false;
    private boolean eventFlag=false;
    private boolean effectsFlipped=false;
    /**
     * The 5 rows of the timed event: [0] phase (-1 inactive), [1],[2] position in 1/32 px, [4]
     * exit x in px, [5] anchor y, [6],[7] speed per tick, [9] phase timer.
     */
    private    int[][] effectTable= new int[5][10];
    private int anchorX=0;
    private int anchorY=0;
    private int effectIndex2=0;
    private long lastInputTime=0;
    private  int inputRepeat=0;
    private  int inputHold=0;
    // ===========================================================
    // entity Update
    // ===========================================================

    private void updateEntities() {
        // Advances each entity of the current row and stage by one tick, then the particles. In
        // every entity row, [0] is the type, [1] the row and stage, and [2],[3] the position. The
        // rest depends on the type.
        for (int entityId = 0; entityId < 25; entityId++) {

            // [1] packs row<<8 | stage. An entity runs only when both parts match currentRow and
            // stage, so stage must fit in 8 bits.
            if (entities[entityId][1] >> 8 != currentRow) continue;
            if ((entities[entityId][1] & 255) != stage) continue;

            switch (entities[entityId][0]) {
                case 0: {
                    // Pushes only while height [4] is under 80 and the player is within 15 px on
                    // both axes. [4] never goes below 0, so >>4 < 5 means 0..79. Speeds are in
                    // 1/16 px, so 96 moves 6 px per tick.
                    if ((entities[entityId][4] >> 4) < 5 && Math.abs(entities[entityId][2] - Config.playerX) < 15 && Math.abs(entities[entityId][3] - Config.playerY) < 15) {
                        if (Math.abs(entities[entityId][3] - Config.playerY) > 6) {
                            if (entities[entityId][3] < Config.playerY) entities[entityId][6] = -48;
                            if (entities[entityId][3] > Config.playerY) entities[entityId][6] = 48;
                            // The top byte of [8] counts push ticks. It can rise by two in one
                            // tick, and a count above 6 collects the pickup below.
                            entities[entityId][8] += 0x1000000;
                        }
                        if (Math.abs(entities[entityId][2] - Config.playerX) > 6) {
                            if (entities[entityId][2] < Config.playerX) entities[entityId][5] = -96;
                            if (entities[entityId][2] > Config.playerX) entities[entityId][5] = 96;
                            entities[entityId][8] += 0x1000000;
                        } else {
                            // When close in x, the push goes along y at 64 instead, replacing the
                            // 48 set above.
                            if (entities[entityId][3] < Config.playerY) entities[entityId][6] = -64;
                            if (entities[entityId][3] > Config.playerY) entities[entityId][6] = 64;
                            entities[entityId][8] += 0x1000000;
                        }
                        // Launch speed is (random(6)+12)<<4. For example, a roll of 3 gives 240,
                        // which gravity of 32 per tick uses up in 7 to 8 ticks.
                        entities[entityId][7] = ((Assets.random(6)) + 12) << 4;
                    } else if (entities[entityId][3] > Assets.waterLevel >> Assets.waterLevelShift && entities[entityId][4] < 2) {
                        if (Assets.waterSpeed < 0) entities[entityId][3] = entities[entityId][3] - 2;
                        else entities[entityId][3]++;
                    }
                    entities[entityId][2] = entities[entityId][2] + (entities[entityId][5] >> 4);
                    entities[entityId][3] = entities[entityId][3] + (entities[entityId][6] >> 4);
                    // The low nibble of [8] is the walk frame 0..3. It steps with the sign of the
                    // x speed, or of the y speed when x is still, and wraps both ways.
                    animFrame = (entities[entityId][8] & 0xF);
                    if (entities[entityId][5] > 0) animFrame++;
                    else if (entities[entityId][5] < 0) animFrame--;
                    else if (entities[entityId][6] > 0) animFrame++;
                    else if (entities[entityId][6] < 0) animFrame--;
                    if (animFrame < (0)) animFrame = 3;
                    if (animFrame > 3) animFrame = 0;
                    // Replaces only the low nibble. The flag, countdown and push count stored
                    // above it must survive.
                    entities[entityId][8] = entities[entityId][8] - (entities[entityId][8] & 0xF) + animFrame;
                    // Friction applies only near the ground: 8 per tick toward zero, snapping to
                    // zero below 32 (2 px per tick) so small speeds stop instead of lingering.
                    if (entities[entityId][4] < 80) {
                        if (entities[entityId][5] > 0) entities[entityId][5] -= 8;
                        if (entities[entityId][5] < 0) entities[entityId][5] += 8;
                        if (entities[entityId][6] > 0) entities[entityId][6] -= 8;
                        if (entities[entityId][6] < 0) entities[entityId][6] += 8;
                        if (Math.abs(entities[entityId][5]) < 32) entities[entityId][5] = 0;
                        if (Math.abs(entities[entityId][6]) < 32) entities[entityId][6] = 0;
                    }
                    // Gravity takes 32 per tick off [7], which is then added to height [4].
                    entities[entityId][7] -= 32;
                    entities[entityId][4] += entities[entityId][7];
                    // On landing, height is clamped to the ground. Slow impacts (|[7]| < 80) stop.
                    // Faster ones bounce with 7/8 of the speed, so -256 becomes 224.
                    if (entities[entityId][4] < 0) {
                        entities[entityId][4] = 0;
                        if (Math.abs(entities[entityId][7]) < 80) entities[entityId][7] = 0;
                        else {
                            entities[entityId][7] = entities[entityId][7] - (entities[entityId][7] >> 3);
                            entities[entityId][7] = -entities[entityId][7];
                        }
                    }
                    // off the map: count down, then put it back at the tile stored in [9]
                    if ((entities[entityId][8] & 0x10) == 0) {
                        if (entities[entityId][2] < 0 || entities[entityId][3] < 0 || entities[entityId][2] > 1260 || entities[entityId][3] > 1064) {
                            // Adding 16 sets bit 4 of [8], the off-map flag. Bit 4 is clear in
                            // this branch, so nothing carries into the bits above it.
                            entities[entityId][8] += 16;
                            // Keeps only the frame nibble and the flag, drops the push count in
                            // the top byte, and starts the countdown in bits 5 to 23 at (15<<8)>>5
                            // = 120.
                            entities[entityId][8] = (15 << 8) + (entities[entityId][8] & ((1 << 5) - 1));
                        }
                    } else {
                        // Bits 5 to 23 are the countdown, and 32 is one step, so it runs from 120
                        // down to 4 before anything happens. If the entity is back inside the
                        // bounds by then, only the flag is cleared. If it is still outside, it is
                        // reset at its home tile.
                        if (((entities[entityId][8] & 0xFFFFFF) >> 5) < 5) {
                            if (entities[entityId][2] >= 0 && entities[entityId][3] >= 0 && entities[entityId][2] <= 1260 && entities[entityId][3] <= 1064) {
                                entities[entityId][8] -= 16;
                            } else {
                                // [9] holds the home tile as column<<8 | row, and tiles are 32 px.
                                // For example [9] = 0x0305 gives x 96, y 160.
                                entities[entityId][2] = (entities[entityId][9] >> 8) << 5;
                                entities[entityId][3] = ((entities[entityId][9] & 255)) << 5;
                                // Starts at height 320 with no speed, so gravity drops it into
                                // place.
                                entities[entityId][4] = 320;
                                entities[entityId][5] = 0;
                                entities[entityId][6] = 0;
                                entities[entityId][7] = 0;
                                // Clears the flag and countdown in bits 4 to 23. The frame nibble
                                // and the push count in the top byte are kept.
                                entities[entityId][8] = (entities[entityId][8] & ~0xFFFFFF) + (entities[entityId][8] & 0xF);
                            }
                        } else entities[entityId][8] -= 32;
                    }
                    // [10] is a pickup flag index, -1 for none. While that flag is set, both the
                    // marker and collection are skipped.
                    if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                        playEffect(entities[entityId][2], entities[entityId][3] + 2 - ((Layer) Assets.scene.sprites[Assets.hopperSprite]).getHeight(), 8, 8, 1);
                        // Collected either after more than 6 push ticks or by direct contact.
                        // Contact means within half the sprite width in x and within 12 px of y-6.
                        if ((entities[entityId][8] >> 24 > 6) || (!Config.immune && Math.abs(Config.hitX - entities[entityId][2]) < ((Layer) Assets.scene.sprites[Assets.hopperSprite]).getWidth() >> 1 && Math.abs(Config.hitY - (entities[entityId][3] - 6)) < 12)) {
                                // World to screen: subtracts the camera position minus half of the
                                // 176 by 220 view, that is 88 and 110.
                                spawnBurst(entities[entityId][2] - (Config.cameraX - 88), entities[entityId][3] - (Config.cameraY - (220 >> 1)), 1, 16);
                            Assets.pickupFlags.set(entities[entityId][10]);
                            Assets.scene.particles.spawn(Assets.burstParticle, entities[entityId][2] + Assets.random(16 << 1), entities[entityId][3] - (((Layer) Assets.scene.sprites[Assets.hopperSprite]).getHeight() >> 1) - Assets.random(16 << 2), (8 - Assets.random(16)) << 15, ((16 - Assets.random(8)) << 15), 10, 2);
                            Assets.scene.particles.spawn(Assets.burstParticle, entities[entityId][2] + Assets.random(16 << 1), entities[entityId][3] - (((Layer) Assets.scene.sprites[Assets.hopperSprite]).getHeight() >> 1) - Assets.random(16 << 2), (8 - Assets.random(16)) << 15, ((16 - Assets.random(8)) << 15), 10, 2);
                            Assets.scene.particles.spawn(Assets.burstParticle, entities[entityId][2] + Assets.random(16 << 1), entities[entityId][3] - (((Layer) Assets.scene.sprites[Assets.hopperSprite]).getHeight() >> 1) - Assets.random(16 << 2), (16 - Assets.random(16)) << 15, ((16 - Assets.random(8)) << 15), 10, 2);
                            // 5040 and 133<<5 = 4256 both lie beyond the 1260 by 1064 bounds. On
                            // the next tick the off-map logic above takes over and later puts the
                            // entity back at its home tile.
                            entities[entityId][2] = 5040;
                            entities[entityId][3] = (int) (133 << 5);
                        }
                    }
                    // The push count is cleared once it exceeds 20. Left alone, a count of 128
                    // would reach the sign bit and make >> 24 negative.
                    if ((entities[entityId][8] >> 24) > 20) {
                        entities[entityId][8] = entities[entityId][8] & 0xFFFFFF;
                    }
                }
                break;

                case 4: {
                    // Bit 5 of [8] marks the entity as triggered. From then on the low nibble
                    // counts ticks, bit 4 is set once after the second tick, and after 10 ticks
                    // the entity is cleared.
                    if ((entities[entityId][8] & (1 << 5)) > 0) {
                        if (((entities[entityId][8]) & 15) > 1 && (entities[entityId][8] & (1 << 4)) == 0)
                            entities[entityId][8] += 16;
                        entities[entityId][8]++;
                        if (((entities[entityId][8]) & 15) > 10) clearEvent(entityId);
                    } else {
                        // [9] packs the size. Bits 17 and up give half the width, and (bits 8 to
                        // 15)>>1 gives half the height. hitZ must fall inside that height above
                        // [4]. For example, [9] = (40<<16)|(20<<8) needs hitX within 20 px and
                        // hitZ strictly between [4] and [4]+20.
                        if (!Config.immune && Math.abs(Config.hitX - entities[entityId][2]) < (entities[entityId][9] >> 17) && Math.abs(Config.hitY - ((3) + entities[entityId][3])) < 10 && Math.abs(Config.hitZ - (entities[entityId][4] + ((entities[entityId][9] & 0xFF00) >> 9))) < ((entities[entityId][9] & 0xFF00) >> 9)) {
                            entities[entityId][8] += (1 << 5);
                        }
                    }
                }
                break;

                case 6: {
                    // Hit area slot [7] is refreshed every tick so it follows the entity. It is
                    // zeroed before the entity is cleared.
                    Assets.setHitArea(entities[entityId][7], entities[entityId][2], entities[entityId][3] - (((Layer) Assets.scene.sprites[Assets.popperSprite]).getHeight() >> 2), ((Layer) Assets.scene.sprites[Assets.popperSprite]).getWidth() >> 1);

                    if ((entities[entityId][8] & (1 << 5)) > 0) {
                        if (((entities[entityId][8]) & 15) > 1 && (entities[entityId][8] & (1 << 4)) == 0)
                            entities[entityId][8] += 16;
                        entities[entityId][8]++;
                        if (((entities[entityId][8]) & 15) > 10) {
                            Assets.setHitArea(entities[entityId][7], 0, 0, 0);
                            clearEvent(entityId);
                        }
                    } else {
                        // Triggers within 24 px in x and 20 px of y+8. The pickup, if any, is
                        // collected on the same tick.
                        if (!Config.immune && Math.abs(Config.hitX - entities[entityId][2]) < 24 && Math.abs(Config.hitY - (entities[entityId][3] + 8)) < 20) {
                            entities[entityId][8] += (1 << 5);
                            if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                                spawnBurst(entities[entityId][2] - (Config.cameraX - 88), entities[entityId][3] - (Config.cameraY - (220 >> 1)), 1, 16);
                                Assets.pickupFlags.set(entities[entityId][10]);
                            }
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                        playEffect(entities[entityId][2] , (entities[entityId][3] + 8) - ((Layer) Assets.scene.sprites[Assets.popperSprite]).getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 8: {
                    // [8] is the state (0 idle, 1 puffing, 2 resting) and [9] is its timer. A
                    // state set here is handled further down in the same tick, so a new puff
                    // starts at once.
                    if (entities[entityId][8] == 0) {
                        // Resting needs the timer at 0 and a rare roll. Puffs of 8 or 1 ticks can
                        // start even while the timer is still running, and they overwrite it.
                        if (entities[entityId][9] <= 0 && Assets.random(1000) > 960) {
                            entities[entityId][8] = 2;
                            entities[entityId][9] = 20 + Assets.random(20);
                        } else {
                            if (Assets.random(100) > 90) {
                                if (Assets.random(100) > 75) entities[entityId][9] = 8;
                                else entities[entityId][9] = 1;
                                entities[entityId][8] = 1;
                            }
                        }
                    }
                    if (entities[entityId][8] == 1) {
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                            Assets.scene.particles.spawn(Assets.puffParticle, entities[entityId][2] - 18, entities[entityId][3] - 28, (6 - Assets.random(12)) << 15, -Assets.random(8) << 15, 8, 2);
                            Assets.scene.particles.spawn(Assets.puffParticle, entities[entityId][2] - 18, entities[entityId][3] - 28, (6 - Assets.random(12)) << 15, -Assets.random(8) << 15, 8, 2);
                            Assets.scene.particles.spawn(Assets.sparkParticle, entities[entityId][2] - 18, entities[entityId][3] - 28, (6 - Assets.random(12)) << 15, -Assets.random(8) << 15, 8, 2);
                        } else {
                            entities[entityId][8] = 0;
                        }
                    } else if (entities[entityId][8] == 2) {
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                        } else {
                            entities[entityId][8] = 0;
                            // After resting, the timer is 20, so no new rest can begin for 20
                            // ticks.
                            entities[entityId][9] = 20;
                        }
                    } else if (entities[entityId][8] == 0) {
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                        }
                    }
                }
                break;

                case 9: {
                    // [7] cycles through phases 0..7. [9] holds a wait in its upper 16 bits and a
                    // value in its lower 16 bits. Phases 1 and 5 lower that value to 2<<10 = 2048,
                    // and phases 3 and 7 raise it to 125<<7 = 16000, in steps of 128.
                    switch ((entities[entityId][7])) {
                        case 0: {
                            if (((entities[entityId][9] >> 16)) < 5) {
                                entities[entityId][9] = (entities[entityId][9] & 65535);
                                entities[entityId][7] = 1;
                            } else entities[entityId][9] -= 0x10000;
                        }
                        break;
                        case 1: {
                            if (entities[entityId][9] > (2 << 10)) entities[entityId][9] -= 128;
                            else {
                                entities[entityId][9] = 2 << 10;
                                entities[entityId][7] = 2;
                            }
                        }
                        break;
                        case 2: {
                            // Moves 4 px per tick, x first and then y, until x>>2 equals the low
                            // 16 bits of [5] halved. For example, low bits 100 stop x somewhere in
                            // 200..203. Phase 6 uses the high 16 bits the same way, so [5] and [6]
                            // each hold two targets.
                            if ((entities[entityId][2] >> 2) > ((entities[entityId][5] & 0xFFFF) >> 1))
                                entities[entityId][2] = entities[entityId][2] - 4;
                            else if ((entities[entityId][2] >> 2) < ((entities[entityId][5] & 0xFFFF) >> 1))
                                entities[entityId][2] = entities[entityId][2] + 4;
                            else {
                                if ((entities[entityId][3] >> 2) > ((entities[entityId][6] & 0xFFFF) >> 1))
                                    entities[entityId][3] = entities[entityId][3] - 4;
                                else if ((entities[entityId][3] >> 2) < ((entities[entityId][6] & 0xFFFF) >> 1))
                                    entities[entityId][3] = entities[entityId][3] + 4;
                                else entities[entityId][7] = 3;
                            }
                        }
                        break;
                        case 3: {
                            if (entities[entityId][9] < (125 << 7)) entities[entityId][9] += 128;
                            else {
                                // + binds before <<, so 100 + random(100) is shifted as a whole.
                                entities[entityId][9] = (100 + Assets.random(100) << 16) + (125 << 12);
                                entities[entityId][7] = 4;
                            }
                        }
                        break;
                        case 4: {
                            if ((entities[entityId][9] >> 16) < 5) {
                                entities[entityId][9] = entities[entityId][9] & 65535;
                                entities[entityId][7] = 5;
                            } else entities[entityId][9] -= 65536;
                        }
                        break;
                        case 5: {
                            if (entities[entityId][9] > (2 << 10)) entities[entityId][9] -= 128;
                            else {
                                entities[entityId][9] = 2 << 10;
                                entities[entityId][7] = 6;
                            }
                        }
                        break;
                        case 6: {

                            if ((entities[entityId][2] >> 2) > (entities[entityId][5] >> 17)) {
                                entities[entityId][2] = entities[entityId][2] - 4;
                            } else if ((entities[entityId][2] >> 2) < (entities[entityId][5] >> 17)) {
                                entities[entityId][2] = entities[entityId][2] + 4;
                            } else {
                                if ((entities[entityId][3] >> 2) > (entities[entityId][6] >> 17))
                                    entities[entityId][3] = entities[entityId][3] - 4;
                                else if ((entities[entityId][3] >> 2) < (entities[entityId][6] >> 17))
                                    entities[entityId][3] = entities[entityId][3] + 4;
                                else entities[entityId][7] = 7;
                            }
                        }
                        break;
                        case 7: {
                            if (entities[entityId][9] < (125 << 7)) entities[entityId][9] += 128;
                            else {
                                entities[entityId][9] = (100 + Assets.random(100) << 16) + (125 << 12);
                                entities[entityId][7] = 0;
                            }
                        }
                        break;
                    }
                }
                break;

                case 10:
                case 11: {
                    if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                        playEffect(entities[entityId][5] >> 5, entities[entityId][3] + 8 + 0 - ((Layer) Assets.scene.sprites[Assets.walkerSprite]).getHeight(), 8, 8, 1);
                        if ((!Config.immune && Math.abs(Config.hitX - (entities[entityId][5] >> 5)) < ((Layer) Assets.scene.sprites[Assets.walkerSprite]).getWidth() >> 1 && Math.abs(Config.hitY - (entities[entityId][3] + 8)) < 20)) {
                            spawnBurst((entities[entityId][5] >> 5) - (Config.cameraX - 88), entities[entityId][3] - (Config.cameraY - (220 >> 1)), 1, 16);
                            Assets.pickupFlags.set(entities[entityId][10]);
                        }
                    }
                    // [7] is the phase: 0 waiting at end [2], 1 walking to end [6], 2 waiting at
                    // [6], 3 walking back. [5] is x in 1/32 px, so 128 means 4 px per tick. [0]
                    // flips between 10 and 11 with the walking direction.
                    switch ((entities[entityId][7])) {
                        case 0: {
                            if (entities[entityId][8] <= 0) {
                                // Once the wait [8] runs out, it sets off only when outside the
                                // window baseX-40..baseX+216 by baseY-40..baseY+300.
                                if (entities[entityId][5] >> 5 < baseX - 40 || entities[entityId][5] >> 5 > baseX + 176 + 40 || entities[entityId][3] < baseY - 40 || entities[entityId][3] > baseY + 220 + 80) {
                                    entities[entityId][7] = 1;
                                }
                            } else entities[entityId][8]--;
                        }
                        break;
                        case 1: {
                            if (entities[entityId][5] >> 5 < entities[entityId][6]) {
                                entities[entityId][0] = 10;
                                // It holds still while the player is within 50 px in x and 60 px
                                // of y-30 and ahead in its direction of travel.
                                if (Math.abs(Config.playerX - (entities[entityId][5] >> 5)) >= 50 || Math.abs(entities[entityId][3] - 30 - Config.playerY) >= 60 || Config.playerX <= entities[entityId][5] >> 5)
                                    entities[entityId][5] = entities[entityId][5] + 128;
                            } else {
                                entities[entityId][0] = 11;
                                if (Math.abs((entities[entityId][5] >> 5) - Config.playerX) >= 50 || Math.abs(entities[entityId][3] - 30 - Config.playerY) >= 60 || Config.playerX >= entities[entityId][5] >> 5)
                                    entities[entityId][5] = entities[entityId][5] - 128;
                            }
                            // Within 8 px it snaps onto the end point, then waits 100 +
                            // random(100) ticks.
                            if ((Math.abs((entities[entityId][5] >> 5) - entities[entityId][6]) < 8)) {
                                entities[entityId][5] = entities[entityId][6] << 5;
                                entities[entityId][7] = 2;
                                entities[entityId][8] = 100 + Assets.random(100);
                            }
                        }
                        break;
                        case 2: {
                            if (entities[entityId][8] <= 0) {
                                if (entities[entityId][5] >> 5 < baseX - 40 || entities[entityId][5] >> 5 > baseX + 176 + 40 || entities[entityId][3] < baseY - 40 || entities[entityId][3] > baseY + 220 + 80) {
                                    entities[entityId][7] = 3;
                                }
                            } else entities[entityId][8]--;
                        }
                        break;
                        case 3: {
                            if (entities[entityId][5] >> 5 < entities[entityId][2]) {
                                entities[entityId][0] = 10;
                                if (Math.abs(Config.playerX - (entities[entityId][5] >> 5)) >= 50 || Math.abs(entities[entityId][3] - 30 - Config.playerY) >= 60)
                                    entities[entityId][5] = entities[entityId][5] + 128;
                            } else {
                                entities[entityId][0] = 11;
                                if (Math.abs((entities[entityId][5] >> 5) - Config.playerX) >= 50 || Math.abs(entities[entityId][3] - 30 - Config.playerY) >= 60)
                                    entities[entityId][5] = entities[entityId][5] - 128;
                            }
                            if ((Math.abs((entities[entityId][5] >> 5) - entities[entityId][2]) < 8)) {
                                entities[entityId][5] = entities[entityId][2] << 5;
                                entities[entityId][7] = 0;
                                entities[entityId][8] = 100 + Assets.random(100);
                            }
                        }
                        break;
                    }
                    // [9] is a hit area slot, -1 for none, and is moved along with the walker each
                    // tick.
                    if (entities[entityId][9] != -1)
                        Assets.setHitArea(entities[entityId][9], entities[entityId][5] >> 5, entities[entityId][3] - 30, ((Layer) Assets.scene.sprites[Assets.walkerSprite]).getWidth() >> 1);
                }
                break;

                case 12: {
                    // [8] toggles between 1 and 0. State 1 ends in 10 + random(90) ticks of 0, and
                    // state 0 ends in 10 + random(30) ticks of 1.
                    if (entities[entityId][8] == 1) {
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                        } else {
                            entities[entityId][8] = 0;
                            entities[entityId][9] = 10 + Assets.random(90);
                        }
                    } else {
                        if (entities[entityId][9] > 0) {
                            entities[entityId][9]--;
                        } else {
                            entities[entityId][8] = 1;
                            entities[entityId][9] = 10 + Assets.random(30);
                        }
                    }
                }
                break;

                case 13: {
                    // Damage applies on every tick of overlap unless Config.immune is set. Overlap
                    // means within half the sprite width in x and 12 px of y-6. Cases 14 to 17
                    // repeat this with their own sprites.
                    if (!Config.immune && Math.abs(Config.hitX - entities[entityId][2]) < ((Layer) Assets.scene.sprites[Assets.hazardSprite]).getWidth() >> 1 && Math.abs(Config.hitY - (entities[entityId][3] - 6)) < 12) {
                        Assets.damage.apply();
                        if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Config.cameraX - 88), entities[entityId][3] - (Config.cameraY - (220 >> 1)), 1, 16);
                            Assets.pickupFlags.set(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                        playEffect(entities[entityId][2], (entities[entityId][3] + 8) - ((Layer) Assets.scene.sprites[Assets.hazardSprite]).getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 14: {
                    if (!Config.immune && Math.abs(Config.hitX - entities[entityId][2]) < ((Layer) Assets.scene.sprites[Assets.trapSprite]).getWidth() >> 1 && Math.abs(Config.hitY - (entities[entityId][3] - 6)) < 12) {
                        Assets.damage.apply();
                        if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Config.cameraX - 88), entities[entityId][3] - (Config.cameraY - (220 >> 1)), 1, 16);
                            Assets.pickupFlags.set(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                        playEffect(entities[entityId][2], (entities[entityId][3] + 8) - ((Layer) Assets.scene.sprites[Assets.trapSprite]).getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 15: {
                    if (!Config.immune && Math.abs(Config.hitX - entities[entityId][2]) < ((Layer) Assets.scene.sprites[Assets.trapSprite]).getWidth() >> 1 && Math.abs(Config.hitY - (entities[entityId][3] - 6)) < 12) {
                        Assets.damage.apply();
                        if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Config.cameraX - 88), entities[entityId][3] - (Config.cameraY - (220 >> 1)), 1, 16);
                            Assets.pickupFlags.set(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                        playEffect(entities[entityId][2], (entities[entityId][3] + 8) - ((Layer) Assets.scene.sprites[Assets.trapSprite]).getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 16: {
                    if (!Config.immune && Math.abs(Config.hitX - entities[entityId][2]) < ((Layer) Assets.scene.sprites[Assets.hazardSprite]).getWidth() >> 1 && Math.abs(Config.hitY - (entities[entityId][3] - 6)) < 12) {
                        Assets.damage.apply();
                        if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Config.cameraX - 88), entities[entityId][3] - (Config.cameraY - (220 >> 1)), 1, 16);
                            Assets.pickupFlags.set(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                        playEffect(entities[entityId][2], (entities[entityId][3] + 8) - ((Layer) Assets.scene.sprites[Assets.hazardSprite]).getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 17: {
                    if (!Config.immune && Math.abs(Config.hitX - entities[entityId][2]) < ((Layer) Assets.scene.sprites[Assets.pinSprite]).getWidth() >> 1 && Math.abs(Config.hitY - (entities[entityId][3] - 6)) < 12) {
                        Assets.damage.apply();
                        if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                            spawnBurst(entities[entityId][2] - (Config.cameraX - 88), entities[entityId][3] - (Config.cameraY - (220 >> 1)), 1, 16);
                            Assets.pickupFlags.set(entities[entityId][10]);
                        }
                    }
                    if (entities[entityId][10] > -1 && !Assets.pickupFlags.isSet(entities[entityId][10])) {
                        playEffect(entities[entityId][2], (entities[entityId][3] + 8) - ((Layer) Assets.scene.sprites[Assets.pinSprite]).getHeight(), 8, 8, 1);
                    }
                }
                break;

                case 19: {
                    // The event state lives in instance fields, not in the entity row, so every
                    // type-19 entity drives one shared event. Scheduling picks 2 + random(4) rows,
                    // clamped to the 5 rows of effectTable, then a pattern from inputHold, then a
                    // delay of 8000 + random(5)*1000 ms.
                    if (!eventsPending) {
                        inputRepeat = 2 + Assets.random(4);
                        if (inputRepeat > 5) inputRepeat = 5;
                        inputHold = 1 + Assets.random(2);
                        lastInputTime = System.currentTimeMillis();
                        effectIndex2 = 8000 + Assets.random(5) * 1000;
                        eventsPending = true;
                        eventFlag = false;
                    } else {
                        if (!eventFlag) {
                            // The delay is measured in wall-clock time, so it does not depend on
                            // the tick rate and keeps running while ticks pause.
                            if (System.currentTimeMillis() > lastInputTime + effectIndex2) {
                                anchorX = Config.playerX;
                                anchorY = Config.playerY;
                                if (Assets.random(50) > 25) effectsFlipped = true;
                                else effectsFlipped = false;

                                // Positions are in 1/32 px, and a speed of 320 moves 10 px per
                                // tick. Pattern 0 crosses level near anchorY. It starts about 352
                                // px to one side and retires once past [4], 352 px to the other
                                // side.
                                switch (inputHold) {
                                    case 0:
                                        for (int slot = 0; slot < inputRepeat; slot++) {
                                            if (effectsFlipped) {
                                                effectTable[slot][1] = (anchorX + 327 + Assets.random(50)) << 5;
                                                effectTable[slot][6] = -320;
                                                effectTable[slot][4] = anchorX - 352;
                                            } else {
                                                effectTable[slot][1] = ((anchorX - 352) - 25 + Assets.random(50)) << 5; //x
                                                effectTable[slot][6] = 320;  //vx
                                                effectTable[slot][4] = anchorX + 352;
                                            }
                                            effectTable[slot][2] = (anchorY - Assets.random(30)) << 5;
                                            effectTable[slot][3] = 50;
                                            effectTable[slot][7] = 0;
                                            effectTable[slot][8] = 1;
                                            effectTable[slot][5] = (anchorY);
                                            effectTable[slot][0] = 0;
                                        }
                                        break;
                                    // Pattern 1 starts 415 px or more to the side and about 440 px
                                    // above, and dives at 320 per tick in y.
                                    case 1:
                                        for (int slot = 0; slot < inputRepeat; slot++) {
                                            effectTable[slot][1] = 415 + (Assets.random(50)) << 5;
                                            effectTable[slot][2] = ((anchorY - 440) - 25 + Assets.random(50)) << 5;
                                            if (effectsFlipped) {
                                                effectTable[slot][1] = (anchorX + 415 + Assets.random(50)) << 5;
                                                effectTable[slot][6] = -320;
                                                effectTable[slot][4] = anchorX - 352;
                                            } else {
                                                effectTable[slot][1] = (anchorX - (415 + Assets.random(50))) << 5;
                                                effectTable[slot][6] = 320;
                                                effectTable[slot][4] = anchorX + 352;
                                            }
                                            effectTable[slot][3] = 50;
                                            effectTable[slot][7] = 320;
                                            effectTable[slot][8] = 0;
                                            effectTable[slot][5] = (anchorY);
                                            effectTable[slot][0] = 1;
                                        }
                                        break;
                                    // Pattern 2 is the mirror from below: it starts 415 px or more
                                    // under anchorY and climbs.
                                    case 2:
                                        for (int slot = 0; slot < inputRepeat; slot++) {
                                            effectTable[slot][1] = 415 + (Assets.random(50)) << 5;
                                            effectTable[slot][2] = (anchorY + (415 + Assets.random(50))) << 5;
                                            if (effectsFlipped) {
                                                effectTable[slot][1] = (anchorX + 415 + Assets.random(50)) << 5;
                                                effectTable[slot][6] = -320;
                                                effectTable[slot][4] = anchorX - 352;
                                            } else {
                                                effectTable[slot][1] = (anchorX - (415 + Assets.random(50))) << 5;
                                                effectTable[slot][6] = 320;
                                                effectTable[slot][4] = anchorX + 352;
                                            }
                                            effectTable[slot][3] = 50;
                                            effectTable[slot][7] = -320;
                                            effectTable[slot][8] = 2;
                                            effectTable[slot][5] = (anchorY);
                                            effectTable[slot][0] = 4;
                                        }
                                        break;
                                }
                                eventFlag = true;

                            }

                        } else {
                            // Only rows with [0] != -1 move. [0] is the phase, and the speeds
                            // [6],[7] are added to the position each tick.
                            for (int slot = 0; slot < 5; slot++) {
                                if (effectTable[slot][0] != -1) {
                                    effectTable[slot][1] += effectTable[slot][6];
                                    effectTable[slot][2] += effectTable[slot][7];
                                }

                                switch (effectTable[slot][0]) {
                                    case 0:
                                        // A row retires only when it is both past its exit x and
                                        // off screen.
                                        if (((effectsFlipped && effectTable[slot][1] >> 5 < effectTable[slot][4]) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > effectTable[slot][4])) &&
                                                (!isOnScreen(effectTable[slot][1] >> 5, effectTable[slot][2] >> 5))
                                                ) {
                                            effectTable[slot][0] = -1;                 //type->inactive
                                        }
                                        break;
                                    case 1:
                                        // The dive ends once the row passes the anchor in x or
                                        // drops below it.
                                        if ((effectsFlipped && effectTable[slot][1] >> 5 < anchorX) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > anchorX) ||
                                                (effectTable[slot][2] >> 5 > anchorY)

                                                ) {
                                            effectTable[slot][0] = 2;
                                            effectTable[slot][8] = 1;
                                            effectTable[slot][9] = 3 + Assets.random(5);
                                        }
                                        break;
                                    case 2: // decel y
                                        effectTable[slot][7] = effectTable[slot][7] >> 1;
                                        // x speed eases by 16 per tick but stays at least 160 in
                                        // size. [9] sets how many ticks this phase lasts.
                                        if (effectsFlipped) {
                                            effectTable[slot][6] += 16;
                                            if (effectTable[slot][6] > -160) effectTable[slot][6] = -160;
                                        } else {
                                            effectTable[slot][6] -= 16;
                                            if (effectTable[slot][6] < 160) effectTable[slot][6] = 160;
                                        }
                                        effectTable[slot][9]--;
                                        if (effectTable[slot][9] < 0) {
                                            effectTable[slot][8] = 2;
                                            effectTable[slot][0] = 3;
                                        }
                                        break;
                                    case 3:
                                        // Climbing away: y speed falls by 64 per tick until it
                                        // reaches -256 or a little past, and x speed grows back to
                                        // 256 in size.
                                        if (effectTable[slot][7] > -256) effectTable[slot][7] -= 64;
                                        if (effectsFlipped) {
                                            effectTable[slot][6] -= 16;
                                            if (effectTable[slot][6] < -256) effectTable[slot][6] = -256;
                                        } else {
                                            effectTable[slot][6] += 16;
                                            if (effectTable[slot][6] > 256) effectTable[slot][6] = 256;
                                        }

                                        if (((effectsFlipped && effectTable[slot][1] >> 5 < effectTable[slot][4]) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > effectTable[slot][4])) &&
                                                (!isOnScreen(effectTable[slot][1] >> 5, effectTable[slot][2] >> 5))
                                                ) {
                                            effectTable[slot][0] = -1;
                                        }
                                        break;
                                    case 4:
                                        // Mirror of phase 1: ends once the row passes the anchor
                                        // in x or rises above it.
                                        if ((effectsFlipped && effectTable[slot][1] >> 5 < anchorX) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > anchorX) ||
                                                (effectTable[slot][2] >> 5 < anchorY)
                                                ) {
                                            effectTable[slot][0] = 5;
                                            effectTable[slot][8] = 1;
                                            effectTable[slot][9] = 3 + Assets.random(5);
                                        }
                                        break;
                                    case 5: // decel y
                                        effectTable[slot][7] = effectTable[slot][7] >> 1;
                                        if (effectsFlipped) {
                                            effectTable[slot][6] += 16;
                                            if (effectTable[slot][6] > -160) effectTable[slot][6] = -160;
                                        } else {
                                            effectTable[slot][6] -= 16;
                                            if (effectTable[slot][6] < 160) effectTable[slot][6] = 160;
                                        }
                                        effectTable[slot][9]--;
                                        if (effectTable[slot][9] < 0) {
                                            effectTable[slot][8] = 0;
                                            effectTable[slot][0] = 6;
                                        }
                                        break;
                                    case 6:
                                        // Sinking away: y speed grows by 64 per tick to about 256,
                                        // and x speed grows back to 256 in size.
                                        if (effectTable[slot][7] < 256) effectTable[slot][7] += 64;
                                        if (effectsFlipped) {
                                            effectTable[slot][6] -= 16;
                                            if (effectTable[slot][6] < -256) effectTable[slot][6] = -256;
                                        } else {
                                            effectTable[slot][6] += 16;
                                            if (effectTable[slot][6] > 256) effectTable[slot][6] = 256;
                                        }

                                        if (((effectsFlipped && effectTable[slot][1] >> 5 < effectTable[slot][4]) ||
                                                (!effectsFlipped && effectTable[slot][1] >> 5 > effectTable[slot][4])) &&
                                                (!isOnScreen(effectTable[slot][1] >> 5, effectTable[slot][2] >> 5))
                                                ) {
                                            effectTable[slot][0] = -1;

                                        }
                                        break;
                                }

                            }
                            // The event stays running while any of the five rows has [0] != -1,
                            // including rows not set up this round. Once none is active, the next
                            // tick schedules a new event.
                            eventFlag = false;
                            for (int slot = 0; slot < 5; slot++) {
                                if (effectTable[slot][0] != -1) {
                                    eventFlag = true;
                                }
                            }
                            if (!eventFlag) eventsPending = false;
                        }
                    }
                }
                break;

            } // switch

        } // for

        // Particles advance once per call, after every entity has had its tick.
        updateParticles();
    }

}
