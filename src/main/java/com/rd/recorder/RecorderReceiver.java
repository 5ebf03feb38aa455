/*
 * Decodes recorder broadcasts and turns them into typed callbacks. The static factories build the
 * matching intents. onReceive accepts only the RECORDER_MESSAGE action. It reads the integer
 * message type, plus result and result_info, and picks one abstract callback per type. For types
 * 3, 6 and 7 it also uses recordType to choose between a pair of callbacks. Subclasses supply
 * every callback, and anything thrown while decoding or inside a callback is logged rather than
 * rethrown.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

abstract class RecorderReceiver extends BroadcastReceiver {
    private static final String TAG = RecorderReceiver.class.getSimpleName();

    /**
     * The whole body sits inside a try, so a subclass callback that throws is logged and printed,
     * and the exception never escapes to the broadcast dispatcher.
     */
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                // Broadcasts with any other action are ignored without logging.
                if ("com.rd.recorder.RECORDER_MESSAGE".equals(action)) {
                    // A missing type reads as 0, which matches no case and falls to the default
                    // log.
                    int messageType = intent.getIntExtra("com.rd.recorder.messageType", 0);

                    // A missing result becomes -1. For example, createProgressIntent carries no
                    // result, so onStatus receives -1 and a null resultInfo.
                    int result = intent.getIntExtra("result", -1);

                    String resultInfo = intent.getStringExtra("result_info");
                    // Only a result of exactly 0 goes to Logger. The fixed -2, -23 and 2 results
                    // from the error, warning and info factories are not written.
                    if (result == 0) {
                        Logger.writeLog("onReceive:" + result + "---" + resultInfo);
                    }
                    // Dispatch to the callback matching the message type (and record type where given)
                    switch (messageType) {
                        case 1:
                            onStart(context);
                            break;
                        case 2:
                            onStatus(context, result, resultInfo);
                            break;
                        // Type 3 without a result is the source notice for onSourceSet; with one it
                        // splits on recordType: 2 goes to onComplete, 1 to onPrepared, and any other
                        // value, including a missing extra read as 0, calls nothing.
                        case 3: {
                            int recordType = intent.getIntExtra("recordType", 0);
                            if (!intent.hasExtra("result")) {
                                onSourceSet(context, intent.getIntExtra("recorderSourceType", 0), recordType);
                            } else if (recordType == 2) {
                                onComplete(context, result, resultInfo);
                            } else if (recordType == 1) {
                                onPrepared(context, result, resultInfo);
                            }
                            break;
                        }
                        // Type 4 is accepted silently, with no callback and, unlike unknown types,
                        // no log line.
                        case 4:
                            break;
                        // Type 6 comes from createSaveIntent: recordType 2 calls onStopped and 1
                        // calls onSaved. Any other value calls nothing. recorderSourceType is
                        // carried but not read.
                        case 6: {
                            int recordType = intent.getIntExtra("recordType", 0);
                            if (recordType == 2) {
                                onStopped(context, result, resultInfo);
                            } else if (recordType == 1) {
                                onSaved(context, result, resultInfo);
                            }
                            break;
                        }
                        // Type 7 comes from createFinishIntent: recordType 2 calls onPaused and 1
                        // calls onFinished. Any other value calls nothing.
                        case 7: {
                            int recordType = intent.getIntExtra("recordType", 0);
                            if (recordType == 2) {
                                onPaused(context, result, resultInfo);
                            } else if (recordType == 1) {
                                onFinished(context, result, resultInfo);
                            }
                            break;
                        }
                        // Type 9 comes from createResultIntent. Types 9 and 11 both reach
                        // onCancelled with the intent's result and info.
                        case 9:
                            onCancelled(context, result, resultInfo);
                            break;
                        // Type 10 comes from createErrorIntent, so result is -2 unless the sender
                        // changed it.
                        case 10:
                            onError(result, resultInfo);
                            break;
                        case 11:
                            onCancelled(context, result, resultInfo);
                            break;
                        case 12:
                            onWarning(result, resultInfo);
                            break;
                        // Type 13, from createWarningIntent, is a warning like type 12.
                        case 13:
                            onWarning(result, resultInfo);
                            break;
                        // Type 14 comes from createInfoIntent with result 2.
                        case 14:
                            onInfo(result, resultInfo);
                            break;
                        // Type 15 reads no extras; the session end carries no result.
                        case 15:
                            onSessionEnd();
                            break;
                        default:
                            // Types 0, 5 and 8 end up here, along with any type above 15.
                            Log.e(TAG, "Unknown message type：" + messageType);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.writeThrowable(e);
            e.printStackTrace();
        }
    }

    public abstract void onError(int result, String resultInfo);

    public abstract void onWarning(int result, String resultInfo);

    public abstract void onStatus(Context context, int result, String resultInfo);

    public abstract void onStart(Context context);

    public abstract void onSaved(Context context, int result, String resultInfo);

    public abstract void onFinished(Context context, int result, String resultInfo);

    /**
     * Called for a type 3 intent from createSourceIntent that carries no result.
     */
    public abstract void onSourceSet(Context context, int recordSourceType, int recordType);

    public abstract void onStopped(Context context, int result, String resultInfo);

    public abstract void onPaused(Context context, int result, String resultInfo);

    public abstract void onPrepared(Context context, int result, String resultInfo);

    public abstract void onComplete(Context context, int result, String resultInfo);

    public abstract void onCancelled(Context context, int result, String resultInfo);

    public abstract void onInfo(int result, String resultInfo);

    public abstract void onSessionEnd();

    /**
     * Sets only the action and the type extra. The action must match the string checked in
     * onReceive, or the receiver drops the intent.
     */
    private static Intent newIntent(int messageType) {
        Intent intent = new Intent("com.rd.recorder.RECORDER_MESSAGE");
        intent.putExtra("com.rd.recorder.messageType", messageType);
        return intent;
    }

    static Intent createProgressIntent() {
        Intent intent = newIntent(2);
        return intent;
    }

    /**
     * As built it reaches onSourceSet; a caller that adds a result reaches onComplete or onPrepared.
     */
    static Intent createSourceIntent(int recordSourceType, int recordType) {
        Intent intent = newIntent(3);
        intent.putExtra("recorderSourceType", recordSourceType);
        intent.putExtra("recordType", recordType);
        return intent;
    }

    /**
     * Built as type 9, so it reaches onCancelled with the given result and info.
     */
    static Intent createResultIntent(int result, String resultInfo) {
        Intent intent = newIntent(9);
        intent.putExtra("result", result);
        intent.putExtra("result_info", resultInfo);
        return intent;
    }

    /**
     * With recordType 1 this reaches onSaved, and with 2 it reaches onStopped. recorderSourceType
     * is stored but the receiver ignores it for type 6.
     */
    static Intent createSaveIntent(int recordSourceType, int recordType, int result,
                                   String resultInfo) {
        Intent intent = newIntent(6);
        intent.putExtra("recorderSourceType", recordSourceType);
        intent.putExtra("recordType", recordType);
        intent.putExtra("result", result);
        intent.putExtra("result_info", resultInfo);
        return intent;
    }

    /**
     * With recordType 1 this reaches onFinished, and with 2 it reaches onPaused.
     */
    static Intent createFinishIntent(int recordSourceType, int recordType, int result,
                                     String resultInfo) {
        Intent intent = newIntent(7);
        intent.putExtra("recorderSourceType", recordSourceType);
        intent.putExtra("recordType", recordType);
        intent.putExtra("result", result);
        intent.putExtra("result_info", resultInfo);
        return intent;
    }

    static Intent createErrorIntent(String resultInfo) {
        Intent intent = newIntent(10);
        // The fixed result -2 is not 0, so onReceive does not write the error to Logger before
        // calling onError.
        intent.putExtra("result", -2);
        intent.putExtra("result_info", resultInfo);
        return intent;
    }

    static Intent createWarningIntent(String resultInfo) {
        Intent intent = newIntent(13);
        // Type 13 with result -23 reaches onWarning through the same path as type 12.
        intent.putExtra("result", -23);
        intent.putExtra("result_info", resultInfo);
        return intent;
    }

    static Intent createInfoIntent(String resultInfo) {
        Intent intent = newIntent(14);
        // Result 2 passes to onInfo; since it is not 0, the info is not logged.
        intent.putExtra("result", 2);
        intent.putExtra("result_info", resultInfo);
        return intent;
    }
}
