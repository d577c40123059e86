package net.sourceforge.pinyin4j;

/**
 * Letter case of the pinyin output.
 */
public enum HanyuPinyinCaseType {
	/**
	 * UPPERCASE is applied last, so it also covers "u:".
	 */
	LOWERCASE, UPPERCASE
}
