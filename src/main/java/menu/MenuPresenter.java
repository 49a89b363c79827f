/*
 * Declares what a menu presenter offers: attaching to a context and MenuBuilder, reacting to item,
 * submenu and close events, taking a callback and refreshing its view.
 */
package menu;

import android.content.Context;

public interface MenuPresenter {
    boolean collapseItemActionView(MenuItemImpl item);

    boolean flagActionItems();

    void initForMenu(Context context, MenuBuilder menuBuilder);

    void onCloseMenu(MenuBuilder menuBuilder, boolean allMenusAreClosing);

    boolean onSubMenuItemSelected(SubMenuBuilder subMenuBuilder);

    boolean onSubMenuSelected(MenuItemImpl item);

    void setCallback(MenuPresenterCallback callback);

    void updateMenuView();
}
