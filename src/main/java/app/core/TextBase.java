package app.core;

/**
 * Empty layer in the chain UtilsKt, TextBase, TextNumbers, TextTools.
 */
public abstract class TextBase extends UtilsKt {
}
