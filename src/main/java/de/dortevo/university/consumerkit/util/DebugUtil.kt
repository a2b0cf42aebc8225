/*
 * Reformats an object's toString output into indented, multi-line text for debugging. Each opening
 * bracket breaks the line and deepens the indent by four spaces. Each closing bracket lowers the
 * indent before breaking, and each comma starts a new line at the current depth. Brackets and
 * commas inside string values are split the same way, since the scan ignores quoting.
 */
package de.dortevo.university.consumerkit.util

internal fun Any.prettyPrint(): String {
    var indentLevel = 0
    val indentWidth = 4
    val text = this.toString()
    val result = StringBuilder(text.length)
    var i = 0
    while (i < text.length) {
        val ch = text[i]
        when {
            ch == '(' || ch == '[' || ch == '{' -> {
                indentLevel++
                result.append(ch)
                result.append('\n')
                result.append(prettyPrintPadding(indentLevel, indentWidth))
            }
            ch == ')' || ch == ']' || ch == '}' -> {
                indentLevel--
                result.append('\n')
                result.append(prettyPrintPadding(indentLevel, indentWidth))
                result.append(ch)
            }
            ch == ',' -> {
                result.append(ch)
                result.append('\n')
                result.append(prettyPrintPadding(indentLevel, indentWidth))
                // skip the space after a comma
                if (text.getOrNull(i + 1) == ' ') {
                    i++
                }
            }
            else -> {
                result.append(ch)
            }
        }
        i++
    }
    return result.toString()
}

private fun prettyPrintPadding(indentLevel: Int, indentWidth: Int): String {
    // Builds indentLevel × indentWidth spaces; level 2 with width 4 gives eight.
    return "".padStart(indentLevel * indentWidth)
}
