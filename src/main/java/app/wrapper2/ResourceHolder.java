/*
 * Keeps an AppComponent given at construction in a final field.
 */
package app.wrapper2;

import app.core.AppComponent;

public class ResourceHolder {

    private final AppComponent resource;

    public ResourceHolder(AppComponent resource) {
        this.resource = resource;
    }
}
