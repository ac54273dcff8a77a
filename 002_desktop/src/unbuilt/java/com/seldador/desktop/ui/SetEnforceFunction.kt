package com.seldador.desktop.ui

import com.seldador.desktop.LiveProtectionController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [LiveProtectionController.setEnforce], usable wherever a
 *  `(Boolean) -> Unit` callback is expected. */
private class SetEnforceFunction(instance: LiveProtectionController) :
    FunctionReferenceImpl(
        1,
        instance,
        LiveProtectionController::class.java,
        "setEnforce",
        "setEnforce(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * The arity 1 and `setEnforce(Z)V` signature passed above describe this one-Boolean call,
     * which forwards to the bound receiver.
     */
    override fun invoke(p1: Boolean) {
        (receiver as LiveProtectionController).setEnforce(p1)
    }
}
