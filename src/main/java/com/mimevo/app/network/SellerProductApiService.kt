/*
 * Declares the Retrofit endpoints for a seller's own products: a paged listing, multipart
 * creation, and two ways to update through the same server path. One update sends a JSON body; the
 * other sends multipart form fields plus an optional image. All calls are suspend functions, so
 * they run from a coroutine.
 */
package com.mimevo.app.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface SellerProductApiService {
    /**
     * Both query parameters have defaults, so getMyProducts() requests page=1&limit=50.
     */
    @GET("api/seller/my-products.php")
    suspend fun getMyProducts(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50
    ): SellerProductsResponse

    /**
     * Each named part is a form field that the caller wraps as a RequestBody. The unnamed image
     * lists must hold MultipartBody.Part values that carry their own form-data names. Retrofit
     * omits a null list, so a product can be created without images.
     */
    @Multipart
    @POST("api/seller/add_product.php")
    suspend fun addProduct(
        @Part("category_id") categoryId: RequestBody,
        @Part("name") name: RequestBody,
        @Part("description") description: RequestBody,
        @Part("price") price: RequestBody,
        @Part("currency") currency: RequestBody,
        @Part("quantity") quantity: RequestBody,
        @Part("unit") unit: RequestBody,
        @Part("minimum_order_quantity") minimumOrderQuantity: RequestBody,
        @Part productImages: List<MultipartBody.Part>? = null,
        @Part cameraImages: List<MultipartBody.Part>? = null
    ): AddProductResponse

    /** Update product without replacing the image — uses a JSON body. */
    @POST("api/seller/update-product.php")
    suspend fun updateProduct(
        @Body request: UpdateSellerProductRequest
    ): UpdateProductResponse

    /** Multipart update with an optional replacement image part. */
    @Multipart
    @POST("api/seller/update-product.php")
    suspend fun updateProductWithImage(
        @Part("product_id") productId: RequestBody,
        @Part("category_id") categoryId: RequestBody,
        @Part("name") name: RequestBody,
        @Part("description") description: RequestBody,
        @Part("price") price: RequestBody,
        @Part("currency") currency: RequestBody,
        @Part("quantity") quantity: RequestBody,
        @Part("unit") unit: RequestBody,
        @Part("minimum_order_quantity") minimumOrderQuantity: RequestBody,
        @Part productImage: MultipartBody.Part? = null
    ): UpdateProductResponse
}
