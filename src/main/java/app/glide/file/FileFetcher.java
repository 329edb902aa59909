package app.glide.file;

import java.io.File;

import resource.BaseResource;

/**
 * Adds nothing to BaseResource beyond fixing the source type to File.
 */
public class FileFetcher extends BaseResource {

    public FileFetcher(File source) {
        super(source);
    }

}
