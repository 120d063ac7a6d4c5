package ca.caltedor.meescan;

import java.util.ArrayList;

/**
 * The session's items, newest checkout first.
 */
class ItemList extends ArrayList<LibraryItem> {

	/**
	 * first puts a fresh checkout at the top; otherwise the item is appended, keeping the server's
	 * order.
	 */
	void addItem(LibraryItem item, boolean first) {
		if (first) {
			add(0, item);
		} else {
			add(item);
		}
	}

	void removeItem(String code) {
		for (int i = size() - 1; i >= 0; i--) {
			if (get(i).code.equals(code)) {
				remove(i);
			}
		}
	}

	/**
	 * A code already listed in this session cannot be checked out again.
	 */
	boolean canCheckOut(String code) {
		for (LibraryItem item : this) {
			if (item.code.equals(code)) {
				return false;
			}
		}
		return true;
	}

	int countByState(LibraryItem.ItemState state) {
		int count = 0;
		for (LibraryItem item : this) {
			if (item.state == state) {
				count++;
			}
		}
		return count;
	}
}
