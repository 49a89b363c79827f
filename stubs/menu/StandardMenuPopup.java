// Stand-in for androidx.appcompat.view.menu.StandardMenuPopup (AndroidX internal, R8-renamed); compile-only.
package menu;

import android.content.Context;
import android.view.View;

public class StandardMenuPopup extends MenuPopup {
    public StandardMenuPopup(Context context, MenuBuilder menu, View anchor, int popupStyleAttr, boolean overflowOnly) {}
}
