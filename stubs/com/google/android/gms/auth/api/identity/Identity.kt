// Stand-in for com.google.android.gms.auth.api.identity.Identity (play-services-auth), for its
// getAuthorizationClient only: authorization goes to Google Play services, which are not here. It replaces
// the served class by the same name. Authorization is not rebuilt: a request for a Google account on the
// device is granted the scopes it asks for at once (no consent screen); any other account gets
// SIGN_IN_REQUIRED. AuthorizationRequest/AuthorizationResult and the Tasks are the served ones.
package com.google.android.gms.auth.api.identity

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Returns an authorization client that grants the requested scopes to Google accounts on the device */
object Identity {
    @JvmStatic
    fun getAuthorizationClient(activity: Activity): AuthorizationClient = DeviceAuthorizationClient(activity.applicationContext)

    private class DeviceAuthorizationClient(private val context: Context) : AuthorizationClient {
        override fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
            val account = request.account
            val onDevice = AccountManager.get(context).getAccountsByType("com.google").any { it.name == account?.name }
            if (!onDevice) return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
            val scopes = request.requestedScopes.map { it.scopeUri }
            return Tasks.forResult(AuthorizationResult("stand-in-access-token", null, null, scopes, null, null))
        }

        // Only a consent screen puts a result into an intent, and this client never shows one.
        override fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
            throw ApiException(Status.RESULT_INTERNAL_ERROR)

        // The key that names a Play services connection; this client has none.
        override fun getApiKey(): ApiKey<zbc> = throw UnsupportedOperationException("No Google Play services connection")
    }
}
