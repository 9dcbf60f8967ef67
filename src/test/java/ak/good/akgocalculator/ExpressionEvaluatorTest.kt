/*
 * Checks ExpressionEvaluator on plain strings. eval runs evaluate and then format. error returns
 * the message of the exception evaluate throws, or null when it throws none.
 */
package ak.good.akgocalculator

import org.junit.Assert.assertEquals
import org.junit.Test

class ExpressionEvaluatorTest {
    private fun eval(expression: String) = ExpressionEvaluator.format(ExpressionEvaluator.evaluate(expression))

    private fun error(expression: String) = runCatching { ExpressionEvaluator.evaluate(expression) }.exceptionOrNull()?.message

    @Test
    fun precedenceParenthesesAndSigns() {
        assertEquals("14", eval("2+3*4"))
        assertEquals("20", eval("(2+3)×4"))
        assertEquals("-1", eval("2-3"))
        assertEquals("3", eval("--3"))
        assertEquals("-6", eval("2*-3"))
    }

    @Test
    fun percentDivisionScaleAndFormat() {
        assertEquals("0.5", eval("50%"))
        // Each % divides by 100, so 50%% is 0.005. A repeating quotient such as 1÷3 is shown to 12
        // decimal places.
        assertEquals("0.005", eval("50%%"))
        assertEquals("0.333333333333", eval("1÷3"))
        assertEquals("100", eval("50*2"))
        assertEquals("1.5", eval("3/2"))
    }

    @Test
    fun errors() {
        assertEquals("请输入表达式", error(" "))
        assertEquals("除数不能为 0", error("8/0.00"))
        assertEquals("缺少右括号", error("(2"))
        assertEquals("请输入完整表达式", error("2+"))
        assertEquals("表达式包含无效字符", error("2)"))
        // A lone "." is reported as a bad number, not as an empty or incomplete expression.
        assertEquals("数字格式无效", error("."))
    }
}
