/*
 * Sets the WebView's policy for page requests to use device resources such as the camera.
 */
package com.galnetra.shinycolors

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/**
 * Grants only the page's video capture requests.
 */
class VideoPermissionChromeClient internal constructor() : WebChromeClient() {
    /**
     * Each video-capture entry gets its own grant call, and audio or any other resource in the
     * same request is never granted here.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        request.resources.forEach { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> request.grant(arrayOf(resource))
            }
        }
    }
}
