// Stand-in for the host framework (not the real host): settings read from a plain properties file.
package com.valsato.dart2.framework.settings;

import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Settings {

    private final String file;

    Settings(String file) {
        this.file = file;
    }

    /**
     * One map for each index 0, 1, 2, ... of the keys under String.format(pattern, index), the prefix
     * stripped; the first index without keys ends the list.
     */
    public List<Map<String, String>> getListByPrefix(String pattern) throws ConfigurationNotFoundException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            properties.load(in);
        } catch (IOException e) {
            throw new ConfigurationNotFoundException("Settings not found: " + file, e);
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 0; ; i++) {
            String prefix = String.format(pattern, i);
            Map<String, String> entry = new HashMap<>();
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(prefix))
                    entry.put(key.substring(prefix.length()), properties.getProperty(key));
            }
            if (entry.isEmpty())
                return result;
            result.add(entry);
        }
    }
}
