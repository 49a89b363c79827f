// Stand-in for androidx.appcompat.view.menu.CascadingMenuPopup (AndroidX internal, R8-renamed); compile-only.
package menu;

import android.content.Context;
import android.view.View;

public class CascadingMenuPopup extends MenuPopup {
    public CascadingMenuPopup(Context context, View anchor, int popupStyleAttr, boolean overflowOnly) {}
}
