/*
 * Loads "native-imagetranscoder" through a synchronized flag check, so once a load returns, later
 * calls skip it.
 */
package com.facebook.imagepipeline.nativecode;

import nativelib.NativeLibraryLoader;

public abstract class d {
  private static boolean a = false;
  
  public static synchronized void a() {
    boolean bool = a;
    if (!bool) {
      NativeLibraryLoader.loadLibrary("native-imagetranscoder");
      // Set only after loadLibrary returns, so a load that throws is tried again on the next call.
      a = true;
    } 
    return;
  }
}
