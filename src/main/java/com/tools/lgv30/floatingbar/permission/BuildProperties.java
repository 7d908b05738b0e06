/*
 * Reads build.prop from the system root directory into a Properties table once, at construction,
 * then answers lookups by key.
 */
package com.tools.lgv30.floatingbar.permission;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class BuildProperties {

    final Properties properties;

    /**
     * @throws IOException if the file build.prop cannot be read.
     */
    BuildProperties() throws IOException {
        properties = new Properties();

        InputStream inputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        properties.load(inputStream);
        inputStream.close();
    }

    public final String getProperty(String name) {
        // Keys that are absent give null.
        return properties.getProperty(name, null);
    }

}
