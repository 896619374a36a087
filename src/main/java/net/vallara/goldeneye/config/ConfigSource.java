/*
 * Only names the file: "ads" maps to ads.json in the app's files dir, which need not exist;
 * ConfigReader checks exists().
 */
package net.vallara.goldeneye.config;

import android.content.Context;

import java.io.File;

/**
 * Where a newer copy of a named config is kept on the device: files/&lt;name&gt;.json.
 */
public class ConfigSource {
    private final File file;

    private ConfigSource(File file) {
        this.file = file;
    }

    public static ConfigSource create(Context context, String name) {
        return new ConfigSource(new File(context.getFilesDir(), name + ".json"));
    }

    public File getFile() {
        return file;
    }
}
