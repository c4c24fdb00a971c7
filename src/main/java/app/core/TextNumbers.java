/*
 * Parses a whole string as a signed base-10 long and returns null instead of throwing for empty,
 * malformed or overflowing input. One leading '+' or '-' is accepted, and every remaining
 * character must be a digit.
 */
package app.core;

public abstract class TextNumbers extends TextBase {

    public static Long parseLongOrNull(String text) {
        RuntimeSupport.checkNotNullParameter("<this>", text);
        int radix = 10;
        ClosedIntRange radixRange = new ClosedIntRange(2, 36, 1);
        if (!(radix <= radixRange.last)) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + radixRange);
        }
        int length = text.length();
        if (length == 0) {
            return null;
        }
        // i starts at 1 to skip a sign character. It is reset to 0 below when the first character
        // is at least '0', which covers all digits.
        int i = 1;
        boolean isNegative = false;
        // Digits are accumulated as a negative value so that Long.MIN_VALUE fits
        long min = -9223372036854775807L;
        char firstChar = text.charAt(0);
        // A lone "+" or "-" returns null, and any other character below '0', such as a space, is
        // rejected.
        if (firstChar < '0') {
            if (length == 1) {
                return null;
            }
            if (firstChar == '-') {
                // For negative input the lower bound becomes Long.MIN_VALUE; for positive input it
                // stays at -Long.MAX_VALUE, which makes the final negation safe.
                min = Long.MIN_VALUE;
                isNegative = true;
            } else if (firstChar != '+') {
                return null;
            }
        } else {
            i = 0;
        }
        // This first limit is a sentinel. The first time result drops below it, the limit is
        // recomputed as min / radix, and exceeding that limit means the next multiply would
        // overflow.
        long multmin = -256204778801521550L;
        long result = 0;
        for (; i < length; i++) {
            int digit = Character.digit((int) text.charAt(i), radix);
            if (digit < 0) {
                return null;
            }
            if (result < multmin) {
                if (multmin != -256204778801521550L) {
                    return null;
                }
                multmin = (min / ((long) radix));
                if (result < multmin) {
                    return null;
                }
            }
            result *= ((long) radix);
            // Checks that subtracting the digit would not pass min. For example
            // "9223372036854775808" returns null, while "-9223372036854775808" gives
            // Long.MIN_VALUE.
            if (result < min + ((long) digit)) {
                return null;
            }
            result -= (long) digit;
        }
        // The value was built as a negative number, so it is negated for positive input. For
        // example "-12" builds -1, then -12, and is returned as is; "+7" builds -7 and returns 7.
        return isNegative ? Long.valueOf(result) : Long.valueOf(-result);
    }

}
