/*
 * Resolves the UTF-8 charset once at class load and exposes it as a shared constant. The static
 * block also looks up five other standard charsets and null-checks each one, but keeps only UTF-8.
 */
package app.core;

import java.nio.charset.Charset;

public abstract class Charsets {

    public static final Charset UTF_8;

    static {
        Charset charset = Charset.forName("UTF-8");
        RuntimeSupport.checkNotNullWithSuffix("forName(...)", charset);
        UTF_8 = charset;
        // These lookups are checked but never stored. Charset.forName throws rather than returning
        // null if a name is unsupported, so class loading fails if any of them is missing.
        RuntimeSupport.checkNotNullWithSuffix("forName(...)", Charset.forName("UTF-16"));
        RuntimeSupport.checkNotNullWithSuffix("forName(...)", Charset.forName("UTF-16BE"));
        RuntimeSupport.checkNotNullWithSuffix("forName(...)", Charset.forName("UTF-16LE"));
        RuntimeSupport.checkNotNullWithSuffix("forName(...)", Charset.forName("US-ASCII"));
        RuntimeSupport.checkNotNullWithSuffix("forName(...)", Charset.forName("ISO-8859-1"));
    }
}
