package com.dranetor.fifa.utils

import android.app.Activity

/** The app's open activities, so that the app can be closed as a whole. */
object AppManager {
    private val activities = ArrayList<Activity>()

    fun getInstance() = this

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun finishAllActivity() {
        // Only activities added here are finished; the list is emptied afterwards.
        activities.forEach { it.finish() }
        activities.clear()
    }
}
