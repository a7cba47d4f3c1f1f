/*
 * Binds a list of date groups, each holding note entries, to an ExpandableListView. Group rows
 * show the date text and an expand arrow, and the group matching today is expanded as it is drawn.
 * Child rows show the title, the note rendered from HTML, a time taken from the entry's date
 * string, a colour for its priority, an attachment icon and, for To Do entries, a check toggle.
 * Tapping the toggle flips the entry's state in memory and through DBHandler.updateTodoState, then
 * redraws the list. The adapter reads the caller's list directly, so changes made to it show after
 * notifyDataSetChanged.
 */
package tech.lordanex.vonschedulernotes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NoteListAdapter extends BaseExpandableListAdapter {

    /**
     * Obtained once in the constructor; rows are inflated without a parent view.
     */
    LayoutInflater inflater;
    private List<NoteListItemClass> itemList;
    private Context mContext;
    private DBHandler dbHandler;

    NoteListAdapter(@NonNull Context context, ArrayList<NoteListItemClass> item) {
        mContext = context;
        itemList = item;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return itemList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Children come from the group's own data list, so the group index and child index must
        // both be in range.
        return itemList.get(groupPosition).data.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return itemList.get(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.note_list_date, null);
        }
        // Groups and children are cast from Object, so itemList must hold NoteListItemClass and
        // data must hold NoteListDateItemClass.
        final NoteListItemClass groupItem = (NoteListItemClass) getGroup(groupPosition);

        TextView date = convertView.findViewById(R.id.adapter_note_date);
        ImageView ImageIcon = convertView.findViewById(R.id.list_expand_icon);

        String dateStr = groupItem.date;
        date.setText(dateStr);

        Date currentTime = Calendar.getInstance().getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

        String curr = sdf.format(currentTime);

        // The icon follows the group's state, as a recycled view may come from another group.
        ImageIcon.setBackgroundResource(isExpanded ? R.drawable.ic_arrow_drop_down : R.drawable.ic_arrow_drop_up);
        // Today's group is expanded automatically
        try {
            // Today and the group text are both put through the same "dd MMM yyyy" English format,
            // so the two compare as normalized text; text that does not parse throws
            // ParseException, which is caught, and the group is shown without being expanded.
            if (curr.equals(sdf.format(sdf.parse(dateStr)))) {
                ((ExpandableListView)parent).expandGroup(groupPosition);
                ImageIcon.setBackgroundResource(R.drawable.ic_arrow_drop_down);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.note_list_date_item, null);
        }

        final NoteListDateItemClass child = (NoteListDateItemClass) getChild(groupPosition, childPosition);

        CardView noteListItem = convertView.findViewById(R.id.note_list_item);
        LinearLayout noteListItemData = convertView.findViewById(R.id.note_list_item_data);

        final TextView adapterTitle = convertView.findViewById(R.id.adapter_title);
        TextView adapterNote = convertView.findViewById(R.id.adapter_note);
        TextView adapterNoteTime = convertView.findViewById(R.id.adapter_note_time);
        final ImageView adapterImage = convertView.findViewById(R.id.adapter_image);
        final ImageView toggleTodo = convertView.findViewById(R.id.toggle_todo);


        // Only an empty title shows "Untitled"; the title must not be null, or equals throws.
        if(child.getTitle().equals("")) {
            adapterTitle.setText("Untitled");
        } else {
            adapterTitle.setText(child.getTitle());
        }
        // The note is rendered as HTML, so tags in it style the text rather than showing.
        adapterNote.setText(Html.fromHtml(child.getNote()));
        // The date must contain a comma: the text between the first and second comma is shown, so
        // "X, 10:30" shows " 10:30", and a date without a comma throws
        // ArrayIndexOutOfBoundsException.
        adapterNoteTime.setText(child.getDate().split(",")[1]);

        // A selected row is greyed and skips all priority styling, so a recycled To Do row's toggle
        // and strike-through are cleared.
        if (child.isSelected()) {
            noteListItem.setCardBackgroundColor(Color.LTGRAY);
            toggleTodo.setVisibility(View.GONE);
            adapterTitle.setPaintFlags(adapterTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            noteListItem.setCardBackgroundColor(Color.WHITE);

            // The priority must not be null or the switch throws; any other value keeps the white
            // card and leaves the toggle and strike-through as the recycled view had them.
            switch (child.getPriority()) {
                case "High" :
                    toggleTodo.setVisibility(View.GONE);
                    noteListItem.setCardBackgroundColor(Color.parseColor("#FF8D8D"));
                    adapterTitle.setPaintFlags(adapterTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    break;
                case "Medium" :
                    toggleTodo.setVisibility(View.GONE);
                    noteListItem.setCardBackgroundColor(Color.parseColor("#FFFF91"));
                    adapterTitle.setPaintFlags(adapterTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    break;
                case "Low" :
                    toggleTodo.setVisibility(View.GONE);
                    noteListItem.setCardBackgroundColor(Color.parseColor("#90FF90"));
                    adapterTitle.setPaintFlags(adapterTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    break;
                case "To Do" :
                    toggleTodo.setVisibility(View.VISIBLE);
                    noteListItem.setCardBackgroundColor(Color.parseColor("#424040"));
                    // State 0 means unchecked and 1 means checked; any other value keeps the icon
                    // and strike-through from the recycled view.
                    if (child.getState() == 0) {
                        toggleTodo.setImageResource(R.drawable.ic_todo_button_unchecked);
                        adapterTitle.setPaintFlags(adapterTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    } else if (child.getState() == 1) {
                        toggleTodo.setImageResource(R.drawable.ic_todo_button_checked);
                        adapterTitle.setPaintFlags(adapterTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    break;
            }

        }

        // The listener is set on every bind so it captures this row's entry and views; it can only
        // be tapped while the toggle is visible, which is on To Do rows.
        toggleTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dbHandler = new DBHandler(mContext);
                // State 0 becomes 1 and any other value becomes 0; the view, the entry and the
                // database row keyed by _id are updated together.
                if (child.getState() == 0) {
                    adapterTitle.setPaintFlags(adapterTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    child.setState(1);
                    toggleTodo.setImageResource(R.drawable.ic_todo_button_checked);
                    dbHandler.updateTodoState(child._id, child.getState());
                } else {
                    adapterTitle.setPaintFlags(adapterTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    child.setState(0);
                    toggleTodo.setImageResource(R.drawable.ic_todo_button_unchecked);
                    dbHandler.updateTodoState(child._id, child.getState());
                }
                // Redrawing binds the rows again from the entry's new state.
                NoteListAdapter.this.notifyDataSetChanged();
            }
        });

        // Only the value 1 shows the attachment image; any other value hides it.
        if(child.isAttached()==1) {
            adapterImage.setVisibility(View.VISIBLE);
        } else {
            adapterImage.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and hasStableIds is false, so ids mean nothing after the list changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Children in different groups share the same ids, because only the child index is used.
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return itemList.get(groupPosition).data.get(childPosition);
    }
}
