/*
 * Mutable holder of the three choices PinyinHelper reads on each call. The setters accept any
 * combination, but PinyinHelper throws BadHanyuPinyinOutputFormatCombination for WITH_TONE_MARK
 * unless the V-char type is WITH_U_UNICODE.
 */
package net.sourceforge.pinyin4j;

/**
 * Output format of PinyinHelper. The default is lower case, tone numbers and "u:".
 */
public class HanyuPinyinOutputFormat {

	/**
	 * PinyinHelper applies the case last, after tone and ü are written, so UPPERCASE turns "lu:4"
	 * into "LU:4".
	 */
	private HanyuPinyinCaseType caseType = HanyuPinyinCaseType.LOWERCASE;
	private HanyuPinyinToneType toneType = HanyuPinyinToneType.WITH_TONE_NUMBER;
	private HanyuPinyinVCharType vCharType = HanyuPinyinVCharType.WITH_U_AND_COLON;

	public HanyuPinyinCaseType getCaseType() {
		return caseType;
	}

	public void setCaseType(HanyuPinyinCaseType caseType) {
		this.caseType = caseType;
	}

	public HanyuPinyinToneType getToneType() {
		return toneType;
	}

	public void setToneType(HanyuPinyinToneType toneType) {
		this.toneType = toneType;
	}

	public HanyuPinyinVCharType getVCharType() {
		return vCharType;
	}

	public void setVCharType(HanyuPinyinVCharType vCharType) {
		this.vCharType = vCharType;
	}
}
