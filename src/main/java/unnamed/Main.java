package unnamed;

/** Another name of the holder Assets: Main.x is Assets.x. */
public final class Main extends Assets {}
