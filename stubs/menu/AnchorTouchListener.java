// Stand-in for MenuPopupHelper's internal PopupWindow.OnDismissListener (AndroidX internal, R8-renamed).
package menu;

import android.widget.PopupWindow;

public class AnchorTouchListener implements PopupWindow.OnDismissListener {
    public final MenuPopupHelper helper;

    public AnchorTouchListener(MenuPopupHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onDismiss() {
        helper.onDismiss();
    }
}
