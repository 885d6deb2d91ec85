package com.dranetor.fifa

import com.dranetor.fifa.utils.PreferenceHelper

/**
 * Stored by name: renaming a constant makes valueOf throw for a saved value.
 */
enum class Mode(val str: String, val img: Int) {
    GLOBAL("全局模式", R.mipmap.icon_mode_global),
    SHUNT_FLOW("分流模式", R.mipmap.icon_mode_shunt);

    companion object {
        /** The chosen mode, kept across starts; GLOBAL until one is chosen. */
        var curMode: Mode?
            get() = valueOf(PreferenceHelper.readString("mode") ?: GLOBAL.name)
            set(value) = PreferenceHelper.write("mode", value?.name)
    }
}
