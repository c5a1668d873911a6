package app.alrofen.credentials

import android.service.credentials.ClearCredentialStateRequest
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.ProviderClearCredentialStateRequest

abstract class ClearCredentialStates {
  companion object {
    /**
     * Copies only the caller's package name, signing info and origin from the request into the
     * provider request.
     */
    fun toProviderClearCredentialStateRequest(request: ClearCredentialStateRequest) = ProviderClearCredentialStateRequest(
      callingAppInfo = CallingAppInfo(
        request.callingAppInfo.packageName,
        request.callingAppInfo.signingInfo,
        request.callingAppInfo.origin
      )
    )
  }
}
