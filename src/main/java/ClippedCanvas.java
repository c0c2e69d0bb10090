/*
 * Canvas that sends sprite ids to a drawer by numeric range and draws lower ids itself. The
 * thresholds are checked from highest to lowest, so each id lands in exactly one range.
 */
import java.awt.Component;

public final class ClippedCanvas extends BaseCanvas {

	public SpriteDrawer drawer = null;

	public ClippedCanvas(final int width, final int height, final int capacity, final
	Component component) {
		super(width, height, capacity, component);
	}

	// Ids from 5000 upwards are handed to the drawer, offset by the start of their range
	public final void drawPartitioned(final int x, final int y, final int w, final int h,
									  final int style, final int highlight, final int text) {
		// This order matters: testing 5000 first would send every large id there. For example,
		// 45123 fails the 50000 test and reaches drawRange40000 as 5123. The drawer must be
		// assigned before any id of 5000 or more is drawn.
		if (style >= 50000) {
			drawer.drawRange50000(x, y, w, h, style - 50000, highlight, text);
			return;
		}
		if (style >= 40000) {
			drawer.drawRange40000(x, y, w, h, style - 40000, highlight, text);
			return;
		}
		if (style >= 20000) {
			drawer.drawRange20000(x, y, w, h, style - 20000, highlight, text);
			return;
		}
		if (style >= 5000) {
			drawer.drawRange5000(x, y, w, h, style - 5000, highlight, text);
			return;
		}
		// Ids below 5000 go to the base sprite drawing unchanged.
		super.drawSprite(x, y, w, h, style);
	}
}
