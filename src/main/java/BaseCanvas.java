/*
 * Draws rectangles, lines, gradients, text and sprites into an off-screen RGB image through one
 * Graphics2D that the canvas owns. Every call that fills or writes sets its colour first. The clip
 * stays in force until resetClip, and the alpha composite is undone after each faded sprite. Fonts
 * sit in a static list that every canvas shares, so loadData must register a font before any
 * canvas measures or draws with that index. Sprites are copied out of the image into numbered
 * slots and drawn back from there.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for the engine's 2D renderer: it draws through the JDK's AWT (a Graphics2D on a
 * BufferedImage) instead of its own pixel code. Colours are 0xRRGGBB; a sprite slot that was
 * never filled is missing art and draws nothing.
 */
public class BaseCanvas {

	public static int flowFlag = 0;
	/**
	 * Shared by all canvases and indexed by load order; an index that was never loaded makes get
	 * throw IndexOutOfBoundsException.
	 */
	private static ArrayList<Font> fonts = new ArrayList<Font>();

	BufferedImage image = null;
	Graphics2D graphics = null;
	BufferedImage sprites[] = null;
	public int spriteWidth[] = null;
	public int spriteHeight[] = null;

	public BaseCanvas(int width, int height, int capacity, Component component) {
		// TYPE_INT_RGB has no alpha channel, so every pixel is opaque.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		graphics = image.createGraphics();
		// The capacity fixes the valid sprite ids at 0 to capacity - 1.
		sprites = new BufferedImage[capacity];
		spriteWidth = new int[capacity];
		spriteHeight = new int[capacity];
	}

	// Registers the next font (0, 1, ... in load order); the data is a spec such as Dialog-BOLD-13
	public static void loadData(byte data[]) {
		// ISO-8859-1 maps each byte to exactly one char, so the spec text matches its bytes one
		// for one.
		fonts.add(Font.decode(new String(data, StandardCharsets.ISO_8859_1)));
	}

	public static int rgb(int r, int g, int b) {
		// Components are not masked, so a value above 255 spills into the next field; rgb(255,
		// 128, 0) gives 0xFF8000.
		return r << 16 | g << 8 | b;
	}

	private FontMetrics metrics(int font) {
		// Measured on this canvas's own graphics, so widths and heights agree with what drawString
		// renders.
		return graphics.getFontMetrics(fonts.get(font));
	}

	public int textHeight(int font) {
		return metrics(font).getHeight();
	}

	public int textWidth(String text, int font) {
		return metrics(font).stringWidth(text);
	}

	public void drawString(String text, int x, int y, int font, int color) {
		graphics.setFont(fonts.get(font));
		graphics.setColor(new Color(color));
		// y is the text baseline, not its top edge.
		graphics.drawString(text, x, y);
	}

	public void fillRect(int x, int y, int w, int h, int color) {
		graphics.setColor(new Color(color));
		graphics.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h, int color) {
		graphics.setColor(new Color(color));
		// Graphics2D.drawRect covers width + 1 by height + 1 pixels, so the outline would be one
		// pixel too large without the - 1; w = 4 spans x to x + 3.
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	public void drawHorizontalLine(int x, int y, int w, int color) {
		fillRect(x, y, w, 1, color);
	}

	public void drawVerticalLine(int x, int y, int h, int color) {
		fillRect(x, y, 1, h, color);
	}

	public void setPixel(int x, int y, int color) {
		fillRect(x, y, 1, 1, color);
	}

	public void fillGradient(int x, int y, int w, int h, int topColor, int bottomColor) {
		// The gradient varies only down the y axis, so x is fixed at 0. The paint stays a gradient
		// until the next setColor, which every other fill does first.
		graphics.setPaint(new GradientPaint(0, y, new Color(topColor), 0, y + h, new Color(bottomColor)));
		graphics.fillRect(x, y, w, h);
	}

	public void setClip(int x1, int y1, int x2, int y2) {
		// Converts corners to a size, with x2 and y2 exclusive: (10, 10, 30, 20) clips to a 20 by
		// 10 area at 10,10.
		graphics.setClip(x1, y1, x2 - x1, y2 - y1);
	}

	public void resetClip() {
		graphics.setClip(null);
	}

	public void clearScreen() {
		fillRect(0, 0, image.getWidth(), image.getHeight(), 0);
	}

	public void captureSprite(int id, int x, int y, int w, int h) {
		BufferedImage sprite = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// getSubimage shares the screen's pixels, so the region is copied into a new image to keep
		// it after the screen is redrawn. A region outside the image throws.
		sprite.createGraphics().drawImage(image.getSubimage(x, y, w, h), 0, 0, null);
		sprites[id] = sprite;
		spriteWidth[id] = w;
		spriteHeight[id] = h;
	}

	public void drawSprite(int x, int y, int id) {
		if (sprites[id] != null) {
			graphics.drawImage(sprites[id], x, y, null);
		}
	}

	public void drawSpriteAlpha(int x, int y, int id, int alpha) {
		if (sprites[id] != null) {
			// alpha is out of 256, so 128 draws at half strength; a value above 256 gives more
			// than 1.0, which getInstance rejects.
			graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 256F));
			graphics.drawImage(sprites[id], x, y, null);
			// Restores plain opaque drawing so later calls are not faded.
			graphics.setComposite(AlphaComposite.SrcOver);
		}
	}

	public void drawSprite(int x, int y, int w, int h, int id) {
		if (sprites[id] != null) {
			// Scales the sprite to fill w by h.
			graphics.drawImage(sprites[id], x, y, w, h, null);
		}
	}
}
