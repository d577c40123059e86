package com.android.launcher.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.LauncherAppState;
import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.SearchApp;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.download.DownloadUtil;
import com.android.launcher.util.PackageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvivio.launcher.R;

/**
 * One app icon with its name in the search panel's blocks and the cleaning screen: a server's
 * recommended app (SearchApp, marked for download while it is not installed) or an app of the
 * launcher (ItemInfo). The item is the view's tag, which the click handlers read.
 */
public class AppView extends FrameLayout {

	private final ImageView mIcon;
	private final ImageView mDownload;
	private final TextView mName;

	public AppView(Context context) {
		super(context);
		// The layout must hold app_icon, app_download and app_name.
		View.inflate(context, R.layout.clean_app_item, this);
		mIcon = (ImageView) findViewById(R.id.app_icon);
		mDownload = (ImageView) findViewById(R.id.app_download);
		mName = (TextView) findViewById(R.id.app_name);
	}

	/** A recommended app: its icon comes from the server. */
	public void setData(SearchApp app) {
		setTag(app);
		mName.setText(app.title);
		ImageLoader.getInstance().displayImage(app.iconurl, mIcon);
		// Must come after setTag, which this reads.
		refreshDownloadVisible();
	}

	/** An app of the launcher, e.g. a recently used one. */
	public void setItemData(ItemInfo item) {
		setTag(item);
		mName.setText(item.title);
		// Other items leave the icon the view showed before.
		if (item instanceof ShortcutInfo) {
			mIcon.setImageBitmap(((ShortcutInfo) item).getIcon(LauncherAppState.getInstance().getIconCache()));
		}
		// Launcher items are installed, so they get no download mark.
		mDownload.setVisibility(View.GONE);
	}

	/** Hands the recommended app to the download code (its type names the source). */
	public void startDownload() {
		// Only valid after setData. A view filled by setItemData has an ItemInfo tag, and this
		// cast throws.
		SearchApp app = (SearchApp) getTag();
		DownloadUtil.getInstance().downloadUrlWithPkg(getContext(), app.type, app.apkurl, app.pkgname, app.title, false);
	}

	/** The download mark shows while the recommended app is not installed. */
	public void refreshDownloadVisible() {
		// Does nothing for launcher items. Call again after an install to hide the mark.
		if (getTag() instanceof SearchApp) {
			boolean installed = PackageUtil.isInstalledApk(getContext(), ((SearchApp) getTag()).pkgname);
			mDownload.setVisibility(installed ? View.GONE : View.VISIBLE);
		}
	}
}
