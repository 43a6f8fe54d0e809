/*
 * Immutable value that bundles a token with its owner and phone strings.
 */
package com.qualevel.agent

data class AuthInfo(
    val token: String,
    val owner: String,
    val phone: String
)
