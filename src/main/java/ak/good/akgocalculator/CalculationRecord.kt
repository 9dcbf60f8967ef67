/*
 * Immutable data class for one calculation entry, linked to its session by sessionId; copy()
 * changes fields, and equality compares every property.
 */
package ak.good.akgocalculator

data class CalculationRecord(
    val id: String,
    val sessionId: String,
    val expressionDisplay: String,
    val expressionRaw: String,
    val resultDisplay: String,
    val createdAt: Long,
    val updatedAt: Long,
    val note: String = "",
    val isPinned: Boolean = false,
    val sourceRecordId: String? = null,
    val deletedState: Boolean = false,
)
