/*
 * Exposes DriverViewModel.configurePayoutAccount as a three-argument function of bank, account
 * name and account number; invoke casts the stored receiver to DriverViewModel and forwards all
 * three arguments in the same order, so swapping the two String arguments at a call site would not
 * be caught by the types.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import live.agentjack.noqueueeats.driver.data.DriverPayoutBank

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") internal class DriverHomeConfigurePayoutAccount(receiver: Any?) : FunctionReferenceImpl(3,receiver,live.agentjack.noqueueeats.driver.ui.DriverViewModel::class.java,"configurePayoutAccount","configurePayoutAccount(Llive/agentjack/noqueueeats/driver/data/DriverPayoutBank;Ljava/lang/String;Ljava/lang/String;)V",0), Function3<DriverPayoutBank, String, String, Unit> {
    override fun invoke(bank: DriverPayoutBank, accountName: String, accountNumber: String) = (receiver as live.agentjack.noqueueeats.driver.ui.DriverViewModel).configurePayoutAccount(bank,accountName,accountNumber)
}
