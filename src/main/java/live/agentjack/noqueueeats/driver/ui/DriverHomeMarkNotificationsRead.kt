/*
 * Exposes DriverViewModel.markNotificationsRead as a one-argument function of a list of id
 * strings; invoke casts the stored receiver to DriverViewModel and passes the list through
 * unchanged.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") internal class DriverHomeMarkNotificationsRead(receiver: Any?) : FunctionReferenceImpl(1,receiver,live.agentjack.noqueueeats.driver.ui.DriverViewModel::class.java,"markNotificationsRead","markNotificationsRead(Ljava/util/List;)V",0), Function1<List<String>, Unit> {
    override fun invoke(ids: List<String>) = (receiver as live.agentjack.noqueueeats.driver.ui.DriverViewModel).markNotificationsRead(ids)
}
