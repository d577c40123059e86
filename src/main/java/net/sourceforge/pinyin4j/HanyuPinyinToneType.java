package net.sourceforge.pinyin4j;

/**
 * How tones are written: as a trailing digit (5 for the neutral tone), left out, or as marks on
 * the vowel.
 */
public enum HanyuPinyinToneType {
	/**
	 * WITH_TONE_MARK is accepted only with WITH_U_UNICODE.
	 */
	WITH_TONE_NUMBER, WITHOUT_TONE, WITH_TONE_MARK
}
