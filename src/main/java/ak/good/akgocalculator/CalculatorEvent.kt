/*
 * Sealed event type; Snackbar carries a message, an optional action label and an undo flag.
 */
package ak.good.akgocalculator

sealed interface CalculatorEvent {
    data class Snackbar(
        val message: String,
        val actionLabel: String? = null,
        val canUndo: Boolean = false
    ) : CalculatorEvent
}
