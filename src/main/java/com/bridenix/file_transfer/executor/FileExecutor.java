/*
 * Singleton around a single-thread executor, so tasks passed to enqueueTask run one at a time, in
 * submission order, on one background thread.
 */
package com.bridenix.file_transfer.executor;

import com.bridenix.file_transfer.task.FileTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileExecutor {

    private static FileExecutor instance;
    private ExecutorService executor;

    private FileExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static synchronized FileExecutor getInstance() {
        if (instance == null) {
            instance = new FileExecutor();
        }
        return instance;
    }

    public void enqueueTask(FileTask task) {
        executor.submit(task);
    }

}
