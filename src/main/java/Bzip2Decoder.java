/**
 * Decodes a bzip2-style stream from a byte array into a caller-supplied buffer and returns how
 * many bytes were written. decompress sets up a fresh BitState, and decodeStream reads each block
 * through readBits: the symbol map, Huffman selectors and code lengths (turned into tables by
 * createHuffmanTables), then the MTF/RLE symbols into the static BitState.tt array. It then links
 * tt for the inverse BWT and calls unRleOutput, which expands byte runs into the output and saves
 * its position back into the state. BitState.tt is static, so every call shares it. A malformed
 * header, symbol, run or pointer throws IllegalStateException.
 */
public class Bzip2Decoder {
    /**
     * Set once by the static initializer and printed whenever a block's randomised bit is set.
     */
    private static String message;

    static {
        char[] data = "".toCharArray();
        int len = data.length;

        for (int i = 0; i < len; i++) {
            int key = 0;

            // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2, so that
            // character is XORed with 39.
            switch (i % 5) {
                case 0: key = 45; break;
                case 1: key = 36; break;
                case 2: key = 39; break;
                case 3: key = 3; break;
                default: key = 75; break;
            }

            data[i] = (char)(data[i] ^ key);
        }

        // The XORed characters become one interned string held for the life of the class.
        message = new String(data).intern();
    }

    /**
     * Builds canonical Huffman decode tables for one group. perm lists the symbols ordered by code
     * length and then by symbol number. limit[len] becomes the largest code value of that length,
     * and base[len] becomes the offset that turns a code into a perm index. Example: lengths
     * {1,2,2} give perm [0,1,2], limit[1]=0, limit[2]=3 and base[2]=1, so code 0 decodes to symbol
     * 0, and codes 2 and 3 to symbols 1 and 2. Each array needs 23 entries.
     */
    private static void createHuffmanTables(int[] limit, int[] base, int[] perm, byte[] length, int minLen, int maxLen, int alphaSize) {
        int pp, i, j, vec;
        for (pp = 0, i = minLen; i <= maxLen; i++) {
            for (j = 0; j < alphaSize; j++) {
                if (length[j] == i) {
                    perm[pp] = j;
                    pp++;
                }
            }
        }
        for (i = 0; i < 23; i++) { base[i] = 0; }
        // Counts are stored one slot up, so after the prefix sums base[i] is the number of symbols
        // with a code shorter than i.
        for (i = 0; i < alphaSize; i++) { base[length[i] + 1]++; }
        for (i = 1; i < 23; i++) { base[i] += base[i - 1]; }
        for (i = 0; i < 23; i++) { limit[i] = 0; }
        vec = 0;
        // vec is the first code of the next length: each length adds its symbol count, and the
        // doubling moves the value on to the next, longer length.
        for (i = minLen; i <= maxLen; i++) {
            vec += base[i + 1] - base[i];
            limit[i] = vec -1;
            vec <<= 1;
        }
        // Rewrites base so that subtracting it from a code of length i gives that code's position
        // in perm. base[minLen] keeps its prefix-sum value, which is the count of shorter codes.
        for (i = minLen + 1; i <= maxLen; i++) { base[i] = ((limit[i - 1] + 1) << 1) - base[i]; }
    }

    public static int decompress(byte[] dest, int destLen, byte[] source, int srcLen, int srcPos) {
        // Each call gets a new state with zeroed bit buffer and counters. Only the tt array
        // carries over between calls.
        BitState state = new BitState();

        state.input = source;
        state.inputPos = srcPos;
        state.output = dest;
        state.outPos = 0;
        state.inputRemaining = srcLen;
        state.outRemaining = destLen;
        state.bitCount = 0;
        state.bitBuffer = 0;
        state.inCount = 0;
        state.inCountHigh = 0;
        state.outCount = 0;
        state.outCountHigh = 0;
        state.blockCount = 0;

        decodeStream(state);

        // outRemaining is reduced by every byte written, so the difference is the number of bytes
        // produced.
        return destLen - state.outRemaining;
    }

    /**
     * Undoes the run-length stage. It follows the tt chain from tNext; each entry holds a byte in
     * its low 8 bits and the next index above them. Four equal bytes are followed by a count byte,
     * giving 4 + count copies. It stops when the output is full or the block ends, and writes the
     * local copies back into state so that progress is saved.
     */
    private static void unRleOutput(BitState state) {
        byte byteUnRle = state.runByte;
        int lenPendingUnRle = state.runLength;
        int i = state.tIndex;
        int topPending = state.prevByte;
        int[] tt = BitState.tt;
        int tPos = state.tNext;
        byte[] output = state.output;
        int outPos = state.outPos;
        int nblockUnread = state.outRemaining;
        int numWritten = nblockUnread;
        // i counts chain entries already read; reaching blockEnd means the block's data is used
        // up.
        int blockEnd = state.blockEnd + 1;

        outer:
        while (true) {
            // Flush the pending run first
            if (lenPendingUnRle > 0) {
                // Writes pending copies of byteUnRle one at a time. If the output fills up first,
                // the remaining count stays in lenPendingUnRle.
                while (true) {
                    if (nblockUnread == 0) {
                        break outer;
                    }
                    if (lenPendingUnRle == 1) {
                        if (nblockUnread == 0) {
                            lenPendingUnRle = 1;
                            break outer;
                        }
                        output[outPos] = byteUnRle;
                        outPos++;
                        nblockUnread--;
                        break;
                    }
                    output[outPos] = byteUnRle;
                    lenPendingUnRle--;
                    outPos++;
                    nblockUnread--;
                }
            }

            // Copy single bytes until two equal bytes follow each other
            boolean copied = true;
            // topPending is the byte read but not yet written. Each pass writes it while the next
            // byte differs, and stops at the first repeat or at block end.
            while (copied) {
                copied = false;
                if (i == blockEnd) {
                    lenPendingUnRle = 0;
                    break outer;
                }
                byteUnRle = (byte)topPending;
                int entry = tt[tPos];
                byte nextByte = (byte)(entry & 255);
                tPos = entry >> 8;
                i++;
                if (nextByte != topPending) {
                    topPending = nextByte;
                    if (nblockUnread == 0) {
                        lenPendingUnRle = 1;
                        break outer;
                    }
                    output[outPos] = byteUnRle;
                    outPos++;
                    nblockUnread--;
                    copied = true;
                } else if (i == blockEnd) {
                    if (nblockUnread == 0) {
                        lenPendingUnRle = 1;
                        break outer;
                    }
                    output[outPos] = byteUnRle;
                    outPos++;
                    nblockUnread--;
                    copied = true;
                }
            }

            // Two equal bytes have been seen, so a run of 2 is pending. A continue flushes it
            // through the loop at the top.
            lenPendingUnRle = 2;
            int entry = tt[tPos];
            byte nextByte = (byte)(entry & 255);
            tPos = entry >> 8;
            i++;
            if (i == blockEnd) {
                continue;
            }
            // A different byte ends the run at 2 and becomes the next pending byte.
            if (nextByte != topPending) {
                topPending = nextByte;
                continue;
            }

            // A third equal byte makes the pending run 3.
            lenPendingUnRle = 3;
            int thirdEntry = tt[tPos];
            byte thirdByte = (byte)(thirdEntry & 255);
            tPos = thirdEntry >> 8;
            i++;
            if (i == blockEnd) {
                continue;
            }
            if (thirdByte != topPending) {
                topPending = thirdByte;
                continue;
            }

            // Four equal bytes: the next byte holds the extra run length
            int countEntry = tt[tPos];
            byte extraCount = (byte)(countEntry & 255);
            tPos = countEntry >> 8;
            i++;
            // A count byte of 5, for example, yields 4 + 5 = 9 copies.
            lenPendingUnRle = (extraCount & 255) + 4;
            // Reads the byte after the count so that topPending again holds the next unwritten
            // byte.
            int nextEntry = tt[tPos];
            topPending = (byte)(nextEntry & 255);
            tPos = nextEntry >> 8;
            i++;
        }
        // outCount is a 32-bit counter; outCountHigh is incremented when the signed sum comes out
        // below the previous value.
        int oldOut = state.outCount;
        state.outCount += numWritten - nblockUnread;
        if (state.outCount < oldOut) {
            state.outCountHigh++;
        }

        state.runByte = byteUnRle;
        state.runLength = lenPendingUnRle;
        state.tIndex = i;
        state.prevByte = topPending;
        BitState.tt = tt;
        state.tNext = tPos;
        state.output = output;
        state.outPos = outPos;
        state.outRemaining = nblockUnread;
    }

    private static void decodeStream(BitState state) {
        byte uc;
        int groupMinLen = 0;
        int[] groupLimit = null;
        int[] groupBase = null;
        int[] groupPerm = null;

        // Fixes the block size at 1, so tt holds 100000 entries. tt is allocated on the first call
        // only and reused afterwards.
        state.blockSize100k = 1;

        if (BitState.tt == null) {
            BitState.tt = new int[state.blockSize100k * 100000];
        }
        // Blocks are decoded one after another until the end-of-stream byte arrives or a block
        // cannot be written out completely.
        for (boolean keepGoing = true; keepGoing;) {
            uc = readByte(state);
            // 0x17 starts the end-of-stream marker
            if (uc == 23) {
                return;
            }
            // Rest of the block magic
            readByte(state);
            readByte(state);
            readByte(state);
            readByte(state);
            readByte(state);
            // blockCount is incremented per block; the five magic bytes above are read but not
            // compared.
            state.blockCount++;

            // Block CRC
            readByte(state);
            readByte(state);
            readByte(state);
            readByte(state);

            // A set bit only prints message; decoding then goes on unchanged.
            uc = readBit(state);
            state.randomised = uc != 0;
            if (state.randomised) {
                System.out.println(message);
            }

            // The origin pointer is 24 bits, most significant byte first: bytes 0x00, 0x01, 0x02
            // give 258.
            state.origPointer = 0;
            uc = readByte(state);
            state.origPointer = (state.origPointer << 8) | (uc & 255);
            uc = readByte(state);
            state.origPointer = (state.origPointer << 8) | (uc & 255);
            uc = readByte(state);
            state.origPointer = (state.origPointer << 8) | (uc & 255);

            // Each bit marks one range of 16 byte values as present in the block.
            for (int i = 0; i < 16; i++) {
                uc = readBit(state);
                if (uc == 1) {
                    state.inUse16[i] = true;
                } else {
                    state.inUse16[i] = false;
                }
            }

            // inUse is cleared because the same state serves every block.
            for (int i = 0; i < 256; i++) {
                state.inUse[i] = false;
            }

            // Only flagged ranges carry 16 more bits; for example, byte 65 is range 4, bit 1.
            for (int i = 0; i < 16; i++) {
                if (state.inUse16[i]) {
                    for (int j = 0; j < 16; j++) {
                        uc = readBit(state);
                        if (uc == 1)
                            state.inUse[16 * i + j] = true;
                    }
                }
            }
            makeMaps(state);
            // Symbols 0 and 1 are run codes, 2 to nInUse are MTF positions 1 to nInUse - 1, and
            // nInUse + 1 ends the block.
            int alphaSize = state.nInUse + 2;
            int nGroups = readBits(3, state);
            int nSelectors = readBits(15, state);
            if (nGroups < 1 || nGroups > 6 || nSelectors < 1
                    || nSelectors > state.selectorMtf.length || nSelectors > state.selectors.length) {
                throw new IllegalStateException("Invalid bzip2 block header");
            }
            // Each selector is unary: the number of 1 bits before a 0, which must stay below
            // nGroups.
            for (int i = 0; i < nSelectors; i++) {
                int j = 0;
                while (true) {
                    uc = readBit(state);
                    if (uc == 0) break;
                    j++;
                    if (j >= nGroups) {
                        throw new IllegalStateException("Invalid bzip2 selector");
                    }
                }
                state.selectorMtf[i] = (byte)j;
            }

            // Move-to-front decode the selectors.
            byte[] pos = new byte[6];
            for (int i = 0; i < nGroups; i++) { pos[i] = (byte)i; }
            // Example: with pos [0,1,2], a value of 2 selects group 2 and leaves pos as [2,0,1].
            for (int i = 0; i < nSelectors; i++) {
                int v = state.selectorMtf[i];
                uc = pos[v];
                for (; v > 0; v--) {
                    pos[v] = pos[v - 1];
                }
                pos[0] = uc;
                state.selectors[i] = uc;
            }

            // Read the delta-coded Huffman code lengths of each group.
            for (int t = 0; t < nGroups; t++) {
                // Lengths are delta-coded: a 5-bit start, then for each symbol the pair 10 adds
                // one, 11 subtracts one, and a 0 bit ends that symbol. Start 5 followed by 1 0 1 0
                // 0 gives 7.
                int curr = readBits(5, state);
                for (int i = 0; i < alphaSize; i++) {
                    while (true) {
                        uc = readBit(state);
                        if (uc == 0) break;
                        uc = readBit(state);
                        if (uc == 0) curr++; else curr--;
                    }
                    // Limiting lengths to 1..20 keeps base[length + 1] within the 23-slot tables.
                    if (curr < 1 || curr > 20) {
                        throw new IllegalStateException("Invalid bzip2 code length");
                    }
                    state.codeLengths[t][i] = (byte)curr;
                }
            }

            // Create the Huffman decoding tables.
            for (int t = 0; t < nGroups; t++) {
                int minLen = 32;
                int maxLen = 0;
                for (int i = 0; i < alphaSize; i++) {
                    if (state.codeLengths[t][i] > maxLen) maxLen = state.codeLengths[t][i];
                    if (state.codeLengths[t][i] < minLen) minLen = state.codeLengths[t][i];
                }
                createHuffmanTables(state.limit[t], state.base[t], state.perm[t], state.codeLengths[t], minLen, maxLen, alphaSize);
                // minLen is stored so that decoding can start by reading that many bits.
                state.minLens[t] = minLen;
            }

            // Now the MTF values
            int EOB = state.nInUse + 1;
            // Starting at -1 makes the first switch pick selector 0. Every 50 symbols move on to
            // the next selector's table.
            int groupNo = -1;
            int groupPos = 0;

            // unzftab counts how often each byte value goes into tt; the inverse BWT needs these
            // counts.
            for (int i = 0; i <= 255; i++) {
                state.unzftab[i] = 0;
            }

            // MTF init table
            int kk = 4095;
            // Lays out 16 blocks of 16 entries at the end of the 4096-byte buffer, block 15
            // starting at 4080 and block 0 at 3840. The free space in front lets block 0 grow
            // toward the start.
            for (int ii = 15; ii >= 0; ii--) {
                for (int jj = 15; jj >= 0; jj--) {
                    state.mtfBuf[kk] = (byte)(ii * 16 + jj);
                    kk--;
                }
                state.mtfBase[ii] = kk + 1;
            }

            int nblock = 0;

            if (groupPos == 0) {
                groupNo++;
                if (groupNo >= nSelectors) {
                    throw new IllegalStateException("Invalid bzip2 selector count");
                }
                groupPos = 50;
                byte sel = state.selectors[groupNo];
                groupMinLen = state.minLens[sel];
                groupLimit = state.limit[sel];
                groupPerm = state.perm[sel];
                groupBase = state.base[sel];
            }
            groupPos--;
            int zn = groupMinLen;
            // Canonical decoding reads minLen bits, then adds one bit at a time while the value is
            // above limit for the current length.
            int zvec = readBits(zn, state);
            while (zvec > groupLimit[zn]) {
                zn++;
                zvec = (zvec << 1) | readBit(state);
            }
            int symIndex = zvec - groupBase[zn];
            if (symIndex < 0 || symIndex >= alphaSize) {
                throw new IllegalStateException("Invalid bzip2 symbol");
            }
            int nextSym = groupPerm[symIndex];

            while (nextSym != EOB) {
                if (nextSym == 0 || nextSym == 1) {
                    // RUNA/RUNB: run length of the front symbol in bijective base 2
                    int es = -1;
                    int n = 1;
                    do {
                        if (nextSym == 0) {
                            es += n;
                        } else if (nextSym == 1) {
                            es += 2 * n;
                        }
                        // Rejects a run that would not fit in the remaining space of tt.
                        if (es >= BitState.tt.length - nblock) {
                            throw new IllegalStateException("Invalid bzip2 run length");
                        }
                        n *= 2;

                        if (groupPos == 0) {
                            groupNo++;
                            if (groupNo >= nSelectors) {
                                throw new IllegalStateException("Invalid bzip2 selector count");
                            }
                            groupPos = 50;
                            byte sel = state.selectors[groupNo];
                            groupMinLen = state.minLens[sel];
                            groupLimit = state.limit[sel];
                            groupPerm = state.perm[sel];
                            groupBase = state.base[sel];
                        }
                        groupPos--;
                        zn = groupMinLen;
                        zvec = readBits(zn, state);
                        while (zvec > groupLimit[zn]) {
                            zn++;
                            zvec = (zvec << 1) | readBit(state);
                        }
                        symIndex = zvec - groupBase[zn];
                        if (symIndex < 0 || symIndex >= alphaSize) {
                            throw new IllegalStateException("Invalid bzip2 symbol");
                        }
                        nextSym = groupPerm[symIndex];
                    } while (nextSym == 0 || nextSym == 1);

                    es++;
                    // A run repeats the byte at the front of the MTF list, and the list is left
                    // unchanged.
                    byte runChar = state.seqToUnseq[state.mtfBuf[state.mtfBase[0]] & 255];
                    state.unzftab[runChar & 255] += es;
                    while (es > 0) {
                        BitState.tt[nblock] = runChar & 255;
                        nblock++;
                        es--;
                    }
                } else {
                    // Symbol 2 is MTF position 1, and so on; position 0 is handled only through
                    // runs.
                    int nn = nextSym - 1;
                    // Positions below 16 lie in block 0: entries in front shift up by one, four at
                    // a time and then singly, and the chosen entry goes to the front.
                    if (nn < 16) {
                        int pp = state.mtfBase[0];
                        uc = state.mtfBuf[pp + nn];
                        while (nn > 3) {
                            int z = pp + nn;
                            state.mtfBuf[z] = state.mtfBuf[z - 1];
                            state.mtfBuf[z - 1] = state.mtfBuf[z - 2];
                            state.mtfBuf[z - 2] = state.mtfBuf[z - 3];
                            state.mtfBuf[z - 3] = state.mtfBuf[z - 4];
                            nn -= 4;
                        }
                        while (nn > 0) {
                            state.mtfBuf[pp + nn] = state.mtfBuf[pp + nn - 1];
                            nn--;
                        }
                        state.mtfBuf[pp] = uc;
                    } else {
                        // For larger positions the entry is removed from block lno. Each block
                        // from lno down to 1 moves its start back one slot and takes the last
                        // entry of the block before it, then block 0 grows at the front. For
                        // example, position 37 is block 2, offset 5.
                        int lno = nn / 16;
                        int off = nn % 16;
                        int pp = state.mtfBase[lno] + off;
                        uc = state.mtfBuf[pp];
                        while (pp > state.mtfBase[lno]) {
                            state.mtfBuf[pp] = state.mtfBuf[pp - 1];
                            pp--;
                        }
                        state.mtfBase[lno]++;

                        while (lno > 0) {
                            state.mtfBase[lno]--;
                            state.mtfBuf[state.mtfBase[lno]] = state.mtfBuf[state.mtfBase[lno - 1] + 16 - 1];
                            lno--;
                        }

                        state.mtfBase[0]--;
                        state.mtfBuf[state.mtfBase[0]] = uc;

                        // The front block reached the start of the buffer: spread the blocks out again
                        if (state.mtfBase[0] == 0) {
                            // Rebuilds the blocks at the end of the buffer, in their current
                            // order, so that block 0 has room again.
                            kk = 4095;
                            for (int ii = 15; ii >= 0; ii--) {
                                for (int jj = 15; jj >= 0; jj--) {
                                    state.mtfBuf[kk] = state.mtfBuf[state.mtfBase[ii] + jj];
                                    kk--;
                                }
                                state.mtfBase[ii] = kk + 1;
                            }
                        }
                    }

                    if (nblock >= BitState.tt.length) {
                        throw new IllegalStateException("Invalid bzip2 block size");
                    }
                    state.unzftab[state.seqToUnseq[uc & 255] & 255]++;
                    // tt stores the real byte value, mapped through seqToUnseq, in its low 8 bits.
                    BitState.tt[nblock] = state.seqToUnseq[uc & 255] & 255;
                    nblock++;

                    if (groupPos == 0) {
                        groupNo++;
                        if (groupNo >= nSelectors) {
                            throw new IllegalStateException("Invalid bzip2 selector count");
                        }
                        groupPos = 50;
                        byte sel = state.selectors[groupNo];
                        groupMinLen = state.minLens[sel];
                        groupLimit = state.limit[sel];
                        groupPerm = state.perm[sel];
                        groupBase = state.base[sel];
                    }
                    groupPos--;
                    zn = groupMinLen;
                    zvec = readBits(zn, state);
                    while (zvec > groupLimit[zn]) {
                        zn++;
                        zvec = (zvec << 1) | readBit(state);
                    }
                    symIndex = zvec - groupBase[zn];
                    if (symIndex < 0 || symIndex >= alphaSize) {
                        throw new IllegalStateException("Invalid bzip2 symbol");
                    }
                    nextSym = groupPerm[symIndex];
                }
            }

            // End of block: build the inverse BWT links and write the output
            state.runLength = 0;
            state.runByte = 0;
            // After the prefix sums, cftab[c] is the number of bytes in the block smaller than c,
            // which is the first sorted position of c.
            state.cftab[0] = 0;
            for (int i = 1; i <= 256; i++) {
                state.cftab[i] = state.unzftab[i - 1];
            }
            for (int i = 1; i <= 256; i++) {
                state.cftab[i] += state.cftab[i - 1];
            }
            // For each position i, stores i in the upper bits of the entry at the next sorted slot
            // for its byte. This links the entries into the inverse BWT chain while the low byte
            // of each entry stays intact.
            for (int i = 0; i < nblock; i++) {
                uc = (byte)(BitState.tt[i] & 255);
                BitState.tt[state.cftab[uc & 255]] |= i << 8;
                state.cftab[uc & 255]++;
            }

            if (state.origPointer < 0 || state.origPointer >= nblock) {
                throw new IllegalStateException("Invalid bzip2 origin pointer");
            }
            // Follows the link from the origin pointer and takes the first byte as pending, with
            // one entry counted as read.
            state.tNext = BitState.tt[state.origPointer] >> 8;
            state.tIndex = 0;
            state.tNext = BitState.tt[state.tNext];
            state.prevByte = (byte)(state.tNext & 255);
            state.tNext >>= 8;
            state.tIndex++;
            state.blockEnd = nblock;
            unRleOutput(state);

            // Continue with the next block only if this one was written out completely
            keepGoing = state.tIndex == state.blockEnd + 1 && state.runLength == 0;
        }
    }

    private static byte readByte(BitState state) {
        return (byte)readBits(8, state);
    }

    /**
     * Gives each used byte value a dense index in ascending order: if only 97 and 99 are used,
     * seqToUnseq becomes [97, 99] and nInUse is 2.
     */
    private static void makeMaps(BitState state) {
        state.nInUse = 0;
        for (int i = 0; i < 256; i++) {
            if (state.inUse[i]) {
                state.seqToUnseq[state.nInUse] = (byte)i;
                state.nInUse++;
            }
        }
    }

    /**
     * Returns 0 or 1; callers compare the result directly.
     */
    private static byte readBit(BitState state) {
        return (byte)readBits(1, state);
    }

    /**
     * Reads n bits, most significant first. It refills one input byte at a time, and only the low
     * bitCount bits of bitBuffer are still unread. Example: buffer 10110 with bitCount 5 and n = 3
     * returns 101 (5) and leaves bitCount 2.
     */
    private static int readBits(int n, BitState state) {
        int v;
        while (true) {
            if (state.bitCount >= n) {
                v = (state.bitBuffer >> (state.bitCount - n)) & ((1 << n) - 1);
                state.bitCount -= n;
                return v;
            }
            state.bitBuffer = (state.bitBuffer << 8) | (state.input[state.inputPos] & 255);
            state.bitCount += 8;
            state.inputPos++;
            state.inputRemaining--;
            state.inCount++;
            // inCountHigh is incremented each time inCount wraps round to zero.
            if (0 == state.inCount) { state.inCountHigh++; }
        }
    }
}
