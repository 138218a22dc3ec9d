package billing;

/**
 * Stand-in for the operator's billing service, which is not part of this suite and cannot be
 * reached from it: a purchase of the full version is never paid, so the build stays the trial.
 */
public final class Purchase {

	/**
	 * Asks to buy the full version; always answers false, unpaid.
	 */
	public boolean buy() {
		return false;
	}
}
