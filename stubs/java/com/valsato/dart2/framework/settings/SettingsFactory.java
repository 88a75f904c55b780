// Stand-in for the host framework (not the real host): hands out the host's internal settings.
package com.valsato.dart2.framework.settings;

public class SettingsFactory {

    private static final SettingsFactory INSTANCE = new SettingsFactory();

    public static SettingsFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The internal settings are the properties file named by the system property dart2.settings.
     */
    public Settings getInternalSettings() {
        return new Settings(System.getProperty("dart2.settings", "internal-settings.properties"));
    }
}
