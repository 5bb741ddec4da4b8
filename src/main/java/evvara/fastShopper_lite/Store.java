/*
 * Holds a store's id, name and item count. toString returns the name shown on screen, and the
 * count is only what the constructor or setCount supplied.
 */
package evvara.fastShopper_lite;

public final class Store {
	
	private String mName;
	private int mStoreId;
	private int mItemCount;
	
	public Store(final int id, final String name, final int itemCount) {
		mStoreId = id;
		mName = name;
		mItemCount = itemCount;
	}

	public void setName(final String name) {
		this.mName = name;
	}
	
	public void setCount(final int count) {
		this.mItemCount = count;
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	public int getId() {
		return mStoreId;
	}
	
	public int getCount() {
		return mItemCount;
	}
}
