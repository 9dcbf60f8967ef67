/*
 * Starts the app by showing the Compose CalculatorApp inside AkGoCalculatorTheme, with the window
 * drawn edge to edge.
 */
package ak.good.akgocalculator

import ak.good.akgocalculator.ui.CalculatorApp
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content extend behind the status and navigation bars.
        enableEdgeToEdge()
        setContent {
            AkGoCalculatorTheme {
                CalculatorApp()
            }
        }
    }
}
