package tech.lordanex.vonschedulernotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Adapter class for the list of search result. */
public class SearchResultAdapter extends ArrayAdapter<SearchListAdapterData> {

    private Context mContext; // Stores current Activity's context.
    private int resourceLayout; // Stores the layout of a search result item.
    private List<SearchListAdapterData> itemList; // List with the Data to display.

    // Constructor.
    SearchResultAdapter(@NonNull Context context, int resource, List<SearchListAdapterData> itemList) {
        super(context, resource, itemList);
        this.itemList = itemList;
        this.mContext = context;
        this.resourceLayout = resource;
    }

    /**
     * Overrides the getView function and returns appropriate itemView for the list item.
     * Further change can be made to the list item after the template item is returned.
     * @param position The position of the list item, which indicates the data that should be set.
     * @param convertView view of last item, to be reused.
     * @param parent The parent view that this view will last be attached to.
     * @return returns view of list item, either template view or changed if necessary.
     */
    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View v = convertView;

        // A recycled row is reused as is; only new rows are inflated.
        if (convertView == null) {
            v = LayoutInflater.from(mContext).inflate(resourceLayout, null);
        }

        SearchListAdapterData item = itemList.get(position);

        // Views that have been used.
        ImageView type = v.findViewById(R.id.search_result_type);
        TextView title = v.findViewById(R.id.search_result_title);
        TextView time = v.findViewById(R.id.search_result_time);

        // Setting appropriate type indicators.
        if (item.getType().toLowerCase().contains("event")) {
            type.setImageResource(R.drawable.ic_event_filter);
        } else if (item.getType().toLowerCase().contains("reminder")){
            type.setImageResource(R.drawable.ic_reminder_filter);
        } else {
            type.setImageResource(R.drawable.ic_note_filter);
        }

        // Highlighting the search term literally, so symbols in it are not read as a pattern, in
        // any case, as it was matched.
        String myTitle = item.getTitle().replaceAll("(?i)" + Pattern.quote(item.getQuery()), "<b><font color='#0095da'>$0</font></b>");
        title.setText(Html.fromHtml(myTitle));

        // The format to hold time from the data.
        SimpleDateFormat format;
        // Choosing the date format of the data by its type.
        if (item.getType().toLowerCase().contains("note")) {
            // Locale.ENGLISH keeps month names parsing and printing the same on every device
            // language.
            format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        } else {
            format = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        }
        // An unparseable date only prints the stack trace and leaves the time view untouched.
        try {
            Date date = format.parse(item.getDate()); // Parsing the date of the data.
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH); // Setting the format, which will be used to format the date.
            String stDate = formatter.format(date); // Getting the formatted date.
            time.setText(String.format("%s\n%s", stDate, item.getTime())); // Displaying the date.
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return v;
    }
}
