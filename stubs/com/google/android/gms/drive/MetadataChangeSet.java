// Stands in for Google Drive (com.google.android.gms.drive, not served here), part of a small working replacement
// for the Drive server: each account's app folder is a folder in the app's data on this machine.
// MetadataChangeSet: the title, MIME type and starred flag given to a new file.
package com.google.android.gms.drive;

import java.util.Properties;

public class MetadataChangeSet {
    final Properties fields;

    private MetadataChangeSet(Properties fields) {
        this.fields = fields;
    }

    public static class Builder {
        private final Properties fields = new Properties();

        public Builder setTitle(String title) {
            fields.setProperty("title", title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            fields.setProperty("mimeType", mimeType);
            return this;
        }

        public Builder setStarred(boolean starred) {
            fields.setProperty("starred", String.valueOf(starred));
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(fields);
        }
    }
}
