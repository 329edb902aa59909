// Stand-in for the Flutter embedding's FlutterPlugin: the type plugins registered with an engine
// have (the app only looks plugins up by class).
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
}
