package unnamed;

/**
 * The type of the state a set of screens gives through getMenuState.
 */
public interface ScreenState {
}
