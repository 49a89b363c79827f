// Stand-in for androidx.appcompat.view.menu.SubMenuBuilder (AndroidX internal, R8-renamed); compile-only.
package menu;

public class SubMenuBuilder extends MenuBuilder {}
