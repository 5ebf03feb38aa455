/*
 * Drives camera preview rendering from GL surface callbacks through a three-step state machine.
 * onSurfaceCreated builds a native texture and a SurfaceTexture on it, loads filters from assets,
 * and hands the texture to the camera view. onSurfaceChanged records the surface size and preview
 * size and drops back to initializing. onDrawFrame then configures the native side once both sizes
 * are known, and afterwards renders each camera frame. `lock` guards preview size and
 * configuration. The renderer's own monitor makes the draw path and the Handler take turns on the
 * custom overlay bitmap, which frameUpdater fetches on the Handler's thread.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.gl.RenderCallbacks;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * 渲染
 */
class GL2Renderer implements RenderCallbacks.GLRendererListener {

	private static String TAG = "GL2Renderer";
	/**
	 * Holds one of the STATE_* values; they rise in order of progress, so `>=` and `>` comparisons
	 * mean "at least this far".
	 */
	private int state;
	private static final int STATE_NOT_INITIALIZED = 1;
	private static final int STATE_INITIALIZING = 2;
	private static final int STATE_INITIALIZED = 3;

	private CameraPreviewView2 cameraView;
	private int m_nNativeHandle;
	private int surfaceWidth, surfaceHeight;
	private int previewWidth, previewHeight;
	private int configId;
	private SurfaceTexture surfaceTexture;
	private final float[] transformMatrix = new float[16];
	/** 美颜默认参数 */
	private final int[] defaultBeautifyParams = {0, 259};
	private int[] beautifyParams;
	private int textureId;
	private boolean frontFacing;

	
	public void setBeautifyParams(int[] beautifyParams) {
		this.beautifyParams = beautifyParams;
	}

	public int getBeautyLevel() {
		// The first element is the beautify level, so this reads 0 when beautify is off and the
		// array is null.
		return beautifyParams != null ? beautifyParams[0] : 0;
	}

	public GL2Renderer(CameraPreviewView2 cameraView) {
		this.cameraView = cameraView;
		// When enabled, this shares the default array {0, 259} rather than copying it.
		this.beautifyParams = RecorderManager.isBeautifyEnabled() ? defaultBeautifyParams
				: null;
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	/** 摄像头方向 */
	public void setCameraFacingFront(boolean frontFacing) {
		Logger.writeLog("setCameraIsFacingFront-》" + frontFacing);
		frameSkipCount = 0;
		this.frontFacing = frontFacing;
		setFacingFrontCamera(this.frontFacing, cameraView.currentOrientation());
	}

	public void setPreviewSize(int w, int h) {
		synchronized (lock) {
			this.previewWidth = w;
			this.previewHeight = h;
			// Only demotes a renderer that has already reached initializing or beyond, so the next
			// draw redoes the native configuration with the new size.
			if (this.state >= STATE_INITIALIZING)
				state = STATE_INITIALIZING;

			// Status 1 marks the preview not ready; it becomes ready again only when an
			// initialized frame calls setStatus(0).
			setStatus(1);

			LogUtil.i(TAG, "setPreviewSize " + w + "," + h + ",status:" + state);
			Logger.writeLog(toString() + "setPreviewSize " + w + "," + h
					+ ",status:" + state);
		}
	}

	private void setStatus(int status) {
		cameraView.previewState.setReady(status == 0);
	}

	void resetFrameState() {
		resetDrawState(0);
	}

	public void clearPreviewSize() {
		synchronized (lock) {
			// -1 makes onDrawFrame's initializing branch return early until a real size is set
			// again.
			previewHeight = previewWidth = -1;
		}
	}

	@Override
	public void onFrameStart(GL10 gl10) {
		frameSkipCount = 0;
	}


	/**
	 * 自定义数据
	 */
	private ICustomData customData;

	public void setCustomData(ICustomData customData) {
		this.customData = customData;
	}

	@Override
	public void onFrameEnd(GL10 gl10) {
		frameSkipCount = 0;
	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
		frameSkipCount = 0;
		cameraView.viewPrepared = true;
		// The native call returns the GL texture id that the SurfaceTexture streams camera frames
		// into.
		textureId = initilize();
		surfaceTexture = new SurfaceTexture(textureId);
		// Restarts the state machine, so the first draw on this surface only advances to
		// initializing.
		state = STATE_NOT_INITIALIZED;
		loadFilters();
		cameraView.scheduleTextureSetup(surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
		setStatus(1);
		cameraView.refreshOsd();
	}


	@Override
	public void onSurfaceChanged(GL10 gl10, int w, int h) {
        LogUtil.i("onSurfaceChanged", this.toString() + "--" + w + "*" + h);
		frameSkipCount = 0;
		this.surfaceWidth = w;
		this.surfaceHeight = h;
		VideoConfig config = cameraView.getVideoConfig();
		int rotate = cameraView.previewRotation;
		if (this.state > GL2Renderer.STATE_INITIALIZING) {
			this.state = GL2Renderer.STATE_INITIALIZING;
		}
		// A 90 or 270 degree rotation swaps the sides, e.g. a 1280x720 config preview becomes
		// previewWidth 720, previewHeight 1280.
		if (rotate % 180 != 0) {
			this.previewWidth = config.getPreviewHeight();
			this.previewHeight = config.getPreviewWidth();
		} else {
			this.previewWidth = config.getPreviewWidth();
			this.previewHeight = config.getPreviewHeight();
		}

		// Forces the next initialized draw through the paused branch, which latches one frame
		// without rendering it.
		this.setPaused(true);
		this.setStatus(1);
	}

	private native int initilize();

	@Override
	public void onSurfaceDestroyed(GL10 gl10) {
		frameSkipCount = 0;
		cameraView.viewPrepared = false;
		cameraView.cancelTextureSetup();
		cameraView.releaseCamera();
		cameraView.resetState();
		// The listener is detached before release so no frame callback reaches a released texture.
		if (surfaceTexture != null) {
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}
		setStatus(1);
		release();
	}

	public boolean paused = false;
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	private int drawState = 0;

	public void resetDrawState(int param) {
		drawState = 0;
	}

	private int pendingFrames = 0;

	private long lastTimestamp = 0L;


	@Override
	public void onDrawFrame(GL10 gl10) {
		switch (this.state) {
			case STATE_NOT_INITIALIZED: {
				// Nothing is drawn on this frame; configuration happens on the next draw.
				state = STATE_INITIALIZING;
			}
			break;
			case STATE_INITIALIZING: {
				// Sizes of 0 before onSurfaceChanged, or -1 after clearPreviewSize, keep the
				// renderer waiting here frame after frame.
				if (previewWidth <= 0 || previewHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
					return;
				}

				synchronized (lock) {

					rotation = cameraView.currentOrientation();

					LogUtil.i(TAG, "Initialize range oritation:" + rotation + ",preview: " + previewWidth + "*"
							+ previewHeight + "----" + surfaceWidth + "*" + surfaceHeight);
					frameSkipCount = 0;

					VideoConfig config = new VideoConfig();
					config.setInputSize(surfaceWidth, surfaceHeight);
					config.setPreviewSize(previewWidth, previewHeight);
					config.setFlipped(frontFacing);

					// A result of -1 leaves the state at initializing, so the next frame retries
					// the configuration.
					configId = initilizeConfiguration(config.getValues(), rotation);

					if (-1 != configId) {
						GLES20.glClearColor(0, 0, 0, 1);
						state = STATE_INITIALIZED;
					}

					cameraView.renderPaused = false;
					// Makes the first initialized frame take the paused branch.
					setPaused(true);

				}
			}
			break;
			case STATE_INITIALIZED:
				setStatus(0);
                // Pairs with the Handler's synchronized blocks, so the native overlay bitmap is
                // not swapped while a frame renders with it.
                synchronized (this) {
                    if (paused || cameraView.renderPaused) {
                        frameSkipCount++;
                        renderFrameFace(null);
						cameraView.faceBitmap = null;
						// Latches the pending camera frame without drawing it, then unpauses, so
						// normal rendering resumes on the following frame.
						surfaceTexture.updateTexImage();
						setPaused(false);
                    } else {
                        // Asks the Handler's thread for the next custom bitmap; the result reaches
                        // native code on a later frame, not this one.
                        handler.post(frameUpdater);
                        renderFrameFace(cameraView.faceBitmap);
                        surfaceTexture.updateTexImage();
                        surfaceTexture.getTransformMatrix(transformMatrix);
                        // The native render returns a mirror type that is passed on to the camera
                        // view along with the frame data.
                        int mirrorType = renderPreivewData(beautifyParams, transformMatrix, RecorderManager.getBeautifyLevel());
                        cameraView.onFrame(EGL14.eglGetCurrentContext(), surfaceTexture, configId, transformMatrix, beautifyParams, textureId, rotation, previewWidth, previewHeight, frontFacing, mirrorType);
                    }
                }
                break;
			default:
				break;
		}
	}

	private Bitmap lastBitmap = null;

	/** Fetches the custom frame bitmap and hands it to the handler thread. */
	private Runnable frameUpdater = new Runnable() {
		@Override
		public void run() {
			if (customData != null) {
				lastFrameTime = System.currentTimeMillis();
				Bitmap bmp = customData.getBmp();
				if (bmp != null && !bmp.isRecycled()) {
					// The previous bitmap is recycled only when a different, still-live bitmap
					// replaces it; returning the same instance leaves it untouched.
					if (lastBitmap != null && lastBitmap != bmp && !lastBitmap.isRecycled()) {
						lastBitmap.recycle();
					}
					handler.obtainMessage(MSG_BITMAP_SET, bmp).sendToTarget();
					lastBitmap = bmp;
				} else {
					handler.obtainMessage(MSG_BITMAP_CLEAR).sendToTarget();
				}
			} else {
				handler.obtainMessage(MSG_BITMAP_CLEAR).sendToTarget();
			}
		}
	};
	
	private long lastFrameTime = 0;
	public  boolean bitmapReady= false;
	private final int MSG_BITMAP_SET=0x38,MSG_BITMAP_CLEAR=0x39;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BITMAP_SET:{
				synchronized (GL2Renderer.this) {
					initilizeCustomFrameBmp((Bitmap)msg.obj);
					bitmapReady=true;
				}
			}break;
			case MSG_BITMAP_CLEAR:{
				synchronized (GL2Renderer.this) {
					bitmapReady=false;
					initilizeCustomFrameBmp(null);
				}
			}break;
			default:
				break;
			}
			// Drops any frameUpdater runs still queued, so posts from many draws collapse instead
			// of piling up.
			handler.removeCallbacks(frameUpdater);
		}
	};
	
	/**
	 * 加载滤镜
	 */
	private void loadFilters() {

		try {
			// Each asset name's part before the first "-" is its filter id; a name such as 3-soft
			// gives id 3, and names that fail to parse are skipped.
			String[] lists = cameraView.getResources().getAssets().list("filter");
			// True only for the first filter that parses, which is flagged that way to
			// addCameraValue.
			boolean bf = true;
			if (lists != null && lists.length > 0) {

				for (int i = 0; i < lists.length; i++) {
					try {
						String name = lists[i];
						String[] tmps = (name.split("-"));
						if (tmps != null && tmps.length > 0) {
							int filterId = Integer.parseInt(tmps[0]);
							cameraView.addCameraValue(filterId, bf);

							loadFilter(filterId, "filter/" + name);
							bf = false;
						}
					} catch (Exception e) {

					}
				}

			} else {
				// With no filter assets, the camera view gets its default values instead.
				cameraView.fillDefaultValues();
			}

		} catch (IOException e) {

			return;
		}

	}

	private boolean loadFilter(int id, String resId) {
		try {
			InputStream ins = cameraView.getResources().getAssets().open(resId);
			// The buffer size comes from available(), and a single read fills it.
			byte[] data = new byte[ins.available()];
			ins.read(data);
			ins.close();

			// A negative native result is only logged; loading continues with the next filter.
			if (initilizeFilter(id, data) < 0) {
				LogUtil.e(TAG, "Initilize camera filter failed!");
			}
			return false;
		} catch (Exception e) {

		}
		return true;
	}


	private boolean initialized = true;
	private boolean drawRequested = false;
	private boolean firstFrame = true;
	private int frameSkipCount = 0;
	private int rotation = 0;
	private Object lock = new Object();

	private native int initilizeConfiguration(int[] configs, int rotation);

	public native void initilizeCustomFrameBmp(Bitmap bitmap);

	

	public native void renderFrameFace(Bitmap overlay);

	public native void renderOSD(Bitmap overlay, int angle, int nAlpha);

	native void release();

	private native int renderPreivewData(int[] beauty_params, float[] transformMatrix, int beautifyLevel);

	private native void setFacingFrontCamera(boolean frontCamera, int angle);

	private native int initilizeFilter(int filterId, byte[] data);

}
