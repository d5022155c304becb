/*
 * Retained fragment that owns the camera wrapper and the camera/UI mode state, so both outlive
 * activity recreation. Its CameraHandlerThread opens the camera on a background looper and sends
 * events to whichever UI Handler is attached, dropping them while none is. The flow goes from
 * preview to focusing on capture, then to edit with the captured bytes, then to waiting while
 * PreparePicture processes the chosen area. mMode, mReply, mWidgetOutdated and mFlashOn are kept
 * here so attachUI can replay them to a new UI.
 */
package com.evdavio.betaphysics;

import android.app.Fragment;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class StateFragment extends Fragment {
    /**
     * These values arrive at the attached UI handler as Message.what.
     */
    static final int EVENT_STATUS = 42;
    static final int EVENT_REPLY = 43;
    static final int EVENT_MODE_CHANGE = 44;
    static final int EVENT_FLASH = 45;
    static final int EVENT_OUTDATED = 46;
    static final int EVENT_SCALE = 47;
    public final CameraHandlerThread mThread;
    /**
     * Texture size stored by setCameraSurface and later passed to PreparePicture as the picture's
     * width and height.
     */
    int mTextureWidth;
    int mTextureHeight;
    /**
     * Rotation from the last setScaleMatrix call, used when a photo is processed.
     */
    int mRotation;
    /**
     * One of CameraActivity's MODE_ values, as set below.
     */
    public int mMode = CameraActivity.MODE_PREVIEW;
    /**
     * Set true when a new photo enters edit. Set to the caller's value in handleReply, and sent to
     * the UI as arg1 of EVENT_REPLY.
     */
    public boolean mWidgetOutdated = false;
    public boolean mFlashOn = false;
    /**
     * Last server reply. A non-empty value is sent again to a newly attached UI.
     */
    public String mReply = "";
    /**
     * Captured photo kept from editStart until processingStart submits it.
     */
    byte[] image_bytes = null;
    CameraConfig camConfig = new CameraConfig();
    private BCamera mBCamera = null;
    /**
     * The handler thread is created and started here, before onCreate, so newInitCamera can post
     * to its looper.
     */
    public StateFragment() {
        this.mThread = new CameraHandlerThread();
    }

    /**
     * This method and the camera methods below delegate to mBCamera, which exists only after
     * newInitCamera has run.
     */
    public void freeCamera() {
        mBCamera.freeCamera();
    }

    public void setCameraSurface(SurfaceTexture surfaceTexture, int targetWidth, int targetHeight, int rotation) {
        mTextureHeight = targetHeight;
        mTextureWidth = targetWidth;
        mBCamera.setSurface(surfaceTexture, targetWidth, targetHeight, rotation);
    }

    public void detachCamera() {
        mBCamera.detachCamera();
    }

    public String formatConfig() {
        return camConfig.toLog(mBCamera);
    }

    public void updateRotation(int rotation) {
        mBCamera.updateRotation(rotation);
    }

    /**
     * Camera setup runs on this thread's looper through mHandler, while mUIHandler carries events
     * to the UI.
     */
    public class CameraHandlerThread extends HandlerThread {
        private Handler mUIHandler = null;
        private Handler mHandler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            // start() must run before getLooper(), which blocks until the looper exists.
            start();
            mHandler = new Handler(getLooper());
        }

        void attachUI(Handler handler) {
            BLog.event("mode", "debug", "UI", "attaching");
            mUIHandler = handler;
            // Saved reply and mode are replayed to the new UI before the camera is opened again.
            restorePersistentState();

            newInitCamera();
        }

        void restorePersistentState() {
            if (mReply.length() != 0) {
                handleReply(mReply, mWidgetOutdated);
                Log.d("RESTORE", "Restored"+mReply);
            }
            // An interrupted edit falls back to preview. The waiting, focusing and capture modes
            // are re-sent unchanged.
            if (mMode == CameraActivity.MODE_EDIT) {
                BLog.event("mode", "action", "type", "cancel_processing", "cause", "rotation");
                previewStart(false);
            } else if (mMode == CameraActivity.MODE_PREVIEW) {
                previewStart(false);
            } else {
                setUIMode(mMode, false);
            }
        }

        void detachUI() {
            BLog.event("mode", "debug", "UI", "detaching");
            mUIHandler = null;
        }

        /**
         * These overloads fill any arguments they omit with fixed constants before sending.
         */
        void sendEventUI(int event) {
            sendEventUI(event, 12, 13, null);
        }

        void sendEventUI(int event, int arg1) {
            sendEventUI(event, arg1, 15, null);
        }

        void sendEventUI(int event, int arg1, int arg2) {
            sendEventUI(event, arg1, arg2, null);
        }

        void sendEventUI(int event, int arg1, Object msg) {
            sendEventUI(event, arg1, 16, msg);
        }

        void sendEventUI(int event, int arg1, int arg2, Object msg) {
            // mUIHandler is read once into a local so a concurrent detachUI cannot null it between
            // the check and the send. Events sent while no UI is attached are dropped.
            final Handler handler = mUIHandler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(event, arg1, arg2, msg));
            }
        }

        /**
         * synchronized is required because notify() needs the monitor. The caller waiting in
         * openCamera releases that monitor inside wait().
         */
        synchronized void notifyCameraOpened() {
            notify();
        }

        /**
         * Must be called while holding this thread's monitor. It posts initCamera to the
         * background looper and blocks in wait() until notifyCameraOpened runs. Only in preview
         * mode is the camera then attached and preview restarted.
         */
        void openCamera() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBCamera.initCamera();
                    notifyCameraOpened();
                }
            });
            try {
                wait();
                if (mMode == CameraActivity.MODE_PREVIEW) {
                    mBCamera.attachCamera();
                    previewStart(false);
                }
            } catch (InterruptedException e) {
                // An interrupted wait skips the preview attach.
                Log.w("CAM_HANDLER", "wait was interrupted");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, its thread and its camera object across configuration changes.
        setRetainInstance(true);
        // attachUI calls newInitCamera again for each new UI. The null check there reuses the
        // existing BCamera.
        newInitCamera();
    }

    /**
     * PreparePicture runs asynchronously. If creating or starting it throws, the error is logged
     * and preview restarts with doContinue true.
     */
    private void submitPhoto(byte[] data, int w, int h, Area a, int rotation, StateFragment s) {
        try {
            new PreparePicture(w, h, a, rotation, s).execute(data);
        } catch (final Exception ex) {
            BLog.exception(ex);
            Log.w("ERROR", "Create and send photo: " + ex.getMessage());
            previewStart(true);
        }
    }

    public void handleReply(String msg, boolean outdated) {
        // The reply is stored before the event is sent, so a UI attached later can replay it.
        mReply = msg;
        mWidgetOutdated = outdated;
        mThread.sendEventUI(StateFragment.EVENT_REPLY, outdated? 1:0);
    }

    void setUIMode(int mode) {
        // Each setUIMode variant records the mode before sending EVENT_MODE_CHANGE with the mode
        // as arg1, so attachUI can replay it.
        mMode = mode;
        mThread.sendEventUI(EVENT_MODE_CHANGE, mode);
    }

    void setUIMode(int mode, int arg1) {
        mMode = mode;
        mThread.sendEventUI(EVENT_MODE_CHANGE, mode, arg1);
    }

    void setUIMode(int mode, Object obj) {
        mMode = mode;
        mThread.sendEventUI(EVENT_MODE_CHANGE, mode, obj);
    }

    public void previewStart(boolean doContinue) {
        mBCamera.attachCamera();
        // doContinue travels as arg2, either 1 or 0.
        setUIMode(CameraActivity.MODE_PREVIEW, doContinue ? 1 : 0);
    }

    public void processingStart(final Rect a) {
        // Sends the stored image_bytes with rectangle a, the saved texture size and the rotation,
        // then switches to waiting.
        submitPhoto(image_bytes, mTextureWidth, mTextureHeight, new Area(a), mRotation, this);
        setUIMode(CameraActivity.MODE_WAITING);
    }

    public void captureStart() {
        setUIMode(CameraActivity.MODE_CAPTURE);
    }

    public void focusingStart() {
        setUIMode(CameraActivity.MODE_FOCUSING);
    }

    public void editStart(byte[] bytes) {
        image_bytes = bytes;
        mWidgetOutdated = true;
        // The bytes reach the UI as the message object.
        setUIMode(CameraActivity.MODE_EDIT, bytes);
    }

    public void requestPhoto() {
        capture();
    }

    public void capture() {
        // The mode switches to focusing before capture. If the camera throws, preview restarts
        // with doContinue true.
        focusingStart();
        if (mBCamera != null) {
            try {
                mBCamera.capture();
            } catch (Exception e) {
                BLog.exception(e);
                previewStart(true);
            }
        }
    }

    public void captureComplete(byte[] bytes) {
        editStart(bytes);
    }

    public boolean setFlashState(boolean flashOn) {
        // The flag and the UI event change only when the camera accepts the new flash setting, and
        // the return value reports that.
        if (mBCamera.setFlashEnabled(flashOn)) {
            mFlashOn = flashOn;
            mThread.sendEventUI(EVENT_FLASH);
            return true;
        }
        return false;
    }

    public void release() {
        // quit() stops the handler thread's looper.
        mThread.quit();
    }

    public void setScaleMatrix(Matrix matrix, int rotation) {
        mRotation = rotation;
        // Rotation is kept for photo processing and also sent as arg1, with the matrix as the
        // message object.
        mThread.sendEventUI(EVENT_SCALE, rotation, matrix);
    }

    void newInitCamera() {
        if (mBCamera == null) {
            mBCamera = new BCamera(this);
            BLog.event("mode", "debug", "camera_object", "created");
        }
        // openCamera waits on mThread, so its monitor must be held here. wait() releases it so the
        // posted task can notify.
        synchronized (mThread) {
            mThread.openCamera();
        }
    }
}
