/*
 * Shows the camera preview in a child SurfaceView, hands each preview frame to the recorder while
 * recording, and can turn one frame into a saved still image. The surface callbacks drive the
 * lifecycle: surfaceCreated posts a delayed camera open, surfaceChanged runs any pending preview
 * restart, and surfaceDestroyed cancels queued tasks and releases the camera unless recording is
 * under way. Frames arrive in onPreviewFrame through one reused callback buffer. For a still,
 * queueFrame copies a frame into the shared frameBuffer through a FrameEncodeThread, which
 * converts, rotates, scales and saves it, then broadcasts the result.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.VideoConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

class CameraPreviewView extends CameraCoderBaseView implements
		Camera.PreviewCallback, SurfaceHolder.Callback {
	/**
	 * Created with the view, so restartPreviewTask runs on the thread that constructed this view.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Set by startPreview and cleared by restartPreview, so a pending restart runs once, from
	 * whichever of the delayed task or surfaceChanged comes first.
	 */
	private boolean previewPending = false;
	private Runnable restartPreviewTask = new Runnable() {
		@Override
		public void run() {
			restartPreview();
		}
	};
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	/**
	 * The only buffer registered with addCallbackBuffer; the camera fills only buffers handed back
	 * to it, so onPreviewFrame must re-add it after each frame or frames stop arriving.
	 */
	private byte[] previewBuffer;
	/**
	 * Holds a copy of the latest frame for a still; written and read while synchronized on this
	 * view.
	 */
	protected ByteBuffer frameBuffer;
	private int viewWidth;
	private int viewHeight;

	public CameraPreviewView(Context context) {
		super(context);
		viewPrepared = true;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		surfaceView = new SurfaceView(getContext());
		addView(surfaceView, params);
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void startPreview() {
		// Repeated calls within 300 ms collapse into one restart, because any queued task is
		// removed before a new one is posted.
		previewPending = true;
		if (camera != null) {
			uiHandler.removeCallbacks(restartPreviewTask);
			uiHandler.postDelayed(restartPreviewTask, 300);
		}
	}

	/**
	 * Stops the preview, recomputes the display orientation and registers the frame callback again
	 * before restarting, so a rotation change takes effect on the next frame.
	 */
	private void restartPreview() {
		previewPending = false;
		if (camera != null) {
			camera.stopPreview();
			previewRotation = computeOrientation();
			camera.setDisplayOrientation(previewRotation);
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		RecorderManager.notifyConfigurationChanged();
	}

	@Override
	protected void prepareEncoder() throws IOException {
		// Attaches the surface, registers the frame buffer and callback, sets orientation and
		// starts the preview; the info notice with code 1 is skipped while switchingCamera is set.
		surfaceHolder = surfaceView.getHolder();
		if (camera != null) {
			camera.setPreviewDisplay(surfaceHolder);
			camera.addCallbackBuffer(previewBuffer);
			camera.setPreviewCallbackWithBuffer(this);
			previewRotation = computeOrientation();
			camera.setDisplayOrientation(previewRotation);
			camera.startPreview();
			if (!switchingCamera) {
				RecorderManager.notifyInfo(1, "打开预览成功");
			}
		}
	}

	/**
	 * Opens cameraId on APIs newer than FROYO and the default camera otherwise, then configures
	 * the camera, recorder and preview, restores zoom and resumes recording when audio is ready.
	 * Any exception releases the camera and yields false, and finally always clears
	 * switchingCamera.
	 */
	private boolean reopenCamera() {
		boolean bResult = false;
		try {
			
			if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO){
				camera = Camera.open(cameraId);
			}else{
				camera = Camera.open();
			}
			if (camera != null) {
				configureCamera();
				recorder.setOrientation(getDisplayRotation());
				recorder.setVideoConfig(getVideoConfig());
				prepareEncoder();

				setCameraParameters();
				if (zoomHandler != null) {
					zoomHandler.setMainCamera(camera);
					zoomHandler.initializeZoom();
				}

				invalidate();

				if (audioReady) {
					retryBeginRecording();
				}

				setupCamera();
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (Exception e) {
			releaseCamera();
			bResult = false;
		} finally {
			switchingCamera = false;
		}

		return bResult;
	}

	@Override
	public boolean switchCamera() {
		// Set before release so prepareEncoder skips the "preview opened" notice; reopenCamera
		// clears it in finally whatever the outcome.
		switchingCamera = true;
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}

		int count = getCameraCount();
		// Cycles through the cameras: with two, id 1 becomes (1 + 1) % 2 = 0 and id 0 becomes 1.
		cameraId = (cameraId + 1) % count;
		return reopenCamera();
	}

	private Runnable previewStartTask = new Runnable() {
		@Override
		public void run() {
			viewPrepared = true;
			openCamera();
			recorder.setVideoConfig(getVideoConfig());
		}
	};
	private int counter = 0;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtil.i("xxxxxxx" + this.toString(),
				"surfaceCreated");
		// Waits 100 ms before opening the camera; surfaceDestroyed removes this task, so a surface
		// destroyed sooner never opens it.
		postDelayed(previewStartTask, 100);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			try {
				// A failure here is only logged, so losing focus and regaining it never throws out
				// of the view.
				setupCamera();
			} catch (Exception e) {
				LogUtil.i("CameraCoderView",
						e.getMessage());
			}
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	protected boolean checkAudioSupport() {
		try {
			// A null camera throws here and is caught, so this returns false instead of
			// propagating.
			setCameraParameters();
			camera.addCallbackBuffer(previewBuffer);
			camera.setPreviewCallbackWithBuffer(this);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("CameraCoderView",
					"doStartVideoRecord error!");
			return false;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		// Messages with what == 1 are reported as handled after the base class has seen them;
		// every other message returns false.
		if (msg.what == 1) {
			return true;
		}
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w,
			int h) {
		LogUtil.i("CameraCoderView",
				this.toString()
						+ "surfaceChanged" + w + "*" + h);
		holder.setFixedSize(w, h);
		refreshOsd();
		// A restart still waiting on the 300 ms timer runs now against the new surface size, and
		// the queued copy is cancelled.
		if (previewPending) {
			previewPending = false;
			uiHandler.removeCallbacks(restartPreviewTask);
			restartPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		viewPrepared = false;
		LogUtil.i("surfaceDestroyed"
				+ this.toString(), "surfaceDestroyed");
		removeCallbacks(previewStartTask);
		uiHandler.removeCallbacks(restartPreviewTask);
		// Cancels every queued task so none touches a released camera; the camera stays open while
		// the recorder runs.
		faceHandler.removeCallbacks(startFaceTask);

		if (!recorder.isStarted()) {
			releaseCamera();
		}
	}

	@Override
	public void onPreviewFrame(byte[] frameData, Camera camera) {
		// Frames delivered after the camera field was cleared are ignored and their buffer is not
		// returned.
		if (this.camera != null) {
			if (audioReady && recorder.isStarted()) {
				feedFrame(frameData);
			}

			if (isPreviewStarted()) {
				queueFrame(frameData);
			}

			this.camera.addCallbackBuffer(previewBuffer);
		}
	}

	@Override
	protected void initBuffers() {
		// For example, a 640×480 preview needs 640 * 480 * 12 / 8 = 460,800 bytes.
		super.initBuffers();
		// NV21 frames take 12 bits per pixel
		previewBuffer = new byte[(int) (getVideoConfig().getPreviewWidth()
				* getVideoConfig().getPreviewHeight() * 12.0D / 8.0D)];

		if (getVideoConfig() != null) {
			setupCamera();
		}
	}

	private void feedFrame(byte[] data) {
		recorder.pushPreviewData(data);
	}

	@Override
	public List<String> getColorEffects() {

		try {
			// Returns null when the camera is null (the exception is caught) or reports no
			// parameters.
			List<String> effectList = null;
			Camera.Parameters parameters = camera.getParameters();
			if (parameters != null) {
				effectList = parameters.getSupportedColorEffects();
			}

			return effectList;
		} catch (Exception e) {
			return null;
		}

	}

	@Override
	public void release() {
		super.release();
		frameBuffer = null;
		surfaceHolder = null;
		surfaceView = null;
	}

	@Override
	protected int[] getRotatedVideoSize() {
		VideoConfig videoConfig = getVideoConfig();
		int rotation = computeOrientation();

		int[] result = new int[2];
		// Swaps width and height for sideways orientations: at 90 degrees a 1280×720 config gives
		// {720, 1280}, while 0 or 180 keeps {1280, 720}.
		if (rotation % 180 != 0) {
			result[0] = videoConfig.getVideoHeight();
			result[1] = videoConfig.getVideoWidth();
		} else {
			result[0] = videoConfig.getVideoWidth();
			result[1] = videoConfig.getVideoHeight();
		}
		return result;
	}

	@Override
	public void setBeautyEnabled(boolean enabled) {

	}

	@Override
	public void setCustomData(ICustomData data) {
		customData = data;
	}

	private final int MSG_START_RECYCLE = 0x60;
	private final int MSG_STOP_RECYCLE = 0x61;
	/**
	 * Each message first cancels any queued bitmapRecycler run; START then posts one run, and STOP
	 * recycles and drops the pending bitmap.
	 */
	private Handler recycleHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			recycleHandler.removeCallbacks(bitmapRecycler);
			switch (msg.what) {
			case MSG_START_RECYCLE:
				recycleHandler.post(bitmapRecycler);
				break;
			case MSG_STOP_RECYCLE:
				bitmapRecycler.clear();
				break;
			default:
				break;
			}
		}
	};

	private class BitmapRecycler implements Runnable {
		private Bitmap currentBitmap;
		private Bitmap pendingBitmap = null;

		@Override
		public void run() {
			// Skips recycling when the pending bitmap is the one currently shown or already
			// recycled.
			if (pendingBitmap != null && currentBitmap != pendingBitmap
					&& !pendingBitmap.isRecycled()) {
				pendingBitmap.recycle();
			}
		}

		public void clear() {
			if (pendingBitmap != null) {
				if (!pendingBitmap.isRecycled()) {
					pendingBitmap.recycle();
				}
				pendingBitmap = null;
			}
		}

	}

	private BitmapRecycler bitmapRecycler;

	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private int frameInterval = 0;
	// Drives bitmap recycling through recycleHandler
	private SurfaceHolder.Callback recycleCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			recycleHandler.obtainMessage(MSG_STOP_RECYCLE).sendToTarget();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (viewWidth == 0 && viewHeight == 0) {
				viewWidth = getWidth();
				viewHeight = getHeight();
			}
			bitmapRecycler = new BitmapRecycler();
			// Milliseconds per frame, e.g. 25 fps gives 1000 / 25 = 40; a frame rate of 0 throws
			// ArithmeticException.
			frameInterval = 1000 / getVideoConfig().getFrameRate();
			recycleHandler.obtainMessage(MSG_START_RECYCLE).sendToTarget();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			surfaceWidth = w;
			surfaceHeight = h;
		}
	};

	private class FrameEncodeThread extends Thread {

		/**
		 * Copies the frame on the caller's thread, because previewBuffer goes back to the camera
		 * and is overwritten once onPreviewFrame returns; the copy buffer is replaced only when
		 * too small.
		 */
		public FrameEncodeThread(byte[] data) {
			synchronized (CameraPreviewView.this) {
				if (frameBuffer == null) {
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				if (frameBuffer.capacity() < data.length) {
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				frameBuffer.rewind();
				frameBuffer.put(data);
			}
		}

		/**
		 * Marks the preview busy, reads the preview size outside the lock, and on a processing
		 * failure broadcasts result -1 if one is still owed. Afterwards it clears encodeThread and
		 * the started flag, so the next queued frame builds a new thread.
		 */
		public void run() {
			previewState.setBusy(true);
			Camera.Size previewSize = null;
			try {
				if (camera != null) {
					previewSize = camera.getParameters().getPreviewSize();
				}
			} catch (Exception e) {
			}
			synchronized (CameraPreviewView.this) {
				if (previewSize != null && frameBuffer != null) {
					try {
						processFrame(previewSize);
					} catch (Exception e) {
						synchronized (CameraPreviewView.this) {
							if (previewState.broadcastPending) {
								Intent intent = RecorderReceiver.createResultIntent(
										-1, null);
								getContext().sendBroadcast(intent);
								previewState.broadcastPending = false;
							}
						}
					}
				}
			}
			previewState.setBusy(false);
			encodeThread = null;
			synchronized (CameraPreviewView.this) {
				setPreviewStarted(false);
			}
			System.gc();
		}

		private void processFrame(Camera.Size previewSize) throws IOException,
				Exception {
			// Goes NV21 to JPEG at quality of at least 80, decodes that to a Bitmap, then mirrors
			// it for the front camera and rotates it.
			YuvImage rawImage = new YuvImage(frameBuffer.array(),
					ImageFormat.NV21, previewSize.width, previewSize.height,
					null);
			if (rawImage != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				rawImage.compressToJpeg(
						new Rect(0, 0, previewSize.width,
								previewSize.height),
						Math.max(80, previewState.quality), out);

				Bitmap bitmap = BitmapFactory.decodeByteArray(
						out.toByteArray(), 0, out.size());
				out.close();
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				Matrix matrix = new Matrix();
				if (isFrontCamera()) {
					matrix.postScale(-1, 1);
				}
				if (previewRotation == 90) {
					matrix.postRotate(90);
				} else {
					// Rotation 90 maps to 90 in the branch above, 270 gives 90, 180 gives 180, and
					// 0 adds no rotation.
					int nDeta = (360 - previewRotation) % 360;
					if (nDeta != 0) {
						matrix.postRotate(nDeta);
					}
				}
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bw, bh,
						matrix, true);
				double originalRatio = rotated.getWidth()
						/ (rotated.getHeight() + 0.0);
				double scaledRatio = previewState.width
						/ (previewState.height + 0.0);

				Bitmap scaled = rotated;
				// Keeps the aspect ratio: a source 720×1280 (ratio 0.5625) asked for 360×360
				// (ratio 1) becomes 360 wide and 360 / 0.5625 = 640 high.
				if (previewState.height > 0
						&& previewState.width > 0) {
					if (originalRatio == scaledRatio) {
						scaled = BitmapHelper.scaleBitmap(
								rotated, previewState.width,
								previewState.height);
					} else if (originalRatio > scaledRatio) {
						scaled = BitmapHelper.scaleBitmap(
								rotated,
								(int) (originalRatio * previewState.height),
								previewState.height);
					} else {
						scaled = BitmapHelper.scaleBitmap(
								rotated,
								previewState.width,
								(int) (previewState.width / originalRatio));
					}
				}

				String picPath = getOutputPath();
				BitmapHelper.saveBitmap(scaled,
						previewState.quality, picPath);

				if (!rotated.isRecycled()) {
					rotated.recycle();
				}
				if (!scaled.isRecycled()) {
					scaled.recycle();
				}
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				synchronized (CameraPreviewView.this) {
					// Resets the request to no target size and quality 80, then broadcasts result
					// 1 with the saved path if a result is owed.
					previewState.width = 0;
					previewState.height = 0;
					previewState.quality = 80;
					if (previewState.broadcastPending) {
						Intent intent = RecorderReceiver.createResultIntent(1, picPath);
						getContext().sendBroadcast(intent);
						previewState.broadcastPending = false;
					}
				}
			}
		}
	}

	/**
	 * Volatile because the camera callback sets it and the encode thread clears it.
	 */
	private volatile FrameEncodeThread encodeThread = null;

	/**
	 * A thread only starts from state NEW when the preview is not busy; while one runs,
	 * encodeThread stays set and incoming frames are dropped.
	 */
	private void queueFrame(byte[] data) {
		if (encodeThread == null) {
			encodeThread = new FrameEncodeThread(data);
		}
		FrameEncodeThread thread = encodeThread;
		if (!previewState.isBusy() && thread != null
				&& thread.getState() == Thread.State.NEW) {
			thread.start();
		}
	}

	@Override
	protected void takeScreenshot() {
		// Starts a thread already created by queueFrame; if none is waiting, nothing happens.
		FrameEncodeThread thread = encodeThread;
		if (isPreviewStarted() && !previewState.isBusy()) {
			if (thread != null && thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		}
	}

	@Override
	public void prepareRecording() {
	}
}
