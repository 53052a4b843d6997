package com.mimevo.app.network

import retrofit2.http.GET
import retrofit2.http.Query

interface ProductApiService {

    // Get products (with pagination)
    @GET("api/products/")
    suspend fun getProducts(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ProductResponse

    // Get categories
    @GET("api/categories.php")
    suspend fun getCategories(): CategoryResponse

    // Get single product by ID
    @GET("api/products/")
    suspend fun getProduct(
        @Query("id") productId: Int
    ): SingleProductResponse
}
