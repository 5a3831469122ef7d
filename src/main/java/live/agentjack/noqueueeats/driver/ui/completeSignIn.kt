/*
 * Signs in with the trimmed email, then saves it, opens the session, refreshes silently and starts
 * polling.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update
import live.agentjack.noqueueeats.driver.data.DriverSession

internal suspend fun DriverViewModel.completeSignIn(contactEmail: String, password: String) {
        // The email is saved and the session opened only if sign-in returns without throwing.
        api.signIn(contactEmail.trim(), password)
        store.putString(DriverViewModel.KEY_CONTACT_EMAIL, contactEmail.trim())
        _state.update { it.copy(session = DriverSession(contactEmail.trim()), message = "Signed in.") }
        refreshNow(silent = true)
        startPolling()
    }
