/*
 * Lists rows of the groups table and lets the user add, edit and delete groups from the options
 * menu or the long-press context menu. Tapping or long-pressing an item stores its position in
 * currentPosition, which the context-menu actions then read. Add and edit go through GroupeditDlg,
 * whose listener inserts or updates the row and requeries the cursor so the list refreshes.
 * Deletion asks for confirmation first.
 */
package org.mitarex.avesha.mobilebank;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class GroupListActivity extends ListActivity {
	private MbankDBAdapter db;
	/**
	 * Managed by the activity. editGroup and deleteGroup reassign it to getItemAtPosition's
	 * result, which for a cursor adapter is the cursor moved to that row, so a later requery still
	 * refreshes the list.
	 */
	private Cursor cursorGroups;
	
	private MenuItems menuItems;
	private MenuItems menuItemsContext;

	/**
	 * Position of the item last tapped or long-pressed; the context-menu actions use it.
	 */
	private int currentPosition;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_groups);
		setContentView(R.layout.groups_list);
		
		db = ((ApplicationEx)getApplication()).getDBAdapter();
		
		cursorGroups = db.tableGroups.getAllRowsCursor();
		startManagingCursor(cursorGroups);
		
		SimpleCursorAdapter sa = new SimpleCursorAdapter (
				this, 
				android.R.layout.simple_list_item_1, 
				cursorGroups,
				new String[]{ "caption" },
				new int[] { android.R.id.text1 } 
			);
		setListAdapter(sa);
		fillMenuItems();
		
		registerForContextMenu(getListView());
		// Records the position before the context menu opens; returning false lets the long press
		// go on to open that menu.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				currentPosition = position;
				return false;
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are added only while the menu is empty, so later prepare calls don't duplicate
		// them.
		if (menu.size() == 0)
			menuItems.copyToMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Same one-time fill as the options menu; the header is set only on that first fill.
		if (menu.size() == 0) {
			menuItemsContext.copyToMenu(menu);
			menu.setHeaderTitle(R.string.title_group);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is replaced with true whenever the item belongs to this activity's
		// menu list.
		boolean rez = super.onOptionsItemSelected(item);
		MenuItems.MItem mitem = menuItems.findMItem(item.getItemId());
		if (mitem != null) {
			rez = true;
			MenuItems.AllMenuAction action = mitem.getAction();
			if (MenuItems.AllMenuAction.ADD == action)
				showNewGroup();
			else if (MenuItems.AllMenuAction.EDIT == action)
				editSelectedGroup();
			else if (MenuItems.AllMenuAction.DELETE == action)
				deleteSelectedGroup();
		}
		return rez;
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {    	
		boolean rez = super.onContextItemSelected(item);
		
		MenuItems.MItem mitem = menuItemsContext.findMItem(item.getItemId());
		if (mitem != null) {
			rez = true;
			MenuItems.AllMenuAction action = mitem.getAction();
			// The context list holds only EDIT and DELETE, so ADD never arrives here.
			if (MenuItems.AllMenuAction.EDIT == action)
				editGroup(currentPosition);
			else if (MenuItems.AllMenuAction.DELETE == action)
				deleteGroup(currentPosition);
		}
		return rez;
    }
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		currentPosition = position;
	}

	
	private void fillMenuItems() {
		menuItems = new MenuItems();
		menuItems.add(MenuItems.AllMenuAction.ADD, R.string.menu_add, android.R.drawable.ic_menu_add);
		menuItems.add(MenuItems.AllMenuAction.EDIT, R.string.menu_edit, android.R.drawable.ic_menu_edit);
		menuItems.add(MenuItems.AllMenuAction.DELETE, R.string.menu_delete, android.R.drawable.ic_menu_close_clear_cancel);
		
		menuItemsContext = new MenuItems();
		menuItemsContext.add(MenuItems.AllMenuAction.EDIT, R.string.menu_edit, android.R.drawable.ic_menu_edit);
		menuItemsContext.add(MenuItems.AllMenuAction.DELETE, R.string.menu_delete, android.R.drawable.ic_menu_close_clear_cancel);
	}
	
	private void showNewGroup() {
		// A null item tells the dialog to create a new group.
		GroupeditDlg dlg = new GroupeditDlg(this, new onReadyGroupDlgListener(), null);
		dlg.show();
	}

	private void editGroup(int position) {
		// Moves the cursor to that row; GroupItem is built from the row the cursor is on.
		cursorGroups = (Cursor)getListView().getItemAtPosition(position);
		GroupeditDlg dlg = new GroupeditDlg(this, new onReadyGroupDlgListener(), new GroupItem(cursorGroups));
		dlg.show();
	}

	private void editSelectedGroup() {
		// Options-menu actions use the list's selected item, which is -1 when nothing is selected,
		// so a toast is shown instead.
		int position = this.getListView().getSelectedItemPosition();
		if (position != -1)
			editGroup(position);
		else
			Toast.makeText(this, R.string.group_dlg_noSelectItem, Toast.LENGTH_SHORT).show();
	}

	private void deleteGroup(int position) {
		// Final copy so the click listener below can use the position.
		final int pos = position;

		new AlertDialog.Builder(this)
				.setTitle(R.string.title_groups)
				.setMessage(R.string.group_dlg_deleteSelected)
				.setNegativeButton(R.string.btnCancel, null)
				.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						// The row is looked up only on confirmation: its id is read, the row is
						// removed, and the cursor is requeried.
						cursorGroups = (Cursor)getListView().getItemAtPosition(pos);
						int row_id = cursorGroups.getInt(MbankDBAdapter.TABLE_GROUPS.ID_COLUMN);
						db.tableGroups.remove(row_id);
						cursorGroups.requery();
					}
				}).show();
	}

	private void deleteSelectedGroup() {
		int position = this.getListView().getSelectedItemPosition();
		if (position != -1)
			deleteGroup(position);
		else
			Toast.makeText(this, R.string.group_dlg_noSelectItem, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only RESULT_OK is handled, so Cancel and its null item are ignored. An id of -1 marks an
	 * item that is not stored yet and is inserted; any other id is updated.
	 */
	public class onReadyGroupDlgListener implements GroupeditDlg.ReadyGroupDlgListener {
		public void ready(int resultBtn, GroupItem item) {
			if (resultBtn == GroupeditDlg.RESULT_OK) {
				if (item.getId() == -1)
					db.tableGroups.insertItem(item);
				else
					db.tableGroups.updateItem(item);
				cursorGroups.requery();
			}
		}
	}
}
