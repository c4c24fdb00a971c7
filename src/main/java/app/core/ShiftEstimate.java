/*
 * Immutable value of a shift with its corr and gain, whose equality, hash and text are built from
 * all three fields.
 */
package app.core;

public final class ShiftEstimate {
    public final float corr;
    public final float gain;
    public final float shift;

    /**
     * The constructor takes shift, corr, gain, which is not the field declaration order, so check
     * argument order at call sites.
     */
    public ShiftEstimate(float shift, float corr, float gain) {
        this.shift = shift;
        this.corr = corr;
        this.gain = gain;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShiftEstimate)) {
            return false;
        }
        ShiftEstimate shiftEstimate = (ShiftEstimate) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==,
        // which keeps equals consistent with hashCode.
        return Float.compare(this.shift, shiftEstimate.shift) == 0 && Float.compare(this.corr, shiftEstimate.corr) == 0 && Float.compare(this.gain, shiftEstimate.gain) == 0;
    }

    @Override
    public final int hashCode() {
        // 31-multiplier combination taken in the order shift, corr, gain.
        return Float.hashCode(this.gain) + (((Float.hashCode(this.shift) * 31) + Float.hashCode(this.corr)) * 31);
    }

    @Override
    public final String toString() {
        return "ShiftEst(shift=" + this.shift + ", corr=" + this.corr + ", gain=" + this.gain + ')';
    }
}
