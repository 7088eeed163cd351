package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The world scene: the sprite table (filled by Assets), the tile map, the camera conversion and
 * a draw queue. Draw calls take world coordinates and are queued; flush draws the queue layer by
 * layer (ascending), each layer sorted by ground y (stable), then clears it.
 * World to screen: sx = x - (Player.cameraX - 88), sy = y - (Player.cameraY - 110).
 * With a pivot the sprite's top-left goes to (sx - pivotX, sy - pivotY - lift); lift raises the
 * sprite but keeps y as its sort key.
 */
public final class Scene
{
	public Sprite[] sprites = new Sprite[64];
	/** Tile map [layer][col][row]: value = (set << 4) | tile. Layer 1, when present, blocks where != 0. */
	public static byte[][][] tiles;
	public final Particles particles = new Particles(this);

	private static final int MAX = 256;
	// queue entries
	private final int[] qIdx = new int[MAX];
	private final int[] qFrame = new int[MAX];
	private final int[] qLayer = new int[MAX];
	private final int[] qX = new int[MAX];
	private final int[] qY = new int[MAX];
	private final int[] qKey = new int[MAX];
	private final int[] qTransform = new int[MAX];
	// -1 for a sprite, else the box colour; qW/qH the box size
	private final int[] qRgb = new int[MAX];
	private final int[] qW = new int[MAX];
	private final int[] qH = new int[MAX];
	// 1 when the sprite is placed through its reference pixel (no pivot given)
	private final boolean[] qRef = new boolean[MAX];
	private final int[] order = new int[MAX];
	private int count;
	private Graphics graphics;
	// set by paint/begin, so particles advance once per frame
	private boolean frameOpen;
	private boolean groundPending;

	private static int screenX(int x)
	{
		return x - (Player.cameraX - 88);
	}

	private static int screenY(int y)
	{
		return y - (Player.cameraY - 110);
	}

	/** Sets the camera centre. */
	public void scrollTo(int cx, int cy)
	{
		Player.cameraX = cx;
		Player.cameraY = cy;
		if (groundPending)
		{
			groundPending = false;
			drawGround(graphics);
		}
	}

	/** Clips to the screen, draws tile layer 0 for the camera window and begins the queue. */
	public void paint(Graphics g)
	{
		begin(g);
		groundPending = false;
		drawGround(g);
	}

	private void drawGround(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		// No tile art ships: a flat ground with a faint tile pattern, darker where layer 1 blocks.
		g.setColor(0x5a7a3a);
		g.fillRect(0, 0, 176, 220);
		int left = Player.cameraX - 88;
		int top = Player.cameraY - 110;
		byte[][][] map = tiles;
		int cols = map != null && map.length > 0 ? map[0].length : 0;
		int rows = cols > 0 ? map[0][0].length : 0;
		for (int col = left >> 5; col <= (left + 175) >> 5; col++)
		{
			for (int row = top >> 5; row <= (top + 219) >> 5; row++)
			{
				int sx = (col << 5) - left;
				int sy = (row << 5) - top;
				if (col < 0 || row < 0 || col >= cols || row >= rows)
				{
					g.setColor(0x2a3a1a);
					g.fillRect(sx, sy, 32, 32);
					continue;
				}
				if (map.length > 1 && map[1][col][row] != 0)
				{
					g.setColor(0x3a4a2a);
					g.fillRect(sx, sy, 32, 32);
				}
				else if (((col + row) & 1) == 0)
				{
					g.setColor(0x628240);
					g.fillRect(sx, sy, 32, 32);
				}
			}
		}
	}

	/** Takes the Graphics for the frame and clears the queue. */
	public void begin(Graphics g)
	{
		graphics = g;
		count = 0;
		frameOpen = true;
		// begin alone (the challenge) sets the camera afterwards, so scrollTo draws the ground
		groundPending = true;
	}

	/** Sprite placed through its reference pixel. */
	public void drawAnchored(int idx, int frame, int layer, int x, int y)
	{
		add(idx, frame, layer, screenX(x), screenY(y), y, 0, true);
	}

	public void drawSprite(int idx, int frame, int layer, int x, int y, int pivotX, int pivotY)
	{
		add(idx, frame, layer, screenX(x) - pivotX, screenY(y) - pivotY, y, 0, false);
	}

	public void drawLifted(int idx, int frame, int layer, int x, int y, int pivotX, int pivotY, int lift)
	{
		add(idx, frame, layer, screenX(x) - pivotX, screenY(y) - pivotY - lift, y, 0, false);
	}

	/** Transformed sprite; its pivot is the figure's foot point (half width, height - 8). */
	public void drawTransformed(int idx, int frame, int layer, int x, int y, int transform)
	{
		Sprite s = get(idx);
		if (s == null)
		{
			return;
		}
		add(idx, frame, layer, screenX(x) - (s.getWidth() >> 1), screenY(y) - (s.getHeight() - 8), y, transform, false);
	}

	public void drawSpriteTransformed(int idx, int frame, int layer, int x, int y, int px, int py, int lift, int transform)
	{
		add(idx, frame, layer, screenX(x) - px, screenY(y) - py - lift, y, transform, false);
	}

	/** A filled box in world coordinates (e.g. a shadow). */
	public void fillBox(int layer, int x, int y, int w, int h, int rgb)
	{
		if (count >= MAX)
		{
			return;
		}
		int i = count++;
		qIdx[i] = -1;
		qLayer[i] = layer;
		qX[i] = screenX(x);
		qY[i] = screenY(y);
		qKey[i] = y + (h >> 1);
		qW[i] = w;
		qH[i] = h;
		qRgb[i] = rgb & 0xffffff;
	}

	/** Draws the queue and clears it; particles are queued first and advance once per frame. */
	public void flush()
	{
		particles.queue();
		Graphics g = graphics;
		if (g != null)
		{
			// stable sort by layer, then ground y
			for (int i = 0; i < count; i++)
			{
				int j = i;
				while (j > 0 && (qLayer[order[j - 1]] > qLayer[i]
						|| (qLayer[order[j - 1]] == qLayer[i] && qKey[order[j - 1]] > qKey[i])))
				{
					order[j] = order[j - 1];
					j--;
				}
				order[j] = i;
			}
			g.setClip(0, 0, 176, 220);
			for (int n = 0; n < count; n++)
			{
				int i = order[n];
				if (qRgb[i] != -1)
				{
					g.setColor(qRgb[i]);
					g.fillRect(qX[i], qY[i], qW[i], qH[i]);
					continue;
				}
				Sprite s = get(qIdx[i]);
				if (s == null)
				{
					continue;
				}
				int frames = s.getFrameSequenceLength();
				int f = qFrame[i];
				if (f >= frames)
				{
					f = frames - 1;
				}
				if (f < 0)
				{
					f = 0;
				}
				s.setFrame(f);
				s.setTransform(qTransform[i]);
				if (qRef[i])
				{
					s.setRefPixelPosition(qX[i], qY[i]);
				}
				else
				{
					s.setPosition(qX[i], qY[i]);
				}
				s.paint(g);
				if (qTransform[i] != 0)
				{
					s.setTransform(Sprite.TRANS_NONE);
				}
			}
		}
		count = 0;
		if (frameOpen)
		{
			frameOpen = false;
			particles.advance();
		}
	}

	Sprite get(int idx)
	{
		if (idx < 0 || idx >= sprites.length)
		{
			return null;
		}
		return sprites[idx];
	}

	private void add(int idx, int frame, int layer, int sx, int sy, int key, int transform, boolean ref)
	{
		if (count >= MAX || get(idx) == null)
		{
			return;
		}
		int i = count++;
		qIdx[i] = idx;
		qFrame[i] = frame;
		qLayer[i] = layer;
		qX[i] = sx;
		qY[i] = sy;
		qKey[i] = key;
		qTransform[i] = transform;
		qRef[i] = ref;
		qRgb[i] = -1;
	}

	/**
	 * World particles: sprite index = kind, position in px, velocity in 16.16 px per frame (down
	 * is positive), life in frames. Each is drawn centred through the queue on its layer, the
	 * frame chosen by age.
	 */
	public static final class Particles
	{
		private static final int MAX = 48;
		private final Scene scene;
		private final int[] kind = new int[MAX];
		private final int[] x = new int[MAX];
		private final int[] y = new int[MAX];
		private final int[] vx = new int[MAX];
		private final int[] vy = new int[MAX];
		private final int[] life = new int[MAX];
		private final int[] age = new int[MAX];
		private final int[] layer = new int[MAX];
		private int next;

		Particles(Scene scene)
		{
			this.scene = scene;
		}

		public void spawn(int kind, int x, int y, int vx, int vy, int life, int layer)
		{
			if (life <= 0)
			{
				return;
			}
			// a free slot, else the next in turn is reused
			int slot = -1;
			for (int i = 0; i < MAX; i++)
			{
				if (this.life[i] <= 0)
				{
					slot = i;
					break;
				}
			}
			if (slot < 0)
			{
				slot = next;
				next = (next + 1) % MAX;
			}
			this.kind[slot] = kind;
			this.x[slot] = x << 16;
			this.y[slot] = y << 16;
			this.vx[slot] = vx;
			this.vy[slot] = vy;
			this.life[slot] = life;
			this.age[slot] = 0;
			this.layer[slot] = layer;
		}

		/** Removes every particle. */
		public void clear()
		{
			for (int i = 0; i < MAX; i++)
			{
				life[i] = 0;
			}
		}

		void queue()
		{
			for (int i = 0; i < MAX; i++)
			{
				if (life[i] <= 0)
				{
					continue;
				}
				Sprite s = scene.get(kind[i]);
				if (s == null)
				{
					continue;
				}
				int frames = s.getFrameSequenceLength();
				int frame = age[i] * frames / life[i];
				scene.drawSprite(kind[i], frame, layer[i], x[i] >> 16, y[i] >> 16, s.getWidth() >> 1, s.getHeight() >> 1);
			}
		}

		void advance()
		{
			for (int i = 0; i < MAX; i++)
			{
				if (life[i] <= 0)
				{
					continue;
				}
				x[i] += vx[i];
				y[i] += vy[i];
				if (++age[i] >= life[i])
				{
					life[i] = 0;
				}
			}
		}
	}
}
