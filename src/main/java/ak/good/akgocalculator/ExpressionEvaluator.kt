/*
 * Evaluates arithmetic text to a BigDecimal with a recursive-descent parser, and formats results
 * as plain decimal strings. evaluate maps × and ÷ to * and /, then a Parser walks the text with
 * one shared index through four levels: + and -, then * and /, then postfix %, then unary signs,
 * parentheses and numbers. Each level consumes what it recognizes and stops at the first character
 * it cannot use. Failures throw IllegalArgumentException or IllegalStateException with a Chinese
 * message.
 */
package ak.good.akgocalculator

import java.math.BigDecimal
import java.math.RoundingMode

object ExpressionEvaluator {

    private val hundred = BigDecimal("100")
    /**
     * Division and percent keep 12 decimal places, rounded half up, so 1 ÷ 3 gives 0.333333333333.
     */
    private const val divisionScale = 12

    fun evaluate(expression: String): BigDecimal {
        val normalized = expression
            .replace('×', '*')
            .replace('÷', '/')
            .trim()

        // Input that is only whitespace is rejected here, before parsing starts.
        require(normalized.isNotBlank()) { "请输入表达式" }
        return Parser(normalized).parse()
    }

    fun format(value: BigDecimal): String {
        val normalized = value.stripTrailingZeros()
        // Stripping zeros from 1200 leaves unscaled 12 with scale -2; setScale(0) turns it back
        // into a scale-0 integer before printing.
        return if (normalized.scale() < 0) {
            normalized.setScale(0).toPlainString()
        } else {
            normalized.toPlainString()
        }
    }

    private class Parser(private val source: String) {
        private var index = 0

        fun parse(): BigDecimal {
            val result = parseExpression()
            skipWhitespace()
            // A character no level consumed, such as the 'a' in "2a", makes the whole input
            // invalid.
            require(index == source.length) { "表达式包含无效字符" }
            return result
        }

        /**
         * The loop folds left to right, so 8-3-2 is (8-3)-2 = 3.
         */
        private fun parseExpression(): BigDecimal {
            var result = parseTerm()

            while (true) {
                skipWhitespace()
                when (peek()) {
                    '+' -> {
                        index++
                        result = result.add(parseTerm())
                    }

                    '-' -> {
                        index++
                        result = result.subtract(parseTerm())
                    }

                    else -> return result
                }
            }
        }

        private fun parseTerm(): BigDecimal {
            var result = parseFactor()

            while (true) {
                skipWhitespace()
                when (peek()) {
                    '*' -> {
                        index++
                        result = result.multiply(parseFactor())
                    }

                    '/' -> {
                        index++
                        val divisor = parseFactor()
                        require(divisor.compareTo(BigDecimal.ZERO) != 0) { "除数不能为 0" }
                        // Each division is rounded at once, so 1/3*3 gives 0.999999999999, not 1.
                        result = result.divide(divisor, divisionScale, RoundingMode.HALF_UP)
                    }

                    else -> return result
                }
            }
        }

        private fun parseFactor(): BigDecimal {
            var result = parseUnary()

            while (true) {
                skipWhitespace()
                // Percent is postfix and can repeat: 50% is 0.5 and 50%% is 0.005.
                if (peek() == '%') {
                    index++
                    result = result.divide(hundred, divisionScale, RoundingMode.HALF_UP)
                } else {
                    return result
                }
            }
        }

        /**
         * Signs nest through recursion, so --5 is 5, and they bind tighter than %, so -50% is
         * -0.5.
         */
        private fun parseUnary(): BigDecimal {
            skipWhitespace()
            return when (peek()) {
                '+' -> {
                    index++
                    parseUnary()
                }

                '-' -> {
                    index++
                    parseUnary().negate()
                }

                else -> parsePrimary()
            }
        }

        private fun parsePrimary(): BigDecimal {
            skipWhitespace()
            return when (peek()) {
                '(' -> {
                    index++
                    val result = parseExpression()
                    skipWhitespace()
                    // An opening parenthesis with no matching close fails here.
                    require(peek() == ')') { "缺少右括号" }
                    index++
                    result
                }

                else -> parseNumber()
            }
        }

        /**
         * Reads digits with at most one decimal point; a second point stops the scan and the
         * leftover fails in parse. A lone "." passes the length check but fails the BigDecimal
         * conversion.
         */
        private fun parseNumber(): BigDecimal {
            skipWhitespace()
            val start = index
            var seenDecimalPoint = false

            while (index < source.length) {
                val char = source[index]
                when {
                    char.isDigit() -> index++
                    char == '.' && !seenDecimalPoint -> {
                        index++
                        seenDecimalPoint = true
                    }

                    else -> break
                }
            }

            // Nothing was read, as after a trailing operator in "2+".
            require(index > start) { "请输入完整表达式" }
            return source.substring(start, index).toBigDecimalOrNull()
                ?: error("数字格式无效")
        }

        private fun skipWhitespace() {
            while (index < source.length && source[index].isWhitespace()) {
                index++
            }
        }

        /**
         * Null past the end falls to the else branches, which ends each loop.
         */
        private fun peek(): Char? = source.getOrNull(index)
    }
}
