package com.rd.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.rd.recorder.config.AacConfig;
import com.rd.recorder.config.MediaConfig;
import com.rd.recorder.config.VideoConfig;

import java.util.List;

/**
 * The library's entry point: it holds the configuration, puts the preview view into the caller's
 * container, and turns the recorder's broadcasts into IRecorderListener calls.
 */
public class RecorderManager {

	/**
	 * The base and live parts of the native start string "id|base|params|live".
	 */
	static class StreamSettings {
		private String baseParam = "";
		private int liveParam = 1;

		String getBaseParam() {
			return baseParam;
		}

		void setBaseParam(String baseParam) {
			this.baseParam = baseParam;
		}

		int getLiveParam() {
			return liveParam;
		}
	}

	private static final int KEEP_ALIVE_INTERVAL = 1000;
	/**
	 * Created eagerly; all state except rotation is static and shared by every caller.
	 */
	private static RecorderManager instance = new RecorderManager();
	private static Context context;
	private static LiveConfig liveConfig = new LiveConfig();
	private static MediaConfig mediaConfig = new MediaConfig();
	private static StreamSettings streamSettings = new StreamSettings();
	private static IRecorderListener listener;
	private static RecorderReceiver receiver;
	private static CameraCoderBaseView cameraView;
	private static OSDBuilder osdBuilder;
	private static ICameraZoomHandler zoomHandler;
	private static ICustomData customData;
	private static IAnchor anchor;
	private static AudioPlayer audioPlayer;
	private static boolean debugable = false;
	private static boolean enableMixAudio = false;
	private static int mixFactor = 50;
	private static int recordType;
	private static String streamUrl;
	private static boolean pushing = false;
	private static boolean repushing = false;
	/**
	 * Keep-alive checks and timeouts run on the main thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private int rotation = 0;

	private Runnable keepAliveCheck = new Runnable() {
		@Override
		public void run() {
			// A paused push sends nothing on purpose, so the guard is held open meanwhile.
			if (cameraView != null && cameraView.recorder.isPaused()) {
				TimeoutGuard.reset();
			}
			TimeoutGuard.checkTimeout();
		}
	};

	public static RecorderManager getInstance() {
		return instance;
	}

	/**
	 * Must come first: the configuration and the listener are used by everything that follows.
	 */
	public static void initialize(Context ctx, LiveConfig config, IRecorderListener l) {
		// A repeated initialize drops the earlier receiver so each broadcast is heard only once.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
		// The application context is kept so this static field and the receiver hold no activity.
		context = ctx.getApplicationContext();
		listener = l;
		setLiveConfig(config);
		receiver = new ListenerReceiver();
		IntentFilter filter = new IntentFilter("com.rd.recorder.RECORDER_MESSAGE");
		// From API 33 the receiver is registered not exported, so other apps cannot send to it.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static void setLiveConfig(LiveConfig config) {
		liveConfig = config;
		VideoConfig video = mediaConfig.getVideoConfig();
		// The values are copied once; a LiveConfig changed later needs another call before the
		// encoder sees it.
		video.setVideoSize(config.getOutWidth(), config.getOutHeight());
		video.setBitrate(config.getLiveBitrate());
		video.setFrameRate(config.getFrameRate());
		video.setIFrameInterval(config.getKeyFrameTime());
	}

	/**
	 * Puts the preview into the container: colour space -1 is the GL texture view, 17 the NV21
	 * view. The camera opens once the view's surface exists.
	 */
	public static void prepare(FrameLayout container, int colorSpace) {
		// Any colour space other than -1 gives the NV21 view.
		CameraCoderBaseView view = colorSpace == -1 ? new CameraPreviewView2(container.getContext())
				: new CameraPreviewView(container.getContext());
		view.setVideoSource(colorSpace);
		view.setZoomHandler(zoomHandler);
		if (customData != null) {
			view.setCustomData(customData);
		}
		cameraView = view;
		container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public static void onResume() {
		if (cameraView != null) {
			cameraView.onResume();
			if (cameraView instanceof CameraPreviewView2) {
				((CameraPreviewView2) cameraView).getRenderView().onResume();
			}
		}
	}

	public static void onPause() {
		if (cameraView instanceof CameraPreviewView2) {
			((CameraPreviewView2) cameraView).getRenderView().onPause();
		}
	}

	/**
	 * Ends the session: the preview goes and the listener hears no more until initialize.
	 */
	public static void release() {
		// The keep-alive check is removed first, so no timeout check runs against a released view.
		handler.removeCallbacks(instance.keepAliveCheck);
		pushing = false;
		repushing = false;
		// Without a prior initialize there is no receiver, and this is skipped.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		if (cameraView != null) {
			cameraView.release();
			if (cameraView.getParent() instanceof FrameLayout) {
				((FrameLayout) cameraView.getParent()).removeView(cameraView);
			}
			cameraView = null;
		}
	}

	/** 本地录制到 path */
	public static void startRecord(String path) throws RecorderStateException {
		// Type 2 is a local recording, type 1 a live push.
		start(2, path);
	}

	public static boolean stopRecord() {
		return cameraView != null && cameraView.stopRecording();
	}

	/** 推流到 rtmp 地址 */
	public static void startLive(String url) throws RecorderStateException {
		// start throws before pushing is set, so a refused start never turns the keep-alive on.
		start(1, url);
		pushing = true;
		// The guard is reset so the timeout counts from this start, not from an earlier push.
		TimeoutGuard.reset();
		// Removed before posting so a restart never leaves two check chains running.
		handler.removeCallbacks(instance.keepAliveCheck);
		handler.postDelayed(instance.keepAliveCheck, KEEP_ALIVE_INTERVAL);
	}

	public static boolean stopLive() {
		// Checks stop before the stop itself so a late check cannot report a timeout for it.
		handler.removeCallbacks(instance.keepAliveCheck);
		pushing = false;
		return stopRecord();
	}

	public static int pauseLive() {
		return cameraView != null ? cameraView.recorder.pauseLive() : -1;
	}

	public static int resumeLive() {
		return cameraView != null ? cameraView.recorder.resumeLive() : -1;
	}

	private static void start(int type, String url) throws RecorderStateException {
		// -2 means no preview has been prepared.
		if (cameraView == null) {
			throw new RecorderStateException(-2, "预览未打开!");
		}
		// recordType tags later status and failure broadcasts; streamUrl is reused by repush.
		recordType = type;
		streamUrl = url;
		cameraView.startRecording(type, url);
	}

	public static boolean isRecording() {
		return cameraView != null && cameraView.isRecording();
	}

	public static int getRecordState() {
		return cameraView != null ? cameraView.getRecordState() : -1;
	}

	public static int getStreamStatus() {
		return cameraView != null ? cameraView.getStreamStatus() : -1;
	}

	public static boolean switchCamera() {
		return cameraView != null && cameraView.switchCamera();
	}

	public static boolean setFlashOn(boolean on) {
		return cameraView != null && cameraView.setFlashOn(on);
	}

	public static boolean isFlashOn() {
		return cameraView != null && cameraView.isFlashOn();
	}

	public static List<String> getColorEffects() {
		return cameraView != null ? cameraView.getColorEffects() : null;
	}

	public static void setColorEffect(String effect) {
		if (cameraView != null) {
			cameraView.setColorEffect(effect);
		}
	}

	public static void focusAt(int x, int y) {
		if (cameraView != null) {
			cameraView.focusAt(x, y);
		}
	}

	public static void focusCenter() {
		if (cameraView != null) {
			cameraView.focusCenter();
		}
	}

	public static void setZoomHandler(ICameraZoomHandler handler) {
		// The handler is kept for views prepared later as well.
		zoomHandler = handler;
		if (cameraView != null) {
			cameraView.setZoomHandler(handler);
		}
	}

	public static void setMute(boolean mute) {
		if (cameraView != null) {
			cameraView.setAudioMuted(mute);
		}
	}

	public static void enableMixAudio(boolean enable) {
		enableMixAudio = enable;
		if (cameraView != null) {
			cameraView.setMixAudio(enable);
		}
	}

	/** 混音比例，百分比 */
	public static void setMixFactor(int factor) {
		mixFactor = factor;
	}

	/**
	 * Builder of the overlay shown over the preview and drawn into the video; null removes it.
	 */
	public static void setOsdBuilder(OSDBuilder builder) {
		// Kept so that views read it through getOsdBuilder.
		osdBuilder = builder;
		if (cameraView != null) {
			cameraView.attachOsd();
		}
	}

	/** 人脸贴纸目录 */
	public static void setFaceFlash(String path) {
		FaceRenderer.setFlash(path);
	}

	public static void setCustomData(ICustomData data) {
		customData = data;
		if (cameraView != null) {
			cameraView.setCustomData(data);
		}
	}

	public static void enableBeautify(boolean enable) {
		liveConfig.enableBeautify(enable);
		if (cameraView != null) {
			cameraView.setBeautyEnabled(enable);
		}
	}

	public static void setBeautifyLevel(int level) {
		liveConfig.setBeauitifyLevel(level);
	}

	/**
	 * Takes a picture of the preview into path (empty: a generated jpg name); the result reaches
	 * the listener's onScreenShot.
	 */
	public static void screenshot(String path, int width, int height, int quality) {
		// Without a view nothing is taken and no result reaches onScreenShot.
		if (cameraView != null) {
			cameraView.setOutputPath(path);
			cameraView.setPreviewState(width, height, quality, false);
			cameraView.previewState.broadcastPending = true;
			cameraView.setPreviewStarted(true);
			cameraView.takeScreenshot();
		}
	}

	public static void setAnchor(IAnchor a) {
		anchor = a;
	}

	public static void setDebugable(boolean debug) {
		debugable = debug;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	boolean isDefaultFront() {
		return liveConfig.isFront();
	}

	VideoConfig getVideoConfig() {
		return mediaConfig.getVideoConfig();
	}

	AacConfig getAudioConfig() {
		return mediaConfig.getAacConfig();
	}

	int getRotation() {
		return rotation;
	}

	String getStreamParams() {
		return getVideoConfig().toString();
	}

	static OSDBuilder getOsdBuilder(Context context) {
		return osdBuilder;
	}

	static StreamSettings getStreamSettings() {
		return streamSettings;
	}

	static boolean isDebugable() {
		return debugable;
	}

	static int getApiTimeout() {
		return TimeoutGuard.getTimeoutMs();
	}

	static boolean isDeviceLowBeautifyEnabled() {
		return liveConfig.isEnableLowBeautify();
	}

	static boolean isBeautifyEnabled() {
		return liveConfig.isEnableBeautify();
	}

	static int getBeautifyLevel() {
		return liveConfig.getBeautifyLevel();
	}

	static boolean isEnableMixAudio() {
		return enableMixAudio;
	}

	static int getMixFactor() {
		return mixFactor;
	}

	static boolean isFaceFront() {
		return cameraView != null && cameraView.isFlipped();
	}

	static AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	static void onAudioPlayerPrepared(AudioPlayer player) {
		audioPlayer = player;
		if (cameraView != null) {
			cameraView.bindAudioPlayer();
		}
	}

	/**
	 * The camera is configured: the screenshot mirrors by the facing that is now open.
	 */
	static void onPreviewStarted() {
		if (cameraView != null) {
			cameraView.setFrontCamera(cameraView.isFlipped());
		}
	}

	/**
	 * Re-applies the display orientation on the open view, and the recorder's while not recording.
	 */
	static void onOrientationChanged() {
		if (cameraView != null) {
			cameraView.startPreview();
			if (!cameraView.isRecording()) {
				cameraView.recorder.setOrientation(cameraView.getDisplayRotation());
			}
		}
	}

	static void notifyConfigurationChanged() {
		onOrientationChanged();
	}

	static void notifyInfo(int code, String msg) {
		send(RecorderReceiver.createInfoIntent(msg));
	}

	/**
	 * A camera failure (type 0) reaches the listener's onCamera.
	 */
	static void notifyError(Context ctx, int type, RecorderStateException e) {
		send(RecorderReceiver.createErrorIntent(e.getMessage()));
	}

	/**
	 * A start failure reaches onRecordFailed, a missing audio permission (-3) onPermissionFailed.
	 */
	static void notifyError(RecorderStateException e) {
		Intent intent = RecorderReceiver.createSourceIntent(0, recordType);
		// The error code travels in result and its message in result_info.
		intent.putExtra("result", e.getResult());
		intent.putExtra("result_info", e.getMessage());
		send(intent);
	}

	static void updateRecordInfo(int uploadedTime, int fps) {
		Intent intent = RecorderReceiver.createProgressIntent();
		// The uploaded time goes in result and the fps as decimal text, which onStatus parses back
		// with parseInt.
		intent.putExtra("result", uploadedTime);
		intent.putExtra("result_info", String.valueOf(fps));
		send(intent);
	}

	static void onKeepAlive() {
		// Each call schedules just one more check, and only while pushing, so a stop or timeout
		// ends the chain.
		if (pushing) {
			handler.postDelayed(instance.keepAliveCheck, KEEP_ALIVE_INTERVAL);
		}
	}

	/**
	 * No data went out for the guard's time: the push is stopped and, where the anchor allows it,
	 * started again once the stop is through; else the failure is reported.
	 */
	static void onTimeout() {
		if (cameraView == null) {
			return;
		}
		if (!cameraView.isRecording()) {
			// A start is still on its way: check again later.
			onKeepAlive();
			return;
		}
		// Decided before the stop so that onFinished, fired by the end of this push, knows to
		// restart it.
		repushing = anchor != null && anchor.canRepush();
		if (!repushing) {
			// Not pushing any more, so no further keep-alive checks are posted.
			pushing = false;
			notifyError(new RecorderStateException(-10, "推送直播数据失败！"));
		}
		cameraView.stopRecording();
	}

	private static void send(Intent intent) {
		// Before initialize there is no context, and the broadcast is dropped.
		if (context != null) {
			context.sendBroadcast(intent);
		}
	}

	private static void repush() {
		// Cleared first so that the end or failure of the new push is not taken as another repush.
		repushing = false;
		try {
			// startLive resets the guard and restarts the keep-alive checks.
			startLive(streamUrl);
			send(RecorderReceiver.createWarningIntent("重新推流"));
		} catch (RecorderStateException e) {
			notifyError(e);
		}
	}

	/**
	 * Forwards each decoded broadcast to the caller's listener.
	 */
	private static class ListenerReceiver extends RecorderReceiver {

		@Override
		public void onError(int result, String resultInfo) {
			if (listener != null) {
				listener.onCamera(result, resultInfo);
			}
		}

		// Type 13 (-23), the repush notice
		@Override
		public void onWarning(int result, String resultInfo) {
			if (listener != null) {
				listener.onReconnection(result, resultInfo);
			}
		}

		@Override
		public void onStatus(Context context, int result, String resultInfo) {
			if (listener != null) {
				// resultInfo must be a decimal integer (the fps); anything else makes parseInt
				// throw.
				listener.onGetRecordStatus(recordType, Integer.parseInt(resultInfo), result);
			}
		}

		@Override
		public void onStart(Context context) {
		}

		// Type 6, the start of a live push
		@Override
		public void onSaved(Context context, int result, String resultInfo) {
			onBegin(result, resultInfo);
		}

		// Type 7, the end of a live push
		@Override
		public void onFinished(Context context, int result, String resultInfo) {
			// While repushing, the listener does not hear the end; the push is started again
			// instead.
			if (repushing) {
				repush();
				return;
			}
			pushing = false;
			if (listener != null) {
				listener.onRecordEnd(result, resultInfo);
			}
		}

		@Override
		public void onSourceSet(Context context, int recordSourceType, int recordType) {
		}

		// Type 6, the start of a local recording
		@Override
		public void onStopped(Context context, int result, String resultInfo) {
			onBegin(result, resultInfo);
		}

		// Type 7, the end of a local recording
		@Override
		public void onPaused(Context context, int result, String resultInfo) {
			if (listener != null) {
				listener.onRecordEnd(result, resultInfo);
			}
		}

		// Type 3, a live push failed
		@Override
		public void onPrepared(Context context, int result, String resultInfo) {
			// Stops onKeepAlive from posting further checks after the failure.
			pushing = false;
			onFailed(result, resultInfo);
		}

		// Type 3, a local recording failed
		@Override
		public void onComplete(Context context, int result, String resultInfo) {
			onFailed(result, resultInfo);
		}

		// Type 9, the screenshot result
		@Override
		public void onCancelled(Context context, int result, String resultInfo) {
			if (listener != null) {
				listener.onScreenShot(result, resultInfo);
			}
		}

		// Type 14, the preview notice
		@Override
		public void onInfo(int result, String resultInfo) {
			if (listener != null) {
				listener.onPrepared(result, resultInfo);
			}
		}

		@Override
		public void onSessionEnd() {
		}

		private void onBegin(int result, String resultInfo) {
			if (listener == null) {
				return;
			}
			// Positive results mean the recording started; 0 and negative results are failures.
			if (result > 0) {
				listener.onRecordBegin(result, resultInfo);
			} else {
				listener.onRecordFailed(result, resultInfo);
			}
		}

		private void onFailed(int result, String resultInfo) {
			if (listener == null) {
				return;
			}
			// -3 is the missing audio permission.
			if (result == -3) {
				listener.onPermissionFailed(result, resultInfo);
			} else {
				listener.onRecordFailed(result, resultInfo);
			}
		}
	}
}
