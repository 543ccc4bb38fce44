package unnamed;

/**
 * A running game started from the play menu: the custom game (stage -1) or a campaign
 * (stage 0 on the campaign map, the level number + 1 while one of its levels runs).
 */
public class GameSession
{
	/** custom game settings, taken from the three sliders of screen 47 */
	public static int customSettingFirst;
	/**
	 * loadLevel adds per step: the first 25 gold, the second 10 food and 10 wood, the third 5 goal
	 * residents.
	 */
	public static int customSettingSecond;
	public static int customSettingThird;

	public int stage;

	public GameSession(int stage)
	{
		this.stage = stage;
	}
}
