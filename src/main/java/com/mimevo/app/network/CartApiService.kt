/*
 * Retrofit endpoints for reading and changing the cart; all four suspend and return the same
 * CartResponse type, so callers handle a single reply shape.
 */
package com.mimevo.app.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface CartApiService {

    @GET("api/cart/")
    suspend fun getCart(): CartResponse

    @POST("api/cart/add.php")
    suspend fun addToCart(@Body request: AddToCartRequest): CartResponse

    @POST("api/cart/update.php")
    suspend fun updateCart(@Body request: UpdateCartRequest): CartResponse

    @POST("api/cart/remove.php")
    suspend fun removeFromCart(@Body request: RemoveCartRequest): CartResponse
}
