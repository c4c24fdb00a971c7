package app.core;

import com.sun.jna.Structure;

import java.util.function.Function;

/**
 * Modes 0 and 1 pass the argument as a class with the stored structure. Other modes pass the
 * stored object as the first class and the argument as the second.
 */
public final class StructureClassMapper implements Function {

    public final int mode;
    public final Object structure;
    public StructureClassMapper(int mode, Object structure) {
        this.mode = mode;
        this.structure = structure;
    }


    @Override
    public final Object apply(Object obj) {
        Object obj2 = this.structure;
        Object clazz = obj;
        switch (this.mode) {
            case 0:
                return Structure.c((Class) clazz, (Structure) obj2);
            case 1:
                return Structure.a((Class) clazz, (Structure) obj2);
            default:
                return Structure.b((Class) obj2, (Class) clazz);
        }
    }

}
