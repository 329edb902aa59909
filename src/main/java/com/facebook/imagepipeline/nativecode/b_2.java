/*
 * Loads the "native-filters" native library through NativeLibraryLoader on every call to a().
 */
package com.facebook.imagepipeline.nativecode;

import nativelib.NativeLibraryLoader;

public abstract class b_2 {
  public static void a() {
    NativeLibraryLoader.loadLibrary("native-filters");
  }
}
