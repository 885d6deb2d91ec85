package com.dranetor.fifa.utils

import android.app.Activity
import android.content.Intent

object HomeUtil {
    /** Sends the app to the home screen without finishing it. */
    fun goHome(activity: Activity) {
        // NEW_TASK is needed because the home screen runs in its own task.
        activity.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
