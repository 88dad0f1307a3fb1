package unnamed;

/**
 * The program's menu. Its navigation buttons stand in a bar, the view that the menu anchors at
 * the bottom; the entries go to the scrolling window.
 */
public class Menu extends MenuScreen {

	// Rows of the widget template table
	private static final int BAR = 2;
	private static final int BACK_BUTTON = 3;
	private static final int SELECT_BUTTON = 4;

	protected int mapStyle(int side) {
		return side == 0 ? BACK_BUTTON : SELECT_BUTTON;
	}

	protected Widget findViewOf(Widget root) {
		return root.findByViewId(BAR);
	}

	protected Widget attachWidget(Widget root, Widget widget) {
		Widget window = root.findByFlags(64);
		return window != null ? window : root;
	}

	/**
	 * A new item focuses its first entry and plays the menu's sound.
	 */
	protected void onItemChanged(int itemId) {
		Widget entry = rootWidget.findByFlags(40);
		if (entry != null) {
			focusWidget(entry);
		}
		engine.playSound(0);
	}

	/**
	 * The focused widget is drawn active.
	 */
	public void focusWidget(Widget widget) {
		super.focusWidget(widget);
		if (widget == focusedWidget) {
			widget.setActive(true);
		}
	}

	public void deactivateWidget(Widget widget) {
		super.deactivateWidget(widget);
		widget.setActive(false);
	}

}
