package unnamed;

public class FrameBuffer {
	private MoreGamesView canvas = new MoreGamesView(240, 300);
	private static final byte BORDER = 6;
	private static final byte PADDING = 8;

	/**
	 * The arguments are not used; the canvas is always 240 by 300.
	 */
	public FrameBuffer(int width, int height) {
	}

	/**
	 * Every method passes straight through to the canvas.
	 */
	public final void open(String text) {
		canvas.addText(text);
	}

	public final void update() {
		canvas.clear();
	}

	public final boolean isOpen() {
		return canvas.isReady();
	}

	public final void paint(Painter painter) {
		canvas.addMessage(painter);
	}

	public final void setFonts(Object[] msg) {
		canvas.addObjects(msg);
	}

	public final byte handleKey(int index) {
		return canvas.getByte(index);
	}

	public final void setData(byte[] buffer) {
		canvas.addBytes(buffer);
	}

	public final boolean hasContent() {
		return canvas.isFinished();
	}

}
