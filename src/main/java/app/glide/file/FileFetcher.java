package app.glide.file;

import java.io.File;

import com.bumptech.glide.load.resource.SimpleResource;

/**
 * Adds nothing to SimpleResource beyond fixing the source type to File.
 */
public class FileFetcher extends SimpleResource<File> {

    public FileFetcher(File source) {
        super(source);
    }

}
