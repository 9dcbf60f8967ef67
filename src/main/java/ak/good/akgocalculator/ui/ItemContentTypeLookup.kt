/*
 * Maps an index to the content type of the record at that position in items.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculationRecord

private class ItemContentTypeLookup(private val contentType: (CalculationRecord) -> Any?, private val items: List<CalculationRecord>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
