package com.qualevel.agent;

/**
 * Автоген-файл с параметрами, известными на этапе сборки.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.qualevel.agent";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "11.6";
    public static final int VERSION_CODE = 26;
    // Базовый URL API; the system property atlas.backend points it elsewhere.
    public static final String BACKEND_URL = System.getProperty("atlas.backend", "https://backend.example");
}
