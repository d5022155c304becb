/*
 * Holds the full and selected photo areas and turns them, together with the camera's current
 * state, into a multi-line text dump for logs.
 */
package com.evdavio.betaphysics;

import android.util.Log;

class CameraConfig {
	Area area;
	Area selected_area;

	String toLog(BCamera camera) {
		String ret = "";

		// Any exception, such as a null area or state field, is logged and its stack trace
		// appended, so callers get partial text instead of an exception.
		try {
			BCamera.CameraState cameraState = camera.getState();

			// When the camera state is null, only the two areas and the OCR width are written.
			if (cameraState != null) {
				ret += "rotation " + cameraState.rotation + ";\n";
				if (cameraState.sizes != null) {
					// sizes.second is printed as the preview size and sizes.first as the picture
					// size.
					ret += "previewSize (" + cameraState.sizes.second.width + "," + cameraState.sizes.second.height + ");\n";
					ret += "pictureSize (" + cameraState.sizes.first.width + "," + cameraState.sizes.first.height + ");\n";
				}
				ret += "textureSize (" + String.valueOf(cameraState.textureSize.first) + "," + String.valueOf(cameraState.textureSize.second) + ");\n";
			}
			ret += "selected_area (" + selected_area.left_top_x + "," + selected_area.left_top_y + "," + selected_area.width + "," + selected_area.height + ");\n";
			ret += "area (" + area.left_top_x + "," + area.left_top_y + "," + area.width + "," + area.height + ");\n";
			ret += "fast_ocr_width (" + BetaphysicsApplication.FAST_OCR_WIDTH + ");\n";
			if (cameraState != null) {
				ret += "scaling (" + cameraState.scaling.toLog() + ")\n";
				ret += "flashEnabled " + cameraState.flashEnabled + "\n";
				if (cameraState.AFMode != null) {
					ret += "AFMode " + cameraState.AFMode;
				}
			}
		} catch (Exception e) {
			BLog.exception(e);
			ret += Log.getStackTraceString(e);
		}
		return ret;
	}
}
