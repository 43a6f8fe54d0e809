package com.qualevel.agent

/** One fact the server remembers about the owner. */
data class MemoryFact(val id: String, val text: String)
