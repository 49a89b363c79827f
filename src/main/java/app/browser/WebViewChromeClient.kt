/*
 * A WebChromeClient whose behaviour depends on kind: with kind 0 it opens popup windows in a new
 * WebView for an activity owner, and with kind 1 it handles fullscreen custom views, permission
 * requests and file choosing for a WebViewHost owner. Any override whose kind does not match falls
 * back to the default WebChromeClient. The owner is cast to the type its kind expects, so a
 * mismatched pair throws ClassCastException. Permission work is posted to the host WebView's
 * queue, and file-chooser state lives in host.fileChooserCallback.
 */
package app.browser

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.push.ErrorRunner
import app.push.MediaFormats
import app.push.MediaType
import app.push.WebViewHost
import app.push.tasks.PushDispatchTask
import io.flutter.plugins.urllauncher.WebViewActivity
import java.util.ArrayDeque
import java.util.Locale

class WebViewChromeClient(
    val kind: Int,
    @JvmField val owner : Any
) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView,
        isUserGesture: Boolean,
        isDirectNavigation: Boolean,
        resultMsg: Message
    ): Boolean {
        if (this.kind != 0) {
            return super.onCreateWindow(view, isUserGesture, isDirectNavigation, resultMsg)
        }
        // The new WebView is handed back through the WebViewTransport and sendToTarget, so the
        // popup loads into it; returning true tells WebView a window was created.
        val webViewClient = DelegatingWebViewClient(0, this)
        val newWebView = WebView((this.owner as WebViewActivity).l.context)
        newWebView.setWebViewClient(webViewClient)
        (resultMsg.obj as WebView.WebViewTransport).webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onHideCustomView() {
        if (this.kind != 1) {
            super.onHideCustomView()
            return
        }
        (this.owner as WebViewHost).exitCustomView()
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        if (this.kind != 1) {
            super.onPermissionRequest(request)
            return
        }
        val owner = this.owner as WebViewHost
        // The request is not answered here; it is passed to a task on the WebView's message queue.
        owner.webView.post(PushDispatchTask(owner, 12, request))
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        if (this.kind != 1) {
            super.onPermissionRequestCanceled(request)
            return
        }
        val host = this.owner as WebViewHost
        // Every queued entry identical (===) to the cancelled request is removed, and the pending
        // slot is cleared if it held that request, so neither still refers to it.
        val queued = (host.requestQueue.target as ArrayDeque<*>).iterator()
        while (queued.hasNext()) {
            if (queued.next() === request) {
                queued.remove()
            }
        }
        if (host.pendingPermission === request) {
            host.pendingPermission = null
            host.pendingGrant = null
        }
        host.webView.post(ErrorRunner(host, 3))
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        if (this.kind != 1) {
            super.onShowCustomView(view, callback)
            return
        }
        val host = this.owner as WebViewHost
        val activity = host.activity
        // Calling onCustomViewHidden when refusing tells WebView the view was not shown: the host
        // is closed, hidden, or already showing a custom view.
        if (host.isClosed || !host.isVisible || host.customView != null) {
            callback.onCustomViewHidden()
            return
        }
        host.customView = view
        host.customViewCallback = callback
        val group = activity.window.decorView as ViewGroup
        // The decor view's previous flags are kept on the host before the bars are hidden.
        host.savedSystemUiVisibility = group.systemUiVisibility
        // -1 is MATCH_PARENT, so the custom view covers the whole decor view.
        group.addView(view, FrameLayout.LayoutParams(-1, -1))
        val window: Window = activity.window
        val controller = WindowInsetsControllerCompat(window, group)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onShowFileChooser(
        webView: WebView,
        valueCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        if (this.kind != 1) {
            return super.onShowFileChooser(webView, valueCallback, fileChooserParams)
        }
        val host = this.owner as WebViewHost

        // Every accepted type must be a known video type (MOVIE) or a known subtitle type (SUBTITLE)
        fun kindOf(acceptTypes: List<String>?): MediaType? {
            val count = acceptTypes?.size ?: 0
            if (acceptTypes == null || acceptTypes.isEmpty() || count > 12) return null
            for (type in acceptTypes) if (type.length > 160) return null
            val expanded = ArrayList<String>()
            for (type in acceptTypes) expanded.addAll(type.split(','))
            val lower = expanded.map { it.trim().lowercase(Locale.ROOT) }
            if (lower.isEmpty() || lower.size > 16) return null
            for (type in lower) if (type.isEmpty()) return null
            return when {
                lower.all { it in MediaFormats.videoTypes } -> MediaType.MOVIE
                lower.all { it in MediaFormats.subtitleTypes } -> MediaType.SUBTITLE
                else -> null
            }
        }

        val type = kindOf(fileChooserParams.acceptTypes.asList())
        // Mode 0 is MODE_OPEN, so multiple, folder and save modes are rejected.
        val multipleMode = fileChooserParams.mode != 0
        val captureEnabled = fileChooserParams.isCaptureEnabled
        // The picker opens only for the host's own WebView at entryUrl, in single-open mode, with
        // a recognised type and no capture. No other chooser may be in flight, and host.onAttach
        // must return true.
        if (!host.isClosed && host.isVisible && webView === host.webView &&
            host.webView.url == host.entryUrl && !multipleMode && type != null &&
            !captureEnabled && host.fileChooserCallback == null && (host.onAttach(host) as Boolean)
        ) {
            // While this callback is set, any further chooser request fails the check above.
            host.fileChooserCallback = valueCallback
            val intent = Intent("android.intent.action.OPEN_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("android.intent.extra.ALLOW_MULTIPLE", false)
            if (type == MediaType.MOVIE) {
                intent.setType("video/*")
            } else {
                intent.setType("*/*")
                intent.putExtra(
                    "android.intent.extra.MIME_TYPES",
                    arrayOf("application/x-subrip", "text/vtt", "text/plain", "application/octet-stream")
                )
            }
            try {
                host.activity.startActivityForResult(intent, 20052)
            } catch (e: Exception) {
                host.fileChooserCallback = null
                host.onDetach(host)
                valueCallback.onReceiveValue(null)
            }
            return true
        }
        // Each rejected case answers null at once and still returns true, so the page's chooser
        // finishes with no file.
        valueCallback.onReceiveValue(null)
        return true
    }
}
