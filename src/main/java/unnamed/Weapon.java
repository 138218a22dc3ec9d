package unnamed;

/**
 * One of the player's weapons: its type, magazine, reload time and the ammunition carried besides
 * the magazine, -1 for a weapon not carried.
 */
public final class Weapon {

	private final int index;
	final int magazine;
	final int reloadFrames;
	int bullets;
	int ammo;

	Weapon(int index, int magazine, int reloadFrames, int ammo) {
		this.index = index;
		this.magazine = magazine;
		this.reloadFrames = reloadFrames;
		this.ammo = ammo;
		bullets = ammo < 0 ? 0 : magazine;
	}

	public int index() {
		return index;
	}
}
