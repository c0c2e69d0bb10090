import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads files from the working directory or the applet's code base, and named entries out of an archive.
 * An archive holds a two-byte entry count, then a 10-byte record per entry (the hash of the upper-cased
 * name in four bytes, the unpacked and the packed size in three bytes each), then the entries' bytes in
 * record order. An entry whose sizes differ is headerless bzip2.
 */
public class FileStore {

   public static URL codeBase = null;

   public static InputStream openStream(String path) throws IOException {
      if(codeBase == null) {
         return new FileInputStream(path);
      }

      // a blank name names no file: resolved against the code base it would open the folder itself
      if(path.length() == 0) {
         throw new FileNotFoundException(path);
      }

      return (new URL(codeBase, path)).openStream();
   }

   public static void readFully(String path, byte[] data, int length) throws IOException {
      DataInputStream input = new DataInputStream(openStream(path));

      try {
         input.readFully(data, 0, length);
      } finally {
         input.close();
      }

   }

   public static byte[] readEntry(String name, int extra, byte[] archive) {
      int count = ((archive[0] & 255) << 8) + (archive[1] & 255);
      int hash = name.toUpperCase().hashCode();
      int offset = 2 + count * 10;

      for(int entry = 0; entry < count; ++entry) {
         int record = 2 + entry * 10;
         int entryHash = ((archive[record] & 255) << 24) + ((archive[record + 1] & 255) << 16) + ((archive[record + 2] & 255) << 8) + (archive[record + 3] & 255);
         int unpackedSize = ((archive[record + 4] & 255) << 16) + ((archive[record + 5] & 255) << 8) + (archive[record + 6] & 255);
         int packedSize = ((archive[record + 7] & 255) << 16) + ((archive[record + 8] & 255) << 8) + (archive[record + 9] & 255);
         if(entryHash == hash) {
            byte[] data = new byte[unpackedSize + extra];
            if(packedSize != unpackedSize) {
               Bzip2Decoder.decompress(data, unpackedSize, archive, packedSize, offset);
            } else {
               System.arraycopy(archive, offset, data, 0, unpackedSize);
            }

            return data;
         }

         offset += packedSize;
      }

      return null;
   }
}
