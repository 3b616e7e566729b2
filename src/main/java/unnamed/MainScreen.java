package unnamed;

final class MainScreen extends FrameBuffer {
	MainScreen() {
		// Fixed 240 by 300 screen size passed to FrameBuffer.
		super(240, 300);
	}
}
