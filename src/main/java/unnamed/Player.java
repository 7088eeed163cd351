package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The player and camera state (statics) and the player figure (the holder's player object).
 * World px, 32 px a tile. The camera is the screen centre: screen = world - (camera - (88, 110)).
 * Walking reads the held direction keys; the map window is Game.mapOriginX/Y (first tile) to
 * Game.mapEndX/mapEndY (exclusive last tile).
 */
public final class Player
{
	/** Position: the foot point of the figure. */
	public static int x;
	public static int y;
	/** Contact point for pickups, triggers and damage, just above the feet. */
	public static int centerX;
	public static int centerY;
	/** Camera centre. */
	public static int cameraX;
	public static int cameraY;
	/** While true the player cannot be hit and collects nothing (knock-back after a hit). */
	public static boolean busy;
	/** 0 walking, 1 knocked back. */
	public static int mode;
	/** Height of the contact point above the ground (the reach). */
	public static int hitZ = 80;
	public static int prevX;
	public static int prevY;
	public static int speedX;
	public static int speedY;
	public static boolean movingLeft;
	public static boolean movingRight;
	public static boolean movingUp;
	public static boolean movingDown;
	public static int animTick;
	/** Raised by 48 once in the intro (a tile-set offset); no tile art ships, so nothing reads it. */
	public static int layerOffset;

	/** Walking speed in px per frame. */
	private static final int SPEED = 4;
	/** Frames of immunity after a hit; the first KNOCK of them push the player back. */
	private static final int HURT = 20;
	private static final int KNOCK = 6;

	/** Set to 5 by the challenge before drawBallEffect. */
	public int effectType;
	private int frame;
	private boolean facingLeft;
	private int hurtTimer;
	private boolean dustDue;

	/** Reads the held direction keys into the moving flags and the speed. */
	public final void handleInput()
	{
		movingLeft = Assets.keyLeft && !Assets.keyRight;
		movingRight = Assets.keyRight && !Assets.keyLeft;
		movingUp = Assets.keyUp && !Assets.keyDown;
		movingDown = Assets.keyDown && !Assets.keyUp;
		if (mode == 1)
		{
			return;
		}
		speedX = movingLeft ? -SPEED : (movingRight ? SPEED : 0);
		speedY = movingUp ? -SPEED : (movingDown ? SPEED : 0);
		if (movingLeft)
		{
			facingLeft = true;
		}
		else if (movingRight)
		{
			facingLeft = false;
		}
	}

	/**
	 * One step of free movement: keys, knock-back, blocking (map window, blocking tiles, hit
	 * areas) per axis, then the contact point and the camera follow.
	 */
	public final void move()
	{
		handleInput();
		if (hurtTimer > 0)
		{
			if (--hurtTimer < HURT - KNOCK)
			{
				mode = 0;
			}
			if (hurtTimer == 0)
			{
				busy = false;
			}
		}
		prevX = x;
		prevY = y;
		if (speedX != 0 && !blocked(x + speedX, y, x, y))
		{
			x += speedX;
		}
		if (speedY != 0 && !blocked(x, y + speedY, x, y))
		{
			y += speedY;
		}
		centerX = x;
		centerY = y - 2;
		follow();
	}

	/** The standing frame (0) or another frame of the figure. */
	public final void setFrame(int f)
	{
		frame = f;
		if (f == 0)
		{
			dustDue = false;
		}
	}

	/** The player is hit: knocked back against the walking direction and immune for a while. */
	public final void takeHit()
	{
		if (busy)
		{
			return;
		}
		busy = true;
		mode = 1;
		hurtTimer = HURT;
		int kx = speedX == 0 && speedY == 0 ? 0 : -speedX;
		int ky = speedX == 0 && speedY == 0 ? SPEED : -speedY;
		speedX = kx * 3 >> 1;
		speedY = ky * 3 >> 1;
	}

	/** Walk animation, once per painted frame. */
	public final void update()
	{
		if (x != prevX || y != prevY)
		{
			animTick++;
			frame = 1 + ((animTick >> 2) & 3);
		}
		else
		{
			animTick = 0;
			frame = 0;
		}
	}

	/** Queues the figure at the player position; it blinks while knocked back. */
	public final void paint(Graphics g, Scene scene)
	{
		if (busy && (hurtTimer & 2) != 0)
		{
			return;
		}
		drawFigure(scene, x, y, frame, facingLeft);
	}

	/** Points the camera at the player (clamped to the map window). */
	public final void attach(Scene scene)
	{
		follow();
		scene.scrollTo(cameraX, cameraY);
	}

	/** Draws the figure standing at (x, y) in a pose. */
	public final void place(Scene scene, int px, int py, int pose)
	{
		drawFigure(scene, px, py, pose, false);
	}

	/** Decides whether a footstep puff is due this frame. */
	public final void prepare()
	{
		dustDue = (x != prevX || y != prevY) && (animTick & 7) == 1;
	}

	/** Adds the footstep puff decided in prepare to the scene. */
	public final void commit(Scene scene)
	{
		if (dustDue)
		{
			dustDue = false;
			scene.particles.spawn(Assets.dustParticle, x, y - 2, (x - prevX) << 13, -(1 << 14), 8, 0);
		}
	}

	/** After the scene: a red screen edge while the player is knocked back. */
	public final void paintOverlay(Graphics g)
	{
		if (mode == 1)
		{
			g.setClip(0, 0, 176, 220);
			g.setColor(0xcc0000);
			g.drawRect(0, 0, 175, 219);
			g.drawRect(1, 1, 173, 217);
		}
	}

	/** A white pointer over the player's head. */
	public final void paintSelection(Graphics g)
	{
		drawPointer(g, 0xffffff);
	}

	/** A yellow pointer over the player's head. */
	public final void paintChoice(Graphics g)
	{
		drawPointer(g, 0xffff00);
	}

	/** The challenge figure in a fixed pose, drawn like the challenge draws its own frames. */
	public final void drawPose(Scene scene, int px, int py, int pose)
	{
		drawShadow(scene, px, py);
		Sprite body = scene.get(RhythmLevel.frameBase);
		if (body != null)
		{
			scene.drawSprite(RhythmLevel.frameBase, pose, 0, px, py - 8, body.getWidth() >> 1, body.getHeight() - 8);
		}
	}

	/** End pose of a challenge: 5 for a good score, 4 otherwise. */
	public final int poseForScore(int score)
	{
		return score >= 500 ? 5 : 4;
	}

	/** A short glow at the ball, lifted by h above its ground point. */
	public final void drawBallEffect(Scene scene, int px, int py, int h)
	{
		int kind = effectType == 5 ? Assets.glowParticle : Assets.sparkParticle;
		scene.particles.spawn(kind, px, py - h, 0, -(1 << 15), 6, 1);
	}

	// shadow, then the body with its feet on (px, py), mirrored when facing left; the standing figures too
	static void drawFigure(Scene scene, int px, int py, int f, boolean mirrored)
	{
		drawShadow(scene, px, py);
		Sprite body = scene.get(RhythmLevel.frameBase);
		if (body != null)
		{
			scene.drawSpriteTransformed(RhythmLevel.frameBase, f, 0, px, py, body.getWidth() >> 1, body.getHeight(), 0,
					mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
		}
	}

	private static void drawShadow(Scene scene, int px, int py)
	{
		Sprite shadow = scene.get(Assets.shadowSprite);
		if (shadow != null)
		{
			scene.drawSprite(Assets.shadowSprite, 0, 0, px, py - 1, shadow.getWidth() >> 1, shadow.getHeight() >> 1);
		}
	}

	private void drawPointer(Graphics g, int rgb)
	{
		int sx = x - (cameraX - 88);
		int sy = y - (cameraY - 110) - 72;
		g.setClip(0, 0, 176, 220);
		g.setColor(rgb);
		g.fillTriangle(sx - 5, sy - 6, sx + 5, sy - 6, sx, sy);
		g.setColor(0);
		g.drawLine(sx - 5, sy - 6, sx + 5, sy - 6);
	}

	// true when the foot point (nx, ny) may not be entered from (ox, oy)
	private static boolean blocked(int nx, int ny, int ox, int oy)
	{
		if (Game.mapEndX > Game.mapOriginX && Game.mapEndY > Game.mapOriginY)
		{
			if (nx < (Game.mapOriginX << 5) + 8 || nx > (Game.mapEndX << 5) - 8
					|| ny < (Game.mapOriginY << 5) + 8 || ny > (Game.mapEndY << 5) - 4)
			{
				return true;
			}
		}
		byte[][][] map = Scene.tiles;
		if (map != null && map.length > 1)
		{
			int col = nx >> 5;
			int row = ny >> 5;
			if (col >= 0 && row >= 0 && col < map[1].length && row < map[1][col].length && map[1][col][row] != 0)
			{
				return true;
			}
		}
		// hit circles: entering one is blocked, leaving one is not
		int[][] areas = Assets.hitAreas;
		if (areas != null)
		{
			for (int i = 0; i < areas.length; i++)
			{
				int r = areas[i][2];
				if (r <= 0)
				{
					continue;
				}
				int dx = nx - areas[i][0];
				int dy = ny - 2 - areas[i][1];
				int d2 = dx * dx + dy * dy;
				int ex = ox - areas[i][0];
				int ey = oy - 2 - areas[i][1];
				if (d2 < (r + 8) * (r + 8) && d2 < ex * ex + ey * ey)
				{
					return true;
				}
			}
		}
		return false;
	}

	// camera on the player, clamped to the map window (centred when the window is smaller)
	private static void follow()
	{
		if (Game.mapEndX <= Game.mapOriginX || Game.mapEndY <= Game.mapOriginY)
		{
			cameraX = x;
			cameraY = y;
			return;
		}
		cameraX = clampCameraX(x);
		cameraY = clamp(y - 24, (Game.mapOriginY << 5) + 110, (Game.mapEndY << 5) - 110);
	}

	/** A camera x kept inside the map window (centred when the window is narrower than the screen). */
	static int clampCameraX(int v)
	{
		return clamp(v, (Game.mapOriginX << 5) + 88, (Game.mapEndX << 5) - 88);
	}

	private static int clamp(int v, int min, int max)
	{
		if (max < min)
		{
			return (min + max) >> 1;
		}
		return v < min ? min : (v > max ? max : v);
	}
}
