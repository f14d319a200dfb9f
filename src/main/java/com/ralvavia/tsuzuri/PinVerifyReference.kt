/*
 * Wraps a PinManager as a one-argument function object whose invoke passes each PIN string to
 * verify and returns its Boolean result.
 */
package com.ralvavia.tsuzuri

import com.ralvavia.tsuzuri.security.PinManager
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class PinVerifyReference(pinManager: Any) : FunctionReferenceImpl(1, pinManager, PinManager::class.java, "verify", "verify(Ljava/lang/String;)Z", 0), Function1<String, Any?> {
    override fun invoke(pin: String): Boolean =
        (receiver as PinManager).verify(pin)
}
