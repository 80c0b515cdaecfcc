/*
 * Joins the tokens from HanziToPinyin, lower-casing the pinyin and keeping other runs as written;
 * for example, "A重" becomes "Achong".
 */
package com.tallanix.mapsearch;

/**
 * 把中文转成小写拼音串（如 "北京" → "beijing"），非汉字原样保留，用于城市的排序、索引和过滤。
 */
public class CharacterParser {

	private static CharacterParser sInstance;

	public static synchronized CharacterParser getInstance() {
		if (sInstance == null) {
			sInstance = new CharacterParser();
		}
		return sInstance;
	}

	public String getSelling(String chinese) {
		StringBuilder buffer = new StringBuilder();
		for (HanziToPinyin.Token token : HanziToPinyin.getInstance().get(chinese)) {
			buffer.append(token.type == 2 ? token.target.toLowerCase() : token.target);
		}
		return buffer.toString();
	}
}
