/*
 * Holds an empty read-only list and loads the "imagepipeline" native library through
 * NativeLibraryLoader each time a() is called.
 */
package com.facebook.imagepipeline.nativecode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nativelib.NativeLibraryLoader;

public abstract class a_2 {
  public static final List<String> a;
  
  static {
    ArrayList<String> arrayList = new ArrayList();
    a = Collections.unmodifiableList(arrayList);
  }
  
  public static void a() {
    NativeLibraryLoader.loadLibrary("imagepipeline");
  }
}
