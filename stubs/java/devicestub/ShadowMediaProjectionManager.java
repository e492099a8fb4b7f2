/*
 * Device stand-in (see README): the system's screen-capture grant. The request intent is answered
 * by answer(activity, granted), standing in for the user's choice in the system dialog;
 * getMediaProjection gives a projection only for a granted answer.
 */
package devicestub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

	static final String ACTION_REQUEST = "devicestub.action.SCREEN_CAPTURE";
	static final String EXTRA_GRANTED = "devicestub.extra.GRANTED";

	/**
	 * Unlike the platform's intent, which opens the system's consent dialog, this intent has an
	 * action no activity handles, so only answer() can deliver the result that getMediaProjection
	 * accepts.
	 */
	@Implementation
	protected Intent createScreenCaptureIntent() {
		return new Intent(ACTION_REQUEST);
	}

	@Implementation
	protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
		if (resultCode != Activity.RESULT_OK || resultData == null
				|| !resultData.getBooleanExtra(EXTRA_GRANTED, false)) {
			return null;
		}
		return ReflectionHelpers.callConstructor(MediaProjection.class,
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
				ClassParameter.from(IMediaProjection.class, null));
	}

	/**
	 * Answers the activity's pending screen-capture request as the user would: granted or refused.
	 * Returns false when the activity has asked for none.
	 */
	public static boolean answer(Activity activity, boolean granted) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
		if (request == null || !ACTION_REQUEST.equals(request.intent.getAction())) {
			return false;
		}
		shadow.getNextStartedActivityForResult();
		Intent grant = granted ? new Intent().putExtra(EXTRA_GRANTED, true) : null;
		shadow.receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant);
		return true;
	}
}
