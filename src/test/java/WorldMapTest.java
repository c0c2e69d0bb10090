/*
 * Tests WorldMap as it drives a Renderer and a BaseCanvas. The tests cover region building through
 * refreshTile, collision flags, path finding and object placement. Region data comes either from
 * raw section files under FileStore.codeBase or from archives set on landscapePack and mapKey.
 * Settings2 definitions are filled once for all tests, while each test gets a fresh renderer,
 * canvas and map.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldMapTest {

	// parts of a raw section file, each 2304 tiles (objects take two bytes a tile)
	static final int OVERLAY = 4608, WALL = 6912, OBJECT = 9216, ROOF = 13824, DECORATION = 16128;

	Renderer renderer = new Renderer();
	/**
	 * With 750 sprite slots, 749 is the last one, which the minimap assertions read.
	 */
	BaseCanvas canvas = new BaseCanvas(512, 346, 750, null);
	WorldMap map = new WorldMap(renderer, canvas);

	@BeforeAll
	static void definitions() {
		// Definition 0 serves walls, tiles, roofs and objects; object type 1 is two tiles wide,
		// which applyObjectFlags relies on.
		Settings2.wallBlocking[0] = 1;
		Settings2.wallHeights[0] = 192;
		Settings2.tileColors[0] = Renderer.rgb(200, 0, 0);
		Settings2.tileBlocking[0] = 1;
		Settings2.roofHeights[0] = 100;
		Settings2.roofTextures[0] = 7;
		Settings2.objectWidths[0] = 1;
		Settings2.objectHeights[0] = 1;
		Settings2.objectTypes[1] = 1;
		Settings2.objectWidths[1] = 2;
		Settings2.objectHeights[1] = 1;
	}

	@AfterEach
	void resetCodeBase() {
		// Clearing the static codeBase keeps one test's temporary folder from feeding the next
		// test's refresh.
		FileStore.codeBase = null;
	}

	static void set(byte[] section, int part, int x, int y, int value) {
		// Tiles are laid out x-major with 48 per column, so WALL, 30, 31 writes byte 6912 + 1440 +
		// 31 = 8383.
		section[part + x * 48 + y] = (byte) value;
	}

	/** Sections 49-50 on plane 0 from files; the one at 50,50 is missing. */
	void buildFromFiles(File folder) throws IOException {
		// A whole section is 9 × 2304 = 20736 bytes.
		byte[] section = new byte[20736];
		for (int x = 10; x <= 20; x++) {
			set(section, WALL, x, 15, 1);
		}
		set(section, WALL, 30, 30, 1);
		set(section, WALL, 30, 31, 1);
		set(section, OVERLAY, 30, 30, 1);
		set(section, OVERLAY, 31, 30, 1);
		set(section, DECORATION, 5, 5, 1);
		for (int x = 40; x <= 42; x++) {
			for (int y = 40; y <= 42; y++) {
				set(section, ROOF, x, y, 1);
			}
		}
		// The object value for tile 8, 30 is stored big-endian in two bytes, high byte first.
		section[OBJECT + (8 * 48 + 30) * 2] = (byte) (48001 >> 8);
		section[OBJECT + (8 * 48 + 30) * 2 + 1] = (byte) 48001;
		Files.write(new File(folder, "04949").toPath(), section);
		// The other sections are all zero, and no file is written for 05050.
		Files.write(new File(folder, "05049").toPath(), new byte[20736]);
		Files.write(new File(folder, "04950").toPath(), new byte[20736]);
		FileStore.codeBase = folder.toURI().toURL();
		map.refreshTile(2400, 2400, 0);
	}

	static int faces(Mesh[] pieces) {
		int count = 0;
		for (Mesh piece : pieces) {
			count += piece.faceCount;
		}
		return count;
	}

	@Test
	void refreshTileBuildsRegionFromSectionFiles(@TempDir File folder) throws IOException {
		buildFromFiles(folder);
		// 192 + 256 = 448 models.
		assertEquals(64 * 3 + 64 * 2 * 2, renderer.models.size());
		assertTrue(faces(map.tileModels) > 95 * 95);
		// Eleven faces are for the wall run at x 10 to 20, and four are for the walls at 30, 30
		// and 30, 31.
		assertEquals(11 + 4, faces(map.wallModels[0]));
		assertTrue(faces(map.roofModels[0]) >= 9);
		assertEquals(285, canvas.spriteWidth[749]);
		assertEquals(285, canvas.spriteHeight[749]);
		assertEquals(0x640000, canvas.sprites[749].getRGB(17, 17) & 0xffffff, "decoration on the minimap");
		// Bit 1 marks the wall row at y 15, bit 4 marks its neighbour at y 14, and 0x40 marks the
		// decoration tile.
		assertEquals(1, map.getFlags(15, 15) & 1);
		assertEquals(4, map.getFlags(15, 14) & 4);
		assertEquals(0x40, map.getFlags(5, 5) & 0x40);
		assertEquals(2, map.getShade(60, 60, 0), "missing section: plane 0 default 250, turned by markBorders");

		int[] pathX = new int[8000];
		int[] pathY = new int[8000];
		// The path is written from the destination end, so entry 0 is 15, 20, and the wall across
		// y 15 forces a detour past x 10 or x 20.
		int length = map.findPath(15, 10, 15, 20, 15, 20, pathX, pathY, false);
		assertTrue(length >= 2);
		assertEquals(15, pathX[0]);
		assertEquals(20, pathY[0]);
		boolean around = false;
		for (int i = 0; i < length; i++) {
			around |= pathX[i] < 10 || pathX[i] > 20;
		}
		assertTrue(around, "the path goes round the wall");
		// -1 means no route reaches 30, 30.
		assertEquals(-1, map.findPath(15, 10, 30, 30, 30, 30, pathX, pathY, false));
	}

	@Test
	void collisionFlagsAreSetAndCleared(@TempDir File folder) throws IOException {
		buildFromFiles(folder);
		// A flag of 2 on 50, 50 is mirrored as 8 on 49, 50, and clearFlag removes both.
		map.setFlag(50, 50, 1, 0);
		assertEquals(2, map.getFlags(50, 50));
		assertEquals(8, map.getFlags(49, 50));
		map.clearFlag(50, 50, 1, 0);
		assertEquals(0, map.getFlags(50, 50));
		assertEquals(0, map.getFlags(49, 50));

		// The object is two tiles wide, so only 20 and 21 are flagged.
		map.applyObjectFlags(20, 40, 1);
		assertEquals(0x40, map.getFlags(20, 40));
		assertEquals(0x40, map.getFlags(21, 40));
		assertEquals(0, map.getFlags(22, 40));
		map.applyClearMod(20, 40, 1);
		assertEquals(0, map.getFlags(20, 40));
		assertEquals(0, map.getFlags(21, 40));
	}

	@Test
	void placeObjectsAddsMovedCopyOfModel(@TempDir File folder) throws IOException {
		buildFromFiles(folder);
		Mesh model = new Mesh(3, 1, false, false, false, false, false);
		model.addFace(3, new int[] {model.getVertex(0, 0, 0), model.getVertex(10, -20, 0), model.getVertex(0, 0, 10)}, 1, 2);
		int before = renderer.models.size();
		map.placeObjects(new Mesh[] {model});
		assertEquals(before + 1, renderer.models.size());
		Mesh placed = renderer.models.get(before);
		assertNotSame(model, placed);
		// Vertex X 10 moves by the tile centre (8 + 8 + 1) × 64 = 1088, and Z moves by 61 × 64 =
		// 3904; Y and the source mesh stay unchanged.
		assertEquals(10 + (8 + 8 + 1) * 128 / 2, placed.vertexX[1]);
		assertEquals(-20, placed.vertexY[1]);
		assertEquals((30 + 30 + 1) * 128 / 2, placed.vertexZ[1]);
		assertEquals(10, model.vertexX[1]);
	}

	@Test
	void refreshTileBuildsRegionFromPacks() throws IOException {
		// heights: a delta of 1 at every tile; colours: none
		byte[] landscape = new byte[2304 * 2];
		// Height deltas take the first 2304 bytes, and the colour bytes are left zero.
		java.util.Arrays.fill(landscape, 0, 2304, (byte) 1);
		String[] names = {"04949", "05049", "04950", "05050"};
		byte[][] landscapes = {landscape, landscape, landscape, landscape};
		byte[] section = new byte[2304 * 7];
		byte[][] sections = {section, section, section, section};
		map.landscapePack = TestData.archive(names, landscapes, true);
		map.mapKey = TestData.archive(names, sections, false);
		map.refreshTile(2400, 2400, 0);
		assertEquals(64 * 3 + 64 * 2 * 2, renderer.models.size());
		assertEquals(65 * 2 * 3, map.getElevation(0, 0));
		assertEquals(66 * 2 * 3, map.getElevation(1, 0));
		assertEquals(114 * 2 * 3, map.getElevation(1, 1));
		// Expects 396 + 3 = 399 at x 192, halfway along the slope.
		assertEquals(66 * 2 * 3 + 3, map.getSmoothHeight(128 + 64, 0), "halfway along the slope");
	}
}
