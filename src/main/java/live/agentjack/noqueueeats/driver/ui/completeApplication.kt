/*
 * Submits the application, shows an under-review message, then refreshes state silently.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update
import live.agentjack.noqueueeats.driver.data.DriverApplicationUpload

internal suspend fun DriverViewModel.completeApplication(application: DriverApplicationUpload) {
        // If this call throws, neither the message nor the refresh runs.
        api.submitApplication(application)
        _state.update { it.copy(message = "Application submitted for review.") }
        refreshNow(silent = true)
    }
