package unnamed;

/**
 * The player of the current map: health, three weapons and what the shooting is doing.
 */
public final class PlayerState {

	/**
	 * State of a player whose selected weapon is ready.
	 */
	public static final int SELECTED_WEAPON = 1;
	/**
	 * State while the selected weapon reloads.
	 */
	public static final int RELOADING = 2;
	/**
	 * State of a player out of health.
	 */
	public static final int DOWN = 7;
	public static final int MAX_HEALTH = 60;

	public int state = SELECTED_WEAPON;
	public int health = MAX_HEALTH;
	/**
	 * Frames left of the reload that refills the selected weapon.
	 */
	public int reloadTimer;
	/**
	 * Frames left of the flash of the last shot.
	 */
	public int firing;
	public int selectedWeapon;
	public Weapon weapon;
	/**
	 * 1 while health is low: the buttons blink.
	 */
	public int displayMode;
	/**
	 * Steps every fourth frame.
	 */
	public int frame;
	private int ticks;
	private final Weapon[] weapons;

	PlayerState(int mapIndex) {
		// the second and the third weapon come with the later maps
		weapons = new Weapon[] { new Weapon(0, 12, 15, 120), new Weapon(6, 30, 25, mapIndex >= 2 ? 90 : -1),
				new Weapon(7, 6, 35, mapIndex >= 4 ? 24 : -1) };
		weapon = weapons[0];
	}

	public static PlayerState current() {
		return GameSession.player();
	}

	public int ammo(int slot) {
		return weapons[slot].ammo;
	}

	public int bulletCount() {
		return weapon.bullets;
	}

	public int maxBullets() {
		return weapon.magazine;
	}

	/**
	 * Shoots the selected weapon. False, and nothing spent, while it reloads or is empty.
	 */
	public boolean fire() {
		if (reloadTimer > 0 || weapon.bullets == 0) {
			return false;
		}
		weapon.bullets--;
		firing = 3;
		return true;
	}

	/**
	 * Selects the next (by 1) or the previous (by -1) weapon carried; a reload under way stops.
	 */
	void select(int by) {
		do {
			selectedWeapon = (selectedWeapon + by + weapons.length) % weapons.length;
		} while (weapons[selectedWeapon].ammo < 0);
		weapon = weapons[selectedWeapon];
		reloadTimer = 0;
	}

	void hurt(int damage) {
		health = Math.max(0, health - damage);
		if (health == 0) {
			state = DOWN;
		}
	}

	/**
	 * One frame: the flash fades, and an empty weapon with ammunition left reloads; the reload's
	 * end fills the magazine from the ammunition.
	 */
	void update() {
		if (firing > 0) {
			firing--;
		}
		if (++ticks % 4 == 0) {
			frame++;
		}
		displayMode = health <= MAX_HEALTH / 3 ? 1 : 0;
		if (state == DOWN) {
			return;
		}
		if (reloadTimer > 0 && --reloadTimer == 0) {
			int taken = Math.min(weapon.magazine - weapon.bullets, weapon.ammo);
			weapon.bullets += taken;
			weapon.ammo -= taken;
		} else if (reloadTimer == 0 && weapon.bullets == 0 && weapon.ammo > 0) {
			reloadTimer = weapon.reloadFrames;
		}
		state = reloadTimer > 0 ? RELOADING : SELECTED_WEAPON;
	}
}
