/**
 * Reads big-endian numbers from a byte array, from the start onwards.
 */
public class BinaryReader {
  private final byte[] data;
  private int position = 0;

  public BinaryReader(final byte[] data) {
    this.data = data;
  }

  public int readByte() {
    return data[position++] & 0xff;
  }

  public int readCount() {
    return (readByte() << 8) + readByte();
  }

  public int readInt() {
    return (readCount() << 16) + readCount();
  }
}
