package unnamed;

/**
 * Per-chapter extras of the free-walk missions (chapter 0 mission 4, chapter 1 mission 10) and
 * the figures drawn under every scene. Partly a stand-in: no chapter-specific script data exists,
 * so the chapter parts only turn the standing figures toward a player who comes near.
 */
public final class LevelScript
{
	/** A figure turns to the player within this many px. */
	private static final int NEAR = 96;

	public final void updateFirstChapter()
	{
		faceThePlayer();
	}

	public final void updateSecondChapter()
	{
		faceThePlayer();
	}

	/** Under the scene's own objects: the standing figures. */
	public final void drawUnderlay(Scene scene)
	{
		if (Assets.actors != null)
		{
			Assets.actors.draw(scene);
		}
	}

	/** Chapter 0, mission 4: the vehicle, gate and pickups are Game's own; nothing more to draw. */
	public final void drawFirstChapter(Scene scene)
	{
	}

	/** Chapter 1, mission 10: the overlay and pickup are Game's own; nothing more to draw. */
	public final void drawSecondChapter(Scene scene)
	{
	}

	private void faceThePlayer()
	{
		Actors a = Assets.actors;
		if (a == null)
		{
			return;
		}
		for (int i = 0; i < a.count(); i++)
		{
			if (a.isPlaced(i) && Math.abs(a.getX(i) - Player.x) < NEAR)
			{
				a.facingLeft[i] = Player.x < a.getX(i);
			}
		}
	}
}
