/*
 * Calls ShoppingList directly on the application context, with no screen involved. The tests check
 * the frequently used items query, a store's count of unchecked items with lookup by id, and
 * opening a database left at schema version 10 by older code. The first two start from the seeded
 * data: store 1, "My Store", with nine aisles. The upgrade test replaces the database file before
 * the first read.
 */
package evvara.fastShopper_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final ShoppingList mData = new ShoppingList(mContext);

	private void addTo(final Group aisle, final String name, final boolean checked) {
		mData.addItem(new ShoppingListItem(0, name, checked, aisle));
	}

	@Test
	public void frequentlyUsedItemsAreTheTenMostFrequentOrNull() {
		// The new store gets id 2 and has no items yet. It must get null rather than an empty
		// array.
		mData.addStore(new Store(0, "Corner shop", 0));
		assertNull(mData.getFrequentlyUsedItems(mData.getStores()[0].getId()));

		// With two more aisles, store 1 has 11. One "Ann's" item per aisle plus two extra in
		// "Joe's" gives 13 rows with the same name. The result is capped at 10, and the first
		// entry is the one in "Joe's", which holds three of them.
		mData.addGroup("Joe's", 1);
		mData.addGroup("Pets", 1);
		for (Group aisle : mData.getGroups(1)) {
			addTo(aisle, "Ann's", false);
			if (aisle.toString().equals("Joe's")) {
				addTo(aisle, "Ann's", false);
				addTo(aisle, "Ann's", false);
			}
		}

		ShoppingListItem[] frequent = mData.getFrequentlyUsedItems(1);
		assertEquals(10, frequent.length);
		assertEquals("Ann's", frequent[0].toString());
		assertEquals("Joe's", frequent[0].getGroup().toString());

		// The only aisle of the store with id 2. Milk appears twice, once checked, and ranks
		// first. The four rows yield three entries, one per distinct name.
		Group corner = mData.getGroups(2)[0];
		addTo(corner, "Tea", false);
		addTo(corner, "Jam", false);
		addTo(corner, "Milk", true);
		addTo(corner, "Milk", false);
		frequent = mData.getFrequentlyUsedItems(2);
		assertEquals(3, frequent.length);
		assertEquals("Milk", frequent[0].toString());
	}

	@Test
	public void getStoreCountsUncheckedItemsAndThrowsForAnUnknownId() throws Exception {
		// Index 4 of the seeded order is Dairy.
		Group dairy = mData.getGroups(1)[4];
		addTo(dairy, "Milk", false);
		addTo(dairy, "Eggs", true);

		Store store = mData.getStore(1);
		assertEquals("My Store", store.toString());
		// Only the unchecked Milk counts. The checked Eggs are left out of the total of 1.
		assertEquals(1, store.getCount());
		// Any exception type is accepted for an id that matches no store.
		assertThrows(Exception.class, () -> mData.getStore(42));
	}

	@Test
	public void upgradeFromVersion10RemovesCheckedItemsWithOrWithoutTheColumn() {
		// The same upgrade is run twice: once with an old item table that has no is_removed
		// column, and once with one that does.
		for (String isRemoved : new String[] { "", ", is_removed integer default 0" }) {
			// The file is deleted first so that each pass starts from a freshly built version-10
			// database.
			mContext.deleteDatabase("fast_shopper.db");
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("fast_shopper.db"), null);
			old.execSQL("CREATE TABLE stores ( store_id integer primary key autoincrement, name text);");
			old.execSQL("CREATE TABLE groups (group_id integer primary key autoincrement, name text, sort_position integer, store_id integer);");
			old.execSQL("CREATE TABLE shopping_list ( item_id integer primary key autoincrement, name text, is_checked integer, group_id integer" + isRemoved + ");");
			old.execSQL("INSERT INTO stores (name) values ('My Store');");
			old.execSQL("INSERT INTO groups (name, sort_position, store_id) values ('Dairy', 1, 1);");
			old.execSQL("INSERT INTO shopping_list (name, is_checked, group_id) values ('Milk', 1, 1);");
			old.execSQL("INSERT INTO shopping_list (name, is_checked, group_id) values ('Bread', 0, 1);");
			// Version 10 is lower than the one the app opens with, so the next read must upgrade
			// the file. The checked Milk is removed and only the unchecked Bread remains.
			old.setVersion(10);
			old.close();

			ShoppingListItem[] items = mData.getItems(1);
			assertEquals(1, items.length);
			assertEquals("Bread", items[0].toString());
		}
	}
}
