/*
 * Immutable pair of a name and a float weight, both fixed by the constructor.
 */
package app.stream;

public final class WeightedName {

    private final String name;
    private final float weight;

    public WeightedName(String name, float weight) {
        super();
        this.name = name;
        this.weight = weight;
    }

    public final String getName() {
        return this.name;
    }

    public final float getWeight() {
        return this.weight;
    }
}
