/*
 * Checks ContentProviderHelper's static methods against two in-memory providers, registered again
 * before every test under the user and games authorities. Rows are seeded through the resolver,
 * and game state is read back by parsing getAllGames JSON into GameData keyed by bundle. The
 * crypto tests pair the helper with a locally generated RSA key pair, encrypting or decrypting the
 * other half with javax.crypto. All timestamps are seconds, taken once per test as now.
 */
package com.dravitia.androidplugin

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri

import com.dravitia.androidplugin.model.GameData
import com.dravitia.androidplugin.stubs.ProviderStandIn
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

import java.security.KeyPairGenerator
import java.util.Base64

import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class ContentProviderHelperTest {
    /**
     * JUnit builds a new instance for every test method, so now and the key pair are fresh for
     * each test.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val resolver: ContentResolver = context.contentResolver
    private val gamesUri = Uri.parse("content://com.dravitia.cuze.provider.games/games_table")
    private val now = System.currentTimeMillis() / 1000
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder().encodeToString(keyPair.public.encoded) + "\n-----END PUBLIC KEY-----"

    /**
     * setupContentProvider creates new provider instances each time, so every test starts with
     * empty tables.
     */
    @Before
    fun registerProvider() {
        Robolectric.setupContentProvider(ProviderStandIn::class.java, "com.dravitia.cuze.provider")
        Robolectric.setupContentProvider(ProviderStandIn::class.java, "com.dravitia.cuze.provider.games")
    }

    /**
     * Arguments left at their null defaults are stored as null cells, which GameData reads back as
     * null or, for the flag, as false.
     */
    private fun addGame(bundle: String, played: Long? = null, highest: Int? = null, due: Long? = null, inters: String? = null) {
        resolver.insert(gamesUri, ContentValues().apply {
            put("BUNDLE", bundle)
            put("LAST_PLAYED_TIME", played)
            put("IS_HIGHEST_REWARD", highest)
            put("ON_HIGHEST_REWARD_DUE_DATE", due)
            put("LAST_INTERSTITIALS", inters)
        })
    }

    /**
     * associateBy keeps insertion order, which the tests rely on when they compare values as a
     * list. A repeated bundle would keep only its last row.
     */
    private fun games(): Map<String, GameData> = Gson().fromJson<List<GameData>>(
        ContentProviderHelper.getAllGames(resolver), object : TypeToken<List<GameData>>() {}.type
    ).associateBy { it.bundle }

    @Test
    fun encryptOpensWithThePrivateKeyUnderOaep() {
        // The result is expected to be base64 RSA-OAEP ciphertext that opens with the private key.
        // The !! fails the test if encrypt returns null.
        val encrypted = ContentProviderHelper.encrypt("hello", pem)!!
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, keyPair.private) }
        assertEquals("hello", String(cipher.doFinal(Base64.getDecoder().decode(encrypted))))
        // A PEM body that is not a key is expected to give null rather than an exception.
        assertNull(ContentProviderHelper.encrypt("hello", "-----BEGIN PUBLIC KEY-----\nnot a key"))
    }

    @Test
    fun decryptOpensWhatThePrivateKeyEncrypted() {
        // This mirrors the server side: it encrypts with the private key using PKCS#1 v1.5
        // padding, so the public key in pem can recover the text.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, keyPair.private) }
        val encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("from server".toByteArray()))
        assertEquals("from server", ContentProviderHelper.decrypt(encrypted, pem))
        // Input that is not base64 is expected to give null.
        assertNull(ContentProviderHelper.decrypt("%%% not base64", pem))
    }

    @Test
    fun isVpnEnabledReadsTheActiveNetwork() {
        val method = ContentProviderHelper::class.java.getDeclaredMethod("isVPNEnabled", Context::class.java)
            .apply { isAccessible = true }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // With the default active network the method is expected to report no VPN.
        assertEquals(false, method.invoke(null, context))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // Adding the VPN transport to the active network's capabilities should switch the result
        // to true.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        assertEquals(true, method.invoke(null, context))
        // With the active network info cleared, the result is expected to be false again.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(false, method.invoke(null, context))
    }

    @Test
    fun userIdAndRefCodeComeFromTheLastRow() {
        // Empty tables are expected to give empty strings, not null.
        assertEquals("", ContentProviderHelper.getUserId(resolver))
        assertEquals("", ContentProviderHelper.getRefCode(resolver))
        listOf("u1" to "r1", "u2" to "r2").forEach { (id, code) ->
            resolver.insert(ContentProviderHelper.CONTENT_URI, ContentValues().apply {
                put("USER_ID", id)
                put("REF_CODE", code)
            })
        }
        // With two rows present, the last inserted row's values are the ones expected.
        assertEquals("u2", ContentProviderHelper.getUserId(resolver))
        assertEquals("r2", ContentProviderHelper.getRefCode(resolver))
    }

    @Test
    fun getAllGamesListsEveryRow() {
        // An empty games table is expected to serialise as "[]".
        assertEquals("[]", ContentProviderHelper.getAllGames(resolver))
        // Worked case: a flag of 1 reads as true and "[5,6]" as [5, 6], while "b", with every cell
        // null, reads as false with null fields.
        addGame("a", 100, 1, 200, "[5,6]")
        addGame("b")
        assertEquals(
            mapOf("a" to GameData("a", 100, true, 200, listOf(5L, 6L)), "b" to GameData("b", null, false, null, null)),
            games()
        )
    }

    @Test
    fun gameOnFireNeedsItsDueDateAhead() {
        // The flag is set but the due date is 10 s in the past, so no game counts as on fire; "b",
        // due 100 s ahead, does.
        addGame("a", highest = 1, due = now - 10)
        assertNull(ContentProviderHelper.getCurrentGameOnFire(resolver))
        addGame("b", highest = 1, due = now + 100)
        assertEquals("b", ContentProviderHelper.getCurrentGameOnFire(resolver))
    }

    @Test
    fun setLastPlayDateChangesOnlyThatGame() {
        addGame("a", 1)
        addGame("b", 2)
        // An unknown bundle is expected to leave both rows untouched.
        ContentProviderHelper.setLastPlayDate("x", 9.0, resolver)
        assertEquals(listOf(1L, 2L), games().values.map { it.lastPlayedTime })
        ContentProviderHelper.setLastPlayDate("a", 50.7, resolver)
        assertEquals(listOf(50L, 2L), games().values.map { it.lastPlayedTime })
    }

    @Test
    fun interstitialBelowTheCycleIsAppended() {
        // With no rows at all, the call is expected to return false.
        assertFalse(ContentProviderHelper.setInterstitialDate("a", now.toDouble(), 3600.0, resolver))
        addGame("a", inters = "[${now - 100}]")
        assertFalse(ContentProviderHelper.setInterstitialDate("x", now.toDouble(), 3600.0, resolver))
        // The earlier interstitial at now-100 is within the 3600 s cycle, so the date is expected
        // to be appended, and LAST_PLAYED_TIME to become now.
        assertFalse(ContentProviderHelper.setInterstitialDate("a", now.toDouble(), 3600.0, resolver))
        assertEquals(GameData("a", now, false, null, listOf(now - 100, now)), games()["a"])
    }

    @Test
    fun finishedCycleAsksAboutTheOtherGamesAndPrunes() {
        addGame("a", inters = "[${now - 3700}]")
        addGame("b", inters = "[${now - 4000}]")
        // Both dates are older than the 3600 s cycle (3700 s and 4000 s ago). "a" is expected to
        // restart with [now], "b" to be pruned to an empty list, and the call to return false.
        assertFalse(ContentProviderHelper.setInterstitialDate("a", now.toDouble(), 3600.0, resolver))
        assertEquals(listOf(now), games()["a"]!!.lastInterstitials)
        assertEquals(listOf<Long>(), games()["b"]!!.lastInterstitials)
        addGame("c", inters = "[${now - 10}, ${now - 5000}]")
        // Called at now+3600, the result is expected to be true because "c" still holds a date.
        // "c" is expected to keep now-10 and lose now-5000.
        assertTrue(ContentProviderHelper.setInterstitialDate("a", (now + 3600).toDouble(), 3600.0, resolver))
        assertEquals(listOf(now - 10), games()["c"]!!.lastInterstitials)
    }

    @Test
    fun nextGameOnFirePrefersNeverPlayedThenLeastRecentlyPlayed() {
        // An empty table, or one holding only the calling game "a", is expected to pick nothing.
        assertNull(ContentProviderHelper.setNextGameOnFire("a", 0.0, resolver))
        addGame("a", 10)
        assertNull(ContentProviderHelper.setNextGameOnFire("a", 0.0, resolver))
        addGame("fire", 5, 1, now + 100)
        // "fire", currently on fire, is not picked again and keeps its status.
        assertNull(ContentProviderHelper.setNextGameOnFire("a", 0.0, resolver))
        assertEquals("fire", ContentProviderHelper.getCurrentGameOnFire(resolver))
        addGame("old", 20)
        addGame("new", 30)
        // The candidates are "old" (20) and "new" (30); "fire" is excluded, so the least recently
        // played "old" wins with due date now+500.
        assertEquals("old", ContentProviderHelper.setNextGameOnFire("a", (now + 500).toDouble(), resolver))
        // Values run in insertion order (a, fire, old, new). Only "old" should hold the flag, and
        // the previous holder's due date is cleared to null.
        assertEquals(
            listOf(false, false, true, false) to listOf(null, null, now + 500, null),
            games().values.let { all -> all.map { it.isHighestReward } to all.map { it.onHighestRewardDueDate } }
        )
        assertEquals("old", ContentProviderHelper.getCurrentGameOnFire(resolver))
        addGame("never")
        // A never-played game is expected to beat "fire" (5) and "new" (30), even though both have
        // play times.
        assertEquals("never", ContentProviderHelper.setNextGameOnFire("a", (now + 500).toDouble(), resolver))
    }
}
