/*
 * Holds the driver app's fixed button captions and its empty-deliveries message as composable
 * content lambdas, which screens pass straight into content slots instead of writing inline
 * lambdas. Each value is built once, when the object is first accessed, and is only invoked inside
 * composition.
 */
package live.agentjack.noqueueeats.driver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Composable content lambdas that capture no state, held as singletons so their
 * identity stays stable across recompositions of the screens that use them.
 */
internal object DriverAppLabels {
    /**
     * The RowScope receiver matches the content slot type of Row-based containers such as Material
     * buttons, so these can be passed directly; the lambda never uses the receiver.
     */
    val signInLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Sign in") }

    val signUpLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Sign up") }

    val forgotPasswordLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Forgot password") }

    /**
     * Several sign-out captions share the same text but are separate instances, so changing one
     * screen's wording leaves the others unchanged.
     */
    val loadingSignOutLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Sign out") }

    val updateRequiredSignOutLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Sign out") }

    val resendVerificationLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Resend verification email") }

    val verifyEmailSignOutLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Sign out") }

    val applicationSignOutLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Sign out") }

    /**
     * The ColumnScope receiver stacks the two texts vertically in the caller's column, with a
     * heavy title above a hint line.
     */
    val noActiveDeliveriesContent: @Composable() (ColumnScope.() -> Unit) =
        @Composable {
            Text(
                text = "No active deliveries",
                fontWeight = FontWeight.Black,
            )
            // Muted is read from this package each time this composes, so the hint shows whatever
            // color value it holds.
            Text(
                text = "New paid-order assignments will appear here.",
                color = Muted,
            )
        }

    val navigateToVendorLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Navigate to vendor") }

    val navigateToCustomerLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Navigate to customer") }

    val rejectLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Reject") }

    val reportFailedLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Report failed") }

    val openDriverWebsiteLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Open driver website") }

    val homeSignOutLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Sign out") }

    val stopGpsLabel: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Stop GPS") }
}
