/**
 * A screen of RaceGame. RaceGame.setScreen enters and leaves it; while it is the current screen,
 * BaseCanvas hands it every frame, the paint, the keys and the canvas being shown or hidden.
 */
public interface GameListener
{
    void onEnter();

    void onExit();

    void onShow();

    void onHide();

    void onUpdate();

    void onPaint(GraphicsContext g);

    void onKeyPressed(int keyCode);

    void onKeyReleased(int keyCode);
}
