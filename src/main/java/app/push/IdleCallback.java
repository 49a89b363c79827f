/*
 * Wraps a NativeTransferService as a no-argument function; invoking it posts DispatchRunnable mode
 * 8 to the service's main handler. NativeDownloadManager.startDownload calls it when no download
 * starts, and otherwise passes it on to DownloadTask.
 */
package app.push;

import com.welriza.welriza_app.NativeTransferService;

import app.push.work.DispatchRunnable;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class IdleCallback extends FunctionReferenceImpl implements Function0 {
    public final NativeTransferService service;

    public IdleCallback(NativeTransferService nativeTransferService) {
        super(0, c8.h_2.class, "idle", "onStartCommand$idle(Lcom/welriza/welriza_app/NativeTransferService;)V", 0);
        this.service = nativeTransferService;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        NativeTransferService nativeTransferService = this.service;
        nativeTransferService.mainHandler.post(new DispatchRunnable(8, nativeTransferService));
        return Unit.INSTANCE;
    }
}
