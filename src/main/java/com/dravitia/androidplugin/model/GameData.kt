/*
 * Models one games_table row. fromCursor reads the row's columns by name, keeps null cells as
 * nulls and parses the LAST_INTERSTITIALS JSON text into a list. isOnFire decides from the
 * highest-reward flag and its due date whether the game holds that reward right now.
 */
package com.dravitia.androidplugin.model

import android.database.Cursor

import com.dravitia.androidplugin.ContentProviderHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

data class GameData(
    val bundle: String,
    val lastPlayedTime: Long?,
    val isHighestReward: Boolean,
    val onHighestRewardDueDate: Long?,
    val lastInterstitials: List<Long>?
) {
    // The game holds the highest reward and its due date, in seconds, is still ahead of the clock.
    val isOnFire: Boolean
        get() = isHighestReward && (onHighestRewardDueDate ?: 0L) > System.currentTimeMillis() / 1000

    companion object {
        fun fromCursor(
            cursor: Cursor
        ): GameData {
            // isNull is checked before getLong so that an empty cell becomes null instead of being
            // read as a number. getColumnIndexOrThrow fails if the cursor lacks the column.
            fun longOrNull(column: String): Long? = cursor.getColumnIndexOrThrow(column)
                .let { if (cursor.isNull(it)) null else cursor.getLong(it) }
            val interstitials = cursor.getString(cursor.getColumnIndexOrThrow("LAST_INTERSTITIALS"))
            return GameData(
                bundle = cursor.getString(cursor.getColumnIndexOrThrow("BUNDLE")),
                lastPlayedTime = longOrNull("LAST_PLAYED_TIME"),
                isHighestReward = ContentProviderHelper.toBoolean(longOrNull("IS_HIGHEST_REWARD")?.toInt()),
                onHighestRewardDueDate = longOrNull("ON_HIGHEST_REWARD_DUE_DATE"),
                lastInterstitials = interstitials?.let {
                    // The TypeToken keeps the element type, so JSON text such as "[5,6]" becomes a
                    // List<Long> of 5 and 6.
                    Gson().fromJson<List<Long>>(it, object : TypeToken<List<Long>>() {}.type)
                }
            )
        }
    }
}
