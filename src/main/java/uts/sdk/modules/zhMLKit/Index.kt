/*
 * Holds the module-wide shared camera renderer, null when none is loaded, and one Gson.
 */
package uts.sdk.modules.zhMLKit

import com.google.gson.Gson

import uts.SurfaceView.android.hybrid.CameraRenderer

var cameraRenderer: CameraRenderer? = null
var gson: Gson = Gson()
