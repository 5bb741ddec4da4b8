package evvara.fastShopper_lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Comparator;

public final class GroupMaintenanceActivity extends Activity {

	// Dialog stuff
	private static final int NEW_GROUP_DIALOG = 1;
	private static final int EDIT_GROUP_DIALOG = 2;

	private ShoppingList mShoppingList = new ShoppingList(this);
	private int mCurrentStore = 1;
	private ListView mGroupsList;
	private Group mCurGroup;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_maintenance_view);

        // Get the store ID being passed in via the intent.
        Bundle extras = getIntent().getExtras();
        // If extras exist but have no "store_id", getInt returns 0 rather than keeping 1.
        if (extras != null) {
            mCurrentStore = extras.getInt("store_id");
        }

        mGroupsList = (ListView) findViewById(R.id.groupsList);
        loadGroupsList();
        
        // Open the dialog for adding a new aisle.
        Button addNewGroupButton = (Button) findViewById(R.id.addNewGroupButton);
        addNewGroupButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View v) {
                showDialog(NEW_GROUP_DIALOG);
            }
        });        
    }

    /**
     * The dialog is built once per id and then reused until removeDialog. Each save and cancel
     * path removes it, so the next showDialog rebuilds it with empty text or the current
     * mCurGroup's name.
     */
    protected final Dialog onCreateDialog(final int id) {
    	final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.new_group_view);

        final EditText groupNameText = (EditText)dialog.findViewById(R.id.editGroupNameText);
        final Button saveButton = (Button)dialog.findViewById(R.id.saveNewGroupButton);
    	
        // Set up the dialog for adding or editing an aisle.
        switch (id) {
	        case NEW_GROUP_DIALOG:
	            dialog.setTitle("Add New Aisle");
		        saveButton.setOnClickListener(
		                new Button.OnClickListener() {
		                    public void onClick(final View v) {
		                    	// add the new group to the database
		                    	mShoppingList.addGroup(
		                    			groupNameText.getText().toString(), mCurrentStore);
		                    	
		                    	loadGroupsList();
		                    	
		                    	// close the dialog
		                    	removeDialog(NEW_GROUP_DIALOG);
		                    }
		                });	            
	            break;
	        case EDIT_GROUP_DIALOG:
	            dialog.setTitle("Edit Aisle");
	            // mCurGroup must be set by editGroup before this dialog is shown.
	            groupNameText.setText(mCurGroup.toString());
		        saveButton.setOnClickListener(
		                new Button.OnClickListener() {
		                    public void onClick(final View v) {
		                    	// save the group to the database
		                    	mCurGroup.setName(groupNameText.getText().toString());
		                    	mShoppingList.saveGroup(mCurGroup);
		                    	
		                    	loadGroupsList();
		                    	
		                    	// close the dialog
		                    	removeDialog(EDIT_GROUP_DIALOG);
		                    }
		                });	            	
        }
        
        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelNewGroupButton);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View v) {
                dialog.dismiss();
                removeDialog(id);
            }
        });
        
        return dialog;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, 
			final View v, final ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.edit_group_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

	    // ArrayAdapter item ids are list positions, so info.id is used as a position below.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

	    boolean retVal = true;
		switch (item.getItemId()) {
	    	case R.id.editGroup:
	    		editGroup(info.id);
	    		break;
	        case R.id.deleteGroup:
	        	deleteGroup(info.id);
	            break;
	        default:
	            retVal = super.onContextItemSelected(item);
	    }
	
	    return retVal;
	}

	private void editGroup(final long listViewPos) {
		// set the current group - done like this because on restart
		// the selected List view item may change
		mCurGroup = (Group)mGroupsList.getItemAtPosition((int)listViewPos);
		
		// open a dialog to let the user edit the group
		showDialog(EDIT_GROUP_DIALOG);
    }

	private void deleteGroup(final long listViewPos) {

		Group group = (Group)mGroupsList.getItemAtPosition((int)listViewPos);
			
		if (mGroupsList.getCount() > 1) {
			// The delete happens before the loop, but mGroupsList still holds the old adapter
			// until loadGroupsList, so positions after listViewPos still point at the following
			// groups.
			mShoppingList.deleteGroup(group);
			
			// now update the sort order of the remaining groups 
			for (int i = (int)listViewPos + 1; i < mGroupsList.getCount(); i++) {
				// Each group below the deleted one moves up by one to keep positions contiguous,
				// e.g. orders 1,2,3,4 with 2 deleted become 1,2,3.
				group = (Group)mGroupsList.getItemAtPosition(i);
				group.setSortOrder(group.getSortOrder() - 1);
				mShoppingList.saveGroup(group);
			}			
			loadGroupsList();
		} else {
			Toast.makeText(this, "You must have at least one aisle.", 
		            Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This rebuilds the adapter from the database on every call, so edited Group objects are
	 * replaced by fresh ones.
	 */
	protected final void loadGroupsList() {
    	GroupAdapter groupAdapter = new GroupAdapter(this, 
    			R.layout.group_list_item_view, mShoppingList.getGroups(mCurrentStore));
    	mGroupsList.setAdapter(groupAdapter);
    	mGroupsList.setDivider(null);
    	
    	// Register the context menu for editing and deleting
        this.registerForContextMenu(mGroupsList);
	}

	private final class GroupAdapter extends ArrayAdapter<Group> {

		public GroupAdapter(final Context context, final int textViewResourceId, 
				final Group[] shoppingList) {			
			// The sort makes an adapter position match sort rank, which the raise and lower
			// buttons rely on.
			super(context, textViewResourceId, shoppingList);

			// sort the array by the sort_position
			sort(new Comparator<Group>() {
				public int compare(final Group item1, final Group item2) {
					return item1.getSortOrder() - item2.getSortOrder();
				}
			});
		}

		@Override
		public final View getView(final int pos, final View convertView, 
				final ViewGroup parent) {
			// Get the current row's view
			View row;
			if (convertView == null) {
				// if we're not recycling it, create a new view
			    row = getLayoutInflater().inflate(R.layout.group_list_item_view, null);
			} else {
				row = convertView;
			}
			
			// Get the item for the current row
		    final Group currentGroup = getItem(pos);

		    // Set groups name in the label
		    TextView groupNameText = (TextView) row.findViewById(R.id.groupNameText);
		    groupNameText.setText(currentGroup.toString());
		    // Returning false leaves the long click unconsumed, so the list's context menu can
		    // still open.
		    groupNameText.setOnLongClickListener(new TextView.OnLongClickListener() {
                public boolean onLongClick(final View v) {			    	
                	// Start the menu
                	return false;
                }
            });
		    
		    final ShoppingList shoppingList = new ShoppingList(getContext());

		    // Handle the Raise Sort Position Button
		    Button raiseSortPositionButton = (Button) row.findViewById(R.id.raiseSortPositionButton);
		    // These listeners are set again on every getView, so a recycled row never keeps a
		    // stale pos or currentGroup.
		    raiseSortPositionButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View v) {     
            	// The item swaps with its neighbour by shifting both orders by one, e.g. current 3
            	// and previous 2 become 2 and 3. This only swaps them if adjacent orders differ by
            	// exactly one.
            	if (pos > 0) {
            		// move the sort order of the current item up
            		currentGroup.setSortOrder(
            				currentGroup.getSortOrder() - 1);

            		// move the sort order of the previous item down
            		Group previousGroup = getItem(pos - 1);
            		previousGroup.setSortOrder(
            				previousGroup.getSortOrder() + 1);
            		shoppingList.saveGroup(currentGroup);
            		shoppingList.saveGroup(previousGroup);
            		// The reload re-sorts the list, so the new positions match the saved orders.
            		loadGroupsList();	                    		
                }
            }
        });         

		    // Handle the Lower Sort Position Button
		    Button lowerSortPositionButton = (Button) row.findViewById(R.id.lowerSortPositionButton);
		    lowerSortPositionButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View v) {     
        		if (pos + 1 < getCount()) {
        			// move the sort order of the current item down
        			currentGroup.setSortOrder(
        					currentGroup.getSortOrder() + 1);

        			// move the sort order of the next item up
        			Group nextGroup = getItem(pos + 1);
        			nextGroup.setSortOrder(
        					nextGroup.getSortOrder() - 1);
        			shoppingList.saveGroup(currentGroup);
        			shoppingList.saveGroup(nextGroup);
        			loadGroupsList();	                    		
        		}                
            }
        });         
		    
		    return row;
		}
	}
}
