/*
 * Checks that IsaacRandom gives the same first 1000 values as Commons Math ISAACRandom from the
 * same 256-word seed.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.apache.commons.math3.random.ISAACRandom;
import org.junit.jupiter.api.Test;

class IsaacRandomTest {

	@Test
	void keystreamMatchesIsaacForFullSeed() {
		int[] seed = new int[256];
		for (int i = 0; i < seed.length; i++) {
			seed[i] = i * 0x9e3779b9 ^ (i << 7);
		}
		IsaacRandom random = new IsaacRandom(seed);
		ISAACRandom reference = new ISAACRandom(seed);
		for (int i = 0; i < 1000; i++) {
			assertEquals(reference.nextInt(), random.nextInt(), "value " + i);
		}
	}
}
