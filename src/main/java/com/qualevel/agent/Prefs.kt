/*
 * Keeps account and app settings in the private "atlas" SharedPreferences file, and every write
 * goes through apply(). The owner id used for requests is "phone:" plus the stored phone when one
 * exists. Otherwise it is a "device:" id that getDeviceOwner creates once and keeps. Blank stored
 * strings are treated as missing for the device id, token, phone and conversation ids.
 */
package com.qualevel.agent

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class Prefs(context: Context) {

    private val sp: SharedPreferences = context.getSharedPreferences("atlas", Context.MODE_PRIVATE)

    fun getDeviceOwner(): String {
        // A blank saved value is treated like no value, so a new UUID replaces it. The device id
        // is never removed, so it stays stable across logins.
        sp.getString(KEY_DEVICE, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = "device:" + UUID.randomUUID()
        sp.edit().putString(KEY_DEVICE, generated).apply()
        return generated
    }

    // --- аккаунт (телефон = основной владелец диалогов) ---

    val token: String? get() = sp.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
    fun setToken(value: String?) { sp.edit().putString(KEY_TOKEN, value).apply() }

    val phone: String? get() = sp.getString(KEY_PHONE, null)?.takeIf { it.isNotBlank() }
    fun setPhone(value: String?) { sp.edit().putString(KEY_PHONE, value).apply() }

    fun getOnboarded(): Boolean = sp.getBoolean(KEY_ONBOARDED, false)
    fun setOnboarded(value: Boolean) { sp.edit().putBoolean(KEY_ONBOARDED, value).apply() }

    /** Идентификатор владельца для запросов и серверной памяти. */
    val owner: String get() {
        // A phone takes priority over the device id. After clearAccount() removes the phone, the
        // owner goes back to the same stored device id.
        phone?.let { return "phone:$it" }
        return getDeviceOwner()
    }

    /**
     * Login needs both the token and the phone. Having only one of them counts as logged out.
     */
    val isLoggedIn: Boolean get() = token != null && phone != null

    fun clearAccount() {
        sp.edit().remove(KEY_TOKEN).remove(KEY_PHONE).apply()
    }

    var length: String
        get() = sp.getString(KEY_LENGTH, "normal") ?: "normal"
        set(value) { sp.edit().putString(KEY_LENGTH, value).apply() }

    /**
     * Each agent name gets its own key, for example agent "chat" is stored under "conv:chat". A
     * blank id reads as null.
     */
    fun conversationId(agent: String): String? =
        sp.getString("conv:$agent", null)?.takeIf { it.isNotBlank() }

    fun setConversationId(agent: String, id: String) {
        sp.edit().putString("conv:$agent", id).apply()
    }

    private companion object {
        const val KEY_DEVICE = "device_owner"
        const val KEY_TOKEN = "token"
        const val KEY_PHONE = "phone"
        const val KEY_ONBOARDED = "onboarded"
        const val KEY_LENGTH = "answer_length"
    }
}
