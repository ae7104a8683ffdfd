/*
 * Registers back callbacks tied to a lifecycle owner and connects platform back dispatchers at two
 * priorities. addCallback wraps the callback in a handler and links them in both directions. It
 * adds the handler first among the default handlers of a lazily built shared dispatcher, then
 * observes the owner's lifecycle. A closeable that removes that observer is stored in the
 * callback's cancellables.
 */
package backpressed

import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.f_2
import androidx.lifecycle.n_2
import androidx.lifecycle.v_2
import backevents.OnBackInvokedInput
import helpers.VideoFrameHelper

class OnBackPressedDispatcher {

    val fallbackOnBackPressed: Runnable?

    constructor(fallbackOnBackPressed: Runnable?) {
        this.fallbackOnBackPressed = fallbackOnBackPressed
    }

    fun addCallback(callback: VideoFrameHelper, owner: v_2) {
        val lifecycle = owner.e()
        // An owner that is already destroyed gets no registration at all.
        if (lifecycle.l() == n_2.DESTROYED) {
            return
        }
        val handler = OnBackPressedHandler(callback, OnBackPressedCallbackInfo(callback, owner))
        callback.handlers.add(handler)
        // The handler begins disabled; only the enabled state computed later lets it receive back
        // events.
        handler.setEnabled(false)
        val dispatcher = getImpl().dispatcher
        if (dispatcher.handlers.add(handler)) {
            val processor = dispatcher.processor
            require(handler.dispatcher == null) {
                "Handler '$handler' is already registered with a dispatcher"
            }
            // addFirst puts the newest callback ahead of earlier default handlers.
            processor.defaultHandlers.addFirst(handler)
            handler.dispatcher = dispatcher
            processor.updateEnabledState()
        }
        val lifecycleObserver = f_2(handler, this, lifecycle)
        lifecycle.k(lifecycleObserver)
        val closeable = AutoCloseable { lifecycle.r(lifecycleObserver) }
        callback.cancellables.add(closeable)
    }

    /**
     * Built on the first getImpl call and reused afterwards.
     */
    val dispatcherImpl = lazy {
        HandlerDispatcherImpl(this)
    }

    fun getImpl(): HandlerDispatcherImpl {
        return dispatcherImpl.value
    }

    fun setOnBackInvokedDispatcher(invoker: OnBackInvokedDispatcher) {
        // Default-priority input is placed in slot 1 and overlay-priority input in slot 0.
        getImpl().dispatcher.setCallback(OnBackInvokedInput(invoker, OnBackInvokedDispatcher.PRIORITY_DEFAULT), 1)
        getImpl().dispatcher.setCallback(OnBackInvokedInput(invoker, OnBackInvokedDispatcher.PRIORITY_OVERLAY), 0)
    }
}
