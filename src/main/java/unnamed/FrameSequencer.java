package unnamed;

import app.engine.HG;

import java.util.Vector;

/**
 * Animation frame sequencer.
 *
 * Each instance holds an array of [frame_index, duration] pairs. tick()
 * moves on to the next pair once the current time has passed the time at
 * which the current frame is due to end.
 *
 * Duration values:
 *   positive  - fixed delay added to the current time
 *   negative  - random delay: Device.random(abs(duration)) added to the current time
 *   zero      - hold on this frame indefinitely (one-shot animations)
 *
 * All registered sequencers are tracked in a global static Vector so tickAll()
 * can advance every animation in one call.
 */
public final class FrameSequencer
{
	// ——— Current frame output ———

	/** output: current frame index being displayed by the managed entity */
	public int frame;

	// ——— Internal state ———

	/** time at which the current frame ends; Integer.MAX_VALUE holds the frame */
	private int frameEnd;
	/** current index into the frames pair array */
	private int index;
	/** frame sequence: [frame_index, duration, frame_index, duration, ...] */
	private int[] frames;
	/** true = time taken from GameState.clock; false = time taken from HG.timeMs */
	private boolean gameClock = false;

	// ——— Animation frame tables ———
	// Each entry is [frame_index, duration] pairs; a negative duration means a random delay

	public static int[] pulseFrames;
	public static int[] bounceFrames;
	public static int[] zigzagFrames;
	public static int[] turnFrames;
	public static int[] sidestepFrames;
	public static int[] shortFrames;
	public static int[] spinFrames;
	public static int[] walkFrames;
	public static int[] waveFrames;
	public static int[] crouchFrames;
	public static int[] flinchFrames;
	public static int[] jumpFrames;
	/** frame table derived from the Offsets.LEFT_D* values */
	public static int[] strafeLeftFrames;
	/** frame table derived from the Offsets.RIGHT_D* values */
	public static int[] strafeRightFrames;
	/** frame table derived from the Offsets.LEAN_D* values */
	public static int[] leanFrames;
	/** 6 frames followed by frame index -1 held indefinitely */
	public static int[] bobFrames;
	public static int[] blinkFrames;
	public static int[] flashFrames;

	/**
	 * Every constructor adds its instance here and only unregister or unregisterAll removes it, so
	 * tickAll keeps advancing a sequencer until it is taken out.
	 */
	private static Vector instances = new Vector(32, 16);

	// ----- Global animation table initialization -----

	private static void init()
	{
		// initialization gated by first FrameSequencer constructor call
		
		pulseFrames = new int[] {0, 100, 1, 100, 2, 100, 3, 100};
		bounceFrames = new int[] {0, 100, 1, 100, 0, 100, 1, 100, 0, 100, 1, 100, 0, 100, 1, 100, 0, -400};
		zigzagFrames = new int[] {0, 400, 1, 100, 0, 100, 2, -300, 2, 100, 1, 100, 2, -300, 2, 100, 1, 100, 0, 100, 1, 100};
		turnFrames = new int[] {0, 200, 1, 200, 0, 200, 1, 200, 0, 200, 2, 200, 0, 200, 1, 200};
		sidestepFrames = new int[] {0, 100, 1, 100, 0, 100, 2, -200, 2, 100, 1, 100, 2, -200, 2, 100, 1, 100, 0, 100, 1, 100};
		shortFrames = new int[] {0, 500, 1, 500, 1, 500, 2, 500, 1, 500};
		spinFrames = new int[] {32, 1500, 48, 1500, 0, 1500, 48, 1500, 32, 1500, 16, 1500, 0, 1500, 16, 1500};

		// The six-frame walk table is used only when imageInfo reports more than 2; otherwise the
		// walk cycles frames 0 and 1 only.
		if (Device.imageInfo(154, 2) > 2)
			walkFrames = new int[] {0, 100, 0, -200, 1, 100, 1, -200, 2, 100, 2, -200, 3, -300, 4, 100, 4, -200, 5, 100, 5, -200};
		else
			walkFrames = new int[] {0, 100, 0, -200, 1, 100, 1, -200};
		
		waveFrames = new int[] {0, 100, 1, 100, 2, 100, 3, 100, 4, 100, 5, 100};

		if (Device.imageInfo(34, 2) > 1)
			crouchFrames = new int[] {0, 100, 0, -800, 1, 100, 1, -800};
		else
			crouchFrames = new int[] {0, 0};

		flinchFrames = new int[] {0, -300, 1, -300, 2, -300, 3, -300, 4, -300, 5, -300, 6, -300};

		if (Device.imageInfo(30, 2) > 1)
			jumpFrames = new int[] {0, 500, 1, 400, 2, 300, 0, 200, 1, 200, 2, 200, 0, 100, 1, 100, 2, 100, 0, 100, 1, 100, 2, 100, 0, 100, 1, 100, 2, 100, 0, 200, 1, 200, 2, 200, 0, 300, 1, 400, 2, 500, 0, 0};
		else
			jumpFrames = new int[] {0, 0};

		// These tables take their durations from Offsets. Where LEFT_DX is positive, the first
		// slot of each frame gets a random delay and the second a fixed LEFT_DY delay; the same
		// holds for the RIGHT and LEAN tables below.
		strafeLeftFrames = new int[] {0, -Offsets.LEFT_DX, 0, Offsets.LEFT_DY, 1, -Offsets.LEFT_DX, 1, Offsets.LEFT_DY, 2, -Offsets.LEFT_DX, 2, Offsets.LEFT_DY, 3, -Offsets.LEFT_DX, 3, Offsets.LEFT_DY};
		strafeRightFrames = new int[] {0, -Offsets.RIGHT_DX, 0, Offsets.RIGHT_DY, 1, -Offsets.RIGHT_DX, 1, Offsets.RIGHT_DY, 2, -Offsets.RIGHT_DX, 2, Offsets.RIGHT_DY, 3, -Offsets.RIGHT_DX, 3, Offsets.RIGHT_DY};
		leanFrames = new int[] {0, -Offsets.LEAN_DX, 0, Offsets.LEAN_DY, 1, -Offsets.LEAN_DX, 1, Offsets.LEAN_DY, 2, -Offsets.LEAN_DX, 2, Offsets.LEAN_DY, 3, -Offsets.LEAN_DX, 3, Offsets.LEAN_DY};
		// The last pair holds frame -1 for good, so whatever draws frame must cope with -1.
		bobFrames = new int[] {0, 100, 1, 100, 2, 100, 3, 100, 4, 100, 5, 100, -1, 0};
		blinkFrames = new int[] {0, 100, 1, 100, 2, 100};

		flashFrames = new int[] {16459, 2000, 16459, -5000, 16460, 2000, 16460, -5000};
	}

	public static void tickAll()
	{
		// size is read again on each pass, and tick itself never changes the vector.
		for (int i = 0; i < instances.size(); i++)
			((FrameSequencer)instances.elementAt(i)).tick();
	}

	// ----- Per-instance methods -----

	/**
	 * Advance to the next frame once the current frame's time has run out.
	 * A null frames array makes this a no-op.
	 */
	public final void tick()
	{
		if (frames == null)
			return;

		// The frame advances only once the clock is strictly past frameEnd. A held frame
		// (Integer.MAX_VALUE) never advances, because an int time cannot exceed it.
		if (frameEnd >= now())
			return;

		// Steps one pair and wraps to the start: with length 8, index 6 becomes 0. Tables must
		// hold whole pairs, or loadFrame reads past the end.
		index = (index + 2) % frames.length;

		loadFrame();
	}

	/**
	 * Replace the current animation frame sequence, resetting to index 0.
	 * No-op if the same frames array is already active and not paused.
	 */
	public final void setFrames(int[] frames)
	{
		// A held sequencer, whether paused or sitting on a zero-duration frame, restarts from
		// index 0 even when given the same array.
		if (this.frames == frames && frameEnd != Integer.MAX_VALUE)
			return;

		this.frames = frames;
		index = 0;
		loadFrame();
	}

	/**
	 * Load the frame at the current index into this.frame and compute the time it ends.
	 * Positive duration: current time plus duration.
	 * Negative duration: current time plus a random delay based on |duration|.
	 * Zero duration: hold indefinitely.
	 */
	private final void loadFrame()
	{
		// With no table, frame 0 is shown and held.
		if (frames == null)
		{
			index = 0;
			frame = 0;
			frameEnd = Integer.MAX_VALUE;
			return;
		}

		frame = frames[index];

		int duration = frames[index + 1];

		if (duration == 0)
		{
			// hold indefinitely: one-shot animation complete
			frameEnd = Integer.MAX_VALUE;
			return;
		}
		else if (duration > 0)
			frameEnd = now() + duration;
		else
			frameEnd = now() + Device.random(Math.abs(duration)); // random jitter
	}

	public final void randomizeFrame()
	{
		// pick a random even slot in the frames array
		
		if (frames != null)
		{
			// Halving and shifting clears the low bit, so the index is even and points at a frame
			// entry: 13 becomes 12, and with length 8 that gives 4.
			index = (Device.random(Integer.MAX_VALUE) / 2) << 1;
			index %= frames.length;
		}
		
		loadFrame();
	}

	/** The current time of this instance's clock (GameState.clock or HG.timeMs). */
	private final int now()
	{
		return gameClock ? GameState.clock : HG.timeMs;
	}

	/** Pause this sequencer: set frameEnd to infinity so tick() never advances it. */
	public final void pause()
	{
		// Any later setFrames call, even with the same array, resumes playback from index 0.
		frameEnd = Integer.MAX_VALUE;
	}

	// ----- Constructor -----

	/**
	 * Constructor variant A (byte dummy arg): registers the instance but does NOT
	 * set gameClock, so it uses HG.timeMs for timing.
	 */
	public FrameSequencer(byte dummy)
	{
		instances.addElement(this);
		
		// The shared tables are built on the first construction and stay null until then.
		if (pulseFrames == null)
			init();
	}

	/**
	 * Constructor variant B (no args): registers the instance and sets gameClock,
	 * so it uses GameState.clock for its timing.
	 */
	public FrameSequencer()
	{
		this((byte) 0);
		// Set after the delegated constructor, which reads no time, so every later frame timing
		// uses GameState.clock.
		gameClock = true;
	}

	/**
	 * Constructor variant C (int[] frames): registers the instance then immediately
	 * sets the animation frames to start playback. Uses HG.timeMs for timing.
	 */
	public FrameSequencer(int[] frames)
	{
		this((byte) 0);
		// gameClock is still false here, so the first frame's end time comes from HG.timeMs.
		setFrames(frames);
	}

	/** Unregister this sequencer from the global instances vector. */
	public final void unregister()
	{
		instances.removeElement(this);
	}

	/** Remove all registered instances. */
	public static void unregisterAll()
	{
		instances.removeAllElements();
	}
}
