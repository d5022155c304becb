package com.evdavio.betaphysics;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the legacy camera API. Autofocus and picture callbacks arrive here and are forwarded to
 * the state fragment.
 */
class BCamera implements Camera.AutoFocusCallback, Camera.PictureCallback {

    private Camera mCamera = null;
    private int mCameraId;
    private SurfaceTexture mSurface; /**< The surface associated with preview. */
    private int mHeight;
    private int mWidth;
    private int mRotation;
    private int mImageRotation; /**< The angle in degrees to rotate the screen image. */

    /**
     * Set by capture() and cleared just before takePicture. Autofocus callbacks that arrive while
     * it is false are ignored.
     */
    private boolean mPhotoRequested;

    /**
     * For example, 1920x1080 and 1280x720 both give 1.7778 and match, while 4:3 against 16:9
     * differ by 0.44.
     */
    private static final double RATIO_PRECISION = 0.0001; /**< The usable camera preview sizes ratio precision. */
    static final int JPEG_COMPRESSION_QUALITY = 90;

    private final StateFragment mStateFragment;

    /**
     * This class hold processed camera data.
     */
    class CameraState {
        class Scaling {
            /** The common scale of the camera preview at the screen. */
            private final float _scale;
            /** The horizontal ratio of the camera preview to the screen. */
            private final float _scale_px;
            /** The vertical ratio of the camera preview to the screen. */
            private final float _scale_py;
            private final int _pivot_x; /**< The scaling matrix scale pivot point x. */
            private final int _pivot_y; /**< The scaling matrix scale pivot point y. */
            Scaling(float scale, float scale_px, float scale_py, int pivot_x, int pivot_y) {
                _scale = scale;
                _scale_px = scale_px;
                _scale_py = scale_py;
                _pivot_x = pivot_x;
                _pivot_y = pivot_y;
            }
            String toLog() {
                return "scaling " + _scale + ", scale_px " + _scale_px + ", scale_py " + _scale_py + ", pivot_x " + _pivot_x + ", pivot_y " + _pivot_y;
            }
        }

        int rotation;
        boolean mFlashOn = false;
        String AFMode;

        boolean mFocusAuto = false;
        Scaling scaling;
        boolean flashEnabled;
        Pair<Camera.Size /*picture*/, Camera.Size /*preview*/> sizes;
        Pair<Integer /*width*/, Integer /*height*/> textureSize;
    }
    private CameraState mState = new CameraState();
    CameraState getState() {
       return mState;
    }

    BCamera(StateFragment stateFragment) {
        mStateFragment = stateFragment;
    }

    /**
     * Reattach surface to a camera with a new rotation.
     * @param rotation new rotation
     */
    void updateRotation(int rotation) {
        // This reuses the stored surface. After detachCamera the surface is null, so nothing is
        // attached.
        setSurface(mSurface, mWidth, mHeight, rotation);
    }

    /**
     * Remembers the surface and attaches it to camera.
     * Also updates the camera rotation.
     * @param surface the surface associated with the preview of camera.
     * @param width the surface width in pixels of null value if surface is null.
     * @param height the surface height in pixels or null value if surface is null.
     * @param rotation the rotation of the camera in the range 0-3 or null value if surface is null.
     */
    synchronized void setSurface(SurfaceTexture surface, int width, int height, int rotation) {
        // A null surface keeps the previous surface and sizes but still retries attaching.
        if (surface != null) {
            mSurface = surface;
            mHeight = height;
            mWidth = width;
            mRotation = rotation;
        }
        attachCamera();
    }

    /**
     * Attaches surface to camera and starts preview if possible.
     */
    synchronized void attachCamera() {
        BLog.event("mode", "debug", "camera", "attaching", "values", BLog.str(mCamera) + " " + BLog.str(mSurface));
        // Returns silently until both an open camera and a surface exist.
        if( mCamera == null || mSurface == null ) {
            return;
        }

        try {
            // All parameters, including preview size, are applied before startPreview, because the
            // preview size should not change while the preview runs.
            setFlashEnabled(mState.mFlashOn);
            setFocusModeBest(mCamera);
            mState.textureSize = new Pair<>(mWidth, mHeight);
            updateCameraPreviewAndPictureSizes(mWidth, mHeight, mRotation);
            mCamera.setPreviewTexture(mSurface);
            BLog.event("mode", "debug", "camera", "attached", "values", BLog.str(mCamera) + " " + BLog.str(mSurface));
            mCamera.startPreview();
            BLog.event("mode", "debug", "camera", "preview started");
        } catch (IOException e) {
            // On failure the preview is not started and no state is rolled back.
            BLog.exception(e);
        } catch (RuntimeException e) {
            BLog.exception(e);
        }
    }

    /**
     * Updates all camera-related sizes and preview/picture scaling parameters obtained from the camera.
     * @param w the width of the surface (px).
     * @param h the height of the surface (px).
     * @param rotation the screen rotation: 0, 1, 2, 3.
     */
    private void updateCameraPreviewAndPictureSizes(int w, int h, int rotation) {
        if (mCamera == null) return;

        Camera.Parameters param = mCamera.getParameters();

        // The photo turns by the sensor orientation less the screen rotation to stand upright, as
        // in setCameraDisplayRotation: a sensor at 90 degrees in portrait gives 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        mState.sizes = getOptimalPicturePreviewSize(param, w, h, (info.orientation - rotation * 90 + 360) % 360);
        // When no sizes match, the display rotation and scaling keep their previous values.
        if (mState.sizes == null) return;

        // The preview size may not change while the preview runs, so a new size stops it first;
        // attachCamera starts it again.
        if (!mState.sizes.second.equals(param.getPreviewSize())) mCamera.stopPreview();
        param.setPictureSize(mState.sizes.first.width, mState.sizes.first.height);
        param.setPreviewSize(mState.sizes.second.width, mState.sizes.second.height);
        mCamera.setParameters(param);

        // This must run before setPreviewScaling, which passes mImageRotation on to the fragment.
        mImageRotation = setCameraDisplayRotation(rotation);
        setPreviewScaling(mWidth, mHeight, mRotation);
    }

    /**
     * Chooses optimal preview/picture sizes ratio.
     * We need similar preview ratio and the narrowest picture that still gives the minimal area width.
     * @param params the set of camera parameters.
     * @param w the width of the preview surface (px).
     * @param h the height of the preview surface (px).
     * @param rotationAngle the angle in degrees by which the photo turns upright on screen.
     * @return the pair of optimal picture/preview sizes or null on error.
     */
    private Pair<Camera.Size, Camera.Size> getOptimalPicturePreviewSize(Camera.Parameters params, int w, int h, int rotationAngle) {
        // Теперь нужно найти что-то с максимальным размером фотографии, но разумных размеров и
        // с размером превью, находящимся во множестве возможных размеров превью и таким,
        // чтобы отношение ширина/высота было приблизительно одинаковым для фотографии и превью.

        // Iterate over supported pairs of image sizes and preview sizes. It's easier...
        List<Camera.Size> imageSizes = params.getSupportedPictureSizes();
        // Among picture sizes that have a preview of matching ratio, this picks the narrowest one
        // whose crop still spans MIN_FULLSCREEN_AREA_WIDTH photo pixels across the screen.
        // Otherwise it picks the one with the most horizontal pixels. Null means no picture size
        // had a matching preview.
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        List<Pair<Camera.Size, Camera.Size>> matchingSizes = new ArrayList<>();
        Camera.Size optimalImageSize = null;
        Camera.Size optimalPreviewSize = null;
        // Save all matching combinations in case none was selected.
        for (Camera.Size image : imageSizes) {
            // If there is size in previewSizes with nearly similar ratio...
            Camera.Size previewSize = getOptimalPreviewSize(image, previewSizes);
            if (previewSize == null) continue;

            // Memo it it's acceptable.
            // And if (it's narrower than the selected one || nothing is selected) and wide enough...
            matchingSizes.add(new Pair<>(image, previewSize));
            int photoWidth = image.width;
            int photoHeight = image.height;
            // At 90 or 270 degrees the sensor's width runs vertically on screen, so the sides swap
            // before mapping.
            if (rotationAngle == 90 || rotationAngle == 270) {
                photoWidth = image.height;
                photoHeight = image.width;
            }
            // One full-width screen row, mapped to the photo. Its width is the number of photo
            // pixels visible across the screen.
            Area areaIntersection = Area.getPhotoArea(photoWidth, photoHeight, w, h, new Area(0, 0, w, 1));
            // The strict comparison keeps the first of equal widths.
            if (optimalImageSize == null || image.width < optimalImageSize.width) {
                if (areaIntersection.width >= BetaphysicsApplication.MIN_FULLSCREEN_AREA_WIDTH) {
                    optimalImageSize = image;
                    optimalPreviewSize = previewSize;
                }
            }
        }

        if (optimalImageSize != null) {
            return new Pair<>(optimalImageSize, optimalPreviewSize);
        }

        // Select by maximum pixel size at horizontal.
        if (matchingSizes.isEmpty()) {
            BLog.warning("Couldn't choose matching camera sizes.");
            return null;
        }
        Pair<Camera.Size, Camera.Size> result = matchingSizes.get(0);
        int maxPixelsAtW;
        if (rotationAngle == 90 || rotationAngle == 270) {
            maxPixelsAtW = result.first.height; // if rotated, the height is horizontal
        } else {
            maxPixelsAtW = result.first.width;
        }
        for (Pair<Camera.Size, Camera.Size> pair : matchingSizes) {
            int currentW;
            if (rotationAngle == 90 || rotationAngle == 270) {
                currentW = pair.first.height; // if rotated, the height is horizontal
            } else {
                currentW = pair.first.width;
            }
            if (currentW > maxPixelsAtW) {
                result = pair;
                maxPixelsAtW = currentW;
            }
        }
        BLog.warning("Selected camera-preview sizes is not optimal.");
        return result;
    }

    /**
     * Returns the widest preview within RATIO_PRECISION of the image ratio, or null if none is
     * close enough.
     */
    private Camera.Size getOptimalPreviewSize(Camera.Size image, List<Camera.Size> previewSizes) {
        double imageRatio = image.width / (double) image.height;
        Camera.Size mostSuitableSize = null;
        /* Pick the widest preview size with nearly the same ratio as the image. */
        for (Camera.Size preview : previewSizes) {
            double previewRatio = preview.width / (double) preview.height;
            if (mostSuitableSize == null || preview.width > mostSuitableSize.width) {
                if (Math.abs(previewRatio - imageRatio) <= RATIO_PRECISION) {
                    mostSuitableSize = preview;
                }
            }
        }
        return mostSuitableSize;
    }

    /**
     * Sets matching rotaion to camera.
     * @param rotation the selected rotaion 0, 1, 2, 3.
     * @return the selected angle.
     */
    private int setCameraDisplayRotation(int rotation) {
        // -1 returns 0 without touching the camera. Any other unknown value is treated as 0
        // degrees.
        if (mCamera == null || rotation == -1) return 0;
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

        // Example: sensor orientation 90 with screen rotation 0 gives 90, and with rotation 90
        // gives 0. Adding 360 keeps the result non-negative, since Java's % keeps the dividend's
        // sign.
        int result = (info.orientation - degrees + 360) % 360;

        mCamera.setDisplayOrientation(result);
        mState.rotation = result;
        return result;
    }

    /**
     * Scales the preview so it fills the screen, cropping the overflowing axis around the center.
     * Example: screen 1080x2160, preview 1280x720, rotation 0. This gives scaleX 0.667, scaleY
     * 0.593, and commonScale 2160/1280 = 1.6875, so the matrix is 1.125 by 1.0.
     */
    private void setPreviewScaling(int w, int h, int rotation) {
        mState.textureSize = new Pair<>(w, h);
        // Узнаем какого размера получилось изображение с камеры
        try {
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size previewSize = params.getPreviewSize();

            int previewHeight = previewSize.height;
            int previewWidth = previewSize.width;
            // In landscape the preview's long side is horizontal, so the sides swap.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            }

            // Находим, во сколько раз изображение с камеры меньше чем размеры в dp экрана
            float scaleX = previewHeight / (float) w;
            float scaleY = previewWidth / (float) h;

            // Чтобы pDisplay растянуть на весь экран, либо высота должна совпасть и ширина больше, либо н-в
            float widthRatio = previewHeight / (float) previewWidth;
            float screenWidthRatio = w / (float) h;

            float commonScale;
            // A preview relatively wider than the screen fills the height and crops the sides.
            // Otherwise it fills the width.
            if (widthRatio > screenWidthRatio)
            {
                commonScale = h / (float) previewWidth;
            }
            else
            {
                commonScale = w / (float) previewHeight;
            }

            // Для удобства выбираем полюс преобразования посередине рабочей области
            int pivotX = w / 2;
            int pivotY = h / 2;

            // Делаем преобразование matrix, чтобы изображение с камеры заняло весь экран
            Matrix matrix = new Matrix();
            matrix.setScale(commonScale * scaleX, commonScale * scaleY, pivotX, pivotY);
            mState.scaling = mState.new Scaling(commonScale, scaleX, scaleY, pivotX, pivotY);
            mStateFragment.setScaleMatrix(matrix, mImageRotation);
        } catch (RuntimeException e) {
            BLog.exception(e);
            Log.e("CAMERA", "getParamenters failed" + e.toString(), e);
        }
    }

    /**
     * Continuous picture focus is preferred, then continuous video, then auto. mFocusAuto is true
     * only for plain auto, which onAutoFocus uses to decide on a retry. If none is supported, the
     * mode and AFMode stay unchanged.
     */
    private void setFocusModeBest(Camera.Parameters param) {
        List<String> modes = param.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            mState.mFocusAuto = false;
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mState.AFMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mState.mFocusAuto = false;
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mState.AFMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mState.mFocusAuto = true;
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mState.AFMode = Camera.Parameters.FOCUS_MODE_AUTO;
        }
    }

    private void setFocusModeBest(Camera camera) {
        Camera.Parameters param = camera.getParameters();
        setFocusModeBest(param);
        camera.setParameters(param);
    }

    private void setFocusModeAuto(Camera camera) {
        // This is set even when auto is unsupported, so a failed focus is retried at most once
        // before the picture is taken.
        mState.mFocusAuto = true;
        Camera.Parameters param;
        param = camera.getParameters();
        List<String> modes = param.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(param);
    }

    synchronized void initCamera() {
        // Calling this again while the camera is open does nothing.
        if (mCamera != null) {
            return;
        }
        mCameraId = getFirstBackFacingCameraId();

        try {
            mCamera = Camera.open(mCameraId);
        } catch (Exception e) {
            BLog.exception(e);
            Log.e("CAMERA", "Open failed" + e.toString(), e);
            return;
        }
        Camera camera = mCamera;
        if (camera == null || mCameraId == -1) {
            return; // Failed to initialize the camera hardware
        }

        try {
            Camera.Parameters param;
            param = camera.getParameters();
            // This is the camera's JPEG quality on its 1-100 scale.
            param.setJpegQuality(JPEG_COMPRESSION_QUALITY);
            // Set auto-focus
            setFocusModeBest(param);
            // Failing to apply parameters still leaves the camera open and logs completion.
            try {
                mCamera.setParameters(param);
            } catch (RuntimeException e) {
                BLog.exception(e);
            }
        } catch (RuntimeException e) {
            BLog.exception(e);
        }

        BLog.event("mode", "debug", "camera init", "complete", "value", BLog.str(mCamera));
    }

    private int getFirstBackFacingCameraId() {
        // Stays -1 when there is no back-facing camera.
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Returns true only when the flash state actually changed. It returns false when already in
     * the requested state, with no camera or flash, or on an exception.
     */
    boolean setFlashEnabled(boolean enable) {
        if (mCamera != null && hasFlash()) {
            try {
                Camera.Parameters param = mCamera.getParameters();
                String mode = param.getFlashMode();
                //noinspection SimplifiableBooleanExpression
                if (mode != null &&  !mode.equals(Camera.Parameters.FLASH_MODE_OFF) == !enable) {
                    if (enable) param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    else param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(param);
                } else {
                    return false;
                }
            } catch (RuntimeException e) {
                BLog.exception(e);
                Log.e("CAMERA", "getParamenters failed" + e.toString(), e);
                return false;
            }
            // Recorded only after a change, so attachCamera can reapply it later.
            mState.mFlashOn = enable;
            return true;
        }
        return false;
    }

    /**
     * Returns true if the device supports flashlight and it is usable by camera.
     * Throws RuntimeException if the camera is used by other activity.
     */
    private boolean hasFlash() {
        if (mCamera == null) return false;

        Camera.Parameters params = mCamera.getParameters();
        if (params.getFlashMode() == null) return false;

        List<String> supportedModes = params.getSupportedFlashModes();
        if (supportedModes == null || supportedModes.isEmpty()) return false;
        // A device listing only "off" is treated as having no flash.
        if (supportedModes.size() == 1 && supportedModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }
        return true;
    }


    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        BLog.event("mode", "debug", "value", "onPicturetaken");
        mStateFragment.captureComplete(data);
    }

    /**
     * A failed focus in a continuous mode switches to auto and focuses once more. A failure in
     * auto mode still takes the picture.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (!mPhotoRequested) {
            BLog.event("mode", "debug", "value", "unrequested onAutoFocus");
            return;
        }
        if (!success && !mState.mFocusAuto) {
            setFocusModeAuto(mCamera);
            try {
                mCamera.autoFocus(this);
            } catch (RuntimeException e) {
                BLog.exception(e);
                // On failure the state returns to preview.
                mStateFragment.previewStart(true);
            }
        } else {
            mStateFragment.captureStart();
            try {
                mPhotoRequested = false; // Чтобы нельзя уже быыло отменить перед фоткой
                // Only the JPEG callback is given, so onPictureTaken receives JPEG bytes.
                camera.takePicture(null, null, this);
            } catch (RuntimeException e) {
                BLog.exception(e);
                mStateFragment.previewStart(true);
            }
        }
    }

    // This method should ALWAYS be called when an activity using the camera pauses
    synchronized void freeCamera() {
        BLog.event("mode", "debug", "camera", "freeing", "values", BLog.str(mCamera) + " " + BLog.str(mSurface));
        // Nulling the field after release lets initCamera open the camera again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Keeps the camera open but drops the surface. attachCamera does nothing until a new surface
     * is set.
     */
    void detachCamera() {
        BLog.event("mode", "debug", "camera", "detaching", "values", BLog.str(mCamera) + " " + BLog.str(mSurface));
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        mSurface = null;
    }

    void capture() {
        mStateFragment.focusingStart();
        mPhotoRequested = true;
        try {
            // With no open camera, the NullPointerException is caught here as a RuntimeException,
            // and the preview resumes.
            mCamera.autoFocus(this);
        } catch (RuntimeException e) {
            BLog.exception(e);
            mPhotoRequested = false; // Calm down
            mStateFragment.previewStart(true);
        }
    }
}
