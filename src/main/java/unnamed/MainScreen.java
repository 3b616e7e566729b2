package unnamed;

final class MainScreen extends ScreenBase {
	MainScreen() {
		// Fixed 240 by 300 screen size passed to ScreenBase.
		super(240, 300);
	}
}
