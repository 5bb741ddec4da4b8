/*
 * Covers the stores screen launched from the launcher intent. It checks the seeded store and its
 * nine aisles, the ad request made at start, adding and renaming stores through dialogs, opening a
 * store with its extras, and refreshing the unchecked-item counts on resume. ShadowAdView stands
 * in for the banner's loadAd and records the request in a static field. The field outlives a
 * single test, so the test that reads it clears it before launching. instrumentedPackages lets
 * Robolectric apply that shadow to a class outside the Android framework.
 */
package evvara.fastShopper_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreActivityTest.ShadowAdView.class, instrumentedPackages = "com.google.ads")
public class StoreActivityTest {

	/** Records the request that the banner is asked to load. */
	@Implements(AdView.class)
	public static class ShadowAdView extends ShadowView {
		/**
		 * Static, so it is shared by every test in the class. It must be reset before a test that
		 * checks it.
		 */
		static AdRequest sRequest;

		@Implementation
		protected void loadAd(final AdRequest request) {
			sRequest = request;
		}
	}

	static List<String> buttonTexts(final StoreActivity activity) {
		return Screens.texts(activity, R.id.storeListView, R.id.storeButton);
	}

	static Button storeButton(final StoreActivity activity, final int pos) {
		return (Button) Screens.row(activity, R.id.storeListView, pos).findViewById(R.id.storeButton);
	}

	@Test
	public void startShowsTheSeededStoreAndAsksForAnAd() {
		ShadowAdView.sRequest = null;
		StoreActivity activity = Screens.launch().get();

		// Each button shows the store name with its count of unchecked items.
		assertEquals(List.of("My Store (0)"), buttonTexts(activity));
		assertNotNull(ShadowAdView.sRequest);
		Group[] aisles = new ShoppingList(activity).getGroups(1);
		assertEquals(9, aisles.length);
	}

	@Test
	public void addStoreSavesItWithAisleOtherAndSortsIgnoringCase() {
		StoreActivity activity = Screens.launch().get();

		// "corner shop" must come before "My Store". A case-sensitive order would put it after,
		// since 'c' (99) sorts after 'M' (77).
		activity.findViewById(R.id.addStoreButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Add New Store", shadowOf(dialog).getTitle());
		((TextView) dialog.findViewById(R.id.editStoreNameText)).setText("corner shop");
		dialog.findViewById(R.id.saveNewStoreButton).performClick();

		assertEquals(List.of("corner shop (0)", "My Store (0)"), buttonTexts(activity));
		Store added = new ShoppingList(activity).getStores()[0];
		// The new store must hold the aisle "Other".
		assertEquals("Other", new ShoppingList(activity).getGroups(added.getId())[0].toString());

		activity.findViewById(R.id.addStoreButton).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.editStoreNameText)).setText("never saved");
		// Cancelling saves nothing, so there are still two stores.
		dialog.findViewById(R.id.cancelNewStoreButton).performClick();
		assertEquals(2, new ShoppingList(activity).getStores().length);
	}

	@Test
	public void longPressEditRenamesTheStore() {
		// Added before launch, so "Corner shop" is row 0 and "My Store" is row 1.
		new ShoppingList(RuntimeEnvironment.getApplication()).addStore(new Store(0, "Corner shop", 0));
		ActivityController<StoreActivity> controller = Screens.launch();
		StoreActivity activity = controller.get();

		// The first edit dialog is closed with back and the looper is idled before the second
		// long-press. The second dialog must then show "My Store", so each dialog is filled for
		// the store that was pressed.
		Screens.longPressAndChoose(storeButton(activity, 0), 0);
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		Screens.longPressAndChoose(storeButton(activity, 1), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Edit Store", shadowOf(dialog).getTitle());
		TextView name = (TextView) dialog.findViewById(R.id.editStoreNameText);
		assertEquals("My Store", name.getText().toString());
		name.setText("Market");
		dialog.findViewById(R.id.saveNewStoreButton).performClick();

		// The renamed store keeps its sorted place, after "Corner shop".
		assertEquals(List.of("Corner shop (0)", "Market (0)"), buttonTexts(activity));

		Screens.longPressAndChoose(storeButton(activity, 0), 0);
		int shown = shadowOf(activity).getLastShownDialogId();
		// The recreated activity must rebuild the edit dialog from its id alone, still filled with
		// the store last pressed.
		dialog = controller.recreate().get().onCreateDialog(shown);
		assertEquals("Corner shop", ((TextView) dialog.findViewById(R.id.editStoreNameText)).getText().toString());
	}

	@Test
	public void tapOpensTheStoreAndCountsFollowOnResume() {
		ActivityController<StoreActivity> controller = Screens.launch();
		StoreActivity activity = controller.get();

		storeButton(activity, 0).performClick();
		// Opening a store passes its id and name as the "store_id" and "store_name" extras.
		Intent opened = Screens.follow(activity, ShoppingListActivity.class).getIntent();
		assertEquals(1, opened.getIntExtra("store_id", 0));
		assertEquals("My Store", opened.getStringExtra("store_name"));

		ShoppingList shoppingList = new ShoppingList(activity);
		Group dairy = shoppingList.getGroups(1)[3];
		shoppingList.addItem(new ShoppingListItem(0, "Milk", false, dairy));
		shoppingList.addItem(new ShoppingListItem(0, "Eggs", false, dairy));
		// The items are written behind the screen's back. Only pause and resume must refresh the
		// count to 2 and show the button in bold.
		controller.pause().resume();
		assertEquals(List.of("My Store (2)"), buttonTexts(activity));
		assertEquals(Typeface.BOLD, storeButton(activity, 0).getTypeface().getStyle());

		for (ShoppingListItem item : shoppingList.getItems(1)) {
			item.setChecked(true);
			shoppingList.updateItem(item);
		}
		// With every item checked, the count drops to 0 and the button is no longer bold. A null
		// typeface is accepted as not bold.
		controller.pause().resume();
		assertEquals(List.of("My Store (0)"), buttonTexts(activity));
		assertTrue((storeButton(activity, 0).getTypeface() == null)
				|| !storeButton(activity, 0).getTypeface().isBold());
	}
}
