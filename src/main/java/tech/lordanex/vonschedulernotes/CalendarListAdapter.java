/*
 * Maps a list of day groups onto an ExpandableListView. Group and child counts come straight from
 * itemList and each group's data list, and ids are plain positions. getGroupView formats the day's
 * date and expands every group, while getChildView binds one entry's title, icon, times, end date,
 * location and selection colour. The list is read live, so a caller that changes itemList or a
 * group's data must notify the adapter before the view matches.
 */
package tech.lordanex.vonschedulernotes;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the calendar's ExpandableListView. Each group is a CalendarListItemClass shown by
 * its date, and its children are that day's reminders and events.
 */
public class CalendarListAdapter extends BaseExpandableListAdapter {

    /**
     * Taken once from the activity's system service and used for both row layouts.
     */
    LayoutInflater inflater;
    private List<CalendarListItemClass> itemList;

    /**
     * The caller's list is kept by reference, so its later changes are what the view shows.
     */
    CalendarListAdapter(@NonNull FragmentActivity context, ArrayList<CalendarListItemClass> item) {
        itemList = item;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return itemList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A day whose data list is empty has 0 children and shows only its date row.
        return itemList.get(groupPosition).data.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return itemList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return itemList.get(groupPosition).data.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they shift when groups or entries move; hasStableIds returns false
        // to match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null root, so the layout's own root layout params are not applied.
            convertView = inflater.inflate(R.layout.calendar_list_date, null);
        }
        final CalendarListItemClass groupItem = (CalendarListItemClass) getGroup(groupPosition);
        TextView date = convertView.findViewById(R.id.calendar_list_date_text);

        // Group keys come padded or not ("5/3/2020", "05/03/2020"); all are shown as "05 Mar 2020".
        try {
            // The parse is lenient, so "32/01/2020" rolls over and shows as "01 Feb 2020".
            date.setText(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(groupItem.date)));
        } catch (ParseException e) {
            // A key that fails to parse, such as "" or "2020-03-05", is shown unchanged.
            date.setText(groupItem.date);
        }
        // Every day shows its entries, so the list's flat positions count every entry.
        for (int i = 0; i < getGroupCount(); i++) {
            ((ExpandableListView) parent).expandGroup(i);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.calendar_list_date_item, null);
        }
        // The cast holds because getChild returns an entry of a group's data list.
        final CalendarListDateItemClass child = (CalendarListDateItemClass) getChild(groupPosition, childPosition);

        CardView listItem = convertView.findViewById(R.id.calendar_list_item);
        TextView title = convertView.findViewById(R.id.calendar_item_title);
        TextView time = convertView.findViewById(R.id.calendar_item_time);
        TextView endDate = convertView.findViewById(R.id.calendar_item_end_date);
        TextView location = convertView.findViewById(R.id.calendar_item_location);
        ImageView icon = convertView.findViewById(R.id.calendar_item_icon);

        title.setText(child.getTitle());
        icon.setImageResource(child.getIcon());
        // Reminders have one time; events a start and an end, and an end date when they span days.
        if (child.getType().equals("Event")) {
            // Both times are trimmed before joining: " 09:00 " and "10:30" give "09:00 - 10:30".
            time.setText(String.format("%s - %s", child.getStime().trim(), child.getEtime().trim()));
            endDate.setText(String.format("Until %s", child.getEdate()));
            // The dates are compared as stored strings, so the end date shows whenever its text
            // differs from the start date's.
            endDate.setVisibility(child.getEdate().equals(child.getSdate()) ? View.GONE : View.VISIBLE);
        } else {
            // Every type other than "Event" shows only its start time.
            time.setText(child.getStime());
            endDate.setVisibility(View.GONE);
        }
        // Local locations are stored as "lat,lng:name,address"; only the part after ':' is shown.
        if (child.getLocation() == null || child.getLocation().isEmpty()) {
            location.setVisibility(View.GONE);
        } else {
            // indexOf returns -1 when there is no ':', so the substring starts at 0 and the whole
            // string shows; "1.5,2.5:Cafe,High St" gives "Cafe,High St".
            location.setText(child.getLocation().substring(child.getLocation().indexOf(':') + 1));
            location.setVisibility(View.VISIBLE);
        }
        // A selected row is greyed.
        listItem.setCardBackgroundColor(child.isSelected() ? Color.LTGRAY : Color.WHITE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every entry reports itself selectable, so child clicks reach the list's listener.
        return true;
    }
}
