/**
 * Holds an active switch and a level number; the constructor ignores its argument.
 */
public final class StateFlags {

	public boolean active;
	public int level;

	public StateFlags (Game game) {
	}
}
