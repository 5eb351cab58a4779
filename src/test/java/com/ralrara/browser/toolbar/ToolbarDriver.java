package com.ralrara.browser.toolbar;

import java.lang.reflect.Field;
import java.util.List;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.ralrara.browser.R;
import com.ralrara.browser.core.BrowserLauncher;
import com.ralrara.browser.core.Main;

/** Drives Main's toolbar as a finger does, for the toolbar and catalog tests. */
class ToolbarDriver {

	private final Main main;

	ToolbarDriver(Main main) {
		this.main = main;
	}

	Gallery gallery() {
		return (Gallery) main.getMainView().findViewById(R.id.menuitem_gallery);
	}

	View button(String name) {
		return main.getMainView().findViewById(ExtensionConfigManager.getInstance().getExtensionConfigByName(name).getId());
	}

	@SuppressWarnings("unchecked")
	static MenuExtension extension(String name) throws Exception {
		Field f = MenuExtensionAdapter.class.getDeclaredField("extensions");
		f.setAccessible(true);
		Field i = MenuExtensionAdapter.class.getDeclaredField("instance");
		i.setAccessible(true);
		for (MenuExtension e : (List<MenuExtension>) f.get(i.get(null))) {
			if (e.getExtensionConfig().getName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * A finger tap on a toolbar button, as the toolbar's touch listener on the gallery gets it.
	 * (The Gallery's own settling scroll is left out: under the test clock it never ends.)
	 */
	void tap(View button) throws Exception {
		View page = (View) button.getParent();
		float x = page.getLeft() + button.getLeft() + button.getWidth() / 2f;
		float y = button.getTop() + button.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(t, t + 50, MotionEvent.ACTION_UP, x, y);
		BrowserLauncher.run(500);
	}

	/** A quick swipe to the left: the next page of buttons. */
	void fling() throws Exception {
		Gallery g = gallery();
		float x = g.getWidth() - 20;
		float y = g.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 4; i++) {
			touch(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y);
		}
		touch(t, t + 50, MotionEvent.ACTION_UP, x - 240, y);
		BrowserLauncher.run(500);
	}

	private void touch(long down, long time, int action, float x, float y) {
		MenuExtensionAdapter.getInstance(main).myGestureListener.onTouch(gallery(),
				MotionEvent.obtain(down, time, action, x, y, 0));
	}
}
