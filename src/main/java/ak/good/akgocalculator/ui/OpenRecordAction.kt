/*
 * Click callback that passes the bound record's id to onOpenRecord when invoked.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculationRecord

internal class OpenRecordAction(
    private val onOpenRecord: (String) -> Unit,
    private val record: CalculationRecord
) : Function0<Unit> {
    override fun invoke() {
        onOpenRecord(record.id)
    }
}
