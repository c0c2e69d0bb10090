/**
 * The state of one Bzip2Decoder run: input and output positions, the bit reader,
 * the current block's tables and the pending run of the output.
 */
public class BitState {
    byte[] input;
    int inputPos;
    int inputRemaining;
    int inCount;
    int inCountHigh;
    byte[] output;
    int outPos;
    int outRemaining;
    int outCount;
    int outCountHigh;
    int bitBuffer;
    int bitCount;
    int blockCount;
    int blockSize100k;
    boolean randomised;
    int origPointer;

    byte runByte;
    int runLength;
    int tIndex;
    int prevByte;
    int tNext;
    int blockEnd;

    boolean[] inUse16 = new boolean[16];
    boolean[] inUse = new boolean[256];
    int nInUse;
    byte[] seqToUnseq = new byte[256];
    byte[] selectorMtf = new byte[18002];
    byte[] selectors = new byte[18002];
    byte[][] codeLengths = new byte[6][258];
    int[][] limit = new int[6][258];
    int[][] base = new int[6][258];
    int[][] perm = new int[6][258];
    int[] minLens = new int[6];
    int[] unzftab = new int[256];
    byte[] mtfBuf = new byte[4096];
    int[] mtfBase = new int[16];
    int[] cftab = new int[257];

    static int[] tt;
}
