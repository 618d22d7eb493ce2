/*
 * Breaks text into lines that fit a pixel width, measured with a Paint at a given text size. split
 * wraps at any character and allows the first line its own width; splitText cuts on newlines and
 * hands each piece to splitTextBySpace, which wraps at spaces and falls back to split for words
 * too wide for a line.
 */
package com.oppo.gallery3d.util;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class TextUtil {

    public static ArrayList<String> split(String text, int pageWidth, float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return split(text, pageWidth, pageWidth, paint);
    }

    /**
     * Adds each character's width rounded up to whole pixels and breaks before the character that
     * overflows. The i > istart check always places at least one character per line, even one
     * wider than the width, so the loop moves forward. With 10-pixel characters and a width of 25,
     * "abcd" gives "ab" and "cd". Empty text gives an empty list.
     */
    public static ArrayList<String> split(String text, int firstLineWidth, int otherLineWidth, Paint paint) {
        ArrayList<String> mString = new ArrayList<String>();
        int w = 0;
        int istart = 0, realLine = 0;
        int count = text.length();
        for (int i = 0; i < count; i++) {
            char ch = text.charAt(i);
            float[] widths = new float[1];
            String str = String.valueOf(ch);
            paint.getTextWidths(str, widths);
            // A newline ends the line without being included; "\n\n" yields empty lines, but a
            // final newline adds no line after it.
            if (ch == '\n') {
                realLine++;
                mString.add(text.substring(istart, i));
                istart = i + 1;
                w = 0;
            } else {
                w += (int) (Math.ceil(widths[0]));
                int currentLineWidth;
                // Only the first emitted line uses firstLineWidth.
                if (realLine == 0) {
                    currentLineWidth = firstLineWidth;
                } else {
                    currentLineWidth = otherLineWidth;
                }
                if(w > currentLineWidth && i > istart) {
                    realLine++;
                    mString.add(text.substring(istart, i));
                    istart = i;
                    // Steps back so the loop's increment measures the breaking character again as
                    // the first of the new line.
                    i--;
                    w = 0;
                } else {
                    // Flushes the last line when the text does not end with a newline.
                    if (i == count - 1) {
                        realLine++;
                        mString.add(text.substring(istart, count));
                    }
                }
            }
        }
        return mString;
    }
    // split text at '\n' and ' '; the width of a space must not exceed maxTextWidth
    public static ArrayList<String> splitText(String str, float textSize, float maxTextWidth){
        float textWidth[] = new float[1];
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.getTextWidths(" ", textWidth);
        // A space wider than maxTextWidth is rejected with an exception.
        if(textWidth[0] > maxTextWidth){
            throw new IllegalArgumentException("textSize > maxTextWidth, textSize is " + textSize + " but maxTextWidth is " + maxTextWidth);
        }

        // String.split drops trailing empty pieces, and splitTextBySpace returns nothing for an
        // empty piece, so blank lines produce no output.
        String sourceSubText[] = str.split("\n");
        ArrayList<String> result = new ArrayList<String>();
        for(String string : sourceSubText){
            result.addAll(splitTextBySpace(string, textSize, maxTextWidth));
        }
        return result;
    }
    // split a line at ' ', words wider than maxTextWidth are broken by character width
    public static ArrayList<String> splitTextBySpace(String str, float textSize, float maxTextWidth){
        ArrayList<String> result = new ArrayList<String>();
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        boolean findSpace = false;
        int spaceIndex = 0;
        int startIndex = 0;
        int tmpIndex = 0;
        // spaceIndex is the last space at which the current line still fits, and findSpace says
        // whether such a space exists. With 10-pixel characters and a limit of 55, "aa bb cc"
        // grows to "aa bb" (50), "aa bb cc" is too wide, so "aa bb" is emitted and "cc" follows.
        while (startIndex < str.length()) {
            tmpIndex = str.indexOf(' ', spaceIndex + 1);
            if(tmpIndex == -1){
                //there are no space in next words, we combine the remain words with <=maxTextWidth
                if(findSpace){
                    String tmpString = str.substring(startIndex);
                    float tmpWidth = paint.measureText(tmpString);
                    // The remainder is too wide, so the line ends at the last fitting space, that
                    // space is dropped, and the loop continues after it.
                    if(tmpWidth > maxTextWidth){
                        tmpString = str.substring(startIndex, spaceIndex);
                        result.add(tmpString);
                        startIndex = spaceIndex + 1;
                        spaceIndex = startIndex;
                        findSpace = false;
                    } else {
                        result.add(tmpString);
                        startIndex = str.length();
                        spaceIndex = startIndex;
                        findSpace = false;
                    }
                } else {
                    //no space left: break the rest by character width
                    String tmpString = str.substring(startIndex);
                    List<String> splitStringList = split(tmpString, (int)maxTextWidth, textSize);
                    for (int i = 0; i < splitStringList.size(); i++) {
                        tmpString = splitStringList.get(i);
                        result.add(tmpString);
                    }
                    startIndex = str.length();
                    spaceIndex = startIndex;
                    findSpace = false;
                }
            } else {
                String tmpString = str.substring(startIndex, tmpIndex);
                float tmpWidth = paint.measureText(tmpString);
                // Here >= makes a line of exactly maxTextWidth count as too wide, unlike split,
                // which breaks only when the width is exceeded.
                if(tmpWidth >= maxTextWidth){
                    if(findSpace){
                        String newString = str.substring(startIndex, spaceIndex);
                        result.add(newString);
                        startIndex = spaceIndex + 1;
                        spaceIndex = startIndex;
                        findSpace = false;
                    } else {
                        //a single word is wider than maxTextWidth
                        List<String> splitStringList = split(tmpString, (int)maxTextWidth, textSize);
                        for (int i = 0; i < splitStringList.size(); i++) {
                            tmpString = splitStringList.get(i);
                            result.add(tmpString);
                        }
                        // Resumes after the space that followed the word.
                        startIndex = tmpIndex + 1;
                        spaceIndex = startIndex;
                        findSpace = false;
                    }
                } else {
                    spaceIndex = tmpIndex;
                    findSpace = true;
                }
            }
        }
        return result;
    }
}
