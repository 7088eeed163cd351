package unnamed;

/**
 * The map loader of the story (the holder's backdrop object) and the cutscene flag. No map data
 * ships, so setScene builds an empty tile map of the map's size; nothing on it blocks.
 */
public final class Cutscene
{
	/** While true the story runs the cutscene (step) instead of the game. Nothing sets it yet. */
	public static boolean active;

	// map sizes in tiles, {chapter, map, columns, rows}
	private static final int[][] SIZES = {
		{0, 0, 16, 53}, {0, 1, 16, 53}, {0, 2, 40, 32}, {0, 3, 16, 17}, {0, 4, 38, 32},
		{1, 1, 44, 28}, {1, 3, 18, 42}, {2, 0, 44, 30}, {2, 1, 28, 18},
	};
	/** Frames a cutscene holds before it ends. */
	private static final int LENGTH = 20;

	private int chapter = -1;
	private int map = -1;
	private int ticks;

	/** Loads map n of chapter as the scene's tile map (layer 0, all tile 0). */
	public final void setScene(int chapter, int n)
	{
		ticks = 0;
		int w = Game.mapEndX;
		int h = Game.mapEndY;
		for (int i = 0; i < SIZES.length; i++)
		{
			if (SIZES[i][0] == chapter && SIZES[i][1] == n)
			{
				w = SIZES[i][2] > w ? SIZES[i][2] : w;
				h = SIZES[i][3] > h ? SIZES[i][3] : h;
			}
		}
		if (w < 1)
		{
			w = 1;
		}
		if (h < 1)
		{
			h = 1;
		}
		// the same map again keeps its tiles
		if (chapter == this.chapter && n == map && Scene.tiles != null
				&& Scene.tiles[0].length == w && Scene.tiles[0][0].length == h)
		{
			return;
		}
		this.chapter = chapter;
		map = n;
		Scene.tiles = new byte[1][w][h];
	}

	/** Advances the cutscene by one frame; true when it has ended. */
	public final boolean step()
	{
		return ++ticks >= LENGTH;
	}
}
