/*
 * Walks the input one char at a time. Each char that has a reading becomes its own type-2 token,
 * and chars without one gather into a type-1 run. The run is flushed before the next reading and
 * at the end. Readings come from the place table first, otherwise from pinyin4j's first answer in
 * the shared upper-case, toneless format.
 */
package com.tallanix.mapsearch;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * 汉字转拼音：每个汉字一个 Token（type 2，target 为大写拼音），其余连续字符合成一个 type 1 的 Token，
 * target 为原文。拼音取自 pinyin4j。
 */
public class HanziToPinyin {

	public static class Token {
		public int type;
		public String target;

		Token(int type, String target) {
			this.type = type;
			this.target = target;
		}
	}

	// 城市名里的多音字取地名读音，如 重庆、长沙、厦门、成都、蚌埠
	private static final String PLACE_CHARS = "重长厦都蚌";
	/**
	 * Parallel to PLACE_CHARS: a char's index there picks its reading here, so both must keep the
	 * same order and length.
	 */
	private static final String[] PLACE_READINGS = { "CHONG", "CHANG", "XIA", "DU", "BENG" };

	private static HanziToPinyin sInstance;
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private HanziToPinyin() {
		mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as the letter v.
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			sInstance = new HanziToPinyin();
		}
		return sInstance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		StringBuilder other = new StringBuilder();
		// For "A重B", 'A' waits in the run. '重' flushes Token(1,"A") and adds Token(2,"CHONG"), and
		// "B" is flushed after the loop. An empty string gives an empty list.
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			String pinyin = toPinyin(c);
			if (pinyin == null) {
				other.append(c);
				continue;
			}
			if (other.length() > 0) {
				tokens.add(new Token(1, other.toString()));
				other.setLength(0);
			}
			tokens.add(new Token(2, pinyin));
		}
		if (other.length() > 0) {
			tokens.add(new Token(1, other.toString()));
		}
		return tokens;
	}

	private String toPinyin(char c) {
		int place = PLACE_CHARS.indexOf(c);
		if (place != -1) {
			return PLACE_READINGS[place];
		}
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			// Other polyphonic chars take their first reading. A null result, an empty array or a
			// format error all mean the char is not Han.
			return readings == null || readings.length == 0 ? null : readings[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}
}
