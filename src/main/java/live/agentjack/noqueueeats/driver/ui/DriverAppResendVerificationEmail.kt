/*
 * Exposes DriverViewModel.resendVerificationEmail as a no-argument callback; invoke casts the
 * stored receiver to DriverViewModel and calls it, throwing ClassCastException for any other
 * receiver type.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") internal class DriverAppResendVerificationEmail(receiver: Any?) : FunctionReferenceImpl(0,receiver,live.agentjack.noqueueeats.driver.ui.DriverViewModel::class.java,"resendVerificationEmail","resendVerificationEmail()V",0), Function0<Unit> {
    override fun invoke() = (receiver as live.agentjack.noqueueeats.driver.ui.DriverViewModel).resendVerificationEmail()
}
