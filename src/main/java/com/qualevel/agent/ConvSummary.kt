package com.qualevel.agent

/** One saved conversation in the drawer list. */
data class ConvSummary(
    val id: String,
    val title: String,
    val agent: String,
    val count: Int,
    val preview: String
)
