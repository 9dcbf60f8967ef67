/*
 * Gathers the calculator screen's state into one value: the current expression with its preview or
 * error, history records and sessions, filters and multi-select state.
 */
package ak.good.akgocalculator

/**
 * Every property has a default, so CalculatorUiState() is the starting state: not ready, empty
 * expression, no records, ALL date range and selection mode off.
 */
data class CalculatorUiState(
    val isReady: Boolean = false,
    val currentExpression: String = "",
    val previewResult: String? = null,
    val expressionError: String? = null,
    val records: List<CalculationRecord> = emptyList(),
    val sessions: List<CalculationSession> = emptyList(),
    val activeSessionId: String? = null,
    val pendingSourceRecordId: String? = null,
    val searchQuery: String = "",
    val dateRangeFilter: DateRangeFilter = DateRangeFilter.ALL,
    val pinnedOnly: Boolean = false,
    val notedOnly: Boolean = false,
    val selectionMode: Boolean = false,
    val selectedRecordIds: Set<String> = emptySet(),
    val expressionSelection: ExpressionSelection = ExpressionSelection()
)
