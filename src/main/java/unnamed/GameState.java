package unnamed;

/** Another name of the holder Assets: GameState.x is Assets.x. */
public final class GameState extends Assets {}
