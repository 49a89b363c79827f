/*
 * Shows a menu in a popup anchored to a view, building the popup lazily in getPopup and caching it
 * in popup. The popup is a CascadingMenuPopup when the display's smaller real dimension reaches
 * the abc_cascading_menus_min_smallest_width resource, and a StandardMenuPopup otherwise. It
 * receives gravity, overlapAnchor, callback, anchor and touch listener only when it is created.
 * onDismiss clears the cache, so later changes to those fields reach the screen only after a
 * dismiss and the next show.
 */
package menu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.welriza.welriza_app.R;

import compat.ViewCompat;

import java.util.WeakHashMap;

public class MenuPopupHelper {
    public final Context context;
    public boolean overlapAnchor;
    public final MenuBuilder menu;
    /**
     * Created once in the constructor with this helper, and handed to every popup that getPopup
     * builds.
     */
    public final AnchorTouchListener anchorTouchListener;
    public View anchorView;
    public int gravity;
    public MenuPresenterCallback callback;
    public final boolean overflowOnly;
    public MenuPopup popup;
    public final int popupStyleAttr;
    public PopupWindow.OnDismissListener dismissListener;

    public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView, boolean overflowOnly, int popupStyleAttr, int popupStyleRes) {
        this.gravity = 8388611;
        this.anchorTouchListener = new AnchorTouchListener(this);
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
        this.overflowOnly = overflowOnly;
        this.popupStyleAttr = popupStyleAttr;
    }

    public final MenuPopup getPopup() {
        if (this.popup == null) {
            Context context = this.context;
            Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            MenuPopup popupMenu;
            // getRealSize reports the full display without subtracting system decorations, so the
            // choice depends on the physical size rather than the usable window.
            if (Math.min(point.x, point.y) >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width)) {
                popupMenu = new CascadingMenuPopup(this.context, this.anchorView, this.popupStyleAttr, this.overflowOnly);
            } else {
                popupMenu = new StandardMenuPopup(this.context, this.menu, this.anchorView, this.popupStyleAttr, this.overflowOnly);
            }
            popupMenu.addMenu(this.menu);
            popupMenu.setAnchorTouchListener(this.anchorTouchListener);
            popupMenu.setAnchorView(this.anchorView);
            popupMenu.setCallback(this.callback);
            popupMenu.setOverlapAnchor(this.overlapAnchor);
            popupMenu.setGravity(this.gravity);
            this.popup = popupMenu;
        }
        return this.popup;
    }

    /**
     * False before the first getPopup and again after onDismiss clears the cached popup.
     */
    public final boolean isShowing() {
        ShowableListMenu popup = this.popup;
        return popup != null && popup.isShowing();
    }

    public void onDismiss() {
        this.popup = null;
        PopupWindow.OnDismissListener onDismissListener = this.dismissListener;
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    /**
     * When disableExclusionRect is false, the offsets and epicenter are left as the popup already
     * has them.
     */
    public final void show(int xOffset, int yOffset, boolean disableExclusionRect, boolean allowWrapping) {
        MenuPopup popup = getPopup();
        popup.setAllowWrapping(allowWrapping);
        if (disableExclusionRect) {
            int gravity = this.gravity;
            View anchorView = this.anchorView;
            WeakHashMap weakHashMap = ViewCompat.viewMap;
            // Horizontal gravity bits equal to 5 (right), resolved for the anchor's layout
            // direction, shift the offset left by the anchor width, e.g. xOffset 100 with a
            // 40px-wide anchor becomes 60.
            if ((Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection()) & 7) == 5) {
                xOffset -= this.anchorView.getWidth();
            }
            popup.setHorizontalOffset(xOffset);
            popup.setVerticalOffset(yOffset);
            // Half of 48dp, in pixels
            int dpToPx = (int) ((48.0f * this.context.getResources().getDisplayMetrics().density) / 2.0f);
            // Example: xOffset 60 and yOffset 20 at density 2.0 give a half-size of 48, so the
            // epicenter bounds are (12, -28, 108, 68).
            popup.epicenterBounds = new Rect(xOffset - dpToPx, yOffset - dpToPx, xOffset + dpToPx, yOffset + dpToPx);
        }
        popup.show();
    }
}
