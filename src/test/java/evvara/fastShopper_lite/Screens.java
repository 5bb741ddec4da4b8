package evvara.fastShopper_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app from its launcher intent, as a launcher would, and moves through its screens. */
final class Screens {

	private Screens() {
	}

	static ActivityController<StoreActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(StoreActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(StoreActivity.class, launcher).setup();
	}

	/** The row at pos of the list listId, as laid out on screen. */
	static View row(final Activity activity, final int listId, final int pos) {
		ListView list = (ListView) activity.findViewById(listId);
		shadowOf(list).populateItems();
		return list.getChildAt(pos);
	}

	/** The text of the view viewId in each row of the list listId. */
	static List<String> texts(final Activity activity, final int listId, final int viewId) {
		ListView list = (ListView) activity.findViewById(listId);
		shadowOf(list).populateItems();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
		}
		return texts;
	}

	/** Long-presses view and picks item of the context menu that opens. */
	static void longPressAndChoose(final View view, final int item) {
		view.performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	/** Starts the activity that from started last, checking that it is of that class. */
	static <T extends Activity> ActivityController<T> follow(final Activity from, final Class<T> next) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(next, intent).setup();
	}

	/** Picks the options menu item with this title, as the activity builds its menu. */
	static void chooseMenu(final Activity activity, final String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return;
			}
		}
		throw new AssertionError(title);
	}

	/** Taps the store at pos of the stores screen. */
	static ShoppingListActivity openStore(final int pos) {
		StoreActivity stores = launch().get();
		row(stores, R.id.storeListView, pos).findViewById(R.id.storeButton).performClick();
		return follow(stores, ShoppingListActivity.class).get();
	}
}
