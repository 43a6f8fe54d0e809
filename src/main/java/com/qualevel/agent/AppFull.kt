package com.qualevel.agent

/** Полное приложение с HTML. */
data class AppFull(val id: String, val title: String, val html: String, val version: Int)
