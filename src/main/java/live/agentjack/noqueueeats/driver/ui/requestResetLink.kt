/*
 * Requests a password reset email for the trimmed address and shows a check-your-email message.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update

internal suspend fun DriverViewModel.requestResetLink(email: String) { api.requestPasswordReset(email.trim()); _state.update { it.copy(message = "Check your email for a password reset link.") } }
