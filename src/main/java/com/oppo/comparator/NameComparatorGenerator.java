/*
 * Orders file names by character class first: digits, then chars in 19968..40869, then ASCII
 * letters, then everything else. compare1 classifies the first character, and compare2 walks both
 * names, comparing digit runs by value and passing differing characters in the 19968..40869 range
 * to a Collator for Locale.CHINA.
 */
package com.oppo.comparator;

import org.apache.commons.io.FilenameUtils;
import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class NameComparatorGenerator extends AbstractFileComparator {

	private static final NameComparatorGenerator comparator = new NameComparatorGenerator();
	public static final Comparator<File> COMPARATOR = comparator
			.genComparator();
	public static final Comparator<File> REVERSE_COMPARATOR = comparator
			.genReverseComparator();

	private static final int TYPE_NUMBER = 1;
	private static final int TYPE_CHINESE = 2;
	private static final int TYPE_LETTER = 3;
	private static final int TYPE_OTHER = 4;

	private Collator collator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare1(File file1, File file2) {
		String name1 = FilenameUtils.getName(file1.getAbsolutePath());
		String name2 = FilenameUtils.getName(file2.getAbsolutePath());
		// Requires non-empty names, since charAt(0) throws on a name of length zero.
		char ch1 = name1.charAt(0);
		char ch2 = name2.charAt(0);
		int type1 = getType(ch1);
		int type2 = getType(ch2);

		if (type1 != type2) {// 类型不同
			return type1 - type2;
		} else if (type1 == type2 && type1 == TYPE_LETTER) {// 字母
			char char1 = Character.toLowerCase(ch1);
			char char2 = Character.toLowerCase(ch2);

			// Same letter in a different case: ch2 - ch1 puts lower case first, e.g. 'a' (97)
			// against 'A' (65) gives -32.
			if (char1 == char2 && ch1 != ch2) {
				return ch2 - ch1;
			} else if (char1 == char2) {
				return compare2(name1, name2);
			} else {
				return char1 - char2;
			}
		} else {
			return compare2(name1, name2);
		}
	}

	private int getType(char ch1) {
		if (ch1 >= 19968 && ch1 <= 40869)
			return TYPE_CHINESE;
		else if (isNum(ch1))
			return TYPE_NUMBER;
		else if (isLetter(ch1))
			return TYPE_LETTER;
		else
			return TYPE_OTHER;
	}

	private boolean isLetter(char ch) {
		return (ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122);
	}

	private int compare2(String name1, String name2) {
		char[] cha1 = name1.toCharArray();
		char[] cha2 = name2.toCharArray();

		int alen = cha1.length;
		int blen = cha2.length;

		int compareLen = Math.min(alen, blen);

		for (int i = 0; i < compareLen; i++) {
			char ch1 = cha1[i];
			char ch2 = cha2[i];

			int type1 = getType(ch1);
			int type2 = getType(ch2);

			if (type1 != type2) {// 类型不同
				return type1 - type2;
			} else if (type1 == TYPE_CHINESE) {
				if (ch1 != ch2) {// 汉字
					// Compares the whole names, not just the current character, and returns that
					// result directly.
					return collator.compare(name1, name2);
				}
			}

			else if (type1 == TYPE_NUMBER) {// 数字
				// Digit runs compare by value, so "file2" against "file10" gives 2 - 10 = -8 and
				// "file2" sorts first; equal values move on to the next character.
				int number1 = getNumber(name1.substring(i));
				int number2 = getNumber(name2.substring(i));
				if (number1 != number2) {
					// A run of more than 8 digits yields -2 and sorts after any shorter run, while
					// two such runs count as equal here.
					return number1 == -2 ? 1 : number2 == -2 ? -1 : number1
							- number2;
				}

			}

			else if (type1 == TYPE_LETTER) {// 字母
				char char1 = Character.toLowerCase(ch1);
				char char2 = Character.toLowerCase(ch2);

				if (char1 == char2 && ch1 != ch2)
					return ch2 - ch1;
				else if (char1 != char2)
					return char1 - char2;
			} else if (ch1 != ch2)
				return ch1 - ch2;
		}
		// When all compared characters tie, the shorter name comes first.
		return alen - blen;
	}

	private boolean isNum(char ch1) {
		if (ch1 >= 48 && ch1 <= 57)
			return true;
		return false;
	}

	// pre:s[0] is number
	// returns -2 when the leading number has more than 8 digits
	private int getNumber(String s) {
		int index = 0;
		int result = Integer.MAX_VALUE;
		for (int i = 0; i < s.length()
				&& (s.charAt(i) >= 48 && s.charAt(i) <= 57); i++) {
			index++;
		}
		// At most 8 digits (up to 99,999,999) always fit parseInt's int range, so longer runs
		// return -2 instead of being parsed.
		if (index > 8) {
			result = -2;
		} else {
			if (index > 0)
				result = Integer.parseInt(s.substring(0, index));
		}
		return result;
	}
}
