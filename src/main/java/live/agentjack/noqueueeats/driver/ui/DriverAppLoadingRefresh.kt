/*
 * Wraps DriverViewModel.refresh as a no-argument callback; invoke casts the stored receiver and
 * calls refresh(), leaving its Boolean parameter at its default.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") internal class DriverAppLoadingRefresh(receiver: Any?) : AdaptedFunctionReference(0,receiver,live.agentjack.noqueueeats.driver.ui.DriverViewModel::class.java,"refresh","refresh(Z)V",0), Function0<Unit> {
    override fun invoke() = (receiver as live.agentjack.noqueueeats.driver.ui.DriverViewModel).refresh()
}
