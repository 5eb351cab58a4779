/*
 * Keeps one shared list of records, each pairing a tab number with the number of the tab that
 * opened it. addNewTabHistory appends a record, and checkWindowHistory returns the first record
 * for a tab. removeWindowHistory drops a record and then lowers by one every tab and parent number
 * above the removed position, so the numbers stay contiguous as tabs close. removeChildTab drops
 * every record whose parent is the given tab, then removes and renumbers the parent's own record
 * the same way.
 */
package com.ralrara.browser.core;

import java.util.ArrayList;
import java.util.Iterator;

public class NewTabController {



	private static NewTabController singleInstance;
	
	private ArrayList<NewWindowHistory> newTabList = null;

	
	public static NewTabController getInstance() {
		if (singleInstance == null) {
			singleInstance = new NewTabController();
		}
		return singleInstance;
	}
	
/**
 * add the newTabhistory details
 * @param tabNo
 */
	public void addNewTabHistory(int tabNo, int parentTabNo) {
		NewWindowHistory newWindowHistory = new NewWindowHistory();
		newWindowHistory.parentTab = parentTabNo;
		newWindowHistory.tabNo = tabNo;
		// The list is created on the first add, so every other method treats a null list as empty.
		if (newTabList == null) {
			newTabList = new ArrayList<NewWindowHistory>();
		}
		// Duplicate tab numbers are not rejected; checkWindowHistory returns the earliest matching
		// record.
		newTabList.add(newWindowHistory);
	}

	/**
	 * check the new tab history details
	 * @param tabNo
	 */
	public NewWindowHistory checkWindowHistory(int tabNo) {
		if (newTabList != null) {
			synchronized (newTabList) {
				Iterator<NewWindowHistory> iter = newTabList.iterator();
				while (iter.hasNext()) {
					final NewWindowHistory e = iter.next();
					if (e.tabNo == tabNo) {
						return e;
					}
				}
			}
		}
		// Reached when the list is null or no record has this tab number.
		return null;
	}

	/**
	 * Renumbers after removal: with tabs 0 to 3 and pos 1, tabNo 2 becomes 1, 3 becomes 2, and a
	 * parentTab of 3 becomes 2, while numbers at or below pos are left unchanged.
	 */
	public void removeWindowHistory(NewWindowHistory newWindowHistory, int pos) {
		if (newTabList != null) {
			if (newWindowHistory != null) {
				newTabList.remove(newWindowHistory);
			}
			Iterator<NewWindowHistory> iter = newTabList.iterator();
			while (iter.hasNext()) {
				final NewWindowHistory e = iter.next();
				if (e.tabNo > pos) {
					e.tabNo = e.tabNo - 1;
				}
				if (e.parentTab > pos) {
					e.parentTab = e.parentTab -1;
				}
			}
		}
	}
	
	public void removeChildTab(int parentTabno) {
		if (newTabList != null) {
			// Removals go to a copy, because removing from newTabList while its own iterator is
			// walking it would throw ConcurrentModificationException; the list contents are then
			// replaced with the copy.
			ArrayList<NewWindowHistory> temp = new ArrayList<NewWindowHistory>();
			temp.addAll(newTabList);
			Iterator<NewWindowHistory> iter = newTabList.iterator();
			while (iter.hasNext()) {
				final NewWindowHistory e = iter.next();
				if (e.parentTab == parentTabno) {
					temp.remove(e);
				}
			}
			newTabList.clear();
			newTabList.addAll(temp);
			// The parent's record is looked up only after its children are gone; if it has none,
			// null is passed and only the renumbering above parentTabno happens.
			NewWindowHistory parentHistory = checkWindowHistory(parentTabno);
			removeWindowHistory(parentHistory, parentTabno);
		}
	}
	
	/**
	 * check whether the arraylist is empty or not
	 */
	public boolean isEmpty() {
		if (newTabList != null) {
			return newTabList.isEmpty();
		}
		// A list that was never created counts as empty.
		return true;
	}
	
	
	public void print() {
		synchronized (newTabList) {
			Iterator<NewWindowHistory> iter = newTabList.iterator();
			while (iter.hasNext()) {
				final NewWindowHistory e = iter.next();
			}
		}
	}
	
	/**
	 * Plain record whose two numbers are changed in place by removeWindowHistory.
	 */
	class NewWindowHistory {
		int tabNo;
		int parentTab;
	}


}
