package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.view.KeyEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A held Back key becomes DOWN then LONG_REPEAT; a LONG_REPEAT answered DONE swallows the UP. */
@RunWith(RobolectricTestRunner.class)
public class KeyHandlerTest
{
	@Test
	public void longPressDoneSwallowsUpWhileShortPressGetsUp()
	{
		final List<KeyHandler.Stage> stages = new ArrayList<KeyHandler.Stage>();
		KeyHandler keys = new KeyHandler((code, evt, stage, repeat) -> {
			stages.add(stage);
			return stage == KeyHandler.Stage.LONG_REPEAT ? KeyHandler.State.DONE : KeyHandler.State.INTERESTED;
		});
		int code = KeyEvent.KEYCODE_BACK;
		long held = ViewConfiguration.getLongPressTimeout();

		// Long press: a repeat before the timeout is not yet a long press.
		assertTrue(keys.doKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0)));
		assertTrue(keys.doKeyDown(code, new KeyEvent(0, 50, KeyEvent.ACTION_DOWN, code, 1)));
		assertTrue(keys.doKeyDown(code, new KeyEvent(0, held, KeyEvent.ACTION_DOWN, code, 2)));
		assertTrue(keys.doKeyUp(code, new KeyEvent(0, held + 10, KeyEvent.ACTION_UP, code, 0)));
		assertEquals(List.of(KeyHandler.Stage.DOWN, KeyHandler.Stage.LONG_REPEAT), stages);

		// Short press.
		stages.clear();
		keys.doKeyDown(code, new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, code, 0));
		assertTrue(keys.doKeyUp(code, new KeyEvent(1000, 1050, KeyEvent.ACTION_UP, code, 0)));
		assertEquals(List.of(KeyHandler.Stage.DOWN, KeyHandler.Stage.UP), stages);
	}
}
