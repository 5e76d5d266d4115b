/*
 * Maps numeric key codes to keys; fromValue returns null for a code with no match, such as 1.
 */
package cn.rensator.blertk.msg

enum class KeyType(val value: Int) {
    OK(0),
    TOP(2),
    DOWN(3),
    LEFT(4),
    RIGHT(5);

    companion object {
        fun fromValue(value: Int): KeyType? {
            return values().find { it.value == value }
        }
    }
}
