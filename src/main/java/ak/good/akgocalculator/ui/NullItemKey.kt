/*
 * Returns null for every record, whatever the record holds.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculationRecord

internal object NullItemKey : (CalculationRecord) -> Any? {
    override fun invoke(record: CalculationRecord): Any? = null
}
