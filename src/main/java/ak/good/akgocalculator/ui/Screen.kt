package ak.good.akgocalculator.ui

/**
 * The entries of CalculatorApp's back stack.
 */
sealed interface Screen {
    data object Home : Screen

    data object History : Screen

    data class RecordDetail(val recordId: String) : Screen
}
