package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

/**
 * Creates asynchronous handlers for a looper.
 */
object MainHandlerFactory {

    /**
     * MainHandlerFactory.kt
     */
    @Volatile
    private var choreographer: Choreographer? = null

    init {

        // Build the main-thread handler; a failure leaves it null
        val main: MainLooperHandler? = runCatching {
            MainLooperHandler(createHandler(Looper.getMainLooper()), false)
        }.getOrNull()
    }

    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        // API 28 and later offer createAsync, which returns a handler whose messages are
        // asynchronous. Older releases reach the same result through the three-argument
        // constructor instead.
        return if (Build.VERSION.SDK_INT >= 28)
            // Use the asynchronous factory method if available
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        else {
            // Use the hidden asynchronous handler constructor if available
            val constructor: Constructor<Handler> = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.java,
                )
            } catch (e: NoSuchMethodException) {

                // Fall back to a plain handler
                return Handler(looper)
            }

            // The true argument marks every message from this handler as asynchronous. The null
            // callback adds no Handler.Callback.
            constructor.newInstance(looper, null, true)
        }
    }
}
