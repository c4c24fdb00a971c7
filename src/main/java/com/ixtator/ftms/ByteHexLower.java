/*
 * Formats a number's low byte as two lowercase hex digits. The input is narrowed with byteValue
 * first, so 10 gives "0a", -1 gives "ff" and 300 gives "2c".
 */
package com.ixtator.ftms;

import java.util.Arrays;

import app.core.LambdaBase;
import app.core.RuntimeSupport;
import app.core.Transformer;

public final class ByteHexLower extends LambdaBase implements Transformer {
    public static final ByteHexLower INSTANCE = new ByteHexLower();

    ByteHexLower() {
        super(1);
    }

    @Override
    public final Object transform(Object obj) {
        byte b = ((Number) obj).byteValue();
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        RuntimeSupport.checkNotNullWithSuffix("format(...)", format);
        return format;
    }
}
