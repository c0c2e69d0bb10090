/**
 * Draws the styles that ClippedCanvas.drawPartitioned hands on, one method per range; the id is
 * the style less the start of its range. The caller implements it and sets ClippedCanvas.drawer.
 */
public interface SpriteDrawer {

	void drawRange5000(int x, int y, int w, int h, int id, int highlight, int text);

	void drawRange20000(int x, int y, int w, int h, int id, int highlight, int text);

	void drawRange40000(int x, int y, int w, int h, int id, int highlight, int text);

	void drawRange50000(int x, int y, int w, int h, int id, int highlight, int text);
}
