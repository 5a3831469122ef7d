package live.agentjack.noqueueeats.driver.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Four-argument reference to transition. The nullable issueNote and deliveryPin pass
 * through unchanged after assignmentId and status.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") internal class DriverHomeTransition(receiver: Any?) : FunctionReferenceImpl(4,receiver,live.agentjack.noqueueeats.driver.ui.DriverViewModel::class.java,"transition","transition(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",0), Function4<String, String, String?, String?, Unit> {
    override fun invoke(assignmentId: String, status: String, issueNote: String?, deliveryPin: String?) = (receiver as live.agentjack.noqueueeats.driver.ui.DriverViewModel).transition(assignmentId,status,issueNote,deliveryPin)
}
