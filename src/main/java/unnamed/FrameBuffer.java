package unnamed;

public class FrameBuffer {
	private Canvas canvas = new Canvas(240, 300);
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
	public final void drawText(String text) {
		canvas.addText(text);
	}

	public final void clearBuffer() {
		canvas.clear();
	}

	public final boolean isReady() {
		return canvas.isReady();
	}

	public final void drawMessage(Painter painter) {
		canvas.addMessage(painter);
	}

	public final void drawObjects(Object[] msg) {
		canvas.addObjects(msg);
	}

	public final byte readByte(int index) {
		return canvas.getByte(index);
	}

	public final void drawBytes(byte[] buffer) {
		canvas.addBytes(buffer);
	}

	public final boolean isDone() {
		return canvas.isFinished();
	}

}
