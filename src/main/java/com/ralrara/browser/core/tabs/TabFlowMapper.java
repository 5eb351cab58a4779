/*
 * Keeps one shared list that records, for each tab position, the position of the tab that opened
 * it. Entries are added with addTabFlowMapping and looked up by tab number. When a tab closes,
 * removeChildTab drops the entries opened from it and its own entry. It then shifts higher
 * positions down by one, so the numbers keep matching tab positions.
 */
package com.ralrara.browser.core.tabs;

import java.util.ArrayList;
import java.util.Iterator;

public class TabFlowMapper {
	private static TabFlowMapper singleInstance;
	private ArrayList<TabFlowMapping> tabMappingList;
	public static TabFlowMapper getInstance() {
		if(singleInstance == null) {
			singleInstance =  new TabFlowMapper();
		}
		return singleInstance;
	}
	public class TabFlowMapping {
		public int tabNo;
		public int parentTab;
	}
	public void addTabFlowMapping(int tabno,int parenttab) {
		TabFlowMapping tabFlowMapping =  new TabFlowMapping();
		tabFlowMapping.parentTab = parenttab;
		tabFlowMapping.tabNo = tabno;
		if(tabMappingList == null)
			tabMappingList =  new ArrayList<TabFlowMapping>();
		tabMappingList.add(tabFlowMapping);
	}
	public TabFlowMapping checkTabFlowMapping(int tabindex) {
		if(tabMappingList != null) {
			synchronized(tabMappingList) {
				for(TabFlowMapping mapping: tabMappingList) {
					if(mapping.tabNo == tabindex) {
						return mapping;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Only numbers strictly above tabpos are shifted: closing position 2 turns an entry (tab 4,
	 * parent 3) into (tab 3, parent 2), while a parent of 1 stays 1.
	 */
	public void removeTabFlowMapping(TabFlowMapping tabFlowMap,int tabpos) {
		if(tabMappingList != null) {
			if(tabFlowMap != null)
				tabMappingList.remove(tabFlowMap);
			for(TabFlowMapping tab:tabMappingList) {
				if(tab.tabNo > tabpos)
					tab.tabNo--;
				if(tab.parentTab > tabpos)
					tab.parentTab--;
			}
		}
	}
	public void removeChildTab(int parentTabno) {
		if(tabMappingList != null) {
			// Removals go to a copy because removing from tabMappingList while iterating it would
			// throw ConcurrentModificationException.
			ArrayList<TabFlowMapping> temp =  new ArrayList<TabFlowMapping>();
			temp.addAll(tabMappingList);
			for(TabFlowMapping tab:tabMappingList) {
				if(tab.parentTab == parentTabno) {
					temp.remove(tab);
				}
			}
			tabMappingList.clear();
			tabMappingList.addAll(temp);
			removeTabFlowMapping(checkTabFlowMapping(parentTabno),parentTabno);
		}
	}
	public boolean isEmpty() {
		if(tabMappingList != null)
			return tabMappingList.isEmpty();
		return true;
	}
	public void print() {
		if(tabMappingList == null)
			return;
		synchronized(tabMappingList) {
			for(TabFlowMapping mappings:tabMappingList) {
			}
		}
	}
}
