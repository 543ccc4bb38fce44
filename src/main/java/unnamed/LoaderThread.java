/*
 * A background thread that runs one of two startup tasks chosen by task, then a shared finishing
 * sequence that loads the screen table, commits device state and sets progress to 100. Task 1
 * resets assets and may show the pending message. Task 2 builds key masks and loads resources,
 * tables and fonts. Any Throwable sets result to -1.
 */
package unnamed;

import app.engine.HG;

public final class LoaderThread extends Thread
{
	public int task;
	public int argument;
	public int result;
	public int progress;

	public LoaderThread(int task, int argument, int result)
	{
		this.progress = 0;
		this.task = task;
		this.argument = argument;
		this.result = result;
	}

	public final void run()
	{
		try
		{
			switch (task)
			{
			case 1:
				Device.resetAssets();
				HG.ready = true;

				if (HG.getStringID() != -1)
					HG.showMessage(HG.getStringID(), HG.isSplash(), HG.isStringPending());

				// In splash mode task 1 returns here and skips the shared finishing steps, so
				// progress stays at 0.
				if (HG.isSplash())
					return;

				break;

			case 2:
				HG.buildKeyMasks();
				Device.loadAssets();

				if (Device.getLanguages() == null || Device.getLanguages().size() <= 1 || HG.isSplash())
					Device.resetAssets();
				if (HG.isSplash())
					HG.showMessage(HG.getStringID(), true, false);

				Device.initSaves();
				Device.loadResource("/gt");
				Device.loadResource("/c");
				Device.loadResource("/f");
				
				Device.initTables();
				Device.initFonts();
				
				Navigation.reset();
				
				break;
			}
			// Both tasks, and any other task value, reach this shared sequence.
			Views.onStart(task);

			Device.setLocked(true);
			Device.flushState();

			MenuScreen.loadScreenTable();
			
			Device.commitState();


			if (Device.getLanguages() == null || Device.getLanguages().size() <= 1)
				HG.ready = true;

			progress = 100;
			HG.sleep(200L);
			
			System.gc();

		}
		catch (Throwable t)
		{
			// A failure at any step ends the run here, before progress is set to 100.
			result = -1; // error flag
			t.getMessage();
		}
	}
}
