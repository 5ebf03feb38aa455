/*
 * Drives a native recorder for either a live push or a local recording, with all native start,
 * encode and stop work serialized on one worker HandlerThread. Setters write configuration to
 * native through initialize, startRecord checks state and queues a start string, and the worker
 * runs the native start, marks the recorder started, begins an 800 ms status tick and broadcasts
 * the result. pushPreviewData and pushFrame queue encode messages that replace any still waiting,
 * so only the newest frame is encoded. A failed encode or start is mapped through errorTable to an
 * app code, the recorder stops, and the code goes to the callback handler and out as a broadcast.
 * The started, pending, busy and paused flags are guarded by this object's monitor; tryBusy queues
 * a stop, and release tears native down on the worker before the thread quits.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.AacConfig;
import com.rd.recorder.config.VideoConfig;

import java.security.InvalidParameterException;

/**
 * As the worker handler's callback, handleMessage runs every message on the recorder thread.
 */
@SuppressLint("NewApi")
class Recorder implements Handler.Callback {

    private Context context;
    private int recorderId = 0;
    private Handler callbackHandler;
    private String streamParams = null;
    /**
     * 1 selects a live push and 2 a local recording, as startRecord and handleVideoResult show;
     * startRecord rejects any other value.
     */
    private int recordType = 0;
    // 17 = NV21，-1 = OpenGL ES 纹理输入
    private int colorSpace = ImageFormat.NV21;
    private HandlerThread handlerThread;
    /**
     * Set from the GL thread and read by the worker thread in onStartRecord; volatile makes the
     * write visible there.
     */
    private volatile EGLContext eglContext;
    private int encodeMode;
    /**
     * pending: a start is queued and not yet answered; started: the native stream is running;
     * busy: a stop from tryBusy has not yet finished. All three are read together in isReady.
     */
    private boolean pending;
    private boolean started;
    private boolean busy;
    private int timeout;

    Recorder(Context context, int recorderId, Handler callbackHandler) {
        this.context = context;
        this.recorderId = recorderId;
        this.callbackHandler = callbackHandler;
        // The debug level goes to native before the worker thread exists.
        this.initialize(7, new int[]{RecorderManager.isDebugable() ? 1 : 0});
        this.handlerThread = new HandlerThread("LiveCarRecorderThread" + this.recorderId);
        this.handlerThread.start();
        this.workHandler = new Handler(this.handlerThread.getLooper(), this);
    }

    @SuppressLint("NewApi")
    void release() {
        // Frame messages are dropped. Native teardown then runs on the work thread after what is
        // already queued there, such as a stop, and quitSafely lets it finish where available.
        if (this.workHandler != null) {
            this.workHandler.removeMessages(4);
            this.workHandler.removeMessages(7);
            this.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    // pushPreviewData, pushFrame and tryBusy test workHandler under the same lock,
                    // so once it is null they stop queuing, and handleMessage ignores anything
                    // left.
                    synchronized (Recorder.this) {
                        workHandler = null;
                    }
                    initialize(8, null);
                }
            });
        }
        if (handlerThread != null) {
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                this.handlerThread.quitSafely();
            } else {
                this.handlerThread.quit();
            }

            this.handlerThread = null;
        }

        // notifyCallback does nothing from here on.
        this.callbackHandler = null;
    }

    /**
     * Keys used in this class: 2 audio config, 3 video config, 5 orientation, 6 GPS flag, 7 debug
     * level in the constructor, 8 from release, 9 API timeout; the int array carries the values.
     */
    private native int initialize(int key, int[] data);

    int getColorSpace() {
        return colorSpace;
    }

    void setColorSpace(int colorSpace) {
        // Only NV21, or -1 for texture input on API 18 and up, is accepted; e.g. -1 on API 17
        // throws and the old value stays.
        boolean supportGL = colorSpace == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (colorSpace != ImageFormat.NV21 && !supportGL) {
            throw new InvalidParameterException("颜色空间不支持");
        }
        this.colorSpace = colorSpace;
    }

    void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    void setEncodeMode(int encodeMode) {
        synchronized (this) {
            this.encodeMode = encodeMode;
        }
    }

    private void setStarted(boolean start) {
        synchronized (this) {
            this.started = start;
        }
    }

    boolean isStarted() {
        synchronized (this) {
            return this.started;
        }
    }

    public native void enableMixAudio(boolean enable);

    private native void setMixAudioFactor(double factor);

    private int apiTimeout = 10000;

    public void setMixFactor(int factor) {
        // Turns a percent into a fraction: 50 becomes 0.5.
        setMixAudioFactor(factor / 100.0);
    }

    private final int defaultTimeout = 10000;

    private int applyApiTimeout() {
        // The native return value becomes the timeout field that getTimeout reports.
        return initialize(9, new int[]{RecorderManager.getApiTimeout()});
    }

    public int getTimeout() {
        return timeout;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    int getRecordType() {
        return recordType;
    }

    /**
     * The url, or the output file of a local recording, is the base part of the start string.
     */
    void setStreamUrl(String streamUrl) {
        RecorderManager.getStreamSettings().setBaseParam(streamUrl);
    }

    /**
     * Ready while started and neither a start nor a stop is queued.
     */
    boolean isReady() {
        synchronized (this) {
            return started && !pending && !busy;
        }
    }

    /**
     * 1 while paused, else 0.
     */
    int getStatus() {
        return isPaused() ? 1 : 0;
    }

    void setRecordFlag(boolean hasGps) {
        this.initialize(6, new int[]{hasGps ? 1 : 0});
    }

    void setVideoConfig(VideoConfig config) {
        if (config != null) {
            int result = this.initialize(3, config.getValues());
            // A nonzero native result is only logged; the caller gets no error.
            if (result != 0) {
                LogUtil.e("Recorder", "配置了无效视频参数！");
            }
        }
    }

    void setAudioConfig(AacConfig config) {
        if (config != null) {
            int result = this.initialize(2, config.getConfiguration());
            if (result != 0) {
                LogUtil.e("Recorder", "配置了无效音频参数！");
            }
        }
    }

    void setOrientation(int orientation) {
        Logger.writeLog("setRecordOrientation-》" + orientation);
        this.initialize(5, new int[]{orientation});
    }

    private native int startStreamTransmission(String url, int colorSpace,
                                               long eglContext, long glesEncoder, int debugLevel, AudioPlayer audioPlayer);

    public native int onBind(AudioPlayer audioPlayer);

    void setStreamParams(String streamParams) {
        this.streamParams = streamParams;
    }

    @SuppressLint("DefaultLocale")
    synchronized void startRecord() throws RecorderStateException {
        // The synchronized method can call isStarted and enter the nested block because Java
        // monitors are reentrant.
        if (isStarted()) {
            throw new RecorderStateException(-4,
                    "录制进行中...");
        }

        Logger.writeLog(this.toString() + "startRecord");
        synchronized (this) {
            if (recordType == 2) {
                if (pending) {
                    throw new RecorderStateException(
                            -4, "本地录制正在准备...");
                }
                // Start string is id|base|params|0 for local recording, e.g. recorder 3 gives
                // "3|<base>|<params>|0"; a live push puts the live parameter in the last field.
                String url = String.format("%d|%s|%s|0", recorderId, RecorderManager.getStreamSettings()
                        .getBaseParam(), streamParams);
                // pending is set before queuing, so a second call before the worker answers throws
                // -4, and removeMessages(5) keeps at most one start queued.
                pending = true;
                workHandler.removeMessages(5);
                workHandler.obtainMessage(5, url).sendToTarget();
            } else if (recordType == 1) {
                if (pending) {
                    throw new RecorderStateException(
                            -4, "直播正在准备...");
                }
                String url = String.format("%d|%s|%s|%s", recorderId, RecorderManager
                        .getStreamSettings().getBaseParam(), streamParams, String.valueOf(RecorderManager
                        .getStreamSettings().getLiveParam()));
                pending = true;
                Logger.writeLog(this.toString() + "startRecordMSG_WHAT_START_RECORDlive");
                workHandler.removeMessages(5);
                workHandler.obtainMessage(5, url).sendToTarget();
            } else {
                Logger.writeLog(this.toString() + "startRecordMSG_WHAT_START_RECORD222");
                throw new RecorderStateException(
                        -1,
                        "Start record  failed,wrong recording type!");
            }

        }
    }

    int startCount = 0;

    /**
     * Runs on the worker thread and always ends with a broadcast carrying appErrorNo, which is 1
     * on success.
     */
    private void onStartRecord(String url) {
        Logger.writeLog(this.toString() + "onStartRecord" + url);
        // Stays nonzero when an exception comes before the native start has answered.
        int retValue = -1;
        int appErrorNo = 0;
        String appErrorInfo = "";
        try {
            // Stays 0 unless the texture input mode is in use.
            long eglContext = 0L;
            if (getColorSpace() == -1
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // 等待 GL 线程设置 EGLContext
                while (getColorSpace() == -1
                        && this.eglContext == null) {
                    ;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    eglContext = this.eglContext.getNativeHandle();
                } else {
                    eglContext = this.eglContext.getHandle();
                }
            }

            long glesEncoder = 0L;

            Logger.writeLog(this.toString() + "onStartRecord:start" + eglContext);
            startCount++;
            retValue = startStreamTransmission(url, getColorSpace(), eglContext, glesEncoder,
                    StreamType.getValue(), RecorderManager.getAudioPlayer());
            Logger.writeLog(this.toString() + "startStreamTransmission---" + retValue);

            // Reached only if the native start did not throw, so timeout keeps its old value after
            // an exception.
            timeout = applyApiTimeout();
            Logger.writeLog(this.toString() + "onStartRecord:setApiLiveTimeOut  -time-" + timeout);

            // Mixing settings are pushed after the native start, on each start.
            enableMixAudio(RecorderManager.isEnableMixAudio());
            setMixFactor(RecorderManager.getMixFactor());
            Logger.writeLog(this.toString() + "onStartRecord:star  -mixaudio-");

            // 出错判断
        } catch (Exception ex) {
            LogUtil.i(this.toString(), "onStartRecordException" + ex.getMessage());
            Logger.writeLog(this.toString() + "onStartRecord:Exception：" + appErrorInfo
                    + "ex-" + ex.toString());
            ex.printStackTrace();
            appErrorInfo = ex.getMessage();
        }
        // Example: an exception leaves retValue -1, lookupError(-1) returns null, so the app code
        // stays -1 for local recording or becomes -8 for a live push.
        if (retValue != 0) {
            appErrorNo = retValue;
            NativeErrorInfo errInfo = lookupError(retValue);
            if (errInfo != null) {
                LogUtil.e(this.toString(), "onStartRecordException" + errInfo.errorInfo + "-"
                        + errInfo.appResult);
                appErrorInfo = errInfo.errorInfo;
                appErrorNo = errInfo.appResult;
                Logger.writeLog(this.toString() +
                        "//11-onStartRecord:" + appErrorNo + "-" + appErrorInfo);
            } else if (this.recordType == 1) {
                appErrorNo = -8;
            }
            Logger.writeLog(this.toString() +
                    "--onStartRecord:" + appErrorNo);

            synchronized (this) {
                pending = false;
            }
            Logger.writeLog(this.toString() +
                    "///onStartRecord:" + pending);
        } else {
            // started is set before the first tick message, so the 800 ms tick in handleMessage
            // keeps rescheduling itself.
            appErrorNo = 1;
            Logger.writeLog(this.toString() +
                    "///onStartRecord设置start成功的标识isRecording:" + pending);
            this.setStarted(true);
            this.workHandler.sendEmptyMessage(9);
        }

        synchronized (this) {
            pending = false;
        }
        Logger.writeLog(this.toString() +
                "//send-onStartRecord:" + appErrorNo + "-" + appErrorInfo);
        LogUtil.i("Recorder", "onStartRecord successed");

        Intent sm = RecorderReceiver.createSaveIntent(recorderId, recordType,
                appErrorNo, appErrorInfo);
        this.context.sendBroadcast(sm);
    }

    /**
     * Returns false if a stop is already requested; otherwise the status tick and any queued stop
     * are dropped and one stop with arg1 0 is queued, so stopRecord runs as an external stop and
     * sends the finish broadcast.
     */
    boolean tryBusy() {
        synchronized (this) {
            if (busy) {
                return false;
            }
            busy = true;
            if (workHandler != null) {
                workHandler.removeMessages(9);
                workHandler.removeMessages(6);
                workHandler.obtainMessage(6, 0, 0).sendToTarget();
            }
            return true;
        }
    }

    /**
     * internal is true only from handleVideoResult, which sends its own broadcast, so the finish
     * broadcast is skipped then; busy is cleared on every path, including when nothing was
     * started.
     */
    protected void stopRecord(boolean internal) {
        synchronized (this) {
            if (!started) {
                busy = false;
                return;
            }
        }
        String info = "";
        int result = 1;
        // Queued frames are dropped so no encode message follows the native stop.
        workHandler.removeMessages(7);
        workHandler.removeMessages(4);
        int ret = stopStreamTransmission(RecorderManager.getAudioPlayer());
        this.setStarted(false);
        if (!internal) {
            if (ret != 0) {
                NativeErrorInfo err = lookupError(ret);
                if (err != null) {
                    info = err.errorInfo;
                    // Known native errors give the table's code and text, unknown ones give -1,
                    // and success keeps 1.
                    result = err.appResult;
                } else {
                    result = -1;
                }
            }
            Intent ms = RecorderReceiver.createFinishIntent(
                    recorderId, recordType, result, info);
            this.context.sendBroadcast(ms);
        }
        synchronized (this) {
            busy = false;
        }
    }

    private native int stopStreamTransmission(AudioPlayer audioPlayer);

    public native int pauseStreamTransmission(AudioPlayer audioPlayer);

    public native int continueStreamTransmission(AudioPlayer audioPlayer);

    private native void setCameraPreviewData(byte[] frame);

    private native void setCustomData(Bitmap bitmap, byte[] livedata);

    /**
     * The frame goes to native on the caller's thread under the lock; replacing any waiting encode
     * message means frames arriving before the worker runs share one encode call.
     */
    void pushPreviewData(byte[] frame) {
        synchronized (this) {
            if (started && workHandler != null) {
                setCameraPreviewData(frame);
                workHandler.removeMessages(4);
                workHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Carries the matrix and flags in Message.obj, because the two int args already hold the
     * timestamp.
     */
    private static class FrameData {
        public FrameData(float[] matrix, int[] ints) {
            this.values = matrix;
            this.flags = ints;
        }

        float[] values;
        int[] flags;
    }

    private boolean paused = false;

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    int pauseLive() {
        if (isStarted()) {
            // A queued preview encode is dropped before the native pause; -1 is returned when
            // nothing is running.
            workHandler.removeMessages(4);
            paused = true;
            int res = pauseStreamTransmission(RecorderManager.getAudioPlayer());
            LogUtil.e("onLivePause", String.valueOf(res) + "...");
            return res;
        }
        return -1;
    }

    int resumeLive() {
        // Returns -1 when not paused, without calling native.
        if (isPaused()) {
            paused = false;
            return continueStreamTransmission(RecorderManager.getAudioPlayer());
        }
        return -1;
    }

    private void handleVideoMessage(Message msg) {
        // Frame messages that arrive after a stop are ignored.
        if (!isStarted()) {
            return;
        }
        int result = 0;
        if (msg.what == 7) {
            // arg1 holds the high 32 bits and arg2 the low; the mask stops a negative arg2 such as
            // -1 from sign-extending over the high half.
            long time = ((long) msg.arg1) << 32
                    | ((long) msg.arg2) & 0xffffffffL;
            FrameData data = (FrameData) msg.obj;
            result = videoTextureEncodeAndTransmit(RecorderManager.isFaceFront(),
                    encodeMode, time, data.values, data.flags);
        } else {
            // Holding the lock keeps this encode from running while pushPreviewData hands a new
            // frame to native.
            synchronized (this) {
                result = videoEncodeAndTransmit();
            }
        }
        // Each frame that goes out keeps a live push alive.
        if (result > 0) {
            TimeoutGuard.reset();
        }
        this.handleVideoResult(result);
    }

    private int frameCount = 0;

    private void handleVideoResult(int result) {
        // Zero or negative means failure; positive values, including the 1 sent by the status
        // tick, only refresh the upload time and fps for live and local recording.
        if (result <= 0) {
            String info = "";
            NativeErrorInfo app = lookupError(result);
            if (app != null) {
                result = app.appResult;
                info = app.errorInfo;
                Logger.writeLog("handleVideoEncodeOrNotify->" + result + "---kei" + app.errorInfo);
            } else {
                // With no table match a live push reports -10 and local recording -1.
                if (recordType == 1) {
                    result = -10;
                    info = "推送直播数据失败！";
                } else if (recordType == 2) {
                    result = -1;
                    info = "本地录制失败！";
                }
                Logger.writeLog("handleVideoEncodeOrNotify-live>" + result + "---kei" + info);
            }

            // Only a type other than 1 or 2 can still hold 0 here; it becomes -1, so listeners
            // always get a negative code on failure.
            if (result == 0) {
                Logger.writeLog("recorder.handleVideoEncodeOrNotify->" + result + "--" + info);
                LogUtil.e("recorder.handleVideoEncodeOrNotify->", result + "--" + info);
                result = -1;
            }
            // Stops first as internal, then tells the callback handler, then broadcasts the code
            // and message.
            this.stopRecord(true);
            this.notifyCallback(result);
            Intent sm = RecorderReceiver.createSourceIntent(
                    0, recordType);
            sm.putExtra("result", result);
            sm.putExtra("result_info", info);
            this.context.sendBroadcast(sm);
        } else {
            if (this.recordType == 1
                    || this.recordType == 2) {
                RecorderManager.updateRecordInfo(getRecordUploadedTime(), getRecordFps());
            }
        }
    }

    private native int videoEncodeAndTransmit();

    /**
     * Waiting texture frames are replaced by the newest, and the 64-bit time is split into high
     * and low int args that handleVideoMessage joins back.
     */
    void pushFrame(long time, float[] matrix, int[] ints) {
        synchronized (this) {
            if (started && workHandler != null) {
                workHandler.removeMessages(7);
                FrameData data = new FrameData(matrix, ints);
                workHandler.obtainMessage(7, (int) (time >> 32), (int) time,
                        data).sendToTarget();
            }
        }
    }

    private native int videoTextureEncodeAndTransmit(boolean rearCamera, int mode,
                                                     long time, float[] matrix, int[] ints);

    public native int audioEncodeAndTransmit(short[] data, int size);

    public native int updateOSD(Bitmap bitmap, int w, int h);

    private native int setCountdownTime(long time);

    public native int setAudioMute(boolean mute);

    private native int getRecordUploadedTime();

    private native int getRecordFps();

    private void notifyCallback(int result) {
        // Message what 1 carries the record type in arg1 and the result in arg2.
        if (this.callbackHandler != null) {
            this.callbackHandler.obtainMessage(1, recordType, result).sendToTarget();
        }
    }

    public boolean handleMessage(Message msg) {
        try {
            // After release sets workHandler to null every message is ignored.
            if (this.workHandler != null) {
                switch (msg.what) {
                    case 7:
                    case 4:
                        handleVideoMessage(msg);
                        break;
                    case 5:
                        onStartRecord(String.valueOf(msg.obj));
                        break;
                    case 6:
                        // arg1 1 marks an internal stop; tryBusy sends 0.
                        stopRecord(msg.arg1 == 1);
                        break;
                    case 9:
                        handleVideoResult(1);
                        // Removing before rescheduling keeps a single tick chain, and it ends once
                        // started is false.
                        this.workHandler.removeMessages(9);
                        if (isStarted()) {
                            this.workHandler.sendMessageDelayed(this.workHandler.obtainMessage(9), 800);
                        }
                        break;
                    default:
                        Logger.writeLog(this.toString() + "handleMessage-default" + msg.what);
                        break;
                }
            }
            return true;
        } catch (Exception e) {
            Logger.writeLog(this.toString()
                    + "Check handler" + msg.what + "," + e.getMessage());
            LogUtil.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
            return true;
        }

    }


    private Handler workHandler;
    private int m_nNativeHandle;   //4 bytes
    // native 错误号 -> 应用错误码及提示
    private static final NativeErrorInfo[] errorTable = new NativeErrorInfo[]{
            new NativeErrorInfo(2,
                    -8, "连接服务器失败！"),
            new NativeErrorInfo(3,
                    -10, "推送直播数据失败！"),
            new NativeErrorInfo(4,
                    -11, "打开视频编码器失败！"),
            new NativeErrorInfo(5,
                    -12, "打开音频编码器失败！"),
            new NativeErrorInfo(6,
                    -13, "打开视频解码器失败！"),
            new NativeErrorInfo(7,
                    -14, "打开音频编码器失败！"),
            new NativeErrorInfo(8,
                    -15, "视频编码失败！"),
            new NativeErrorInfo(9,
                    -16, "音频编码失败！"),
            new NativeErrorInfo(10,
                    -17, "视频解码失败！"),
            new NativeErrorInfo(11,
                    -18, "音频编码失败！"),
            new NativeErrorInfo(14,
                    -19, "无效参数！")};

    /**
     * Unknown codes give null, and the caller picks its own code and message.
     */
    public static NativeErrorInfo lookupError(int errNo) {
        // Example: -327683 negates to 327683 = (5 << 16) + 3, so the line is 5 and native error 3
        // maps to app code -10.
        int errorLine = 0;
        // 高 16 位为出错行号，低 16 位为 native 错误号
        if (errNo < -65535) {
            int appErrNo = -errNo;
            errorLine = appErrNo >> 16;
            errNo = (appErrNo & 0xFFFF);
        } else {
            // Any code from -65535 upward, including 0 and positive values, becomes 0, which no
            // entry holds, so null is returned.
            errNo = 0;
        }
        for (int i = 0; i < errorTable.length; i++) {
            if (errorTable[i].nativeErrorNo == errNo) {
                LogUtil.e("Recorder", String.format("errorLine:%d,errorNo:%d,appResult:%d"
                        , errorLine, errorTable[i].nativeErrorNo, errorTable[i].appResult));
                return errorTable[i];
            }
        }
        return null;
    }
}
