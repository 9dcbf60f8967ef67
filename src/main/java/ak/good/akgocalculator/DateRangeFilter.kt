/*
 * Lists the history date-range filters, each carrying its Chinese display label.
 */
package ak.good.akgocalculator

enum class DateRangeFilter(
    val label: String
) {
    ALL(label = "全部"),
    TODAY(label = "今天"),
    LAST_7_DAYS(label = "近 7 天"),
    LAST_30_DAYS(label = "近 30 天")
}
