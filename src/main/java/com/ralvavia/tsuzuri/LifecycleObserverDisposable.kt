/*
 * Lets a Compose DisposableEffect detach the given observer from the owner's lifecycle when the
 * effect is disposed, so it stops receiving events.
 */
package com.ralvavia.tsuzuri

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
