// Stand-in for the common log library (not served by any registry here): keeps the run log's lines.
package com.wp.commonlib.log

object EnvLogManager {
    private val logs = ArrayList<String>()

    @Synchronized
    fun addLog(log: String) {
        logs.add(log)
    }

    @Synchronized
    fun getLogs(): List<String> = ArrayList(logs)
}
