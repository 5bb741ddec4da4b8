package evvara.fastShopper_lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class ShoppingList {
	
    /**
     * Column and table names. NAME, STORE_NAME and GROUP_NAME are all "name", so joined queries
     * must qualify them with the table.
     */
    private static final class ShoppingListConstants {

        // prevent instantiation
        private ShoppingListConstants() {
	};

	// shopping list
	public static final String SHOPPING_LIST_TABLE = "shopping_list";
	public static final String ITEM_ID = "item_id";
	public static final String NAME = "name";
	public static final String IS_CHECKED = "is_checked";
	public static final String GROUP_ID = "group_id";
	public static final String IS_REMOVED = "is_removed";
	// stores
	public static final String STORES = "stores";
	public static final String STORE_ID = "store_id";
	public static final String STORE_NAME = "name";
	// groups
	public static final String GROUPS = "groups";
	public static final String GROUP_NAME = "name";
	public static final String SORT_POSITION = "sort_position"; 
    }

    /**
     * Each public method opens a database from this helper and closes it before returning.
     */
    private FastShopperOpenHelper mDbHelper;

    public ShoppingList(Context context) {
	mDbHelper = new FastShopperOpenHelper(context);
    }

    public final ShoppingListItem[] getFrequentlyUsedItems(int storeId) {

    	SQLiteDatabase theDatabase = mDbHelper.getReadableDatabase();

        // The GROUP BY covers item name, group id, group name and sort position, so COUNT counts
        // the rows of each item in each group, whether checked or removed; SQLite takes is_checked
        // from one row of each. Only the 10 largest counts are kept.
        Cursor theCursor = theDatabase.rawQuery(
    		// count the # of times each item occurs, sort by item count, limit to 10 items
    		"SELECT name , is_checked , group_id , sort_position , group_name FROM ( SELECT DISTINCT "
    		+ ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.NAME + " as name "
            + " , " + ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.IS_CHECKED + " as is_checked "
    		+ " , " + ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.GROUP_ID + " as group_id "
            + ", " + ShoppingListConstants.GROUPS + "." + ShoppingListConstants.GROUP_NAME + " as group_name "
            + ", " + ShoppingListConstants.GROUPS + "." + ShoppingListConstants.SORT_POSITION + " as sort_position "
            + ", COUNT(" + ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.NAME + ") as 'name_count' FROM "
    		+ ShoppingListConstants.SHOPPING_LIST_TABLE + " INNER JOIN " 
    		+ ShoppingListConstants.GROUPS + " on " + ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.GROUP_ID 
            + "=" + ShoppingListConstants.GROUPS + "." + ShoppingListConstants.GROUP_ID +" WHERE " + ShoppingListConstants.GROUPS 
	    + "." + ShoppingListConstants.STORE_ID + "=" + storeId + " GROUP BY " + ShoppingListConstants.SHOPPING_LIST_TABLE + "." 
    		+ ShoppingListConstants.NAME + " , " + ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.GROUP_ID 
    		+ ", " + ShoppingListConstants.GROUPS + "." + ShoppingListConstants.GROUP_NAME
    		+ ", " + ShoppingListConstants.GROUPS + "." + ShoppingListConstants.SORT_POSITION
    		+ " ORDER BY name_count DESC LIMIT 10) as all_items" , null);
        theCursor.moveToFirst();

        // Stays null when the store has no rows, so callers get null here rather than an empty
        // array.
        ShoppingListItem theArray[] = null;
        // create ShoppingListItem[] and populate
        if (theCursor.getCount() > 0) {
        	theArray = new ShoppingListItem[theCursor.getCount()];
        	for (int i = 0; i < theCursor.getCount(); i++) {
        		// Column order comes from the outer SELECT: 0 name, 1 is_checked, 2 group_id, 3
        		// sort_position, 4 group_name. Id 0 is used because no item_id is selected.
        		theArray[i] = new ShoppingListItem(0, theCursor.getString(0).replace("''", "'"), theCursor.getInt(1) == 1,
        				new Group(theCursor.getInt(2), theCursor.getString(4).replace("''", "'"), theCursor.getInt(3)));
        		theCursor.moveToNext();
        	}
        }
        theCursor.close();
        theDatabase.close();
        return theArray;
    }

    public final ShoppingListItem[] getItems(int storeId) {
        SQLiteDatabase theDatabase = mDbHelper.getReadableDatabase();
        
        // Get the items of shopping_list filtered by the passed in store Id
        Cursor theItemCursor = theDatabase.rawQuery("SELECT " + ShoppingListConstants.SHOPPING_LIST_TABLE + "." +
        		ShoppingListConstants.ITEM_ID + " , " + ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.NAME + " , " +
        		ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.IS_CHECKED + " , " + ShoppingListConstants.SHOPPING_LIST_TABLE
        		+ "." + ShoppingListConstants.GROUP_ID + " FROM " + ShoppingListConstants.SHOPPING_LIST_TABLE + " LEFT OUTER JOIN " 
        		+ ShoppingListConstants.GROUPS + " on " + ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.GROUP_ID 
        		+ "=" + ShoppingListConstants.GROUPS + "." + ShoppingListConstants.GROUP_ID +" WHERE " + ShoppingListConstants.IS_REMOVED 
        		+ " = 0 and  " + ShoppingListConstants.GROUPS + "." + ShoppingListConstants.STORE_ID + "=" + storeId, null);
        
        // Get all the groups 
        SQLiteQueryBuilder theQueryBuilder = new SQLiteQueryBuilder();
	theQueryBuilder.setTables(ShoppingListConstants.GROUPS);
        Cursor theGroupsCursor = theQueryBuilder.query(theDatabase, new String[]
		        { ShoppingListConstants.GROUP_ID,
				ShoppingListConstants.GROUP_NAME, ShoppingListConstants.SORT_POSITION}, 
				null, null , null , null , null); 
        
        theItemCursor.moveToFirst();
        theGroupsCursor.moveToFirst();
        
        ArrayList<ShoppingListItem> theItemArrayList = new ArrayList<ShoppingListItem>();
        
        // Every group is scanned for every item, so the work grows as items times groups.
        int theCurrentItemGroupId;
        // iterate through all of the items
        for (int i = 0; i < theItemCursor.getCount(); i++)
        {
        	// get the groupId from this item
        	theCurrentItemGroupId = theItemCursor.getInt(3);
        	// Fallback group for an item whose group_id matches no row in the groups table.
        	Group theCurrentItemsGroup = new Group(0, "blank", 0);
        	// iterate through all of the groups
        	for (int j = 0; j < theGroupsCursor.getCount(); j++)
        	{
        		// if this item's group id matches the current group's id, then set the items group to this one
        		if (theGroupsCursor.getInt(0) == theCurrentItemGroupId)
        		{
        			// the group for this item has been found
        			theCurrentItemsGroup = new Group(theGroupsCursor.getInt(0), 
        					theGroupsCursor.getString(1).replace("''", "'"), theGroupsCursor.getInt(2));
        			// Leaves the groups cursor on the matched row; the moveToFirst below rewinds
        			// it before the next item.
        			break;
        		}
        		// the item's group has not been found yet, keep looking
        		theGroupsCursor.moveToNext();
        	}
        	// reset the Groups cursor to the top
        	theGroupsCursor.moveToFirst();
        	// Column order follows the item SELECT: 0 item_id, 1 name, 2 is_checked, 3 group_id.
        	theItemArrayList.add(new ShoppingListItem(theItemCursor.getInt(0), 
                	theItemCursor.getString(1).replace("''", "'"), theItemCursor.getInt(2) == 1, theCurrentItemsGroup));
        			
        	// move to the next item
        	theItemCursor.moveToNext();
        }
        
        theItemCursor.close();
        theGroupsCursor.close();
        theDatabase.close();
	
        // create a new array of ShoppingListItems the size of the item list
	ShoppingListItem[] theItemList = new ShoppingListItem[theItemArrayList.size()];
        return theItemArrayList.toArray(theItemList);
    }

    public final String[] getPreviousItemNames(int storeId) {
        SQLiteQueryBuilder theQueryBuilder = new SQLiteQueryBuilder();
        theQueryBuilder.setTables(ShoppingListConstants.SHOPPING_LIST_TABLE);
        SQLiteDatabase theDatabase = mDbHelper.getReadableDatabase();
        // Distinct is applied to names as stored, with quotes doubled, and across every store. The
        // doubling is undone after reading.
        Cursor theCursor = theDatabase.rawQuery("SELECT DISTINCT " + ShoppingListConstants.NAME + 
        		" FROM " + ShoppingListConstants.SHOPPING_LIST_TABLE, null);
        // An empty table yields an empty array, not null.
        String[] theArray = new String[theCursor.getCount()];
        theCursor.moveToFirst();
        for (int i = 0; i < theCursor.getCount(); i++) {
        	theArray[i] = theCursor.getString(0).replace("''", "'");
        	theCursor.moveToNext();
        }
        theCursor.close();
        theDatabase.close();
        return theArray;
    }

    public final void addItem(ShoppingListItem selectedItem) {

        // Create a new map of values, using column names as keys
        ContentValues newMapValues = new ContentValues();
        // Single quotes are stored doubled. The readers in this class reverse this with
        // replace("''", "'"). For example, Joe's is stored as Joe''s.
        newMapValues.put(ShoppingListConstants.NAME, selectedItem.toString().replace("'", "''"));
        newMapValues.put(ShoppingListConstants.IS_CHECKED, selectedItem.isChecked() ? 1 : 0);
        newMapValues.put(ShoppingListConstants.GROUP_ID, selectedItem.getGroup().getId());
        newMapValues.put(ShoppingListConstants.IS_REMOVED, 0);

        // Insert the new row, returning the primary key value of the new row
        SQLiteDatabase theDatabase = mDbHelper.getWritableDatabase();
        // insert returns -1 on failure. The database is closed before the exception is thrown, so
        // no handle is left open.
        long theRowId = theDatabase.insert(ShoppingListConstants.SHOPPING_LIST_TABLE, null, newMapValues);
        theDatabase.close();
        if (theRowId < 1)
            throw new SQLException("Unable to insert row");
    }

    /**
     * Soft delete: the row is kept with is_removed = 1. getItems skips such rows, but the
     * frequency query and the store item counts still see them.
     */
    public final void removeItem(ShoppingListItem selectedItem) {
        // Create a new map of values, using column names as keys
        ContentValues newMapValues = new ContentValues();
        newMapValues.put(ShoppingListConstants.IS_REMOVED, 1);
        SQLiteDatabase theDatabase = mDbHelper.getWritableDatabase();
        // mark the item's row as removed
        theDatabase.update(ShoppingListConstants.SHOPPING_LIST_TABLE, newMapValues, ShoppingListConstants.ITEM_ID + " = "
                + selectedItem.getId(), null);
        theDatabase.close();
    }

    public final void updateItem(ShoppingListItem selectedItem) {
        // UPDATE the shopping list
        // create the update contentValues bundle
        ContentValues newMapValues = new ContentValues();
        newMapValues.put(ShoppingListConstants.IS_CHECKED, selectedItem.isChecked() ? 1 : 0);
        newMapValues.put(ShoppingListConstants.NAME, selectedItem.toString().replace("'", "''"));
        // With no group, group_id keeps its current value.
        if (selectedItem.getGroup() != null)
            newMapValues.put(ShoppingListConstants.GROUP_ID, selectedItem.getGroup().getId());

        SQLiteDatabase theDatabase = mDbHelper.getWritableDatabase();
        // update the main item's values
        theDatabase.update(ShoppingListConstants.SHOPPING_LIST_TABLE, newMapValues, ShoppingListConstants.ITEM_ID + " = "
                + selectedItem.getId(), null);
        theDatabase.close();
    }

    /**
     * Returns null when no row in this store's groups has this exact name. The name is bound as a
     * parameter with its quotes doubled, so it is matched against the stored form.
     */
    public final Group getLastGroupUsedByItem(String itemName, int passedInStoreId) {
        SQLiteDatabase theDatabase = mDbHelper.getReadableDatabase();
        // get the last groupId used by this item
        Cursor theCursor = theDatabase.rawQuery("SELECT " + ShoppingListConstants.SHOPPING_LIST_TABLE + "."
                + ShoppingListConstants.GROUP_ID + " FROM " + ShoppingListConstants.SHOPPING_LIST_TABLE + " JOIN " + ShoppingListConstants.GROUPS 
                + " on " + ShoppingListConstants.GROUPS + "." + ShoppingListConstants.GROUP_ID + " = " + ShoppingListConstants.SHOPPING_LIST_TABLE 
                + "." + ShoppingListConstants.GROUP_ID +
                "  WHERE " + ShoppingListConstants.SHOPPING_LIST_TABLE + "." + ShoppingListConstants.NAME + " = ?"
                + " and  " + ShoppingListConstants.GROUPS + "." + ShoppingListConstants.STORE_ID + " = " + passedInStoreId
                + " ORDER BY " + ShoppingListConstants.ITEM_ID + " desc", new String[] { itemName.replace("'", "''") });

        Group theLastGroupUsedByItem = null;

        if (theCursor.getCount() > 0) {
            theCursor.moveToFirst();
            // The first query closes its cursor and reuses the variable for the group lookup
            // below.
            final int lastGroupIDUsed = theCursor.getInt(0);
            theCursor.close();

            SQLiteQueryBuilder theQueryBuilder = new SQLiteQueryBuilder();
	    theQueryBuilder.setTables(ShoppingListConstants.GROUPS);
            theCursor = theQueryBuilder.query(theDatabase, new String[] { ShoppingListConstants.GROUP_ID,
                    ShoppingListConstants.GROUP_NAME, ShoppingListConstants.SORT_POSITION}, ShoppingListConstants.GROUP_ID + " = " + lastGroupIDUsed,
                            null, null, null, null);
            // The join in the first query guarantees the group existed at that moment, so this
            // cursor is expected to have a row.
            theCursor.moveToFirst();
            theLastGroupUsedByItem = new Group(theCursor.getInt(0), theCursor.getString(1).replace("''", "'"),
                    theCursor.getInt(2));
            theDatabase.close();
            theCursor.close();

        } else {
            theCursor.close();
            theDatabase.close();

        }

        return theLastGroupUsedByItem;

    }

    public final Group[] getGroups(int storeId) {

	

	SQLiteQueryBuilder theQueryBuilder = new SQLiteQueryBuilder();

	theQueryBuilder.setTables(ShoppingListConstants.GROUPS);

	SQLiteDatabase theDatabase = mDbHelper.getReadableDatabase();

	Cursor theCursor = theQueryBuilder.query(theDatabase, new String[] { ShoppingListConstants.GROUP_ID,
		ShoppingListConstants.GROUP_NAME, ShoppingListConstants.SORT_POSITION }, 
		        ShoppingListConstants.STORE_ID + " = " + storeId, null, null, null, "name");

	ArrayList<Group> theGroupArrayList = new ArrayList<Group>();

	theCursor.moveToFirst();

	for (int i = 0; i < theCursor.getCount(); i++) {

	    theGroupArrayList.add(new Group(theCursor.getInt(0), theCursor.getString(1)
		    .replace("''", "'"), theCursor.getInt(2)));
	    theCursor.moveToNext();
	}
	theCursor.close();
	theDatabase.close();

	Group[] theGroups = new Group[theGroupArrayList.size()];
	return theGroupArrayList.toArray(theGroups);
    }

    /**
     * Groups are read before the writable database is opened; getGroups closes its own handle.
     */
    public final void addGroup(String name, int passedInStoreId) {

    // get all of the groups so that they can be updated
    final Group[] allGroups = getGroups(passedInStoreId);

    SQLiteDatabase theDatabase = mDbHelper.getWritableDatabase();

    // iterate through all of the groups and increment their sort order, making room at 1
    for (int i = 0; i < allGroups.length; i++) {
        // create the contentValue bundle
        ContentValues newMapValues = new ContentValues();
        // add sort order to the ContentValues
        newMapValues.put(ShoppingListConstants.SORT_POSITION, allGroups[i].getSortOrder() + 1);
        // update the groups table
        theDatabase.update(ShoppingListConstants.GROUPS, newMapValues, ShoppingListConstants.GROUP_ID + " = "
                + allGroups[i].getId(), null);
    }

    // Create a new map of values, using column names as keys
    ContentValues newMapValues = new ContentValues();
    // Quotes are doubled here, matching the unescaping done when groups are read.
    newMapValues.put(ShoppingListConstants.GROUP_NAME, name.replace("'", "''"));
    // The new group goes at sort position 1.
    newMapValues.put(ShoppingListConstants.SORT_POSITION, 1);
    newMapValues.put(ShoppingListConstants.STORE_ID, passedInStoreId);

    // Insert the new row
    theDatabase.insert(ShoppingListConstants.GROUPS, null, newMapValues);
    theDatabase.close();
    }

    public final void saveGroup(Group theGroup) {
	// Create a new map of values, using column names as keys
	ContentValues newMapValues = new ContentValues();
	newMapValues.put(ShoppingListConstants.GROUP_NAME, theGroup.toString().replace("'", "''"));
	newMapValues.put(ShoppingListConstants.SORT_POSITION, theGroup.getSortOrder());
	SQLiteDatabase theDatabase = mDbHelper.getWritableDatabase();
	// Update the group's row
	theDatabase.update(ShoppingListConstants.GROUPS, newMapValues, ShoppingListConstants.GROUP_ID + " = "
		+ theGroup.getId(), null);
	theDatabase.close();
    }

    public final void deleteGroup(Group group) {
	SQLiteDatabase theDatabase = mDbHelper.getWritableDatabase();
	theDatabase.delete(ShoppingListConstants.GROUPS, ShoppingListConstants.GROUP_ID + " = " + group.getId(), null);
	theDatabase.close();
    }

    public final void addStore(Store theStore)
    {
        // Create a new map of values, using column names as keys
        ContentValues newMapValues = new ContentValues();
        newMapValues.put(ShoppingListConstants.STORE_NAME, theStore.toString().replace("'", "''"));
        // Insert the new row, returning the primary key value of the new row
        SQLiteDatabase theDatabase = mDbHelper.getWritableDatabase();
        long theStoreID =  theDatabase.insert(ShoppingListConstants.STORES, null, newMapValues);
        theDatabase.close();
        // Each new store gets a default group named Other. The new store_id is the rowid returned
        // by insert.
        addGroup("Other", (int) theStoreID);
    }

    public final void saveStore(Store theStore) {
        // Create a new map of values, using column names as keys
        ContentValues newMapValues = new ContentValues();
        newMapValues.put(ShoppingListConstants.STORE_NAME, theStore.toString().replace("'", "''"));
        SQLiteDatabase theDatabase = mDbHelper.getWritableDatabase();
        // Update the store's row
        theDatabase.update(ShoppingListConstants.STORES, newMapValues, ShoppingListConstants.STORE_ID + " = "
                + theStore.getId(), null);
        theDatabase.close();
    }
    
    /**
     * Throws when the id does not match exactly one store.
     */
    public final Store getStore(int passedInStoreId) throws Exception 
    {

        Store theStore;
        SQLiteDatabase theDatabase = mDbHelper.getReadableDatabase();

        // get the store by the id
        Cursor theCursor = theDatabase.rawQuery("SELECT " + ShoppingListConstants.STORE_ID + ", " + ShoppingListConstants.STORE_NAME
                + " FROM " + ShoppingListConstants.STORES + " WHERE " + ShoppingListConstants.STORE_ID + " = " + passedInStoreId,
                null);
        theCursor.moveToFirst();
        
        // Get the item count for this store
        Cursor theItemCountCursor = theDatabase.rawQuery("SELECT count(" + ShoppingListConstants.ITEM_ID + ") FROM " +
        		ShoppingListConstants.SHOPPING_LIST_TABLE + " WHERE " + ShoppingListConstants.IS_CHECKED + " = 0 " +
        		"AND " + ShoppingListConstants.GROUP_ID + " in (SELECT " + ShoppingListConstants.GROUP_ID + " FROM " +
        		ShoppingListConstants.GROUPS + " WHERE " + ShoppingListConstants.STORE_ID + " = " + 
        		passedInStoreId + ")", null);
        theItemCountCursor.moveToFirst();

        try 
        {
            // The store row is read only when the query returned exactly one row.
            if (theCursor.getCount() == 1) 
            {
                theStore = new Store(theCursor.getInt(0), theCursor.getString(1).replace("''", "'"), 
                		theItemCountCursor.getInt(0));
            } else 
            {
                throw new Exception("Invalid storeId in getStore");
            }
        } 
        finally 
        {

            // Closing in finally runs on both the success path and the exception path.
            theDatabase.close();
            theCursor.close();
            theItemCountCursor.close();
        }
        return theStore;
    }

    public final Store[] getStores() 
    {
        SQLiteDatabase theDatabase = mDbHelper.getReadableDatabase();

        Cursor theCursor = theDatabase.rawQuery("SELECT " + ShoppingListConstants.STORE_ID + ", " + ShoppingListConstants.STORE_NAME
                + " FROM " + ShoppingListConstants.STORES, null);

        theCursor.moveToFirst();

        final int theCursorCount = theCursor.getCount();
        final Store storeArray[] = new Store[theCursorCount];

        for (int i = 0; i < theCursorCount; i++) 
        {
            // get the number of unchecked items for this store
            Cursor theItemCountCursor = theDatabase.rawQuery("SELECT count(" + ShoppingListConstants.ITEM_ID + ") FROM " +
        		ShoppingListConstants.SHOPPING_LIST_TABLE + " WHERE " + ShoppingListConstants.IS_CHECKED + " = 0 " +
        		"AND " + ShoppingListConstants.GROUP_ID + " in (SELECT " + ShoppingListConstants.GROUP_ID + " FROM " +
        		ShoppingListConstants.GROUPS + " WHERE " + ShoppingListConstants.STORE_ID + " = " + 
        		theCursor.getInt(0) + ")", null);

            theItemCountCursor.moveToFirst();

            // initialize this index of the store array
            storeArray[i] = new Store(theCursor.getInt(0), theCursor.getString(1).replace("''", "'"), theItemCountCursor.getInt(0));

            // move the cursor to the next store
            theCursor.moveToNext();
            // Closed each time round the loop, so only one count cursor is open at a time.
            theItemCountCursor.close();
        }
        theCursor.close();
        theDatabase.close();

        // now we sort alphabetically (ignoring case) the array
        Arrays.sort(storeArray, new Comparator<Store>() 
        {
            @Override
            public int compare(Store object1, Store object2) 
            {
                // Upper-casing both names makes the order ignore case, so "apple" and "Apple" sort
                // together.
                return object1.toString().toUpperCase().compareTo(object2.toString().toUpperCase());
            }
        });

        return storeArray;
    }
}
