/*
 * Caches platform MenuItem and SubMenu wrappers around support-library menu objects, so each
 * support object maps to one wrapper. Both maps are created lazily on first lookup.
 * getMenuItemWrapper and getSubMenuWrapper fill them, while clearMenus and the remove methods drop
 * entries, so later lookups build fresh wrappers. Objects that are not support types pass through
 * unwrapped.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.Iterator;
import java.util.Map;

public abstract class MenuWrapper {
	public final Context context;
	public Map<SupportMenuItem, MenuItem> menuItems;
	public Map<SupportSubMenu, SubMenu> subMenus;

	public MenuWrapper(Context context) {
		this.context = context;
	}

	/**
	 * Returns the cached wrapper for a SupportMenuItem and creates and stores one on the first
	 * request; any other MenuItem comes back as given.
	 */
	public final MenuItem getMenuItemWrapper(MenuItem supportMenuItem) {
		if (supportMenuItem instanceof SupportMenuItem) {
			SupportMenuItem item = (SupportMenuItem) supportMenuItem;
			if (this.menuItems == null) {
				this.menuItems = new ArrayMap<>();
			}

			MenuItem wrapper = this.menuItems.get(supportMenuItem);
			if (wrapper == null) {
				wrapper = new MenuItemWrapper(this.context, item);
				this.menuItems.put(item, wrapper);
			}

			return wrapper;
		} else {
			return supportMenuItem;
		}
	}

	public final SubMenu getSubMenuWrapper(SubMenu subMenu) {
		SubMenu result;
		if (subMenu instanceof SupportSubMenu) {
			SupportSubMenu supp = (SupportSubMenu) subMenu;
			if (this.subMenus == null) {
				this.subMenus = new ArrayMap<>();
			}

			result = this.subMenus.get(subMenu);
			if (result == null) {
				result = new SubMenuWrapper(this.context, supp);
				this.subMenus.put(supp, result);
			}

			return result;
		} else {
			return subMenu;
		}
	}

	/**
	 * Empties both caches but keeps the maps.
	 */
	public final void clearMenus() {
		if (this.menuItems != null) {
			this.menuItems.clear();
		}

		if (this.subMenus != null) {
			this.subMenus.clear();
		}

	}

	/**
	 * Drops every cached item in the group; removing through the key-set iterator also removes the
	 * map entries without a ConcurrentModificationException.
	 */
	public final void removeItemsByGroup(int groupId) {
		if (this.menuItems != null) {
			Iterator<SupportMenuItem> iterator = this.menuItems.keySet().iterator();

			while (iterator.hasNext()) {
				MenuItem item = iterator.next();
				if (groupId == item.getGroupId()) {
					iterator.remove();
				}
			}

		}
	}

	/**
	 * Stops after the first match, so only one cached item with that id is dropped; sub-menu
	 * wrappers are not touched.
	 */
	public final void removeItemById(int itemId) {
		if (this.menuItems != null) {
			Iterator<SupportMenuItem> iterator = this.menuItems.keySet().iterator();

			while (iterator.hasNext()) {
				MenuItem item = iterator.next();
				if (itemId == item.getItemId()) {
					iterator.remove();
					break;
				}
			}

		}
	}
}
