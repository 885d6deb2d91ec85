package com.dranetor.fifa

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// The host's stand-in for android-gif-drawable's native library, which ships for Android only:
// nothing is loaded, a GIF is 1 x 1 and the other native calls return defaults.

@Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
class ShadowLibraryLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun loadLibrary() {}
    }
}

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
class ShadowGifInfoHandle {
    @Implementation
    fun getWidth() = 1

    @Implementation
    fun getHeight() = 1
}
