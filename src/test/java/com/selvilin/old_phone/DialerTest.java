/*
 * Drives Dialer through Robolectric by sending raw touch events at computed points on its rotary
 * plate, clicking its buttons, and reading back the number field, vibrator pattern, drawables and
 * started intents. Every touch is placed relative to btnDial's window position. Angles are given
 * in the same clockwise-from-up-plus-220 frame that Trigonometry.getAngle returns, so the helpers
 * invert that mapping. Each test builds a fresh activity with start() and then combines tap, pull
 * and click to act as a user would.
 */
package com.selvilin.old_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.os.Vibrator;
import android.provider.Contacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    /**
     * The touch helpers place ring points at this distance from the centre so that they fall
     * between the inner and outer radius.
     */
    static final float RING = 115; // between the inner (70 px) and outer (160 px) radius at mdpi

    // Sends a touch to the activity's window at the screen position of an angle of Trigonometry on
    // the ring, or at the centre when angle is null.
    static void touch(Activity dialer, int action, Float angle) {
	// The centre is btnDial's window location shifted by 160 on each axis, so touches hit the
	// activity's window and go through its normal dispatch.
	int[] loc = new int[2];
	dialer.findViewById(R.id.btnDial).getLocationInWindow(loc);
	float x = loc[0] + 160, y = loc[1] + 160;
	if (angle != null) {
	    // This inverts Trigonometry.getAngle, where 220 means straight up. For example, angle 220
	    // gives up = 0, which moves y up by 115 and leaves x unchanged. Angle 310 gives up = 90°,
	    // which moves x right by 115.
	    double up = Math.toRadians(angle - 220);
	    x += RING * Math.sin(up);
	    y -= RING * Math.cos(up);
	}
	dialer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    // Puts a finger down and lifts it at the same place
    static void tap(Activity dialer, Float angle) {
	touch(dialer, MotionEvent.ACTION_DOWN, angle);
	touch(dialer, MotionEvent.ACTION_UP, angle);
    }

    // Puts a finger down on the ring at from, turns it clockwise to to in 20 degree steps and lifts it.
    static void pull(Activity dialer, float from, float to) {
	pull(dialer, from, to, MotionEvent.ACTION_UP);
    }

    // The same pull, ended by the given action instead of the lift
    static void pull(Activity dialer, float from, float to, int end) {
	touch(dialer, MotionEvent.ACTION_DOWN, from);
	// Because the loop stops below to, a span that is a multiple of 20 does not send to twice. For
	// 200 to 320 the moves are 220, 240, 260, 280 and 300, then 320 on the next line.
	for (float a = from + 20; a < to; a += 20) {
	    touch(dialer, MotionEvent.ACTION_MOVE, a);
	}
	touch(dialer, MotionEvent.ACTION_MOVE, to);
	touch(dialer, end, to);
    }

    /**
     * Returns the pattern last given to the shadow vibrator, or null when nothing has vibrated.
     */
    static long[] buzz(Activity dialer) {
	return shadowOf((Vibrator) dialer.getSystemService(Activity.VIBRATOR_SERVICE)).getPattern();
    }

    static String number(Activity dialer) {
	return ((EditText) dialer.findViewById(R.id.PhoneNumber)).getText().toString();
    }

    /**
     * Returns the resource id the view's art came from: the image of an ImageView, or the
     * background of any other view.
     */
    static int art(View view) {
	return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
		.getCreatedFromResId();
    }

    static void click(Activity dialer, int... ids) {
	for (int id : ids) {
	    dialer.findViewById(id).performClick();
	}
    }

    /**
     * Samples the animation's matrix at an absolute time. For a rotation by θ the matrix holds sin
     * θ at MSKEW_Y and cos θ at MSCALE_X, so atan2 returns θ in degrees whatever the pivot.
     */
    static float plateAngle(Animation animation, long time) {
	Transformation t = new Transformation();
	animation.initialize(320, 320, 320, 320);
	animation.getTransformation(time, t);
	float[] m = new float[9];
	t.getMatrix().getValues(m);
	return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    static Dialer start() {
	// setup() runs create, start and resume, so the views are laid out before any touch.
	return Robolectric.buildActivity(Dialer.class).setup().get();
    }

    @Test
    public void launcherStartsDialerWithItsScreen() {
	// Uses the intent the launcher would send, which shows the package resolves to Dialer.
	Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
		.getLaunchIntentForPackage("com.selvilin.old_phone");
	Dialer dialer = Robolectric.buildActivity(Dialer.class, launch).setup().get();
	for (int id : new int[] { R.id.PhoneNumber, R.id.btnStar, R.id.btnPlus, R.id.btnAdd, R.id.btnPound,
		R.id.btnDel, R.id.StaticPlate, R.id.RotatingPlate, R.id.btnDial }) {
	    assertTrue(dialer.findViewById(id).isShown());
	}
	assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dialer.getRequestedOrientation());
    }

    @Test
    public void pullingThePlateDialsADigitBuzzesAndTurnsBack() {
	Dialer dialer = start();
	// A 120-degree clockwise pull, which must dial "3" and leave the plate's return animation
	// starting at 120 and ending at 0.
	pull(dialer, 200, 320);
	assertEquals("3", number(dialer));
	assertArrayEquals(new long[] { 700, 70, 70, 70, 70, 70 }, buzz(dialer));
	Animation back = dialer.findViewById(R.id.RotatingPlate).getAnimation();
	assertEquals(120, plateAngle(back, 0), 0.01);
	assertEquals(0, plateAngle(back, back.getDuration()), 0.01);
    }

    @Test
    public void longestPullDialsZeroAndShortOrCancelledOneNothing() {
	Dialer dialer = start();
	// A 40-degree pull is too short: nothing is dialed and nothing vibrates.
	pull(dialer, 200, 240);
	assertEquals("", number(dialer));
	assertNull(buzz(dialer));
	pull(dialer, 40, 350);
	assertEquals("0", number(dialer));
	assertEquals(20, buzz(dialer).length);
	pull(dialer, 200, 320, MotionEvent.ACTION_CANCEL); // the system takes the drag: nothing is dialed
	Animation back = dialer.findViewById(R.id.RotatingPlate).getAnimation();
	// With a start time of 0, getDuration() is the moment the animation ends.
	back.setStartTime(0);
	assertEquals(0, plateAngle(back, back.getDuration()), 0.01);
	// A centre tap here leaves the field at "0".
	tap(dialer, null);
	assertEquals("0", number(dialer));
    }

    @Test
    public void centrePressCallsTheNumber() {
	Dialer dialer = start();
	((EditText) dialer.findViewById(R.id.PhoneNumber)).setText("12#");
	View centre = dialer.findViewById(R.id.btnDial);
	touch(dialer, MotionEvent.ACTION_DOWN, null);
	assertEquals(R.drawable.btn_dial_pressed, art(centre));
	touch(dialer, MotionEvent.ACTION_UP, null);
	assertEquals(R.drawable.btn_dial_normal, art(centre));
	Intent call = shadowOf(dialer).getNextStartedActivity();
	assertEquals(Intent.ACTION_CALL, call.getAction());
	assertEquals("tel:12%23", call.getData().toString());
    }

    @Test
    public void emptyFieldRedialsTheLastNumberAndNothingDialedCallsNothing() {
	Dialer dialer = start();
	tap(dialer, null);
	assertNull(shadowOf(dialer).getNextStartedActivity());
	pull(dialer, 200, 320);
	tap(dialer, null);
	// Consumes the call intent from the queue, so the next read sees only the redial.
	shadowOf(dialer).getNextStartedActivity(); // the call of "3" itself
	click(dialer, R.id.btnDel);
	tap(dialer, null);
	assertEquals("tel:3", shadowOf(dialer).getNextStartedActivity().getData().toString());
    }

    @Test
    public void buttonsEditTheNumberAndItsBackground() {
	Dialer dialer = start();
	View field = dialer.findViewById(R.id.PhoneNumber);
	click(dialer, R.id.btnStar, R.id.btnPlus, R.id.btnPound);
	assertEquals("*+#", number(dialer));
	// The field's background switches to the active art while it holds text and back to the normal
	// art once it is empty.
	assertEquals(R.drawable.txt_number_active, art(field));
	click(dialer, R.id.btnDel);
	assertEquals("*+", number(dialer));
	dialer.findViewById(R.id.btnDel).performLongClick();
	assertEquals("", number(dialer));
	assertEquals(R.drawable.txt_number_normal, art(field));
    }

    @Test
    public void addButtonInsertsTheNumberIntoContacts() {
	Dialer dialer = start();
	click(dialer, R.id.btnPlus);
	click(dialer, R.id.btnAdd);
	Intent insert = shadowOf(dialer).getNextStartedActivity();
	assertEquals(Contacts.Intents.Insert.ACTION, insert.getAction());
	assertEquals("+", insert.getStringExtra(Contacts.Intents.Insert.PHONE));
	// With the field now empty, Add is still expected to send the earlier "+".
	click(dialer, R.id.btnDel, R.id.btnAdd);
	assertEquals("+", shadowOf(dialer).getNextStartedActivity().getStringExtra(Contacts.Intents.Insert.PHONE));
    }

    @Test
    public void addWithoutAContactsAppSaysSo() {
	Dialer dialer = start();
	// With activity checking on, starting an intent that no activity can handle fails, and that
	// failure path shows the toast.
	shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	click(dialer, R.id.btnAdd);
	assertEquals("Contacts not supported", ShadowToast.getTextOfLatestToast());
    }
}
