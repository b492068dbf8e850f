/*
 * Tests the Preferences screen the way a user reaches it, through Dialer's menu. It stops Dialer,
 * runs Preferences from the intent the menu started, and restarts Dialer once the screen finishes.
 * The controller and dialer are instance fields, so each test method gets its own Dialer under
 * JUnit. toggle flips a single check box by its key string, and the tests then check Dialer's
 * behaviour with the DialerTest helpers.
 */
package com.selvilin.old_phone;

import static com.selvilin.old_phone.DialerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    final ActivityController<Dialer> controller = Robolectric.buildActivity(Dialer.class).setup();
    final Dialer dialer = controller.get();

    // Opens Preferences from Dialer's menu, as the user does
    Preferences open() {
	assertTrue(shadowOf(dialer).clickMenuItem(R.id.preferences));
	Intent intent = shadowOf(dialer).getNextStartedActivity();
	// Pauses and stops Dialer as the system would when another activity covers it, so the later
	// restart in toggle follows a real lifecycle.
	controller.pause().stop();
	return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    // Taps a check box on the Preferences screen, then goes back to Dialer
    void toggle(int keyId) {
	Preferences preferences = open();
	ListView list = preferences.getListView();
	for (int i = 0; i < list.getCount(); i++) {
	    // Rows are matched by the key string resource, so toggle does not depend on row order, and
	    // every row is cast to CheckBoxPreference. Clicking a row flips its check box.
	    if (((CheckBoxPreference) list.getItemAtPosition(i)).getKey().equals(dialer.getString(keyId))) {
		list.performItemClick(list.getChildAt(i), i, i);
	    }
	}
	preferences.finish();
	// Dialer is brought back through restart and resume, as when the user returns from the screen.
	controller.restart().resume();
    }

    @Test
    public void menuOpensTheThreeCheckBoxes() {
	ListView list = open().getListView();
	// The rows are expected in this order: vibration, orientation, then quick.
	int[][] expected = { { R.string.vibro_title, R.string.vibro_summary },
		{ R.string.orientation_title, R.string.orientation_summary },
		{ R.string.quick_title, R.string.quick_summary } };
	assertEquals(3, list.getCount());
	for (int i = 0; i < 3; i++) {
	    CheckBoxPreference box = (CheckBoxPreference) list.getItemAtPosition(i);
	    assertEquals(dialer.getString(expected[i][0]), box.getTitle());
	    assertEquals(dialer.getString(expected[i][1]), box.getSummary());
	    assertTrue(list.getChildAt(i).isShown());
	}
    }

    @Test
    public void vibrationOffDialsWithoutBuzz() {
	toggle(R.string.vibro_key);
	pull(dialer, 200, 320);
	assertEquals("3", number(dialer));
	// With vibration on, the same pull buzzes, so this null shows that the toggle took effect.
	assertNull(buzz(dialer));
    }

    @Test
    public void orientationOnFollowsTheSensor() {
	toggle(R.string.orientation_key);
	// Without the toggle Dialer asks for portrait, as the launcher test expects.
	assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, dialer.getRequestedOrientation());
    }

    @Test
    public void quickModeDialsTheTouchedHole() {
	// Before quick mode is on, a tap on the ring dials nothing. Once it is on, a tap at 125 dials
	// "7".
	tap(dialer, 150f);
	assertEquals("", number(dialer));
	toggle(R.string.quick_key);
	tap(dialer, 125f);
	assertEquals("7", number(dialer));
    }
}
