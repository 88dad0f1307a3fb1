/*
 * Acts as a full-screen MIDP 2.0 game canvas that forwards key, resize and visibility events to an
 * attached GameController and exposes its off-screen Graphics for drawing. Events are dropped
 * until setController is called. Hiding sets the shared wasHidden flag and pauses the controller,
 * and showing clears the flag and resumes.
 */
package core.canvas.midp20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.GameController;
import unnamed.GameView;

public class CanvasMIDP20Game extends GameCanvas implements GameView {

    private GameController controller;

    public CanvasMIDP20Game() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        setFullScreenMode(true);
    }

    public final void setController(GameController ctrl) {
        controller = ctrl;
        // Pushes the current size at once, so the controller knows the screen size before any
        // sizeChanged callback arrives.
        controller.sizeChanged(getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        if (controller != null) controller.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (controller != null) controller.keyReleased(keyCode);
    }

    public void hideNotify() {
        if (controller != null) {
            GameController gc = controller;
            gc.onVisibilityChanged();
            GameController.wasHidden = true;
            // Checking paused first keeps pause from running twice if the canvas is hidden while
            // already paused.
            if (!gc.paused) {
                synchronized (gc) { gc.paused = true; }
                gc.pause();
            }
        }
    }

    public void showNotify() {
        if (controller != null) {
            GameController gc = controller;
            if (GameController.wasHidden) {
                gc.onVisibilityChanged();
                GameController.wasHidden = false;
            }
            if (gc.paused) gc.resume();
        }
    }

    protected void sizeChanged(int w, int h) {
        if (controller != null) controller.sizeChanged(w, h);
    }

    public void paint(Graphics g) {
    }

    public final Graphics getCanvasGraphics() {
        return getGraphics();
    }
}
