/*
 * Hosts a game either as a browser applet (init) or in its own window (main and createFrame), and
 * drives it from one background thread. That thread first loads a compressed archive while
 * painting a progress screen, then enters a paced loop. Each pass calls the overridable step() as
 * often as needed to keep up with the target frame delay, then calls tick() once; subclasses
 * supply these and the other empty hooks. AWT input callbacks store mouse position, held-key flags
 * and typed text in public fields for the hooks to read, and those callbacks are synchronized on
 * this object, as are the default step() and tick(). stop(), start() and destroy() pass lifecycle
 * requests to the loop through the state field, and the loop ends by calling shutdown().
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class LoaderApplet extends Applet implements Runnable {

   /**
    * Free text built up by keyDown; Enter or newline empties it.
    */
   public String typedText = null;
   private int width = 0;
   private int height = 0;
   private Thread thread = null;
   /**
    * Target milliseconds per game step; 20 by default, which is 50 steps per second.
    */
   private int frameDelayMs = 0;
   /**
    * Upper bound on step() calls in one loop pass before the loop stops trying to catch up.
    */
   private int frameLimit = 0;
   /**
    * Ring of ten loop timestamps; the entry at the current slot is from ten passes earlier, and
    * zero means no measurement yet.
    */
   private long[] frameTimes = null;
   public static GameFrame frameWindow = null;
   private boolean appletMode = false;
   /**
    * Lifecycle: 0 running, positive is a countdown of loop passes until shutdown, -1 means destroy
    * was requested, -2 means shutdown has run.
    */
   private int state = 0;
   /**
    * Raised by 6 whenever a pass hits frameLimit and lowered by 1 every pass; going above 25 sets
    * flipped.
    */
   private int animCounter = 0;
   /**
    * Added to every mouse y before it is stored.
    */
   public int mouseYOffset = 0;
   public int idleTicks = 0;
   /**
    * 1 before loading, 2 while run() loads assets (paint then draws the loading screen), 0 after
    * loading (paint then calls onReady).
    */
   public int loadState = 0;
   public String statusMessage = null;
   /**
    * Selects the red and white colour scheme, and hides the logo on the loading screen.
    */
   private boolean highlighted = false;
   private int progress = 0;
   private String progressLabel = null;
   private Font titleFont = null;
   private Font bodyFont = null;
   private Font smallFont = null;
   private Image logoImage = null;
   private Graphics graphics = null;
   /**
    * Characters accepted into nameInput and passInput; set up in the static block.
    */
   private static String inputChars;
   public boolean braceOpenHeld = false;
   public boolean braceCloseHeld = false;
   public boolean leftHeld = false;
   public boolean rightHeld = false;
   public boolean upHeld = false;
   public boolean downHeld = false;
   public boolean spaceHeld = false;
   public boolean letterNmHeld = false;
   /**
    * Lower bound for the loop's sleep when it is ahead of schedule.
    */
   public int minSleepMs = 0;
   public int mouseX = 0;
   public int mouseY = 0;
   /**
    * 0 when released, 1 for a plain press, 2 when the event's meta flag is set, which AWT uses to
    * report the right button.
    */
   public int mouseButton = 0;
   public int lastMouseButton = 0;
   /**
    * lastKey is cleared on key release, while lastKeyCopy keeps the last key pressed.
    */
   public int lastKey = 0;
   public int lastKeyCopy = 0;
   public boolean flipped = false;
   /**
    * nameInput and passInput are edit buffers; nameResult and passResult receive copies of them
    * when Enter is pressed.
    */
   public String nameInput = null;
   public String nameResult = null;
   public String passInput = null;
   public String passResult = null;
   private static String[] strings;


   /**
    * Arms a countdown of 4000 / frameDelayMs loop passes, about four seconds; at the default 20 ms
    * that is 200 passes. A negative state, meaning a destroy is in progress, is left alone.
    */
   public final void stop() {
      if(this.state >= 0) {
         this.state = 4000 / this.frameDelayMs;
      }

   }

   /**
    * In standalone mode the window supplies images, because that is where the game is drawn.
    */
   public Image createImage(int width, int height) {
      return frameWindow != null?frameWindow.createImage(width, height):super.createImage(width, height);
   }

   /**
    * fps must be positive, because 0 throws ArithmeticException; 50 gives 20 ms, and 60 gives 16
    * ms through integer division.
    */
   protected final void setFrameRate(int fps) {
      this.frameDelayMs = 1000 / fps;
   }

   /**
    * Centres the text horizontally by subtracting half its width, and adds a quarter of the line
    * height to move the baseline so the text sits roughly on y.
    */
   protected final void drawCenteredString(Graphics target, String text, Font font, int x, int y) {
      Component owner = frameWindow == null?this:frameWindow;
      FontMetrics metrics = owner.getFontMetrics(font);
      target.setFont(font);
      target.drawString(text, x - metrics.stringWidth(text) / 2, y + metrics.getHeight() / 4);
   }

   /**
    * Called by shutdown() before the one-second wait and the window disposal.
    */
   protected void onShutdown() {
   }

   /**
    * Called from paint() once loadState is 0.
    */
   protected void onReady() {
   }

   /**
    * Setting -2 first makes destroy() skip its own shutdown if it checks later. The JVM is exited
    * only in standalone mode.
    */
   private final void shutdown() {
      this.state = -2;
      System.out.println(strings[41]);
      this.onShutdown();

      try {
         Thread.sleep(1000L);
      } catch (Exception ex) {
         ;
      }

      if(frameWindow != null) {
         frameWindow.dispose();
      }

      if(!this.appletMode) {
         System.exit(0);
      }

   }

   // Builds an image from an uncompressed 8-bit palette TGA: size at 12..15, BGR palette from 18, bottom-up rows from 786.
   private final Image decodeImage(byte[] data) {
      // Sizes are little-endian 16-bit values: byte 12 = 0x00 and byte 13 = 0x02 give 512.
      int imageWidth = (data[13] & 0xff) * 256 + (data[12] & 0xff);
      int imageHeight = (data[15] & 0xff) * 256 + (data[14] & 0xff);
      byte[] reds = new byte[256];
      byte[] greens = new byte[256];
      byte[] blues = new byte[256];

      // Each palette entry is three bytes in blue, green, red order, so red is at +2 and blue at
      // +0.
      for(int entry = 0; entry < 256; ++entry) {
         reds[entry] = data[20 + entry * 3];
         greens[entry] = data[19 + entry * 3];
         blues[entry] = data[18 + entry * 3];
      }

      IndexColorModel model = new IndexColorModel(8, 256, reds, greens, blues);
      byte[] pixels = new byte[imageWidth * imageHeight];
      int offset = 0;

      // Rows are read from the last file row upward, so the output buffer runs top to bottom.
      for(int row = imageHeight - 1; row >= 0; --row) {
         for(int column = 0; column < imageWidth; ++column) {
            // Pixel data starts after the 18-byte header and the 256 × 3 = 768 palette bytes: 18 +
            // 768 = 786.
            pixels[offset++] = data[786 + column + row * imageWidth];
         }
      }

      return this.createImage(new MemoryImageSource(imageWidth, imageHeight, model, pixels, 0, imageWidth));
   }

   public URL getCodeBase() {
      return super.getCodeBase();
   }

   /**
    * A daemon thread does not keep the JVM alive by itself; init() starts the game loop this way.
    */
   protected void startDaemonThread(Runnable runnable) {
      Thread daemon = new Thread(runnable);
      daemon.setDaemon(true);
      daemon.start();
   }

   protected void onLoadFinished() {
   }

   /**
    * Zeroed slots make run() reuse its previous pacing until fresh timestamps fill them.
    */
   protected final void clearFrameTimes() {
      for(int slot = 0; slot < 10; ++slot) {
         this.frameTimes[slot] = 0L;
      }

   }

   /**
    * Calling paint directly skips the background clear that Component.update would do first.
    */
   public final void update(Graphics target) {
      this.paint(target);
   }

   /**
    * Called once per loop pass, after that pass's steps.
    */
   protected synchronized void tick() {
   }

   /**
    * Standalone start-up: the loop thread is started and then dropped to priority 1, the lowest.
    */
   protected final void createFrame(int width, int height, String title, boolean resizable) {
      this.appletMode = false;
      System.out.println(strings[18]);
      this.width = width;
      this.height = height;
      frameWindow = new GameFrame(this, width, height, title, resizable, false);
      this.loadState = 1;
      this.thread = new Thread(this);
      this.thread.start();
      this.thread.setPriority(1);
   }

   /**
    * Called zero or more times per loop pass, so that game steps keep pace with frameDelayMs.
    */
   protected synchronized void step() {
   }

   /**
    * Called before any field is updated, so lastKey still holds the previous key during this hook.
    */
   protected void onKey(int key) {
   }

   public final void start() {
      if(this.state >= 0) {
         this.state = 0;
      }

   }

   /**
    * Redraws only the bar and its label, without clearing the screen or logo. The 281×148 box is
    * centred and the bar sits 2 px in and 90 px down, 277 px wide, so 50 percent fills 138 px and
    * the rest is painted black to cover a longer earlier bar. Exceptions are swallowed, for
    * example when graphics has not been assigned yet.
    */
   protected final void setProgress(int percent, String label) {
      try {
         int x = (this.width - 281) / 2;
         int y = (this.height - 148) / 2;
         x += 2;
         y += 90;
         this.progress = percent;
         this.progressLabel = label;
         int barWidth = 277 * percent / 100;
         this.graphics.setColor(new Color(132, 132, 132));
         if(this.highlighted) {
            this.graphics.setColor(new Color(220, 0, 0));
         }

         this.graphics.fillRect(x, y, barWidth, 20);
         this.graphics.setColor(Color.black);
         this.graphics.fillRect(x + barWidth, y, 277 - barWidth, 20);
         this.graphics.setColor(new Color(198, 198, 198));
         if(this.highlighted) {
            this.graphics.setColor(new Color(255, 255, 255));
         }

         this.drawCenteredString(this.graphics, label, this.titleFont, x + 138, y + 10);
      } catch (Exception ex) {
         ;
      }

   }

   public String getParameter(String name) {
      return super.getParameter(name);
   }

   /**
    * Forwards the key to onKey, records it, resets idleTicks, then updates status messages, text
    * buffers and held-key flags in turn.
    */
   public final synchronized boolean keyDown(Event event, int key) {
      this.onKey(key);
      this.lastKey = key;
      this.lastKeyCopy = key;
      this.idleTicks = 0;
      // Modifier value 2 is Event.CTRL_MASK. Codes 1000–1019 are AWT Event codes for the
      // navigation and function keys.
      if(event.modifiers == 0) {
         if(key == 1009) {
            this.onStatus(strings[7]);
         }

         if(key == 1010) {
            this.onStatus(strings[15]);
         }

         if(key == 1011) {
            this.onStatus(strings[17]);
         }

         if(key == 1017) {
            this.onStatus(strings[13]);
         }

         if(key == 1018) {
            this.onStatus(strings[4]);
         }

         if(key == 1019) {
            this.onStatus(strings[3]);
         }

         if(key == 1012) {
            this.onStatus(strings[16]);
         }

         if(key == 1013) {
            this.onStatus(strings[14]);
         }

         if(key == 1016) {
            this.onStatus(strings[8]);
         }

         if(key == 1015) {
            this.onStatus(strings[11]);
         }

         if(key == 1002) {
            this.onStatus(strings[12]);
         }

         if(key == 1003) {
            this.onStatus(strings[6]);
         }

         if(key == 1000) {
            this.onStatus(strings[9]);
         }

         if(key == 1001) {
            this.onStatus(strings[10]);
         }
      } else if(event.modifiers == 2) {
         if(key == 1002) {
            this.onStatus(strings[2]);
         }

         if(key == 1003) {
            this.onStatus(strings[5]);
         }
      }

      // printable characters and space go to the free text buffer
      if(key >= 48 && key <= 126 || key == 32) {
         this.typedText = this.typedText + (char)key;
      }

      // Backspace (8) removes the last character and does nothing on an empty buffer.
      if(key == 8 && this.typedText.length() > 0) {
         this.typedText = this.typedText.substring(0, this.typedText.length() - 1);
      }

      if(key == 13 || key == 10) {
         this.typedText = "";
      }

      // 1004–1007 are Event.UP, DOWN, LEFT and RIGHT; each flag stays true until keyUp clears it.
      if(key == 1006) {
         this.leftHeld = true;
      }

      if(key == 1007) {
         this.rightHeld = true;
      }

      if(key == 1004) {
         this.upHeld = true;
      }

      if(key == 1005) {
         this.downHeld = true;
      }

      if((char)key == ' ') {
         this.spaceHeld = true;
      }

      // Both letter cases are checked so the shift state does not matter.
      if((char)key == 'n' || (char)key == 'm' || (char)key == 'N' || (char)key == 'M') {
         this.letterNmHeld = true;
      }

      if((char)key == '{') {
         this.braceOpenHeld = true;
      }

      if((char)key == '}') {
         this.braceCloseHeld = true;
      }

      if((char)key == 1008) {
         this.flipped = !this.flipped;
      }

      // only characters from the allowed set are added to the input fields
      boolean allowed = false;
      // A linear scan; keys outside the set, such as function keys, are simply not added.
      for(int index = 0; index < inputChars.length(); ++index) {
         if(key == inputChars.charAt(index)) {
            allowed = true;
            break;
         }
      }

      if(allowed) {
         // The same character goes to both buffers; characters past 20 and 80 are silently
         // dropped.
         if(this.nameInput.length() < 20) {
            this.nameInput = this.nameInput + (char)key;
         }

         if(this.passInput.length() < 80) {
            this.passInput = this.passInput + (char)key;
         }
      }

      if(key == 8) {
         if(this.nameInput.length() > 0) {
            this.nameInput = this.nameInput.substring(0, this.nameInput.length() - 1);
         }

         if(this.passInput.length() > 0) {
            this.passInput = this.passInput.substring(0, this.passInput.length() - 1);
         }
      }

      // Copies both buffers without clearing them; callers read the Result fields.
      if(key == 10 || key == 13) {
         this.nameResult = this.nameInput;
         this.passResult = this.passInput;
      }

      return true;
   }

   /**
    * While loading, repaints the whole loading screen with the last stored progress; before the
    * logo exists nothing is drawn.
    */
   public final void paint(Graphics target) {
      if(this.loadState == 2 && this.logoImage != null) {
         this.drawLoadingScreen(this.progress, this.progressLabel);
      } else if(this.loadState == 0) {
         this.onReady();
      }

   }

   public void onStatus(String message) {
   }

   /**
    * Full redraw: clears to black, draws the logo in the normal scheme, frames the bar with a
    * 280×23 outline, fills it, then adds the label, the extra text lines and any status message.
    * Failures are swallowed in the same way as in setProgress.
    */
   private final void drawLoadingScreen(int percent, String label) {
      try {
         int x = (this.width - 281) / 2;
         int y = (this.height - 148) / 2;
         this.graphics.setColor(Color.black);
         this.graphics.fillRect(0, 0, this.width, this.height);
         if(!this.highlighted) {
            this.graphics.drawImage(this.logoImage, x, y, this);
         }

         x += 2;
         y += 90;
         this.progress = percent;
         this.progressLabel = label;
         this.graphics.setColor(new Color(132, 132, 132));
         if(this.highlighted) {
            this.graphics.setColor(new Color(220, 0, 0));
         }

         this.graphics.drawRect(x - 2, y - 2, 280, 23);
         this.graphics.fillRect(x, y, 277 * percent / 100, 20);
         this.graphics.setColor(new Color(198, 198, 198));
         if(this.highlighted) {
            this.graphics.setColor(new Color(255, 255, 255));
         }

         this.drawCenteredString(this.graphics, label, this.titleFont, x + 138, y + 10);
         if(!this.highlighted) {
            this.drawCenteredString(this.graphics, strings[1], this.bodyFont, x + 138, y + 30);
            this.drawCenteredString(this.graphics, strings[0], this.bodyFont, x + 138, y + 44);
         } else {
            this.graphics.setColor(new Color(132, 132, 152));
            this.drawCenteredString(this.graphics, strings[0], this.smallFont, x + 138, this.height - 20);
         }

         if(this.statusMessage != null) {
            this.graphics.setColor(Color.white);
            this.drawCenteredString(this.graphics, this.statusMessage, this.bodyFont, x + 138, y - 120);
         }
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Releases the button but leaves lastMouseButton and idleTicks untouched.
    */
   public final synchronized boolean mouseUp(Event event, int x, int y) {
      this.mouseX = x;
      this.mouseY = y + this.mouseYOffset;
      this.mouseButton = 0;
      return true;
   }

   /**
    * Size 512×384 holds until init() or createFrame() sets the real size. Font style 0 is plain
    * and 1 is bold.
    */
   public LoaderApplet() {
      this.typedText = new String();
      this.width = 512;
      this.height = 384;
      this.frameDelayMs = 20;
      this.frameLimit = 1000;
      this.frameTimes = new long[10];
      this.loadState = 1;
      this.highlighted = false;
      this.progressLabel = strings[28];
      this.titleFont = new Font(strings[29], 0, 15);
      this.bodyFont = new Font(strings[27], 1, 13);
      this.smallFont = new Font(strings[27], 0, 12);
      this.braceOpenHeld = false;
      this.braceCloseHeld = false;
      this.leftHeld = false;
      this.rightHeld = false;
      this.upHeld = false;
      this.downHeld = false;
      this.spaceHeld = false;
      this.letterNmHeld = false;
      this.flipped = false;
      this.minSleepMs = 1;
      this.nameInput = "";
      this.nameResult = "";
      this.passInput = "";
      this.passResult = "";
   }

   /**
    * Asks the loop to exit, then waits five seconds. If run() has not already shut down, which
    * would have changed state to -2, it shuts down here and stops the thread.
    */
   public final void destroy() {
      this.state = -1;

      try {
         Thread.sleep(5000L);
      } catch (Exception ex) {
         ;
      }

      if(this.state == -1) {
         System.out.println(strings[19]);
         this.shutdown();
         if(this.thread != null) {
            this.thread.stop();
            this.thread = null;
         }
      }

   }

   /**
    * The stream starts with a 6-byte header holding two big-endian 24-bit sizes, unpacked then
    * packed. For example, 00 10 00 00 08 00 gives 4096 and 2048. Returns null on an I/O failure.
    */
   protected byte[] loadResource(String path, String label, int percent) {
      int unpackedSize = 0;
      int packedSize = 0;
      int chunk = 0;
      byte[] data = null;
      DataInputStream input = null;

      try {
         this.setProgress(percent, strings[23] + label + strings[21]);
         input = new DataInputStream(FileStore.openStream(path));
         byte[] header = new byte[6];
         input.readFully(header, 0, 6);
         unpackedSize = ((header[0] & 255) << 16) + ((header[1] & 255) << 8) + (header[2] & 255);
         packedSize = ((header[3] & 255) << 16) + ((header[4] & 255) << 8) + (header[5] & 255);
         this.setProgress(percent, strings[23] + label + strings[20]);
         int read = 0;
         data = new byte[packedSize];

         // Reads in chunks of at most 1000 bytes so progress can be redrawn between them; after
         // 1000 of 2048 bytes the shown number is 5 + 1000 × 95 / 2048 = 51.
         while(read < packedSize) {
            chunk = packedSize - read;
            if(chunk > 1000) {
               chunk = 1000;
            }

            input.readFully(data, read, chunk);
            read += chunk;
            this.setProgress(percent, strings[23] + label + strings[22] + (5 + read * 95 / packedSize));
         }

         input.close();
      } catch (IOException ex) {
         // On failure the stream is closed and null is returned, but progress is still updated
         // below.
         data = null;
         try {
            if(input != null) {
               input.close();
            }
         } catch (IOException closeEx) {
            ;
         }
      }

      this.setProgress(percent, strings[24] + label);
      // Equal sizes mean the data was stored uncompressed and is returned as read.
      if(data != null && packedSize != unpackedSize) {
         byte[] result = new byte[unpackedSize];
         Bzip2Decoder.decompress(result, unpackedSize, data, packedSize, 0);
         return result;
      } else {
         return data;
      }
   }

   public URL getDocumentBase() {
      return super.getDocumentBase();
   }

   /**
    * Clears only lastKey and the held flags; lastKeyCopy and idleTicks are not changed.
    */
   public final synchronized boolean keyUp(Event event, int key) {
      this.lastKey = 0;
      if(key == 1006) {
         this.leftHeld = false;
      }

      if(key == 1007) {
         this.rightHeld = false;
      }

      if(key == 1004) {
         this.upHeld = false;
      }

      if(key == 1005) {
         this.downHeld = false;
      }

      if((char)key == ' ') {
         this.spaceHeld = false;
      }

      if((char)key == 'n' || (char)key == 'm') {
         this.letterNmHeld = false;
      }

      if((char)key == 'N' || (char)key == 'M') {
         this.letterNmHeld = false;
      }

      if((char)key == '{') {
         this.braceOpenHeld = false;
      }

      if((char)key == '}') {
         this.braceCloseHeld = false;
      }

      return true;
   }

   /**
    * In standalone mode drawing goes to the window.
    */
   public Graphics getGraphics() {
      return frameWindow != null?frameWindow.getGraphics():super.getGraphics();
   }

   /**
    * The stored y includes mouseYOffset, but onLoadProgress receives the raw coordinates.
    */
   public final synchronized boolean mouseDown(Event event, int x, int y) {
      this.mouseX = x;
      this.mouseY = y + this.mouseYOffset;
      if(event.metaDown()) {
         this.mouseButton = 2;
      } else {
         this.mouseButton = 1;
      }

      this.lastMouseButton = this.mouseButton;
      this.idleTicks = 0;
      this.onLoadProgress(this.mouseButton, x, y);
      return true;
   }

   /**
    * In applet mode the host argument is ignored and the code base host is used instead. The
    * 30-second timeout makes a stalled read throw SocketTimeoutException, and TCP_NODELAY sends
    * small writes at once.
    */
   protected Socket openSocket(String host, int port) throws IOException {
      Socket socket;
      if(this.isApplet()) {
         socket = new Socket(InetAddress.getByName(this.getCodeBase().getHost()), port);
      } else {
         socket = new Socket(InetAddress.getByName(host), port);
      }

      socket.setSoTimeout(30000);
      socket.setTcpNoDelay(true);
      return socket;
   }

   public final void run() {
      // Only the first run loads assets; loadState 2 makes paint show the loading screen
      // meanwhile.
      if(this.loadState == 1) {
         this.loadState = 2;
         this.graphics = this.getGraphics();
         this.loadAssets();
         this.drawLoadingScreen(0, strings[25]);
         this.onLoadFinished();
         this.loadState = 0;
      }

      int slot = 0;
      // One game step uses 256 units of the accumulator; ticksPerFrame is how many units each
      // step() call adds.
      int ticksPerFrame = 256;
      int sleepMs = 1;
      int accumulator = 0;

      for(int index = 0; index < 10; ++index) {
         this.frameTimes[index] = System.currentTimeMillis();
      }

      while(this.state >= 0) {
         // A positive state counts down one per pass and shuts down when it reaches zero.
         if(this.state > 0) {
            --this.state;
            if(this.state == 0) {
               this.shutdown();
               this.thread = null;
               return;
            }
         }

         int previousTicks = ticksPerFrame;
         int previousSleep = sleepMs;
         ticksPerFrame = 300;
         sleepMs = 1;
         long now = System.currentTimeMillis();
         // pace the loop from the time taken by the last ten frames
         if(this.frameTimes[slot] == 0L) {
            ticksPerFrame = previousTicks;
            sleepMs = previousSleep;
         } else if(now > this.frameTimes[slot]) {
            // Exactly on pace, ten passes at 20 ms take 200 ms, and 2560 × 20 / 200 = 256. Twice
            // as slow (400 ms) gives 128, so each pass runs two steps.
            ticksPerFrame = (int)(2560 * this.frameDelayMs / (now - this.frameTimes[slot]));
         }

         // The floor of 25 caps catch-up at 11 steps per pass (0 → 275 after 11 steps).
         if(ticksPerFrame < 25) {
            ticksPerFrame = 25;
         }

         // Ahead of schedule, sleep to fill the rest of the delay: if ten passes took 100 ms, the
         // sleep is 20 − 10 = 10 ms.
         if(ticksPerFrame > 256) {
            ticksPerFrame = 256;
            sleepMs = (int)(this.frameDelayMs - (now - this.frameTimes[slot]) / 10L);
            if(sleepMs < this.minSleepMs) {
               sleepMs = this.minSleepMs;
            }
         }

         try {
            Thread.sleep(sleepMs);
         } catch (InterruptedException ex) {
            ;
         }

         // The current slot now holds this pass's time and the next slot is the oldest.
         this.frameTimes[slot] = now;
         slot = (slot + 1) % 10;
         // Shifting every recorded time by the sleep keeps deliberate sleeping out of later rate
         // measurements.
         if(sleepMs > 1) {
            for(int index = 0; index < 10; ++index) {
               if(this.frameTimes[index] != 0L) {
                  this.frameTimes[index] += sleepMs;
               }
            }
         }

         int steps = 0;
         // With ticksPerFrame 100 and accumulator 0, steps run at 0, 100 and 200, leaving 300; the
         // mask below keeps the remainder 44 for the next pass.
         while(accumulator < 256) {
            this.step();
            accumulator += ticksPerFrame;
            ++steps;
            // Too far behind: the backlog is dropped instead of running more than frameLimit
            // steps.
            if(steps > this.frameLimit) {
               accumulator = 0;
               this.animCounter += 6;
               if(this.animCounter > 25) {
                  this.animCounter = 0;
                  this.flipped = true;
               }
               break;
            }
         }

         --this.animCounter;
         accumulator &= 255;
         this.tick();
      }

      // Exit caused by destroy(); shutdown sets -2 so destroy() does not repeat it.
      if(this.state == -1) {
         this.shutdown();
      }

      this.thread = null;
   }

   /**
    * Applet entry point: sets the smaller 344 px height, gives FileStore the code base, then loads
    * and runs on a daemon thread.
    */
   public final void init() {
      this.appletMode = true;
      System.out.println(strings[26]);
      this.width = 512;
      this.height = 344;
      this.loadState = 1;
      FileStore.codeBase = this.getCodeBase();
      this.startDaemonThread(this);
   }

   /**
    * Receives the button and the unadjusted click position on every mouse press.
    */
   protected void onLoadProgress(int button, int x, int y) {
   }

   private final void loadAssets() {
      this.graphics.setColor(Color.black);
      this.graphics.fillRect(0, 0, this.width, this.height);
      byte[] archive = this.loadResource(strings[30], strings[31], 0);
      // If the archive fails to load, logoImage stays null and paint never draws the loading
      // screen. The first entry becomes the logo, and the others go to BaseCanvas in the order
      // listed.
      if(archive != null) {
         this.logoImage = this.decodeImage(FileStore.readEntry(strings[38], 0, archive));
         BaseCanvas.loadData(FileStore.readEntry(strings[40], 0, archive));
         BaseCanvas.loadData(FileStore.readEntry(strings[39], 0, archive));
         BaseCanvas.loadData(FileStore.readEntry(strings[36], 0, archive));
         BaseCanvas.loadData(FileStore.readEntry(strings[33], 0, archive));
         BaseCanvas.loadData(FileStore.readEntry(strings[37], 0, archive));
         BaseCanvas.loadData(FileStore.readEntry(strings[32], 0, archive));
         BaseCanvas.loadData(FileStore.readEntry(strings[35], 0, archive));
         BaseCanvas.loadData(FileStore.readEntry(strings[34], 0, archive));
      }
   }

   /**
    * Unlike mouseDown, a drag does not reset idleTicks or call the hook.
    */
   public final synchronized boolean mouseDrag(Event event, int x, int y) {
      this.mouseX = x;
      this.mouseY = y + this.mouseYOffset;
      if(event.metaDown()) {
         this.mouseButton = 2;
      } else {
         this.mouseButton = 1;
      }

      return true;
   }

   protected final boolean isApplet() {
      return this.appletMode;
   }

   /**
    * Movement means no button is held, so mouseButton is reset to 0.
    */
   public final synchronized boolean mouseMove(Event event, int x, int y) {
      this.mouseX = x;
      this.mouseY = y + this.mouseYOffset;
      this.mouseButton = 0;
      this.idleTicks = 0;
      return true;
   }

   /**
    * Only a one-character string is XORed here, with a single value; longer strings pass through
    * unchanged.
    */
   private static char[] toCharsKeyB(String text) {
      char[] chars = text.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 101);
      }

      return chars;
   }

   // XORs the characters with a repeating five-value key
   private static String decodeXorA(char[] chars) {
      // The key cycles by index modulo 5, so characters 0 and 5 use the same value. The result is
      // interned, so equal results share one instance.
      for(int index = 0; index < chars.length; ++index) {
         byte key;
         switch(index % 5) {
         case 0:
            key = 93;
            break;
         case 1:
            key = 57;
            break;
         case 2:
            key = 20;
            break;
         case 3:
            key = 80;
            break;
         default:
            key = 101;
            break;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }

   private static char[] toCharsKeyC(String text) {
      char[] chars = text.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 120);
      }

      return chars;
   }

   /**
    * The same scheme as decodeXorA, with its own five values.
    */
   private static String decodeXorB(char[] chars) {
      for(int index = 0; index < chars.length; ++index) {
         byte key;
         switch(index % 5) {
         case 0:
            key = 53;
            break;
         case 1:
            key = 124;
            break;
         case 2:
            key = 127;
            break;
         case 3:
            key = 22;
            break;
         default:
            key = 120;
            break;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }

   private static char[] toCharsKeyZ(String text) {
      char[] chars = text.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 59);
      }

      return chars;
   }

   /**
    * The same scheme as decodeXorA, with its own five values.
    */
   private static String decodeXorZ(char[] chars) {
      for(int index = 0; index < chars.length; ++index) {
         byte key;
         switch(index % 5) {
         case 0:
            key = 60;
            break;
         case 1:
            key = 20;
            break;
         case 2:
            key = 13;
            break;
         case 3:
            key = 78;
            break;
         default:
            key = 59;
            break;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }

   /**
    * Standalone entry point: opens a 512×344 window that is not resizable.
    */
   public static void main(String[] args) {
      (new LoaderApplet()).createFrame(512, 344, "Engine", false);
   }

   static {
      frameWindow = null;
      // Each literal passes through the Z pair first, then the C/B pair, then the B/A pair,
      // innermost call first.
      inputChars = decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ(""))))));
      // Indexed by position throughout the class, so entries must keep their order.
      strings = new String[]{decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ("")))))),
         decodeXorA(toCharsKeyB(decodeXorB(toCharsKeyC(decodeXorZ(toCharsKeyZ(""))))))
      };
   }
}
