/*
 * Checks that drawPartitioned hands each style to the SpriteDrawer method for its range, with the
 * id taken relative to the range start, and draws styles below 5000 as scaled sprites.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ClippedCanvasTest {

	@Test
	void stylesGoToDrawerByRangeAndLowStylesDrawScaledSprites() {
		List<String> calls = new ArrayList<String>();
		ClippedCanvas canvas = new ClippedCanvas(200, 200, 5000, null);
		canvas.drawer = new SpriteDrawer() {
			public void drawRange5000(int x, int y, int w, int h, int id, int highlight, int text) {
				calls.add("5000:" + id);
			}

			public void drawRange20000(int x, int y, int w, int h, int id, int highlight, int text) {
				calls.add("20000:" + id);
			}

			public void drawRange40000(int x, int y, int w, int h, int id, int highlight, int text) {
				calls.add("40000:" + id);
			}

			public void drawRange50000(int x, int y, int w, int h, int id, int highlight, int text) {
				calls.add("50000:" + id);
			}
		};
		for (int style : new int[] {45000, 50001, 20000, 5000}) {
			canvas.drawPartitioned(0, 0, 10, 10, style, 0, 0);
		}
		// 45000 falls in the 40000 range with id 5000, and 50001 falls in the 50000 range with id
		// 1.
		assertEquals(List.of("40000:5000", "50000:1", "20000:0", "5000:0"), calls);

		canvas.fillRect(0, 0, 4, 4, 0x00ff00);
		canvas.captureSprite(4999, 0, 0, 4, 4);
		canvas.drawPartitioned(100, 100, 40, 20, 4999, 0, 0);
		// The 4 by 4 sprite is stretched to 40 by 20 at 100,100, so it covers 100..139 by
		// 100..119; 139,119 is green and 140,120 is outside.
		assertEquals(0x00ff00, canvas.image.getRGB(139, 119) & 0xffffff);
		assertEquals(0, canvas.image.getRGB(140, 120) & 0xffffff);
		// The sprite draw added no drawer call.
		assertEquals(4, calls.size());
	}
}
