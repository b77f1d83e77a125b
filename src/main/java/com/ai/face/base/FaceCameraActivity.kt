/*
 * Shows the fragment_verify layout as a plain Activity; onResume and onStart only call through to
 * the base class.
 */
package com.ai.face.base

import android.app.Activity
import android.os.Bundle
import com.ai.face.lib.R

class FaceCameraActivity : Activity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_verify)

    }

    public override fun onResume() {
        super.onResume()
    }

    public override fun onStart() {
        super.onStart()
    }
}
