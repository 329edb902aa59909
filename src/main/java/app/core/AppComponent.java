package app.core;

/**
 * APP全局组件中心的类型（由 app.config.AppComponents 实现）.
 */
public interface AppComponent {
}
