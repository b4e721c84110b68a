// Plays the Unity game's part: it calls the plug-in's static methods the way the game does through JNI,
// against the stand-in provider of stubs/, and prints each result.
package com.dravitia.androidplugin.example

import android.content.ContentValues
import android.content.Context
import android.net.Uri

import com.dravitia.androidplugin.ContentProviderHelper
import com.dravitia.androidplugin.stubs.ProviderStandIn

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.security.KeyPairGenerator
import java.util.Base64

import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class GameExample {
    @Test
    fun run() {
        // Each call creates a separate ProviderStandIn instance, so the user row inserted below
        // lives under the first authority and the game rows under the second, each kept in its own
        // in-memory table.
        Robolectric.setupContentProvider(ProviderStandIn::class.java, "com.dravitia.cuze.provider")
        Robolectric.setupContentProvider(ProviderStandIn::class.java, "com.dravitia.cuze.provider.games")
        val context: Context = RuntimeEnvironment.getApplication()
        val resolver = context.contentResolver
        // Times are whole seconds since the epoch, the same unit GameData.isOnFire compares due
        // dates against.
        val now = System.currentTimeMillis() / 1000

        resolver.insert(ContentProviderHelper.CONTENT_URI, ContentValues().apply {
            put("USER_ID", "user-42")
            put("REF_CODE", "REF-7")
        })
        // Game one was played 7200 s ago and game two 3600 s ago, while game three has a null
        // last-played time, which put stores as a null cell.
        listOf("com.game.one" to now - 7200, "com.game.two" to now - 3600, "com.game.three" to null).forEach { (bundle, played) ->
            resolver.insert(Uri.parse("content://com.dravitia.cuze.provider.games/games_table"), ContentValues().apply {
                put("BUNDLE", bundle)
                put("LAST_PLAYED_TIME", played)
                put("IS_HIGHEST_REWARD", 0)
            })
        }

        println("user id: " + ContentProviderHelper.getUserId(resolver))
        println("referral code: " + ContentProviderHelper.getRefCode(resolver))
        println("all games: " + ContentProviderHelper.getAllGames(resolver))
        // The plug-in takes dates as Double, the way the game passes them; the tests show the
        // fraction is dropped (50.7 is stored as 50).
        ContentProviderHelper.setLastPlayDate("com.game.one", now.toDouble(), resolver)
        println("last play date recorded: " + ContentProviderHelper.getAllGames(resolver))
        println("other game showed interstitials in the cycle: " +
                ContentProviderHelper.setInterstitialDate("com.game.one", now.toDouble(), 3600.0, resolver))
        // The due date is one day (86400 s) ahead. Game three has never been played, so by the
        // ordering the tests expect it is the game picked, and getCurrentGameOnFire should then
        // report it.
        println("next game on fire: " + ContentProviderHelper.setNextGameOnFire("com.game.one", (now + 86400).toDouble(), resolver))
        println("game on fire: " + ContentProviderHelper.getCurrentGameOnFire(resolver))

        // A fresh 2048-bit pair is made on each run. The public key's encoded bytes are wrapped in
        // PEM armour, and the MIME encoder splits the base64 into lines.
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
                Base64.getMimeEncoder().encodeToString(keyPair.public.encoded) + "\n-----END PUBLIC KEY-----"
        println("encrypted for the server: " + ContentProviderHelper.encrypt("hello server", pem))
        // The server's side: it encrypts with its private key, the game decrypts with the server's public key.
        val fromServer = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, keyPair.private) }
            .doFinal("hello game".toByteArray())
        // decrypt receives the base64 of the raw cipher bytes together with the same PEM public
        // key.
        println("decrypted from the server: " + ContentProviderHelper.decrypt(Base64.getEncoder().encodeToString(fromServer), pem))

        // isVPNEnabled is private, so it is reached by reflection. It is invoked with a null
        // receiver because it is called as a static method.
        val isVpnEnabled = ContentProviderHelper::class.java.getDeclaredMethod("isVPNEnabled", Context::class.java)
            .apply { isAccessible = true }
        println("VPN enabled: " + isVpnEnabled.invoke(null, context))
    }
}
