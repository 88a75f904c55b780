// Stand-in for the host framework (not the real host): a machine-wide lock, held on a lock file.
package com.valsato.dart2.framework.util.instance;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

public class GlobalSingleton {

    private final File file;
    private FileLock lock;

    public GlobalSingleton(String name) {
        file = new File(System.getProperty("java.io.tmpdir"), name + ".lock");
    }

    /**
     * @throws OverlappingFileLockException while the lock is held, in this process or another
     */
    public void lock() {
        try {
            FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                lock = channel.tryLock();
            } finally {
                if (lock == null)
                    channel.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (lock == null)
            throw new OverlappingFileLockException();
    }

    public void unlock() {
        try {
            lock.channel().close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
