/*
 * Content-type function that ignores its argument and always returns null.
 */
package ak.good.akgocalculator.ui

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(key: Any?): Nothing? {
        return null
    }
}
