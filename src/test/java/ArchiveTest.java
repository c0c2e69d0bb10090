/*
 * Checks that Bzip2Decoder matches Commons Compress output over several blocks and rejects a
 * corrupt origin pointer, and that FileStore.readEntry finds entries by name.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class ArchiveTest {

	@Test
	void bzip2DecoderDecodesManyBlocks() throws IOException {
		// 350000 bytes at a 100k block size span at least four blocks.
		byte[] data = TestData.sample(350000);
		byte[] packed = TestData.bzip2(data);
		byte[] out = new byte[data.length];
		// decompress returns the number of bytes it wrote.
		assertEquals(data.length, Bzip2Decoder.decompress(out, data.length, packed, packed.length, 0));
		assertArrayEquals(data, out);
	}

	@Test
	void bzip2DecoderRejectsOriginPointerOutsideBlock() throws IOException {
		byte[] packed = TestData.bzip2(TestData.sample(1000));
		// after the block magic and CRC: one bit, then the 24-bit origin pointer
		packed[11] = (byte) 0xff;
		packed[12] = (byte) 0xff;
		assertThrows(IllegalStateException.class, () -> Bzip2Decoder.decompress(new byte[1000], 1000, packed, packed.length, 0));
	}

	@Test
	void readEntryFindsStoredAndCompressedEntriesByName() throws IOException {
		byte[] first = "first entry".getBytes();
		byte[] second = TestData.sample(3000);
		String[] names = {"logo.tga", "font.jf"};
		byte[][] entries = {first, second};
		for (boolean packed : new boolean[] {false, true}) {
			byte[] archive = TestData.archive(names, entries, packed);
			// The extra 4 bytes are appended after the entry's data.
			byte[] found = FileStore.readEntry("font.jf", 4, archive);
			assertEquals(second.length + 4, found.length);
			assertArrayEquals(second, java.util.Arrays.copyOf(found, second.length));
			// Names are hashed upper-cased, so any case finds the entry.
			assertArrayEquals(first, FileStore.readEntry("LOGO.TGA", 0, archive));
			assertNull(FileStore.readEntry("absent.dat", 0, archive));
		}
	}
}
