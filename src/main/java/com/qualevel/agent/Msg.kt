/*
 * Holds the state of one chat entry: the constructor carries the role, the text, per-entry flags
 * and media, while the body fields start empty or false and are filled in after creation.
 */
package com.qualevel.agent

import android.graphics.Bitmap

/** One chat entry. */
data class Msg(
    val role: String,
    var text: String,
    var thoughts: String? = null,
    var expanded: Boolean = false,
    var streaming: Boolean = false,
    var status: String? = null,
    var tick: Int = 0,
    var code: String? = null,
    var target: String? = null,
    var appLoaded: Boolean = false,
    var siteUrl: String? = null,
    var publishing: Boolean = false,
    var appId: String? = null,
    var appVersion: Int = 0,
    var imageUrl: String? = null,
    var imageBase64: String? = null,
    var preview: Bitmap? = null,
    val moreImages: MutableList<String> = mutableListOf()
) {
    /**
     * Properties declared in the body are left out of the generated equals, hashCode, toString and
     * copy, so a copy starts them again at their initial values.
     */
    var appeared = false
    val steps = mutableListOf<String>()
    val planSteps = mutableListOf<String>()
    val projectFiles = mutableListOf<ProjectFile>()
    var projectUrl: String? = null
    var codeOpen = false
    var revealed = 0
}
