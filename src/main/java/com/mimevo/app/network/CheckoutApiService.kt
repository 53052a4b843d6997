package com.mimevo.app.network

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

interface CheckoutApiService {
    /**
     * POST api/checkout/create.php
     * Body: CheckoutRequest
     * Returns the raw response body.
     */
    @POST("api/checkout/create.php")
    suspend fun createCheckout(@Body request: CheckoutRequest): ResponseBody
}
