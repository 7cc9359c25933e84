package com.prirara.zeo.utils.keyguard;

public class CallProximityManager {

	/** The screen that decides whether proximity tracking runs during its call. */
	public interface ProximityDirector {

		boolean shouldActivateProximity();

		void onProximityTrackingChanged(boolean trackingEnabled);
	}
}
