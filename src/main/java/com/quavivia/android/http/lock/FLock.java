/*
 * Guards work with an exclusive lock on one file through a FileChannel, shared by everyone holding
 * the single instance. SetLockFile must run first to choose and create the file. Lock then opens
 * it for writing and blocks until it gets the lock, and Release frees the lock and closes the
 * channel. Errors are only printed, so a failed Lock returns without a lock held.
 */
package com.quavivia.android.http.lock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FLock {

    private FileChannel mChannel = null;
    private FileOutputStream mFos;
    private File mFile;
    private FileLock mLock;
    /**
     * The path last given to SetLockFile; the same file is used by every later Lock until it is
     * set again.
     */
    public String mLockFile;
    private static volatile FLock instance;

    // 单例模式
    public static FLock getInstance() {
        if (instance == null) {
            synchronized (FLock.class) {
                if (instance == null) {
                    instance = new FLock();
                }
            }
        }
        return instance;
    }

    /**
     * 设置锁文件
     *
     * @param path
     */
    public void SetLockFile(String path) {
        this.mLockFile = path;
        this.mFile = new File(mLockFile);
        // The file is removed when the virtual machine exits normally, so it does not outlast the
        // process.
        this.mFile.deleteOnExit();
        // An existing file is reused as it is; only a missing one is created.
        if (!this.mFile.exists()) {
            try {
                this.mFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 锁住文件
     */
    public void Lock() {
        try {
            // Requires SetLockFile to have set mFile. Opening for writing empties the file, which
            // does no harm because only the lock on it matters, not its contents.
            this.mFos = new FileOutputStream(this.mFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // When the stream could not be opened, the call returns without taking a lock.
        if (this.mFos == null) {
            return;
        }
        try {
            this.mChannel = this.mFos.getChannel();
            // FileChannel.lock waits until no other holder has a lock on the file, then takes an
            // exclusive lock on all of it.
            this.mLock = this.mChannel.lock();
        } catch (IOException e) {
            e.printStackTrace();
            // No lock is held, so Release would not close the file: close it here.
            try {
                this.mFos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 解锁文件
     */
    public void Release() {
        // Does nothing when no lock is held, so calling Release twice has no further effect.
        if (this.mLock != null) {
            try {
                this.mLock.release();
                this.mLock = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // The channel is closed only after the lock has been released.
                this.mChannel.close();
                this.mChannel = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
