/*
 * Drives the item list of the seeded store, opened from the launcher through Screens, and checks
 * the results both on screen and in the database via mData. Items are written straight into the
 * database with add() before the screen opens, so the screen's own load is what puts them in the
 * list. Dialogs are reached by clicking the add button or by long-pressing a row and picking item
 * 0 (Edit), and are read back with ShadowDialog.getLatestDialog(). Other tests cover the item-name
 * checkbox, removal, sharing, speech input, the round trip to the aisle screen and rebuilding a
 * dialog after the activity is recreated.
 */
package evvara.fastShopper_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListActivityTest {

	/**
	 * Shares the application context with the activities. Tests use it to seed items before a
	 * screen opens and to check what a screen saved.
	 */
	private final ShoppingList mData = new ShoppingList(RuntimeEnvironment.getApplication());

	/**
	 * Finds an aisle of the given store by the text it displays. Throwing an AssertionError that
	 * carries the name makes a misspelled aisle fail the test at once instead of passing a null
	 * on.
	 */
	private Group aisle(final int storeId, final String name) {
		for (Group g : mData.getGroups(storeId)) {
			if (g.toString().equals(name)) {
				return g;
			}
		}
		throw new AssertionError(name);
	}

	private void add(final String name, final String aisle) {
		// Every seeded item goes into store 1, the seeded store that Screens.openStore(0) opens
		// when it is the only store.
		mData.addItem(new ShoppingListItem(0, name, false, aisle(1, aisle)));
	}

	private static List<String> names(final Activity activity) {
		return Screens.texts(activity, R.id.shoppingList, R.id.itemNameText);
	}

	private static View row(final Activity activity, final int pos, final int viewId) {
		return Screens.row(activity, R.id.shoppingList, pos).findViewById(viewId);
	}

	private static Dialog openAddDialog(final Activity activity) {
		activity.findViewById(R.id.addItemButton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static AutoCompleteTextView nameField(final Dialog dialog) {
		return (AutoCompleteTextView) dialog.findViewById(R.id.itemNameText);
	}

	private static String selectedAisle(final Dialog dialog) {
		return ((Spinner) dialog.findViewById(R.id.groupPicker)).getSelectedItem().toString();
	}

	/**
	 * Selects the aisle whose displayed text matches. If none matches, the selection stays as it
	 * was.
	 */
	private static void select(final Dialog dialog, final String aisle) {
		Spinner spinner = (Spinner) dialog.findViewById(R.id.groupPicker);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(aisle)) {
				spinner.setSelection(i);
			}
		}
	}

	@Test
	public void listShowsTheStoreNameAndItemsInAisleOrder() {
		add("Milk", "Dairy");
		add("Apples", "Produce");
		add("Bread", "Bakery");

		// Items are added in the order Dairy, Produce, Bakery. They must be listed in the seeded
		// aisle order instead: Produce is 1st, Dairy 5th and Bakery 6th, giving Apples, Milk,
		// Bread.
		ShoppingListActivity activity = Screens.openStore(0);

		assertEquals("My Store", ((TextView) activity.findViewById(R.id.storeNameText)).getText().toString());
		assertEquals(List.of("Apples", "Milk", "Bread"), names(activity));
	}

	@Test
	public void addDialogOffersAislesAndNamesPreselectsTheLastAisleAndSaves() {
		add("Milk", "Dairy");
		ShoppingListActivity activity = Screens.openStore(0);

		Dialog dialog = openAddDialog(activity);
		assertEquals("Enter new item", shadowOf(dialog).getTitle());
		// The spinner offers the nine aisles of the seeded store.
		assertEquals(9, ((Spinner) dialog.findViewById(R.id.groupPicker)).getCount());
		// The name field's suggestions include the existing item "Milk".
		assertEquals("Milk", nameField(dialog).getAdapter().getItem(0));
		// Typing a name that is already on the list preselects that item's aisle. "Butter" is then
		// saved into the still-selected Dairy.
		nameField(dialog).setText("Milk");
		assertEquals("Dairy", selectedAisle(dialog));
		nameField(dialog).setText("Butter");
		dialog.findViewById(R.id.saveButton).performClick();

		// Both items are in Dairy, and Butter is expected after Milk, not before it as
		// alphabetical order would put it.
		assertEquals(List.of("Milk", "Butter"), names(activity));
		assertEquals("Dairy", mData.getItems(1)[1].getGroup().toString());
	}

	@Test
	public void cancelAndBackCloseTheAddDialogWithoutSaving() {
		ShoppingListActivity activity = Screens.openStore(0);

		Dialog dialog = openAddDialog(activity);
		nameField(dialog).setText("Jam");
		dialog.findViewById(R.id.cancelButton).performClick();
		Dialog next = openAddDialog(activity);
		// Each click builds a new dialog instead of reopening the cancelled one, so text typed
		// before cancelling cannot reappear.
		assertNotSame(dialog, next);

		nameField(next).setText("Tea");
		// A true return means the dialog handled the back key. The next add dialog must again be a
		// new instance, and neither "Jam" nor "Tea" may reach the database.
		assertTrue(next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNotSame(next, openAddDialog(activity));
		assertEquals(0, mData.getItems(1).length);
	}

	@Test
	public void savingInAStoreWithoutAislesShowsAToastAndSavesNothing() {
		// "Empty" sorts before "My Store", so it is stores[0] and row 0. Its single aisle is
		// deleted through the data layer directly, which leaves the store with no aisle at all.
		mData.addStore(new Store(0, "Empty", 0));
		Store empty = mData.getStores()[0];
		mData.deleteGroup(mData.getGroups(empty.getId())[0]);
		ShoppingListActivity activity = Screens.openStore(0);

		Dialog dialog = openAddDialog(activity);
		nameField(dialog).setText("Milk");
		dialog.findViewById(R.id.saveButton).performClick();

		// Only the start of the toast text is checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You don't have any aisle"));
		assertEquals(0, mData.getItems(empty.getId()).length);
	}

	@Test
	public void micButtonIsDisabledWithoutARecognizer() {
		// No activity for the speech-recognition intent is registered in the test package manager
		// here, so the mic button must start disabled.
		Dialog dialog = openAddDialog(Screens.openStore(0));

		assertFalse(dialog.findViewById(R.id.speechEnterItemButton).isEnabled());
	}

	@Test
	public void micButtonFillsTheNameFromTheTopResultWithoutApostrophes() {
		// Registering any activity for the speech-recognition intent is enough to enable the mic
		// button. The package and class names are arbitrary.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "speech.recognizer";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		ShoppingListActivity activity = Screens.openStore(0);
		Dialog dialog = openAddDialog(activity);

		dialog.findViewById(R.id.speechEnterItemButton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
		// The first result is the one used, with its apostrophe dropped: "Joe's Coffee" becomes
		// "Joes Coffee". The second result is ignored.
		ArrayList<String> results = new ArrayList<String>(List.of("Joe's Coffee", "Jo Coffee"));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));

		assertEquals("Joes Coffee", nameField(dialog).getText().toString());
	}

	@Test
	public void checkingAnItemSavesItAndStrikesItThrough() {
		add("Milk", "Dairy");
		add("Bread", "Bakery");
		ShoppingListActivity activity = Screens.openStore(0);
		TextView name = (TextView) row(activity, 0, R.id.itemNameText);
		// The flags are saved before checking the item, so the assertions can compare the
		// strike-through bit alone.
		int plain = name.getPaintFlags();

		row(activity, 0, R.id.isInBasket).performClick();
		assertTrue(mData.getItems(1)[0].isChecked());
		assertEquals(plain | Paint.STRIKE_THRU_TEXT_FLAG, name.getPaintFlags());

		ListView list = (ListView) activity.findViewById(R.id.shoppingList);
		// A row built with no view to reuse must also show the strike-through. Reusing that same
		// view for row 1 (unchecked Bread) must clear it again, so a recycled view keeps no stale
		// flag.
		View built = list.getAdapter().getView(0, null, list);
		assertEquals(plain | Paint.STRIKE_THRU_TEXT_FLAG, ((TextView) built.findViewById(R.id.itemNameText)).getPaintFlags());
		list.getAdapter().getView(1, built, list);
		assertEquals(plain, ((TextView) built.findViewById(R.id.itemNameText)).getPaintFlags());

		row(activity, 0, R.id.isInBasket).performClick();
		assertFalse(mData.getItems(1)[0].isChecked());
		assertEquals(0, name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
	}

	@Test
	public void removeHidesOnlyCheckedItems() {
		add("Milk", "Dairy");
		add("Bread", "Bakery");
		ShoppingListActivity activity = Screens.openStore(0);

		((CheckBox) row(activity, 0, R.id.isInBasket)).setChecked(true);
		activity.findViewById(R.id.removeItemButton).performClick();

		// Only the checked Milk goes. Bread stays on screen, and getItems then returns just the
		// one item.
		assertEquals(List.of("Bread"), names(activity));
		assertEquals(1, mData.getItems(1).length);
	}

	@Test
	public void longPressEditFillsTheDialogAndSaves() {
		add("Milk", "Dairy");
		add("Bread", "Bakery");
		ShoppingListActivity activity = Screens.openStore(0);

		// The first edit dialog opens on row 1 (Bread) and is cancelled. Idling the main looper
		// lets the dismissal finish before the second long-press. The second dialog must then show
		// Milk, proving it is refilled for each item and not left holding Bread.
		Screens.longPressAndChoose(row(activity, 1, R.id.itemNameText), 0);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		Screens.longPressAndChoose(row(activity, 0, R.id.itemNameText), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Edit Item", shadowOf(dialog).getTitle());
		assertEquals("Milk", nameField(dialog).getText().toString());
		assertEquals("Dairy", selectedAisle(dialog));
		nameField(dialog).setText("Oat milk");
		// Moving the item to Bakery must be saved. The list shows it before Bread, which was
		// already in Bakery.
		select(dialog, "Bakery");
		dialog.findViewById(R.id.saveButton).performClick();

		assertEquals(List.of("Oat milk", "Bread"), names(activity));
		assertEquals("Bakery", mData.getItems(1)[0].getGroup().toString());
	}

	/**
	 * Recreating the activity rebuilds the edit dialog from its dialog id alone. Saving must still
	 * update Milk in place: one item named "Oat milk", not a second item.
	 */
	@Test
	public void anEditDialogRebuiltAfterARestartStillEditsItsItem() {
		add("Milk", "Dairy");
		StoreActivity stores = Screens.launch().get();
		Screens.row(stores, R.id.storeListView, 0).findViewById(R.id.storeButton).performClick();
		ActivityController<ShoppingListActivity> controller = Screens.follow(stores, ShoppingListActivity.class);

		Screens.longPressAndChoose(row(controller.get(), 0, R.id.itemNameText), 0);
		// The id under which the activity last showed a managed dialog, here the edit dialog
		// opened just before.
		int shown = shadowOf(controller.get()).getLastShownDialogId();
		Dialog dialog = controller.recreate().get().onCreateDialog(shown);
		assertEquals("Milk", nameField(dialog).getText().toString());
		nameField(dialog).setText("Oat milk");
		dialog.findViewById(R.id.saveButton).performClick();

		assertEquals(1, mData.getItems(1).length);
		assertEquals("Oat milk", mData.getItems(1)[0].toString());
	}

	@Test
	public void shareListSendsOneNameALineOrToastsWhenNoAppTakesIt() {
		add("Milk", "Dairy");
		add("Apples", "Produce");
		ShoppingListActivity activity = Screens.openStore(0);

		Screens.chooseMenu(activity, "Share List");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("FastShopper List for My Store", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Apples\nMilk\n", send.getStringExtra(Intent.EXTRA_TEXT));

		// With activity checking on, starting an intent that nothing resolves throws
		// ActivityNotFoundException. The screen must then show the toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Screens.chooseMenu(activity, "Share List");
		assertEquals("There are no e-mail clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editAislesOpensTheAislesScreenAndReturningClosesTheItemDialog() {
		ShoppingListActivity activity = Screens.openStore(0);
		Dialog dialog = openAddDialog(activity);

		// The aisle screen is started for a result, with the current store id (1) as "store_id".
		Screens.chooseMenu(activity, "Edit Aisles");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GroupMaintenanceActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.intent.getIntExtra("store_id", 0));
		// An aisle is added while the aisle screen is notionally open. On return, even cancelled
		// and with no data, the open item dialog must be closed and the next one must offer ten
		// aisles.
		mData.addGroup("Pets", 1);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

		assertFalse(dialog.isShowing());
		assertEquals(10, ((Spinner) openAddDialog(activity).findViewById(R.id.groupPicker)).getCount());
	}

	/**
	 * Unlike speech input, a typed apostrophe is kept everywhere: in the list, through an edit, in
	 * the name lookup that preselects an aisle, and in the shared text.
	 */
	@Test
	public void aNameWithAnApostropheIsShownSharedAndLookedUpAsTyped() {
		ShoppingListActivity activity = Screens.openStore(0);
		Dialog dialog = openAddDialog(activity);
		nameField(dialog).setText("Joe's Coffee");
		select(dialog, "Dairy");
		dialog.findViewById(R.id.saveButton).performClick();
		assertEquals(List.of("Joe's Coffee"), names(activity));

		Screens.longPressAndChoose(row(activity, 0, R.id.itemNameText), 0);
		dialog = ShadowDialog.getLatestDialog();
		select(dialog, "Frozen");
		dialog.findViewById(R.id.saveButton).performClick();
		assertEquals(List.of("Joe's Coffee"), names(activity));

		// The lookup of "Joe's Coffee" must find the edited item and preselect its new aisle,
		// Frozen.
		dialog = openAddDialog(activity);
		nameField(dialog).setText("Joe's Coffee");
		assertEquals("Frozen", selectedAisle(dialog));

		Screens.chooseMenu(activity, "Share List");
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Joe's Coffee\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
