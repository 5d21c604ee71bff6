/*
 * Accepts passwords of six or more characters; for example, "short" (5) fails.
 */
package com.ellenia.direto.utils

object ValidationUtil {
    fun isValidPassword(password: String): Boolean {
        return password.length >= 6
    }
}
