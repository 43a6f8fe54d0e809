package com.qualevel.agent

/** Профиль пользователя — имя, bio и аватар (URL картинки). */
data class Profile(val name: String, val bio: String, val avatar: String)
