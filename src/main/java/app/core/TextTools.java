/*
 * Static string helpers built on the shared UtilsKt chain: substring search, replace-all, prefix
 * tests, whitespace trim and blank checks, and slash handling. indexOfText is the central search.
 * It uses String.indexOf when it can and otherwise falls back to a position-by-position scan in
 * indexOfRange, which compares characters through regionMatchesAt. replaceAll, containsText and
 * the callbacks' quote stripping all rely on it.
 */
package app.core;

import java.util.Collection;
import java.util.Iterator;

public abstract class TextTools extends TextNumbers {

    /**
     * Turns every backslash into a forward slash, for example "a\b" becomes "a/b".
     */
    public static String normalizeSlashes(String text) {
        String replaced = text.replace('\\', '/');
        RuntimeSupport.checkNotNullWithSuffix("replace(...)", replaced);
        return replaced;
    }

    /**
     * Replaces every non-overlapping occurrence, searching left to right. For example "a'b'c" with
     * "'" replaced by "" finds index 1, then 3, then none, and builds "abc".
     */
    public static String replaceAll(String text, String oldValue, String newValue) {
        RuntimeSupport.checkNotNullParameter("<this>", text);
        boolean ignoreCase = false;
        int index = indexOfText(text, oldValue, 0, ignoreCase);
        String str = text;
        if (index >= 0) {
            // The search step is at least 1, so an empty oldValue still moves forward. For example
            // "ab" with "" replaced by "-" gives "-a-b-".
            int oldValueLength = oldValue.length() >= 1 ? oldValue.length() : 1;
            int newLengthHint = (text.length() - oldValue.length()) + newValue.length();
            // With a match, oldValue is no longer than text, so a negative hint can only come from
            // int overflow in the length sum.
            if (newLengthHint < 0) {
                throw new OutOfMemoryError();
            } else {
                int capacity = newLengthHint;
                StringBuilder sb = new StringBuilder(capacity);
                int i = 0;
                do {
                    sb = sb.append(text, i, index).append(newValue);
                    i = index + oldValue.length();
                    // Once an empty match reaches the end of the text, index is set to 0 to stop
                    // the loop. Later matches are never at 0, because each search starts past the
                    // previous match.
                    if (index < text.length()) {
                        index = indexOfText(text, oldValue, index + oldValueLength, ignoreCase);
                    } else {
                        // 0 ends the loop
                        index = 0;
                    }
                } while (index > 0);
                StringBuilder builder = sb;
                // Appends the tail after the last match.
                builder.append(text, i, text.length());
                String strSb = sb.toString();
                RuntimeSupport.checkNotNullWithSuffix("toString(...)", strSb);
                str = strSb;
            }
        }
        return str;
    }

    public static boolean startsWithIgnoreCase(String text, String prefix, boolean ignoreCase) {
        RuntimeSupport.checkNotNullParameter("<this>", text);
        // When ignoreCase is false it uses the plain String.startsWith; only true compares the
        // leading region without regard to case.
        if (!ignoreCase) {
            return text.startsWith(prefix);
        }
        int length = prefix.length();
        return !ignoreCase ? text.regionMatches(0, prefix, 0, length) : text.regionMatches(ignoreCase, 0, prefix, 0, length);
    }

    /**
     * Trims characters that are either Java whitespace or Unicode space characters from both ends.
     * For example "  ab \n" becomes "ab", and an all-space or empty input gives an empty sequence.
     */
    public static CharSequence trimWhitespace(CharSequence text) {
        RuntimeSupport.checkNotNullParameter("<this>", text);
        int startIndex = 0;
        int endIndex = text.length() - 1;
        boolean startFound = false;
        while (startIndex <= endIndex) {
            // The first phase moves startIndex right; after the first non-space is found, the
            // second phase moves endIndex left from the end.
            int index = !startFound ? startIndex : endIndex;
            char ch = text.charAt(index);
            boolean match = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    startIndex++;
                }
            } else if (!match) {
                break;
            } else {
                endIndex--;
            }
        }
        return text.subSequence(startIndex, endIndex + 1);
    }

    public static boolean containsText(String text, String other) {
        // An empty other is always contained, because the search finds it at index 0.
        RuntimeSupport.checkNotNullParameter("other", other);
        return indexOfText(text, other, 0, false) >= 0;
    }

    public static boolean equalsIgnoreCase(String text, String anotherString) {
        // Null-safe: two nulls are equal, and a single null is unequal.
        return text == null ? anotherString == null : text.equalsIgnoreCase(anotherString);
    }

    public static final int indexOfText(CharSequence text, String string, int startIndex, boolean ignoreCase) {
        RuntimeSupport.checkNotNullParameter("<this>", text);
        RuntimeSupport.checkNotNullParameter("string", string);
        // The fast path applies only for case-sensitive search in a String; anything else uses the
        // manual scan.
        return !ignoreCase && text instanceof String ? ((String) text).indexOf(string, startIndex) : indexOfRange(text, string, startIndex, text.length(), ignoreCase);
    }

    public static int indexOfRange(CharSequence text, CharSequence string, int startIndex, int endIndex, boolean ignoreCase) {
        // A negative start is clamped to 0 and the end to the text length. Candidate positions run
        // inclusively up to that end, so an empty needle can match at text.length().
        if (startIndex < 0) {
            startIndex = 0;
        }
        int textLength = text.length();
        StepProgression range = new ClosedIntRange(startIndex, endIndex > textLength ? textLength : endIndex, 1);
        boolean isString = text instanceof String;
        int last = range.last;
        if (isString && string instanceof String) {
            // The String branch tries each position with String.regionMatches. Positions where the
            // needle would run past the text simply fail, so the result is -1 when nothing
            // matches.
            if (startIndex <= last) {
                while (true) {
                    String needle = (String) string;
                    String haystack = (String) text;
                    int needleLength = string.length();
                    RuntimeSupport.checkNotNullParameter("<this>", needle);
                    RuntimeSupport.checkNotNullParameter("other", haystack);
                    if (!ignoreCase ? needle.regionMatches(0, haystack, startIndex, needleLength) : needle.regionMatches(ignoreCase, 0, haystack, startIndex, needleLength)) {
                        return startIndex;
                    }
                    if (startIndex == last) {
                        break;
                    }
                    startIndex++;
                }
            }
        } else if (startIndex <= last) {
            while (true) {
                // The same scan for non-String sequences, comparing char by char through
                // regionMatchesAt.
                if (regionMatchesAt(string, text, startIndex, string.length(), ignoreCase)) {
                    return startIndex;
                }
                if (startIndex == last) {
                    break;
                }
                startIndex++;
            }
        }
        return -1;
    }

    public static int indexOfSlash(String text) {
        // Returns the first '/' index, or -1 if the text has none.
        return text.indexOf('/', 0);
    }

    /**
     * Returns true for empty text, or when every character is whitespace or a space character. It
     * returns false at the first other character.
     */
    public static boolean isBlankText(CharSequence text) {
        RuntimeSupport.checkNotNullParameter("<this>", text);
        int length = text.length();
        boolean blank = true;
        if (length != 0) {
            StepProgression indices = new ClosedIntRange(0, text.length() - 1, 1);
            if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                Iterator iterator = indices.iterator();
                char ch;
                do {
                    // When the index iterator runs out, every character was a space, so the method
                    // returns true.
                    if (!((StepProgressionIterator) iterator).hasMore) {
                        return blank;
                    }
                    ch = text.charAt(((StepProgressionIterator) iterator).nextInt());
                } while (Character.isWhitespace(ch) || Character.isSpaceChar(ch));
                blank = false;
            }
        }
        return blank;
    }

    public static final boolean regionMatchesAt(CharSequence text, CharSequence other, int startIndex, int length, boolean ignoreCase) {
        RuntimeSupport.checkNotNullParameter("<this>", text);
        RuntimeSupport.checkNotNullParameter("other", other);
        // Returns false when the start is negative, when text is shorter than length, or when
        // other has fewer than length characters from startIndex. For example "ab" against "xab"
        // at 1 with length 2 passes these checks and matches.
        if (startIndex < 0 || (text.length() - length) < 0 || startIndex > other.length() - length) {
            return false;
        }
        for (int index = 0; index < length; index++) {
            // Each character pair is compared through equalsIgnoreCaseChar, which respects the
            // ignoreCase flag.
            if (!RuntimeSupport.equalsIgnoreCaseChar(text.charAt(index), other.charAt(startIndex + index), ignoreCase)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The prefix comes first in the argument order. For example removePrefix("ab", "abc") returns
     * "c", and text without the prefix is returned unchanged.
     */
    public static String removePrefix(String prefix, String text) {
        String str;
        if (startsWithIgnoreCase(text, prefix, false)) {
            str = text.substring(prefix.length());
            RuntimeSupport.checkNotNullWithSuffix("substring(...)", str);
        } else {
            str = text;
        }
        return str;
    }

}
