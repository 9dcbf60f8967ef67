/*
 * The app's theme entry point wraps content in MaterialTheme with default typography and shapes;
 * only the colour scheme changes, and it is chosen again on each recomposition.
 */
package ak.good.akgocalculator

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Material 3 colours, dark when the system is dark.
 */
@Composable
fun AkGoCalculatorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
