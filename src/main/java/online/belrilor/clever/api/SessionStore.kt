/*
 * Persists a login token, chosen server id, a servers-open flag and a referral code in one
 * Preferences DataStore named "session". Each getter suspends for the first emitted snapshot and
 * reads one key from it. Each setter runs its own edit transaction on one key, so calls need no
 * set order.
 */
package online.belrilor.clever.api

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The property delegate yields one shared DataStore for this name, so every SessionStore instance
 * reads and writes the same data.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
private val TOKEN = stringPreferencesKey("token")
private val SERVER = stringPreferencesKey("server")
private val SERVERS_OPEN = booleanPreferencesKey("servers_open")
private val REFERRAL = stringPreferencesKey("referral")

/** Token/server/referral storage. */
class SessionStore(private val context: Context) {
    suspend fun token(): String? = context.dataStore.data.first()[TOKEN]
    suspend fun serverId(): String? = context.dataStore.data.first()[SERVER]
    // An absent key counts as false.
    suspend fun serversOpen(): Boolean = context.dataStore.data.first()[SERVERS_OPEN] == true
    // An absent referral reads as an empty string, never null.
    suspend fun referral(): String = context.dataStore.data.first()[REFERRAL].orEmpty()

    suspend fun save(token: String) {
        context.dataStore.edit { it[TOKEN] = token }
    }

    suspend fun saveServer(id: String) {
        context.dataStore.edit { it[SERVER] = id }
    }

    suspend fun saveServersOpen(open: Boolean) {
        context.dataStore.edit { it[SERVERS_OPEN] = open }
    }

    /** Stores the trimmed referral code; blank codes are ignored. */
    suspend fun saveReferral(code: String) {
        val clean = code.trim()
        // Whitespace-only input returns early and keeps any earlier code.
        if (clean.isBlank()) return
        context.dataStore.edit { it[REFERRAL] = clean }
    }

    suspend fun clearReferral() {
        context.dataStore.edit { it.remove(REFERRAL) }
    }

    suspend fun clear() {
        // Drops the token only, so server, flag and referral survive.
        context.dataStore.edit { it.remove(TOKEN) }
    }
}
