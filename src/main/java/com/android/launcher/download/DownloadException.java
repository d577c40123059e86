/*
 * Carries a failed download's message together with the byte count already written, an error code
 * and an HTTP status. The shorter constructors set the missing code and status to 0, and toString
 * adds all three numbers after the usual text.
 */
package com.android.launcher.download;

/**
 * 下载失败。partialLength为已写入的字节数，重试从这里续传（0为从头开始）；
 * 错误码：1取消，6读写错误，7 HTTP错误（httpStatus为服务器返回的状态码）
 */
public class DownloadException extends Exception {

	private final long mPartialLength;
	private final int mErrorCode;
	private final int mHttpStatus;

	public DownloadException(String message, long partialLength, int errorCode, int httpStatus) {
		super(message);
		mPartialLength = partialLength;
		mErrorCode = errorCode;
		mHttpStatus = httpStatus;
	}

	public DownloadException(String message, long partialLength, int errorCode) {
		this(message, partialLength, errorCode, 0);
	}

	public DownloadException(String message, long partialLength) {
		this(message, partialLength, 0, 0);
	}

	public long getPartialLength() {
		return mPartialLength;
	}

	@Override
	public String toString() {
		return super.toString() + " (code " + mErrorCode + ", http " + mHttpStatus
				+ ", partial " + mPartialLength + ")";
	}
}
