package unnamed;

/**
 * The menus' kind of ScreenState.
 */
public class MenuState implements ScreenState {
}
