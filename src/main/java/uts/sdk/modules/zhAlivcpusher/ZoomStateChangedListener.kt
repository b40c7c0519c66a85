/*
 * Bridges gestures on the preview SurfaceView to the shared livePusher and the owning component. A
 * pinch sets the camera zoom. A tap is emitted as an alivcClick event and then focuses the camera
 * there. Drags are ignored.
 */
package uts.sdk.modules.zhAlivcpusher

import android.widget.LinearLayout

import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console

import uts.SurfaceView.android.hybrid.alivcSurfaceView

/**
 * localSurfaceViewZoomStateChangedListener 
 */
open class ZoomStateChangedListener(
	var comp:UTSComponent<LinearLayout>
) :alivcSurfaceView.OnZoomStateChangedListener{

        //放大缩小，实现SurfaceView的自定义手势操作回调
    override fun onScaleChanged(scaleFactor:Float , currentScale:Float) {
            console.log(TAG+"缩放比例：",currentScale)
        // currentScale is truncated, e.g. 2.7 becomes zoom 2; nothing happens while livePusher is
        // null.
        livePusher?.setZoom(currentScale.toInt())
    }
    
    //拖动，实现SurfaceView的自定义手势操作回调
    override fun onDragChanged (deltaX:Float,deltaY:Float) {
       
            
    }
    
    //单点，实现SurfaceView的自定义手势操作回调
    override fun onClickChanged (lastX:Float,lastY:Float){
			comp.`$emit`("alivcClick",_uO(
				"lastX" to lastX,
				"lastY" to lastY
			).toMap());
            livePusher?.focusCameraAtAdjustedPoint( lastX, lastY,true); //实现手动调焦
    }
    

}
