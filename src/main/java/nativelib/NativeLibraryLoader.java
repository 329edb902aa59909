package nativelib;

/**
 * Loads the native libraries of the image pipeline by their short names.
 */
public class NativeLibraryLoader {

    public static void loadLibrary(String shortName) {
        System.loadLibrary(shortName);
    }
}
