// Stand-in for the framework's hidden com.android.internal.util.HanziToPinyin, absent from the
// stock SDK: splits a string into Latin, pinyin and other tokens, the readings from pinyin4j.
package com.android.internal.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

public class HanziToPinyin {

	/**
	 * Tokens carry only source and target here, whereas the framework's Token also has a type
	 * field that tells LATIN, PINYIN and UNKNOWN tokens apart.
	 */
	public static class Token {
		public String source;
		public String target;

		Token(String source, String target) {
			this.source = source;
			this.target = target;
		}
	}

	private static final HanziToPinyin INSTANCE = new HanziToPinyin();

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private HanziToPinyin() {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static HanziToPinyin getInstance() {
		return INSTANCE;
	}

	/** Spaces split tokens; a run of chars below 256 or of other non-Han chars is one token, each Han char its own. */
	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		StringBuilder run = new StringBuilder();
		boolean runLatin = true;
		for (char c : input.toCharArray()) {
			String reading = c < 256 ? null : pinyin(c);
			if (c == ' ' || reading != null || (c < 256) != runLatin) {
				flush(tokens, run);
			}
			if (reading != null) {
				tokens.add(new Token(String.valueOf(c), reading));
			} else if (c != ' ') {
				run.append(c);
				runLatin = c < 256;
			}
		}
		flush(tokens, run);
		return tokens;
	}

	private static void flush(ArrayList<Token> tokens, StringBuilder run) {
		if (run.length() > 0) {
			tokens.add(new Token(run.toString(), run.toString()));
			run.setLength(0);
		}
	}

	private String pinyin(char c) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			return readings == null || readings.length == 0 ? null : readings[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}
}
