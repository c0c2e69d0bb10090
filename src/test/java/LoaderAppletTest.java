/*
 * Drives LoaderApplet both as an application window and as an applet inside a host frame, and
 * waits for its frame loop to call step and tick. It checks that GameFrame turns keys and mouse
 * events into the game's fields and hooks, that openSocket sets its options, and that loadResource
 * reads plain and bzip2 files. Tests that touch the static frameWindow or FileStore.codeBase reset
 * them so that other tests are not affected.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderAppletTest {

	/** The program as a caller subclasses it: counts its frame calls and records its hooks. */
	static class Game extends LoaderApplet {
		/**
		 * steps and loop are written on the loop thread and read by the test thread, hence
		 * volatile.
		 */
		volatile int steps;
		volatile int ticks;
		volatile Thread loop;
		volatile boolean shutDown;
		final List<String> calls = new ArrayList<String>();

		protected void step() {
			loop = Thread.currentThread();
			steps++;
		}

		protected void tick() {
			ticks++;
		}

		protected void onShutdown() {
			shutDown = true;
		}

		protected void onKey(int key) {
			calls.add("key " + key);
		}

		public void onStatus(String message) {
			calls.add("status");
		}

		protected void onLoadProgress(int button, int x, int y) {
			calls.add("press " + button + " " + x + "," + y);
		}
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, then asserts, so a timeout fails the
	 * test.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void startsAsApplicationWindowAndRunsTheFrameLoop() throws Exception {
		Game game = new Game();
		game.createFrame(512, 344, "test", false);
		waitFor(() -> game.steps > 5 && game.ticks > 5);
		assertTrue(LoaderApplet.frameWindow.isShowing());
		assertEquals(512, LoaderApplet.frameWindow.getWidth());
		// The window is expected to be 28 pixels taller than the requested 344.
		assertEquals(344 + 28, LoaderApplet.frameWindow.getHeight());
		assertFalse(game.isApplet());
	}

	@Test
	void startsAsAppletOnDaemonThreadAndStopEndsTheLoop(@TempDir File codeBase) throws Exception {
		// frameWindow is static and the earlier window test sets it, so it is cleared for the game
		// to run as an applet.
		LoaderApplet.frameWindow = null;
		// the code base holds the classes; the archive's hidden (blank) name must not open the folder itself
		new File(codeBase, "LoaderApplet.class").createNewFile();
		Game game = new Game();
		URL url = codeBase.toURI().toURL();
		// Both the document base and the code base point at the temporary folder, and the stub
		// supplies no parameters.
		game.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return url;
			}

			public URL getCodeBase() {
				return url;
			}

			public String getParameter(String name) {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		Frame host = new Frame();
		host.add(game);
		host.setSize(512, 344);
		host.setVisible(true);
		try {
			game.init();
			game.start();
			// init publishes the applet's code base to FileStore.
			assertEquals(url, FileStore.codeBase);
			waitFor(() -> game.steps > 5 && game.ticks > 5);
			assertTrue(game.loop.isDaemon());
			assertTrue(game.isApplet());
			game.stop();
			// Waits up to 15 seconds for the loop thread to end after stop.
			game.loop.join(15000);
			assertFalse(game.loop.isAlive());
			assertTrue(game.shutDown);
		} finally {
			host.dispose();
			// Cleared so later tests read files from the working directory.
			FileStore.codeBase = null;
		}
	}

	@Test
	void frameForwardsKeysAndMouse() {
		Game game = new Game();
		GameFrame frame = new GameFrame(game, 512, 344, "input", false, false);
		try {
			// Typed characters append to typedText; 8 removes the last one and 13 clears the text.
			frame.handleEvent(new Event(frame, 0, Event.KEY_PRESS, 0, 0, 'h', 0));
			frame.handleEvent(new Event(frame, 0, Event.KEY_PRESS, 0, 0, 'i', 0));
			assertEquals("hi", game.typedText);
			frame.handleEvent(new Event(frame, 0, Event.KEY_PRESS, 0, 0, 8, 0));
			assertEquals("h", game.typedText);
			frame.handleEvent(new Event(frame, 0, Event.KEY_PRESS, 0, 0, 13, 0));
			assertEquals("", game.typedText);

			// leftHeld is set by the key press and cleared by its release; F1 sets flipped.
			frame.handleEvent(new Event(frame, 0, Event.KEY_ACTION, 0, 0, Event.LEFT, 0));
			assertTrue(game.leftHeld);
			frame.handleEvent(new Event(frame, 0, Event.KEY_ACTION_RELEASE, 0, 0, Event.LEFT, 0));
			assertFalse(game.leftHeld);
			frame.handleEvent(new Event(frame, 0, Event.KEY_ACTION, 0, 0, Event.F1, 0));
			assertTrue(game.flipped);
			frame.handleEvent(new Event(frame, 0, Event.KEY_ACTION, 0, 0, Event.F2, 0));
			// Action keys reach onKey as their Event constants, LEFT as 1006, F1 as 1008 and F2 as
			// 1009, and F2 also calls onStatus.
			assertEquals(List.of("key 104", "key 105", "key 8", "key 13", "key 1006", "key 1008", "key 1009", "status"), game.calls);

			// A press with META_MASK is reported as button 2, and the y of 50 becomes 26 in game
			// coordinates.
			frame.handleEvent(new Event(frame, 0, Event.MOUSE_DOWN, 10, 50, 0, Event.META_MASK));
			assertEquals(2, game.mouseButton);
			assertEquals(26, game.mouseY);
			assertEquals("press 2 10,26", game.calls.get(game.calls.size() - 1));
			frame.handleEvent(new Event(frame, 0, Event.MOUSE_UP, 10, 50, 0, 0));
			assertEquals(0, game.mouseButton);
		} finally {
			frame.dispose();
		}
	}

	@Test
	void openSocketConnectsWithTimeoutAndNoDelay() throws IOException {
		// Port 0 picks any free port on the loopback address.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket socket = new Game().openSocket("localhost", server.getLocalPort())) {
			assertTrue(socket.isConnected());
			assertEquals(30000, socket.getSoTimeout());
			assertTrue(socket.getTcpNoDelay());
		}
	}

	@Test
	void loadResourceReadsStoredAndCompressedFilesAndNullForMissing(@TempDir File folder) throws IOException {
		// Without a code base, paths are opened as local files.
		FileStore.codeBase = null;
		byte[] body = TestData.sample(5000);
		File stored = new File(folder, "stored");
		File packed = new File(folder, "packed");
		writeResource(stored, body.length, body);
		writeResource(packed, body.length, TestData.bzip2(body));
		Game game = new Game();
		assertArrayEquals(body, game.loadResource(stored.getPath(), "stored", 10));
		assertArrayEquals(body, game.loadResource(packed.getPath(), "packed", 10));
		assertNull(game.loadResource(new File(folder, "missing").getPath(), "missing", 10));
		try (RandomAccessFile file = new RandomAccessFile(packed, "rw")) {
			// 1006 bytes keeps the 6-byte header plus 1000 bytes of body, fewer than the header's
			// packed size.
			file.setLength(1006);
		}
		assertNull(game.loadResource(packed.getPath(), "cut", 10), "a file that ends early");
	}

	/**
	 * Six-byte header, the unpacked size then the stored size, each three bytes big-endian,
	 * followed by the body.
	 */
	static void writeResource(File file, int unpackedSize, byte[] body) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {(byte) (unpackedSize >> 16), (byte) (unpackedSize >> 8), (byte) unpackedSize,
					(byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length});
			out.write(body);
		}
	}
}
