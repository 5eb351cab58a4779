package com.ralrara.browser.widget;

import android.widget.ListAdapter;

/**
 * Interface for a list adapter that can highlight a selected item.
 */
public interface SelectionListAdapter extends ListAdapter {

	/**
	 * Highlight item at index position.
	 * @param position the position of the item in the list.
	 */
	public void setSelected(int position);
}
