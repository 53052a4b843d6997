/*
 * Retrofit endpoints for signing in and registering; each call suspends, posts its request object
 * as the body, and returns the parsed reply.
 */
package com.mimevo.app.network

import com.mimevo.app.model.LoginRequest
import com.mimevo.app.model.LoginResponse
import com.mimevo.app.model.RegisterRequest
import com.mimevo.app.model.RegisterResponse

import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApiService {

    @POST("api/auth/login.php")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("api/auth/register.php")
    suspend fun register(@Body request: RegisterRequest): RegisterResponse
}
