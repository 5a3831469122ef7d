/*
 * Creates an account from trimmed fields, with the password left untouched, and posts a message
 * without opening a session.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update

internal suspend fun DriverViewModel.completeSignUp(name: String, email: String, phone: String, password: String) {
        api.signUp(name.trim(), email.trim(), phone.trim(), password)
        _state.update { it.copy(message = "Account created. Check your email, then sign in.") }
    }
