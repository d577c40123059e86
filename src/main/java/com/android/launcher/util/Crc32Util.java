/*
 * Looks up an installed package's APK and returns the CRC-32 that the zip directory records for
 * its signature file: the first non-directory entry whose name contains both "META-INF" and ".SF".
 * The value comes from the entry header, so the file data is not read. The result is a lowercase
 * hex string.
 */
package com.android.launcher.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 获取CRC值
 */
public class Crc32Util {
	/**
	 * Returns null when the package is not installed. Otherwise it returns getApkFileSFCrc32 for
	 * the package's sourceDir.
	 */
	public static String getApkFileSfCrc32ByPkgName(Context context, String pkg) {
		String crc32Str = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(pkg, 0);
			crc32Str = getApkFileSFCrc32(pi.applicationInfo.sourceDir);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return crc32Str;
	}

	/**
	 * Returns "ffffffffffffffff", the hex form of -1, when there is no matching entry or opening
	 * the file fails.
	 */
	public static String getApkFileSFCrc32(String ApkFilePath) {
		long Crc32Result = -1;
		try {
			File mApkFile = new File(ApkFilePath);
			ZipFile Apkfile = new ZipFile(mApkFile);
				Enumeration<?> ApkFileList = Apkfile.entries();
				while (ApkFileList.hasMoreElements()) {
					ZipEntry Entry = (ZipEntry) (ApkFileList.nextElement());
					if (!Entry.isDirectory()
							&& Entry.getName().toString().indexOf("META-INF") != -1
							&& Entry.getName().toString().indexOf(".SF") != -1) {
						Crc32Result = Entry.getCrc();
						break;
					}
				}
				Apkfile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Long.toHexString(Crc32Result);
	}
}
