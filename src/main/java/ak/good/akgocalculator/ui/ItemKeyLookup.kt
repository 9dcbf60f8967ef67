/*
 * Maps an index to the key of the record at that position in items.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculationRecord

private class ItemKeyLookup(private val key: (CalculationRecord) -> Any, private val items: List<CalculationRecord>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
