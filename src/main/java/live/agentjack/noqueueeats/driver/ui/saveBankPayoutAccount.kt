/*
 * Configures the payout bank with the trimmed account name and number, posts a confirmation, then
 * refreshes silently through the positional true.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update
import live.agentjack.noqueueeats.driver.data.DriverPayoutBank

internal suspend fun DriverViewModel.saveBankPayoutAccount(bank: DriverPayoutBank, accountName: String, accountNumber: String) { api.configurePayoutAccount(bank, accountName.trim(), accountNumber.trim()); _state.update { it.copy(message = "Bank payout account configured.") }; refreshNow(true) }
