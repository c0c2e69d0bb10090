/**
 * Keeps a fixed-capacity set of UI elements in parallel arrays indexed by element id; each add
 * method fills slot count, returns that id, and stores a kind code that paint uses to choose a
 * drawing routine. Each frame the caller passes mouse state to update and key codes to handleKey,
 * then calls paint, which draws every visible element and clears the pending mouse event. Drawing
 * also does hit-testing, so list selection, text-field focus and scroll dragging change during
 * paint. Clicks are latched in clicked and read once by consumeClick, and colors come from
 * makeColor scaled by the static channel scales.
 */
public class UiPanel {

	protected BaseCanvas canvas = null;
	/**
	 * Number of elements added so far, which is also the id the next add method returns.
	 */
	int count = 0;
	/**
	 * Length given to every per-element array in the constructor.
	 */
	int capacity = 0;
	/**
	 * Each array from here through lineTexts holds one entry per element id.
	 */
	public boolean visible[] = null;
	public boolean dragging[] = null;
	public boolean masked[] = null;
	public boolean clicked[] = null;
	/**
	 * First visible line for list and strip elements; drawList and drawStrip clamp it and write it
	 * back.
	 */
	public int scroll[] = null;
	/**
	 * Count of filled entries in lineTexts; paint passes it to drawList and drawStrip as their
	 * maxLines argument.
	 */
	public int lines[] = null;
	/**
	 * Chosen entry index for lists, -1 for none; kind 14 elements flip it between 0 and 1 in
	 * update.
	 */
	public int selected[] = null;
	/**
	 * Index of the line under the mouse during the last drawList, or -1.
	 */
	public int hovered[] = null;
	/**
	 * When set, text is drawn white, with grey hover and bright red selection; otherwise black,
	 * white and dark red.
	 */
	boolean highlight[] = null;
	int posX[] = null;
	int posY[] = null;
	int kind[] = null;
	int width[] = null;
	int height[] = null;
	/**
	 * Line capacity of lineTexts for lists and strips, or the maximum text length handleKey allows
	 * for input fields.
	 */
	int maxLines[] = null;
	/**
	 * Font size, except for kind 12, where addImage stores the sprite index here.
	 */
	int font[] = null;
	String texts[] = null;
	String lineTexts[][] = null;
	int mouseX = 0;
	int mouseY = 0;
	/**
	 * Last nonzero press from update; it persists until paint clears it, so drawing code sees each
	 * press in exactly one paint.
	 */
	int mouseEvent = 0;
	int mouseDown = 0;
	/**
	 * Id of the element that receives keys, or -1 for none.
	 */
	int focused = 0;
	/**
	 * Count of consecutive updates with the button held; drives the kind 15 auto-repeat.
	 */
	int holdTicks = 0;
	/**
	 * Colors from here through shadowColor are set once in the constructor through makeColor.
	 */
	int trackColor = 0;
	int thumbColor = 0;
	int bevelLight = 0;
	int barFill = 0;
	int bevelDark = 0;
	int panelLight = 0;
	int panelMid = 0;
	int panelDark = 0;
	int faceColor = 0;
	int selectColor = 0;
	int shadowDark = 0;
	int shadowColor = 0;
	/**
	 * Gates only the red selection color in drawList.
	 */
	public boolean enabled = false;
	public static boolean textured = true;
	/**
	 * Base added to every UI sprite index drawn here.
	 */
	public static int shift = 0;
	/**
	 * makeColor divides by 114, 114 and 176, so these defaults leave colors unchanged.
	 */
	public static int redScale = 114;
	public static int greenScale = 114;
	public static int blueScale = 176;
	/**
	 * Subtracted from the line step in drawStrip only.
	 */
	public static int lineGap = 0;
	/**
	 * Entry 0 is returned by getText for null text, entry 1 separates labels in drawScrollList,
	 * and entry 2 lists the characters handleKey accepts.
	 */
	private static String strings[] = {
		"".intern(), "".intern(), "".intern()
	};

	/**
	 * Creates a kind 6 field that drawTextField centres horizontally on x; maxChars goes into
	 * maxLines and caps the length handleKey allows.
	 */
	public int addInput(int x, int y, int w, int h, int fontSize, int maxChars, boolean isPassword, boolean hasBorder) {
		kind[count] = 6;
		visible[count] = true;
		masked[count] = isPassword;
		clicked[count] = false;
		font[count] = fontSize;
		highlight[count] = hasBorder;
		posX[count] = x;
		posY[count] = y;
		width[count] = w;
		height[count] = h;
		maxLines[count] = maxChars;
		texts[count] = "";
		return count++;
	}

	public void show(int id) {
		visible[id] = true;
	}

	public void hide(int id) {
		visible[id] = false;
	}

	/**
	 * Only resets the count, so later setLine or appendLine calls overwrite the old strings.
	 */
	public void resetLines(int id) {
		lines[id] = 0;
	}

	protected void drawItemList(int id, int x, int y, int fontSize, String labels[]) {
		int color = 0;
		int textLen = 0;
		int labelCount = labels.length;
		// Centres the stack of labels vertically on y: with 3 labels and text height 12, the first
		// baseline is y - 12.
		int textY = y - ((labelCount - 1) * canvas.textHeight(fontSize)) / 2;
		for (int i = 0; i < labelCount; i++) {
			if (highlight[id]) {
				color = 0xffffff;
			} else {
				color = 0;
			}
			textLen = canvas.textWidth(labels[i], fontSize);
			// Hit box spans half the label width either side of x and one text height above the
			// baseline, offset by 2 pixels.
			if (mouseX >= x - textLen / 2 && mouseX <= x + textLen / 2 && mouseY - 2 <= textY && mouseY - 2 > textY - canvas.textHeight(fontSize)) {
				if (highlight[id]) {
					color = 0x808080;
				} else {
					color = 0xffffff;
				}
				if (mouseEvent == 1) {
					selected[id] = i;
					clicked[id] = true;
				}
			}
			// Selection is checked last, so its color overrides hover.
			if (selected[id] == i) {
				if (highlight[id]) {
					color = 0xff0000;
				} else {
					color = 0xc00000;
				}
			}
			canvas.drawString(labels[i], x - textLen / 2, textY, fontSize, color);
			textY += canvas.textHeight(fontSize);
		}
	}

	public void update(int x, int y, int press, int held) {
		mouseX = x;
		mouseY = y;
		mouseDown = held;
		// A zero press leaves any earlier press pending until paint clears it.
		if (press != 0) {
			mouseEvent = press;
		}
		if (press == 1) {
			for (int k = 0; k < count; k++) {
				if (visible[k] && kind[k] == 10 && mouseX >= posX[k] && mouseY >= posY[k] && mouseX <= posX[k] + width[k] && mouseY <= posY[k] + height[k]) {
					clicked[k] = true;
				}
				if (!visible[k] || kind[k] != 14 || mouseX < posX[k] || mouseY < posY[k] || mouseX > posX[k] + width[k] || mouseY > posY[k] + height[k]) {
					continue;
				}
				selected[k] = 1 - selected[k];
			}

		}
		if (held == 1) {
			holdTicks++;
		} else {
			holdTicks = 0;
		}
		// kind 15 elements repeat their click while the button is held
		if (press == 1 || holdTicks > 20) {
			for (int l = 0; l < count; l++) {
				if (visible[l] && kind[l] == 15 && mouseX >= posX[l] && mouseY >= posY[l] && mouseX <= posX[l] + width[l] && mouseY <= posY[l] + height[l]) {
					clicked[l] = true;
				}
			}

			// After a repeat fires, holdTicks drops by 5, so while held it fires again every 5
			// updates. A fresh press with held 1 fires at once and leaves holdTicks at -4, so the
			// first repeat comes 25 updates later.
			holdTicks -= 5;
		}
	}

	/**
	 * Moves the baseline down a third of the font height so y works roughly as the text's vertical
	 * centre.
	 */
	protected void drawText(int button, int x, int y, String text, int size) {
		int fontHeight = canvas.textHeight(size);
		drawCenteredText(button, x, y + fontHeight / 3, text, size);
	}

	/**
	 * Draws a black box with three nested outline rectangles, then corner sprites shift+2 to
	 * shift+5 inset 7 pixels from the right and bottom edges.
	 */
	public void drawPanel(int x, int y, int w, int h) {
		canvas.fillRect(x, y, w, h, 0);
		canvas.drawRect(x, y, w, h, panelLight);
		canvas.drawRect(x + 1, y + 1, w - 2, h - 2, panelMid);
		canvas.drawRect(x + 2, y + 2, w - 4, h - 4, panelDark);
		// corner sprites
		canvas.drawSprite(x, y, 2 + shift);
		canvas.drawSprite((x + w) - 7, y, 3 + shift);
		canvas.drawSprite(x, (y + h) - 7, 4 + shift);
		canvas.drawSprite((x + w) - 7, (y + h) - 7, 5 + shift);
	}

	public void setText(int id, String text) {
		texts[id] = text;
	}

	/**
	 * Grows lines to cover the written slot but never shrinks it; skipped slots stay null.
	 */
	public void setLine(int id, int line, String text) {
		lineTexts[id][line] = text;
		if (line + 1 > lines[id]) {
			lines[id] = line + 1;
		}
	}

	/**
	 * Kind 5 fields are anchored at x on the left, and kind 6 fields are centred on x; both span h
	 * centred on y. A press inside either box takes keyboard focus.
	 */
	protected void drawTextField(int box, int x, int y, int w, int h, String textValue, int fontSize) {
		String maskUnit = "";
		String maskStart = "";
		int slen = textValue.length();
		// The shown text is rebuilt from maskStart plus one maskUnit per original character.
		if (masked[box]) {
			textValue = maskStart;
			for (int i = 0; i < slen; i++) {
				textValue = textValue + maskUnit;
			}

		}
		if (kind[box] == 5) {
			if (mouseEvent == 1 && mouseX >= x && mouseY >= y - h / 2 && mouseX <= x + w && mouseY <= y + h / 2) {
				focused = box;
			}
		} else if (kind[box] == 6) {
			if (mouseEvent == 1 && mouseX >= x - w / 2 && mouseY >= y - h / 2 && mouseX <= x + w / 2 && mouseY <= y + h / 2) {
				focused = box;
			}
			int textWidth = canvas.textWidth(textValue, fontSize);
			x -= textWidth / 2;
		}
		if (focused == box) {
			textValue += "";
		}
		drawCenteredText(box, x, y + canvas.textHeight(fontSize) / 3, textValue, fontSize);
	}

	/**
	 * Does nothing for code 0, when no element is focused, when its text is null, or when it is
	 * hidden.
	 */
	public void handleKey(int k) {
		if (k == 0) {
			return;
		}
		if (focused == -1 || texts[focused] == null) {
			return;
		}
		if (!visible[focused]) {
			return;
		}
		int len = texts[focused].length();
		// Code 8 removes the last character.
		if (k == 8 && len > 0) {
			texts[focused] = texts[focused].substring(0, len - 1);
		}
		// Code 10 or 13 latches a click only when the text is not empty.
		if ((k == 10 || k == 13) && len > 0) {
			clicked[focused] = true;
		}
		String charList = strings[2];
		// A character is appended only while the length checked before any backspace is below the
		// limit, and only if its code occurs in the allowed list.
		if (len < maxLines[focused]) {
			for (int j = 0; j < charList.length(); j++) {
				if (k == charList.charAt(j)) {
					texts[focused] = texts[focused] + (char) k;
				}
			}

		}
		// tab moves focus to the next input field
		if (k == 9) {
			// Wraps from the last id to 0 and stops at the first kind 5 or 6 element, returning to
			// the starting field if it is the only one.
			do {
				focused = (focused + 1) % count;
			} while (kind[focused] != 5 && kind[focused] != 6);
			return;
		}
	}

	/**
	 * Scales each channel by its static scale, for example with redScale 228 a red of 100 becomes
	 * 200.
	 */
	public int makeColor(int r, int g, int b) {
		return BaseCanvas.rgb(redScale * r / 114, greenScale * g / 114, blueScale * b / 176);
	}

	/**
	 * Draws at x,y unchanged; it only picks white when highlight is set, else black.
	 */
	protected void drawCenteredText(int id, int x, int y, String textValue, int size) {
		int color = 0;
		if (highlight[id]) {
			color = 0xffffff;
		}
		canvas.drawString(textValue, x, y, size, color);
	}

	/**
	 * Draws a 12-pixel-wide bar at the right edge, with arrow sprites shift and shift+1 in the top
	 * and bottom 12 pixels. The gradient track starts at y+14 and is height-27 tall, and thumbY is
	 * measured from the track top.
	 */
	protected void drawScrollBar(int x, int y, int width, int height, int thumbY, int thumbSize) {
		int barLeft = x + width - 12;
		canvas.drawRect(barLeft, y, 12, height, 0);
		canvas.drawSprite(barLeft + 1, y + 1, shift);
		canvas.drawSprite(barLeft + 1, (y + height) - 12, 1 + shift);
		canvas.drawHorizontalLine(barLeft, y + 13, 12, 0);
		canvas.drawHorizontalLine(barLeft, (y + height) - 13, 12, 0);
		canvas.fillGradient(barLeft + 1, y + 14, 11, height - 27, trackColor, thumbColor);
		canvas.fillRect(barLeft + 3, y + 14 + thumbY, 7, thumbSize, barFill);
		canvas.drawVerticalLine(barLeft + 2, y + 14 + thumbY, thumbSize, bevelLight);
		canvas.drawVerticalLine(barLeft + 2 + 8, y + 14 + thumbY, thumbSize, bevelDark);
	}

	/**
	 * Kinds with no branch here, such as 10 from addButton, draw nothing and are hit-tested only
	 * in update.
	 */
	public void paint() {
		for (int k = 0; k < count; k++) {
			if (!visible[k]) {
				continue;
			}
			if (kind[k] == 0) {
				drawText(k, posX[k], posY[k], texts[k], font[k]);
			} else if (kind[k] == 1) {
				// Kind 1 labels are centred on posX at draw time.
				drawText(k, posX[k] - canvas.textWidth(texts[k], font[k]) / 2, posY[k], texts[k], font[k]);
			} else if (kind[k] == 2) {
				drawFrame(posX[k], posY[k], width[k], height[k]);
			} else if (kind[k] == 3) {
				drawLine(posX[k], posY[k], width[k]);
			} else if (kind[k] == 4) {
				drawStrip(k, posX[k], posY[k], width[k], height[k], font[k], lineTexts[k], lines[k], scroll[k]);
			} else if (kind[k] == 5 || kind[k] == 6) {
				drawTextField(k, posX[k], posY[k], width[k], height[k], texts[k], font[k]);
			} else if (kind[k] == 7) {
				drawScrollList(k, posX[k], posY[k], font[k], lineTexts[k]);
			} else if (kind[k] == 8) {
				drawItemList(k, posX[k], posY[k], font[k], lineTexts[k]);
			} else if (kind[k] == 9) {
				drawList(k, posX[k], posY[k], width[k], height[k], font[k], lineTexts[k], lines[k], scroll[k]);
			} else if (kind[k] == 11) {
				drawPanel(posX[k], posY[k], width[k], height[k]);
			} else if (kind[k] == 12) {
				drawImage(posX[k], posY[k], font[k]);
			} else if (kind[k] == 14) {
				drawSlot(k, posX[k], posY[k], width[k], height[k]);
			}
		}

		// Clearing after all drawing lets every element hit-test the same press once.
		mouseEvent = 0;
	}

	/**
	 * Draws a white box with face-colored top and left edges and shadow-colored bottom and right
	 * edges. When selected is 1, it draws two diagonals one pixel per row, which cross corner to
	 * corner when w equals h.
	 */
	protected void drawSlot(int id, int x, int y, int w, int h) {
		canvas.fillRect(x, y, w, h, 0xffffff);
		canvas.drawHorizontalLine(x, y, w, faceColor);
		canvas.drawVerticalLine(x, y, h, faceColor);
		canvas.drawHorizontalLine(x, y + h - 1, w, shadowColor);
		canvas.drawVerticalLine(x + w - 1, y, h, shadowColor);
		// checked state: draw a cross
		if (selected[id] == 1) {
			for (int k = 0; k < h; k++) {
				canvas.drawHorizontalLine(x + k, y + k, 1, 0);
				canvas.drawHorizontalLine((x + w) - 1 - k, y + k, 1, 0);
			}

			return;
		}
	}

	/**
	 * x,y is the centre; for x 100 and w 40, posX is 80.
	 */
	public int addPanel(int x, int y, int w, int h) {
		kind[count] = 11;
		visible[count] = true;
		clicked[count] = false;
		posX[count] = x - w / 2;
		posY[count] = y - h / 2;
		width[count] = w;
		height[count] = h;
		return count++;
	}

	public void resetScroll(int id) {
		scroll[id] = 0;
		// Also clears the hover index that getHovered reports.
		hovered[id] = -1;
	}

	/**
	 * Creates a kind 5 input field that drawTextField anchors at x on the left.
	 */
	public int addListBox(int x, int y, int w, int h, int fontSize, int maxChars, boolean isPassword, boolean hasBorder) {
		kind[count] = 5;
		visible[count] = true;
		masked[count] = isPassword;
		clicked[count] = false;
		font[count] = fontSize;
		highlight[count] = hasBorder;
		posX[count] = x;
		posY[count] = y;
		width[count] = w;
		height[count] = h;
		maxLines[count] = maxChars;
		texts[count] = "";
		return count++;
	}

	/**
	 * Allocates maxLines slots for lines; selected starts at -1 for none.
	 */
	public int addList(int x, int y, int w, int h, int fontSize, int maxLines, boolean hasBorder) {
		kind[count] = 9;
		visible[count] = true;
		clicked[count] = false;
		font[count] = fontSize;
		highlight[count] = hasBorder;
		posX[count] = x;
		posY[count] = y;
		width[count] = w;
		height[count] = h;
		this.maxLines[count] = maxLines;
		lineTexts[count] = new String[maxLines];
		lines[count] = 0;
		scroll[count] = 0;
		selected[count] = -1;
		hovered[count] = -1;
		return count++;
	}

	/**
	 * Kind 10 has no drawing in paint; update latches clicked when a press lands inside the
	 * centred rectangle.
	 */
	public int addButton(int x, int y, int w, int h) {
		kind[count] = 10;
		visible[count] = true;
		clicked[count] = false;
		posX[count] = x - w / 2;
		posY[count] = y - h / 2;
		width[count] = w;
		height[count] = h;
		return count++;
	}

	public void appendLine(int box, String line, boolean seek) {
		// Post-increment makes offset the old count, which is the slot to write.
		int offset = lines[box]++;
		// when full, drop the oldest line
		if (offset >= maxLines[box]) {
			// With capacity 3 and 3 lines: offset becomes 2, lines goes back to 3, entries 1 and 2
			// shift down, and the new line goes into slot 2.
			offset--;
			lines[box]--;
			for (int k = 0; k < offset; k++) {
				lineTexts[box][k] = lineTexts[box][k + 1];
			}

		}
		lineTexts[box][offset] = line;
		if (seek) {
			// An oversized offset that drawList or drawStrip clamps to the last page.
			scroll[box] = 999999;
		}
	}

	/**
	 * Visible rows are height divided by text height, and maxLines here is the number of filled
	 * lines. If all rows fit, no scroll bar is drawn and the offset is reset.
	 */
	protected void drawList(int id, int x, int y, int width, int height, int fontSize, String labels[], int maxLines, int offset) {
		int lineCount = height / canvas.textHeight(fontSize);
		if (lineCount >= maxLines) {
			offset = 0;
			scroll[id] = 0;
		} else {
			if (offset > maxLines - lineCount) {
				offset = maxLines - lineCount;
				scroll[id] = offset;
			}
			int barStart = x + width - 12;
			// Thumb length is proportional to the visible share: height 127, 5 visible rows and 20
			// lines give 100*5/20 = 25, never below 6.
			int thumbSize = (height - 27) * lineCount / maxLines;
			if (thumbSize < 6) {
				thumbSize = 6;
			}
			int thumbY = (height - 27 - thumbSize) * offset / (maxLines - lineCount);
			// Holding over the top or bottom 12 pixels of the bar moves the offset by one line per
			// paint.
			if (mouseDown == 1 && mouseX >= barStart && mouseX <= barStart + 12) {
				if (mouseY > y && mouseY < y + 12 && offset > 0) {
					offset--;
				}
				if (mouseY > (y + height) - 12 && mouseY < y + height && offset < maxLines - lineCount) {
					offset++;
				}
				scroll[id] = offset;
			}
			// Once a drag has started, the horizontal tolerance widens to 12 pixels on either side
			// of the bar.
			if (mouseDown == 1 && (mouseX >= barStart && mouseX <= barStart + 12 || mouseX >= barStart - 12 && mouseX <= barStart + 24 && dragging[id])) {
				if (mouseY > y + 12 && mouseY < (y + height) - 12) {
					dragging[id] = true;
					// Maps the mouse to an offset: y 0, height 127, thumb 25, mouseY 60 gives
					// (60-12-12)*20/103 = 6, then clamped to the valid range.
					offset = ((mouseY - y - 12 - thumbSize / 2) * maxLines) / (height - 24);
					if (offset < 0) {
						offset = 0;
					}
					if (offset > maxLines - lineCount) {
						offset = maxLines - lineCount;
					}
					scroll[id] = offset;
				}
			} else {
				dragging[id] = false;
			}
			thumbY = (height - 27 - thumbSize) * offset / (maxLines - lineCount);

			drawScrollBar(x, y, width, height, thumbY, thumbSize);
		}

		hovered[id] = -1;
		// Leftover pixels centre the rows vertically, and the first baseline sits 5/6 of a text
		// height below the top.
		int padding = height - lineCount * canvas.textHeight(fontSize);
		int textY = y + (canvas.textHeight(fontSize) * 5) / 6 + padding / 2;
		for (int idx = offset; idx < maxLines; idx++) {
			int txtColor = 0;
			if (highlight[id]) {
				txtColor = 0xffffff;
			}
			if (mouseX >= x + 2 && mouseX <= x + 2 + canvas.textWidth(labels[idx], fontSize) && mouseY - 2 <= textY && mouseY - 2 > textY - canvas.textHeight(fontSize)) {
				if (highlight[id]) {
					txtColor = 0x808080;
				} else {
					txtColor = 0xffffff;
				}
				hovered[id] = idx;
				if (mouseEvent == 1) {
					selected[id] = idx;
					clicked[id] = true;
				}
			}
			if (selected[id] == idx && enabled) {
				txtColor = 0xff0000;
			}
			canvas.drawString(labels[idx], x + 2, textY, fontSize, txtColor);
			textY += canvas.textHeight(fontSize);
			// Stops once the next baseline would reach the bottom edge.
			if (textY >= y + height) {
				return;
			}
		}

	}

	/**
	 * Starts with no focus, and the colors use the static scales at construction time, so later
	 * scale changes affect only new panels.
	 */
	public UiPanel(BaseCanvas canvas, int maxCount) {
		focused = -1;
		enabled = true;
		this.canvas = canvas;
		capacity = maxCount;
		visible = new boolean[maxCount];
		dragging = new boolean[maxCount];
		masked = new boolean[maxCount];
		clicked = new boolean[maxCount];
		highlight = new boolean[maxCount];
		scroll = new int[maxCount];
		lines = new int[maxCount];
		selected = new int[maxCount];
		hovered = new int[maxCount];
		posX = new int[maxCount];
		posY = new int[maxCount];
		kind = new int[maxCount];
		width = new int[maxCount];
		height = new int[maxCount];
		this.maxLines = new int[maxCount];
		font = new int[maxCount];
		texts = new String[maxCount];
		lineTexts = new String[maxCount][];
		trackColor = makeColor(114, 114, 176);
		thumbColor = makeColor(14, 14, 62);
		bevelLight = makeColor(200, 208, 232);
		barFill = makeColor(96, 129, 184);
		bevelDark = makeColor(53, 95, 115);
		panelLight = makeColor(117, 142, 171);
		panelMid = makeColor(98, 122, 158);
		panelDark = makeColor(86, 100, 136);
		faceColor = makeColor(135, 146, 179);
		selectColor = makeColor(97, 112, 151);
		shadowDark = makeColor(88, 102, 136);
		shadowColor = makeColor(84, 93, 120);
	}

	/**
	 * Like drawList but display-only: it clamps the offset both ways first, always writes it back,
	 * and has no hover or selection. With fewer lines than rows, the upper clamp goes negative and
	 * is then raised to 0.
	 */
	protected void drawStrip(int id, int x, int y, int width, int height, int fontSize, String lines[], int maxLines, int offset) {
		int lineCount = height / canvas.textHeight(fontSize);
		if (offset > maxLines - lineCount) {
			offset = maxLines - lineCount;
		}
		if (offset < 0) {
			offset = 0;
		}
		scroll[id] = offset;
		if (lineCount < maxLines) {
			int barStart = x + width - 12;
			int thumbSize = (height - 27) * lineCount / maxLines;
			if (thumbSize < 6) {
				thumbSize = 6;
			}
			int thumbY = (height - 27 - thumbSize) * offset / (maxLines - lineCount);
			if (mouseDown == 1) {
				if (mouseX >= barStart && mouseX <= barStart + 12) {
					if (mouseY > y && mouseY < y + 12 && offset > 0) {
						offset--;
					}
					if (mouseY > (y + height) - 12 && mouseY < y + height && offset < maxLines - lineCount) {
						offset++;
					}
					scroll[id] = offset;
				}
			}
			if (mouseDown == 1 && (mouseX >= barStart && mouseX <= barStart + 12 || mouseX >= barStart - 12 && mouseX <= barStart + 24 && dragging[id])) {
				if (mouseY > y + 12 && mouseY < (y + height) - 12) {
					dragging[id] = true;
					offset = ((mouseY - y - 12 - thumbSize / 2) * maxLines) / (height - 12 - 12);
					if (offset > maxLines - lineCount) {
						offset = maxLines - lineCount;
					}
					if (offset < 0) {
						offset = 0;
					}
					scroll[id] = offset;
				}
			} else {
				dragging[id] = false;
			}
			thumbY = (height - 27 - thumbSize) * offset / (maxLines - lineCount);

			drawScrollBar(x, y, width, height, thumbY, thumbSize);
		}
		int padding = height - lineCount * canvas.textHeight(fontSize);
		int textY = y + (canvas.textHeight(fontSize) * 5) / 6 + padding / 2;
		for (int k = offset; k < maxLines; k++) {
			drawCenteredText(id, x + 2, textY, lines[k], fontSize);
			// lineGap tightens the line step, so more lines may fit before the bottom check.
			textY += canvas.textHeight(fontSize) - lineGap;
			if (textY >= y + height) {
				break;
			}
		}

	}

	public String getText(int id) {
		if (texts[id] == null) {
			return strings[0];
		} else {
			return texts[id];
		}
	}

	/**
	 * Kind 4 display strip; maxChars is its line capacity, filled by setLine or appendLine.
	 */
	public int addListBoxStrip(int x, int y, int w, int h, int fontSize, int maxChars, boolean hasBorder) {
		kind[count] = 4;
		visible[count] = true;
		clicked[count] = false;
		posX[count] = x;
		posY[count] = y;
		width[count] = w;
		height[count] = h;
		highlight[count] = hasBorder;
		font[count] = fontSize;
		maxLines[count] = maxChars;
		lines[count] = 0;
		scroll[count] = 0;
		lineTexts[count] = new String[maxChars];
		return count++;
	}

	/**
	 * Lays labels in one row separated by strings[1], centred on x; the total width is summed
	 * first to find the start.
	 */
	protected void drawScrollList(int id, int x, int y, int size, String lines[]) {
		int totalWidth = 0;
		int len = lines.length;
		for (int i = 0; i < len; i++) {
			totalWidth += canvas.textWidth(lines[i], size);
			if (i < len - 1) {
				totalWidth += canvas.textWidth(strings[1], size);
			}
		}

		int sx = x - totalWidth / 2;
		int sy = y + canvas.textHeight(size) / 3;
		for (int k = 0; k < len; k++) {
			int col = 0;
			if (highlight[id]) {
				col = 0xffffff;
			}
			if (mouseX >= sx && mouseX <= sx + canvas.textWidth(lines[k], size) && mouseY <= sy && mouseY > sy - canvas.textHeight(size)) {
				if (highlight[id]) {
					col = 0x808080;
				} else {
					col = 0xffffff;
				}
				if (mouseEvent == 1) {
					selected[id] = k;
					clicked[id] = true;
				}
			}
			if (selected[id] == k) {
				if (highlight[id]) {
					col = 0xff0000;
				} else {
					col = 0xc00000;
				}
			}
			canvas.drawString(lines[k], sx, sy, size, col);
			// Advances by the label and separator measured together.
			sx += canvas.textWidth(lines[k] + strings[1], size);
		}

	}

	/**
	 * Read-and-clear; a hidden element returns false without clearing, so its latched click
	 * survives until it is shown.
	 */
	public boolean consumeClick(int box) {
		if (!visible[box]) {
			return false;
		}
		if (clicked[box]) {
			clicked[box] = false;
			return true;
		} else {
			return false;
		}
	}

	protected void drawLine(int x, int y, int width) {
		canvas.drawHorizontalLine(x, y, width, 0);
	}
	
	/**
	 * Holds the value from the last drawList, -1 when no line is hovered.
	 */
	public int getHovered(int id) {
		return hovered[id];
	}

	/**
	 * Kind 2 is drawn by drawFrame, and x,y is the centre.
	 */
	public int addFill(int x, int y, int w, int h) {
		kind[count] = 2;
		visible[count] = true;
		clicked[count] = false;
		posX[count] = x - w / 2;
		posY[count] = y - h / 2;
		width[count] = w;
		height[count] = h;
		return count++;
	}

	/**
	 * Size comes from the canvas sprite tables so the image centres on x,y; the sprite index is
	 * stored in font.
	 */
	public int addImage(int x, int y, int sprite) {
		int w = canvas.spriteWidth[sprite];
		int h = canvas.spriteHeight[sprite];
		kind[count] = 12;
		visible[count] = true;
		clicked[count] = false;
		posX[count] = x - w / 2;
		posY[count] = y - h / 2;
		width[count] = w;
		height[count] = h;
		font[count] = sprite;
		return count++;
	}

	public void drawFrame(int x, int y, int width, int height) {
		// Clipping keeps the texture tiles inside the frame.
		canvas.setClip(x, y, x + width, y + height);
		canvas.fillGradient(x, y, width, height, shadowColor, faceColor);
		// tile the background texture over the frame
		if (textured) {
			// Tiles start aligned down to 64 pixels in x and 32 in y (x 100 starts at 64) and step
			// 128 in each direction at alpha 128.
			for (int tx = x - (x & 0x3f); tx < x + width; tx += 128) {
				for (int ty = y - (y & 0x1f); ty < y + height; ty += 128) {
					canvas.drawSpriteAlpha(tx, ty, 6 + shift, 128);
				}
			}
		}
		// Three-pixel bevel: top and left edges use face, face, then select colors; bottom and
		// right edges use shadow, shadow, then shadowDark.
		canvas.drawHorizontalLine(x, y, width, faceColor);
		canvas.drawHorizontalLine(x + 1, y + 1, width - 2, faceColor);
		canvas.drawHorizontalLine(x + 2, y + 2, width - 4, selectColor);
		canvas.drawVerticalLine(x, y, height, faceColor);
		canvas.drawVerticalLine(x + 1, y + 1, height - 2, faceColor);
		canvas.drawVerticalLine(x + 2, y + 2, height - 4, selectColor);
		canvas.drawHorizontalLine(x, (y + height) - 1, width, shadowColor);
		canvas.drawHorizontalLine(x + 1, (y + height) - 2, width - 2, shadowColor);
		canvas.drawHorizontalLine(x + 2, (y + height) - 3, width - 4, shadowDark);
		canvas.drawVerticalLine((x + width) - 1, y, height, shadowColor);
		canvas.drawVerticalLine((x + width) - 2, y + 1, height - 2, shadowColor);
		canvas.drawVerticalLine((x + width) - 3, y + 2, height - 4, shadowDark);
		canvas.resetClip();
	}

	/**
	 * Kind 1 label; paint centres it on x using its measured width.
	 */
	public int addLabel(int x, int y, String textValue, int size, boolean hasBorder) {
		kind[count] = 1;
		visible[count] = true;
		clicked[count] = false;
		font[count] = size;
		highlight[count] = hasBorder;
		posX[count] = x;
		posY[count] = y;
		texts[count] = textValue;
		return count++;
	}

	protected void drawImage(int x, int y, int sprite) {
		canvas.drawSprite(x, y, sprite);
	}
	
	/**
	 * Accepts any id without checking its kind.
	 */
	public void setFocus(int id) {
		focused = id;
	}

}
