/*
 * Wraps DriverViewModel.signOut as a zero-argument Function0 bound to one receiver, so the
 * verify-email screen can pass it as a plain () -> Unit callback.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound signOut reference. A non-DriverViewModel receiver throws ClassCastException on invoke.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") internal class DriverAppVerifyEmailSignOut(receiver: Any?) : FunctionReferenceImpl(0,receiver,live.agentjack.noqueueeats.driver.ui.DriverViewModel::class.java,"signOut","signOut()V",0), Function0<Unit> {
    override fun invoke() = (receiver as live.agentjack.noqueueeats.driver.ui.DriverViewModel).signOut()
}
