/*
 * Drives a rotary-dial screen. Touches on the dial view are turned into angles by
 * Trigonometry.getAngle. A drag that starts on the ring turns the plate forward. On release, the
 * swept angle picks a digit, which is appended to the number field and signalled by that many
 * vibration pulses. A press and release on the centre calls the typed or last-used number. The
 * fields angle, angleStart, angleOld, moveFlag and dialFlag carry state from ACTION_DOWN through
 * ACTION_MOVE to ACTION_UP or ACTION_CANCEL, and are reset after each digit or cancel.
 */
package com.selvilin.old_phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

public class Dialer extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
	TextWatcher {

    // Image plate
    private ImageView RotatingPlate;
    private ImageView btnDial;

    /**
     * Squared radii in pixels, set in onCreate. A touch whose squared distance from the centre
     * lies strictly between them is on the ring; at or inside innerRadius it is on the call
     * centre.
     */
    private int outerRadius, innerRadius;
    private Drawable mTextActiveBackground, mTextNormalBackground;

    private EditText mPhoneNumber; // Number view
    private RotateAnimation mRotator;
    private SharedPreferences mPreferences; // Preferences

    private final int MS_VIBRO = 70; // Single vibro duration
    private final int MS_VIBRO_WAIT = 700; // Pause before first vibro

    /**
     * Ratio of the inner squared radius to the outer one; at 240 dpi this gives 57600 and a
     * rounded 11025, that is 240 px and 105 px.
     */
    private final float R2 = 0.19140625f;
    /**
     * A swept angle of 100° gives floor(100 / 27.69) = 3, minus 1, so digit 2 in onTouch.
     */
    private final float NUM_DEGREE = 27.69f; // Angle for 1 digit
    private final float MAX_STOP_DEGREE = 30; // Max stop anim
    private final float MIN_STOP_DEGREE = 0;
    private final float MIN_ANIMATE_DEGREE = 5;
    private final float MAX_ANGLE_DIFF = 90;

    /**
     * angle is the latest accepted touch angle, angleStart is where the count begins, and angleOld
     * is the last angle that passed the ACTION_MOVE filter.
     */
    private float angle = 0, angleStart = 0;
    private float angleOld = 0;

    /**
     * moveFlag marks a normal-mode drag begun on the ring; dialFlag marks a press begun on the
     * centre, so a release there may call.
     */
    private boolean moveFlag = false;
    private boolean dialFlag = false;

    /**
     * Index k holds the pattern that gives k + 1 pulses; the list is filled in onCreate.
     */
    private ArrayList<long[]> mPatternList = new ArrayList<long[]>(); // Vibro pattern
    /**
     * Survives clearing the field, so a centre press with an empty field calls this number again.
     */
    private String mLastNumber = new String(); // Last sent number
    private int mDigit = -1; // Digit

    // Vibro pattern
    private long[] pattern(int length) {
	int i;
	long tPattern[] = new long[length];

	// Android patterns alternate off and on times, starting with off, so length 2n gives a 700 ms
	// wait, then n pulses of 70 ms with 70 ms gaps.
	tPattern[0] = MS_VIBRO_WAIT;
	for (i = 1; i < length; i++) {
	    tPattern[i] = MS_VIBRO;
	}
	return tPattern;
    }

    // Vibrate
    private void vibrate(int digit) {
	boolean vibrate = mPreferences.getBoolean(getResources().getString(R.string.vibro_key), true);

	if (vibrate) {
	    Vibrator vibro = (Vibrator) getSystemService(VIBRATOR_SERVICE);

	    // Repeat index -1 plays the pattern once; index d gives d + 1 pulses, so callers pass the
	    // digit minus one.
	    vibro.vibrate(mPatternList.get(digit), -1);
	}
    }

    // Animate
    private void animate(float fromDegrees, float toDegrees, long durationMillis) {
	mRotator = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
		Animation.RELATIVE_TO_SELF, 0.5f);

	mRotator.setDuration(durationMillis);
	mRotator.setFillEnabled(true);
	// Fill-after holds the plate at toDegrees when the animation ends; ACTION_MOVE relies on this
	// with zero-duration animations.
	mRotator.setFillAfter(true);

	RotatingPlate.startAnimation(mRotator);
    }

    // Perform dial
    private void performDial() {
	// @TODO: normal parse
	String mLastNumberUri = mLastNumber.replace("#", "%23");

	// Only # is escaped, because a raw # in the URI would start a fragment and cut the number.
	startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mLastNumberUri)));
    }

    // Add contact
    private void addContact() {
	Intent intent = new Intent(Contacts.Intents.Insert.ACTION);

	try {
	    intent.setType(Contacts.People.CONTENT_ITEM_TYPE);
	    intent.putExtra(Contacts.Intents.Insert.PHONE, mLastNumber);
	    startActivity(intent);
	} catch (ActivityNotFoundException ex) {
	    Toast.makeText(getApplicationContext(), "Contacts not supported", 1000).show();
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main);

	mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	int i; // Count cycle

	ImageButton btnDel = (ImageButton) findViewById(R.id.btnDel);

	mPhoneNumber = (EditText) findViewById(R.id.PhoneNumber);
	RotatingPlate = (ImageView) findViewById(R.id.RotatingPlate);
	RotatingPlate.setDrawingCacheEnabled(true);
	btnDial = (ImageView) findViewById(R.id.btnDial);

	Resources r = getResources();
	mTextActiveBackground = r.getDrawable(R.drawable.txt_number_active);
	mTextNormalBackground = r.getDrawable(R.drawable.txt_number_normal);

	// Pattern list
	for (i = 1; i < 11; i++) {
	    mPatternList.add(pattern(2 * i));
	}

	btnDel.setOnLongClickListener(this);
	// Every dial touch arrives here, in this view's coordinates, and is measured against half the
	// plate's width and height.
	btnDial.setOnTouchListener(this);

	// Squared radii of the dial ring, compared with the squared touch distance
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	outerRadius = dm.densityDpi * dm.densityDpi;
	innerRadius = Math.round(outerRadius * R2);
    }

    public void onResume() {
	super.onResume();
	boolean orientation = mPreferences.getBoolean(getResources().getString(R.string.orientation_key), false);

	if (orientation) {
	    // Follow the sensor orientation
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	} else {
	    // Force portrait orientation
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.menu, menu);
	return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
	// Lets afterTextChanged switch the field background between active and normal as text appears
	// and disappears.
	mPhoneNumber.addTextChangedListener(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case R.id.preferences:
	    // Start new preferences screen
	    Intent intent = new Intent();
	    intent.setClass(this, Preferences.class);
	    startActivity(intent);
	    return true;
	}
	return false;
    }

    // Long button
    public boolean onLongClick(View view) {
	switch (view.getId()) {
	case R.id.btnDel: // Clear the whole number
	    mPhoneNumber.getText().clear();
	    return true;
	}
	return false;
    }

    // Ordinary push button
    public void onClick(View view) {
	switch (view.getId()) {
	case R.id.btnStar:
	    mPhoneNumber.append("*");
	    break;
	case R.id.btnPlus:
	    mPhoneNumber.append("+");
	    break;
	case R.id.btnAdd:
	    // With an empty field, mLastNumber is kept, so the contact form gets the previously used
	    // number.
	    if (mPhoneNumber.length() > 0) {
		mLastNumber = mPhoneNumber.getText().toString();
	    }
	    addContact();
	    break;
	case R.id.btnPound:
	    mPhoneNumber.append("#");
	    break;
	case R.id.btnDel:
	    // A synthetic delete key removes the character before the cursor, as typing would.
	    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
	    mPhoneNumber.onKeyDown(KeyEvent.KEYCODE_DEL, event);
	    break;
	default:
	    break;
	}
    }

    // Touch event
    public boolean onTouch(View v, MotionEvent event) {
	// Rotating plate center
	float xc = RotatingPlate.getWidth() / 2;
	float yc = RotatingPlate.getHeight() / 2;
	// Last touch coords
	float x = event.getX();
	float y = event.getY();

	// Squared distance, compared directly with the squared radii, so no square root is needed.
	double distance = Math.pow(x - xc, 2) + Math.pow(y - yc, 2);

	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN: {
	    boolean quickMode = mPreferences.getBoolean(getResources().getString(R.string.quick_key), false);

	    // If the ring is touched
	    if (outerRadius > distance && distance > innerRadius) {
		RotatingPlate.clearAnimation();
		// Normal mode records where the drag starts. Quick mode keeps this absolute position,
		// leaves moveFlag false, and the release turns it into a digit.
		angle = Trigonometry.getAngle(x - xc, y - yc);

		if (!quickMode) {
		    angleStart = angle; // Start angle
		    angleOld = angle; // New angle
		    // Allow moving
		    moveFlag = true;
		} else {
		    angleStart = 0; // Counted from 0, not from an earlier plain touch
		}
	    }

	    if (innerRadius >= distance) {
		btnDial.setImageResource(R.drawable.btn_dial_pressed);
		dialFlag = true;
	    }
	    return false;
	}
	case MotionEvent.ACTION_UP: {
	    btnDial.setImageResource(R.drawable.btn_dial_normal);

	    // A call is placed only when both press and release fall on the centre.
	    if (innerRadius >= distance && dialFlag) {
		if (mPhoneNumber.length() > 0) {
		    mLastNumber = mPhoneNumber.getText().toString();
		}

		// With neither a typed nor a previous number, nothing is called.
		if (mLastNumber.length() > 0) {
		    performDial();
		}
	    }

	    // If plate had rotated
	    if (angle != angleStart) {
		// A touch that never moved in normal mode leaves angle equal to angleStart, so this branch
		// and the digit are skipped.
		mDigit = (int) Math.floor((angle - angleStart) / NUM_DEGREE) - 1;

		if (moveFlag) {
		    // Rotate the plate back
		    animate(angle - angleStart, 0, Math.round(angle) * 5);
		} else {
		    // An absolute angle of 100° first gives 2, then 10 − 2 = 8.
		    mDigit = 10 - mDigit; // Quick mode: digit counted from the other end
		}

		// Only 1 to 10 are dialled; 10 appends "0" and vibrates ten pulses.
		if (mDigit > 0 && mDigit < 11) {
		    mPhoneNumber.append(Integer.toString(mDigit % 10));
		    // Vibrate digit
		    vibrate(mDigit - 1);
		}

		mDigit = -1; // Reset state
		angleStart = 0;
		angleOld = angleStart;
		angle = angleStart; // Actually all angles = 0 now
	    }
	    moveFlag = false; // don't allow moving
	    dialFlag = false;
	    break;
	}
	case MotionEvent.ACTION_MOVE: {
	    if (moveFlag) {
		// New touch coords
		angle = Trigonometry.getAngle(x - xc, y - yc);
		// FIXME Ugly way to avoid first hyst
		if (angleStart < MAX_STOP_DEGREE)
		    angleStart = angle;
		// Braking hyst limited by:
		if ((MIN_STOP_DEGREE < angle && angle < MAX_STOP_DEGREE) || // MAX_STOP_DEGREE
			(angle < angleStart) || // Backward movement is not allowed
			Math.abs(angle - angleOld) < MIN_ANIMATE_DEGREE || // FIXME Ugly way to avoid second hyst
			Math.abs(angle - angleOld) > MAX_ANGLE_DIFF) { // To prevent long jumps
		    // A rejected step restores the last accepted angle, so ACTION_UP counts only accepted
		    // rotation and the plate stays where it was.
		    angle = angleOld;
		} else {
		    // Forward movement (animation)
		    animate(angle - angleStart, angle - angleStart, 0);
		    angleOld = angle;
		}
	    }
	    break;
	}
	case MotionEvent.ACTION_CANCEL: {
	    // A touch that the system takes dials nothing: the centre and the plate go back, all reset.
	    btnDial.setImageResource(R.drawable.btn_dial_normal);
	    // Only a ring drag turned the plate, so only that needs the animation back to 0°.
	    if (moveFlag) {
		animate(angle - angleStart, 0, Math.round(angle) * 5);
	    }
	    angleStart = 0;
	    angleOld = angleStart;
	    angle = angleStart;
	    moveFlag = false;
	    dialFlag = false;
	    break;
	}
	default:
	    return true;
	}
	return false;
    }

    public void afterTextChanged(Editable s) {
	if (mPhoneNumber.length() > 0) {
	    mPhoneNumber.setBackgroundDrawable(mTextActiveBackground);
	} else {
	    mPhoneNumber.setBackgroundDrawable(mTextNormalBackground);
	}
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
