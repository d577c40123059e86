/*
 * Lazily created singleton that sends icon requests to one FileIconLoader and receives its
 * completions. The setIcon overloads all end in the five-argument version. It checks the
 * parameters, drops any earlier request for the same view and asks the loader for the icon. A
 * cached icon is set on the view at once and returned; otherwise null comes back and the icon
 * arrives later through onIconLoadFinished. Each completion first shows any frame mapped to the
 * view, then goes to the optional IconLoadFinish callback, while getIconSync skips the queue and
 * builds the bitmap on the calling thread.
 */
package com.android.launcher.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.LauncherApplication;
import com.android.launcher.imagecache.FileIconLoader.FileId;

import java.util.HashMap;

public class FileIconHelper implements FileIconLoader.IconLoadFinishListener {

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_ICON = 1;
    public static final int TYPE_CONTACT_ICON = 2;
    public static final int TYPE_VIDEO_ICON = 3;
    public static final int TYPE_CLEAN_AD = 4;
    
    private IconLoadFinish mCallBack;

    private Context mContext;

    private FileIconLoader mIconLoader;

    private static FileIconHelper mInstance = null;

    /**
     * Synchronized so concurrent first calls create a single instance; the constructor needs
     * LauncherApplication to exist already.
     */
    public synchronized static FileIconHelper getInstance() {
        if (mInstance == null) {
            mInstance = new FileIconHelper();
        }
        return mInstance;
    }

    private FileIconHelper() {
        mContext = LauncherApplication.getInstance().getApplicationContext();
        // The helper is the loader's listener, so every finished load, whether a cache hit or a
        // background load, comes through onIconLoadFinished.
        mIconLoader = new FileIconLoader(mContext,this);
    }
    
    /**
     * Only one callback is kept; a later call replaces it, and null stops forwarding.
     */
    public void setIconLoadCallback(IconLoadFinish extraCB) {
        mCallBack = extraCB;
    }

    public Bitmap setIcon(ImageView fileImage, int type, String downloadUrl) {
        return setIcon(fileImage, type, 0, downloadUrl, false);
    }
    
    public Bitmap setIcon(ImageView fileImage, String downloadUrl,boolean iconCorner) {
    	return setIcon(fileImage, TYPE_ICON, 0, downloadUrl, iconCorner);
    }
    
    public Bitmap setIcon(View fileImage, int type, long id) {
        return setIcon(fileImage, type, id, null, false);
    }
    
    /**
     * Returns a bitmap only when it was already cached and has now been set on the view; null
     * means the parameters failed checkParams or the icon will be applied later. Example:
     * TYPE_ICON with an empty url returns null without touching the view.
     */
    public Bitmap setIcon(View fileImage, int type, long id, String downloadUrl,boolean iconCorner) {
        boolean needLoad = checkParams(type, id, downloadUrl);
        if (needLoad) {
            // Clear the previous drawable before a new icon is loaded
            if(!(fileImage instanceof ImageView) && fileImage instanceof TextView) {
            	((TextView)fileImage).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            // Removes any request still pending for this view, so a reused view does not later
            // receive the icon it asked for before.
            mIconLoader.cancelRequest(fileImage);
            if (mIconLoader.loadIcon(fileImage,type,id,downloadUrl,iconCorner)) {
                // loadIcon returned true, so the bitmap is cached; this second lookup returns it
                // and sets it on the view again.
                Bitmap bitmap = mIconLoader.loadCachedIcon(fileImage,type,id,downloadUrl,iconCorner);
                return bitmap;
            }
        }
        return null;
    }
    
    public Bitmap setThemeIcon(View fileImage,int themeID,Resources res,int resID) {
        mIconLoader.cancelRequest(fileImage);
        if (mIconLoader.loadThemeIcon(fileImage,themeID,res,resID)) {
            Bitmap bitmap = mIconLoader.loadThemeCachedIcon(fileImage,themeID,resID);
            return bitmap;
        }
        return null;
    }

    /**
     * Contact icons need id > 0; every other type needs a non-empty url. Example:
     * TYPE_CONTACT_ICON with id 0 gives false even when a url is passed.
     */
    private boolean checkParams(int type, long id, String downloadUrl) {
        boolean result = false;
        switch (type) {
            case TYPE_CONTACT_ICON:
                if (id > 0) {
                    result = true;
                }
                break;
            default:
            	if(TextUtils.isEmpty(downloadUrl)) {
            		result = false;
            	} else {
            		result = true;
            	}
            	break;
        }
        return result;
    }

    /**
     * The throwaway ImageView serves only as the request key, so the result is non-null only on a
     * cache hit.
     */
    public Bitmap getIcon(long id, String downloadUrl) {
        ImageView view = new ImageView(mContext);
        return setIcon(view, FileIconHelper.TYPE_ICON, id, downloadUrl, false);
    }
    
    public Bitmap getIconSync(String downloadUrl) {
        return getIconSync(TYPE_ICON, 0, downloadUrl);
    }
    
    public Bitmap getIconSync(int type,long id,String downloadUrl) {
    	return getIconSync(type,id,downloadUrl,false);
    }
    
    /**
     * Decodes, and downloads when the file is not in the image cache directory, on the calling
     * thread, without using the pending map or the memory cache.
     */
    public Bitmap getIconSync(int type,long id,String downloadUrl,boolean iconCorner) {
        if(TextUtils.isEmpty(downloadUrl)) {
            return null;
        }
        return mIconLoader.getImageThumbnail(type, 1, downloadUrl,iconCorner);
    }

    /**
     * Maps a view to a frame that stays hidden until that view's icon arrives; each entry is shown
     * and removed once.
     */
    private static HashMap<ImageView,ImageView> imageFrames = new HashMap<ImageView,ImageView>();

    /**
     * Called on the main thread after a background load, or directly from loadIcon on a cache hit.
     */
    @Override
    public void onIconLoadFinished(View view, FileId fileId,Bitmap bitmap) {
        ImageView iv = imageFrames.get(view);
        if(iv != null) {
            iv.setVisibility(View.VISIBLE);  
            imageFrames.remove(view);
        }
        onIconLoadFinish(view, fileId,bitmap);
    }
    
    private void onIconLoadFinish(View view, FileId fileId,Bitmap bitmap) {
        if(mCallBack != null) {
            mCallBack.onIconLoadFinish(view, fileId, bitmap);
        }
    }

    /**
     * Also empties the loader's static image cache, so later requests decode or download again.
     */
    public void clear() {
        imageFrames.clear();
        mIconLoader.clear();
    }
    
    public interface IconLoadFinish {
        void onIconLoadFinish(View view, FileId fileId,Bitmap bitmap);
        void onIconLoadFailure(View view,FileId fileId);
    }
}
