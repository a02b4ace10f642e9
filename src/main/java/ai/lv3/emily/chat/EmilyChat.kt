package ai.lv3.emily.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Public entry point for launching the Emily chat modal.
 *
 * Call [configure] before [open]. A second call to [open] while the modal is
 * live forwards the open request to the existing window instead of starting a
 * new one. Call [close] to tear it down programmatically.
 */
object EmilyChat {

    @Volatile private var currentOptions: EmilyChatOptions? = null
    private var pendingOptions: EmilyChatOptions? = null
    private var activityRef: WeakReference<EmilyChatActivity>? = null

    /** Event listener. Invoked on the main thread. */
    @JvmStatic
    var onEvent: ((EmilyChatEvent) -> Unit)? = null

    /** Returns the options last passed to [configure], or `null` before the first call. */
    fun getOptions(): EmilyChatOptions? = currentOptions

    /**
     * Stage options for the next call to [open]. Can be called again any time
     * before or between opens — the new options take effect on the next open.
     *
     * @return this object, to support fluent chaining.
     */
    @JvmStatic
    fun configure(options: EmilyChatOptions): EmilyChat {
        currentOptions = options
        return this
    }

    /** Launch the modal. */
    @JvmStatic
    fun open(context: Context) {
        val opts = currentOptions
        if (opts == null) {
            dispatchEvent(
                EmilyChatEvent.BridgeError(
                    stage = "open",
                    message = "EmilyChat.configure(...) must be called before open(context).",
                ),
            )
            return
        }

        // A live window only receives sendOpen; options staged since it launched are not passed to
        // it.
        activityRef?.get()?.let { live ->
            live.sendOpen()
            return
        }

        pendingOptions = opts
        val intent = Intent(context, EmilyChatActivity::class.java)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Close the modal if open. Safe to call at any time. */
    @JvmStatic
    fun close() {
        val activity = activityRef?.get() ?: return
        activity.sendClose()
        // Close is sent before finishing so the window still gets it.
        activity.finish()
        activityRef = null
    }

    /**
     * Merge new attributes into the current session. Safe to call before, during,
     * and between opens.
     */
    @JvmStatic
    fun setAttributes(attributes: Map<String, Any?>) {
        activityRef?.get()?.updateAttributes(attributes)
        // On duplicate keys the new value wins; null stored attributes count as empty. Nothing is
        // stored before configure.
        currentOptions?.let { current ->
            currentOptions = current.copy(
                attributes = (current.attributes ?: emptyMap()) + attributes,
            )
        }
    }

    /** Log out the live modal, if any, and clear the token and attributes from the stored options. */
    @JvmStatic
    fun logout() {
        activityRef?.get()?.sendLogout()
        currentOptions?.let { current ->
            currentOptions = current.copy(userToken = null, attributes = null)
        }
    }

    // region Internal plumbing

    /** @suppress */
    internal fun consumePendingOptions(): EmilyChatOptions? {
        // The snapshot taken at launch wins; otherwise it falls back to the latest configured
        // options. Cleared so it is used only once.
        val opts = pendingOptions ?: currentOptions
        pendingOptions = null
        return opts
    }

    /** @suppress */
    internal fun bindActivity(activity: EmilyChatActivity) {
        activityRef = WeakReference(activity)
    }

    /** @suppress */
    internal fun dispatchEvent(event: EmilyChatEvent) {
        val cb = onEvent ?: return
        // On the main thread the callback runs immediately; from any other thread it is posted to
        // the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cb(event)
        } else {
            mainHandler.post { cb(event) }
        }
    }

    /** @suppress */
    internal fun notifyActivityClosing() {
        activityRef = null
    }

    /** @suppress */
    internal fun notifyActivityClosing(activity: EmilyChatActivity) {
        // Clears only when the closing activity is the bound one, so a finishing older instance
        // cannot unbind a newer window.
        if (activityRef?.get() === activity) {
            activityRef = null
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    // endregion
}
