package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A challenge the loop runs in state 5: started with the slot's x, y and mode, updated and
 * rendered each frame until done, then scored.
 */
public interface Updatable
{
	void startLevel(int x, int y, int mode);

	void update();

	void render(Graphics graphics, Scene scene);

	boolean isDone();

	int getScore();
}
