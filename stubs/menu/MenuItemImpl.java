// Stand-in for androidx.appcompat.view.menu.MenuItemImpl (AndroidX internal, R8-renamed); compile-only.
package menu;

public class MenuItemImpl {}
