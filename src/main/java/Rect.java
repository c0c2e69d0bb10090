/**
 * A plain holder for a rectangle's x, y, width and height, all starting at zero.
 */
public class Rect {

	int rectX = 0;
	int rectY = 0;
	int rectW = 0;
	int rectH = 0;

	public Rect() {
	}
}
