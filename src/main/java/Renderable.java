/**
 * A screen the game loop runs: update() once a frame, then paint(Graphics) to draw it.
 */
public interface Renderable {
    void update();

    void paint(javax.microedition.lcdui.Graphics g);
}
