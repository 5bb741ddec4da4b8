/*
 * Shows and edits the shopping list for one store, which is identified by the store_id and
 * store_name extras. loadShoppingList pulls the store's items from ShoppingList into a
 * ShoppingListAdapter, sorted by aisle order. Adds, edits and removals write through ShoppingList
 * and then reload the list, while a checkbox change is saved without a reload. Adding and editing
 * share one dialog built by buildItemDialog: mCurrentItem names the item being edited, and
 * mCurrentDialog is the last dialog built, which speech results are written into. The options menu
 * opens aisle maintenance, whose return drops the cached dialogs, or shares the list as plain
 * text.
 */
package evvara.fastShopper_lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ShoppingListActivity extends Activity {

	/**
	 * Extra keys that StoreActivity also uses with the same strings when it starts this activity;
	 * ITEM_ID appears only in the saved instance state.
	 */
	private static final String STORE_ID = "store_id";
	private static final String STORE_NAME = "store_name";
	private static final String ITEM_ID = "item_id";
	/**
	 * Dialog ids passed to showDialog, onCreateDialog and removeDialog.
	 */
	private static final int NEW_ITEM = 1;
	private static final String ENTER_NEW_ITEM = "Enter new item";
	private static final int DELETE_ITEM = 3;
	private static final int EDIT_ITEM = 2;
	private static final String EDIT_ITEM_STRING = "Edit Item";
	/**
	 * Request codes let onActivityResult tell a speech result apart from a return from aisle
	 * maintenance.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private static final int GROUP_MAINTENANCE_REQUEST_CODE = 333333;
	
	/**
	 * Every read and write of items and aisles in this activity goes through this object, created
	 * with the activity as its context.
	 */
	private ShoppingList mShoppingList = new ShoppingList(this);
	private ListView mShoppingListView;
	private Store mCurrentStore;
	private Dialog mCurrentDialog;
	/**
	 * Item shown in the edit dialog; editItem sets it, or it is restored from ITEM_ID, and it is
	 * cleared when the dialog's Save or Cancel button is used.
	 */
	private ShoppingListItem mCurrentItem;
	/**
	 * Items from the last loadShoppingList, used to restore mCurrentItem by id and to build the
	 * shared text.
	 */
	private ShoppingListItem[] mCurrentItems;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shoppinglistview);
		
		//get the store passed in from the intent
		Bundle b = this.getIntent().getExtras();
		// Without extras the activity falls back to store id 0 with a blank name, so the list is
		// queried for id 0.
		if (b != null) {
			mCurrentStore = new Store(b.getInt(STORE_ID), b.getString(STORE_NAME), 0);
		}
		else {
			mCurrentStore = new Store(0, "", 0);
		}
		
		TextView storeNameText = (TextView)findViewById(R.id.storeNameText);
		storeNameText.setText(mCurrentStore.toString());
		
		
		//get the shopping list view object
		this.mShoppingListView = (ListView)this.findViewById(R.id.shoppingList);
		// Must run before the restore loop below, which walks mCurrentItems and would fail on a
		// null array otherwise.
		this.loadShoppingList();
		// After a restart, an open edit dialog is rebuilt for the item that it was editing.
		if (savedInstanceState != null) {
			for (ShoppingListItem item : mCurrentItems) {
				// getInt's default of -1 leaves mCurrentItem null when no id was saved; the loop
				// keeps going after a match, so the last item with that id wins.
				if (item.getId() == savedInstanceState.getInt(ITEM_ID, -1)) {
					mCurrentItem = item;
				}
			}
		}
		
		//add button clicked event
		Button addItem = (Button)this.findViewById(R.id.addItemButton);
		addItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShoppingListActivity.this.showDialog(NEW_ITEM);
			}
		});
		
		//remove button clicked event
		Button removeItem = (Button)this.findViewById(R.id.removeItemButton);
		removeItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes every checked row through ShoppingList, then rebuilds the adapter so the
				// view shows only what remains.
				ListAdapter items = ShoppingListActivity.this.mShoppingListView.getAdapter();
				
				ShoppingListItem item = null;
				
				for (int i=0; i<items.getCount(); i++){
					item = (ShoppingListItem)items.getItem(i);
					
					if (item.isChecked()) {
						mShoppingList.removeItem(item);
					}
				}
				
				ShoppingListActivity.this.loadShoppingList();
			}
		});
	}
	
	/**
	 * builds the new item and edit item dialogs
	 */
	@Override
	protected final Dialog onCreateDialog(final int id) {
		// showDialog calls this only when no cached dialog exists for the id; the close paths call
		// removeDialog, so each open builds afresh from the current mCurrentItem.
		Dialog d = new Dialog(this);
		
		switch (id) {
		case NEW_ITEM:			
			buildItemDialog(d, null);
			break;
		case EDIT_ITEM:
			buildItemDialog(d, mCurrentItem);
			break;
		}
		
		// Remembered so onActivityResult can write a speech result into this dialog's name field.
		mCurrentDialog = d;
		
		return d;
	}
	
	/**
	 * A null item means a new item; otherwise the dialog edits that item in place. Every listener
	 * below captures item, so each dialog instance stays bound to the item it was built for.
	 */
	private void buildItemDialog(final Dialog d, final ShoppingListItem item) {
		
		d.setContentView(R.layout.itementryview);
		
		if (item == null) {
			d.setTitle(ENTER_NEW_ITEM);
		}
		else {
			d.setTitle(EDIT_ITEM_STRING);
		}
		
		// The spinner lists the aisles (Group objects) of the current store; an empty list leaves
		// getSelectedItem null, which Save checks.
		final ArrayAdapter<Group> groupAdapter = new ArrayAdapter<Group>(this, 
				android.R.layout.simple_spinner_item,
				mShoppingList.getGroups(mCurrentStore.getId()));
		groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner groupNamePicker = (Spinner)d.findViewById(R.id.groupPicker);
		groupNamePicker.setAdapter(groupAdapter);
		
		//get previous items
		ArrayAdapter<String> namesAdapter = new ArrayAdapter<String>(this, 
						android.R.layout.simple_dropdown_item_1line,
						mShoppingList.getPreviousItemNames(mCurrentStore.getId()));
		final AutoCompleteTextView itemNameText = (AutoCompleteTextView)d.findViewById(R.id.itemNameText);
		
		//fill in data if an item was passed in
		if (item != null) {
			// The name is filled in before setAdapter and before the TextWatcher is added, so this
			// prefill neither filters suggestions nor replaces the item's own group with the
			// last-used one.
			itemNameText.setText(item.toString());
			
			//set the spinner value
			Group g;
			for (int i=0; i<groupAdapter.getCount(); i++){
				g = groupAdapter.getItem(i);
				// Groups are matched by id rather than by reference, so this works whether or not
				// the spinner holds the same Group instance as the item.
				if (g.getId() == item.getGroup().getId()) {
					groupNamePicker.setSelection(i);
					break;
				}
			}
		}

		itemNameText.setAdapter(namesAdapter);
		// Suggestions from earlier item names appear after one typed character.
		itemNameText.setThreshold(1);
		
		//add the listener to set the group spinner
		itemNameText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(final Editable s) {
				// Looks up the aisle this name was last filed under in this store. For example, a
				// name last used in the aisle with id 7, listed third, selects position 2. A null
				// result leaves the spinner as it is, but a group not found in the adapter selects
				// position 0.
				Group lastUsedGroup = mShoppingList.
					getLastGroupUsedByItem(s.toString(), mCurrentStore.getId());
				
				if (lastUsedGroup != null) {
					int count = groupAdapter.getCount(); 
					Group g;
					int position = 0;
					for (int i=0; i<count; i++) {
						g = groupAdapter.getItem(i);
						
						if (g.getId() == lastUsedGroup.getId()) {
							position = i;
							break;
						}
					}
					
					groupNamePicker.setSelection(position);
				}
			}
			
			@Override
			public void beforeTextChanged(
					final CharSequence s, 
					final int start, 
					final int count, 
					final int after) { }

			@Override
			public void onTextChanged(
					final CharSequence s, 
					final int start, 
					final int before, 
					final int count) {
				
			}
		});
		
		
		ImageButton speechInputButton = (ImageButton)d.findViewById(R.id.speechEnterItemButton);
		//Initialize the voice input
		PackageManager pm = getPackageManager();
		// Speech input is offered only if some activity handles ACTION_RECOGNIZE_SPEECH; otherwise
		// the button is disabled rather than failing on click.
		List<ResolveInfo> activities = pm.queryIntentActivities(
		        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			speechInputButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Item Name"); 
	
					// The result comes back through onActivityResult under
					// VOICE_RECOGNITION_REQUEST_CODE.
					startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
					}
			});
		}
		else {
			speechInputButton.setEnabled(false);
		}
		
		
		//set the save button to save and dismiss the dialog
		Button saveButton = (Button)d.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// With no aisles the spinner has no selection, so the toast is shown and the
				// dialog stays open.
				Group selectedGroup = (Group)groupNamePicker.getSelectedItem();
				
				if (selectedGroup == null) {
					Toast.makeText(ShoppingListActivity.this, 
							"You don't have any aisle's setup. " +
							"Create one by tapping your device's menu button, 'Edit Aisles'," +
							" then the add new button.", Toast.LENGTH_LONG).show();
				}
				else {
					if (item == null) {
						// New items are built with id 0 and unchecked before addItem stores them.
						ShoppingListItem newItem = new ShoppingListItem(0, 
								itemNameText.getText().toString(), 
								false, 
								selectedGroup);
						mShoppingList.addItem(newItem);
						ShoppingListActivity.this.removeDialog(NEW_ITEM);
					}
					else {
						// Edits change the item object taken from the current adapter before
						// updateItem writes it; the reload below then replaces those objects.
						item.setGroup(selectedGroup);
						item.setName(itemNameText.getText().toString());
						mShoppingList.updateItem(item);
						ShoppingListActivity.this.removeDialog(EDIT_ITEM);
					}
					
					ShoppingListActivity.this.loadShoppingList();
				
					//reset the item name so it wont show up again
					itemNameText.setText(R.string.empty_string);
					mCurrentItem = null;
				}
			}
		});
		
		//set the cancel button to close the dialog
		Button cancelButton = (Button)d.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				//reset the item name so it wont show up again
				itemNameText.setText(R.string.empty_string);
				
				if (item == null) {
					ShoppingListActivity.this.removeDialog(NEW_ITEM);
				}
				else {
					ShoppingListActivity.this.removeDialog(EDIT_ITEM);
				}
				mCurrentItem = null;
			}
		});
		
		//on pressing back
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back is consumed here so the dialog is removed rather than only cancelled; other
				// keys return false and keep their default handling.
				boolean handled = false;
				
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (item == null) {
						ShoppingListActivity.this.removeDialog(NEW_ITEM);
					}
					else {
						ShoppingListActivity.this.removeDialog(EDIT_ITEM);
					}
					
					handled = true;
				}
				
				return handled;
			}
		});
		
		// A tap outside cancels the dialog, which removes it just as Cancel does.
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				ShoppingListActivity.this.removeDialog(item == null ? NEW_ITEM : EDIT_ITEM);
			}
		});
	}
	
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only an open edit needs restoring; without mCurrentItem no ITEM_ID is written and
		// onCreate finds no match.
		if (mCurrentItem != null) {
			outState.putInt(ITEM_ID, mCurrentItem.getId());
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
	        // The first entry is the recognizer's top match. Apostrophes are stripped, so "baker's
	        // yeast" becomes "bakers yeast". The name field is looked up in mCurrentDialog, the
	        // last dialog built.
	        ArrayList<String> matches = data.getStringArrayListExtra(
	                RecognizerIntent.EXTRA_RESULTS);
	        
	        //clear the current text and set it to the top result
	        AutoCompleteTextView itemNameText = 
        		(AutoCompleteTextView)mCurrentDialog.findViewById(R.id.itemNameText);
	        
	        itemNameText.setText(
	        		matches.get(0).replace("'", ""));
	    }
	    else if (requestCode == GROUP_MAINTENANCE_REQUEST_CODE) {
	    	// dismissDialog throws IllegalArgumentException for an id that was never shown. Either
	    	// dialog may be absent, so each call is guarded on its own. A dismissed dialog is also
	    	// removed, so the next open rebuilds it with the current item and aisles.
	    	try {
	    		ShoppingListActivity.this.dismissDialog(EDIT_ITEM);
	    		ShoppingListActivity.this.removeDialog(EDIT_ITEM);
	    	}
	    	catch (Exception ex){}
	    	
	    	try {
	    		ShoppingListActivity.this.dismissDialog(NEW_ITEM);
	    		ShoppingListActivity.this.removeDialog(NEW_ITEM);
	    	}
	    	catch (Exception ex){}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Adapter to bridge the shopping list datasource to the gui list
	 *
	 */
	private final class ShoppingListAdapter extends ArrayAdapter<ShoppingListItem>{
		
		public ShoppingListAdapter(
			final Context context, 
			final int textViewResourceId,
			final ShoppingListItem[] list) {
			
			super(context, textViewResourceId, list);
			
			//sort the items based on their group
			sort(new Comparator<ShoppingListItem>() {
				@Override
				public int compare(
						final ShoppingListItem a, 
						final ShoppingListItem b) {
					return a.getGroup().getSortOrder() - b.getGroup().getSortOrder();
				}
			});
		}
		
		@Override
		public final View getView(final int pos, final View convertView, final ViewGroup parent) {

			// A recycled row is reused as it is; only a new row is inflated, without a parent.
			View row = convertView;
			final ShoppingListItem item = this.getItem(pos);
			
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.item_entry, null);
				
			}
			
			final TextView nameText = 
						(TextView)row.findViewById(R.id.itemNameText);
			nameText.setText(item.toString());	
			// Returning false leaves the long press unconsumed.
			nameText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					return false;
				}
			});
			
			final CheckBox inCartCheckBox = 
				(CheckBox)row.findViewById(R.id.isInBasket);
			// The old listener is cleared before setChecked. A recycled row still carries the
			// listener of the item it showed before, and setChecked would otherwise save this
			// item's state onto that item.
			inCartCheckBox.setOnCheckedChangeListener(null);
			inCartCheckBox.setChecked(item.isChecked());
			if (item.isChecked()) {
				// OR sets the strike-through bit and AND with its complement clears it, keeping
				// the other paint flags; recycled rows need both branches.
				nameText.setPaintFlags(nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else {
				nameText.setPaintFlags(nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			inCartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					// Each tick is saved at once through updateItem, without reloading the list.
					item.setChecked(isChecked);
					mShoppingList.updateItem(item);
					
					//strike through
					if (isChecked) {
						nameText.setPaintFlags(nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
					else if ((nameText.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
						nameText.setPaintFlags(nameText.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
					}
				}
			});

			return row;
		}
	}
	
	/**
	 * responsible for querying the db for list of shopping items and then
	 * loading them into the list view
	 */
	private final void loadShoppingList() {
		// The adapter is rebuilt on each call, so every reload re-sorts the fresh items by aisle.
		this.mCurrentItems = this.mShoppingList.getItems(mCurrentStore.getId());
		ShoppingListAdapter adapter = 
				new ShoppingListAdapter(this, R.layout.item_entry, mCurrentItems);
		this.mShoppingListView.setAdapter(adapter);
		this.mShoppingListView.setDivider(null);
		
		//register the creation of the context menu
		this.registerForContextMenu(this.mShoppingListView);
	}
	
	public final boolean onCreateOptionsMenu(final Menu menu) {
		
		// Menu.FIRST opens aisle maintenance and Menu.FIRST + 1 shares the list.
		menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, R.string.edit_groups);
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.FIRST + 1, R.string.share_list);
		return true;
	}
	
	public final boolean onOptionsItemSelected(final MenuItem item) {
		//set the current store
		Bundle b = new Bundle();
		// Only the aisle maintenance intent carries this store id bundle.
		b.putInt(STORE_ID, mCurrentStore.getId());

		Intent nextActivity = new Intent();
		
		switch (item.getItemId()) {
		case Menu.FIRST:
			nextActivity = 
				new Intent(this, GroupMaintenanceActivity.class);
			nextActivity.putExtras(b);
			// Started for a result so that onActivityResult can drop the cached item dialogs,
			// whose spinners may list outdated aisles.
			this.startActivityForResult(nextActivity, GROUP_MAINTENANCE_REQUEST_CODE);
			break;
		case Menu.FIRST + 1:
			 nextActivity = new Intent(android.content.Intent.ACTION_SEND);
			 nextActivity.setType("text/plain");
		     nextActivity.putExtra(android.content.Intent.EXTRA_SUBJECT, "FastShopper List for " + mCurrentStore.toString());
		     StringBuilder sb = new StringBuilder();
		     // One item name per line: items Milk and Eggs give the body "Milk\nEggs\n".
		     for (int i = 0; i < mCurrentItems.length; i++) {
				sb.append(mCurrentItems[i].toString() + "\n");
		     }
		     
		     nextActivity.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
		     try
		     {
		     	// The chooser offers apps that accept text/plain; if none can be started, the
		     	// toast is shown instead.
		     	startActivity(Intent.createChooser(nextActivity, "E-mail list..."));
		     }
		     catch(ActivityNotFoundException e)
		     {
		     	Toast.makeText(this, "There are no e-mail clients installed.", Toast.LENGTH_SHORT).show();
		     }
			
			break;
		}
		
		// Returns true for every id, including unknown ones.
		return true;
	}
	
	@Override
	public void onCreateContextMenu(
			final ContextMenu menu, 
			final View v, 
			final ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		this.getMenuInflater().inflate(R.menu.edit_item_menu, menu);
	}
	
	public boolean onContextItemSelected(final MenuItem item) {
		// The menu is opened from a list row, so its info is AdapterContextMenuInfo. ArrayAdapter
		// reports each row's position as its id, so info.id is the row position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    
	    switch(item.getItemId()) {
	    case R.id.editItemName:
	    	this.editItem(info.id);
	        break;
	    }

		return true;
	}
	
	private void editItem(final long listViewPos) {
		ShoppingListAdapter adapter = (ShoppingListAdapter)this.mShoppingListView.getAdapter();
		// The position is narrowed to int to index the adapter; showDialog then builds the
		// EDIT_ITEM dialog from mCurrentItem.
		this.mCurrentItem = adapter.getItem((int)listViewPos);
		this.showDialog(EDIT_ITEM);
	}
	
	private void deleteItem(final long listViewPos) {
		//delete the selected item
		ShoppingListAdapter adapter = (ShoppingListAdapter)this.mShoppingListView.getAdapter();
		
		// Sets mCurrentItem the same way editItem does before showing the DELETE_ITEM id.
		this.mCurrentItem = adapter.getItem((int)listViewPos);
		this.showDialog(DELETE_ITEM);
	}
	
	
	
}
