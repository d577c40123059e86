package com.android.launcher.util;

import android.content.Context;

import net.sourceforge.pinyin4j.BadHanyuPinyinOutputFormatCombination;
import net.sourceforge.pinyin4j.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.PinyinHelper;

public class HanziUtils {

	/**
	 * The name with each Chinese character replaced by its lower-case pinyin without tone ("v"
	 * for ü); other characters are kept. For example "微信" gives "weixin".
	 */
	public static String getNamePinyin(Context context, String name) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder pinyin = new StringBuilder();
		try {
			// name must not be null.
			for (char c : name.toCharArray()) {
				String[] readings = PinyinHelper.toHanyuPinyinStringArray(context, c, format);
				// Null for characters with no pinyin reading, such as Latin letters and digits.
				// Those are appended unchanged.
				if (readings != null) {
					// A character with several readings takes the first one.
					pinyin.append(readings[0]);
				} else {
					pinyin.append(c);
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// the format above is a valid combination
			throw new IllegalStateException(e);
		}
		return pinyin.toString();
	}
}
