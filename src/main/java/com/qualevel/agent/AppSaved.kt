package com.qualevel.agent

/** Сохранённое приложение. */
data class AppSaved(val id: String, val url: String, val version: Int)
