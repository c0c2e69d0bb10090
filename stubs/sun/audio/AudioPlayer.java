package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the JDK 8 class sun.audio.AudioPlayer, which later JDKs lack. A daemon thread reads
 * every started stream at the pace of 8 kHz mono 8-bit mu-law and plays the mix through
 * javax.sound.sampled; where the machine has no sound line it reads at the same pace and drops
 * the sound. A stopped stream is read no more.
 */
public final class AudioPlayer extends Thread {

	public static final AudioPlayer player = new AudioPlayer();

	private static final int CHUNK = 400; // 50 ms of sound

	private final CopyOnWriteArrayList<InputStream> streams = new CopyOnWriteArrayList<InputStream>();

	private AudioPlayer() {
		setDaemon(true);
		start();
	}

	public void start(InputStream stream) {
		streams.add(stream);
	}

	public void stop(InputStream stream) {
		streams.remove(stream);
	}

	@Override
	public void run() {
		SourceDataLine line = null;
		try {
			line = AudioSystem.getSourceDataLine(new AudioFormat(8000F, 16, 1, true, false));
			line.open();
			line.start();
		} catch (Exception e) {
			line = null;
		}
		byte[] chunk = new byte[CHUNK];
		int[] mix = new int[CHUNK];
		byte[] pcm = new byte[CHUNK * 2];
		long next = System.currentTimeMillis();
		while (true) {
			Arrays.fill(mix, 0);
			for (InputStream stream : streams) {
				try {
					int count = stream.read(chunk, 0, CHUNK);
					if (count < 0) {
						streams.remove(stream);
					}
					for (int i = 0; i < count; i++) {
						mix[i] += decode(chunk[i]);
					}
				} catch (IOException e) {
					streams.remove(stream);
				}
			}
			if (line != null) {
				for (int i = 0; i < CHUNK; i++) {
					int sample = Math.max(-32768, Math.min(32767, mix[i]));
					pcm[i * 2] = (byte) sample;
					pcm[i * 2 + 1] = (byte) (sample >> 8);
				}
				line.write(pcm, 0, pcm.length);
			}
			next += CHUNK / 8;
			long wait = next - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	// One mu-law byte as a 16-bit sample (ITU-T G.711)
	private static int decode(byte value) {
		int code = ~value & 0xff;
		int magnitude = (((code & 0x0f) << 3) + 0x84) << ((code & 0x70) >> 4);
		return (code & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84;
	}
}
