/*
 * Holds the full persisted calculator state; every field defaults to empty or null for a fresh
 * start.
 */
package ak.good.akgocalculator

data class CalculatorSnapshot(
    val currentExpression: String = "",
    val activeSessionId: String? = null,
    val pendingSourceRecordId: String? = null,
    val records: List<CalculationRecord> = emptyList(),
    val sessions: List<CalculationSession> = emptyList()
)
