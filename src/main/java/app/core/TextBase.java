package app.core;

/**
 * Empty layer in the chain FileUtils, TextBase, TextNumbers, TextTools.
 */
public abstract class TextBase extends FileUtils {
}
