// Stand-in for the "rapido" offer SDK (an ad service, served by no registry and not rebuilt):
// show() hands a code to the callback; getInstance() before initialize() throws.
package offers

import android.app.Activity

class EventEnvelope private constructor() {
    private var callback: ((Int) -> Unit)? = null

    fun setCallback(callback: (Int) -> Unit) {
        this.callback = callback
    }

    fun show() {
        callback?.invoke(SHOWN)
    }

    companion object {
        const val SHOWN = 1
        private var instance: EventEnvelope? = null

        @JvmStatic
        fun initialize(appKey: String, userId: String, activity: Activity) {
            instance = EventEnvelope()
        }

        @JvmStatic
        fun getInstance(): EventEnvelope =
            instance ?: throw IllegalStateException("EventEnvelope.initialize has not been called.")
    }
}
