/*
 * Value holder that pairs a native error number and line with an app-level result code and a
 * message, all printed by toString.
 */
package com.rd.recorder;

class NativeErrorInfo {
    public int appResult;
    public int nativeErrorLine;
    public int nativeErrorNo;
    public String errorInfo;

    /**
     * The native line defaults to 0.
     */
    public NativeErrorInfo(int nativeErrorNo, int appResult, String errorInfo) {
        this(nativeErrorNo, appResult, errorInfo, 0);
    }

    @Override
    public String toString() {
        return "NativeErrorInfo [nAppResult="
                + this.appResult
                + ", nNativeErrorNo="
                + this.nativeErrorNo
                + ", strErrorInfo="
                + this.errorInfo
                + ", nNativeErrorLine="
                + this.nativeErrorLine
                + "]";
    }

    /**
     * The argument order is error number, result, message, then line, which differs from the field
     * order.
     */
    public NativeErrorInfo(int nativeErrorNo, int appResult, String errorInfo, int nativeErrorLine) {
        this.nativeErrorNo = nativeErrorNo;
        this.appResult = appResult;
        this.errorInfo = errorInfo;
        this.nativeErrorLine = nativeErrorLine;
    }
}
