/*
 * Formats a number's low byte as two uppercase hex digits, narrowed with byteValue first. For
 * example, 10 gives "0A", -1 gives "FF" and 300 gives "2C".
 */
package com.ixtator.ftms;

import java.util.Arrays;

import app.core.LambdaBase;
import app.core.RuntimeSupport;
import app.core.Transformer;

public final class ByteHexUpperAlt extends LambdaBase implements Transformer {
    public static final ByteHexUpperAlt INSTANCE = new ByteHexUpperAlt();

    ByteHexUpperAlt() {
        super(1);
    }

    @Override
    public final Object transform(Object obj) {
        byte b = ((Number) obj).byteValue();
        String format = String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        RuntimeSupport.checkNotNullWithSuffix("format(...)", format);
        return format;
    }
}
