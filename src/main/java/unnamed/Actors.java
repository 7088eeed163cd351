package unnamed;

/**
 * The story's standing figures: numbered slots, each placed at a world point with an animation
 * (the figure's first frame; it idles over two frames from there). LevelScript.drawUnderlay
 * draws them through the scene every frame.
 */
public final class Actors
{
	private static final int SLOTS = 16;
	private final boolean[] used = new boolean[SLOTS];
	private final int[] posX = new int[SLOTS];
	private final int[] posY = new int[SLOTS];
	private final int[] anim = new int[SLOTS];
	// set by LevelScript while a figure turns toward the player
	final boolean[] facingLeft = new boolean[SLOTS];
	private int tick;
	private boolean stopped;

	/** Removes every figure. */
	public final void clear()
	{
		for (int i = 0; i < SLOTS; i++)
		{
			used[i] = false;
			facingLeft[i] = false;
		}
	}

	/** Puts a figure in slot at (x, y) with animation anim. */
	public final void place(int slot, int x, int y, int anim)
	{
		if (slot < 0 || slot >= SLOTS)
		{
			return;
		}
		used[slot] = true;
		posX[slot] = x;
		posY[slot] = y;
		this.anim[slot] = anim;
		facingLeft[slot] = false;
	}

	/** Freezes every figure on its first frame. */
	public final void stopAll()
	{
		stopped = true;
	}

	/** Starts the animations again from their first frame. */
	public final void resetAnimations()
	{
		stopped = false;
		tick = 0;
	}

	final int count()
	{
		return SLOTS;
	}

	final boolean isPlaced(int slot)
	{
		return used[slot];
	}

	final int getX(int slot)
	{
		return posX[slot];
	}

	/** Queues every placed figure (shadow and body, feet on its point) and advances the idle animation. */
	final void draw(Scene scene)
	{
		for (int i = 0; i < SLOTS; i++)
		{
			if (used[i])
			{
				// figures idle out of step with each other
				Player.drawFigure(scene, posX[i], posY[i], anim[i] + (stopped ? 0 : ((tick + i * 5) >> 3) & 1), facingLeft[i]);
			}
		}
		if (!stopped)
		{
			tick++;
		}
	}
}
