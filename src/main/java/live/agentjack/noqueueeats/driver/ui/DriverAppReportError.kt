/*
 * Exposes DriverViewModel.reportError as a one-argument function taking the message string; invoke
 * casts the stored receiver to DriverViewModel and passes the message straight through.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") internal class DriverAppReportError(receiver: Any?) : FunctionReferenceImpl(1,receiver,live.agentjack.noqueueeats.driver.ui.DriverViewModel::class.java,"reportError","reportError(Ljava/lang/String;)V",0), Function1<String, Unit> {
    override fun invoke(message: String) = (receiver as live.agentjack.noqueueeats.driver.ui.DriverViewModel).reportError(message)
}
