/*
 * Exposes DriverViewModel.submitApplication as a one-argument function of DriverApplicationUpload,
 * so a screen can hand its upload to the view model; invoke casts the stored receiver to
 * DriverViewModel and forwards the upload unchanged, throwing ClassCastException for any other
 * receiver.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import live.agentjack.noqueueeats.driver.data.DriverApplicationUpload

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") internal class DriverAppSubmitApplication(receiver: Any?) : FunctionReferenceImpl(1,receiver,live.agentjack.noqueueeats.driver.ui.DriverViewModel::class.java,"submitApplication","submitApplication(Llive/agentjack/noqueueeats/driver/data/DriverApplicationUpload;)V",0), Function1<DriverApplicationUpload, Unit> {
    override fun invoke(upload: DriverApplicationUpload) = (receiver as live.agentjack.noqueueeats.driver.ui.DriverViewModel).submitApplication(upload)
}
