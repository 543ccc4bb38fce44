package unnamed;

/**
 * Durations in ms used by the strafe and lean frame tables of FrameSequencer:
 * a DX value is a random delay of up to DX ms, a DY value a fixed delay.
 */
public final class Offsets
{
	/**
	 * Left and right use the same timings, so strafing either way lasts alike; a lean waits
	 * longer.
	 */
	public static final int LEFT_DX = 400;
	public static final int LEFT_DY = 150;
	public static final int RIGHT_DX = 400;
	public static final int RIGHT_DY = 150;
	public static final int LEAN_DX = 800;
	public static final int LEAN_DY = 250;
}
