// Stand-in for androidx.appcompat.view.menu.MenuPopup (AndroidX internal, R8-renamed); compile-only.
package menu;

import android.graphics.Rect;
import android.view.View;

public abstract class MenuPopup implements ShowableListMenu {
    public Rect epicenterBounds;

    public void addMenu(MenuBuilder menu) {}

    public void setAnchorTouchListener(AnchorTouchListener listener) {}

    public void setAnchorView(View anchor) {}

    public void setCallback(MenuPresenterCallback callback) {}

    public void setOverlapAnchor(boolean overlapAnchor) {}

    public void setGravity(int gravity) {}

    public void setAllowWrapping(boolean allowWrapping) {}

    public void setHorizontalOffset(int offset) {}

    public void setVerticalOffset(int offset) {}

    /**
     * Unlike AndroidX popups, nothing is displayed here and isShowing is always false.
     */
    @Override
    public void show() {}

    @Override
    public boolean isShowing() {
        return false;
    }
}
