/*
 * Drives the aisle-editing screen the way a user reaches it: the stores screen is launched, a
 * store is tapped, and "Edit Aisles" is chosen from its menu. Each test then works on the list
 * rows and dialogs. It checks two things: the names the list shows, and the sort positions stored
 * for store 1, read back through mData. Because positions() sorts those positions before returning
 * them, an expected run of 1 to n fails on any gap or duplicate left by an add, delete or swap.
 */
package evvara.fastShopper_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupMaintenanceActivityTest {

	/**
	 * The aisle names of the seeded store in the order the screen must list them. The store in row
	 * 0 of the stores screen is expected to show exactly these.
	 */
	private static final List<String> SEEDED = List.of("Produce", "Bulk goods", "Cereals",
			"Canned goods", "Dairy", "Bakery", "Deli", "Frozen", "Other");

	/**
	 * Built on the same application context as the activities. The tests read store 1's aisles
	 * through it after acting on the screen, and use it to add a second store.
	 */
	private final ShoppingList mData = new ShoppingList(RuntimeEnvironment.getApplication());

	/** Stores screen, the store at pos, menu "Edit Aisles". */
	private static GroupMaintenanceActivity openAisles(final int pos) {
		ShoppingListActivity list = Screens.openStore(pos);
		Screens.chooseMenu(list, "Edit Aisles");
		return Screens.follow(list, GroupMaintenanceActivity.class).get();
	}

	private static List<String> names(final Activity activity) {
		return Screens.texts(activity, R.id.groupsList, R.id.groupNameText);
	}

	/** Store 1's sort positions, in the order the screen lists its aisles. */
	private List<Integer> positions() {
		// Store id 1 is the seeded store, the one openAisles(0) opens while it is the only store.
		Group[] groups = mData.getGroups(1);
		// Sorting puts the positions in display order. After any change, the tests expect the
		// result to count up from 1 with no repeats.
		Arrays.sort(groups, (a, b) -> a.getSortOrder() - b.getSortOrder());
		List<Integer> positions = new ArrayList<Integer>();
		for (Group g : groups) {
			positions.add(g.getSortOrder());
		}
		return positions;
	}

	private static void longPressAndChoose(final Activity activity, final int pos, final int item) {
		// Item 0 of the row's context menu is used as Edit and item 1 as Delete throughout these
		// tests.
		Screens.longPressAndChoose(Screens.row(activity, R.id.groupsList, pos).findViewById(R.id.groupNameText), item);
	}

	private static void click(final Activity activity, final int pos, final int buttonId) {
		Screens.row(activity, R.id.groupsList, pos).findViewById(buttonId).performClick();
	}

	@Test
	public void listsTheStoresAislesInSortOrder() {
		// Row 0 of the stores screen is the seeded store while no other store exists.
		assertEquals(SEEDED, names(openAisles(0)));
	}

	@Test
	public void addedAisleGoesFirstWithoutTies() {
		GroupMaintenanceActivity activity = openAisles(0);

		activity.findViewById(R.id.addNewGroupButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Add New Aisle", shadowOf(dialog).getTitle());
		((EditText) dialog.findViewById(R.id.editGroupNameText)).setText("Apples");
		dialog.findViewById(R.id.saveNewGroupButton).performClick();

		assertEquals("Apples", names(activity).get(0));
		// The nine seeded aisles plus the new one give ten positions. The new aisle takes position
		// 1 and the rest are renumbered rather than sharing a position.
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), positions());
	}

	@Test
	public void longPressEditRenamesTheAisle() {
		GroupMaintenanceActivity activity = openAisles(0);

		// Row 2 is "Cereals" in the seeded order, and the edit dialog must open prefilled with
		// that name.
		longPressAndChoose(activity, 2, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Edit Aisle", shadowOf(dialog).getTitle());
		EditText name = (EditText) dialog.findViewById(R.id.editGroupNameText);
		assertEquals("Cereals", name.getText().toString());
		name.setText("Breakfast");
		dialog.findViewById(R.id.saveNewGroupButton).performClick();

		assertEquals("Breakfast", names(activity).get(2));
	}

	@Test
	public void deleteMovesTheAislesBelowUpAndKeepsTheLastAisle() {
		GroupMaintenanceActivity activity = openAisles(0);

		// Deleting row 1 removes "Bulk goods". The eight aisles left must close the gap and run
		// from 1 to 8.
		longPressAndChoose(activity, 1, 1);
		List<String> expected = new ArrayList<String>(SEEDED);
		expected.remove("Bulk goods");
		assertEquals(expected, names(activity));
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), positions());

		// "Corner shop" sorts before "My Store", so it becomes row 0. Its only aisle is "Other",
		// so deleting that aisle must be refused with a toast and leave the aisle in place.
		mData.addStore(new Store(0, "Corner shop", 0));
		GroupMaintenanceActivity corner = openAisles(0);
		longPressAndChoose(corner, 0, 1);
		assertEquals("You must have at least one aisle.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Other"), names(corner));
	}

	@Test
	public void raiseAndLowerSwapAnAisleWithItsNeighbour() {
		GroupMaintenanceActivity activity = openAisles(0);

		// Lowering row 0 swaps Produce and Bulk goods, so the order becomes Bulk goods, Produce,
		// Cereals. Raising row 2 (Cereals) then swaps it with Produce, giving Bulk goods, Cereals,
		// Produce.
		click(activity, 0, R.id.lowerSortPositionButton);
		click(activity, 2, R.id.raiseSortPositionButton);
		assertEquals(List.of("Bulk goods", "Cereals", "Produce"), names(activity).subList(0, 3));

		// Raising the top row and lowering the last (row 8 of 9) have no neighbour to swap with.
		// They must change nothing, and the positions must still run from 1 to 9.
		click(activity, 0, R.id.raiseSortPositionButton);
		click(activity, 8, R.id.lowerSortPositionButton);
		assertEquals("Bulk goods", names(activity).get(0));
		assertEquals("Other", names(activity).get(8));
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9), positions());
	}
}
