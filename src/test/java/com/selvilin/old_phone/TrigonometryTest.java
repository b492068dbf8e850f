package com.selvilin.old_phone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigonometryTest {

    @Test
    public void anglesRunClockwiseFromUpTurnedBy220() {
	// On the axes, then one point in each quadrant (y grows downward)
	float[][] cases = { { 0, -1, 220 }, { 1, 0, 310 }, { 0, 1, 40 }, { -1, 0, 130 }, { 0, 0, 220 },
		{ 1, -1, 265 }, { 1, 1, 355 }, { -1, 1, 85 }, { -1, -1, 175 } };
	for (float[] c : cases) {
	    assertEquals(c[0] + "," + c[1], c[2], Trigonometry.getAngle(c[0], c[1]), 0.001);
	}
    }
}
