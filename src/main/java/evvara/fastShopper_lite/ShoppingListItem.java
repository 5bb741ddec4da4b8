/*
 * Holds one list entry: its stored id, its name, its checked (in-cart) state and the Group (aisle)
 * it belongs to. toString returns the name, which the list rows, dialog and shared text display;
 * the id has no setter.
 */
package evvara.fastShopper_lite;

public final class ShoppingListItem {

	private String mName;
	private boolean mIsChecked;
	private Group mGroup;
	private int mId;
	
	public ShoppingListItem(
			final int id, 
			final String name, 
			final boolean isChecked, 
			final Group group) {
		mId = id;
		mName = name;
		mIsChecked = isChecked;
		mGroup = group;
	}
	
	public final boolean isChecked() {
		return mIsChecked;
	}
	
	public final void setChecked(final boolean isChecked) {
		this.mIsChecked = isChecked;
	}
	
	public final Group getGroup() {
		return mGroup;
	}
	
	public final void setGroup(final Group group) {
		this.mGroup = group;
	}
	
	public final int getId() {
		return this.mId;
	}

	@Override
	public final String toString() {
		return mName;
	}

	public void setName(final String name) {
		mName = name;
	}
}
