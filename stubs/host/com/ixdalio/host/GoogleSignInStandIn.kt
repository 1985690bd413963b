/*
 * Stand-in for Google sign-in behind the device's credential manager, which cannot be reached
 * here: a Robolectric shadow of android.credentials.CredentialManager that answers a Sign in with
 * Google request with an ID token credential for a test Google account, carrying the request's
 * nonce and audience, signed with the key the backend stand-in shares in place of Google's keys.
 */
package com.ixdalio.host

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Answers at once, with no account picker and the cancel signal ignored, unlike the platform
 * CredentialManager: a request with a Google ID token option gets a fixed test account, and any
 * other request gets a no-credential error.
 */
@Implements(value = CredentialManager::class, minSdk = 34, isInAndroidSdk = false)
class GoogleSignInStandIn {
    @Implementation
    fun getCredential(context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
                      callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?: return executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account")) }
        val google = GetSignInWithGoogleOption.createFrom(option.credentialRetrievalData)
        val credential = GoogleIdTokenCredential.Builder().setId(EMAIL).setDisplayName("Test Account")
            .setIdToken(idToken(google.serverClientId, google.nonce)).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data))) }
    }

    /**
     * Reports success without clearing any stored state, where the platform clears it.
     */
    @Implementation
    fun clearCredentialState(request: ClearCredentialStateRequest, cancel: CancellationSignal?, executor: Executor,
                             callback: OutcomeReceiver<Void, ClearCredentialStateException>) = executor.execute { callback.onResult(null) }

    companion object {
        const val EMAIL = "tester@example.com"
        const val SUBJECT = "104211000000000000001"

        fun idToken(audience: String, nonce: String?): String {
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val now = System.currentTimeMillis() / 1000
            val body = b64.encodeToString(JSONObject().put("alg", "HS256").put("typ", "JWT").toString().toByteArray()) + "." +
                b64.encodeToString(JSONObject().put("iss", "https://accounts.google.com").put("aud", audience).put("sub", SUBJECT)
                    .put("email", EMAIL).put("nonce", nonce ?: "").put("iat", now).put("exp", now + 3600).toString().toByteArray())
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(Backend.GOOGLE_KEY.toByteArray(), "HmacSHA256")) }
            return body + "." + b64.encodeToString(mac.doFinal(body.toByteArray()))
        }
    }
}
