/*
 * Holds a 96 by 96 tile area as four 48 by 48 quadrants of per-tile arrays, fills each quadrant
 * from packed archives or from a flat file, and turns that data into terrain, wall and roof meshes
 * plus a minimap drawn at 3 pixels per tile. buildRegion drives the work: it calls loadSection for
 * the four quadrants around a point, then builds the meshes; for the current plane only, it first
 * clears and refills collisionFlags and weights. Every tile getter maps a world tile to a quadrant
 * and an index in the same way, and returns 0 outside the area. findPath reads collisionFlags,
 * which setFlag, clearFlag, applyObjectFlags and applyClearMod edit, and each of those edits calls
 * updateArea to re-shade the nearby terrain vertices. The tile arrays hold one plane at a time, so
 * the last loadSection calls decide which plane the getters report.
 */
import java.io.IOException;

public class WorldMap {

    /**
     * When true, addWall runs for every wall id in buildRegion; when false, it runs only for ids
     * whose Settings2.wallTypes entry is 0.
     */
    boolean cacheEnabled = false;
    /**
     * Set by the constructor; clearCache tells the renderer to clear models only when this is
     * true.
     */
    boolean initialized = false;
    BaseCanvas surface = null;
    Renderer renderer = null;
    /**
     * buildRegion captures the 285 by 285 minimap (95 tiles times 3 pixels) into sprite slot
     * cacheSize - 1, which is 749 after construction.
     */
    int cacheSize = 0;
    /**
     * Sentinel colour: buildRegion adds no ground face whose colour equals it, passes it as the
     * unused side colour of each face, and getOverlayColor results are compared against it.
     */
    final int TRANSPARENT = 12345678;
    /**
     * World units per tile edge; getSmoothHeight's >> 7 and & 0x7F split a coordinate into tile
     * and offset only while this stays 128.
     */
    final int UNITS_PER_TILE = 128;
    /**
     * 256 colours indexed by getUnderlay, built by the constructor as four 64-entry ramps.
     */
    int undergroundTexture[] = null;
    /**
     * When null, loadSection reads a flat file per section instead of archive entries; the member
     * packs are asked only when the main lookup returns null.
     */
    byte landscapePack[] = null;
    byte mapKey[] = null;
    byte memberLandscapePack[] = null;
    byte memberMapPack[] = null;
    /**
     * Each of these per-tile arrays is [quadrant][localX * 48 + localY], with 2304 entries per
     * quadrant; quadrant 0 covers x < 48 and y < 48, 1 covers x >= 48 and y < 48, 2 covers x < 48
     * and y >= 48, and 3 covers the rest.
     */
    byte terrainData[][] = null;
    byte underlayData[][] = null;
    byte overlayData[][] = null;
    byte wallData[][] = null;
    /**
     * Read through getWallFlag; a nonzero value v puts a roof over the tile, and v - 1 indexes
     * Settings2.roofHeights and roofTextures.
     */
    byte roofTiles[][] = null;
    /**
     * Read through getShade; a nonzero value v means an overlay whose Settings2 tile entries sit
     * at index v - 1.
     */
    byte shadowData[][] = null;
    byte directionData[][] = null;
    /**
     * Values 1 to 11999 are one diagonal wall, 12001 to 23999 the other diagonal (with the id
     * offset by 12000), and 48001 to 59999 are scenery objects with the id offset by 48000.
     */
    int objectData[][] = null;
    final int SIZE_X = 96;
    final int SIZE_Y = 96;
    /**
     * Terrain face index to tile coordinate; 18432 is 96 * 96 * 2, room for two triangles per
     * tile.
     */
    int[] faceTileX = null;
    int[] faceTileY = null;
    /**
     * findPath's visited marks and back-pointers: bit 1 steps back to y + 1, bit 2 to x + 1, bit 4
     * to y - 1 and bit 8 to x - 1; 0 means unvisited.
     */
    int pathDirs[][] = null;
    /**
     * Bits 1, 2, 4 and 8 mark a wall on a tile's low-y, low-x, high-y and high-x edge; 0x10 and
     * 0x20 mark the two diagonals, 0x40 a fully blocked tile and 0x80 an overlay of tile type 2.
     */
    int collisionFlags[][] = null;
    /**
     * Corner heights for walls and roofs, seeded from getElevation; while buildRegion runs, 80000
     * is added to flag a corner that has already been raised.
     */
    int weights[][] = null;
    boolean loaded = false;
    /**
     * The 64 pieces that scratchModel.split makes from the terrain mesh; setSectionAmbience finds
     * piece sectionX + sectionY * 8.
     */
    Mesh tileModels[] = null;
    Mesh wallModels[][] = null;
    Mesh roofModels[][] = null;
    /**
     * Shared build mesh that buildRegion clears and refills in turn for terrain, walls and roofs.
     */
    Mesh scratchModel = null;

    /**
     * Six strings: loadSection builds entry and file names from entries 1 to 5, and buildRegion
     * uses entry 0 as an exception message.
     */
    private static String[] strings;

    static {
	// Each of the six blocks XORs every character with a five-character key that repeats by
	// position modulo 5, then interns the result into its slot.
	String strings[] = new String[6];
	char[] key1 = "".toCharArray();
	for (int i = 0; i < key1.length; i++)
	{
	  switch (i % 5)
	  {
		case 0 :
		  key1[i] = (char)(key1[i] ^ 'C');
		  break;
		case 1 :
		  key1[i] = (char)(key1[i] ^ '3');
		  break;
		case 2 :
		  key1[i] = (char)(key1[i] ^ '\034');
		  break;
		case 3 :
		  key1[i] = (char)(key1[i] ^ 'k');
		  break;
		default :
		  key1[i] = (char)(key1[i] ^ 'T');
	  }
	}
	strings[0] = new String(key1).intern();
	char[] key2 = "".toCharArray();
	for(int i = 0; i < key2.length; i++)
	{
	  switch (i % 5)
	  {
		case 0 :
		  key2[i] = (char)(key2[i] ^ 'C');
		  break;
		case 1 :
		  key2[i] = (char)(key2[i] ^ '3');
		  break;
		case 2 :
		  key2[i] = (char)(key2[i] ^ '\034');
		  break;
		case 3 :
		  key2[i] = (char)(key2[i] ^ 'k');
		  break;
		default :
		  key2[i] = (char)(key2[i] ^ 'T');
	  }
	}	
	strings[1] = new String(key2).intern();
	char[] key3 = "".toCharArray();
	for (int i = 0; i < key3.length; i++)
	{
	  switch (i % 5)
	  {
		case 0 :
		  key3[i] = (char)(key3[i] ^ 'C');
		  break;
		case 1 :
		  key3[i] = (char)(key3[i] ^ '3');
		  break;
		case 2 :
		  key3[i] = (char)(key3[i] ^ '\034');
		  break;
		case 3 :
		  key3[i] = (char)(key3[i] ^ 'k');
		  break;
		default :
		  key3[i] = (char)(key3[i] ^ 'T');
	  }
	}
	strings[2] = new String(key3).intern();
	char key4[] = "".toCharArray();
	for (int i = 0; i < key4.length; i++) {
	    switch (i % 5) {
	    case 0:
		key4[i] = (char) (key4[i] ^ 'C');
		break;
	    case 1:
		key4[i] = (char) (key4[i] ^ '3');
		break;
	    case 2:
		key4[i] = (char) (key4[i] ^ '\034');
		break;
	    case 3:
		key4[i] = (char) (key4[i] ^ 'k');
		break;
	    default:
		key4[i] = (char) (key4[i] ^ 'T');
	    }
	}
	strings[3] = new String(key4).intern();
	char key5[] = "".toCharArray();
	for (int i = 0; i < key5.length; i++) {
	    switch (i % 5) {
	    case 0:
		key5[i] = (char) (key5[i] ^ 'C');
		break;
	    case 1:
		key5[i] = (char) (key5[i] ^ '3');
		break;
	    case 2:
		key5[i] = (char) (key5[i] ^ '\034');
		break;
	    case 3:
		key5[i] = (char) (key5[i] ^ 'k');
		break;
	    default:
		key5[i] = (char) (key5[i] ^ 'T');
	    }
	}
	strings[4] = new String(key5).intern();
	char key6[] = "".toCharArray();
	for (int i = 0; i < key6.length; i++) {
	    switch (i % 5) {
	    case 0:
		key6[i] = (char) (key6[i] ^ 'C');
		break;
	    case 1:
		key6[i] = (char) (key6[i] ^ '3');
		break;
	    case 2:
		key6[i] = (char) (key6[i] ^ '\034');
		break;
	    case 3:
		key6[i] = (char) (key6[i] ^ 'k');
		break;
	    default:
		key6[i] = (char) (key6[i] ^ 'T');
	    }
	}
	strings[5] = new String(key6).intern();
	WorldMap.strings = strings;
    }
    
    /**
     * True when any of the four tiles sharing corner (x, y), namely (x, y), (x-1, y), (x-1, y-1)
     * and (x, y-1), has a roof; out-of-area tiles count as no roof.
     */
    public boolean isBlocked(int x, int y) {
        return getWallFlag(x, y) > 0 || getWallFlag(x - 1, y) > 0 || getWallFlag(x - 1, y - 1) > 0 || getWallFlag(x, y - 1) > 0;
    }

    /**
     * No bounds check, so callers must pass 0 to 95; setFlag and applyObjectFlags only call it
     * after testing x > 0, y > 0, x < 95 or y < 95.
     */
    public void addFlags(int x, int y, int mask) {
        collisionFlags[x][y] |= mask;
    }

    /**
     * Re-shades the terrain vertices in the inclusive rectangle x..x+width by y..y+height, sending
     * each vertex to ambience 0 or 35 depending on the walls around it.
     */
    public void updateArea(int x, int y, int width, int height) {
        // Rectangles that touch row or column 0 or reach 96 are dropped whole, so the x2 - 1 and
        // y2 - 1 lookups below never fall outside the area.
        if (x < 1 || y < 1 || x + width >= SIZE_X || y + height >= SIZE_Y) {
            return;
        }
        for (int x2 = x; x2 <= x + width; x2++) {
            for (int y2 = y; y2 <= y + height; y2++) {
                // Each mask picks the bits of one of the four tiles around vertex (x2, y2) that
                // touch that corner, such as the low-x and low-y edges, diagonal 0x20 and 0x40 for
                // the tile at (x2, y2); if none is set the vertex gets 0, otherwise 35.
                if ((getFlags(x2, y2) & 0x63) == 0 && (getFlags(x2 - 1, y2) & 0x59) == 0 && (getFlags(x2, y2 - 1) & 0x56) == 0
                        && (getFlags(x2 - 1, y2 - 1) & 0x6c) == 0) {
                    setTerrainAmbience(x2, y2, 0);
                } else {
                    setTerrainAmbience(x2, y2, 35);
                }
            }
        }
    }

    // Breadth-first search; returns the number of waypoints written to pathX/pathY, or -1 if the area is unreachable.
    public int findPath(int startX, int startY, int areaX1, int areaY1, int areaX2, int areaY2, int[] pathX, int[] pathY, boolean objectTarget) {
        // pathDirs doubles as the visited set, so it has to be zeroed before each search.
        for (int x = 0; x < SIZE_X; x++) {
            for (int y = 0; y < SIZE_Y; y++) {
                pathDirs[x][y] = 0;
            }
        }
        int writePos = 0;
        int readPos = 0;
        int x = startX;
        int y = startY;
        // A nonzero mark keeps the start from being queued again; the walk back stops on reaching
        // the start and never reads this value as a direction.
        pathDirs[startX][startY] = 99;
        pathX[writePos] = startX;
        pathY[writePos++] = startY;
        // pathX and pathY serve first as a circular queue of this length, then as the output
        // buffer, so their length limits both the frontier and the number of waypoints.
        int size = pathX.length;
        boolean found = false;
        while (readPos != writePos) {
            x = pathX[readPos];
            y = pathY[readPos];
            readPos = (readPos + 1) % size;
            // The search ends as soon as a dequeued tile lies inside the inclusive target
            // rectangle.
            if (x >= areaX1 && x <= areaX2 && y >= areaY1 && y <= areaY2) {
                found = true;
                break;
            }
            // For object targets, standing next to the rectangle also counts, provided the target
            // tile has no wall on the edge that faces this tile, for example bit 8 (its high-x
            // edge) when the target is at x - 1.
            if (objectTarget) {
                if (x > 0 && x - 1 >= areaX1 && x - 1 <= areaX2 && y >= areaY1 && y <= areaY2 && (collisionFlags[x - 1][y] & 8) == 0) {
                    found = true;
                    break;
                }
                if (x < 95 && x + 1 >= areaX1 && x + 1 <= areaX2 && y >= areaY1 && y <= areaY2 && (collisionFlags[x + 1][y] & 2) == 0) {
                    found = true;
                    break;
                }
                if (y > 0 && x >= areaX1 && x <= areaX2 && y - 1 >= areaY1 && y - 1 <= areaY2 && (collisionFlags[x][y - 1] & 4) == 0) {
                    found = true;
                    break;
                }
                if (y < 95 && x >= areaX1 && x <= areaX2 && y + 1 >= areaY1 && y + 1 <= areaY2 && (collisionFlags[x][y + 1] & 1) == 0) {
                    found = true;
                    break;
                }
            }
            // A step is allowed when the neighbour has no wall on the shared edge and no diagonal
            // or block bits; the stored code points back to x, so a tile reached by going to x - 1
            // gets 2, meaning step back with x + 1.
            if (x > 0 && pathDirs[x - 1][y] == 0 && (collisionFlags[x - 1][y] & 0x78) == 0) {
                pathX[writePos] = x - 1;
                pathY[writePos] = y;
                writePos = (writePos + 1) % size;
                pathDirs[x - 1][y] = 2;
            }
            if (x < 95 && pathDirs[x + 1][y] == 0 && (collisionFlags[x + 1][y] & 0x72) == 0) {
                pathX[writePos] = x + 1;
                pathY[writePos] = y;
                writePos = (writePos + 1) % size;
                pathDirs[x + 1][y] = 8;
            }
            if (y > 0 && pathDirs[x][y - 1] == 0 && (collisionFlags[x][y - 1] & 0x74) == 0) {
                pathX[writePos] = x;
                pathY[writePos] = y - 1;
                writePos = (writePos + 1) % size;
                pathDirs[x][y - 1] = 1;
            }
            if (y < 95 && pathDirs[x][y + 1] == 0 && (collisionFlags[x][y + 1] & 0x71) == 0) {
                pathX[writePos] = x;
                pathY[writePos] = y + 1;
                writePos = (writePos + 1) % size;
                pathDirs[x][y + 1] = 4;
            }
            // A diagonal step needs both orthogonal neighbours and the corner tile to be open, so
            // paths cannot cut corners past walls; the codes combine, for example 3 = 2 | 1, a
            // step back to x + 1 and y + 1.
            if (x > 0 && y > 0 && (collisionFlags[x][y - 1] & 0x74) == 0 && (collisionFlags[x - 1][y] & 0x78) == 0
                    && (collisionFlags[x - 1][y - 1] & 0x7c) == 0 && pathDirs[x - 1][y - 1] == 0) {
                pathX[writePos] = x - 1;
                pathY[writePos] = y - 1;
                writePos = (writePos + 1) % size;
                pathDirs[x - 1][y - 1] = 3;
            }
            if (x < 95 && y > 0 && (collisionFlags[x][y - 1] & 0x74) == 0 && (collisionFlags[x + 1][y] & 0x72) == 0
                    && (collisionFlags[x + 1][y - 1] & 0x76) == 0 && pathDirs[x + 1][y - 1] == 0) {
                pathX[writePos] = x + 1;
                pathY[writePos] = y - 1;
                writePos = (writePos + 1) % size;
                pathDirs[x + 1][y - 1] = 9;
            }
            if (x > 0 && y < 95 && (collisionFlags[x][y + 1] & 0x71) == 0 && (collisionFlags[x - 1][y] & 0x78) == 0
                    && (collisionFlags[x - 1][y + 1] & 0x79) == 0 && pathDirs[x - 1][y + 1] == 0) {
                pathX[writePos] = x - 1;
                pathY[writePos] = y + 1;
                writePos = (writePos + 1) % size;
                pathDirs[x - 1][y + 1] = 6;
            }
            if (x < 95 && y < 95 && (collisionFlags[x][y + 1] & 0x71) == 0 && (collisionFlags[x + 1][y] & 0x72) == 0
                    && (collisionFlags[x + 1][y + 1] & 0x73) == 0 && pathDirs[x + 1][y + 1] == 0) {
                pathX[writePos] = x + 1;
                pathY[writePos] = y + 1;
                writePos = (writePos + 1) % size;
                pathDirs[x + 1][y + 1] = 12;
            }
        }
        // An empty queue with no match means every reachable tile was visited without reaching the
        // rectangle.
        if (!found) {
            return -1;
        }
        // The reached tile is written first and the walk runs toward the start, so waypoints come
        // out from destination to start.
        int length = 0;
        pathX[length] = x;
        pathY[length++] = y;
        int lastDir;
        int dir = lastDir = pathDirs[x][y];
        // walk back to the start, recording a waypoint at every change of direction
        while (x != startX || y != startY) {
            if (dir != lastDir) {
                lastDir = dir;
                pathX[length] = x;
                pathY[length++] = y;
            }
            // Applies the back-pointer bits; for example code 9 (8 | 1) moves to x - 1 and y + 1.
            if ((dir & 2) != 0) {
                x++;
            } else if ((dir & 8) != 0) {
                x--;
            }
            if ((dir & 1) != 0) {
                y++;
            } else if ((dir & 4) != 0) {
                y--;
            }
            dir = pathDirs[x][y];
        }
        // The returned count holds the destination, one waypoint per change of direction, and not
        // the start tile itself.
        return length;
    }

    /**
     * Allocates every per-tile and per-section array at full size once; all later loading
     * overwrites them in place.
     */
    public WorldMap(Renderer renderer, BaseCanvas surface) {
	faceTileX = new int[18432];
	roofTiles = new byte[4][2304];
	faceTileY = new int[18432];
	wallModels = new Mesh[4][64];
	roofModels = new Mesh[4][64];
	shadowData = new byte[4][2304];
	pathDirs = new int[SIZE_X][SIZE_Y];
	collisionFlags = new int[SIZE_X][SIZE_Y];
	weights = new int[SIZE_X][SIZE_Y];
	directionData = new byte[4][2304];
	objectData = new int[4][2304];
	terrainData = new byte[4][2304];
	underlayData = new byte[4][2304];
	overlayData = new byte[4][2304];
	wallData = new byte[4][2304];
	tileModels = new Mesh[64];
	loaded = false;
	initialized = true;
	this.renderer = renderer;
	this.surface = surface;
	cacheSize = 750;
	undergroundTexture = new int[256];
	// Palette ramps: entries 0 to 63 fade from white (255, 255, 255) to (3, 145, 3); 64 to 127
	// raise red from 0 to 189 at green 144; 128 to 191 and 192 to 255 are red and green gradients
	// with no blue.
	for(int i = 0; i < 64; i++) {
		int red = 255 - i * 4;
		int green = 255 - (int)(i * 1.75D);
		int blue = 255 - i * 4;
		undergroundTexture[i] = Renderer.rgb(red, green, blue);
	}

	for(int i = 0; i < 64; i++) {
		undergroundTexture[i + 64] = Renderer.rgb(i * 3, 144, 0);
	}

	for(int i = 0; i < 64; i++) {
		int red = 192 - (int)(i * 1.5D);
		int green = 144 - (int)(i * 1.5D);
		undergroundTexture[i + 128] = Renderer.rgb(red, green, 0);
	}

	for(int i = 0; i < 64; i++) {
		int red = 96 - (int)(i * 1.5D);
		int green = 48 + (int)(i * 1.5D);
		undergroundTexture[i + 192] = Renderer.rgb(red, green, 0);
	}

    }

    /**
     * Drops the terrain, wall and roof model references for all 64 sections and all four planes,
     * so buildRegion must run again before those models are used.
     */
    public void clearCache() {
	if (initialized)
	    renderer.clearModels();
	for (int i = 0; i < 64; i++) {
	    tileModels[i] = null;
	    for (int j = 0; j < 4; j++)
		wallModels[j][i] = null;
	    for (int j = 0; j < 4; j++)
		roofModels[j][i] = null;
	}
	// Only asks the JVM to collect; the call does not guarantee the freed meshes are reclaimed.
	System.gc();
    }

    /**
     * Interpolates height inside a tile from one of its two triangles, split along the diagonal
     * from (x+1, y) to (x, y+1); with x = 200 and y = 70, the tile is (1, 0) with offsets 72 and
     * 70, and since 72 > 128 - 70 the far triangle is used, anchored at corner (2, 1) with offsets
     * 56 and 58.
     */
    public int getSmoothHeight(int x, int y) {
	int tileX = x >> 7;
	int tileY = y >> 7;
	int offsetX = x & 0x7F;
	int offsetY = y & 0x7f;
	// Tiles 95 and above are rejected too, because the interpolation reads the corner at tileX + 1
	// and tileY + 1.
	if (tileX < 0 || tileY < 0 || tileX >= 95 || tileY >= 95) {
	    return 0;
	}
	int base;
	int slopeX;
	int slopeY;
	// The near triangle anchors at corner (tileX, tileY); the else branch mirrors the offsets so
	// the same formula works from the opposite corner.
	if (offsetX <= UNITS_PER_TILE - offsetY) {
	    base = getElevation(tileX, tileY);
	    slopeX = getElevation(tileX + 1, tileY) - base;
	    slopeY = getElevation(tileX, tileY + 1) - base;
	} else {
	    base = getElevation(tileX + 1, tileY + 1);
	    slopeX = getElevation(tileX, tileY + 1) - base;
	    slopeY = getElevation(tileX + 1, tileY) - base;
	    offsetX = UNITS_PER_TILE - offsetX;
	    offsetY = UNITS_PER_TILE - offsetY;
	}
	return base + (slopeX * offsetX) / UNITS_PER_TILE + (slopeY * offsetY) / UNITS_PER_TILE;
    }

    /**
     * Writes the overlay value that getShade reads back; the byte cast keeps only the low 8 bits,
     * so 250 and -6 store the same byte.
     */
    public void setShadow(int x, int y, int value) {
	if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y)
	    return;
	int type = 0;
	if (x >= 48 && y < 48) {
	    type = 1;
	    x -= 48;
	} else if (x < 48 && y >= 48) {
	    type = 2;
	    y -= 48;
	} else if (x >= 48 && y >= 48) {
	    type = 3;
	    x -= 48;
	    y -= 48;
	}
	shadowData[type][x * 48 + y] = (byte) value;
    }

    /**
     * Returns baseColor for a tile with no overlay, otherwise the overlay's Settings2 colour;
     * buildRegion feeds it TRANSPARENT as baseColor on planes 1 and 2.
     */
    public int getOverlayColor(int x, int y, int plane, int baseColor) {
        int shade = getShade(x, y, plane);
        if (shade == 0) {
            return baseColor;
        } else {
            return Settings2.tileColors[shade - 1];
        }
    }

    /**
     * Builds, places and registers one model for each scenery object in objectData and sets its
     * collision flags; mesh is indexed by Settings2.objectModelIds.
     */
    public void placeObjects(Mesh mesh[]) {
	// Stops at 93, so objects whose origin is in the last two rows or columns are never placed.
	for (int x = 0; x < 94; x++) {
	    for (int y = 0; y < 94; y++) {
		if (getObjectId(x, y) > 48000 && getObjectId(x, y) < 60000) {
		    int id = getObjectId(x, y) - 48001;
		    int rotation = getOverlayType(x, y);
		    int width, height;
		    // Rotations 0 and 4 keep the stored footprint, while every other value swaps width and
		    // height.
		    if (rotation == 0 || rotation == 4) {
			width = Settings2.objectWidths[id];
			height = Settings2.objectHeights[id];
		    } else {
			height = Settings2.objectWidths[id];
			width = Settings2.objectHeights[id];
		    }
		    applyObjectFlags(x, y, id);
		    Mesh objectModel = mesh[Settings2.objectModelIds[id]]
			    .copy(false, true, false, false);
		    // Centres the model on its footprint: at x = 10 with width 2, (10 + 10 + 2) * 128 / 2
		    // = 1408, which is tile 11's left edge and the middle of tiles 10 and 11.
		    int midX = (x + x + width) * UNITS_PER_TILE / 2;
		    int midY = (y + y + height) * UNITS_PER_TILE / 2;
		    objectModel.translate(midX, -getSmoothHeight(midX, midY), midY);
		    // The stored rotation is scaled by 32 before being passed as the y-axis angle.
		    objectModel.rotate(0, getOverlayType(x, y) * 32, 0);
		    renderer.addModel(objectModel);
		    objectModel.setLight(48, 48, -50, -10, -50);
		    // Zeroes the other footprint tiles carrying the same object id so that the later loop
		    // steps do not place a second copy of a multi-tile object.
		    if (width > 1 || height > 1) {
			for (int x2 = x; x2 < x + width; x2++) {
			    for (int y2 = y; y2 < y + height; y2++) {
				if (x2 > x || y2 > y)
				    if (getObjectId(x2, y2) - 48001 == id) {
					int localX = x2;
					int localY = y2;
					int type = 0;
					if (localX >= 48 && localY < 48) {
					    type = 1;
					    localX -= 48;
					} else if (localX < 48 && localY >= 48) {
					    type = 2;
					    localY -= 48;
					} else if (localX >= 48 && localY >= 48) {
					    type = 3;
					    localX -= 48;
					    localY -= 48;
					}
					objectData[type][localX * 48
						+ localY] = 0;
				    }
			    }

			}

		    }
		}
	    }

	}

    }

    /**
     * Returns the raw objectData value, whose range tells diagonal walls from scenery objects, or
     * 0 outside the area.
     */
    public int getObjectId(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }
        int type = 0;
        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }
        return objectData[type][x * 48 + y];
    }

    /**
     * Returns the roof value from roofTiles, or 0 outside the area; isBlocked, isSolid and the
     * roof pass in buildRegion read it.
     */
    public int getWallFlag(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }
        int type = 0;
        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }
        return roofTiles[type][x * 48 + y];
    }

    /**
     * Undoes setFlag for the same edge type: 0 and 1 also clear the matching bit on the neighbour
     * that shares the edge, while 2 and 3 clear only diagonal bits; walls whose wallBlocking entry
     * is not 1 leave the flags untouched.
     */
    public void clearFlag(int x, int y, int flag1, int flag2) {
        if (x < 0 || y < 0 || x >= 95 || y >= 95) {
            return;
        }
        if (Settings2.wallBlocking[flag2] == 1) {
            if (flag1 == 0) {
                // Each mask is 16 bits with one bit cleared, for example 0xfffe removes bit 1.
                collisionFlags[x][y] &= 0xfffe;
                if (y > 0) {
                    removeFlags(x, y - 1, 4);
                }
            } else if (flag1 == 1) {
                collisionFlags[x][y] &= 0xfffd;
                if (x > 0) {
                    removeFlags(x - 1, y, 8);
                }
            } else if (flag1 == 2) {
                collisionFlags[x][y] &= 0xffef;
            } else if (flag1 == 3) {
                collisionFlags[x][y] &= 0xffdf;
            }
            updateArea(x, y, 1, 1);
        }
    }

    /**
     * Rewrites plane 0 overlay value 250, the value loadSection stores for missing sections, as 2,
     * or as 9 on row or column 47 when the next tile across the quadrant border holds neither 250
     * nor 2.
     */
    public void markBorders() {
        for (int x = 0; x < SIZE_X; x++) {
            for (int y = 0; y < SIZE_Y; y++) {
                if (getShade(x, y, 0) == 250) {
                    if (x == 47 && getShade(x + 1, y, 0) != 250 && getShade(x + 1, y, 0) != 2) {
                        setShadow(x, y, 9);
                    } else if (y == 47 && getShade(x, y + 1, 0) != 250 && getShade(x, y + 1, 0) != 2) {
                        setShadow(x, y, 9);
                    } else {
                        setShadow(x, y, 2);
                    }
                }
            }

        }

    }

    /**
     * Sets wall bits for one tile edge type: 0 is the low-y edge, also marking the high-y edge of
     * the tile below; 1 is the low-x edge, also marking the high-x edge of the tile to the left; 2
     * and 3 are the two diagonals.
     */
    public void setFlag(int x, int y, int flag1, int flag2) {
        if (x < 0 || y < 0 || x >= 95 || y >= 95) {
            return;
        }
        if (Settings2.wallBlocking[flag2] == 1) {
            if (flag1 == 0) {
                collisionFlags[x][y] |= 1;
                if (y > 0) {
                    addFlags(x, y - 1, 4);
                }
            } else if (flag1 == 1) {
                collisionFlags[x][y] |= 2;
                if (x > 0) {
                    addFlags(x - 1, y, 8);
                }
            } else if (flag1 == 2) {
                collisionFlags[x][y] |= 0x10;
            } else if (flag1 == 3) {
                collisionFlags[x][y] |= 0x20;
            }
            updateArea(x, y, 1, 1);
        }
    }

    /**
     * Sorts a tile's overlay into -1 for none, 1 for tile type 2 and 0 for any other type;
     * buildRegion compares neighbours by this value to decide edge blending.
     */
    public int getTileType(int x, int y, int plane) {
        int shade = getShade(x, y, plane);
        if (shade == 0) {
            return -1;
        } else if (Settings2.tileTypes[shade - 1] != 2) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * True only when all four tiles around corner (x, y) have a roof, which marks an interior
     * corner that the roof pass raises.
     */
    public boolean isSolid(int x, int y) {
        return getWallFlag(x, y) > 0 && getWallFlag(x - 1, y) > 0 && getWallFlag(x - 1, y - 1) > 0 && getWallFlag(x, y - 1) > 0;
    }

    /**
     * Rebuilds the area around a tile; on plane 0 it also builds planes 1 and 2 so their walls and
     * roofs exist, then reloads the plane 0 quadrants because those builds leave plane 2 data in
     * the shared tile arrays.
     */
    public void refreshTile(int x, int y, int plane) {
	clearCache();
	int sectionX = (x + 24) / 48;
	int sectionY = (y + 24) / 48;
	buildRegion(x, y, plane, true);
	if (plane == 0) {
	    buildRegion(x, y, 1, false);
	    buildRegion(x, y, 2, false);
	    loadSection(sectionX - 1, sectionY - 1, plane, 0);
	    loadSection(sectionX, sectionY - 1, plane, 1);
	    loadSection(sectionX - 1, sectionY, plane, 2);
	    loadSection(sectionX, sectionY, plane, 3);
	    markBorders();
	}
    }

    /**
     * Returns the per-tile rotation from directionData, which placeObjects and the flag methods
     * use for object orientation, or 0 outside the area.
     */
    public int getOverlayType(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        } else {
            int type = 0;
            if (x >= 48 && y < 48) {
                type = 1;
                x -= 48;
            } else if (x < 48 && y >= 48) {
                type = 2;
                y -= 48;
            } else if (x >= 48 && y >= 48) {
                type = 3;
                x -= 48;
                y -= 48;
            }
            return directionData[type][x * 48 + y];
        }
    }

    /**
     * Raises both wall end corners by the wall height and adds 80000 as a marker, but only on the
     * first wall to reach a corner; a corner already at 80000 or more is left alone, so shared
     * corners are raised once.
     */
    public void addWeight(int id, int x1, int y1, int x2, int y2) {
        int weight = Settings2.wallHeights[id];
        if (weights[x1][y1] < 80000) {
            weights[x1][y1] += 80000 + weight;
        }
        if (weights[x2][y2] < 80000) {
            weights[x2][y2] += 80000 + weight;
        }
    }

    /**
     * Bounds-checked read of collisionFlags returning 0 outside, which keeps updateArea's
     * neighbour lookups safe at the edges.
     */
    public int getFlags(int x, int y) {
        if (x < 0 || y < 0 || x >= SIZE_X || y >= SIZE_Y) {
            return 0;
        }
        return collisionFlags[x][y];
    }

    /**
     * Reverses applyObjectFlags for an object of this type at (x, y), using the same footprint and
     * rotation rules, then re-shades the footprint.
     */
    public void applyClearMod(int x, int y, int type) {
        if (x < 0 || y < 0 || x >= 95 || y >= 95) {
            return;
        }
        if (Settings2.objectTypes[type] != 1 && Settings2.objectTypes[type] != 2) {
            return;
        }
        int rotation = getOverlayType(x, y);
        int width, height;
        // The rotation must match the one used when the flags were set, or the wrong tiles and
        // edges are cleared.
        if (rotation == 0 || rotation == 4) {
            width = Settings2.objectWidths[type];
            height = Settings2.objectHeights[type];
        } else {
            height = Settings2.objectWidths[type];
            width = Settings2.objectHeights[type];
        }
        for (int x2 = x; x2 < x + width; x2++) {
            for (int y2 = y; y2 < y + height; y2++) {
                // Type 1 objects block whole tiles (0x40); type 2 objects add a wall on one edge
                // per rotation, 0, 2, 4 or 6, and other rotations clear nothing.
                if (Settings2.objectTypes[type] == 1) {
                    collisionFlags[x2][y2] &= 0xffbf;
                } else if (rotation == 0) {
                    collisionFlags[x2][y2] &= 0xfffd;
                    if (x2 > 0) {
                        removeFlags(x2 - 1, y2, 8);
                    }
                } else if (rotation == 2) {
                    collisionFlags[x2][y2] &= 0xfffb;
                    if (y2 < 95) {
                        removeFlags(x2, y2 + 1, 1);
                    }
                } else if (rotation == 4) {
                    collisionFlags[x2][y2] &= 0xfff7;
                    if (x2 < 95) {
                        removeFlags(x2 + 1, y2, 2);
                    }
                } else if (rotation == 6) {
                    collisionFlags[x2][y2] &= 0xfffe;
                    if (y2 > 0) {
                        removeFlags(x2, y2 - 1, 4);
                    }
                }
            }
        }

        updateArea(x, y, width, height);
    }

    /**
     * Searches the section mesh linearly and sets ambience on the first vertex found at the tile
     * corner; nothing happens when no vertex matches.
     */
    public void setSectionAmbience(int sectionX, int sectionY, int x, int y, int value) {
        Mesh section = tileModels[sectionX + sectionY * 8];
        for (int vertex = 0; vertex < section.vertexCount; vertex++) {
            if (section.vertexX[vertex] == x * UNITS_PER_TILE && section.vertexZ[vertex] == y * UNITS_PER_TILE) {
                section.setVertexAmbience(vertex, value);
                return;
            }
        }
    }

    /**
     * Marks the object's footprint in collisionFlags: type 1 objects block each tile, while type 2
     * objects wall one edge of each tile and the facing edge of its neighbour, chosen by rotation
     * 0, 2, 4 or 6.
     */
    public void applyObjectFlags(int x, int y, int type) {
        if (x < 0 || y < 0 || x >= 95 || y >= 95) {
            return;
        }
        if (Settings2.objectTypes[type] != 1 && Settings2.objectTypes[type] != 2) {
            return;
        }
        int rotation = getOverlayType(x, y);
        int width, height;
        if (rotation == 0 || rotation == 4) {
            width = Settings2.objectWidths[type];
            height = Settings2.objectHeights[type];
        } else {
            height = Settings2.objectWidths[type];
            width = Settings2.objectHeights[type];
        }
        for (int x2 = x; x2 < x + width; x2++) {
            for (int y2 = y; y2 < y + height; y2++) {
                if (Settings2.objectTypes[type] == 1) {
                    collisionFlags[x2][y2] |= 0x40;
                } else if (rotation == 0) {
                    collisionFlags[x2][y2] |= 2;
                    if (x2 > 0) {
                        addFlags(x2 - 1, y2, 8);
                    }
                } else if (rotation == 2) {
                    collisionFlags[x2][y2] |= 4;
                    if (y2 < 95) {
                        addFlags(x2, y2 + 1, 1);
                    }
                } else if (rotation == 4) {
                    collisionFlags[x2][y2] |= 8;
                    if (x2 < 95) {
                        addFlags(x2 + 1, y2, 2);
                    }
                } else if (rotation == 6) {
                    collisionFlags[x2][y2] |= 1;
                    if (y2 > 0) {
                        addFlags(x2, y2 - 1, 4);
                    }
                }
            }
        }

        updateArea(x, y, width, height);
    }

    /**
     * Draws one tile as a 3 by 3 pixel block split into two triangles; diagonal 0 gives color1 the
     * top-left half and color2 the bottom-right, diagonal 1 gives color2 the top-right and color1
     * the bottom-left, and other values draw nothing.
     */
    public void drawMinimapTile(int x, int y, int diagonal, int color1, int color2) {
        int px = x * 3;
        int py = y * 3;
        int c1 = renderer.getColor(color1);
        int c2 = renderer.getColor(color2);
        // halve the brightness of both colours
        int dark1 = c1 >> 1 & 0x7f7f7f;
        int dark2 = c2 >> 1 & 0x7f7f7f;
        // For example, 0xFF8040 shifts to 0x7FC020 and the mask gives 0x7F4020; the mask stops
        // bits from one channel spilling into the next.
        if (diagonal == 0) {
            surface.drawHorizontalLine(px, py, 3, dark1);
            surface.drawHorizontalLine(px, py + 1, 2, dark1);
            surface.drawHorizontalLine(px, py + 2, 1, dark1);
            surface.drawHorizontalLine(px + 2, py + 1, 1, dark2);
            surface.drawHorizontalLine(px + 1, py + 2, 2, dark2);
            return;
        }
        if (diagonal == 1) {
            surface.drawHorizontalLine(px, py, 3, dark2);
            surface.drawHorizontalLine(px + 1, py + 1, 2, dark2);
            surface.drawHorizontalLine(px + 2, py + 2, 1, dark2);
            surface.drawHorizontalLine(px, py + 1, 1, dark1);
            surface.drawHorizontalLine(px, py + 2, 2, dark1);
        }
    }

    /**
     * Adds one vertical quad from corner (x1, y1) to (x2, y2), based at the current weights
     * heights and Settings2.wallHeights tall, and darkens both end vertices of the terrain.
     */
    public void addWall(Mesh mesh, int id, int x1, int y1, int x2, int y2) {
	setTerrainAmbience(x1, y1, 40);
	setTerrainAmbience(x2, y2, 40);
	int height = Settings2.wallHeights[id];
	int frontTexture = Settings2.wallFrontTextures[id];
	int backTexture = Settings2.wallBackTextures[id];
	int x1Top = x1 * UNITS_PER_TILE;
	int y1Top = y1 * UNITS_PER_TILE;
	int x2Top = x2 * UNITS_PER_TILE;
	int y2Top = y2 * UNITS_PER_TILE;
	// Heights are negated because in this mesh space a larger height is a smaller y.
	int dbTopLeft = mesh.getVertex(x1Top, -weights[x1][y1], y1Top);
	int dbBottomLeft = mesh
		.getVertex(x1Top, -weights[x1][y1] - height, y1Top);
	int dbTopRight = mesh.getVertex(x2Top, -weights[x2][y2]
		- height, y2Top);
	int dbBottomRight = mesh.getVertex(x2Top, -weights[x2][y2], y2Top);
	int face = mesh.addFace(4, new int[] { dbTopLeft, dbBottomLeft,
		dbTopRight, dbBottomRight }, frontTexture,
		backTexture);
	// A face tag of 30000 + id is given only to walls of wallTypes 5; all other walls get 0.
	if (Settings2.wallTypes[id] == 5) {
	    mesh.faceTags[face] = 30000 + id;
	} else {
	    mesh.faceTags[face] = 0;
	}
    }

    /**
     * Returns the stored corner height times 3; since loadSection stores heights as even values
     * from 0 to 254, the range is 0 to 762.
     */
    public int getElevation(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int height = terrainData[type][index] & 0xff;

        return height * 3;
    }

    /**
     * Terrain is split into 12-tile sections whose border vertices are duplicated, so a vertex on
     * a section edge is updated in every section holding it; at x = 24 both section 2 and section
     * 1 are updated.
     */
    public void setTerrainAmbience(int x, int y, int value) {
	int tilesPerSection = 12;
	int sectionX = x / tilesPerSection;
	int sectionY = y / tilesPerSection;
	int previousSectionX = (x - 1) / tilesPerSection;
	int previousSectionY = (y - 1) / tilesPerSection;
	setSectionAmbience(sectionX, sectionY, x, y, value);
	if (sectionX != previousSectionX) {
	    setSectionAmbience(previousSectionX, sectionY, x, y, value);
	}
	if (sectionY != previousSectionY) {
	    setSectionAmbience(sectionX, previousSectionY, x, y, value);
	}
	if (sectionX != previousSectionX && sectionY != previousSectionY) {
	    setSectionAmbience(previousSectionX, previousSectionY, x, y, value);
	}
    }

    /**
     * Clears the mask bits while keeping the low 16 bits; for mask 4 the AND is with 65531.
     */
    public void removeFlags(int x, int y, int mask) {
	collisionFlags[x][y] &= 65535 - mask;
    }

    /**
     * Fills one 48 by 48 quadrant of the tile arrays for a section and plane, from archive entries
     * when landscapePack is set or else from a flat file; a missing map entry or an IOException
     * blanks the quadrant instead.
     */
    public void loadSection(int sectionX, int sectionY, int plane, int quadrant) {
        // The name is the plane digit followed by two digits each for sectionX and sectionY, so
        // plane 0 with sections 50 and 51 gives 05051.
        String name = "" + plane + sectionX / 10 + sectionX % 10 + sectionY / 10 + sectionY % 10;
        try {
            if (landscapePack != null) {
                byte[] landscape = FileStore.readEntry(name + strings[5], 0, landscapePack);
                if (landscape == null && memberLandscapePack != null) {
                    landscape = FileStore.readEntry(name + strings[5], 0, memberLandscapePack);
                }
                if (landscape != null && landscape.length > 0) {
                    int offset = 0;
                    int last = 0;
                    int tile = 0;
                    // Run-length decode: a byte below 128 is stored and remembered, and a byte v
                    // of 128 or more repeats the last stored value v - 128 times.
                    do {
                        int value = landscape[offset++] & 0xff;
                        if (value < 128) {
                            terrainData[quadrant][tile++] = (byte) value;
                            last = value;
                        }
                        if (value >= 128) {
                            for (int i = 0; i < value - 128; i++) {
                                terrainData[quadrant][tile++] = (byte) last;
                            }
                        }
                    } while (tile < 2304);
                    // heights are stored as deltas down each column
                    int height = 64;
                    for (int tileX = 0; tileX < 48; tileX++) {
                        for (int tileY = 0; tileY < 48; tileY++) {
                            // Decoded values are deltas added to a running total that starts at 64
                            // and is not reset between rows, wraps modulo 128 and is stored
                            // doubled; deltas 5 and 3 give 69 and 72, stored as 138 and 144.
                            height = terrainData[quadrant][tileY * 48 + tileX] + height & 0x7f;
                            terrainData[quadrant][tileY * 48 + tileX] = (byte) (height * 2);
                        }
                    }
                    last = 0;
                    tile = 0;
                    do {
                        int value = landscape[offset++] & 0xff;
                        if (value < 128) {
                            underlayData[quadrant][tile++] = (byte) value;
                            last = value;
                        }
                        if (value >= 128) {
                            for (int i = 0; i < value - 128; i++) {
                                underlayData[quadrant][tile++] = (byte) last;
                            }
                        }
                    } while (tile < 2304);
                    // Underlay colours use the same delta scheme as heights, but the running total
                    // starts at 35.
                    int color = 35;
                    for (int tileX = 0; tileX < 48; tileX++) {
                        for (int tileY = 0; tileY < 48; tileY++) {
                            color = underlayData[quadrant][tileY * 48 + tileX] + color & 0x7f;
                            underlayData[quadrant][tileY * 48 + tileX] = (byte) (color * 2);
                        }
                    }
                } else {
                    // A missing or empty landscape entry leaves flat ground with underlay 0, but
                    // the map entry is still read.
                    for (int tile = 0; tile < 2304; tile++) {
                        terrainData[quadrant][tile] = 0;
                        underlayData[quadrant][tile] = 0;
                    }
                }
                byte[] map = FileStore.readEntry(name + strings[2], 0, mapKey);
                if (map == null && memberMapPack != null) {
                    map = FileStore.readEntry(name + strings[2], 0, memberMapPack);
                }
                // Throwing here sends the method to the catch block, which blanks every array of
                // the quadrant.
                if (map == null || map.length == 0) {
                    throw new IOException();
                }
                int offset = 0;
                // The map entry starts with four plain 2304-byte layers: overlay, wall, diagonal
                // wall and second diagonal.
                for (int tile = 0; tile < 2304; tile++) {
                    overlayData[quadrant][tile] = map[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    wallData[quadrant][tile] = map[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    objectData[quadrant][tile] = map[offset++] & 0xff;
                }
                // The second diagonal layer overrides the first where nonzero and is offset by
                // 12000, giving values 12001 to 12255.
                for (int tile = 0; tile < 2304; tile++) {
                    int value = map[offset++] & 0xff;
                    if (value > 0) {
                        objectData[quadrant][tile] = value + 12000;
                    }
                }
                int tile = 0;
                // Roof runs repeat 0 rather than the previous value, so a byte of 128 or more
                // skips tiles with no roof.
                do {
                    int value = map[offset++] & 0xff;
                    if (value >= 128) {
                        for (int i = 0; i < value - 128; i++) {
                            roofTiles[quadrant][tile++] = 0;
                        }
                    } else {
                        roofTiles[quadrant][tile++] = (byte) value;
                    }
                } while (tile < 2304);
                // Overlay runs repeat the last value, as the landscape runs do.
                int last = 0;
                tile = 0;
                do {
                    int value = map[offset++] & 0xff;
                    if (value >= 128) {
                        for (int i = 0; i < value - 128; i++) {
                            shadowData[quadrant][tile++] = (byte) last;
                        }
                    } else {
                        shadowData[quadrant][tile++] = (byte) value;
                        last = value;
                    }
                } while (tile < 2304);
                tile = 0;
                do {
                    int value = map[offset++] & 0xff;
                    if (value >= 128) {
                        for (int i = 0; i < value - 128; i++) {
                            directionData[quadrant][tile++] = 0;
                        }
                    } else {
                        directionData[quadrant][tile++] = (byte) value;
                    }
                } while (tile < 2304);
                // Objects are optional; a byte below 128 becomes 48000 plus that byte, and a byte
                // v of 128 or more skips v - 128 tiles, leaving their earlier objectData values.
                byte[] objects = FileStore.readEntry(name + strings[1], 0, mapKey);
                if (objects != null && objects.length > 0) {
                    int objectOffset = 0;
                    int objectTile = 0;
                    do {
                        int value = objects[objectOffset++] & 0xff;
                        if (value < 128) {
                            objectData[quadrant][objectTile++] = value + 48000;
                        } else {
                            objectTile += value - 128;
                        }
                    } while (objectTile < 2304);
                    return;
                }
            } else {
                // The flat file holds nine bytes per tile in layers: 2304 times 9 is 20736, with
                // the object layer two bytes wide.
                byte[] data = new byte[20736];
                FileStore.readFully(strings[4] + name + strings[3], data, 20736);
                int height = 0;
                int offset = 0;
                for (int tile = 0; tile < 2304; tile++) {
                    // Addition binds before &, so each byte is a delta on a running total that
                    // wraps modulo 256.
                    height = height + data[offset++] & 0xff;
                    terrainData[quadrant][tile] = (byte) height;
                }
                int color = 0;
                for (int tile = 0; tile < 2304; tile++) {
                    color = color + data[offset++] & 0xff;
                    underlayData[quadrant][tile] = (byte) color;
                }
                for (int tile = 0; tile < 2304; tile++) {
                    overlayData[quadrant][tile] = data[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    wallData[quadrant][tile] = data[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    // Object values are big-endian 16-bit, high byte first.
                    objectData[quadrant][tile] = (data[offset] & 0xff) * 256 + (data[offset + 1] & 0xff);
                    offset += 2;
                }
                for (int tile = 0; tile < 2304; tile++) {
                    roofTiles[quadrant][tile] = data[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    shadowData[quadrant][tile] = data[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    directionData[quadrant][tile] = data[offset++];
                }
            }
            return;
        } catch (IOException e) {
            for (int tile = 0; tile < 2304; tile++) {
                terrainData[quadrant][tile] = 0;
                underlayData[quadrant][tile] = 0;
                overlayData[quadrant][tile] = 0;
                wallData[quadrant][tile] = 0;
                objectData[quadrant][tile] = 0;
                roofTiles[quadrant][tile] = 0;
                shadowData[quadrant][tile] = 0;
                if (plane == 0) {
                    shadowData[quadrant][tile] = -6;
                }
                if (plane == 3) {
                    shadowData[quadrant][tile] = 8;
                }
                directionData[quadrant][tile] = 0;
            }
            return;
        }
    }

    /**
     * Returns the underlay byte unsigned from 0 to 255, a direct index into undergroundTexture, or
     * 0 outside the area.
     */
    public int getUnderlay(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int tileType = underlayData[type][index] & 0xff;

        return tileType;
    }

    /**
     * Returns overlayData unsigned, which buildRegion and addWeight use as a wall id plus one for
     * the tile's low-x edge, or 0 outside the area.
     */
    public int getOverlay(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int overlay = overlayData[type][index] & 0xff;

        return overlay;
    }

    /**
     * Returns wallData unsigned, which buildRegion uses as a wall id plus one for the tile's low-y
     * edge, or 0 outside the area.
     */
    public int getTileKind(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int tileKind = wallData[type][index] & 0xff;

        return tileKind;
    }

    /**
     * The plane argument is ignored; the value comes from whichever plane loadSection last filled.
     */
    public int getShade(int x, int y, int plane) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int shade = shadowData[type][index] & 0xff;

        return shade;
    }

    /**
     * Loads the four quadrants around a point and builds meshes for one plane: terrain, collision
     * flags and the minimap only when isCurrentPlane, then walls and roofs every time; the
     * quadrant nearest the point's section boundary becomes quadrant 3.
     */
    public void buildRegion(int xBase, int yBase, int plane, boolean isCurrentPlane) {
	int sectionX = (xBase + 24) / 48;
	int sectionY = (yBase + 24) / 48;
	// Section numbers round to the nearest boundary, so xBase = 100 gives sectionX = 2 and loads
	// sections 1 and 2 across x.
	loadSection(sectionX - 1, sectionY - 1, plane, 0);
	loadSection(sectionX, sectionY - 1, plane, 1);
	loadSection(sectionX - 1, sectionY, plane, 2);
	loadSection(sectionX, sectionY, plane, 3);
	markBorders();
	if (scratchModel == null) {
	    scratchModel = new Mesh(18688, 18688, true, true, false, false, true);
	}
	// Collision flags are rebuilt from scratch only for the current plane; other planes contribute
	// walls and roofs but no blocking.
	if (isCurrentPlane) {
	    surface.clearScreen();
	    for (int x = 0; x < SIZE_X; x++) {
		for (int y = 0; y < SIZE_Y; y++)
		    collisionFlags[x][y] = 0;
	    }

	    scratchModel.clear();
	    // terrain vertices; corners touching a type 4 tile are kept flat
	    for (int x = 0; x < SIZE_X; x++) {
		for (int y = 0; y < SIZE_Y; y++) {
		    int height = -getElevation(x, y);
		    if (getShade(x, y, plane) > 0 && Settings2.tileTypes[getShade(x, y, plane) - 1] == 4)
			height = 0;
		    if (getShade(x - 1, y, plane) > 0 && Settings2.tileTypes[getShade(x - 1, y, plane) - 1] == 4)
			height = 0;
		    if (getShade(x, y - 1, plane) > 0 && Settings2.tileTypes[getShade(x, y - 1, plane) - 1] == 4)
			height = 0;
		    if (getShade(x - 1, y - 1, plane) > 0 && Settings2.tileTypes[getShade(x - 1, y - 1, plane) - 1] == 4)
			height = 0;
		    int vertex = scratchModel.getVertex(x * UNITS_PER_TILE, height, y * UNITS_PER_TILE);
		    // Each vertex gets a random ambience from -5 to 4 so flat ground does not shade
		    // evenly.
		    scratchModel.setVertexAmbience(vertex, (int) (Math.random() * 10D) - 5);
		}
	    }

	    // Faces below address vertices as y + x * 96, which depends on the vertex loop above
	    // adding them in x-major order.
	    for (int x = 0; x < 95; x++) {
		for (int y = 0; y < 95; y++) {
		    int baseColor = undergroundTexture[getUnderlay(x, y)];
		    int color1 = baseColor;
		    int color2 = baseColor;
		    int diagonal = 0;
		    // On planes 1 and 2 the ground has no underlay colour, so only overlays produce faces
		    // there.
		    if (plane == 1 || plane == 2) {
			color1 = TRANSPARENT;
			color2 = TRANSPARENT;
			baseColor = TRANSPARENT;
		    }
		    if (getShade(x, y, plane) > 0) {
			int decoration = getShade(x, y, plane);
			int type = Settings2.tileTypes[decoration - 1];
			int tileType = getTileType(x, y, plane);
			color1 = color2 = Settings2.tileColors[decoration - 1];
			if (type == 4) {
			    color1 = 1;
			    color2 = 1;
			    if (decoration == 12) {
				color1 = 31;
				color2 = 31;
			    }
			}
			// For type 5 overlays on a tile with a diagonal wall, one half takes a neighbour's
			// colour, picked from the first pair of adjacent sides whose overlay colours are not
			// TRANSPARENT.
			if (type == 5) {
			    if (getObjectId(x, y) > 0 && getObjectId(x, y) < 24000) {
				if (getOverlayColor(x - 1, y, plane, baseColor) != TRANSPARENT
					&& getOverlayColor(x, y - 1, plane, baseColor) != TRANSPARENT) {
				    color1 = getOverlayColor(x - 1, y, plane, baseColor);
				    diagonal = 0;
				} else if (getOverlayColor(x + 1, y, plane, baseColor) != TRANSPARENT
					&& getOverlayColor(x, y + 1, plane, baseColor) != TRANSPARENT) {
				    color2 = getOverlayColor(x + 1, y, plane, baseColor);
				    diagonal = 0;
				} else if (getOverlayColor(x + 1, y, plane, baseColor) != TRANSPARENT
					&& getOverlayColor(x, y - 1, plane, baseColor) != TRANSPARENT) {
				    color2 = getOverlayColor(x + 1, y, plane, baseColor);
				    diagonal = 1;
				} else if (getOverlayColor(x - 1, y, plane, baseColor) != TRANSPARENT
					&& getOverlayColor(x, y + 1, plane, baseColor) != TRANSPARENT) {
				    color1 = getOverlayColor(x - 1, y, plane, baseColor);
				    diagonal = 1;
				}
			    }
			} else if (type != 2 || getObjectId(x, y) > 0 && getObjectId(x, y) < 24000) {
			    if (getTileType(x - 1, y, plane) != tileType && getTileType(x, y - 1, plane) != tileType) {
				color1 = baseColor;
				diagonal = 0;
			    } else if (getTileType(x + 1, y, plane) != tileType && getTileType(x, y + 1, plane) != tileType) {
				color2 = baseColor;
				diagonal = 0;
			    } else if (getTileType(x + 1, y, plane) != tileType && getTileType(x, y - 1, plane) != tileType) {
				color2 = baseColor;
				diagonal = 1;
			    } else if (getTileType(x - 1, y, plane) != tileType && getTileType(x, y + 1, plane) != tileType) {
				color1 = baseColor;
				diagonal = 1;
			    }
			}
			if (Settings2.tileBlocking[decoration - 1] != 0)
			    collisionFlags[x][y] |= 0x40;
			if (Settings2.tileTypes[decoration - 1] == 2)
			    collisionFlags[x][y] |= 0x80;
		    }
		    drawMinimapTile(x, y, diagonal, color1, color2);
		    // Two triangles are needed when the halves differ in colour or the corner heights do
		    // not cancel; with all four corners at 30 the sum is 0 and a single quad is used.
		    int slope = getElevation(x + 1, y + 1) - getElevation(x + 1, y) + getElevation(x, y + 1) - getElevation(x, y);
		    if (color1 != color2 || slope != 0) {
			int[] vertices = new int[3];
			int[] vertices2 = new int[3];
			if (diagonal == 0) {
			    if (color1 != TRANSPARENT) {
				// The triangle vertex order picks which diagonal the tile splits along, matching
				// the diagonal used in drawMinimapTile.
				vertices[0] = y + x * SIZE_Y + SIZE_Y;
				vertices[1] = y + x * SIZE_Y;
				vertices[2] = y + x * SIZE_Y + 1;
				int face = scratchModel.addFace(3, vertices, TRANSPARENT, color1);
				faceTileX[face] = x;
				faceTileY[face] = y;
				scratchModel.faceTags[face] = 200000 + face;
			    }
			    if (color2 != TRANSPARENT) {
				vertices2[0] = y + x * SIZE_Y + 1;
				vertices2[1] = y + x * SIZE_Y + SIZE_Y + 1;
				vertices2[2] = y + x * SIZE_Y + SIZE_Y;
				int face = scratchModel.addFace(3, vertices2, TRANSPARENT, color2);
				faceTileX[face] = x;
				faceTileY[face] = y;
				scratchModel.faceTags[face] = 200000 + face;
			    }
			} else {
			    if (color1 != TRANSPARENT) {
				vertices[0] = y + x * SIZE_Y + 1;
				vertices[1] = y + x * SIZE_Y + SIZE_Y + 1;
				vertices[2] = y + x * SIZE_Y;
				int face = scratchModel.addFace(3, vertices, TRANSPARENT, color1);
				faceTileX[face] = x;
				faceTileY[face] = y;
				scratchModel.faceTags[face] = 200000 + face;
			    }
			    if (color2 != TRANSPARENT) {
				vertices2[0] = y + x * SIZE_Y + SIZE_Y;
				vertices2[1] = y + x * SIZE_Y;
				vertices2[2] = y + x * SIZE_Y + SIZE_Y + 1;
				int face = scratchModel.addFace(3, vertices2, TRANSPARENT, color2);
				faceTileX[face] = x;
				faceTileY[face] = y;
				scratchModel.faceTags[face] = 200000 + face;
			    }
			}
		    } else if (color1 != TRANSPARENT) {
			int[] vertices = new int[4];
			vertices[0] = y + x * SIZE_Y + SIZE_Y;
			vertices[1] = y + x * SIZE_Y;
			vertices[2] = y + x * SIZE_Y + 1;
			vertices[3] = y + x * SIZE_Y + SIZE_Y + 1;
			int face = scratchModel.addFace(4, vertices, TRANSPARENT, color1);
			faceTileX[face] = x;
			faceTileY[face] = y;
			scratchModel.faceTags[face] = 200000 + face;
		    }
		}
	    }

	    // tiles of type 4 and their neighbours get a flat face at terrain height
	    for (int x = 1; x < 95; x++) {
		for (int y = 1; y < 95; y++) {
		    if (getShade(x, y, plane) > 0 && Settings2.tileTypes[getShade(x, y, plane) - 1] == 4) {
			int color = Settings2.tileColors[getShade(x, y, plane) - 1];
			int v1 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y), y * UNITS_PER_TILE);
			int v2 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y), y * UNITS_PER_TILE);
			int v3 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y + 1), (y + 1) * UNITS_PER_TILE);
			int v4 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y + 1), (y + 1) * UNITS_PER_TILE);
			int face = scratchModel.addFace(4, new int[] { v1, v2, v3, v4 }, color, TRANSPARENT);
			faceTileX[face] = x;
			faceTileY[face] = y;
			scratchModel.faceTags[face] = 200000 + face;
			drawMinimapTile(x, y, 0, color, color);
		    } else if (getShade(x, y, plane) == 0 || Settings2.tileTypes[getShade(x, y, plane) - 1] != 3) {
			if (getShade(x, y + 1, plane) > 0 && Settings2.tileTypes[getShade(x, y + 1, plane) - 1] == 4) {
			    int color = Settings2.tileColors[getShade(x, y + 1, plane) - 1];
			    int v1 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y), y * UNITS_PER_TILE);
			    int v2 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y), y * UNITS_PER_TILE);
			    int v3 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y + 1), (y + 1) * UNITS_PER_TILE);
			    int v4 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y + 1), (y + 1) * UNITS_PER_TILE);
			    int face = scratchModel.addFace(4, new int[] { v1, v2, v3, v4 }, color, TRANSPARENT);
			    faceTileX[face] = x;
			    faceTileY[face] = y;
			    scratchModel.faceTags[face] = 200000 + face;
			    drawMinimapTile(x, y, 0, color, color);
			}
			if (getShade(x, y - 1, plane) > 0 && Settings2.tileTypes[getShade(x, y - 1, plane) - 1] == 4) {
			    int color = Settings2.tileColors[getShade(x, y - 1, plane) - 1];
			    int v1 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y), y * UNITS_PER_TILE);
			    int v2 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y), y * UNITS_PER_TILE);
			    int v3 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y + 1), (y + 1) * UNITS_PER_TILE);
			    int v4 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y + 1), (y + 1) * UNITS_PER_TILE);
			    int face = scratchModel.addFace(4, new int[] { v1, v2, v3, v4 }, color, TRANSPARENT);
			    faceTileX[face] = x;
			    faceTileY[face] = y;
			    scratchModel.faceTags[face] = 200000 + face;
			    drawMinimapTile(x, y, 0, color, color);
			}
			if (getShade(x + 1, y, plane) > 0 && Settings2.tileTypes[getShade(x + 1, y, plane) - 1] == 4) {
			    int color = Settings2.tileColors[getShade(x + 1, y, plane) - 1];
			    int v1 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y), y * UNITS_PER_TILE);
			    int v2 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y), y * UNITS_PER_TILE);
			    int v3 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y + 1), (y + 1) * UNITS_PER_TILE);
			    int v4 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y + 1), (y + 1) * UNITS_PER_TILE);
			    int face = scratchModel.addFace(4, new int[] { v1, v2, v3, v4 }, color, TRANSPARENT);
			    faceTileX[face] = x;
			    faceTileY[face] = y;
			    scratchModel.faceTags[face] = 200000 + face;
			    drawMinimapTile(x, y, 0, color, color);
			}
			if (getShade(x - 1, y, plane) > 0 && Settings2.tileTypes[getShade(x - 1, y, plane) - 1] == 4) {
			    int color = Settings2.tileColors[getShade(x - 1, y, plane) - 1];
			    int v1 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y), y * UNITS_PER_TILE);
			    int v2 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y), y * UNITS_PER_TILE);
			    int v3 = scratchModel.getVertex((x + 1) * UNITS_PER_TILE, -getElevation(x + 1, y + 1), (y + 1) * UNITS_PER_TILE);
			    int v4 = scratchModel.getVertex(x * UNITS_PER_TILE, -getElevation(x, y + 1), (y + 1) * UNITS_PER_TILE);
			    int face = scratchModel.addFace(4, new int[] { v1, v2, v3, v4 }, color, TRANSPARENT);
			    faceTileX[face] = x;
			    faceTileY[face] = y;
			    scratchModel.faceTags[face] = 200000 + face;
			    drawMinimapTile(x, y, 0, color, color);
			}
		    }
		}
	    }

	    scratchModel.applyLighting(true, 40, 48, -50, -10, -50);
	    // 1536 units is 12 tiles of 128, so the 96-tile mesh splits into an 8 by 8 grid of 64
	    // sections, matching setTerrainAmbience's section size and index.
	    tileModels = scratchModel.split(0, 0, 1536, 1536, 8, 64, 233, false);
	    for (int i = 0; i < 64; i++)
		renderer.addModel(tileModels[i]);

	    // Weights are reset to plain terrain heights before walls use them, which clears values
	    // left by earlier builds.
	    for (int x = 0; x < SIZE_X; x++) {
		for (int y = 0; y < SIZE_Y; y++)
		    weights[x][y] = getElevation(x, y);
	    }

	}
	scratchModel.clear();
	// Minimap colour for walls on the current plane.
	int color = 6316128;
	for (int x = 0; x < 95; x++) {
	    for (int y = 0; y < 95; y++) {
		int wall = getTileKind(x, y);
		// Walls on the tile's low-y edge run from corner (x, y) to (x + 1, y) and also block the
		// high-y edge of the tile below.
		if (wall > 0 && (Settings2.wallTypes[wall - 1] == 0 || cacheEnabled)) {
		    addWall(scratchModel, wall - 1, x, y, x + 1, y);
		    if (isCurrentPlane && Settings2.wallBlocking[wall - 1] != 0) {
			collisionFlags[x][y] |= 1;
			if (y > 0)
			    addFlags(x, y - 1, 4);
		    }
		    if (isCurrentPlane)
			surface.drawHorizontalLine(x * 3, y * 3, 3, color);
		}
		// Values from getOverlay are walls along the low-x edge, from (x, y) to (x, y + 1).
		wall = getOverlay(x, y);
		if (wall > 0 && (Settings2.wallTypes[wall - 1] == 0 || cacheEnabled)) {
		    addWall(scratchModel, wall - 1, x, y, x, y + 1);
		    if (isCurrentPlane && Settings2.wallBlocking[wall - 1] != 0) {
			collisionFlags[x][y] |= 2;
			if (x > 0)
			    addFlags(x - 1, y, 8);
		    }
		    if (isCurrentPlane)
			surface.drawVerticalLine(x * 3, y * 3, 3, color);
		}
		// Ids 1 to 11999 run diagonally from (x, y) to (x + 1, y + 1) and set 0x20 on the tile.
		wall = getObjectId(x, y);
		if (wall > 0 && wall < 12000 && (Settings2.wallTypes[wall - 1] == 0 || cacheEnabled)) {
		    addWall(scratchModel, wall - 1, x, y, x + 1, y + 1);
		    if (isCurrentPlane && Settings2.wallBlocking[wall - 1] != 0)
			collisionFlags[x][y] |= 0x20;
		    if (isCurrentPlane) {
			surface.setPixel(x * 3, y * 3, color);
			surface.setPixel(x * 3 + 1, y * 3 + 1, color);
			surface.setPixel(x * 3 + 2, y * 3 + 2, color);
		    }
		}
		// Ids 12001 to 23999 run along the other diagonal, from (x + 1, y) to (x, y + 1), and set
		// 0x10.
		if (wall > 12000 && wall < 24000 && (Settings2.wallTypes[wall - 12001] == 0 || cacheEnabled)) {
		    addWall(scratchModel, wall - 12001, x + 1, y, x, y + 1);
		    if (isCurrentPlane && Settings2.wallBlocking[wall - 12001] != 0)
			collisionFlags[x][y] |= 0x10;
		    if (isCurrentPlane) {
			surface.setPixel(x * 3 + 2, y * 3, color);
			surface.setPixel(x * 3 + 1, y * 3 + 1, color);
			surface.setPixel(x * 3, y * 3 + 2, color);
		    }
		}
	    }

	}

	// Captured before walls of other planes are drawn, so the sprite shows only the current plane.
	if (isCurrentPlane)
	    surface.captureSprite(cacheSize - 1, 0, 0, 285, 285);
	// Wall lighting differs from terrain lighting only in these constants and in the first flag.
	scratchModel.applyLighting(false, 60, 24, -50, -10, -50);
	wallModels[plane] = scratchModel.split(0, 0, 1536, 1536, 8, 64, 338, true);
	for (int i = 0; i < 64; i++)
	    renderer.addModel(wallModels[plane][i]);

	// raise the corners under walls; 80000 marks a corner that has already been raised
	for (int x = 0; x < 95; x++) {
	    for (int y = 0; y < 95; y++) {
		int wall = getTileKind(x, y);
		if (wall > 0)
		    addWeight(wall - 1, x, y, x + 1, y);
		wall = getOverlay(x, y);
		if (wall > 0)
		    addWeight(wall - 1, x, y, x, y + 1);
		wall = getObjectId(x, y);
		if (wall > 0 && wall < 12000)
		    addWeight(wall - 1, x, y, x + 1, y + 1);
		if (wall > 12000 && wall < 24000)
		    addWeight(wall - 12001, x + 1, y, x, y + 1);
	    }

	}

	// For each roofed tile, corners not raised by a wall are lifted to the highest wall-raised
	// corner of that tile and raised corners lose their marker; a corner at 80222 (elevation 30
	// plus wall 192) makes a plain corner at 30 become 222.
	for (int x = 1; x < 95; x++) {
	    for (int y = 1; y < 95; y++) {
		if (getWallFlag(x, y) > 0) {
		    int h1 = weights[x][y];
		    int h2 = weights[x + 1][y];
		    int h3 = weights[x + 1][y + 1];
		    int h4 = weights[x][y + 1];
		    int maxHeight = 0;
		    if (h1 > 80000)
			h1 -= 80000;
		    if (h2 > 80000)
			h2 -= 80000;
		    if (h3 > 80000)
			h3 -= 80000;
		    if (h4 > 80000)
			h4 -= 80000;
		    if (h1 > maxHeight)
			maxHeight = h1;
		    if (h2 > maxHeight)
			maxHeight = h2;
		    if (h3 > maxHeight)
			maxHeight = h3;
		    if (h4 > maxHeight)
			maxHeight = h4;
		    if (maxHeight >= 80000)
			maxHeight -= 80000;
		    if (h1 < 80000)
			weights[x][y] = maxHeight;
		    else
			weights[x][y] -= 80000;
		    if (h2 < 80000)
			weights[x + 1][y] = maxHeight;
		    else
			weights[x + 1][y] -= 80000;
		    if (h3 < 80000)
			weights[x + 1][y + 1] = maxHeight;
		    else
			weights[x + 1][y + 1] -= 80000;
		    if (h4 < 80000)
			weights[x][y + 1] = maxHeight;
		    else
			weights[x][y + 1] -= 80000;
		}
	    }

	}

	// Roof pass: corners fully inside a roofed block are raised once more by the roof height,
	// again marked with 80000, and each roofed tile gets one or two faces.
	scratchModel.clear();
	for (int x = 1; x < 95; x++) {
	    for (int y = 1; y < 95; y++) {
		int roof = getWallFlag(x, y);
		if (roof > 0) {
		    int x1 = x * UNITS_PER_TILE;
		    int z1 = y * UNITS_PER_TILE;
		    int x2 = x1 + UNITS_PER_TILE;
		    int z3 = z1 + UNITS_PER_TILE;
		    int x4 = x1;
		    int z2 = z1;
		    int x3 = x2;
		    int z4 = z3;
		    int h1 = weights[x][y];
		    int h2 = weights[x + 1][y];
		    int h3 = weights[x + 1][y + 1];
		    int h4 = weights[x][y + 1];
		    int roofHeight = Settings2.roofHeights[roof - 1];
		    // Only corners with a roof on all four sides are raised, so the roof edge stays at
		    // wall height and the inside forms a ridge.
		    if (isSolid(x, y) && h1 < 80000) {
			h1 += roofHeight + 80000;
			weights[x][y] = h1;
		    }
		    if (isSolid(x + 1, y) && h2 < 80000) {
			h2 += roofHeight + 80000;
			weights[x + 1][y] = h2;
		    }
		    if (isSolid(x + 1, y + 1) && h3 < 80000) {
			h3 += roofHeight + 80000;
			weights[x + 1][y + 1] = h3;
		    }
		    if (isSolid(x, y + 1) && h4 < 80000) {
			h4 += roofHeight + 80000;
			weights[x][y + 1] = h4;
		    }
		    if (h1 >= 80000)
			h1 -= 80000;
		    if (h2 >= 80000)
			h2 -= 80000;
		    if (h3 >= 80000)
			h3 -= 80000;
		    if (h4 >= 80000)
			h4 -= 80000;
		    // pull each corner inwards along edges that have no neighbouring roof
		    int offset = 16;
		    if (!isBlocked(x - 1, y))
			x1 -= offset;
		    if (!isBlocked(x + 1, y))
			x1 += offset;
		    if (!isBlocked(x, y - 1))
			z1 -= offset;
		    if (!isBlocked(x, y + 1))
			z1 += offset;
		    if (!isBlocked(x + 1 - 1, y))
			x2 -= offset;
		    if (!isBlocked(x + 1 + 1, y))
			x2 += offset;
		    if (!isBlocked(x + 1, y - 1))
			z2 -= offset;
		    if (!isBlocked(x + 1, y + 1))
			z2 += offset;
		    if (!isBlocked(x + 1 - 1, y + 1))
			x3 -= offset;
		    if (!isBlocked(x + 1 + 1, y + 1))
			x3 += offset;
		    if (!isBlocked(x + 1, y + 1 - 1))
			z3 -= offset;
		    if (!isBlocked(x + 1, y + 1 + 1))
			z3 += offset;
		    if (!isBlocked(x - 1, y + 1))
			x4 -= offset;
		    if (!isBlocked(x + 1, y + 1))
			x4 += offset;
		    if (!isBlocked(x, y + 1 - 1))
			z4 -= offset;
		    if (!isBlocked(x, y + 1 + 1))
			z4 += offset;
		    // Heights are negated into mesh space only after all comparisons on positive values
		    // are done.
		    int texture = Settings2.roofTextures[roof - 1];
		    h1 = -h1;
		    h2 = -h2;
		    h3 = -h3;
		    h4 = -h4;
		    // Tiles with a diagonal wall and no roof across the wall's open corner get a single
		    // triangle, so the roof follows the wall.
		    if (getObjectId(x, y) > 12000 && getObjectId(x, y) < 24000 && getWallFlag(x - 1, y - 1) == 0) {
			int[] vertices = new int[3];
			vertices[0] = scratchModel.getVertex(x3, h3, z3);
			vertices[1] = scratchModel.getVertex(x4, h4, z4);
			vertices[2] = scratchModel.getVertex(x2, h2, z2);
			scratchModel.addFace(3, vertices, texture, TRANSPARENT);
		    } else if (getObjectId(x, y) > 12000 && getObjectId(x, y) < 24000 && getWallFlag(x + 1, y + 1) == 0) {
			int[] vertices = new int[3];
			vertices[0] = scratchModel.getVertex(x1, h1, z1);
			vertices[1] = scratchModel.getVertex(x2, h2, z2);
			vertices[2] = scratchModel.getVertex(x4, h4, z4);
			scratchModel.addFace(3, vertices, texture, TRANSPARENT);
		    } else if (getObjectId(x, y) > 0 && getObjectId(x, y) < 12000 && getWallFlag(x + 1, y - 1) == 0) {
			int[] vertices = new int[3];
			vertices[0] = scratchModel.getVertex(x4, h4, z4);
			vertices[1] = scratchModel.getVertex(x1, h1, z1);
			vertices[2] = scratchModel.getVertex(x3, h3, z3);
			scratchModel.addFace(3, vertices, texture, TRANSPARENT);
		    } else if (getObjectId(x, y) > 0 && getObjectId(x, y) < 12000 && getWallFlag(x - 1, y + 1) == 0) {
			int[] vertices = new int[3];
			vertices[0] = scratchModel.getVertex(x2, h2, z2);
			vertices[1] = scratchModel.getVertex(x3, h3, z3);
			vertices[2] = scratchModel.getVertex(x1, h1, z1);
			scratchModel.addFace(3, vertices, texture, TRANSPARENT);
		    } else if (h1 == h2 && h3 == h4) {
			int[] vertices = new int[4];
			vertices[0] = scratchModel.getVertex(x1, h1, z1);
			vertices[1] = scratchModel.getVertex(x2, h2, z2);
			vertices[2] = scratchModel.getVertex(x3, h3, z3);
			vertices[3] = scratchModel.getVertex(x4, h4, z4);
			scratchModel.addFace(4, vertices, texture, TRANSPARENT);
		    } else if (h1 == h4 && h2 == h3) {
			int[] vertices = new int[4];
			vertices[0] = scratchModel.getVertex(x4, h4, z4);
			vertices[1] = scratchModel.getVertex(x1, h1, z1);
			vertices[2] = scratchModel.getVertex(x2, h2, z2);
			vertices[3] = scratchModel.getVertex(x3, h3, z3);
			scratchModel.addFace(4, vertices, texture, TRANSPARENT);
		    } else {
			// Otherwise the quad is split into two triangles, along the other diagonal when a
			// roofed tile sits diagonally at x - 1, y - 1 or at x + 1, y + 1.
			boolean splitForward = true;
			if (getWallFlag(x - 1, y - 1) > 0)
			    splitForward = false;
			if (getWallFlag(x + 1, y + 1) > 0)
			    splitForward = false;
			if (!splitForward) {
			    int[] vertices = new int[3];
			    vertices[0] = scratchModel.getVertex(x2, h2, z2);
			    vertices[1] = scratchModel.getVertex(x3, h3, z3);
			    vertices[2] = scratchModel.getVertex(x1, h1, z1);
			    scratchModel.addFace(3, vertices, texture, TRANSPARENT);
			    int[] vertices2 = new int[3];
			    vertices2[0] = scratchModel.getVertex(x4, h4, z4);
			    vertices2[1] = scratchModel.getVertex(x1, h1, z1);
			    vertices2[2] = scratchModel.getVertex(x3, h3, z3);
			    scratchModel.addFace(3, vertices2, texture, TRANSPARENT);
			} else {
			    int[] vertices = new int[3];
			    vertices[0] = scratchModel.getVertex(x1, h1, z1);
			    vertices[1] = scratchModel.getVertex(x2, h2, z2);
			    vertices[2] = scratchModel.getVertex(x4, h4, z4);
			    scratchModel.addFace(3, vertices, texture, TRANSPARENT);
			    int[] vertices2 = new int[3];
			    vertices2[0] = scratchModel.getVertex(x3, h3, z3);
			    vertices2[1] = scratchModel.getVertex(x4, h4, z4);
			    vertices2[2] = scratchModel.getVertex(x2, h2, z2);
			    scratchModel.addFace(3, vertices2, texture, TRANSPARENT);
			}
		    }
		}
	    }

	}

	scratchModel.applyLighting(true, 50, 50, -50, -10, -50);
	roofModels[plane] = scratchModel.split(0, 0, 1536, 1536, 8, 64, 169, true);
	for (int i = 0; i < 64; i++)
	    renderer.addModel(roofModels[plane][i]);

	// Uses strings[0] as the message when the split yields no first roof section.
	if (roofModels[plane][0] == null)
	    throw new RuntimeException(strings[0]);
	// Strips any remaining 80000 markers so weights hold plain heights for the next build.
	for (int x = 0; x < SIZE_X; x++) {
	    for (int y = 0; y < SIZE_Y; y++)
		if (weights[x][y] >= 80000)
		    weights[x][y] -= 80000;

	}

    }
}
