/*
 * Builds a panel of fills, labels, a button, a list and input fields on a fresh canvas for each
 * test, paints it into the canvas image and checks pixels. Clicks go in through update and are
 * read back once through consumeClick. Keys go to the focused field through handleKey. A full
 * strip or list is checked to drop or scroll to its newest lines.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UiPanelTest {

	BaseCanvas canvas;
	UiPanel panel;

	@BeforeAll
	static void loadFont() {
		// Font 0 is registered once, since the font list is static and shared by every canvas.
		BaseCanvas.loadData("Dialog-BOLD-13".getBytes());
	}

	@BeforeEach
	void build() {
		canvas = new BaseCanvas(512, 346, 10, null);
		panel = new UiPanel(canvas, 20);
	}

	@Test
	void panelDrawsAndTakesMouseAndKeys() {
		panel.addFill(100, 50, 120, 40);
		panel.addLabel(100, 50, "Go", 0, true);
		int button = panel.addButton(100, 50, 120, 40);
		int list = panel.addList(200, 100, 150, 60, 0, 3, false);
		for (int line = 0; line < 3; line++) {
			panel.setLine(list, line, "line " + line);
		}
		int field = panel.addInput(100, 200, 120, 20, 0, 10, false, true);
		int other = panel.addListBox(300, 250, 120, 20, 0, 10, false, true);
		panel.paint();
		// The fill is given by its centre, so 120 by 40 at 100,50 has its top-left corner at
		// 40,30.
		assertNotEquals(0, canvas.image.getRGB(40, 30), "frame edge");
		assertTrue(countPixels(0xffffff, 85, 40, 30, 20) > 0, "label text");

		panel.update(100, 50, 1, 1);
		assertTrue(panel.consumeClick(button));
		// A click is reported only once.
		assertFalse(panel.consumeClick(button));

		int height = canvas.textHeight(0);
		// The rows that fit in 60 pixels are centred, and the first baseline sits 5/6 of a row
		// down; with a height of 15, 60 / 15 * 15 = 60 leaves no slack, so the baseline is 112.
		int firstBaseline = 100 + height * 5 / 6 + (60 - 60 / height * height) / 2;
		panel.update(205, firstBaseline + height - height / 2, 1, 0);
		panel.paint();
		assertEquals(1, panel.selected[list]);
		assertTrue(panel.consumeClick(list));

		// Clicking the first field gives it focus.
		panel.update(100, 200, 1, 0);
		panel.paint();
		panel.setText(field, "abc");
		panel.handleKey(8);
		assertEquals("ab", panel.getText(field));
		panel.handleKey('x');
		assertEquals("ab", panel.getText(field), "no allowed characters: the list is hidden");
		// Enter reports the focused field as clicked.
		panel.handleKey(13);
		assertTrue(panel.consumeClick(field));
		// Tab moves focus to the other field, so the next backspace edits only that field.
		panel.handleKey(9);
		panel.setText(other, "q");
		panel.handleKey(8);
		assertEquals("", panel.getText(other));
		assertEquals("ab", panel.getText(field));
	}

	@Test
	void stripDropsOldestLineAndShowsScrollBarWhenFull() {
		int strip = panel.addListBoxStrip(100, 100, 150, 40, 0, 4, true);
		for (String line : new String[] {"a", "b", "c", "d", "e"}) {
			panel.appendLine(strip, line, true);
		}
		// A fifth line in a strip of 4 drops the oldest line, "a".
		assertEquals(4, panel.lines[strip]);
		assertArrayEquals(new String[] {"b", "c", "d", "e"}, panel.lineTexts[strip]);
		panel.paint();
		// Seeking sets scroll to the line count less the rows that fit; with a height of 15, 40 /
		// 15 = 2 rows, so scroll is 2.
		assertEquals(4 - 40 / canvas.textHeight(0), panel.scroll[strip], "seek scrolls to the end");
		// The scroll bar takes the right 12 pixels, with a black outline and a coloured track
		// inside it.
		assertEquals(0, canvas.image.getRGB(100 + 150 - 12, 100) & 0xffffff, "scroll bar outline");
		assertNotEquals(0, canvas.image.getRGB(100 + 150 - 6, 100 + 20) & 0xffffff, "scroll bar track");
	}

	@Test
	void listSeekScrollsToTheLastLines() {
		int list = panel.addList(100, 100, 150, 40, 0, 6, true);
		for (int line = 0; line < 6; line++) {
			panel.appendLine(list, "line " + line, true);
		}
		panel.paint();
		// With six lines, seeking likewise scrolls to 6 less the visible rows.
		assertEquals(6 - 40 / canvas.textHeight(0), panel.scroll[list], "seek scrolls to the end");
		assertTrue(countPixels(0xffffff, 102, 100, 100, 40) > 0, "the last lines are drawn");
	}

	int countPixels(int color, int x, int y, int w, int h) {
		int count = 0;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				if ((canvas.image.getRGB(i, j) & 0xffffff) == color) {
					count++;
				}
			}
		}
		return count;
	}
}
