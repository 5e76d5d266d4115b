/*
 * Extension that makes a string end in CRLF, whatever line ending it had.
 */
package cn.rensator.rtklib.utils

class DataFormUtils {

    companion object {
        fun String.toCheckGGAForm(): String {
            var result = this
            if (!result.endsWith("\r\n"))
                result = when {
                    result.endsWith("\r") -> "$result\n"
                    // Replaces every LF, so "a\nb\n" becomes "a\r\nb\r\n".
                    result.endsWith("\n") -> result.replace("\n", "\r\n")
                    else -> "$result\r\n"
                }

            return result
        }
    }

}
