/*
 * Keeps one shared set of path strings (root, crash, text cache, file cache and camera cache) that
 * callers set once and read elsewhere. No value is checked or created on disk, and each getter
 * returns null until its setter has run.
 */
package com.quavivia.android.http.config;

public class AppConfig {

    /**
     * Volatile so that a thread reading a non-null instance sees it fully built, which the
     * double-checked creation in getInstance relies on.
     */
    private static volatile AppConfig instance;
    private String mCameraCachePath;
    private String mCrashPath;
    private String mRootPath;
    private String mTextCachePath;
    private String mFileCachePath;

    // 单例模式
    public static AppConfig getInstance() {
        // The first check avoids locking once the instance exists, and the second, made under the
        // class lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig();
                }
            }
        }
        return instance;
    }

    public void SetRootPath(String path) {
        this.mRootPath = path;
    }

    public String GetRootPath() {
        return this.mRootPath;
    }

    public void SetCrashPath(String path) {
        this.mCrashPath = path;
    }

    public String GetCrashPath() {
        return this.mCrashPath;
    }

    public void SetTextCachePath(String path) {
        this.mTextCachePath = path;
    }

    public String GetTextCachePath() {
        return this.mTextCachePath;
    }

    public void SetFileCachePath(String path) {
        this.mFileCachePath = path;
    }

    public String GetFileCachePath() {
        return this.mFileCachePath;
    }

    public void SetCameraCachePath(String path) {
        this.mCameraCachePath = path;
    }

    public String GetCameraCachePath() {
        return this.mCameraCachePath;
    }
}
