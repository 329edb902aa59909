/*
 * Holds the AppComponent passed at construction in a final field.
 */
package app.holder;

import app.core.AppComponent;

public class ProviderHolder {

    private final AppComponent provider;

    public ProviderHolder(AppComponent provider) {
        this.provider = provider;
    }
}
