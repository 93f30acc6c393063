// Stand-in for Apptimize's dynamic variable (not served): with no experiment running it answers
// its default value.
package com.apptimize;

public class ApptimizeVar<T> {

    /**
     * Kept but never read; no value here depends on the name.
     */
    private final String name;
    private final T defaultValue;

    private ApptimizeVar(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, defaultValue);
    }

    public T value() {
        return defaultValue;
    }
}
