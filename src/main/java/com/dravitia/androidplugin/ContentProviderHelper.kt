/*
 * Reads and writes two content-provider tables, a user table and a games table, and offers static
 * helpers callable from Java for RSA text encryption and decryption. The games table is handled as
 * one whole list: getGames reads every row into GameData through a cursor, the set methods change
 * copies in memory, and updateGames writes the entire list back as a single JSON string.
 * setInterstitialDate, setLastPlayDate and setNextGameOnFire each follow that read, change, write
 * order on every call. Times passed in as Double are truncated to whole numbers with toLong before
 * they are stored.
 */
package com.dravitia.androidplugin

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravitia.androidplugin.model.GameData

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale

import javax.crypto.Cipher

@SuppressLint("LogConditional")
object ContentProviderHelper {
    /**
     * User table URI; CONTENT_URI parses it once, and getRefCode and getUserId both query it.
     */
    private const val URL = "content://com.dravitia.cuze.provider/user_table"
    val CONTENT_URI = Uri.parse(URL)
    /**
     * Games table URI, parsed again by getGames and by updateGames on every read and write.
     */
    private const val GAMES_TABLE_URL = "content://com.dravitia.cuze.provider.games/games_table"

    /**
     * Decodes the Base64 input and RSA-decrypts it with PKCS#1 v1.5 padding under the given public
     * key, returning the bytes as UTF-8 text. runCatching turns any failure, such as bad Base64, a
     * padding mismatch or a wrong key, into null. A key string that does not parse also gives
     * null, through the let on a null key.
     */
    @JvmStatic
    fun decrypt(
        stringToDecrypt : String,
        serverPubKeyStr: String
    ): String? = runCatching {
        val pubKeyServer = getPublicKeyFromString(serverPubKeyStr)
        pubKeyServer?.let { key ->
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, key)
            val data = cipher.doFinal(Base64.getDecoder().decode(stringToDecrypt))
            String(data, Charsets.UTF_8)
        }
    }.getOrNull()

    /**
     * Encrypts the UTF-8 bytes with RSA OAEP padding under the given public key and returns the
     * result Base64-encoded. RSA handles one block, so input longer than the key size minus the
     * padding overhead makes doFinal throw, which runCatching turns into null. For example, with a
     * 2048-bit key and SHA-1 OAEP the limit is 256 - 42 = 214 bytes.
     */
    @JvmStatic
    fun encrypt(
        stringToEncrypt: String,
        clientPubKeyStr: String
    ): String? = runCatching {
        val pubKeyClient = getPublicKeyFromString(clientPubKeyStr)
        pubKeyClient?.let { key ->
            val byteArray = stringToEncrypt.toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            Base64.getEncoder().encodeToString(cipher.doFinal(byteArray))
        }
    }.getOrNull()

    /**
     * Serialises every games row to a JSON array with the same list type that updateGames writes,
     * so the output has the stored shape; a null cursor or an empty table gives "[]".
     */
    @JvmStatic
    fun getAllGames(
        contentResolver: ContentResolver
    ): String {
        val gamesData = getGames(contentResolver)
        return Gson().toJson(
            gamesData,
            object : TypeToken<List<GameData>>() {}.type
        )
    }

    /**
     * Returns the bundle of the first game in cursor order whose isOnFire is true, or null when no
     * game is or the table is empty; the log calls do not affect the result.
     */
    @JvmStatic
    fun getCurrentGameOnFire(
        contentResolver: ContentResolver
    ): String? {
        Log.d("ContentProviderHelper", "---> getCurrentGameOnFire()")
        val gamesData = getGames(contentResolver)
        Log.d(
            "ContentProviderHelper",
            "----------------------------------------------\n" +
                    "---> getCurrentGameOnFire() gamesData: \n" +
                    gamesData.map {
                        " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.let { convertDates(it) }}"
                    }
        )
        val onFireBundle = gamesData.find { it.isOnFire }?.bundle
        Log.d("ContentProviderHelper","---> getCurrentGameOnFire() onFire = $onFireBundle")
        return onFireBundle
    }

    /**
     * Reads every row of the games table into GameData in cursor order. A null cursor or zero rows
     * give an empty list, which every caller treats as nothing to do. Each call first blocks the
     * calling thread for 100 ms, so every public method that reads games takes at least that long.
     */
    private fun getGames(
        resolver: ContentResolver
    ): List<GameData> {
        Thread.sleep(100)
        val contentProvider: Uri = Uri.parse(GAMES_TABLE_URL)
        val cursor = resolver.query(contentProvider, null, null, null, null)
        val gamesList: MutableList<GameData> = mutableListOf()
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                gamesList.add(
                    GameData.fromCursor(cursor)
                )
            }
        }
        // The safe call covers the case where query returned null.
        cursor?.close()
        return gamesList
    }

    /**
     * Reads column index 1 of the user table. With several rows the loop keeps overwriting, so the
     * value from the last row wins; a null cursor or no rows give an empty string.
     */
    @JvmStatic
    fun getRefCode(
        contentResolver: ContentResolver
    ): String {
        val cursor = contentResolver.query(
            CONTENT_URI, null, null, null, null
        )
        var refCode: String? = null
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                refCode = cursor.getString(1)
            }
        }
        cursor?.close()
        return refCode ?: ""
    }

    /**
     * Same pattern as getRefCode but reads column index 0, so with several rows the last row's
     * value is returned, and with none an empty string.
     */
    @JvmStatic
    fun getUserId(
        contentResolver: ContentResolver
    ): String {
        val cursor = contentResolver.query(
            CONTENT_URI, null, null, null, null
        )
        var userId: String? = null
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                userId = cursor.getString(0)
            }
        }
        cursor?.close()
        return userId ?: ""
    }

    /**
     * True only when the active network reports the VPN transport; when the capabilities lookup
     * returns null the result is false.
     */
    @JvmStatic
    private fun isVPNEnabled(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
    }

    // Dates are stored in seconds.
    private fun convertDates(
        dates: List<Long>
    ): String {
        // Formats each seconds value as a time of day in the device's default time zone, dropping
        // the date. For example 3600 becomes 3600000 ms and prints as 01:00:00 only when that zone
        // is UTC; the whole list prints like [12:00:05, 12:01:10].
        val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
        return dates
            .joinToString(
                ", ",
                "[",
                "]"
            ){
                item -> dateFormat.format(item * 1000)
            }
    }

    /**
     * Records an interstitial at time value for the given game and returns whether the cycle has
     * just ended with another game also having interstitials inside it. It returns false without
     * writing when the table is empty or no row has the bundle.
     */
    @JvmStatic
    fun setInterstitialDate(
        currentGameBundle: String,
        value: Double,
        cycleDuration: Double,
        contentResolver: ContentResolver
    ): Boolean {
        Log.d("ContentProviderHelper", "----------------------------------------------\n" +
                "---> setInterstitialDate(currentGameBundle = $currentGameBundle, value = ${value.toLong()}, cycleDuration = $cycleDuration)")

        val gamesData = getGames(contentResolver)
        Log.d("ContentProviderHelper", "---> setInterstitialDate() ${gamesData.size} games loaded from db")
        if (gamesData.isEmpty()) {
            return false
        }

        Log.d("ContentProviderHelper", "---> setInterstitialDate() gamesData: \n" +
                gamesData.map {
                    " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.let { convertDates(it) }}"
                }
        )

        val currentGame = gamesData.find { it.bundle == currentGameBundle }
        if (currentGame == null) {
            return false
        }
        Log.d("ContentProviderHelper","---> setInterstitialDate() currentGame = ${currentGame.bundle}")

        // A mutable copy, so gamesData keeps the stored list until the chosen branch builds its
        // update.
        val currentGameInterstitials = (currentGame.lastInterstitials ?: listOf()).toMutableList()
        currentGameInterstitials.add(value.toLong())
        Log.d("ContentProviderHelper","---> setInterstitialDate() upd: currentGameInterstitials = ${convertDates(currentGameInterstitials)}")

        // A cycle ends once the spread between the newest and oldest recorded times reaches
        // cycleDuration, in the same units as value. For example times 100 and 160 with
        // cycleDuration 60 give 60 >= 60, so the cycle ends; with 61 it does not. The 0L defaults
        // never apply, because the list has just received value.
        val maxItem = currentGameInterstitials.maxOrNull() ?: 0L
        val minItem = currentGameInterstitials.minOrNull() ?: 0L
        val isCycleFinished = (maxItem - minItem) >= cycleDuration
        Log.d("ContentProviderHelper", "---> setInterstitialDate() isCycleFinished = $isCycleFinished")

        if (isCycleFinished) {
            // Pruning uses the device clock in seconds rather than value, so entries are judged
            // against the current time.
            val currentDate = System.currentTimeMillis() / 1000
            val updatedGames = gamesData.map {
                val interstitialDates = if(it.bundle == currentGame.bundle) {
                    currentGameInterstitials
                } else {
                    it.lastInterstitials ?: listOf()
                }.filter {
                    // Keeps, for every game, only entries inside the last cycleDuration seconds.
                    // With now 1000 and cycleDuration 300, entries at 700 or later stay and 699 is
                    // dropped; the newly added value is dropped too if it is older than that
                    // window.
                    val isDatePassed = it >= (currentDate - cycleDuration.toLong())
                    Log.d("ContentProviderHelper", "---> setInterstitialDate() filter -> interstitialDate = $it, isDatePassed = $isDatePassed")
                    isDatePassed
                }
                Log.d("ContentProviderHelper","---> setInterstitialDate() map -> interstitialDates = ${convertDates(interstitialDates)}")

                // Only the current game gets lastPlayedTime = value; other games keep theirs but
                // have their lists pruned, and a null list is written back as an empty one.
                it.copy(
                    lastPlayedTime = if(it.bundle == currentGame.bundle) {
                        value.toLong()
                    } else {
                        it.lastPlayedTime
                    },
                    lastInterstitials = interstitialDates
                )
            }
            Log.d("ContentProviderHelper", "---> setInterstitialDate() updatedGames: \n" +
                    updatedGames.map {
                        " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.let { convertDates(it) }}"
                    }
            )

            val filteredGames = updatedGames
                .filter { it.bundle != currentGame.bundle }
            // True when at least one other game still has an interstitial after pruning, that is,
            // it also showed one within the window.
            val isOtherGameRanInCycle = filteredGames.any { it.lastInterstitials.isNullOrEmpty().not() }
            Log.d("ContentProviderHelper", "---> setInterstitialDate() isOtherGameRanInCycle = $isOtherGameRanInCycle")

            // The pruned lists are written before returning, so they persist whatever the result.
            updateGames(contentResolver, updatedGames)
            Log.d("ContentProviderHelper", "---> setInterstitialDate() updated games after finished cycle, isOtherGameRanInCycle = $isOtherGameRanInCycle")
            return isOtherGameRanInCycle
        } else {
            // Cycle still open: only the current game changes, gaining value in its list and as
            // lastPlayedTime; nothing is pruned, and this branch returns false.
            val updatedGames = gamesData.map {
                if(it.bundle == currentGame.bundle) {
                    it.copy(
                        lastPlayedTime = value.toLong(),
                        lastInterstitials = currentGameInterstitials
                    )
                } else {
                    it
                }
            }
            Log.d("ContentProviderHelper", "---> setInterstitialDate() updatedGames: \n" +
                    updatedGames.map {
                        "\n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.let { convertDates(it) }}\n"
                    }
            )

            updateGames(contentResolver, updatedGames)
            Log.d("ContentProviderHelper", "---> setInterstitialDate() updated games, isOtherGameRanInCycle = false")
            return false
        }
    }

    /**
     * Sets lastPlayedTime of the matching game to value truncated toward zero, for example 1699.9
     * becomes 1699, then rewrites the whole table. An empty table or an unknown bundle ends the
     * call without writing.
     */
    @JvmStatic
    fun setLastPlayDate(
        currentGameBundle: String,
        value: Double,
        contentResolver: ContentResolver
    ) {
        Log.d("ContentProviderHelper", "----------------------------------------------\n" +
                "---> setLastPlayDate(currentGameBundle = $currentGameBundle, value = ${value.toLong()})")

        val gamesData = getGames(contentResolver)
        Log.d("ContentProviderHelper", "---> setLastPlayDate() ${gamesData.size} games loaded from db")
        if (gamesData.isEmpty()) {
            return
        }

        Log.d("ContentProviderHelper", "---> setLastPlayDate() gamesData: \n" +
                gamesData.map {
                    " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.let { convertDates(it) }}"
                }
        )

        val currentGame = gamesData.find { it.bundle == currentGameBundle }
        if (currentGame == null) {
            return
        }
        Log.d("ContentProviderHelper","---> setLastPlayDate() currentGame = ${currentGame.bundle}")

        val updatedGames = gamesData.map {
            if(it.bundle == currentGame.bundle) {
                it.copy(lastPlayedTime = value.toLong())
            } else {
                it
            }
        }
        Log.d("ContentProviderHelper", "---> setLastPlayDate() updatedGames: \n" +
                updatedGames.map {
                    "\n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.let { convertDates(it) }}"
                }
        )

        updateGames(contentResolver, updatedGames)
        Log.d("ContentProviderHelper", "---> setLastPlayDate() finished")
    }

    /**
     * Picks the next game for the highest reward from games that are neither on fire nor the
     * current one, stores the choice with due date value and returns its bundle. An empty table
     * returns null before anything is read further.
     */
    @JvmStatic
    fun setNextGameOnFire(
        currentGameBundle: String,
        value: Double,
        contentResolver: ContentResolver
    ): String? {
        Log.d("ContentProviderHelper", "----------------------------------------------\n" +
                "---> setNextGameOnFire(currentGameBundle = $currentGameBundle, value = ${value.toLong()})")

        val gamesData = getGames(contentResolver)
        Log.d("ContentProviderHelper", "---> setNextGameOnFire() ${gamesData.size} games loaded from db")
        if (gamesData.isEmpty()) {
            return null
        }

        Log.d("ContentProviderHelper", "---> setNextGameOnFire() gamesData: \n" +
                gamesData.map {
                    " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.let { convertDates(it) }}"
                }
        )

        // Games never played take precedence over the rest.
        val filteredGames = gamesData
            .filter { !it.isOnFire && it.bundle != currentGameBundle }
            .let {
                // For example candidates A (never played), B (played at 50) and C (never played)
                // narrow to A and C, and the tie below then picks A as the first of them.
                if (it.any { it.lastPlayedTime == null }) {
                    it.filter { it.lastPlayedTime == null }
                } else {
                    it
                }
            }
        Log.d("ContentProviderHelper","---> setNextGameOnFire() filtered games:\n" +
                filteredGames.map {
                    " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.let { convertDates(it) }}"
                }
        )

        // minByOrNull returns the first element with the smallest key, so ties follow cursor order.
        // When no candidate remains, for example when the only other games are on fire, null is
        // returned and nothing is written.
        val nextGameOnFireBundle = filteredGames
            .minByOrNull {
                // Null maps to 0, but the step above already leaves candidates that are either all
                // unplayed or all played, so this only matters in the all-unplayed case, where
                // every key is 0.
                it.lastPlayedTime ?: 0L
            }
            ?.bundle ?: return null

        Log.d("ContentProviderHelper","---> setNextGameOnFire() nextGameOnFireBundle: $nextGameOnFireBundle")

        // Every row is rewritten: rows whose bundle matches the choice get isHighestReward true
        // and the due date, and all other rows lose both, so an earlier pick is cleared.
        val updatedGames = gamesData.map {
            it.copy(
                isHighestReward = it.bundle == nextGameOnFireBundle,
                onHighestRewardDueDate = if (it.bundle == nextGameOnFireBundle) {
                    value.toLong()
                } else {
                    null
                }
            )
        }
        Log.d("ContentProviderHelper","---> setNextGameOnFire() updatedGames: \n" +
                updatedGames.map {
                    " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.let { convertDates(it) }}"
                }
        )

        updateGames(contentResolver, updatedGames)

        Log.d("ContentProviderHelper","---> setNextGameOnFire() return: $nextGameOnFireBundle")
        return nextGameOnFireBundle
    }

    /**
     * Replaces the stored games with the full list, serialised as one JSON array under the
     * GAMES_JSON column. The empty selection and argument array pass no row filter, so how the
     * write is applied depends on the provider, and the returned update count is ignored.
     */
    private fun updateGames(
        resolver: ContentResolver,
        updatedGames: List<GameData>
    ) {
        Log.d("ContentProviderHelper", "---> updateGames()")
        val gamesValues = ContentValues()

        gamesValues.put(
            "GAMES_JSON",
            Gson().toJson(
                updatedGames,
                object : TypeToken<List<GameData>>() {}.type
            )
        )

        val gamesContentProvider: Uri = Uri.parse(GAMES_TABLE_URL)

        resolver.update(
            gamesContentProvider,
            gamesValues,
            "",
            arrayOf()
        )
    }

    /**
     * Strips the PEM header line, including its newline, and the footer, then MIME-decodes the
     * rest, a decoder that ignores remaining line breaks, and parses it as an X.509-encoded RSA
     * public key. Any failure along the way gives null.
     */
    fun getPublicKeyFromString(keyString: String): PublicKey? = runCatching {
        val key = keyString.replace("-----BEGIN PUBLIC KEY-----\n", "").replace("-----END PUBLIC KEY-----", "")
        val binaryData = Base64.getMimeDecoder().decode(key)
        val keySpec = X509EncodedKeySpec(binaryData)
        val keyFactory = KeyFactory.getInstance("RSA")
        keyFactory.generatePublic(keySpec)
    }.getOrNull()

    /**
     * Only 1 maps to true; null, 0 and any other value, such as 2, map to false.
     */
    fun toBoolean(integer: Int?): Boolean = integer?.let { it == 1 } ?: false

}
