package unnamed;

/** A plain stand-in: the effect detail setting. Nothing sets it, so it stays 0 (ball effect off). */
public final class Options
{
	/** 2 turns the ball effect of the challenge on. */
	public static int effectLevel;
}
