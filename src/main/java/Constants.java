/**
 * Public static integer settings kept in one holder. None is final, so any code can reassign them
 * at run time.
 */
public class Constants {
	public static int valueA = 185;
	public static int valueB = 185;
	public static int valueC = 85;
	public static int valueD = 63;
	public static int valueE = 58;
	public static int valueF = 36;
	public static int valueG = 17;
	public static int valueH = 24;
	public static int valueI = 1;
	public static int valueJ = 2;
}
