/*
 * Holds one file's path together with its full text content.
 */
package com.qualevel.agent

data class ProjectFile(val path: String, val content: String)
