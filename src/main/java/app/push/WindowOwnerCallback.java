/*
 * Performs one of several view-tracking actions on a SitePartyViewFactory as a one-argument
 * function, chosen by callbackId and applied to the WebViewHost passed in. Id 0 clears currentView
 * and any id other than 0 to 2 clears pendingView, each only while that slot still holds this
 * host, and both return Unit. Ids 1 and 2 try to claim previousView or pendingView and return true
 * only when the slot was empty; if another host holds the slot, they return false and change
 * nothing.
 */
package app.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class WindowOwnerCallback implements Function1 {
    public final SitePartyViewFactory tracker;

    public final int callbackId;

    public WindowOwnerCallback(SitePartyViewFactory factory, int callbackId) {
        this.callbackId = callbackId;
        this.tracker = factory;
    }

    @Override
    public final Object invoke(Object owner) {
        WebViewHost host = (WebViewHost) owner;
        switch (this.callbackId) {
            case 0: {
                SitePartyViewFactory tracker = this.tracker;
                if (tracker.currentView == host) {
                    tracker.currentView = null;
                }
                return Unit.INSTANCE;
            }
            case 1: {
                SitePartyViewFactory tracker = this.tracker;
                boolean claimed;
                if (tracker.previousView != null) {
                    claimed = false;
                } else {
                    tracker.previousView = host;
                    claimed = true;
                }
                return claimed;
            }
            case 2: {
                SitePartyViewFactory tracker = this.tracker;
                boolean claimed;
                if (tracker.pendingView != null) {
                    claimed = false;
                } else {
                    tracker.pendingView = host;
                    claimed = true;
                }
                return claimed;
            }
            default: {
                SitePartyViewFactory tracker = this.tracker;
                if (tracker.pendingView == host) {
                    tracker.pendingView = null;
                }
                return Unit.INSTANCE;
            }
        }
    }
}
