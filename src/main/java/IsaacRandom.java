/**
 * A pseudo-random integer generator with 256 words of state. The constructor copies up to 256 seed
 * words into the output array, and mixSeed stirs them into the state and then runs a first batch.
 * nextInt returns the 256 results of each batch from index 255 down to 0, then calls generate to
 * refill the batch. Each batch updates the state, the accumulator and the mixer, so no batch is
 * repeated.
 */
public final class IsaacRandom {

	private int remaining = 0;
	private int[] output = null;
	private int[] state = null;
	private int accumulator = 0;
	private int mixer = 0;
	private int generation = 0;

	private final void generate() {
		// Adding the growing batch count makes each batch's mixer start from a different value.
		mixer += ++generation;
		for (int i = 0; i < 256; ++i) {
			final int cur = state[i];
			// The shift changes with the index modulo 4: left 13, right 6, left 2, then right 16.
			switch (i & 0x3) {
				case 0:
					accumulator ^= accumulator << 13;
					break;
				case 1:
					accumulator ^= accumulator >>> 6;
					break;
				case 2:
					accumulator ^= accumulator << 2;
					break;
				case 3:
					accumulator ^= accumulator >>> 16;
					break;
				default:
					break;
			}
			// Addition comes before the mask, so this reads the word 128 slots away, wrapping
			// around: i = 200 reads state[72].
			accumulator += state[i + 0x80 & 0xff];
			// The mask keeps bits 2 to 9 of cur as an index from 0 to 255. For example, cur =
			// 0x1234 gives 0x234 >> 2 = 141.
			final int next = state[(cur & 0x3fc) >> 2] + accumulator + mixer;
			state[i] = next;
			// This uses bits 10 to 17 of the new word as a second index. The result becomes this
			// step's output and carries into the next step.
			mixer = state[(next >> 8 & 0x3fc) >> 2] + cur;
			output[i] = mixer;
		}
	}

	public IsaacRandom(final int[] seed) {
		state = new int[256];
		output = new int[256];
		// The seed goes into output, which mixSeed reads as input. A seed longer than 256 words
		// throws, and a shorter one leaves the other words at zero.
		for (int i = 0; i < seed.length; ++i) {
			output[i] = seed[i];
		}
		mixSeed();
	}

	public final int nextInt() {
		// The post-decrement goes from 0 to -1, which triggers a new batch. remaining is then
		// reset so this call returns output[255].
		if (remaining-- == 0) {
			generate();
			remaining = 255;
		}
		return output[remaining];
	}

	private final void mixSeed() {
		// All eight words start from the golden ratio
		int i1 = 0x9e3779b9;
		int j1 = 0x9e3779b9;
		int k1 = 0x9e3779b9;
		int l1 = 0x9e3779b9;
		int i2 = 0x9e3779b9;
		int j2 = 0x9e3779b9;
		int k2 = 0x9e3779b9;
		int l2 = 0x9e3779b9;
		// Four rounds scramble the eight working words before they absorb any seed.
		for (int i3 = 0; i3 < 4; i3++) {
			i1 ^= j1 << 11;
			l1 += i1;
			j1 += k1;
			j1 ^= k1 >>> 2;
			i2 += j1;
			k1 += l1;
			k1 ^= l1 << 8;
			j2 += k1;
			l1 += i2;
			l1 ^= i2 >>> 16;
			k2 += l1;
			i2 += j2;
			i2 ^= j2 << 10;
			l2 += i2;
			j2 += k2;
			j2 ^= k2 >>> 4;
			i1 += j2;
			k2 += l2;
			k2 ^= l2 << 8;
			j1 += k2;
			l2 += i1;
			l2 ^= i1 >>> 9;
			k1 += l2;
			i1 += j1;
		}

		// The first pass adds eight seed words at a time, scrambles them and writes the result
		// into the state.
		for (int j3 = 0; j3 < 256; j3 += 8) {
			i1 += output[j3];
			j1 += output[j3 + 1];
			k1 += output[j3 + 2];
			l1 += output[j3 + 3];
			i2 += output[j3 + 4];
			j2 += output[j3 + 5];
			k2 += output[j3 + 6];
			l2 += output[j3 + 7];
			i1 ^= j1 << 11;
			l1 += i1;
			j1 += k1;
			j1 ^= k1 >>> 2;
			i2 += j1;
			k1 += l1;
			k1 ^= l1 << 8;
			j2 += k1;
			l1 += i2;
			l1 ^= i2 >>> 16;
			k2 += l1;
			i2 += j2;
			i2 ^= j2 << 10;
			l2 += i2;
			j2 += k2;
			j2 ^= k2 >>> 4;
			i1 += j2;
			k2 += l2;
			k2 ^= l2 << 8;
			j1 += k2;
			l2 += i1;
			l2 ^= i1 >>> 9;
			k1 += l2;
			i1 += j1;
			state[j3] = i1;
			state[j3 + 1] = j1;
			state[j3 + 2] = k1;
			state[j3 + 3] = l1;
			state[j3 + 4] = i2;
			state[j3 + 5] = j2;
			state[j3 + 6] = k2;
			state[j3 + 7] = l2;
		}

		// The second pass folds the state back in, so every seed word affects the whole state and
		// not only its own block of eight.
		for (int k3 = 0; k3 < 256; k3 += 8) {
			i1 += state[k3];
			j1 += state[k3 + 1];
			k1 += state[k3 + 2];
			l1 += state[k3 + 3];
			i2 += state[k3 + 4];
			j2 += state[k3 + 5];
			k2 += state[k3 + 6];
			l2 += state[k3 + 7];
			i1 ^= j1 << 11;
			l1 += i1;
			j1 += k1;
			j1 ^= k1 >>> 2;
			i2 += j1;
			k1 += l1;
			k1 ^= l1 << 8;
			j2 += k1;
			l1 += i2;
			l1 ^= i2 >>> 16;
			k2 += l1;
			i2 += j2;
			i2 ^= j2 << 10;
			l2 += i2;
			j2 += k2;
			j2 ^= k2 >>> 4;
			i1 += j2;
			k2 += l2;
			k2 ^= l2 << 8;
			j1 += k2;
			l2 += i1;
			l2 ^= i1 >>> 9;
			k1 += l2;
			i1 += j1;
			state[k3] = i1;
			state[k3 + 1] = j1;
			state[k3 + 2] = k1;
			state[k3 + 3] = l1;
			state[k3 + 4] = i2;
			state[k3 + 5] = j2;
			state[k3 + 6] = k2;
			state[k3 + 7] = l2;
		}

		generate();
		// Setting 256 means the first nextInt returns output[255] of this batch without generating
		// a new one.
		remaining = 256;
	}

}
