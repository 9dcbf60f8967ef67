/*
 * Immutable session summary; the record count, previews and both flags can be omitted and then
 * take their defaults.
 */
package ak.good.akgocalculator

data class CalculationSession(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val recordCount: Int = 0,
    val latestExpressionPreview: String = "",
    val latestResultPreview: String = "",
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
)
