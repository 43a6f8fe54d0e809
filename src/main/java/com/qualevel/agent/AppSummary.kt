/*
 * Holds one app's summary as an immutable value, where files defaults to zero when omitted.
 */
package com.qualevel.agent

data class AppSummary(
    val id: String,
    val title: String,
    val version: Int,
    val size: Int,
    val updatedAt: Long,
    val files: Int = 0
)
