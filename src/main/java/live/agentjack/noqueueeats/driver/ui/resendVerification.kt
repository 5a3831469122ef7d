package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update

/**
 * No refresh follows, so only the notice changes after sending.
 */
private suspend fun DriverViewModel.resendVerification() { api.resendVerificationEmail(); _state.update { it.copy(notice = "Verification email sent.") } }
