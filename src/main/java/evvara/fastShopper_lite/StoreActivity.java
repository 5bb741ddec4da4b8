/*
 * Lists the stores from ShoppingList, each as a button labelled with its name and item count, and
 * opens ShoppingListActivity for the tapped store. The list is rebuilt on every resume, so the
 * counts change after returning from a store's list. Stores are added and renamed through two
 * cached dialogs. mCurrentStore holds the store being renamed: editStore sets it from the context
 * menu, it is saved across restarts by id and name, and it is cleared whenever the edit dialog
 * closes.
 */
package evvara.fastShopper_lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public final class StoreActivity extends Activity {

	private ListView mStoreList;
	private ShoppingList mShoppingList;
	private Store mCurrentStore;
	/**
	 * Dialog ids passed to showDialog, onCreateDialog and removeDialog.
	 */
	private final int NEW_STORE_DIALOG = 1;
	private final int EDIT_STORE_DIALOG = 2;
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, which runs before onResume, so loadStores can use it.
		mShoppingList = new ShoppingList(this);
		// After a restart, an open edit dialog is rebuilt for the store that it was editing.
		if (savedInstanceState != null && savedInstanceState.containsKey("store_id")) {
			// The count is not saved, so a restored store starts at 0; the restored store is only
			// used for renaming.
			mCurrentStore = new Store(savedInstanceState.getInt("store_id"), savedInstanceState.getString("store_name"), 0);
		}
		setContentView(R.layout.store_list);

		//add the ads to the bottom
		AdView adView = (AdView)this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest());	
		
		//add new store button
		Button addNewStoreButton = (Button)this.findViewById(R.id.addStoreButton);
		addNewStoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				StoreActivity.this.showDialog(NEW_STORE_DIALOG);
				
			}
		});
		
		mStoreList = (ListView)findViewById(R.id.storeListView);
	}
	
	/**
	 * load the list of stores on resume
	 */
	@Override
	public final void onResume() {
		super.onResume();
		// Reloading here, not only in onCreate, refreshes the counts after ShoppingListActivity
		// returns.
		this.loadStores();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurrentStore != null) {
			// Written under the same keys that onCreate reads back; nothing is written when no
			// edit is in progress.
			outState.putInt("store_id", mCurrentStore.getId());
			outState.putString("store_name", mCurrentStore.toString());
		}
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		
		// Dialogs are cached by id. Save, Cancel and the edit dialog's cancelling by back or a tap
		// outside all call removeDialog, so the next edit rebuilds and reads the current
		// mCurrentStore.
		Dialog d = new Dialog(this);
		switch (id) {
		case NEW_STORE_DIALOG:
			//show the new store dialog here
			d.setContentView(R.layout.new_store_layout);
			d.setTitle("Add New Store");
			final TextView storeText = (TextView)d.findViewById(R.id.editStoreNameText);
			Button saveStoreButton = (Button)d.findViewById(R.id.saveNewStoreButton);
			saveStoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					// New stores get id 0 and count 0. addStore stores them, then the dialog is
					// removed and the list reloaded to show the new store.
					Store s = new Store(0, storeText.getText().toString(), 0);
					mShoppingList.addStore(s);
					StoreActivity.this.removeDialog(NEW_STORE_DIALOG);

					//refresh the list of stores
					StoreActivity.this.loadStores();
				}
			});
			
			Button cancelStoreButton = (Button)d.findViewById(R.id.cancelNewStoreButton);
			cancelStoreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					StoreActivity.this.removeDialog(NEW_STORE_DIALOG);
				}
			});
			break;
		case EDIT_STORE_DIALOG:
			//set the edit dialog properties here
			d.setContentView(R.layout.new_store_layout);
			d.setTitle("Edit Store");
			final TextView storeText2 = (TextView)d.findViewById(R.id.editStoreNameText);
			// Prefilled from mCurrentStore when the dialog is built, which is why it must be
			// rebuilt for each edit.
			storeText2.setText(mCurrentStore.toString());
			Button saveStoreButton2 = (Button)d.findViewById(R.id.saveNewStoreButton);
			saveStoreButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Renames the Store object taken from the adapter and saves it. mCurrentStore
					// is cleared after removeDialog so that no stale store is saved on a restart.
					mCurrentStore.setName(storeText2.getText().toString());
					mShoppingList.saveStore(mCurrentStore);
					StoreActivity.this.removeDialog(EDIT_STORE_DIALOG);
					mCurrentStore =  null;
					
					//refresh the list of stores
					StoreActivity.this.loadStores();
				}
			});
			
			
			Button cancelStoreButton2 = (Button)d.findViewById(R.id.cancelNewStoreButton);
			cancelStoreButton2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					StoreActivity.this.removeDialog(EDIT_STORE_DIALOG);
					mCurrentStore =  null;
				}
			});
			// Back or a tap outside cancels the dialog instead of using Cancel, so it gets the
			// same cleanup.
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					StoreActivity.this.removeDialog(EDIT_STORE_DIALOG);
					mCurrentStore =  null;
				}
			});
			break;
		}
		

		return d;
	}

	private void loadStores() {
		Store[] stores = mShoppingList.getStores();
		
		StoreActivity.StoreAdapter adapter = 
			new StoreActivity.StoreAdapter(
					this, 
					R.layout.store_list_item, 
					stores);
		mStoreList.setAdapter(adapter);
		mStoreList.setDivider(null);
		
		//register the creation of the context menu
		this.registerForContextMenu(this.mStoreList);
	}
	
	
	
	/**
	 * Adapter to bridge the store datasource to the gui list
	 *
	 */
	private final class StoreAdapter extends ArrayAdapter<Store> {
		
		public StoreAdapter(
			final Context context, 
			final int textViewResourceId,
			final Store[] list) {
			
			super(context, textViewResourceId, list);
		}
		
		@Override
		public final View getView(
				final int pos, 
				final View convertView, 
				final ViewGroup parent) {

			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.store_list_item, null);
				
			}
			
			// Rows are recycled, so every label, typeface and listener below is reset for the
			// store at pos.
			final Store s = this.getItem(pos);
			final View view = row;
			final Button showStoreListButton = 
				(Button)row.findViewById(R.id.storeButton);
			showStoreListButton.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {
					// The button would otherwise take the long press, so it opens the row's
					// context menu itself and consumes the event.
					StoreActivity.this.openContextMenu(view);
					return true;
				}
			});
			// For example, a store named Corner with 3 items reads "Corner (3)" in bold, and with
			// 0 items reads "Corner (0)" in normal weight; recycled rows need the typeface set
			// both ways.
			showStoreListButton.setText(s.toString() + " (" + s.getCount() + ")");
			
			if (s.getCount() > 0) {
				showStoreListButton.setTypeface(null,Typeface.BOLD);
			}
			else {
				showStoreListButton.setTypeface(null,Typeface.NORMAL);
			}
			showStoreListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent shoppingList = new Intent(StoreActivity.this, ShoppingListActivity.class);
					Bundle b = new Bundle();
					// These keys match the ones ShoppingListActivity reads into its Store.
					b.putInt("store_id", s.getId());
					b.putString("store_name", s.toString());
					shoppingList.putExtras(b);
					
					StoreActivity.this.startActivity(shoppingList);
				}
			});

			return row;
		}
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
		// ArrayAdapter reports the row position as the id, so info.id indexes the adapter in
		// editStore; only the edit entry of edit_item_menu is acted on.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    
	    switch(item.getItemId()) {
	    case R.id.editItemName:
	    	this.editStore(info.id);
	        break;
	    }

		return true;
	}
	
	private void editStore(final long storePos) {
		StoreActivity.StoreAdapter adapter = 
				(StoreActivity.StoreAdapter)this.mStoreList.getAdapter();
		// Keeps the adapter's own Store object; the Save path renames it in place before storing
		// it.
		this.mCurrentStore = adapter.getItem((int)storePos);
		this.showDialog(EDIT_STORE_DIALOG);
	}
}
