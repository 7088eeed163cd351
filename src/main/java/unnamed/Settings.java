package unnamed;

/** A plain stand-in: the current challenge variant. Nothing sets it, so it stays 0. */
public final class Settings
{
	/** 2 selects the variant with its own icon and scene. */
	public static int level;
}
