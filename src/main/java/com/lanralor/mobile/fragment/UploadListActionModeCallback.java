/*
 * Drives the multi-select action mode of the upload list: it builds the Delete, Retry, Select All
 * and Flip actions, enables Delete and Retry only while rows are checked, and acts on the list
 * view's checked ids. It shares state with UploadListFragment through its listView, allSelected,
 * selectedId, actionMode and actionModeMenu fields, and clears selection mode whenever the action
 * mode ends.
 */
package com.lanralor.mobile.fragment;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.service.PurgeUploadsTask;

final class UploadListActionModeCallback implements ActionMode.Callback {
	
	final UploadListFragment fragment;
	
	UploadListActionModeCallback(UploadListFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Sets each row to the same state and records it in allSelected, which Select All reads to
	 * decide whether to check or uncheck.
	 */
	private void setAllChecked(boolean isChecked){
		for(int i = 0; i < fragment.listView.getCount(); i++){
			fragment.listView.setItemChecked(i, isChecked);
		}
		fragment.allSelected = isChecked;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		long[] ids = null;
		
		switch (item.getItemId()) {
			case 2: // Retry
				// The ids are read before setAllChecked clears the checks, or the loop would get
				// none.
				ids = fragment.listView.getCheckedItemIds();
				setAllChecked(false);
				for(long id : ids){
					// retrySelectedUpload works on selectedId, so each id is placed there before the
					// call.
					fragment.selectedId = id;
					fragment.retrySelectedUpload();
				}
				return true;
				
			case 1: // Delete
				ids = fragment.listView.getCheckedItemIds();
				if(ids.length == 0){
					return false;
				}
				
				Long[] boxedIds = new Long[ids.length];
				for(int i = 0; i < ids.length; i++){
					boxedIds[i] = Long.valueOf(ids[i]);
				}
				new PurgeUploadsTask(fragment.getActivity().getApplicationContext(),false).execute(boxedIds);
				// With three rows and all three checked, the mode ends; with two checked, only the
				// checks are cleared and the mode stays open.
				if(ids.length == fragment.listView.getCount()){
					fragment.setSelectionMode(false);
					mode.finish();
				}
				else{
					fragment.listView.clearChoices();
				}
				return true;
				
			case 3: // Select all
				setAllChecked(!fragment.allSelected);
				fragment.updateSubtitle();
				return true;
			case 4: // Flip
				for(int i = 0; i < fragment.listView.getCount(); i++){
					fragment.listView.setItemChecked(i, !fragment.listView.isItemChecked(i));
				}
				fragment.updateSubtitle();
				return true;
				
		}
		// Any other item id ends selection mode and the action mode.
		fragment.setSelectionMode(false);
		mode.finish();
		return true;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		menu.add(1, 1, Menu.NONE, "Delete").setIcon(Drawables.ab_discard)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(3, 3, 3, "Select All")
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (fragment.allowRetry) {
			menu.add(2, 2, 2, "Retry")
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		menu.add(4, 4, 4, "Flip")
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		mode.setTitle("Edit");
		// Kept on the fragment until onDestroyActionMode sets both back to null.
		fragment.actionMode = mode;
		fragment.actionModeMenu = menu;
		return true;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		fragment.setSelectionMode(false);
		fragment.actionMode = null;
		fragment.actionModeMenu = null;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// If there are no items selected, disable the retry and delete groups
		if(fragment.listView.getCheckedItemIds().length <= 0){
			menu.setGroupEnabled(2, false);
			menu.setGroupEnabled(1, false);
		}
		else{
			menu.setGroupEnabled(2, true);
			menu.setGroupEnabled(1, true);
		}
		return true;
	}
}
