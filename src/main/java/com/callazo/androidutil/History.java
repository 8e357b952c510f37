/*
 * Keeps a most-recent-first list of named entries, each with a value, a timestamp and a display
 * summary, and serves it as a filterable list adapter. The constructor loads the list from a JSON
 * array stored in the SharedPreferences file named by pref_key. add and remove edit the in-memory
 * list and refresh bound views, and save writes the list back under the same name. While the
 * filter has published a match list, results replaces values as the source for counts, items and
 * views; a null results means the whole list is shown.
 */
package com.callazo.androidutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.callazo.Utilities.R;
import com.callazo.utility.Parameter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends BaseAdapter implements Filterable {

    /**
     * Parameter supplies the name and value; the timestamp and summary are added here and
     * persisted by save.
     */
    public static class Entry extends Parameter {
        final long timestamp;
        final String summary;

        public long getTimestamp() {
            return timestamp;
        }

        public Entry(String name, String value, long timestamp, String summary) {
            super(name, value);
            this.timestamp = timestamp;
            this.summary = summary;
        }

        public String getSummary() {
            return summary;
        }
    }

    private final static String STAMPSTR = "timestamp";
    private final static String KEYSTR = "key";
    private final static String DATASTR = "data";
    private final static String SUMMARYSTR = "summary";
    final String pref_key;
    /**
     * add keeps the list at this size by dropping the oldest entry when the list is full.
     */
    static final int MAX_HISTORY = 20;
    /**
     * Newest first: add inserts at the head, so index 0 is the latest entry.
     */
    LinkedList<Entry> values;
    /**
     * Null until the filter publishes a non-empty constraint, and set back to null for an empty
     * one.
     */
    List<Entry> results;
    Filter filter;
    private Context context;
    private static final String TAG = History.class.getSimpleName();

    public History(String pref_key, Context context) {
        this.pref_key = pref_key;
        this.context = context;
        values = new LinkedList<>();

        // The preferences file and the key inside it are both pref_key; an empty string means
        // nothing has been saved yet.
        String saved = context.getSharedPreferences(pref_key, Context.MODE_PRIVATE).getString(pref_key, "");
        if (!saved.isEmpty()) {
            try {
                JSONArray jar = new JSONArray(saved);
                for (int i = 0; i != jar.length(); ++i) {
                    // Each element is parsed on its own, so a malformed object is skipped while
                    // the rest still load; a string that is not a JSON array at all leaves the
                    // list empty.
                    try {
                        JSONObject obj = jar.getJSONObject(i);
                        values.add(new Entry(obj.getString(KEYSTR), obj.getString(DATASTR), obj.getLong(STAMPSTR), obj.getString(SUMMARYSTR)));
                    } catch (JSONException je) {
                        ResourceUtil.logd(TAG, "Exception reading history from %s: %s", pref_key, je.toString());
                    }
                }
            } catch (JSONException e) {
                ResourceUtil.logd(TAG, "Exception reading history from %s: %s", pref_key, e.toString());
            }
        }
    }

    public void remove(Entry val) {
        values.remove(val);
        notifyDataSetChanged();
    }

    public Entry add(String val, String data, String summary) {
        Entry p = new Entry(val, data, System.currentTimeMillis(), summary);
        // When Parameter's equality matches an older entry, that entry is removed, so re-adding
        // moves the item to the front with a new timestamp instead of listing it twice.
        values.remove(p);
        // With 20 entries stored, a new one drops the last entry and is inserted first, leaving
        // 20.
        if (values.size() == MAX_HISTORY) {
            values.removeLast();
        }
        values.addFirst(p);
        notifyDataSetChanged();
        return p;
    }

    public void save() {
        JSONArray jar = new JSONArray();
        // The array keeps list order, so the constructor restores the newest-first sequence.
        for (Entry p : values) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(KEYSTR, p.getName());
                obj.put(DATASTR, p.getValue());
                obj.put(STAMPSTR, p.getTimestamp());
                obj.put(SUMMARYSTR, p.getSummary());
            } catch (JSONException je) {
                ResourceUtil.logd(TAG, "Error creating JSON object: %s", je.toString());
                // A failure on any entry abandons the whole save, which leaves the previously
                // stored history in place.
                return;
            }
            jar.put(obj);
        }
        SharedPreferences sp = context.getSharedPreferences(pref_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(pref_key, jar.toString());
        // apply writes to disk asynchronously and does not report failure.
        ed.apply();
    }

    public String getSummary(int i) {
        // Indexes past the end yield null instead of an exception; while a filter is active,
        // indexes refer to the filtered list.
        return i >= getCount() ? null : getParam(i).getSummary();
    }

    public String getKey(int i) {
        return i >= getCount() ? null : getParam(i).getName();
    }

    public String getValue(int i) {
        return i >= getCount() ? null : getParam(i).getValue();
    }

    @Override
    public int getCount() {
        return results == null ? values.size() : results.size();
    }

    @Override
    public Object getItem(int pos) {
        // The item is the summary string, the same text shown in each row.
        return getSummary(pos);
    }

    public Entry getParam(int position) {
        return results == null ? values.get(position) : results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is; only a new row is inflated.
            convertView = View.inflate(context, R.layout.historytext, null); //get the view object from inflating the xml
        }

        TextView tv = (TextView) convertView.findViewById(R.id.textViewItem);
        tv.setText(getSummary(position));

        return convertView;
    }

    @Override
    public Filter getFilter() {

        if (filter == null) {

            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Filter runs this on a worker thread and then passes the result to
                    // publishResults on the UI thread.
                    FilterResults fr = new FilterResults();
                    if (constraint == null || constraint.equals("")) {
                        fr.count = values.size();
                        // A null value list makes publishResults clear results, so getCount and
                        // getParam fall back to the full list.
                        fr.values = null;
                    } else {
                        ArrayList<Parameter> al = new ArrayList<>();
                        // The constraint is upper-cased but names are compared as stored, so
                        // typing "ab" matches a name starting with "AB" and not one starting with
                        // "ab".
                        String con = constraint.toString().toUpperCase();
                        for (Parameter p : values) {
                            if (p.getName().startsWith(con)) {
                                al.add(p);
                            }
                        }
                        fr.count = al.size();
                        fr.values = al;
                    }
                    return fr;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults resvalues) {
                    // The list holds the same Entry objects taken from values, so the cast to
                    // Entry holds.
                    results = (List<Entry>) resvalues.values;
                    notifyDataSetChanged();
                }
            };
        }

        return filter;
    }

}
