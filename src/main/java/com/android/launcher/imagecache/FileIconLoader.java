/*
 * Loads icons off the main thread and keeps them in a static, process-wide cache of soft
 * references. A cache hit is set on the view at once. A miss records the view in the pending map
 * and posts one request to the main-thread handler. That handler starts the loader thread on
 * demand, which fills each NEEDED holder for the pending requests and posts back. The main thread
 * then sets whatever is now cached, notifies the listener and asks for another round while views
 * remain pending. Holders move through NEEDED, LOADING and LOADED, and pause, resume and stop gate
 * this cycle.
 */
package com.android.launcher.imagecache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.BitmapUtil;
import com.android.launcher.BubbleTextView;
import com.android.launcher.LauncherApplication;
import com.android.launcher.net.HttpController;
import com.android.launcher.util.MD5Util;
import com.obvivio.launcher.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class FileIconLoader implements Handler.Callback {

    private static final String LOADER_THREAD_NAME = "FileIconLoader";

    /**
     * A cache of image holders, which keep their bitmaps by soft reference.
     */
    private static final ConcurrentHashMap<String, ImageHolder> mImageCache = new ConcurrentHashMap<String, ImageHolder>();

    /**
     * A map from the view showing an icon to the icon it is waiting for.
     */
    private final ConcurrentHashMap<View, FileId> mPendingRequests = new ConcurrentHashMap<View, FileId>();

    /**
     * Handler constants.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;

    /**
     * Posted by the loader thread after each pass and handled on the main thread by
     * processLoadedIcons.
     */
    private static final int MESSAGE_ICON_LOADED = 2;

    private Context mContext;

    /**
     * Thread responsible for loading icons in the background. Created upon
     * the first request.
     */
    private LoaderThread mLoaderThread;

    /**
     * A gate to make sure we only send one instance of MESSAGE_REQUEST_LOADING at a time.
     */
    private boolean mLoadingRequested;

    /**
     * Flag indicating if the image loading is paused.
     */
    private boolean mPaused;

    /**
     * Bound to the main looper, so handleMessage below runs on the main thread and may touch
     * views.
     */
    private Handler mMainThreadHandler;

    private IconLoadFinishListener iconLoadListener;

    public FileIconLoader(Context context,IconLoadFinishListener listerner) {
        mContext = context;
        iconLoadListener = listerner;
        mMainThreadHandler = new Handler(mContext.getMainLooper(), this);
    }

    /**
     * Returns true only on a cache hit, after the bitmap is set on the view and the listener is
     * told. On a miss the view is mapped to the new FileId, replacing any older request for it,
     * and loading is requested unless paused.
     */
    public boolean loadIcon(View fileImage, int type, long id, String downloadUrl,boolean iconCorner) {
        Bitmap bitmap = loadCachedIcon(fileImage, type, id, downloadUrl,iconCorner);
        if (bitmap == null) {
            FileId fileId = new FileId(type, id, downloadUrl,iconCorner);
            mPendingRequests.put(fileImage, fileId);
            if (!mPaused) {
                // Send a request to start loading icons
                requestLoading();
            }
        } else {
            FileId fileId = new FileId(type, id, downloadUrl,iconCorner);
            mPendingRequests.remove(fileImage);
            iconLoadListener.onIconLoadFinished(fileImage, fileId,bitmap);
        }
        return bitmap != null;
    }
    
    /**
     * Same flow for a theme resource: the FileId carries type -2, the theme id as id and the
     * resource id as text. On a miss it also carries the Resources, which is what marks it as a
     * theme request for processLoadedIcons and the loader thread. Example: theme 3, resource 7
     * uses cache key "3_7".
     */
    public boolean loadThemeIcon(View fileImage, int themeID, Resources res,int resID) {
        Bitmap bitmap = loadThemeCachedIcon(fileImage,themeID,resID);
        if (bitmap == null) {
            FileId fileId = new FileId(-2,themeID,String.valueOf(resID),false);
            fileId.setResources(res);
            mPendingRequests.put(fileImage, fileId);
            if (!mPaused) {
                // Send a request to start loading icons
                requestLoading();
            }
        } else {
            FileId fileId = new FileId(-2,themeID,String.valueOf(resID),false);
            mPendingRequests.remove(fileImage);
            iconLoadListener.onIconLoadFinished(fileImage, fileId,bitmap);
        }
        return bitmap != null;
    }

    public void cancelRequest(View view) {
        mPendingRequests.remove(view);
    }

    /**
     * mPaused stays true afterwards, so nothing loads until resume, which creates a new loader
     * thread on demand because the field is nulled here.
     */
    public void stop() {
        pause();
        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        clear();
    }

    /**
     * The image cache is static, so this empties it for every loader instance.
     */
    public void clear() {
        mPendingRequests.clear();
        mImageCache.clear();
    }

    public void pause() {
        mPaused = true;
    }

    /**
     * Requests made while paused were recorded but not sent; they are sent now if any view is
     * still pending.
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    public interface IconLoadFinishListener {
        public void onIconLoadFinished(View view,FileId fileId,Bitmap bitmap);
    }
    
    /**
     * One request, also used to rebuild its cache key; for theme requests id holds the theme id
     * and downloadUrl the resource id as text.
     */
    public static class FileId {
        public int type;
        public long id;
        public String downloadUrl;
        public boolean corner;
        public Resources res;
        public FileId(int type, long id, String downloadUrl,boolean corner) {
        	this.type = type;
        	this.id = id;
        	this.downloadUrl = downloadUrl;
        	this.corner = corner;
        }
        public void setResources(Resources res) {
            this.res = res;
        }
    }

    /**
     * Request the loader thread to load the icons
     */
    private void requestLoading() {
        // The gate is cleared only when the main handler takes the message, so any number of calls
        // before then post a single MESSAGE_REQUEST_LOADING.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Starts the loader thread on a loading request and applies loaded
     * icons to their views once the loader thread reports back.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared first so requests made after this point can post a new message.
                mLoadingRequested = false;
                if (!mPaused) {
                    // Created lazily on the first request after construction or stop.
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread();
                        mLoaderThread.start();
                    }
                    mLoaderThread.requestLoading();
                }
                return true;
            }
            case MESSAGE_ICON_LOADED: {
                // While paused, loaded icons stay cached and their views stay pending until resume
                // starts another round.
                if (!mPaused) {
                    processLoadedIcons();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Processes requests on the main thread.
     */
    private void processLoadedIcons() {
        // Assign the icons that are already in the cache to their pending views
        for (Iterator<View> iterator = mPendingRequests.keySet().iterator(); iterator.hasNext();) {
            // The key-set iterator of a ConcurrentHashMap does not throw when other threads change
            // the map during the walk, and its remove deletes the entry.
            View view = iterator.next();
            FileId fileId = mPendingRequests.get(view);
            Bitmap bitmap = null;
            // A Resources object marks a theme request, whose resource id is parsed back from
            // downloadUrl.
            if(fileId.res != null) {
                bitmap = loadThemeCachedIcon(view, (int)fileId.id, Integer.valueOf(fileId.downloadUrl));
            } else {
                bitmap = loadCachedIcon(view, fileId.type, fileId.id, fileId.downloadUrl,fileId.corner);
            }
            // A view leaves the pending map only after its bitmap is set on it; views without a
            // cached icon wait for the next round.
            if (bitmap != null) {
                iterator.remove();
                iconLoadListener.onIconLoadFinished(view, fileId,bitmap);
            }

        }
        // Keeps cycling through the loader thread for as long as any view is pending.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Besides the lookup, this sets the bitmap on the view when found, and otherwise marks the
     * holder NEEDED so the next loader pass fetches it. Example: a LOADED holder whose soft
     * reference was cleared fails setImageView, drops to NEEDED and is loaded again.
     */
    public Bitmap loadCachedIcon(View view, int type, long id, String downloadUrl,boolean iconCorner) {
        ImageHolder holder = mImageCache.get(getImageCacheKey(type, id, downloadUrl,iconCorner));
        if (holder == null) {
            holder = new ImageHolder();
            mImageCache.put(getImageCacheKey(type, id, downloadUrl,iconCorner), holder);
        } else if (holder.state == ImageHolder.LOADED) {
            // The bitmap has already been loaded
            if (holder.isNull()) {
                // A LOADED holder without a bitmap means the load produced null; it is returned as
                // a miss without being reset to NEEDED.
                return null;
            }

            // Assign the image
            if (holder.setImageView(view)) {
                return holder.getIcon();
            }
        }

        // Mark the image as needed so the loader thread picks it up
        holder.state = ImageHolder.NEEDED;
        return null;
    }
    
    public Bitmap loadThemeCachedIcon(View view,int themeID,int resID) {
    	Bitmap b = null;
        ImageHolder holder = mImageCache.get(getThemeImageCacheKey(themeID, resID));
        if (holder == null) {
            holder = new ImageHolder();
            mImageCache.put(getThemeImageCacheKey(themeID, resID), holder);
        } else if (holder.state == ImageHolder.LOADED) {
            if (holder.isNull()) {
                return b;
            }
            if (holder.setImageView(view)) {
                return holder.getIcon();
            }
        }
        holder.state = ImageHolder.NEEDED;
        return b;
    }

    private String getImageCacheKey(int type, long id, String downloadUrl,boolean iconCorner) {
        // Example: type 1, id 0, url u, no corner gives "1_0_u_false", so the same url with and
        // without the corner flag gets separate holders.
        return type + "_" + id + "_" + downloadUrl+"_"+iconCorner;
    }
    
    private String getThemeImageCacheKey(int themeID,int resID) {
        return themeID + "_" + resID;
    }

    /**
     * A holder for a bitmap. Can be in a pending state if the bitmap has not been loaded yet.
     */
    private static class ImageHolder {
        public static final int NEEDED = 0;

        public static final int LOADING = 1;

        public static final int LOADED = 2;

        /**
         * A new holder starts at the int default 0, which is NEEDED.
         */
        int state;

        /**
         * Null after a load that produced no bitmap; otherwise a soft reference whose referent the
         * garbage collector may clear under memory pressure.
         */
        SoftReference<Bitmap> bitmapRef;

        /**
         * True only after a load that produced no bitmap, not when the soft reference was cleared.
         */
        public boolean isNull() {
            return (bitmapRef == null);
        }

        public Bitmap getIcon() {
            return bitmapRef.get() == null ? null : bitmapRef.get();
        }

        public void setImage(Object bitmap) {
            bitmapRef = bitmap == null ? null : new SoftReference<Bitmap>((Bitmap) bitmap);
        }

        /**
         * Callers must check isNull first, since bitmapRef is null after such a load. Returns
         * false when the referent was cleared; for a view of none of the three kinds nothing is
         * set, but true is returned.
         */
        public boolean setImageView(View view) {
            if (bitmapRef.get() == null) {
                return false;
            }
            if(view instanceof ImageView) {
                ((ImageView)view).setImageBitmap(bitmapRef.get());
            } else if(view instanceof BubbleTextView) {
                ((BubbleTextView)view).setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(bitmapRef.get()));
            } else if(view instanceof TextView) {
                ((TextView)view).setCompoundDrawablesWithIntrinsicBounds(null,new BitmapDrawable(bitmapRef.get()),null,null);
            }
            return true;
        }

    }

    /**
     * Thread that runs in the background and loads icons into the image cache.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        /**
         * Created on the first requestLoading call; getLooper waits until the started thread has
         * prepared its looper.
         */
        private Handler mLoaderThreadHandler;

        public LoaderThread() {
            super(LOADER_THREAD_NAME);
        }

        /**
         * Sends a message to this thread to load requested icons.
         */
        public void requestLoading() {
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads icons and then sends a message
         * to trigger UI update to set the icon.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // Walks every pending request over a weakly consistent view that tolerates changes
            // made by the main thread during the pass. Only NEEDED holders are loaded, so a holder
            // already LOADING or LOADED is not fetched twice.
            for (FileId sFileId : mPendingRequests.values()) {
                ImageHolder holder = null;
                if(sFileId.res != null) {
                    holder = mImageCache.get(getThemeImageCacheKey((int)sFileId.id, Integer.valueOf(sFileId.downloadUrl)));
                } else {
                    holder = mImageCache.get(getImageCacheKey(sFileId.type,sFileId.id, sFileId.downloadUrl,sFileId.corner));
                }
                if (holder != null && holder.state == ImageHolder.NEEDED) {
                    if(sFileId.res == null) {
                        holder.state = ImageHolder.LOADING;
                        holder.setImage(getImageThumbnail(sFileId.type,sFileId.id,sFileId.downloadUrl,sFileId.corner));
                        holder.state = ImageHolder.LOADED;
                        // Putting the holder back restores it if the cache was cleared while it
                        // loaded.
                        mImageCache
                                .put(getImageCacheKey(sFileId.type,sFileId.id, sFileId.downloadUrl,sFileId.corner),
                                        holder);
                    } else {
                        // Theme icons are loaded one per message
                        try {
                            holder.state = ImageHolder.LOADING;
                            // The resource id is parsed from downloadUrl; on any failure the
                            // request is removed so processLoadedIcons stops keeping it pending,
                            // and its holder stays LOADING.
                            holder.setImage(BitmapUtil.drawableToBitmap(sFileId.res.getDrawable(Integer.valueOf(sFileId.downloadUrl))));
                            holder.state = ImageHolder.LOADED;
                            mImageCache
                                    .put(getThemeImageCacheKey((int)sFileId.id, Integer.valueOf(sFileId.downloadUrl)),
                                            holder);
                        } catch(Exception e){
                            e.printStackTrace();
                            mPendingRequests.values().remove(sFileId);
                        }
                        // Ends the pass after one theme icon, loaded or failed; the others follow
                        // in the rounds that processLoadedIcons requests.
                        break;
                    }
                }
            }

            // Send a request to the UI thread to use the loaded icons
            mMainThreadHandler.sendEmptyMessage(MESSAGE_ICON_LOADED);
            return true;
        }
    }

    /**
     * Builds a bitmap without using the memory cache. Contact icons come from the contact's photo
     * when id > 0, otherwise from a built-in drawable. Every other type reads the file named by
     * the MD5 of the url in the image cache directory, downloading it first when missing.
     */
    public Bitmap getImageThumbnail(int type, long id,String downloadUrl,boolean iconCorner) {
        Bitmap bitmap = null;
        if (type == FileIconHelper.TYPE_CONTACT_ICON) {
            InputStream input = null;
            if (id > 0) {
                ContentResolver resolver = mContext.getContentResolver();
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
                bitmap = BitmapFactory.decodeStream(input);
            } else {
            	bitmap = BitmapFactory.decodeResource(mContext.getResources(),
            			R.drawable.icon_search_contact);
            }
        } else {
            // downloadThumbnail builds the same path, so the file it downloads is the one decoded
            // here; both must keep the same naming.
            File sFile = new File(LauncherApplication.getInstance().getImageCacheDir() + File.separator +MD5Util.getMD5(downloadUrl));
            if (sFile != null && sFile.exists()) {
                bitmap = decodeImage(type, id, sFile.getPath(),iconCorner);
            } else {
                bitmap = downloadThumbnail(type, id, downloadUrl,iconCorner);
            }
        }
        return bitmap;
    }
    
    private Bitmap downloadThumbnail(int type, long id,String downloadUrl,boolean iconCorner) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(downloadUrl)) {
            // Only a reported success is decoded; otherwise null is returned, which the loader
            // stores as a LOADED holder without a bitmap.
            boolean downSuccess = HttpController.getInstance().downloadThumbnail(downloadUrl);
            if (downSuccess) {
                String path = LauncherApplication.getInstance().getImageCacheDir() + File.separator +MD5Util.getMD5(downloadUrl);
                bitmap = decodeImage(type, id, path,iconCorner);
            }
        }
        return bitmap;
    }

    /**
     * TYPE_ICON, TYPE_VIDEO_ICON and TYPE_CLEAN_AD pass the decoded file through their BitmapUtil
     * builders; other types return the raw decode.
     */
    private Bitmap decodeImage(int aType, long aId, String aPath,boolean iconCorner) {
        Bitmap bitmap = null;
        Bitmap result = null;
        try {
            bitmap = BitmapFactory.decodeFile(aPath);
            if (bitmap != null) {
                if (aType == FileIconHelper.TYPE_ICON) {
                	result = BitmapUtil.createIconBitmap(bitmap, mContext);
                } else if (aType == FileIconHelper.TYPE_VIDEO_ICON) {
                    result = BitmapUtil.createVideoIconBitmap(new BitmapDrawable(bitmap), mContext);
                } else if(aType == FileIconHelper.TYPE_CLEAN_AD) {
                    result = BitmapUtil.createCleanAdBitmap(new BitmapDrawable(bitmap), mContext);
                } else {
                    result = bitmap;
                }

                // The raw decode is recycled only when a builder returned a different bitmap, so a
                // type that returns the raw bitmap never hands back a recycled one.
                if (bitmap != result) {
                    BitmapUtil.recycleBitmap(bitmap);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // After an out-of-memory error the decode and build are tried once more; a second such
            // error yields null.
            try {
                if (aType == FileIconHelper.TYPE_ICON) {
                    result = BitmapUtil.createIconBitmap(BitmapFactory.decodeFile(aPath), mContext);
                } else if (aType == FileIconHelper.TYPE_VIDEO_ICON) {
                    result = BitmapUtil.createVideoIconBitmap(new BitmapDrawable(BitmapFactory.decodeFile(aPath)), mContext);
                    return result;
                } else if(aType == FileIconHelper.TYPE_CLEAN_AD) {
                    result = BitmapUtil.createCleanAdBitmap(new BitmapDrawable(BitmapFactory.decodeFile(aPath)), mContext);
                } else {
                    result = BitmapFactory.decodeFile(aPath);
                }
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
                result = null;
            }
        }
        return result;
    }

}
