package evvara.fastShopper_lite;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app from its launcher intent, as a launcher would. */
final class Screens {

	private Screens() {
	}

	static ActivityController<StoreActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(StoreActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(StoreActivity.class, launcher).setup();
	}
}
