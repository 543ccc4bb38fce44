package unnamed;

import java.util.Vector;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test support: sets up MicroEmulator's default device (fonts, images, an in-memory record store)
 * the way its headless launcher does, so that lcdui and rms work in plain JUnit tests.
 */
public final class Midp
{
	private static Common emulator;

	/** Sets up the device once; with a MIDlet class name, also starts that MIDlet through the system class loader. */
	public static synchronized Common init(String midlet) throws Exception
	{
		// Only the first call sets up the device; a later call returns the same instance and
		// ignores its MIDlet name.
		if (emulator == null)
		{
			// The Common that Headless builds is read from its private field, so tests get the
			// launcher's setup without running its main.
			java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			emulator = (Common) f.get(new Headless());
			Vector params = new Vector();
			// Record stores are kept in memory, so nothing a test saves outlives the JVM.
			params.addElement("--rms");
			params.addElement("memory");
			if (midlet != null)
			{
				params.addElement("--appclassloader");
				params.addElement("system");
				params.addElement(midlet);
			}
			emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			if (midlet != null)
			{
				emulator.initMIDlet(true);
			}
		}
		return emulator;
	}

	/** Sets up the device without a MIDlet. */
	public static void init() throws Exception
	{
		init(null);
	}
}
