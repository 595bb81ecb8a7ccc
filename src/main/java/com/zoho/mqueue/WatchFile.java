package com.zoho.mqueue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of FileWatcher using WatchService API. The absolute filepath of the file is given as
 * constructor parameter. The parent directory of the file is registered with the WatchService. If the
 * watched file is deleted from the directory, the listener's onDelete() is invoked. If the watched file
 * is recreated, the listener's onCreate() is invoked.
 * For implementing file watching functionality, NIO2 API - WatchService is used.
 * 
 *
 */
public class WatchFile extends Thread {
    private static final Logger LOGGER = Logger.getLogger(WatchFile.class.getName());
    private File filePath = null;
    private WatchFileListener wfl;

    /**
     * Constructor
     * @param filePath Absolute filepath of the file, whose changes are to be monitored.
     * @param wfl Listener notified on create and delete events of the file.
     */
    public WatchFile(File filePath, WatchFileListener wfl) {
        this.filePath = filePath;
        this.wfl = wfl;
    }

    /**
     * Continuously watches for delete and create events on the specified file and notifies
     * the listener of each of them.
     */
    @Override
    public void run() {
        WatchService watchService = null;
        try {
            if(filePath == null) {
                LOGGER.log(Level.SEVERE, "File to be watched is null. Exiting the WatchFile thread ...");
                return;
            }

            if(filePath.isDirectory()) {
                LOGGER.log(Level.SEVERE, "File to be watched:"+filePath.getAbsolutePath()+" is a directory. Exiting the WatchFile thread ...");
                return;
            }

            // WatchService watches directories, not single files, so the parent is registered and
            // events are filtered by name below.
            Path watchedDir = filePath.getParentFile().toPath();
            Path watchedFile = filePath.toPath();

            watchService = watchedDir.getFileSystem().newWatchService();
            // Only create and delete are registered, so changes to the file's contents are never
            // reported.
            watchedDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);

            LOGGER.log(Level.INFO, "Started watching the file:"+filePath.getAbsolutePath());
            // The loop ends through an IOException, an interrupt while waiting in take(), or a key
            // that can no longer be reset because the directory is gone.
            while(true) {
                WatchKey watchKey = watchService.take();
                List<WatchEvent<?>> events = watchKey.pollEvents();
                for(WatchEvent<?> event:events) {
                    // An overflow tells of lost events and names no file.
                    if(event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    // The event context is relative to the directory, so it is resolved before
                    // being compared with the watched path.
                    Path changedFile = watchedDir.resolve((Path)event.context());
                    if(watchedFile.equals(changedFile)) {
                        WatchEvent.Kind fileOperation = event.kind();
                        if(fileOperation == StandardWatchEventKinds.ENTRY_CREATE) {
                                wfl.onCreate();
                        }
                        else if(fileOperation == StandardWatchEventKinds.ENTRY_DELETE) {
                                wfl.onDelete();
                        }
                    }
                }
                // Without reset the key is not queued again, and no further events from the
                // directory would arrive.
                if(!watchKey.reset()) {
                    LOGGER.log(Level.SEVERE, "Directory of the file:"+filePath.getAbsolutePath()+" can no longer be watched. Exiting ...");
                    break;
                }
            }
        }
        catch(IOException e) {
            LOGGER.log(Level.SEVERE,"Exception occured while watching file:"+filePath.getAbsolutePath(), e);
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE,"WatchFile thread for file:"+filePath.getAbsolutePath()+" is interrupted. Exiting ...");
        } finally {
            MQueueUtil.safeClose(watchService);
        }
    }
}
