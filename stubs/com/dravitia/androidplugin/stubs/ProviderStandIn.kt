// Stand-in for the provider app that owns user_table and games_table: it keeps their rows in memory.
package com.dravitia.androidplugin.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.dravitia.androidplugin.model.GameData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ProviderStandIn : ContentProvider() {
    private val columns = mapOf(
        "user_table" to arrayOf("USER_ID", "REF_CODE"),
        "games_table" to arrayOf(
            "BUNDLE", "LAST_PLAYED_TIME", "IS_HIGHEST_REWARD", "ON_HIGHEST_REWARD_DUE_DATE", "LAST_INTERSTITIALS"
        )
    )
    private val rows = mutableMapOf<String, MutableList<Array<Any?>>>()

    private fun table(uri: Uri): MutableList<Array<Any?>> = rows.getOrPut(uri.lastPathSegment!!) { mutableListOf() }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor = MatrixCursor(columns.getValue(uri.lastPathSegment!!)).apply {
        table(uri).forEach { addRow(it) }
    }

    override fun insert(
        uri: Uri,
        values: ContentValues?
    ): Uri {
        table(uri).add(columns.getValue(uri.lastPathSegment!!).map { values?.get(it) }.toTypedArray())
        return uri
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        val gson = Gson()
        val games: List<GameData> = gson.fromJson(
            values?.getAsString("GAMES_JSON") ?: return 0,
            object : TypeToken<List<GameData>>() {}.type
        )
        table(uri).apply {
            clear()
            games.forEach {
                add(arrayOf(
                    it.bundle,
                    it.lastPlayedTime,
                    if (it.isHighestReward) 1 else 0,
                    it.onHighestRewardDueDate,
                    it.lastInterstitials?.let { dates -> gson.toJson(dates) }
                ))
            }
        }
        return games.size
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0

    override fun getType(uri: Uri): String? = null
}
