/**
 * Streams raw audio bytes to the sun.audio player: the constructor registers the stream, setBuffer
 * supplies a byte window, read copies it out and pads with -1 once it runs out, and stopPlayback
 * unregisters the stream.
 */
public class AudioStream extends java.io.InputStream {

	byte[] buffer = null;
	int position = 0;
	int limit = 0;

	public AudioStream() {
		sun.audio.AudioPlayer.player.start(this);
	}

	@Override
	public synchronized int read(final byte[] buf, int s, final int len) {
		// Once the buffer is exhausted the rest is filled with -1
		for (int i = 0; i < len; i++) {
			if (position < limit) {
				buf[i + s] = buffer[position++];
			} else {
				buf[i + s] = -1;
			}
		}
		return len;
	}

	@Override
	public int read() {
		final byte[] data = new byte[1];
		read(data, 0, 1);
		// The mask turns the -1 filler into 255 rather than a negative value.
		return data[0] & 0xff;
	}

	public void stopPlayback() {
		sun.audio.AudioPlayer.player.stop(this);
	}

	/**
	 * Sets the window to buf[i] up to buf[i+j-1]. Before the first call, position equals limit, so
	 * read only pads and never touches the null buffer.
	 */
	public synchronized void setBuffer(final byte[] buf, int i, final int j) {
		buffer = buf;
		position = i;
		limit = i + j;
	}
}
