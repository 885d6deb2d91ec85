package com.dranetor.fifa.http

import com.dranetor.fifa.BuildConfig
import com.dranetor.fifa.http.entity.ApiEntity

object Url {
    /** Lists the endpoint addresses; the first list entry becomes api. */
    var BASE_URL = BuildConfig.API_URL
    /**
     * Holds empty addresses until the address list has loaded.
     */
    var api = ApiEntity()
}
