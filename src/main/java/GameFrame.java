/*
 * A top-level AWT window that hosts the applet's drawing and input. Requested sizes get extra
 * height for the title bar, and painting is sent back to the handler. Drawing is shifted through
 * an overridden getGraphics, and mouse coordinates are moved to match before each event is passed
 * to the handler.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

public class GameFrame extends Frame {
	
	int width = 0;
	int height = 0;
	int insetMode = 0;
	int titleHeight = 0;
	LoaderApplet handler = null;
	Graphics graphics = null;

	public GameFrame(final LoaderApplet handler, final int w, final int h, final String title,
			final boolean resizable, final boolean isTall) {
		// Extra height added to every resize so the requested size is left for drawing after the
		// title bar.
		this.titleHeight = 28;
		this.width = w;
		this.height = h;
		this.handler = handler;
		if (isTall)
			this.titleHeight = 48;
		else
			this.titleHeight = 28;
		setTitle(title);
		setResizable(resizable);
		// The frame is shown before it is resized and before graphics are fetched, so getGraphics
		// has a displayed component to draw on.
		show();
		toFront();
		resize(width, height);
		// Uses the overridden getGraphics, so the cached context already carries the offset.
		graphics = getGraphics();
	}

	@Override
	public final void paint(final Graphics g) {
		handler.paint(g);
	}

	@Override
	public void resize(int width, int height) {
		// For example, resize(512, 346) with isTall false asks AWT for 512 by 374.
		super.resize(width, height + titleHeight);
	}

	@Override
	public Graphics getGraphics() {
		Graphics g = super.getGraphics();
		// Mode 0 moves drawing 24 pixels down, below the title bar. Any other mode moves it 5
		// pixels left instead.
		if (insetMode == 0) {
			g.translate(0, 24);
		} else {
			g.translate(-5, 0);
		}
		return g;
	}

	@Override
	public boolean handleEvent(final Event event) {
		// Mouse y is shifted by the same 24 pixels that getGraphics translates by
		if (event.id == Event.KEY_PRESS) {
			handler.keyDown(event, event.key);
		} else if (event.id == Event.KEY_RELEASE) {
			handler.keyUp(event, event.key);
		} else if (event.id == Event.MOUSE_DOWN) {
			handler.mouseDown(event, event.x, event.y - 24);
		} else if (event.id == Event.MOUSE_DRAG) {
			handler.mouseDrag(event, event.x, event.y - 24);
		} else if (event.id == Event.MOUSE_UP) {
			handler.mouseUp(event, event.x, event.y - 24);
		} else if (event.id == Event.MOUSE_MOVE) {
			handler.mouseMove(event, event.x, event.y - 24);
		} else if (event.id == Event.WINDOW_DESTROY) {
			handler.destroy();
		} else if (event.id == Event.ACTION_EVENT) {
			handler.action(event, event.target);
		} else if (event.id == Event.KEY_ACTION) {
			handler.keyDown(event, event.key);
		} else if (event.id == Event.KEY_ACTION_RELEASE) {
			handler.keyUp(event, event.key);
		}
		// Every event counts as handled, including kinds that no branch matches, so none is passed
		// on to other handlers.
		return true;
	}
}
