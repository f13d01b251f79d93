package com.misaza.kyleofgame

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET

/** The site FirstFragment probes; the system property site.url points it elsewhere. */
object Network {

    interface Site {
        @GET("/")
        fun home(): Call<ResponseBody>
    }

    // A Call runs once, so each read makes a new one.
    val googleSiteCall: Call<ResponseBody>
        get() = Retrofit.Builder().baseUrl(System.getProperty("site.url", "https://www.google.com/"))
            .build().create(Site::class.java).home()
}
