package com.android.launcher.download;

import android.content.Context;

import com.android.launcher.LauncherApplication;
import com.android.launcher.log.Log;
import com.android.launcher.net.MyHttpClient;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * This wrapper class is responsible to download a file from an HTTP Server and
 * write it to the given output stream.
 * 
 */
public class HttpDownloader {

    /** Tag used for debugging/logging */
    private static String TAG = "DownloadTask";
    /** Defines the default size used for download chunks and read/write buffers */
    private static final int DEFAULT_CHUNK_SIZE = 4096;
    /** Max times tried to resume download after timeout or connectivity loss/regained */
    private static final int MAX_RETRY = 3;
    /**
     * Minimum milliseconds between progress callbacks.
     */
    private static final int DEFAULT_REFRESH_RATE = 500;

    /** HttpApi used to run HTTP request */
    private MyHttpClient mHttpApi;
    /**
     * Defines the HttpUriRequest used to get the server url, needed to set headers
     * (for example for resuming support).
     */
    private HttpRequestBase mHttpRequest;
    /** Total length in bytes of the current download, including the resumed offset */
    private long totalSize;

    private DownloadTask mDownloadTask;
    /** Notified when download starts, keep downloading and ends */
    private DownloadListener listener = null;
    /** Understand if the download operation has been cancelled */
    private boolean mCancel = false;
    /** Understand if there is request running */
    private boolean mRequest = false;
    
    private Context mContext;

    /**
     * Creates a HttpDownloader with an empty DownloadTask.
     * 
     */
    public HttpDownloader(MyHttpClient httpApi, HttpRequestBase httpRequest) {
        this(new DownloadTask(), httpApi, httpRequest);
    }

    /**
     * Using a DownloadTask to store URL, creates a HttpDownloader that downloads
     * from the DownloadTask URL.
     */
    public HttpDownloader(DownloadTask downloadTask, MyHttpClient httpApi, HttpRequestBase httpRequest) {
        this(downloadTask, httpApi, httpRequest, null);
    }

    /**
     * Using a DownloadTask to store URL, creates a HttpDownloader that downloads
     * from the DownloadTask URL, noticing the DownloadListener for events.
     */
    public HttpDownloader(DownloadTask downloadTask, MyHttpClient httpApi, HttpRequestBase httpRequest,
            DownloadListener downloadListener) {
        mHttpApi = httpApi;
        mHttpRequest = httpRequest;
        mDownloadTask = downloadTask;
        this.listener = downloadListener;
        mContext = LauncherApplication.getInstance().getApplicationContext();
    }

    /** Sets the DownloadListener for this downloader: it will get events from it */
    public void setDownloadListener(DownloadListener downloadListener) {
        this.listener = downloadListener;
    }

    /**
     * Downloads to the given OutputStream. On a DownloadException the download
     * is resumed from the partial length, up to MAX_RETRY attempts in total.
     * 
     * @return the downloaded size
     */
    public long download(OutputStream os) throws Exception {
        // Runs at most MAX_RETRY attempts in all. After a DownloadException the next attempt
        // resumes from the partial length it reports; a reported length of 0 restarts from
        // scratch.
        long downloadedSize = 0;
        boolean download = true;
        int maxretry = MAX_RETRY;
        // Each attempt closes the stream it writes to, so the attempts share one that leaves os
        // open; os is closed once the last attempt is over, however it ended.
        OutputStream attempt = new FilterOutputStream(os) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };
        try {
            do {
                maxretry--;
                try {
                    if (downloadedSize == 0) {
                        // -1 means no Range header, so the full body is requested.
                        downloadedSize = download(attempt, -1);
                        download = false;
                    } else {
                        Log.d(TAG, "Resuming download at " + downloadedSize);
                        downloadedSize = download(attempt, downloadedSize);
                        download = false;
                    }
                } catch (DownloadException de) {
                    if (maxretry > 0) {
                        download = true;
                        downloadedSize = de.getPartialLength();
                        continue;
                    }
                    // When retries run out, the last DownloadException is rethrown. Other
                    // exceptions are never retried.
                    throw de;
                }
            } while (download == true);
        } finally {
            os.close();
        }
        return downloadedSize;
    }

    /** Support resume method available already returning the downloaded size */
    public long resume(OutputStream os, long downloadedSize) throws Exception {
        return download(os, downloadedSize);
    }

    /** Stop current download calling abort on HttpRequestBase object */
    public void cancel() {
        Log.d(TAG, "Cancelling current download");
        mCancel = true;
        if (mRequest == true) {
            mHttpRequest.abort();
        }
    }

    boolean isDownloadCancelled() {
        return mCancel;
    }
    boolean isDownloading() {
    	return mRequest;
    }

    /**
     * Download from server to the given OutputStream. If total download is done
     * return the total bytes read.
     * 
     */
    public long download(OutputStream os, long downloadedSize) throws Exception {
        // Resume offset, counted in transfer so progress covers the whole file. Example: offset
        // 1000 plus 4096 read gives 5096.
        long transfer = downloadedSize > 0 ? downloadedSize : 0;// bytes already written to the stream
        int httpResponse;
        boolean resume = false;
        boolean rangeNotSatisfiable = false;
        HttpEntity httpResp = null;
        // Resets any cancel left over from earlier, so a cancel issued before this call does not
        // take effect.
        mCancel = false;
        InputStream is = null;
        boolean errorWritingStream = false;
        boolean cancelled = false;
        try {
            if (downloadedSize > 0) {
                // we got a partial download we resume it.
                mHttpRequest.setHeader("Range", "bytes=" + downloadedSize + "-");
                resume = true;
            } else {
                mHttpRequest.removeHeaders("Range");
            }
            mRequest = true;
            HttpResponse httpResponse2 = mHttpApi.executeHttpRequest(mHttpRequest);// execute the request.
            
            httpResponse = httpResponse2.getStatusLine().getStatusCode();
            Log.d(TAG, "Response is: " + httpResponse);
            httpResp = httpResponse2.getEntity();
            // Content length is for the remaining range only, so the offset is added back. An
            // unknown length of -1 makes the total one short of the offset.
            totalSize = (downloadedSize > 0 ? downloadedSize : 0) + httpResp.getContentLength();
            
            // update length of the download
            if (mDownloadTask.taskSize > 0) {
                if (mDownloadTask.taskSize != totalSize) {
                    mDownloadTask.taskSize = totalSize;
                    mDownloadTask.updateState(mContext, DownloadTask.STATE_ONGOING);
                }
            } else {
                mDownloadTask.taskSize = totalSize;
                mDownloadTask.updateState(mContext, DownloadTask.STATE_ONGOING);
            }
            
            if (listener != null) {
                listener.downloadStarted(mDownloadTask, totalSize);
            }

            if (resume) {
                if (httpResponse != 206) {
                    // A 416 means the requested range begins at or past the end of the file, so
                    // the file is taken as complete and no body is read.
                    if (httpResponse != 416) {
                        Log.d(TAG, "Server refused resuming download");
                        throw new Exception("Cannot resume download");
                    }
                    // 416: the requested range starts at or beyond the end of the file
                    rangeNotSatisfiable = true;
                }
            } else if (httpResponse != 200) {//if got other from 200 we consider an unrecoverable error.
                Log.e(TAG, "Http request failed. Server replied: " + httpResponse 
                		+ ", url:" + mDownloadTask.downloadUrl);
                // A non-200 first request gets partial length 0, so any retry starts over from the
                // beginning.
                throw new DownloadException("HTTP error code: " 
                		+ httpResponse, 0L, 7, httpResponse);
            }

            if (!rangeNotSatisfiable) {
                byte buffer[] = new byte[DEFAULT_CHUNK_SIZE];
                int read;
                long lastListened = 0;
                is = new InputStreamWrapper(httpResp.getContent(), httpResp);// get data from server
                while ((read = is.read(buffer)) != -1) {
                    // This is checked after a read returns, so a cancel drops the chunk just read
                    // instead of writing it.
                    if (isDownloadCancelled()) {
                        break;
                    }
                    try {
                        os.write(buffer, 0, read);
                    } catch (IOException ioe) {
                        Log.e(TAG, "Cannot write output stream", ioe);
                        errorWritingStream = true;
                        break;
                    }
                    transfer += read;
                    long now = System.currentTimeMillis();
                    // Progress is throttled by wall-clock time. Because lastListened starts at 0,
                    // the first chunk always reports.
                    if (listener != null && (now - lastListened) > DEFAULT_REFRESH_RATE) {
                        lastListened = now;
                        listener.downloadProgress(mDownloadTask, transfer, totalSize);
                    }
                }
            }
        } catch (IOException ex) {
            // Aborting the request surfaces as an IOException. It is turned into a cancellation
            // carrying the bytes written, which the outer loop resumes from.
            if (isDownloadCancelled()) {
            	throw new DownloadException("Download cancelled", transfer, 1);
            }
            Log.e(TAG, "Http download failed with a io error " + transfer, ex);
            throw new DownloadException(ex.getMessage(), transfer, 6);
        } finally {
            // mCancel is cleared here, so its state is kept in cancelled for the check after
            // this block.
            mRequest = false;
            cancelled = mCancel;
            mCancel = false;
            // The stream is closed even on success; the retry loop hands in one whose close leaves
            // its own stream open.
            try {// before exit, close the output stream if assigned
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // close input stream if assigned
            try {
                if (is != null) {
                    is.close();
                } else if (httpResp != null) {
                    EntityUtils.consume(httpResp);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (rangeNotSatisfiable) {
            // A satisfied range returns the prior offset without firing downloadEnded.
            return downloadedSize;
        }
        if (cancelled) {// download not finished correclty.
        	throw new DownloadException("Download cancelled", transfer, 1);
        }
        if (errorWritingStream) {
        	throw new DownloadException("Cannot write output stream", transfer, 6);
        }
        if (listener != null) {//notify end download
            listener.downloadEnded(mDownloadTask);
        }
        return transfer;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * DownloadListener needs to notify starts, keep ended of a downloading
     * and ends of a download.
     */
    public interface DownloadListener {
        public void downloadStarted(DownloadTask downloadTask, long totalLength);
        public void downloadProgress(DownloadTask downloadTask, long currentLength, long totalLength);
        public void downloadEnded(DownloadTask downloadTask);
    }
    
    /**
     * Closing this stream also consumes the entity, so the connection is released back to the
     * client.
     */
    private class InputStreamWrapper extends InputStream {
        private InputStream is;
        private HttpEntity entity;

        public InputStreamWrapper(InputStream ip, HttpEntity entity) {
            this.is = ip;
            this.entity = entity;
        }

        @Override
        public int available() throws IOException {
            return is.available();
        }

        @Override
        public void close() throws IOException {
            is.close();
            entity.consumeContent();
        }

        @Override
        public void mark(int readlimit) {
            is.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return is.markSupported();
        }

        @Override
        public int read() throws IOException {
            return is.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return is.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return is.read(buffer, offset, length);
        }

        @Override
        public void reset() throws IOException {
            is.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return is.skip(n);
        }
    }
}
