package com.rd.recorder;

import android.view.OrientationEventListener;

class OrientationUtils {

	/**
	 * Snaps a sensor angle (0 to 359) to 0, 90, 180 or 270. The previous value is kept until the
	 * angle is more than 45 + 5 degrees away from it, so the result does not flicker at a boundary.
	 */
	static int calcOrientation(int angle, int previous) {
		if (previous != OrientationEventListener.ORIENTATION_UNKNOWN) {
			int dist = Math.abs(angle - previous);
			// The distance wraps at 360: 350 against 0 is 10, so 0 is kept.
			dist = Math.min(dist, 360 - dist);
			if (dist <= 50) {
				return previous;
			}
		}
		// Rounds to the nearest quarter: 141 gives 186 / 90 * 90 = 180, and 330 gives 360, which
		// is taken back to 0.
		return ((angle + 45) / 90 * 90) % 360;
	}
}
