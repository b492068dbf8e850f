/*
 * Gives a point's clockwise angle in degrees from straight up, with y growing downward, then moves
 * the zero line by SHIFT.
 */
package com.selvilin.old_phone;

public class Trigonometry {
	// Offset of the start line for the dial plate
	private static final int SHIFT = 220;
	
	public static float getAngle(float x, float y) {
		float angle = 0;
		
		// Radians to degrees
		double radToDegree = 180 / Math.PI;

		if (x == 0) {
			if (y > 0) {
				angle = 180;
			}
		} else {
			if (x > 0 && y <= 0) {
				angle = (float) (0 + Math.atan(Math.abs(x / y)) * radToDegree);
			}
			if (x > 0 && y > 0) {
				angle = (float) (90 + Math.atan(Math.abs(y / x)) * radToDegree);
			}
			if (x < 0 && y > 0) {
				angle = (float) (180 + Math.atan(Math.abs(x / y)) * radToDegree);
			}
			if (x < 0 && y <= 0) {
				angle = (float) (270 + Math.atan(Math.abs(y / x)) * radToDegree);
			}
		}
		// Move the start line
		if (angle + SHIFT > 360) {
			angle = angle + SHIFT - 360;
		} else {
			angle += SHIFT;
		}
		return angle;
	}
}
