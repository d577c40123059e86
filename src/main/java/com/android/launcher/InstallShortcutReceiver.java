package com.android.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.LauncherSettings;
import com.obvivio.launcher.R;

/**
 * Takes com.android.launcher.action.INSTALL_SHORTCUT: the shortcut goes to the first free cell of
 * the running launcher's pages; with "duplicate" false, not when one for the same intent exists.
 */
public class InstallShortcutReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent data) {
		final Launcher launcher = LauncherAppState.getInstance().getLaunche();
		Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// With no running launcher, or no intent to launch, the request is dropped.
		if (launcher == null || intent == null) {
			return;
		}
		if (launcher.isWorkspaceLocked()) {
			// The pages are still loading: try again once they are shown
			launcher.getHandler().postDelayed(new Runnable() {
				public void run() {
					onReceive(context, data);
				}
			}, 500);
			return;
		}
		String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		// A missing "duplicate" extra counts as true, so duplicates are allowed unless the sender
		// says otherwise.
		if (!data.getBooleanExtra("duplicate", true) && exists(intent)) {
			Toast.makeText(context, context.getString(R.string.shortcut_duplicate, name), Toast.LENGTH_SHORT).show();
			return;
		}
		ShortcutInfo info = new ShortcutInfo();
		info.title = name;
		info.intent = intent;
		info.packName = ItemInfo.getPackageName(intent);
		info.setIcon(getIcon(context, data));
		int[] cell = new int[2];
		// May add a new page when every page is full.
		long screenId = launcher.findVacantCell(cell);
		LauncherModel.addOrMoveItemInDatabase(context, info, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId,
				cell[0], cell[1]);
		launcher.bindItem(info);
		Toast.makeText(context, context.getString(R.string.shortcut_installed, name), Toast.LENGTH_SHORT).show();
	}

	private static boolean exists(Intent intent) {
		for (ItemInfo item : LauncherModel.sBgItemsIdMap.values()) {
			if (item instanceof ShortcutInfo && ((ShortcutInfo) item).intent != null
					&& intent.filterEquals(((ShortcutInfo) item).intent)) {
				return true;
			}
		}
		return false;
	}

	/** The icon given as a bitmap or as a resource of its package; null leaves the default icon. */
	private static Bitmap getIcon(Context context, Intent data) {
		Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		if (bitmap != null) {
			return BitmapUtil.createIconBitmap(bitmap, context);
		}
		Intent.ShortcutIconResource res = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// With no icon resource extra, res is null and this ends in the catch too, giving null.
		try {
			Resources resources = context.getPackageManager().getResourcesForApplication(res.packageName);
			// The resource name is taken as a full "package:type/name", so no default type or
			// package is passed.
			int id = resources.getIdentifier(res.resourceName, null, null);
			return BitmapUtil.createIconBitmap(resources.getDrawable(id), context);
		} catch (Exception e) {
			return null;
		}
	}
}
