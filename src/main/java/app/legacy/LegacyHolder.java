/*
 * Keeps one AppComponent instance, supplied at construction and fixed afterwards.
 */
package app.legacy;

import app.core.AppComponent;

public class LegacyHolder {
    private final AppComponent helper;

    public LegacyHolder(AppComponent helper) {
        this.helper = helper;
    }
}
