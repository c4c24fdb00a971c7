package app.core;

// Timestamped flow sample with x/y displacement.
public final class FlowSample {
    public final long timeMillis;
    public final float deltaX;
    public final float deltaY;

    public FlowSample(long timeMillis, float deltaX, float deltaY) {
        this.timeMillis = timeMillis;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FlowSample)) return false;
        FlowSample o = (FlowSample) other;
        if (timeMillis != o.timeMillis) return false;
        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, matching
        // Float.hashCode.
        if (Float.compare(deltaX, o.deltaX) != 0) return false;
        return Float.compare(deltaY, o.deltaY) == 0;
    }

    @Override
    public final int hashCode() {
        // Combines the three fields with multiplier 31 in the same order equals compares them.
        return ((Long.hashCode(timeMillis) * 31 + Float.hashCode(deltaX)) * 31) + Float.hashCode(deltaY);
    }

    @Override
    public final String toString() {
        return "FlowSample(t=" + timeMillis + ", dx=" + deltaX + ", dy=" + deltaY + ")";
    }
}
