/*
 * Not an assertion test but a runner. It starts the Launcher with the installed apps and the local
 * server running, prints every page's items with cell, span and kind, then draws the window over
 * the default wallpaper and writes the result as a PNG under target. The 720x1280 pixel size is
 * the configured 360x640 dp screen at xhdpi's factor of 2.
 */
package com.android.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.ItemInfo;
import com.obvivio.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.LocalServer;

/**
 * The start (mvn test -Dtest=LauncherStart): the Launcher as the HOME activity, with a few
 * installed apps and the local server; prints the home screen and writes its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherStart {

	@Test
	public void start() throws Exception {
		LocalServer server = LocalServer.start();
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		Workspace workspace = launcher.getWorkspace();
		for (int i = 0; i < workspace.getChildCount(); i++) {
			System.out.println("Page " + (i + 1) + (i == workspace.getCurrentPage() ? " (shown)" : ""));
			ViewGroup items = ((CellLayout) workspace.getChildAt(i)).getShortcutsAndWidgets();
			for (int j = 0; j < items.getChildCount(); j++) {
				View v = items.getChildAt(j);
				ItemInfo info = (ItemInfo) v.getTag();
				CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v.getLayoutParams();
				// The kind comes from the view's class: BubbleTextView is an icon, FolderIcon is a
				// folder listed with its contents, and anything else is printed as a widget by its
				// class name.
				String what = v instanceof BubbleTextView ? "icon   " + info.title
						: v instanceof FolderIcon ? "folder " + info.title + " " + titles((FolderInfo) info)
						: "widget " + v.getClass().getSimpleName();
				System.out.println("  [" + lp.cellX + "," + lp.cellY + " " + lp.cellHSpan + "x" + lp.cellVSpan + "] " + what);
			}
		}
		View root = launcher.getWindow().getDecorView();
		// The decor view is measured and laid out exactly at the bitmap's 720x1280 size, so what
		// it draws fills the screenshot without scaling.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		// The wallpaper the window shows through
		Drawable wallpaper = launcher.getResources().getDrawable(R.drawable.wallpaper_default);
		wallpaper.setBounds(0, 0, 720, 1280);
		// The wallpaper is drawn first and the window on top, matching how the home window shows
		// through to the wallpaper.
		wallpaper.draw(canvas);
		root.draw(canvas);
		File out = new File("target/launcher-home.png");
		// Creates target if needed, so opening the output stream does not fail on a missing
		// directory.
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
		server.stop();
	}

	/**
	 * Builds "(a, b, …)" from the folder's titles. A separator is added only once something
	 * follows "(", so Clock and Calculator give "(Clock, Calculator)" and an empty folder gives
	 * "()".
	 */
	private static String titles(FolderInfo folder) {
		StringBuilder sb = new StringBuilder("(");
		for (ItemInfo item : folder.contents) {
			sb.append(sb.length() > 1 ? ", " : "").append(item.title);
		}
		return sb.append(")").toString();
	}
}
