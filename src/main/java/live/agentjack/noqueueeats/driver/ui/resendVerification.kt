package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update

/**
 * Resends the verification email and posts a confirmation; no refresh follows.
 */
internal suspend fun DriverViewModel.resendVerification() { api.resendVerificationEmail(); _state.update { it.copy(message = "Verification email sent.") } }
