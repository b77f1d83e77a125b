/*
 * On an app-status broadcast, either applies the fragment's camera options or calls its unlock
 * method, depending on a status-type extra.
 */
package app.face.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.ai.face.base.view.camera.AbsFaceCameraXFragment

class StatusReceiver(val fragment: AbsFaceCameraXFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action is ignored, and an unknown status type does nothing.
        if (intent == null || intent.action != "com.myapp.action.APP_STATUS_CHANGE") {
            return
        }

        val type = intent.getStringExtra("extra_status_type")
        // Camera-control failures are logged rather than thrown out of onReceive.
        try {
            if (type == "type_lock") {
                fragment.applyCameraOptions(fragment.getCameraControl())
            } else if (type == "type_unlock") {
                fragment.unlockAwbAndAe(fragment.getCameraControl())
            }
        } catch (e: Exception) {
            Log.e(AbsFaceCameraXFragment.TAG, "Broadcast error", e)
        }
    }
}
