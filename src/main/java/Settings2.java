/**
 * The definition tables that WorldMap reads, indexed by id. They start zero-filled, sized
 * to the ids WorldMap can reach (tile decorations and roofs come from one byte, walls and
 * objects stay below 12000); a game fills them with its own definitions.
 */
public class Settings2 {
    public static int[] tileColors = new int[256];
    public static int[] tileTypes = new int[256];
    public static int[] tileBlocking = new int[256];
    public static int[] roofHeights = new int[256];
    public static int[] roofTextures = new int[256];
    public static int[] wallHeights = new int[12000];
    public static int[] wallFrontTextures = new int[12000];
    public static int[] wallBackTextures = new int[12000];
    public static int[] wallTypes = new int[12000];
    public static int[] wallBlocking = new int[12000];
    public static int[] objectWidths = new int[12000];
    public static int[] objectHeights = new int[12000];
    public static int[] objectModelIds = new int[12000];
    public static int[] objectTypes = new int[12000];
}
