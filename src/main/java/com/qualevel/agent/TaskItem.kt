/*
 * Holds one task's text, status, result and creation time; queued is true while its status is
 * queued or running.
 */
package com.qualevel.agent

data class TaskItem(
    val id: String,
    val text: String,
    val status: String,
    val result: String,
    val createdAt: Long
) {
    val queued get() = status == "queued" || status == "running"
    val done get() = status == "done"
}
