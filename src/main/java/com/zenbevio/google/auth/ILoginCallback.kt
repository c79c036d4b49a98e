/*
 * Reports a Google sign-in outcome: the ID token or an error message.
 */
package com.zenbevio.google.auth

interface ILoginCallback {
    fun onSuccess(token: String)
    fun onError(error: String)
}
