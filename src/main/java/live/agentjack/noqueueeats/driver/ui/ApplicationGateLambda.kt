/*
 * Wraps a DriverApplicationScreen call as a ColumnScope composable exposed as a plain function of
 * scope, Composer and changed flags. Constructor values are captured once, content forwards them
 * to the screen, and invoke hands the scope, Composer and changed mask through unchanged.
 */
package live.agentjack.noqueueeats.driver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import live.agentjack.noqueueeats.driver.data.DriverApplicationSummary
import live.agentjack.noqueueeats.driver.data.DriverApplicationUpload

internal class ApplicationGateLambda(
    private val summary: DriverApplicationSummary,
    private val state: DriverUiState,
    private val onAction: () -> Unit,
    private val onError: (String) -> Unit,
    private val onSubmit: (DriverApplicationUpload) -> Unit,
    private val onRetry: () -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    private val content: @Composable ColumnScope.() -> Unit = { DriverApplicationScreen(
        application = summary,
        isBusy = state.loading,
        errorMessage = state.error,
        actionLabel = if (summary.status == "rejected" || summary.status == "suspended") "Open website to renew" else "Continue verification on website",
        onAction = onAction,
        onError = onError,
        onSubmit = onSubmit,
        onRetry = onRetry
    ) }

    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) =
        content.erasedTo<(ColumnScope, Composer, Int) -> Unit>().invoke(scope, composer, changed)
}

/**
 * An unchecked cast that skips the arity check of a direct cast, which a composable lambda would fail.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.erasedTo(): T = this as T
