/*
 * Holds a reply's text together with its optional thoughts.
 */
package com.qualevel.agent

data class ChatReply(val text: String, val thoughts: String?)
