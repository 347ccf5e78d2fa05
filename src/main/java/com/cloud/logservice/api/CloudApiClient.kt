/*
 * Builds one shared Retrofit instance, using an OkHttp client and a Gson converter that handles
 * only @Expose fields, and lazily creates the CloudService and MultipartUploadService proxies from
 * it. UploadConfig.instance is read while the object initializes, so the baseUrl and isDebug
 * values present at first access are the ones that take effect.
 */
package com.cloud.logservice.api

import com.a.a.a.request.UploadConfig
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object CloudApiClient {

    /**
     * Built once when the object first loads; later changes to baseUrl in UploadConfig do not
     * reach this instance.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(UploadConfig.instance.baseUrl)
        .client(createHttpClient())
        // 只有带 @Expose 的字段参与序列化
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
        .build()

    /**
     * The connect timeout is 10 s, and reads and writes get 30 s each; the logging level is read
     * from UploadConfig each time this runs.
     */
    fun createHttpClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor().setLevel(resolveLogLevel())

        return OkHttpClient.Builder()
            .addInterceptor(logging)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .connectTimeout(10L, TimeUnit.SECONDS)
            .build()
    }

    private fun resolveLogLevel() = when {
        UploadConfig.instance.isDebug -> HttpLoggingInterceptor.Level.HEADERS
        else -> HttpLoggingInterceptor.Level.BASIC
    }

    val cloudService: CloudService by lazy {
        retrofit.create(CloudService::class.java)
    }

    val multipartUploadService: MultipartUploadService by lazy {
        retrofit.create(MultipartUploadService::class.java)
    }
}
