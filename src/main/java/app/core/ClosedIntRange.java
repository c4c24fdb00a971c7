/*
 * Integer range with inclusive bounds, built on StepProgression, whose equality and hash use only
 * first and last and ignore the step.
 */
package app.core;

public final class ClosedIntRange extends StepProgression {
    static {
        new ClosedIntRange(1, 0, 1);
    }

    public ClosedIntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ClosedIntRange) {
            // All empty ranges equal each other whatever their bounds, e.g. 5..2 equals 9..1.
            if (!isEmpty() || !((ClosedIntRange) obj).isEmpty()) {
                ClosedIntRange intRange = (ClosedIntRange) obj;
                if (this.first == intRange.first && this.last == intRange.last) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Empty ranges share -1 to stay consistent with equals; 2..5 hashes to 2*31+5 = 67.
        if (isEmpty()) {
            return -1;
        }
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.first);
        sb.append("..");
        sb.append(this.last);
        return sb.toString();
    }
}
