/*
 * Builds one shared Retrofit setup and keeps the session token and user profile in a private
 * SharedPreferences file. initialize must run first: until it does, every session reader returns
 * null or false and every writer does nothing. The HTTP client, the Retrofit instance and each
 * service proxy are built lazily on first use and then reused. The auth interceptor gets a lambda
 * that reads the stored token whenever it is invoked, so a token saved after the client exists is
 * still picked up.
 */
package com.mimevo.app.network

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /**
     * The system property is read on every access, but Retrofit reads it only once when it is
     * first built, so changing the property after the first API call has no effect.
     */
    private val BASE_URL: String get() = System.getProperty("mimevo.api.url", "https://www.marketplace.example/")
    private const val SESSION_PREFS = "mimevo_session"

    private var appContext: Context? = null

    fun initialize(context: Context) {

        // Keeping the application context rather than the caller's context means this object does
        // not hold on to an Activity.
        appContext = context.applicationContext

    }

    /**
     * Returns null until initialize has run, so callers chain with ?. and silently skip the work.
     */
    private fun preferences(): SharedPreferences? {

        if (appContext == null) {
            return null
        }

        return appContext!!
            .getSharedPreferences(
                SESSION_PREFS,
                Context.MODE_PRIVATE
            )
    }

    private fun getSavedToken(): String? {

        if (appContext == null) {
            return null
        }

        return preferences()
            ?.getString(
                "access_token",
                null
            )
    }

    /**
     * Connecting may take 30 seconds; reading and writing may each take 60 seconds.
     */
    private val client: OkHttpClient by lazy {

        OkHttpClient.Builder()

            .connectTimeout(
                30,
                TimeUnit.SECONDS
            )

            .readTimeout(
                60,
                TimeUnit.SECONDS
            )

            .writeTimeout(
                60,
                TimeUnit.SECONDS
            )

            .addInterceptor(
                AuthInterceptor {
                    // This reads preferences on each call instead of capturing a value, so logins
                    // and logouts take effect without rebuilding the client.
                    getSavedToken()
                }
            )

            .build()
    }

    private val retrofit: Retrofit by lazy {

        // The base URL is fixed at this point, and every service below shares this instance and
        // client.
        Retrofit.Builder()

            .baseUrl(BASE_URL)

            .client(client)

            .addConverterFactory(
                GsonConverterFactory.create()
            )

            .build()
    }

    // API services

    val productApi:
            ProductApiService by lazy {

        // The proxy is created on first access to productApi and reused afterwards; the other
        // services follow the same pattern.
        retrofit.create(
            ProductApiService::class.java
        )
    }

    val cartApi:
            CartApiService by lazy {

        retrofit.create(
            CartApiService::class.java
        )
    }

    val sellerProductApi:
            SellerProductApiService by lazy {

        retrofit.create(
            SellerProductApiService::class.java
        )
    }

    val authApi:
            AuthApiService by lazy {

        retrofit.create(
            AuthApiService::class.java
        )
    }

    val checkoutApi:
            CheckoutApiService by lazy {

        retrofit.create(
            CheckoutApiService::class.java
        )
    }

    val paystackApi:
            PaystackApiService by lazy {

        retrofit.create(
            PaystackApiService::class.java
        )
    }

    // Session helpers

    fun saveToken(token: String) {

        if (appContext == null) {
            return
        }

        preferences()
            ?.edit()
            ?.putString(
                "access_token",
                token
            )
            ?.apply()
    }

    /**
     * All fields are staged on one editor and written by a single apply, which persists
     * asynchronously.
     */
    fun saveUser(
        userId: Int?,
        name: String?,
        email: String?,
        phone: String?,
        businessName: String?,
        role: String?,
        verificationStatus: String?
    ) {

        if (appContext == null) {
            return
        }

        val editor =
            preferences()?.edit()

        // A null id removes the key, so getUserId then reports no user instead of returning a
        // stale id.
        if (userId != null) {

            editor?.putInt(
                "user_id",
                userId
            )

        } else {

            editor?.remove(
                "user_id"
            )
        }

        // In SharedPreferences, putString with a null value removes the key, so null fields clear
        // their old values.
        editor?.putString(
            "user_name",
            name
        )

        editor?.putString(
            "user_email",
            email
        )

        editor?.putString(
            "user_phone",
            phone
        )

        editor?.putString(
            "business_name",
            businessName
        )

        editor?.putString(
            "user_role",
            role
        )

        editor?.putString(
            "verification_status",
            verificationStatus
        )

        editor?.apply()
    }

    fun getUserId(): Int? {

        if (appContext == null) {
            return null
        }

        val preferences = preferences()

        // contains is checked first because getInt falls back to 0 when the key is missing.
        if (preferences == null
            || !preferences.contains(
                "user_id"
            )
        ) {
            return null
        }

        val value =
            preferences.getInt(
                "user_id",
                0
            )

        // Only positive ids count: a stored 0 or -5 yields null, while 42 yields 42.
        return if (value > 0) {
            value
        } else {
            null
        }
    }

    fun getUserName(): String? {

        if (appContext == null) {
            return null
        }

        return preferences()
            ?.getString(
                "user_name",
                null
            )
    }

    fun getUserEmail(): String? {

        if (appContext == null) {
            return null
        }

        return preferences()
            ?.getString(
                "user_email",
                null
            )
    }

    fun getUserPhone(): String? {

        if (appContext == null) {
            return null
        }

        return preferences()
            ?.getString(
                "user_phone",
                null
            )
    }

    fun getBusinessName(): String? {

        if (appContext == null) {
            return null
        }

        return preferences()
            ?.getString(
                "business_name",
                null
            )
    }

    fun getUserRole(): String? {

        if (appContext == null) {
            return null
        }

        return preferences()
            ?.getString(
                "user_role",
                null
            )
    }

    fun isSeller(): Boolean {

        // Padding and case are ignored, so " Seller " matches; a missing role gives false.
        return getUserRole()
            ?.trim()
            ?.equals(
                "seller",
                ignoreCase = true
            ) == true
    }

    fun getVerificationStatus(): String? {

        if (appContext == null) {
            return null
        }

        return preferences()
            ?.getString(
                "verification_status",
                null
            )
    }

    fun getAccessToken(): String? {

        return getSavedToken()
    }

    fun clearToken() {

        if (appContext == null) {
            return
        }

        // clear wipes the whole session file, so the user profile fields are removed along with
        // the token.
        preferences()
            ?.edit()
            ?.clear()
            ?.apply()
    }

    fun isLoggedIn(): Boolean {

        // An empty or whitespace-only token counts as logged out.
        return !getSavedToken().isNullOrBlank()
    }
}
