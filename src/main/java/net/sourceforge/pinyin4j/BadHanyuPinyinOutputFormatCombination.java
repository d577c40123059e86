package net.sourceforge.pinyin4j;

/**
 * Used to represent the bad HanyuPinyinOutputFormat in HanyuPinyin Conversion.
 *
 */
public class BadHanyuPinyinOutputFormatCombination extends Exception {

    /**
     * A fixed serial UID keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = -8500822088036526862L;

    public BadHanyuPinyinOutputFormatCombination(String message) {
        super(message);
    }
}
