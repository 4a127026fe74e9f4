/*
 * Holds two separate lists for building Android menus: action items (an action with title and
 * optional icon resources) and popup items (an id with a caption). Callers fill a list, copy it
 * into a Menu or ContextMenu with each entry's id as the menu item id, and later map a selected
 * item's id back to its entry through a find method.
 */
package org.mitarex.avesha.mobilebank;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Random;

public class MenuItems {
	// назначение пунктов меню
	public enum AllMenuAction {
		ADD,
		EDIT,
		DELETE,
		CARD_OPERATION,		
		DELETE_SELECTED,
		PAY_SELECTED,
		ADD_TO_CALENDAR,
		REPORTS,
		SETTINGS,
		LOAD_SMS,
		SHOW_IN_MAP,
		SWITCH_MAP,
		REFRESH, 
		EDIT_GROUP, 
		DELETE_OLD,
		POI_SETTINGS,
		RUN_GOOGLEMAP,
		EXPORT_TO_CSV
	}
	
	// данные для создания popup меню
	public class PopupMenuItem {
		private int id;
		private String caption;
		
		public PopupMenuItem(int id, String caption){
			this.id = id;
			this.caption = caption;
		}
		
		public int getId() {
			return id;
		}
		
		public String getCaption() {
			return caption;
		}
	}
	
	// данные для создания простых пунктов меню
	public class MItem {
		public static final int NO_ICON_RES = -1;
		private AllMenuAction action;
		private int titleRes;
		private int iconRes;
		private int id;		
		
		MItem(AllMenuAction action, int titleRes, int iconRes){
			this.action = action;
			this.titleRes = titleRes;
			this.iconRes = iconRes;
			// The id comes from a Random seeded with the action name's hash, so the same action
			// always gets the same id in every instance and run. Adding one action twice produces
			// two items with equal ids.
			this.id = new Random(action.name().hashCode()).nextInt();
		}
		
		public AllMenuAction getAction() { return action;}
		public int getTitleRes() { return titleRes; }
		public int getIconRes() { return iconRes; }
		public int getId() { return id; }
	}
	
	private ArrayList<PopupMenuItem> popupMenuItem = null;
	private ArrayList<MItem> items;

	public MenuItems() {
		items = new ArrayList<MItem>();
		popupMenuItem = new ArrayList<MenuItems.PopupMenuItem>(); 
	}
	
	public void add(AllMenuAction action, int titleRes){
		MItem item = new MItem(action, titleRes, MItem.NO_ICON_RES);
		items.add(item);
	}
	
	public void add(AllMenuAction action, int titleRes, int iconRes){
		MItem item = new MItem(action, titleRes, iconRes);
		items.add(item);
	}
	
	public ArrayList<MItem> getItems(){
		return items;
	}
	
	/**
	 * Linear search that returns the earliest item with that id, or null when none matches.
	 */
	public MItem findMItem(int id){
		MItem rezItem = null;
		
		for (MItem item : items) {
			if(item.getId() == id){
				rezItem = item;
				break;
			}
		}
		return rezItem;
	}
	
	public void copyToMenu(Menu menu){
		for (int i = 0; i < items.size(); i++) {
			MItem mitem = items.get(i);
			MenuItem item = 
					menu.add(Menu.NONE, mitem.getId(), Menu.NONE, mitem.getTitleRes());
			
			int iconId = mitem.getIconRes();
			// Items created through the two-argument add carry NO_ICON_RES and get no icon.
			if(iconId != MItem.NO_ICON_RES)
				item.setIcon(iconId);
		}
	}
	
	public void addPopupMenu(int id, String caption){
		if(popupMenuItem == null)
			popupMenuItem = new ArrayList<MenuItems.PopupMenuItem>();
		
		popupMenuItem.add(new PopupMenuItem(id, caption));
	}

	public ArrayList<PopupMenuItem> getPopupMenuItems() {
		return popupMenuItem;
	}
	
	/**
	 * Adds entries in insertion order, with no group and no explicit order, using each entry's own
	 * id as the menu item id.
	 */
	public void copyToPopupMenu(ContextMenu menu){
		for (int i = 0; i < popupMenuItem.size(); i++) {
			PopupMenuItem mitem = popupMenuItem.get(i);
			menu.add(Menu.NONE, mitem.getId(), Menu.NONE, mitem.getCaption());
		}
	}

	/**
	 * Linear search that returns the earliest popup item with the id, or null when none matches;
	 * duplicate ids resolve to the first one added.
	 */
	public PopupMenuItem findPopupMenuItem(int id){
		PopupMenuItem rezItem = null;
		
		for (PopupMenuItem item : popupMenuItem) {
			if(item.getId() == id){
				rezItem = item;
				break;
			}
		}
		return rezItem;
	}

}
