// Stand-in for androidx.appcompat.view.menu.ShowableListMenu (AndroidX internal, R8-renamed); compile-only.
package menu;

public interface ShowableListMenu {
    void show();

    boolean isShowing();
}
