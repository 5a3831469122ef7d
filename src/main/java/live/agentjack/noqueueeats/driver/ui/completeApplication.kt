package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update
import live.agentjack.noqueueeats.driver.data.DriverApplicationUpload

/**
 * The refresh runs only if the submission returns without throwing.
 */
private suspend fun DriverViewModel.completeApplication(application: DriverApplicationUpload) {
        api.submitApplication(application)
        _state.update { it.copy(notice = "Application submitted for review.") }
        refreshNow(force = true)
    }
