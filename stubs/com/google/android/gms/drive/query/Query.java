// Stands in for Google Drive queries (com.google.android.gms.drive.query, not served here), part of the small
// working replacement for the Drive server (see com.google.android.gms.drive.DriveResourceClient).
// Query: the files of a folder that pass every filter, in the sort order.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {
    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(List<Filter> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    public boolean matches(Metadata metadata) {
        for (Filter filter : filters) {
            if (!filter.value.equals(metadata.get(filter.field))) {
                return false;
            }
        }
        return true;
    }

    public void sort(List<Metadata> found) {
        if (sortOrder != null) {
            Collections.sort(found, sortOrder::compare);
        }
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filters, sortOrder);
        }
    }
}
