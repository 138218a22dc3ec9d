/**
 * The race view: the boats in its slots are the ones drawn, and while it is active the view
 * follows the boat being steered.
 */
public final class Camera
{
    public final RacingCar[] slots = new RacingCar[4];
    boolean active;

    public void setActive(boolean active)
    {
        this.active = active;
    }
}
