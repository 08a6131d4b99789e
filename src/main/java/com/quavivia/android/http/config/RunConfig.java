/*
 * Holds the screen width, height and density in one shared object that getInstance creates lazily
 * with double-checked locking. Callers store values through the setters and read them back later.
 */
package com.quavivia.android.http.config;

public class RunConfig {
    private static volatile RunConfig instance;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Like the width and height, this stays 0 until its setter is called.
     */
    private float mScreenDensity;

    // 单例模式
    public static RunConfig getInstance() {
        if (instance == null) {
            synchronized (RunConfig.class) {
                if (instance == null) {
                    instance = new RunConfig();
                }
            }
        }
        return instance;
    }

    public void SetScreenDensity(float val) {
        mScreenDensity = val;
    }

    public float GetScreenDensity() {
        return mScreenDensity;
    }

    public void SetScreenWidth(int val) {
        this.mScreenWidth = val;
    }

    public int GetScreenWidth() {
        return this.mScreenWidth;
    }

    public void SetScreenHeight(int val) {
        this.mScreenHeight = val;
    }

    public int GetScreenHeight() {
        return this.mScreenHeight;
    }
}
