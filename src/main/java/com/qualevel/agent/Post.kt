package com.qualevel.agent

/** One feed post. */
data class Post(
    val id: String,
    val owner: String,
    val author: String,
    val text: String,
    val image: String,
    val createdAt: Long,
    val likes: Int,
    val liked: Boolean,
    val own: Boolean
)
