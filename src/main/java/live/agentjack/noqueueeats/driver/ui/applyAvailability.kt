/*
 * Sets the driver's availability to AVAILABLE or OFFLINE on the server, posts a matching message,
 * then refreshes quietly.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update

internal suspend fun DriverViewModel.applyAvailability(available: Boolean) { val status = if (available) "AVAILABLE" else "OFFLINE"; api.setAvailability(status); _state.update { it.copy(message = if (available) "You are available." else "You are offline.") }; refreshNow(silent = true) }
