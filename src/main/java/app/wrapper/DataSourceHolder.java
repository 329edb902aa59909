/*
 * Holds one AppComponent, fixed at construction in a final field.
 */
package app.wrapper;

import app.core.AppComponent;

/**
 * 数据源
 */
public class DataSourceHolder {

    private final AppComponent dataSource;

    public DataSourceHolder(AppComponent dataSource) {
        this.dataSource = dataSource;
    }
}
