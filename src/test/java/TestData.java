import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/** Builds test data in the formats the code reads. */
final class TestData {

	/** Headerless bzip2, as Bzip2Decoder reads it: the stream less its "BZh1" magic. */
	static byte[] bzip2(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bytes, 1)) {
			out.write(data);
		}
		byte[] stream = bytes.toByteArray();
		return Arrays.copyOfRange(stream, 4, stream.length);
	}

	/** An archive in FileStore's layout; entries are bzip2-compressed when packed is set. */
	static byte[] archive(String[] names, byte[][] entries, boolean packed) throws IOException {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		records.write(names.length >> 8);
		records.write(names.length);
		for (int i = 0; i < names.length; i++) {
			byte[] body = packed ? bzip2(entries[i]) : entries[i];
			int hash = names[i].toUpperCase().hashCode();
			records.write(new byte[] {(byte) (hash >> 24), (byte) (hash >> 16), (byte) (hash >> 8), (byte) hash});
			writeSize(records, entries[i].length);
			writeSize(records, body.length);
			bodies.write(body);
		}
		bodies.writeTo(records);
		return records.toByteArray();
	}

	static void writeSize(ByteArrayOutputStream out, int size) {
		out.write(size >> 16);
		out.write(size >> 8);
		out.write(size);
	}

	/** Bytes with runs and noise, so the bzip2 run-length paths are taken. */
	static byte[] sample(int length) {
		byte[] data = new byte[length];
		java.util.Random random = new java.util.Random(7);
		for (int i = 0; i < length; i++) {
			data[i] = (i / 300) % 3 == 0 ? (byte) (i / 900) : (byte) random.nextInt(40);
		}
		return data;
	}
}
