/*
 * Login input checks: a phone counts only its ASCII digits and ignores other characters, while a
 * new password must be digits only.
 */
package com.alvalia.drive.util

object LoginRules {
    const val PHONE_MIN = 9
    const val PHONE_MAX = 15
    const val PWD_MIN = 6
    const val PWD_MAX = 30

    fun digits(raw: String) = raw.filter { it in '0'..'9' }

    fun phoneOk(raw: String) = digits(raw).length in PHONE_MIN until (PHONE_MAX + 1)

    /**
     * Length runs from 6 to 30 inclusive, so "12345" fails as too short.
     */
    fun newPasswordOk(raw: String) =
        raw.length in PWD_MIN until (PWD_MAX + 1) && raw.all { it in '0'..'9' }
}
