/*
 * Checks that AudioStream consumes its buffer, ignores buffers after stopping, and reads high
 * bytes unsigned.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AudioStreamTest {

	@Test
	void playsBufferThroughAndStopsReading() throws InterruptedException {
		AudioStream stream = new AudioStream();
		stream.setBuffer(new byte[2000], 400, 1600);
		// Polls for up to two seconds.
		for (int i = 0; i < 40 && stream.position < 2000; i++) {
			Thread.sleep(50);
		}
		assertEquals(2000, stream.position);
		stream.stopPlayback();
		Thread.sleep(200);
		stream.setBuffer(new byte[1600], 0, 1600);
		Thread.sleep(300);
		// After stopPlayback the new buffer is left unread.
		assertEquals(0, stream.position);
		stream.setBuffer(new byte[] {(byte) 0xff}, 0, 1);
		assertEquals(0xff, stream.read(), "a high byte is not the end of the stream");
	}
}
