/*
 * Runs the whole application as a MIDlet. startApp resets every static field, creates the canvas
 * by class name, starts a LoaderThread and calls run(). Each run() waits until 50 ms have passed
 * since the last frame, then picks a gameState in priority order: message, pause, loading, splash,
 * freeze, menu, scroll, game. It then turns queued pointer and key input into handler calls
 * through updatePointer(), advances the current state, and reschedules itself through callSerially
 * and a repaint. Input reaches the class through queueKey() and onPointer() as bit masks and mouse
 * fields, which the next frame consumes. Commands pass through handleCommand(), where the upper 4
 * bits of a command pick its kind.
 */
package app.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.MenuScreen;
import unnamed.Navigation;
import unnamed.Device;
import unnamed.LoaderThread;
import unnamed.Views;

public class HG extends MIDlet implements Runnable
{
	// Game States
	private static final int STATE_NONE			= -1;
	/**
	 * Values of gameState. Once gameState is STATE_GAME, STATE_INTRO or STATE_OUTRO, run() keeps
	 * it until a message, a pause, or a call that sets STATE_NONE (menu push or pop, startLoading,
	 * a chapter command) forces a new choice.
	 */
	private static final int STATE_GAME			= 0;
	private static final int STATE_MENU			= 1;
	private static final int STATE_PAUSE		= 2;
	private static final int STATE_FREEZE		= 3;
	private static final int STATE_LOADING		= 5;
	private static final int STATE_INTRO		= 6;
	private static final int STATE_OUTRO		= 7;
	private static final int STATE_SPLASH		= 8;
	private static final int STATE_MESSAGE		= 9;
	private static final int STATE_SCROLL		= 10;
	
	/**
	 * Non-null while loading runs; run() stays in STATE_LOADING until the thread has ended, then
	 * runs its result command and clears this field.
	 */
	private static LoaderThread loaderThread;
	
	/**
	 * Set by the constructor so that static code such as handleCommand(4100) can reach the MIDlet
	 * to exit.
	 */
	public static HG midlet = null;
	private static Canvas canvas;
	/**
	 * Stops a second startApp() from starting again; once false, run() no longer reschedules
	 * itself.
	 */
	private static boolean running;
	private long lastTick = System.currentTimeMillis();
	private long timeNow = System.currentTimeMillis();
	
	private static boolean paused;
	private static int gameState;
	/**
	 * While splashes show, this is the index n of the current /s<n>.png image; a chapter command
	 * sets it, and -1 means none.
	 */
	private static int chapter;
	private static Image splash;
	// counts down the splash display time, in game state the delay of the queued command
	private static int splashTime;
	/**
	 * Command that run() passes to handleCommand() in STATE_GAME once splashTime has counted down
	 * to zero.
	 */
	private static int queuedCommand;
	/**
	 * 1 while a pending touch-down command counts up toward touchDownLimit, -1 while the hold bar
	 * counts back down after it fired, 0 when nothing is pending.
	 */
	private static byte touchDownScheduled = 0;
	private static int touchDownCommand = -1;
	private static int touchDownTime = 0;
	private static int touchDownLimit = 0;
	/**
	 * Starts with two slots; pushMenuScreen() grows it by one slot whenever it is full.
	 */
	private static MenuScreen[] menuStack = new MenuScreen[2];
	private static byte menuDrawBottom = -1;		// lowest menu that is drawn (full backdrop)
	private static byte menuDrawTop = -1;		// topmost menu
	/**
	 * setPaused() ignores every call until this is true.
	 */
	public static boolean ready;
	
	/**
	 * Digits typed while paused, 4 bits per digit with the newest in the low bits, so 16 digits
	 * fit before the oldest shift out.
	 */
	private static long keyStates;
	
	/**
	 * While stringID is not -1, run() forces STATE_MESSAGE. stringSplash marks a message that can
	 * only quit the application, and stringPending marks one that a key or tap may dismiss.
	 */
	private static String[] stringMessage = null;
	private static int stringID = -1;
	private static boolean stringSplash = false;
	private static boolean stringPending = false;
	
	/**
	 * Advances by 50 on each frame that is neither paused nor showing a message; the double-tap
	 * and double-press timing reads it.
	 */
	public static int timeMs = 0;

	/**
	 * Options are loaded lazily from save slot 0; the backup holds a copy that command 4099 copies
	 * back on cancel.
	 */
	private static byte[] savedOptions = null;
	private static byte[] savedOptionsBackup = null;

	// pairs of device key code and game key code; the pair index is the key's bit
	private static final int[] keyCodes =
	{
		-6, 108, -7, 109, -1, 95, -3, 93, -4, 94, -2, 92, -5, 91,
		48, 96, 49, 97, 50, 98, 51, 99, 52, 100, 53, 101, 54, 102,
		55, 103, 56, 104, 57, 105, 42, 107, 35, 106, 45, 45
	};
	
	// each row: key command, flags (1 = on press, 2 = while held, 4 = quick second press),
	// last press time, device key codes (replaced by a bit mask in buildKeyMasks())
	private static int[][] keysets =
	{
		{0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35},
		{1, 1, 0, 48},
		{2, 3, 0, -1, 50},
		{3, 3, 0, -3, 52},
		{4, 3, 0, -4, 54},
		{5, 3, 0, -2, 56},
		{6, 1, 0, -5, 53},
		{7, 1, 0, -6},
		{8, 1, 0, -7},
		{9, 1, 0, 48},
		{10, 1, 0, 49},
		{11, 1, 0, 50},
		{12, 1, 0, 51},
		{13, 1, 0, 52},
		{14, 1, 0, 53},
		{15, 1, 0, 54},
		{16, 1, 0, 55},
		{17, 1, 0, 56},
		{18, 1, 0, 57},
		{19, 1, 0, 42},
		{20, 1, 0, 35, 45}
	};
	
	// string IDs listed by formatCodes()
	private static int[][] typeStrings =
	{
		new int[0],
		new int[0],
		new int[0],
		{
			196620
		},
		new int[0],
		new int[0],
		new int[0]
	};
	
	/**
	 * Parallel to keyGroupCodes: each name labels a row of game key codes taken from the second
	 * column of keyCodes.
	 */
	public static String[] keyGroupNames =
	{
		"FORWARD", "ACTION", "MOVE"
	};
	
	public static int[][] keyGroupCodes =
	{
		{108}, {91, 101}, {98, 100, 102, 104, 93, 94, 95, 92}
	};
	
	/**
	 * Parallel to sectionFlags, one flag per section name.
	 */
	public static String[] sectionNames =
	{
		"MAIN", "CAMPAIGN", "MOTION", "POINTER", "TIPP"
	};
	
	public static int[] sectionFlags =
	{
		1, 1, 0, 1, 1
	};
	
	/**
	 * States of thisMouse and lastMouse, and the state argument of onPointer().
	 */
	private static final int MOUSE_NONE		= 0;
	public static final int MOUSE_UP		= 1;
	public static final int MOUSE_DOWN		= 2;
	public static final int MOUSE_MOVE		= 3;
	
	/**
	 * One bit per keyCodes pair. pressedKeys and releasedKeys collect queued events between
	 * frames, and heldKeys keeps the keys that are down.
	 */
	private static int heldKeys = 0, pressedKeys = 0, releasedKeys = 0;
	/**
	 * One bit per keysets row that was down this frame or the previous one; comparing them tells a
	 * new press from a hold.
	 */
	private static int activeKeysets = 0, lastActiveKeysets = 0;
	/**
	 * thisMouse is the pending pointer event. lastMouse keeps an event that no handler took, so
	 * that a later UP can be paired with an earlier DOWN.
	 */
	private static int thisMouse = 0;
	private static int mouseX = 0, mouseY = 0;
	private static int lastMouse = 0;
	private static int mouseDownX = 0, mouseDownY = 0;
	private static int lastMouseTimeMs = 0;
	
	/**
	 * Reads slot 0 as one length byte followed by that many bytes. The array is at least 8 long,
	 * so the 8 bytes that command 4098 writes always fit; a stored length of 5 gives an 8-byte
	 * array whose bytes 5 to 7 stay zero. A negative length byte makes read() throw, and like any
	 * other failure this falls back to the defaults.
	 */
	public static byte fetchSavedOptions(int position)
	{
		if (savedOptions == null)
		{
			if (Device.saveExists(0))
			{
				try
				{
					DataInputStream dIn = Device.openSaveInput(0);
					byte length = dIn.readByte();
					savedOptions = new byte[length < 8 ? 8 : length];
					dIn.read(savedOptions, 0, length);
				}
				catch (Throwable t)
				{
					savedOptions = null;
				}
			}
			if (savedOptions == null)
				savedOptions = MenuScreen.createDefaultFlags();
		}
		return savedOptions[position];
	}
	
	/**
	 * The first call loads the options; the position must lie inside the loaded array.
	 */
	public static void setSave(int position, int value)
	{
		if (savedOptions == null)
		{
			fetchSavedOptions(position);
		}
		savedOptions[position] = (byte)value;
	}
	
	/**
	 * Needs savedOptions to be loaded already. Command 4099 later copies this copy back to undo
	 * edits made in an options menu.
	 */
	public static void backupSaveData()
	{
		if (savedOptionsBackup == null)
			savedOptionsBackup = new byte[8];
		System.arraycopy(savedOptions, 0, savedOptionsBackup, 0, savedOptions.length);
	}

	public HG()
	{
		midlet = this;
	}
	
	/**
	 * Static fields outlive a MIDlet instance, so every one is reset here before the first frame.
	 */
	protected final void startApp()
	{
		if (running)
			return;
		running = true;
		
		ready = false;
		timeMs = 0;
		canvas = null;
		loaderThread = null;
		paused = false;
		gameState = STATE_NONE;
		chapter = -1;
		splash = null;
		splashTime = 0;
		queuedCommand = -1;
		touchDownScheduled = 0;
		touchDownCommand = -1;
		touchDownTime = 0;
		touchDownLimit = 0;
		menuStack = new MenuScreen[2];
		menuDrawBottom = -1;
		menuDrawTop = -1;
		keyStates = 0;

		try
		{
			// The canvas class is looked up by name. If creation fails, the app is destroyed,
			// although loading and the first frame below still run.
			canvas = (Canvas) Class.forName("t").newInstance();
			Display.getDisplay(this).setCurrent(canvas);
			Device.screenWidth = canvas.getWidth();
			Device.screenHeight = canvas.getHeight();
			// A landscape screen at start sets a splash-type message directly, so the only way out
			// of it is quitting.
			if (Device.screenWidth > Device.screenHeight)
			{
				// landscape at start: show a message that can only exit
				stringID = 265;
				stringSplash = true;
				stringPending = false;
			}
		}
		catch (Exception e)
		{
			destroyApp(true);
		}
		// After this first load finishes, run() executes command 6146, which opens the first menu;
		// the direct run() call runs the first frame.
		startLoading(2, 0, 6146);
		run();
	}
	
	protected final void destroyApp(boolean unconditional)
	{
		running = false;
		notifyDestroyed();
	}
	
	public final void pauseApp()
	{
		setPaused(true);
	}
	
	/**
	 * Only acts on a real change. Pausing forces STATE_PAUSE at once and clears the typed digits,
	 * while resuming leaves the state for run() to choose.
	 */
	public static void setPaused(boolean pause)
	{
		if(!ready)
			return;
		
		if (paused != pause)
		{
			paused = pause;
			if (pause)
			{
				gameState = STATE_PAUSE;
				Device.onPause();
				
				// start a new typed key sequence
				keyStates = 0;
			}
			else
			{
				Device.onResume();
			}
		}
	}
	
	public static boolean isPaused()
	{
		return paused;
	}
	
	public static int getCurrentChapter()
	{
		return chapter;
	}
	
	public static final void selectMenuItem(int screenId)
	{
		selectMenuItem(screenId, -1, true);
	}
	
	public static final void openCustomGameSetup()
	{
		selectMenuItem(47, -1, false);
	}
	
	/**
	 * With a menu open, navigation happens inside the top screen and the keys are reset, so the
	 * key that triggered it does not act again on the new page. Otherwise a new screen is pushed.
	 */
	private static void selectMenuItem(int screenId, int param, boolean saveHistory)
	{
		if (menuDrawTop != -1)
		{
			menuStack[menuDrawTop].navigateTo(screenId, param, saveHistory);
			resetKeys();
		}
		else
		{
			pushMenuScreen(new MenuScreen(screenId));
		}
	}
	
	/**
	 * Pushes a MenuScreen to the top of the stack.
	 * You can have multiple overlays, but only one "centered" at a time.
	 *
	 */
	public static final void pushMenuScreen(MenuScreen m)
	{
		// Full stack: copy into an array one slot larger before pushing.
		if ( menuDrawTop + 1 == menuStack.length )
		{
			MenuScreen[] newMenuStack = new MenuScreen[menuStack.length+1];
			System.arraycopy(menuStack, 0, newMenuStack, 0, menuStack.length);
			menuStack = newMenuStack;
		}
		menuStack[++menuDrawTop] = m;
		// Walks down from the new top to the nearest centered screen, stopping at index 0 even if
		// that screen is not centered. For example, with a centered screen at 0 and an overlay at
		// 1, menuDrawBottom becomes 0 and both are drawn over the backdrop of screen 0.
		menuDrawBottom = menuDrawTop;
		while(menuDrawBottom > 0 && !menuStack[menuDrawBottom].centered)
			menuDrawBottom--;
		
		m.activate(false);
		resetKeys();
		// STATE_NONE makes run() pick the state again; with STATE_NONE at the end of a frame,
		// run() calls itself again without repainting.
		gameState = STATE_NONE;
	}
	
	public static final boolean hasMenuScreens()
	{
		if (menuDrawTop > -1)
			return true;
		return false;
	}
	
	public static final MenuScreen getTopMenuScreen()
	{
		if (menuDrawTop > -1)
			return menuStack[menuDrawTop];
		return null;
	}
	
	public static final void popMenuScreen()
	{
		// On an empty stack nothing is removed and menuDrawBottom stays -1; otherwise the bottom
		// is recomputed as in pushMenuScreen() and the new top is told it is uncovered.
		if (menuDrawTop > -1)
		{
			menuStack[menuDrawTop] = null;
			--menuDrawTop;
		}
		menuDrawBottom = menuDrawTop;
		while (menuDrawBottom > 0 && !menuStack[menuDrawBottom].centered)
			menuDrawBottom--;
		
		if (menuDrawTop > -1)
			menuStack[menuDrawTop].deactivate(false);
		resetKeys();
		gameState = STATE_NONE;
	}
	
	/**
	 * With loaderThread set and the state at STATE_NONE, the next frame picks STATE_LOADING;
	 * command is what run() executes when the thread ends.
	 */
	public static void startLoading(int type, int param, int command)
	{
		Device.stopSound();
		loaderThread = new LoaderThread(type, param, command);
		loaderThread.start();
		gameState = STATE_NONE;
	}
	
	/**
	 * Called by loading code; the yield gives the UI thread a chance to draw the new progress.
	 */
	public static void setLoadProgress(int p)
	{
		if (loaderThread != null)
		{
			loaderThread.progress = p;
			Thread.yield();
		}		
	}
	
	/** Runs a command; the upper 4 bits select its type, the lower 12 bits are its argument.
	 * 
	 * @param command		command ID
	 * @param param			command parameter
	 */
	public static void handleCommand(int command, int param)
	{
		if (command == -1)
			return;

		// For example, 6146 is 0x1802: type 0x1000 (4096) and argument 0x802. Inside type 4096 the
		// full command value picks the case, while the other types act on the argument. Any
		// exception is swallowed at the end.
		final int type = command & 0xf000;
		final int argument = command & 0xfff;

		try
		{
			switch (type)
			{
				case 4096:
				{
					switch (command)
					{
						case 4098:
						{
							// store the option items of the top menu
							MenuScreen menu = getTopMenuScreen();
							// Option items have 205 in slot 0, the save position in slot 5 (-1 for
							// none) and the chosen value in slot 6. They are written to the
							// options, then saved in the same length-byte-then-data format that
							// fetchSavedOptions() reads, and write errors are ignored.
							int index = menu.itemCount;
							while (--index >= 0)
							{
								int[] item = menu.getItem(index);
								if (item[0] == 205 && item[5] != -1)
									setSave(item[5], item[6]);
							}
							Device.applyOptions();
							Device.reloadOptions();
							try
							{
								DataOutputStream dOut = Device.openSaveOutput(0);
								dOut.write(8);
								dOut.write(savedOptions, 0, 8);
								Device.closeSaveOutput();
							}
							catch (Throwable t) {}
							menu.goBack();
							return;
						}
						case 4099:
						{
							// restore the options from the backup
							System.arraycopy(savedOptionsBackup, 0, savedOptions, 0, savedOptionsBackup.length);
							savedOptionsBackup = null;
							Device.applyOptions();
							Device.reloadOptions();
							getTopMenuScreen().goBack();
							return;
						}
						case 4100:
						{
							midlet.destroyApp(false);
							return;
						}
						case 4101:
						{
							if (menuDrawTop != -1)
								menuStack[menuDrawTop].goBack();
							return;
						}
						case 6145:
						{
							Views.startGame();
							return;
						}
						case 6146:
						{
							// With more than one language, screen 48 is pushed first; otherwise
							// screen 53.
							if (Device.getLanguages() != null && Device.getLanguages().size() > 1)
							{
								pushMenuScreen(new MenuScreen(48));
								return;
							}
							pushMenuScreen(new MenuScreen(53));
							return;
						}
						case 6147:
						{
							try
							{
								// Starts the splash sequence at chapter 0 for 3000 ms. run() then
								// loads /s1.png, /s2.png and so on every 3000 ms until one is
								// missing.
								splash = Image.createImage("/s0.png");
								splashTime = 3000;
								chapter = 0;
							}
							catch (Exception e) {}
							return;
						}
					}
					return;
				}
				case 8192:
				{
					// The argument becomes the loading type. The result command is -1, which
					// handleCommand() ignores once loading ends.
					startLoading(argument, param, -1);
					return;
				}
				case 12288:
				{
					// A chapter jump empties the whole menu stack, so run() falls through to the
					// game or scroll state. For example, startLoading(0, 0, 12288) at the end of
					// the splashes arrives here with argument 0.
					chapter = argument;
					Views.onGotoChapter(argument);
					for (int i = menuStack.length - 1; i >= 0; i--)
						menuStack[i] = null;
					menuDrawBottom = -1;
					menuDrawTop = -1;
					gameState = STATE_NONE;
					return;
				}
				case 16384:
				{
					selectMenuItem(argument, param, true);
					return;
				}
				case 20480:
				{
					MenuScreen m = new MenuScreen();
					m.navigate(argument, param);
					pushMenuScreen(m);
					return;
				}
				case 24576:
				{
					Navigation.navigate(argument);
					return;
				}
				default:
				{
					if ( hasMenuScreens() )
					{
						// A gameplay-layout menu is removed first, so the action goes to the menu
						// beneath it; Views gets every such command whether or not a menu is open.
						if (getTopMenuScreen().layoutType == MenuScreen.LAYOUT_GAMEPLAY)
							popMenuScreen();
						
						// this is a menu command
						MenuScreen.runAction(getTopMenuScreen(), command, param);
					}
					
					Views.onCommand(command, param);
				}
			}
		}
		catch (Throwable t) {}
	}
	
	/** Dispatcher method for key commands.
	 * This method is putting key input into the state that should receive it.
	 * @param key int, key command from the keysets table
	 * @param repeat boolean, true for a quick second press
	 * @param held boolean, true while the key is being held
	 * @return boolean, did the key have an effect
	 */
	private static boolean handleKey(int key, boolean repeat, boolean held)
	{
		boolean handled = false;

		try
		{
			switch (gameState)
			{
				case STATE_GAME:
				{
					// In game and menu states, key 1 pauses; in STATE_PAUSE the same key resumes.
					if (key == 1)
					{
						setPaused(true);
						handled = true;
					}
					else
					{
						handled = Views.handleKey(key, repeat, held);
					}
					break;
				}
				case STATE_MENU:
				{
					if ( key == 1 )
					{
						setPaused( true );
						handled = true;
					}
					else
					{
						handled = menuStack[menuDrawTop].handleKey(key, repeat, held);
					}
					break;
				}
				case STATE_PAUSE:
				{
					if (key == 1)
					{
						setPaused(false);
						handled = true;
					}
					else if (key >= 9 && key <= 18)
					{
						// collect the typed digits as 4-bit groups
						keyStates <<= 4; 
						// Keys 9 to 18 stand for digits 0 to 9. Typing 1 then 2 sends keys 10 and
						// 11, which gives keyStates 0x12. The result stays false, so the keys are
						// not reset.
						keyStates |= key - 9;
						Views.pushKeyBits(keyStates);
					}
					else if (key == 8)
					{
						setPaused(false);
						handled = true;
					}
					break;
				}
				case STATE_FREEZE:
				{
					// Key 0 on press fires the pending command early, but only while it is still
					// counting up; in every case the countdown ends.
					if (key == 0 && !held)
					{
						if (touchDownScheduled == 1)
							handleCommand(touchDownCommand, 0);
						touchDownScheduled = 0;
						handled = true;
					}
					break;
				}
				case STATE_SPLASH:
				{
					if (key == 0)
						splashTime = -1;
					break;
				}
				case STATE_MESSAGE:
				{
					if (key == 0)
					{
						if (stringSplash)
						{
							// this message can only quit the application
							handleCommand(4100, 0);
						} 
						else if (stringPending)
						{
							clearMessage();
						}
					}
					break;
				}
				case STATE_SCROLL:
				{
					handled = Navigation.handleKey(key);
					break;
				}
			}
		}
		catch (Throwable t) {}
		
		return handled;
	}
	
	/** Asks the current state whether it takes a key that is still held.
	 * 
	 * @param key int, key command
	 * @return boolean, was the key taken
	 */
	private static boolean canHandleKey(int key)
	{
		// updatePointer() calls this on the first frame after a row's keys are released, because
		// the row was active and its release has just been applied. Only STATE_GAME can return
		// true, which resets all keys.
		boolean ok = false;
		
		try
		{
			switch (gameState)
			{
				case STATE_GAME:
				{
					ok = Views.canHandle(key);
					break;
				}
				case STATE_SCROLL:
				{
					ok = false;
					break;
				}
			}
		}
		catch (Throwable t) {}
		
		return ok;
	}
	
	/** Handles a pointer tap.
	 * @param x int, pointer x
	 * @param y int, pointer y
	 * @param down boolean, true when a tap is completed, false when the pointer is first pressed
	 * @param force boolean, true for a second tap within 500 ms
	 * @return boolean, did the tap have an effect
	 */
	private static boolean handlePointer(int x, int y, boolean down, boolean force)
	{
		boolean handled = true;
		
		try
		{
			switch (gameState)
			{
				case STATE_GAME:
				{
					// Game and menu states pass their handler's own result on; the other states
					// report true unless they say otherwise.
					return Views.handlePointer(x, y, down, force);
				}
				case STATE_MENU:
				{
					return menuStack[menuDrawTop].handlePointer(x, y, down);
				}
				case STATE_PAUSE:
				{
					if (down)
					{
						// check if the resume icon was tapped
						if (x >= Device.screenWidth - Device.imageWidth(149) && x <= Device.screenWidth &&
							y >= Device.screenHeight / 2 - Device.imageHeight(149) && y <= Device.screenHeight / 2)
						{
							setPaused(false);
							return true;
						}
	
						// the screen is split into a 3x3 keypad
						int cellWidth = Device.screenWidth / 3;
						int cellHeight = Device.screenHeight / 3;
						
						if (paused)
						{
							for (int row  = 0; row < 3; row++)
								for (int col = 0; col < 3; col++) 
							{	
								// A tap in column 1, row 2 gives key 10 + 1 + 6 = 17, which stands
								// for digit 8.
								if ( x >= col *  cellWidth && x <= ( ( col + 1 ) * cellWidth ) &&
									y >= row * cellHeight &&  y  <= ( ( row + 1 )* cellHeight ) )
								{
									// translate to the digit keys 1 to 9
									return handleKey(10 + col + 3 * row, false, false);		
								}
							}
						}
					}
					
					// A false result lets updatePointer() treat taps in the bottom corners as soft
					// keys.
					return false;
				}
				case STATE_SPLASH:
				{
					splashTime = -1;
					return handled;
				}
				case STATE_MESSAGE:
				{	
					if (stringSplash)
					{
						// this message can only quit the application
						handleCommand(4100, 0);
					} 
					else if (stringPending)
					{
						clearMessage();
					}
					return handled;
				}
				default:
				{
					return true;
				}
			}
		}
		catch (Throwable t) {}
		
		return handled;
	}
	
	/** Handles pointer dragging
	 * @param x int, pointer x
	 * @param y int, pointer y
	 * @param lastX int, x at the previous drag step (at first, where the pointer went down)
	 * @param lastY int, y at the previous drag step (at first, where the pointer went down)
	 * @return boolean, have we handled the dragging
	 */
	private static boolean handlePointerDrag(int x, int y, int lastX, int lastY)
	{
		// States other than game and menu report the drag as handled, which clears it.
		boolean handled = true;
		
		try
		{
			switch (gameState)
			{
				case STATE_GAME:
				{
					handled = Views.handleDrag(x, y, lastX, lastY);
					break;
				}
				case STATE_MENU:
				{
					handled = menuStack[menuDrawTop].handleDrag(x, y, lastX, lastY);
					break;
				}
			}
		}
		catch (Throwable t) {}
		
		return handled;
	}

	
	public static void setScreenSize(int sw, int sh)
	{
		Device.screenWidth = sw;
		Device.screenHeight = sh;
		// Landscape shows message 264, which may not be dismissed; going back to portrait clears
		// only that message, so others stay.
		if (Device.screenWidth > Device.screenHeight)
		{
			showMessage(264, false, false);
		}
		else if (stringID == 264)
			clearMessage();
	}
	
	public static void sleep(long time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch (Exception e)
		{}
	}

	public final void run()
	{
		try
		{
			timeNow = System.currentTimeMillis();
			long timeStep;
			// Frame pacing: if 20 ms passed since the last tick, the thread sleeps the other 30
			// ms.
			if ( (timeStep = timeNow - lastTick) < 50 )
			{
				timeStep = 50 - timeStep;
				try
				{
					Thread.sleep(timeStep);
				}
				catch (Exception _ex)
				{}
			}
			lastTick = System.currentTimeMillis();
			
			selectState:
			{
				// A message outranks pause, and pause outranks every other state.
				if (stringID != -1)
				{
					gameState = STATE_MESSAGE;
				}
				else if (paused)
				{
					gameState = STATE_PAUSE;
				}
				else
				{
					timeMs += 50;
					if (gameState != STATE_GAME && gameState != STATE_INTRO && gameState != STATE_OUTRO)
					{
						if (loaderThread != null)
						{
							gameState = STATE_LOADING;
						}
						else if (splash != null)
						{
							splashTime -= 50;
							if (splashTime <= 0)
							{
								splashTime = 3000;
								try
								{
									// The next splash image is loaded by number; when it is
									// missing, the splashes end and loading of the first chapter
									// starts.
									splash = Image.createImage(new StringBuffer().append("/s").append(++chapter).append(".png").toString());
								}
								catch (Exception _ex)
								{
									// no more splash images
									splash = null;
									chapter = -1;
									startLoading(0, 0, 12288);
									// Leaves the state unchanged for this frame; startLoading()
									// has set STATE_NONE, so run() calls itself again at the end.
									break selectState;
								}
							}
							gameState = STATE_SPLASH;
						}
						else if (paused)
							gameState = STATE_PAUSE;
						else if (touchDownScheduled != 0)
							gameState = STATE_FREEZE;
						else if (menuDrawTop != -1)
							gameState = STATE_MENU;
						else if (Navigation.hasPending())
							gameState = STATE_SCROLL;
						else
							gameState = STATE_GAME;
					}
				}
			}
			
			updatePointer();
			switch (gameState)
			{
				case STATE_GAME:
				{
					// Counts the queued-command delay in 50 ms steps.
					if (splashTime != 0)
					{
						splashTime -= 50;
						if (splashTime <= 0)
						{
							splashTime = 0;
							handleCommand(queuedCommand, 0);
						}
					}
					Views.updateView();
					break;
				}
				case STATE_MENU:
				{
					if (getTopMenuScreen() != null)
					{
						if (menuDrawTop != -1 && menuDrawTop < menuStack.length)
							MenuScreen.updateAnimation(menuStack[menuDrawTop]);
					}
					break;
				}
				case STATE_FREEZE:
				{
					// Adds 1 per frame while counting up. After the command fires, the hold bar
					// counts down from 40 for 40 frames, about 2 s, before the state clears.
					touchDownTime += touchDownScheduled;
					if (touchDownScheduled == 1)
					{
						if (touchDownTime > touchDownLimit)
						{
							handleCommand(touchDownCommand, 0);
							touchDownCommand = -1;
							touchDownScheduled = -1;
							touchDownLimit = 40;
							touchDownTime = 40;
						}
					}
					else
					{
						if (touchDownTime < 0)
							touchDownScheduled = 0;
					}
					break;
				}
				case STATE_LOADING:
				{
					if (loaderThread == null || loaderThread.isAlive())
						break;

					// The finished thread supplies the command and argument to run, and loading
					// ends unpaused.
					handleCommand(loaderThread.result, loaderThread.argument);
					setPaused(false);
					loaderThread = null;
					break;
				}
			}
			
			Thread.yield();
		}
		catch (Throwable t)
		{
		}

		if (running)
		{
			// STATE_NONE means the state still has to be chosen, so the frame runs again at once
			// without a repaint.
			if (gameState != STATE_NONE)
			{
				Display.getDisplay(this).callSerially(this);
				canvas.repaint();
			}
			else run();
		}
	}
	
	public static void paint(Graphics g)
	{
		try
		{
			switch (gameState)
			{
				case STATE_GAME:
				case STATE_MENU:
				case STATE_FREEZE:
				case STATE_OUTRO:
				{
					paintGame(g);
					break;
				}
				case STATE_PAUSE:
				{
					Views.paintPause(g);
					break;
				}
				case STATE_LOADING:
				{
					if (loaderThread != null)
					{
						Views.paintLoading(g, loaderThread.task, loaderThread.progress);
					}
					break;
				}
				case STATE_SPLASH:
				{
					if (splash != null)
					{
						Device.drawBackground(g, Device.getBackgroundColor(chapter));
						// Anchor 3 is HCENTER | VCENTER, which centers the image on the screen.
						g.drawImage(splash, Device.screenWidth / 2, Device.screenHeight / 2, 3);
						Device.drawFade(g, chapter);
					}
					break;
				}
				case STATE_MESSAGE:
				{
					Device.drawBackground(g, 0x000000);
					if (stringMessage != null)
					{
						int lineHeight = Font.getDefaultFont().getHeight();
						// Centers the text block vertically: 3 lines of height 16 on a 320 pixel
						// screen start at (320 - 48) / 2 = 136.
						int offsetY = (- lineHeight * stringMessage.length + Device.screenHeight) / 2;
						for (int i = 0; i < stringMessage.length; i++)
						{
							Device.drawText(g, Device.screenWidth / 2, offsetY, stringMessage[i],
									-1, Graphics.HCENTER | Graphics.TOP, 1, 0xffffff, 0);
							offsetY += lineHeight;
						}
					}
					break;
				}
				case 4:
				case STATE_INTRO:
				case STATE_SCROLL:
				{
					break;
				}
			}
		}
		catch (Throwable t)
		{
		}
	}
		
	public static void paintGame(Graphics g)
	{
		if (menuDrawTop == -1)
			Views.paintView(g);
		else
		{
			// The lowest drawn screen paints the full backdrop when it is centered; otherwise the
			// game view shows under the overlays. Items are painted bottom to top, and only the
			// top screen adds its overlay.
			if (menuStack[menuDrawBottom].centered)
				MenuScreen.paintBackground(g, menuStack[menuDrawBottom]);
			else
				Views.paintView(g);
			
			for (int i = menuDrawBottom; i <= menuDrawTop; i++)
				MenuScreen.paintItems(g, menuStack[i]);
			
			MenuScreen.paintOverlay(g, menuStack[menuDrawTop]);
		}
		
		// show the hold progress while a touch-down command is pending
		if (touchDownScheduled != 0)
		{
			Views.paintHoldBar(g, 0, touchDownTime);
		}
	}

	public static void showMessage(int textId, boolean splashType, boolean add)
	{
		// A splash-type message cannot be replaced by an ordinary one; its own values are applied
		// again, which also wraps its text again for the current width.
		if (stringSplash && !splashType)
		{
			textId = stringID;
			splashType = stringSplash;
			add = stringPending;
		}

		stringSplash = splashType;
		stringID = textId;
		stringPending = add;
		stringMessage = Device.wrapText(Device.text(textId), Font.getDefaultFont(), Device.screenWidth - 5);
		setPaused(true);
		gameState = STATE_MESSAGE;
	}
	
	private static void clearMessage()
	{
		stringMessage = null;
		stringID = -1;
		stringPending = false;
	}

	
	public static int getStringID()
	{
		return stringID;
	}

	public static boolean isSplash()
	{
		return stringSplash;
	}

	public static boolean isStringPending()
	{
		return stringPending;
	}
	
	public static void buildKeyMasks()
	{
		// Turns each row into four ints: command, flags, time and key mask. For example, row {2,
		// 3, 0, -1, 50} gets mask (1 << 2) | (1 << 9) = 516, because -1 is pair 2 and 50 is pair
		// 9. Once this has run, index 3 holds the mask and the device codes are gone.
		for (int i = keysets.length - 1; i >= 0; i--)
		{
			int[] orig = keysets[i];
			keysets[i] = new int[3 + 1];
			System.arraycopy(orig, 0, keysets[i], 0, 3);
			int[] mask = keysets[i];
			for (int j = orig.length; --j >= 3;)
			{
				mask[3] |= 1 << keyIndex(orig[j]);
			}
		}
	}

	private static void updatePointer()
	{
		boolean processed = false;

		// see if there's a pending pointer action to process
		switch (thisMouse)
		{
			case MOUSE_NONE:
				processed = true;
				break;
			case MOUSE_UP:
				// An UP completes a tap only after a DOWN that no handler took. A tap within 500
				// ms of the previous completed tap is passed on with the force flag.
				switch (lastMouse)
				{
					case MOUSE_DOWN:
					{
						int delta = timeMs - lastMouseTimeMs;
						boolean doubleClick = delta < 500;
						processed = handlePointer(mouseX, mouseY, true, doubleClick);
						lastMouseTimeMs = timeMs;
						
						if (!processed)
						{
							// taps in the bottom corners act as soft keys
							if ((mouseX > 0 && mouseX < 35) && (mouseY > Device.screenHeight - 35 && mouseY < Device.screenHeight))
							{
								queueKey(-6, true);
								queueKey(-6, false);
								processed = true;
								break;
							}
							if ((mouseX > Device.screenWidth - 35 && mouseX < Device.screenWidth) && (mouseY > Device.screenHeight - 35 && mouseY < Device.screenHeight))
							{
								queueKey(-7, true);
								queueKey(-7, false);
								processed = true;
							}
						}
						break;
					}
				}
				thisMouse = MOUSE_NONE;
				break;
			case MOUSE_DOWN:
				// A DOWN is passed on only if no earlier unprocessed event is waiting.
				if (lastMouse == MOUSE_NONE)
					processed = handlePointer(mouseX, mouseY, false, false);
				break;
			case MOUSE_MOVE:
				// mouseDownX and mouseDownY hold the start point, or the previous step of an
				// unprocessed drag, because they are set again below.
				processed = handlePointerDrag(mouseX, mouseY, mouseDownX, mouseDownY);
				break;
		}

		if (processed)
		{
			thisMouse = MOUSE_NONE;
		}
		else
		{
			// An unprocessed event is kept in lastMouse, and its position becomes the reference
			// point for the next frame.
			lastMouse = thisMouse;
			mouseDownX = mouseX;
			mouseDownY = mouseY;
		}

		lastActiveKeysets = activeKeysets;
		activeKeysets = 0;
		
		// combine pressed keys with held keys
		heldKeys |= pressedKeys;
		
		// drop released keys that are not pressed again in this frame
		if (releasedKeys != 0)
		{
			// A key that was released and is not pressed again in the same frame leaves heldKeys.
			// If it was pressed again, its release bit stays, so the row counts as a new press and
			// not a hold.
			releasedKeys &= heldKeys;
			final int kill = releasedKeys & ~pressedKeys;
			releasedKeys &= ~kill;
			heldKeys &= ~kill;
		}
		
		pressedKeys = 0;

		// Rows are scanned from last to first, and the first row that takes its key resets all
		// keys and ends the scan. So if two rows share a key, as rows 0 and 6 share -5, the higher
		// row wins.
		for (int i = keysets.length; --i >= 0;)
		{
			final int[] keyset = keysets[i];
			boolean keyHandled = false;
			final int flags = keyset[1];
			final boolean midHold = ((lastActiveKeysets & 1 << i) != 0) && (releasedKeys & keyset[3]) == 0;
			
			// check if it IS being held down
			if ((keyset[3] & heldKeys) != 0)
			{
				activeKeysets |= 1 << i;
				if (midHold)
				{
					if ((flags & 2) != 0)
						keyHandled = handleKey(keyset[0], false, true);
				}
				else
				{
					boolean doubleTap = false;
					final int time = timeMs;
					if ((flags & 4) != 0)
					{
						final int last = keyset[2];
						// A second press within 500 ms counts as a repeat unless some row with no
						// keys in common was pressed after the first press. For example, presses
						// at 1000 and 1300 differ by 300, which counts.
						if ((doubleTap = time - last <= 500))
						{
							// another keyset pressed in between cancels the second press
							for (int j = keysets.length; --j >= 0;)
							{
								if (keysets[j][2] > last && (keysets[j][3] & keyset[3]) == 0)
								{
									doubleTap = false;
									break;
								}
							}
						}
					}
					keyset[2] = time;
					// Flag 1 handles every fresh press; rows without it react only to a quick
					// second press.
					if ((flags & 1) != 0 || doubleTap)
						keyHandled = handleKey(keyset[0], doubleTap, false);
				}
			}
			else if (midHold)
			{
				keyHandled = canHandleKey(keyset[0]);
			}
			
			if (keyHandled)
			{
				resetKeys();
				return;
			}
		}
	}

	private static int keyIndex(final int key)
	{
		// Searches the pairs from the end by device code and returns the pair index, so 48 at
		// array index 14 gives 7. An unknown code gives -1, and 1 << -1 sets bit 31, which no mask
		// built from listed codes contains.
		int len = keyCodes.length;
		do
		{
			len -= 2;
			if (len < 0)
				return -1;
		} while (keyCodes[len] != key);
		return len >> 1;
	}

	public static void queueKey(int key, boolean down)
	{
		if (down)
		{
			// A new press first marks every held key as released, so only the newest key stays
			// down.
			resetKeys();
			pressedKeys |= 1 << keyIndex(key);
		}
		else
		{
			releasedKeys |= 1 << keyIndex(key);
		}
	}

	public static void onPointer(int x, int y, int state)
	{
		switch (state)
		{
			case MOUSE_UP:
				thisMouse = MOUSE_UP;
				mouseX = x;
				mouseY = y;
				break;
			case MOUSE_DOWN:
				thisMouse = MOUSE_DOWN;
				// The press point is the reference for the drag threshold and for the first drag
				// step.
				mouseDownX = x;
				mouseX = x;
				mouseDownY = y;
				mouseY = y;
				break;
			case MOUSE_MOVE:
				if (thisMouse == MOUSE_MOVE)
				{
					mouseX = x;
					mouseY = y;
					break;
				}
				// only start a drag if there's a long enough pen slide
				// (this stops clicks being cancelled if the pen moves a pixel or two)
				if (Math.abs(mouseDownX - x) + Math.abs(mouseDownY - y) > 5)
				{
					thisMouse = MOUSE_MOVE;
					mouseX = x;
					mouseY = y;
				}
				break;
		}
	}

	private static void resetKeys()
	{
		// Everything currently down is marked released, so the next frame drops it, and any
		// pending pointer event is discarded.
		releasedKeys |= heldKeys | pressedKeys;
		lastMouse = MOUSE_NONE;
		thisMouse = MOUSE_NONE;
	}

	public static int getTimeSinceLastCommandIndex(int index)
	{
		// index is a keysets row; its slot 2 holds the timeMs of its last fresh press.
		return timeMs - keysets[index][2];
	}

	public static String formatCodes(int codes, int textId)
	{
		StringBuffer b = new StringBuffer();
		final int[] keys = typeStrings[codes];
		// Joins the texts of the listed string IDs with ", ", then adds ':', a newline, the text
		// of textId and two newlines. A type with no IDs yields ":\n" followed by that text.
		for (int i = 0, t = keys.length; i < t; )
		{
			b = b.append(Device.text(keys[i]));
			if (++i < t)
				b = b.append(',').append(' ');
		}
		return b.append(':').append('\n').append(Device.text(textId)).append('\n').append('\n').toString();
	}

}
