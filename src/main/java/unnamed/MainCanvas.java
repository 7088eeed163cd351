package unnamed;

/** Another name of the holder Assets: MainCanvas.x is Assets.x. */
public final class MainCanvas extends Assets {}
