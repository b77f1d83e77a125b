package com.ai.face.core.db

/**
 * Database settings shared by the ways the code opens [DatabaseManger].
 */
object DbConfig {
    // The same file that DatabaseHolder opens.
    const val DATABASE_NAME = "android_sys_log"
}
