/*
 * Wraps one MoreGamesView created at 240 by 300. It passes page opening, updates, key handling,
 * painting, fonts and data to that view and returns the view's results unchanged.
 */
package unnamed;

public class FrameBuffer {
	private MoreGamesView view = new MoreGamesView(240, 300);
	private static final byte BORDER = 6;
	private static final byte PADDING = 8;

	public FrameBuffer(int width, int height) {
	}

	public final void open(String page) {
		view.open(page);
	}

	public final void update() {
		view.update();
	}

	public final boolean isOpen() {
		return view.isOpen();
	}

	public final void paint(Painter painter) {
		view.paint(painter);
	}

	public final void setFonts(Object[] fonts) {
		view.setFonts(fonts);
	}

	public final byte handleKey(int gameKey) {
		return view.handleKey(gameKey);
	}

	public final void setData(byte[] data) {
		view.setData(data);
	}

	public final boolean hasContent() {
		return view.hasContent();
	}

}
