package ak.good.akgocalculator

/**
 * What loadRecord brings back into the current expression: the record's result or its expression.
 */
enum class RecordLoadMode {
    RESULT,
    EXPRESSION
}
