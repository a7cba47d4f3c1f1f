// Stands in for Google Drive queries (com.google.android.gms.drive.query, not served here), part of the small
// working replacement for the Drive server (see com.google.android.gms.drive.DriveResourceClient).
// SortOrder: the fields to sort by, in turn, newest (largest) first.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class SortOrder {
    private final List<String> descending;

    private SortOrder(List<String> descending) {
        this.descending = descending;
    }

    int compare(Metadata a, Metadata b) {
        for (String field : descending) {
            int order = Long.compare(Long.parseLong(b.get(field)), Long.parseLong(a.get(field)));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    public static class Builder {
        private final List<String> descending = new ArrayList<>();

        public Builder addSortDescending(String field) {
            descending.add(field);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(descending);
        }
    }
}
