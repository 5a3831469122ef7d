/*
 * Exposes DriverViewModel.setAvailability as a one-argument Boolean function; invoke casts the
 * stored receiver to DriverViewModel and forwards the flag, so true and false reach the view model
 * unchanged.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") internal class DriverHomeSetAvailability(receiver: Any?) : FunctionReferenceImpl(1,receiver,live.agentjack.noqueueeats.driver.ui.DriverViewModel::class.java,"setAvailability","setAvailability(Z)V",0), Function1<Boolean, Unit> {
    override fun invoke(available: Boolean) = (receiver as live.agentjack.noqueueeats.driver.ui.DriverViewModel).setAvailability(available)
}
