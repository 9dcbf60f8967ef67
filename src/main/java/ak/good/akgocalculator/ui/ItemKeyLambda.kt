/*
 * Turns a list index into the key of the item at that index.
 */
package ak.good.akgocalculator.ui

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
