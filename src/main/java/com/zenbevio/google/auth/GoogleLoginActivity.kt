/*
 * Runs a one-shot Google Identity sign-in screen and reports the resulting ID token, or an error
 * message, to a callback held in the companion object. A caller uses start, which stores the
 * callback and launches the activity with the web client id as an extra. onCreate reads that id
 * and requests a sign-in intent, and the sign-in UI's result comes back through onActivityResult
 * under request code 9005. Every outcome ends in successCallback or failCallback, and each of
 * those finishes the activity.
 */
package com.zenbevio.google.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.ApiException

class GoogleLoginActivity : Activity() {

    /**
     * Stays empty when the launching intent carries no id, and the request is still built with it.
     */
    private var webClientId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webClientId = intent.getStringExtra("web_client_id") ?: ""
        startNewSignIn()
    }

    private fun startNewSignIn() {
        val signInRequest = GetSignInIntentRequest.builder()
            .setServerClientId(webClientId)
            .build()

        val signInClient: SignInClient = Identity.getSignInClient(this)
        signInClient.getSignInIntent(signInRequest)
            .addOnSuccessListener { pendingIntent ->
                try {
                    // Request code 9005 must match the check in onActivityResult, or the result is
                    // never handled.
                    startIntentSenderForResult(pendingIntent.intentSender, 9005, null, 0, 0, 0)
                } catch (e: IntentSender.SendIntentException) {
                    Log.e("GoogleLogin", "Could not start Sign In UI: ${e.localizedMessage}")
                    failCallback("Could not Start Google Sign In UI")
                }
            }
            .addOnFailureListener { e ->
                Log.e("GoogleLogin", "Google Sign In failed", e)
                failCallback("Google Sign In Failure: ${e.localizedMessage}")
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results under other request codes are ignored and leave the activity open.
        if (requestCode == 9005) {
            handleNewSignInResult(resultCode, data)
        }
    }

    private fun handleNewSignInResult(resultCode: Int, data: Intent?) {
        try {
            val signInClient: SignInClient = Identity.getSignInClient(this)
            // resultCode is not checked here; a result intent without a credential makes this
            // throw ApiException, which ends in the catch below.
            val credential: SignInCredential = signInClient.getSignInCredentialFromIntent(data)
            val idToken = credential.googleIdToken
            if (!idToken.isNullOrEmpty()) {
                successCallback(idToken)
            } else {
                failCallback("No ID token returned")
            }
        } catch (e: ApiException) {
            // Falls back to a fixed message when the exception has no localized text.
            failCallback(e.localizedMessage ?: "An unexpected error occurred.")
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    private fun successCallback(token: String) {
        try {
            // Exceptions from the callback are only logged, and finish runs in every case.
            loginCallback?.onSuccess(token)
        } catch (e: Exception) {
            Log.e("GoogleLogin", "google auth successCallback exception: ${e.message}")
        } finally {
            finish()
        }
    }

    private fun failCallback(msg: String) {
        try {
            loginCallback?.onError(msg)
            Log.e("GoogleLogin", msg)
        } catch (e: Exception) {
            Log.e("GoogleLogin", "google auth failCallback exception: ${e.message}")
        } finally {
            finish()
        }
    }

    companion object {
        /**
         * Static, so it stays set after the activity finishes, and each start call replaces it;
         * only start can assign it.
         */
        var loginCallback: ILoginCallback? = null
            private set

        @JvmStatic
        fun start(context: Context, webClientId: String, callback: ILoginCallback) {
            // Set before startActivity so the callback is in place before any result arrives.
            loginCallback = callback
            val intent = Intent(context, GoogleLoginActivity::class.java).apply {
                putExtra("web_client_id", webClientId)
            }
            context.startActivity(intent)
        }
    }
}
