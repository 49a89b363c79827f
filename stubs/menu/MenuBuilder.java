// Stand-in for androidx.appcompat.view.menu.MenuBuilder (AndroidX internal, R8-renamed); compile-only.
package menu;

public class MenuBuilder {}
