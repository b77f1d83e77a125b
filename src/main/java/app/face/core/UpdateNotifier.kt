/*
 * Shows a time-gated update notice, comparing the current epoch time in seconds against two
 * timestamps. Past the second one, the first call shows a non-cancelable dialog (or starts the
 * camera activity when given an Application context) and starts an exit timer flagged true.
 * Otherwise, past the first one, it starts a timer flagged false and shows a toast. The dialog
 * button clears the shown flag and opens a browser page, so the dialog can appear again.
 */
package app.face.core

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.ai.face.base.FaceCameraActivity
import com.ai.face.lib.R

object UpdateNotifier {
    var dialogShown = false

    fun showUpdateDialog(mContext: Context, timeStamp1: Long, timeStamp2: Long) {
        // With timeStamp1=100, timeStamp2=200 and now=250, the first call shows the dialog, and
        // repeat calls fall through to the toast branch. At now=150, only the toast branch runs.
        if ((System.currentTimeMillis() / 1000) > timeStamp2 && !dialogShown) {
            dialogShown = true
            if (mContext is Activity) {
                AlertDialog.Builder(mContext)
                    .setTitle(R.string.update_sdk_tips_title)
                    .setMessage(R.string.update_sdk_dialog_tips)
                    .setCancelable(false)
                    .setPositiveButton(" Go ") { dialog, which -> openUpdatePage(mContext, dialog, which) }
                    .show()
            } else if (mContext is Application) {
                dialogShown = true
                val intent = Intent(mContext, FaceCameraActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)

            }
            HomeExitTimer(mContext, true).start()
        } else if ((System.currentTimeMillis() / 1000) > timeStamp1) {
            HomeExitTimer(mContext, false).start()
            Toast.makeText(mContext, R.string.update_sdk_toast_tips, Toast.LENGTH_SHORT).show()
            mContext.resources.getString(R.string.update_sdk_toast_tips)
        }
    }

    private fun openUpdatePage(context: Context, dialog: DialogInterface, which: Int) {
        dialogShown = false
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        val url = "https://sdk-updates.example/notice"
        intent.data = Uri.parse(url)
        context.startActivity(intent)
    }
}
