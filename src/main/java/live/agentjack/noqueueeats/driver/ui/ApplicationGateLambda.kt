package live.agentjack.noqueueeats.driver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import live.agentjack.noqueueeats.driver.data.DriverApplicationSummary
import live.agentjack.noqueueeats.driver.data.DriverApplicationUpload

/**
 * Column content that shows DriverApplicationScreen with the busy and error values from the given
 * state.
 */
private class ApplicationGateLambda(
    private val summary: DriverApplicationSummary,
    private val state: DriverUiState,
    private val onAction: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onChange: (DriverApplicationUpload) -> Unit,
    private val onRetry: () -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = DriverApplicationScreen(
        application = summary,
        isBusy = state.isBusy,
        errorMessage = state.errorMessage,
        actionLabel = if (summary.reviewStatus == "rejected" || summary.reviewStatus == "suspended") "Open website to renew" else "Continue verification on website",
        onAction = onAction,
        onSelect = onSelect,
        onChange = onChange,
        onRetry = onRetry
    )
}
