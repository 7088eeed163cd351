package unnamed;

/** Help pages of the phone menu: the title text id of each page (the six mode names). */
public final class Help
{
	public static int[] titles = {47, 51, 48, 50, 53, 49};
	/** True while a newly chosen page is not yet drawn; the help screen clears it when it draws. */
	public static boolean pageChanged;
}
