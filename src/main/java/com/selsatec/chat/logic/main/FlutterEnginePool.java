/*
 * Hands out Flutter engines by string key: an engine already in FlutterEngineCache is returned as
 * is, and otherwise a new one is built on the application context, started at the named Dart
 * entrypoint from the app bundle and stored under that key. The Flutter loader is initialized
 * before each new engine is built. prewarmEngine posts only that loader setup to the main looper
 * and creates no engine. Errors during loader setup are logged and swallowed, so engine creation
 * goes ahead regardless.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Flutter 引擎池
 * 
 * 逻辑：
 * 1. 首次创建 → 缓存引擎
 * 2. 再次创建 → 复用已有引擎
 */
public abstract class FlutterEnginePool {
    
    /**
     * Bound to the main looper, so prewarm work runs on the UI thread whichever thread calls
     * prewarmEngine.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 确保 Flutter Loader 已初始化。
     */
    private static void ensureLoaderReady(Context context) {
        try {
            FlutterInjector.instance().flutterLoader().startInitialization(context);
            // ensureInitializationComplete blocks until the started initialization is done. Any
            // Throwable from either call is only logged, so the caller continues even when the
            // loader failed.
            FlutterInjector.instance().flutterLoader().ensureInitializationComplete(context, null);
        } catch (Throwable t) {
            Log.w("FlutterEnginePool", "ensureFlutterLoaderReady warning", t);
        }
    }

    /**
     * 获取或创建引擎
     *
     * @param context    上下文
     * @param engineKey  引擎 Key
     * @param entrypoint Dart 入口点
     * @return Flutter 引擎
     */
    public static FlutterEngine getOrCreateEngine(
            Context context,
            String engineKey,
            String entrypoint
    ) {
        FlutterEngineCache cache = FlutterEngineCache.getInstance();

        // 检查缓存
        FlutterEngine cached = cache.get(engineKey);
        // A cache hit is returned even if it was started with a different entrypoint; the
        // entrypoint argument only takes effect when the engine is first created.
        if (cached != null) {
            return cached;
        }

        // 创建新引擎
        Context appContext = context.getApplicationContext();
        ensureLoaderReady(appContext);
        FlutterEngine engine = new FlutterEngine(appContext);

        // 执行 Dart 入口点
        DartExecutor.DartEntrypoint entry = new DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), entrypoint);
        engine.getDartExecutor().executeDartEntrypoint(entry);

        // 缓存引擎
        cache.put(engineKey, engine);

        Log.d("FlutterEnginePool", "Created and cached engine: " + engineKey + " -> " + entrypoint);

        return engine;
    }

    /**
     * 在主线程上预先初始化 Flutter Loader，不创建引擎
     * 
     * @param context 上下文
     */
    public static void prewarmEngine(Context context) {
        Context appContext = context.getApplicationContext();
        mainHandler.post(() -> {
            try {
                // Only guarantee loader readiness here.
                ensureLoaderReady(appContext);
                // The catch below only sees failures from the log call, since ensureLoaderReady
                // already swallows its own errors.
                Log.d("FlutterEnginePool", "Skipped eager engine prewarm on cold start");
            } catch (Throwable t) {
                Log.w("FlutterEnginePool", "Flutter loader prewarm failed", t);
            }
        });
    }
}
