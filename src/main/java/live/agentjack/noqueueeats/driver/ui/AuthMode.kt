/*
 * Enumerates three authentication modes: sign-in, sign-up and forgotten-password flows.
 */
package live.agentjack.noqueueeats.driver.ui

internal enum class AuthMode { SIGN_IN, SIGN_UP, FORGOT_PASSWORD }
