package app.core;

import java.io.Serializable;

/**
 * Base of the app's function objects: callbacks, transformers and stop actions. Serializable, so a
 * callback can be handed on as a task payload.
 */
public abstract class LambdaBase implements Serializable {
    // The number of arguments the function takes; 0 when the subclass does not say.
    public final int arity;

    public LambdaBase() {
        this(0);
    }

    public LambdaBase(int arity) {
        this.arity = arity;
    }
}
