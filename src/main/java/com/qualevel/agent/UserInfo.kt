/*
 * One user's profile data plus flags for the viewing account's relation to that user.
 */
package com.qualevel.agent

data class UserInfo(
    val id: String,
    val name: String,
    val bio: String,
    val avatar: String,     // empty = none
    val posts: Int,
    val followers: Int,
    val following: Int,
    val amFollowing: Boolean,
    val isMe: Boolean
)
