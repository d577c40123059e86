package net.sourceforge.pinyin4j;

/**
 * How ü is written: "u:", "v" or "ü".
 */
public enum HanyuPinyinVCharType {
	/**
	 * Only WITH_U_UNICODE can be combined with WITH_TONE_MARK.
	 */
	WITH_U_AND_COLON, WITH_V, WITH_U_UNICODE
}
