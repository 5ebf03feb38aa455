/*
 * Recorder event callbacks, most carrying a result code and a message. onGetRecordStatus reports
 * status, progress type and length.
 */
package com.rd.recorder;

public interface IRecorderListener {
	
	/** 初始化预览界面 */
	void onPrepared(int what,String msg);
	
	/** 录制开始 */
	void onRecordBegin(int what,String msg);

	/** 录制结束 */
	void onRecordEnd(int what,String msg);
	
	/** CAMERA失败 */
	void onCamera(int what,String msg);
	/** 权限不足 */
	void onPermissionFailed(int what,String msg);
	
	void onGetRecordStatus(int status,int typeProgress,int length);
	/**录制失败*/
    void onRecordFailed(int what,String msg);
    
    void onScreenShot(int what,String msg);
    
    void onReconnection(int what,String msg);
}
