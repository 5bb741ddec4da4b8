/*
 * Holds one group's id, name and sort position in memory; toString returns the name, which list
 * adapters display as the row text.
 */
package evvara.fastShopper_lite;

public final class Group {
	
	private int mGroupId;
	private String mName;
	private int mSortOrder;

	public Group(final int groupId, final String name, final int sortOrder) {
		mGroupId = groupId;
		mName = name;
		mSortOrder = sortOrder;
	}
	
	public int getId() {
		return mGroupId;
	}
	public final int getSortOrder() {
		return mSortOrder;
	}
	public final void setSortOrder(final int sortPosition) {
		mSortOrder = sortPosition;
	}

	public final String toString() {
		return mName;
	}
	public final void setName(final String name) {
		mName = name;
	}
}
