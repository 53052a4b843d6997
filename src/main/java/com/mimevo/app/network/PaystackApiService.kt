/*
 * Retrofit endpoints that start and verify a Paystack payment, each a suspend POST of a JSON body.
 */
package com.mimevo.app.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface PaystackApiService {

    /**
     * Both calls return a Response wrapper, so callers must check the HTTP status before reading
     * the body.
     */
    @Headers("Accept: application/json")
    @POST("api/checkout/paystack_init.php")
    suspend fun initializePayment(@Body request: PaystackInitRequest): Response<PaystackInitResponse>

    @Headers("Accept: application/json")
    @POST("api/checkout/verify.php")
    suspend fun verifyPayment(@Body request: PaystackVerifyRequest): Response<PaystackVerifyResponse>
}
