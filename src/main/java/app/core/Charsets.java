package app.core;

import java.nio.charset.Charset;

public abstract class Charsets {

    /**
     * Only UTF-8 is kept. The other lookups only confirm that the charsets exist, because forName
     * throws for an unsupported one and class setup then fails.
     */
    public static final Charset UTF_8;

    static {
        Charset charset = Charset.forName("UTF-8");
        KotlinUtils.checkNotNullWithSuffix("forName(...)", charset);
        UTF_8 = charset;
        KotlinUtils.checkNotNullWithSuffix("forName(...)", Charset.forName("UTF-16"));
        KotlinUtils.checkNotNullWithSuffix("forName(...)", Charset.forName("UTF-16BE"));
        KotlinUtils.checkNotNullWithSuffix("forName(...)", Charset.forName("UTF-16LE"));
        KotlinUtils.checkNotNullWithSuffix("forName(...)", Charset.forName("US-ASCII"));
        KotlinUtils.checkNotNullWithSuffix("forName(...)", Charset.forName("ISO-8859-1"));
    }
}
