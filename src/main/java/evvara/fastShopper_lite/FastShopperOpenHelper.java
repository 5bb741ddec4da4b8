/*
 * Creates and upgrades the SQLite database that holds stores, item groups and shopping list items.
 * SQLiteOpenHelper calls onCreate when no database exists, which builds the three tables and seeds
 * one store with nine groups. It calls onUpgrade when the stored version is below
 * DATABASE_VERSION.
 */
package evvara.fastShopper_lite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FastShopperOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "fast_shopper.db";
    /**
     * Raising this makes existing databases run onUpgrade; that method ignores oldVersion and
     * newVersion, so every upgrade runs the same steps.
     */
    private static final int DATABASE_VERSION = 11;
    // Database creation SQL statement
    private static final String CREATE_SHOPPING_LIST_TABLE =
        "CREATE TABLE shopping_list ( item_id integer primary key autoincrement, name text, is_checked integer, group_id integer, is_removed integer);";
    private static final String CREATE_GROUPS_TABLE =
        "CREATE TABLE groups (group_id integer primary key autoincrement, name text, sort_position integer, store_id integer); ";
    private static final String UPGRADE_SHOPPING_LIST_TABLE =
        "ALTER TABLE shopping_list ADD is_removed integer default 0;";
    private static final String UPDATE_SHOPPING_LIST_TABLE =
        "UPDATE shopping_list SET is_removed = 1 WHERE is_checked > 0;";
    private static final String CREATE_STORES_TABLE = 
    	"CREATE TABLE stores ( store_id integer primary key autoincrement, name text);";
    /**
     * The group rows use store_id 1, which matches the first autoincrement id the fresh stores
     * table gives 'My Store'. Splitting on ";" yields ten statements because Java drops the
     * trailing empty string, so no name here may contain a semicolon.
     */
    private static final String SETUP_INITIAL_DATA_SCRIPT = 
    	"INSERT INTO stores (name) values ('My Store');" + 
    	"INSERT INTO groups (name, sort_position, store_id) values ('Produce', 1, 1);" +
    	"INSERT INTO groups (name, sort_position, store_id) values ('Bulk goods', 2, 1);" +
    	"INSERT INTO groups (name, sort_position, store_id) values ('Cereals', 3, 1);" +
    	"INSERT INTO groups (name, sort_position, store_id) values ('Canned goods', 4, 1);" +
    	"INSERT INTO groups (name, sort_position, store_id) values ('Dairy', 5, 1);" +
    	"INSERT INTO groups (name, sort_position, store_id) values ('Bakery', 6, 1);" +
    	"INSERT INTO groups (name, sort_position, store_id) values ('Deli', 7, 1);" +
    	"INSERT INTO groups (name, sort_position, store_id) values ('Frozen', 8, 1);" +
    	"INSERT INTO groups (name, sort_position, store_id) values ('Other', 9, 1);";

    public FastShopperOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override    
    public void onCreate(final SQLiteDatabase db) {
   		db.execSQL(CREATE_STORES_TABLE);
        db.execSQL(CREATE_SHOPPING_LIST_TABLE);
        db.execSQL(CREATE_GROUPS_TABLE);
        // execSQL runs only a single statement, so run the script one statement at a time
        for (String statement : SETUP_INITIAL_DATA_SCRIPT.split(";")) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(
    		final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    	// The column is added only where the table lacks it. Existing rows get is_removed = 0 from
    	// the column default, then rows that were checked are marked removed.
    	Cursor theColumns = db.rawQuery("SELECT * FROM shopping_list LIMIT 0", null);
    	// The LIMIT 0 query returns no rows, but its cursor still carries the table's column
    	// names, so getColumnIndex gives -1 when is_removed is absent.
    	if (theColumns.getColumnIndex("is_removed") < 0)
    		db.execSQL(UPGRADE_SHOPPING_LIST_TABLE);
    	theColumns.close();
    	// This runs on every upgrade, even when the column already existed, so any item checked at
    	// that moment is marked removed.
    	db.execSQL(UPDATE_SHOPPING_LIST_TABLE);
    }

}
