/*
 * Bundles an expression string with its selection range as one value.
 */
package ak.good.akgocalculator

data class ExpressionEdit(
    val expression: String,
    val selection: ExpressionSelection
)
