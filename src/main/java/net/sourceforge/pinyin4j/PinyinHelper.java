package net.sourceforge.pinyin4j;

import android.content.Context;
import android.icu.text.Transliterator;

import java.text.Normalizer;

/**
 * Hanyu pinyin of Chinese characters, read from the platform's ICU "Han-Latin" transliterator.
 * A character gets its most common reading only, so the arrays hold one entry. The Context is
 * part of the calling convention and is not needed here.
 */
public class PinyinHelper {

	/**
	 * Created lazily, and only read or set inside the synchronized method.
	 */
	private static Transliterator hanLatin;

	/**
	 * Pinyin in the default format (lower case, tone number, "u:"), or null when the character
	 * is not Chinese.
	 */
	public static String[] toHanyuPinyinStringArray(Context context, char ch) {
		try {
			return toHanyuPinyinStringArray(context, ch, new HanyuPinyinOutputFormat());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// the default format is a valid combination
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Pinyin in the given format, or null when the character is not Chinese. Tone marks can
	 * only be combined with WITH_U_UNICODE.
	 */
	public static synchronized String[] toHanyuPinyinStringArray(Context context, char ch,
			HanyuPinyinOutputFormat format) throws BadHanyuPinyinOutputFormatCombination {
		if (format.getToneType() == HanyuPinyinToneType.WITH_TONE_MARK
				&& format.getVCharType() != HanyuPinyinVCharType.WITH_U_UNICODE) {
			throw new BadHanyuPinyinOutputFormatCombination("tone marks cannot be added to v or u:");
		}
		// Built on the first call, even for a non-Chinese character, so a call can warm it up.
		if (hanLatin == null) {
			hanLatin = Transliterator.getInstance("Han-Latin");
		}
		// Letters, digits and punctuation are not Han script, so they give null.
		if (Character.UnicodeScript.of(ch) != Character.UnicodeScript.HAN) {
			return null;
		}
		String source = String.valueOf(ch);
		// e.g. "lǜ" for 绿; a character without a reading comes back unchanged
		String marked = Normalizer.normalize(hanLatin.transliterate(source), Normalizer.Form.NFC);
		if (marked.equals(source)) {
			return null;
		}
		String pinyin;
		if (format.getToneType() == HanyuPinyinToneType.WITH_TONE_MARK) {
			pinyin = marked;
		} else {
			// Take the tone marks off the vowels, keeping the diaeresis of ü.
			StringBuilder plain = new StringBuilder();
			// Stays 5, the neutral tone, when no tone mark is found.
			int tone = 5;
			// NFD splits each marked vowel into a base letter and combining marks. For "lǜ" that
			// is l, u, U+0308, U+0300: U+0300 sets tone 4 and the diaeresis U+0308 is kept.
			for (char c : Normalizer.normalize(marked, Normalizer.Form.NFD).toCharArray()) {
				switch (c) {
				case '\u0304':
					tone = 1;
					break;
				case '\u0301':
					tone = 2;
					break;
				case '\u030C':
					tone = 3;
					break;
				case '\u0300':
					tone = 4;
					break;
				default:
					plain.append(c);
				}
			}
			// Recomposes u plus U+0308 into ü, so the replace calls below can match it.
			pinyin = Normalizer.normalize(plain, Normalizer.Form.NFC);
			if (format.getVCharType() == HanyuPinyinVCharType.WITH_V) {
				pinyin = pinyin.replace("ü", "v");
			} else if (format.getVCharType() == HanyuPinyinVCharType.WITH_U_AND_COLON) {
				pinyin = pinyin.replace("ü", "u:");
			}
			if (format.getToneType() == HanyuPinyinToneType.WITH_TONE_NUMBER) {
				// The digit goes after the ü replacement, e.g. "lǜ" gives "lu:4".
				pinyin += tone;
			}
		}
		if (format.getCaseType() == HanyuPinyinCaseType.UPPERCASE) {
			pinyin = pinyin.toUpperCase();
		}
		return new String[] { pinyin };
	}
}
