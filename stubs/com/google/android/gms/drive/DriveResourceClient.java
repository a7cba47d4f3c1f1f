// Stands in for Google Drive (com.google.android.gms.drive, not served here), part of a small working replacement
// for the Drive server: each account's app folder is a folder in the app's data on this machine.
// A file is kept as its bytes (file named by its id) and its metadata (id.properties: title, MIME type, starred,
// creation time in ms).
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Every call does its work at once on the calling thread and returns a Task that is already
 * complete or failed, unlike Google Drive, whose tasks complete later.
 */
public class DriveResourceClient {
    private final File appFolder;

    DriveResourceClient(File appFolder) {
        this.appFolder = appFolder;
    }

    public Task<DriveFolder> getAppFolder() {
        return task(() -> {
            appFolder.mkdirs();
            return new DriveFolder(appFolder);
        });
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null));
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        return task(() -> {
            File file = new File(parent.file, UUID.randomUUID().toString());
            try (OutputStream out = new FileOutputStream(file)) {
                contents.written.writeTo(out);
            }
            Properties metadata = new Properties();
            metadata.putAll(changeSet.fields);
            metadata.setProperty(SortableField.CREATED_DATE, String.valueOf(System.currentTimeMillis()));
            try (OutputStream out = new FileOutputStream(file.getPath() + ".properties")) {
                metadata.store(out, null);
            }
            return new DriveFile(file);
        });
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return task(() -> {
            List<Metadata> children = new ArrayList<>();
            File[] files = folder.file.listFiles((dir, name) -> name.endsWith(".properties"));
            for (File file : files == null ? new File[0] : files) {
                Properties metadata = new Properties();
                try (FileInputStream in = new FileInputStream(file)) {
                    metadata.load(in);
                }
                Metadata child = new Metadata(new File(file.getPath().replace(".properties", "")), metadata);
                if (query.matches(child)) {
                    children.add(child);
                }
            }
            query.sort(children);
            return new MetadataBuffer(children);
        });
    }

    /**
     * The open mode is ignored here: the file is always opened only for reading.
     */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        return task(() -> new DriveContents(new FileInputStream(file.file)));
    }

    public Task<Void> discardContents(DriveContents contents) {
        return task(() -> {
            contents.getInputStream().close();
            return null;
        });
    }

    public Task<Void> delete(DriveResource resource) {
        return task(() -> {
            resource.file.delete();
            new File(resource.file.getPath() + ".properties").delete();
            return null;
        });
    }

    private static <T> Task<T> task(Callable<T> call) {
        try {
            return Tasks.forResult(call.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
