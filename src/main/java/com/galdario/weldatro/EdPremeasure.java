/*
 * Lists the pre-measured over-pull pitches from Overpull, grouped under headers for the bass
 * bridge, tenor bridge and two struts, with each header showing its section's average. Section
 * boundaries are the key indices TuningState.bassBridgeHighest, strutsFirst and strutsSecond.
 * computeAverages fills the four average fields, and onCreate walks keys 0 to 87 the same way to
 * build the item list. Header rows read those fields live in toString, so recomputing after a
 * deletion and notifying the adapter refreshes them. Tapping a reading offers to delete it, the
 * menu can mail the readings, and onResume shows a warning once whenever warningPending is set.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import weldatro.calibration.BaseActivity;

public class EdPremeasure extends BaseActivity
{
    /**
     * Set to 1 whenever warning would be appropriate.
     * 0 - no warning pending
     * 1 - warning pending
     */
    public static int warningPending = 0;

    /**
     * Section averages written by computeAverages. 700 means not yet assigned, and
     * PremeasureEntry.toString shows any value of 500 or more as "(nothing)".
     */
    private float bassBridge;
    private float tenorBridge;
    private float strut1;
    private float strut2;

    /**
     * items backs the adapter directly, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private PremeasureAdapter adapter;
    private ArrayList<PremeasureEntry> items;
    private ListView listView;
    /**
     * Static, so the first visible row survives when the activity is recreated within the same
     * process; it is updated on every scroll.
     */
    private static int scrollPosition = 0;

    /**
     * Compute the average of all measured values + bridges + strut
     */
    private void computeAverages()
    {
        /*
         *  Compute the average of all measured values for each
         *  correction-area + bridges + strut
         */
        this.bassBridge = 700.0f;
        // All four fields start at 700, which is above the 650 test used at key 87 and so marks
        // them as unassigned.
        this.tenorBridge = 700.0f;
        this.strut1 = 700.0f;
        this.strut2 = 700.0f;

        // Running sum and count of the current section's readings, reset at each break.
        float sum = 0.0f;
        int count = 0;
        for (int n = 0 ; n < 88 ; ++n)
        {
            if (Overpull.hasPitch[n] != 0)
            {
                sum += Overpull.pitches[n];
                ++count;
            }
            // The break check comes after key n's own reading is added, so the key at a break
            // belongs to the lower section. Key 0 is never treated as a break.
            if (n != 0)
            {
                // A section with no readings gets 600. That counts as assigned for the 650 test
                // below but is still at least 500, so it shows as "(nothing)".
                float avg = 600.0f;
                if (count != 0)
                {
                    avg = sum/count;
                }
                // Example: with breaks at 20, 50 and 70, and section averages of 650 or less, keys
                // 0–20 go to bassBridge, 21–50 to tenorBridge, 51–70 to strut1 and 71–87 to strut2
                // at key 87.
                if (n == TuningState.bassBridgeHighest)
                {
                    this.bassBridge = avg;
                    sum = 0.0f;
                    count = 0;
                }
                else if (n == TuningState.strutsFirst)
                {
                    this.tenorBridge = avg;
                    sum = 0.0f;
                    count = 0;
                }
                else if (n == TuningState.strutsSecond)
                {
                    this.strut1 = avg;
                    sum = 0.0f;
                    count = 0;
                }
                else if (n == 87)
                {
                    // At the last key the remaining readings go to the first field still above
                    // 650. If fewer breaks were reached, the remainder fills tenorBridge or strut1
                    // instead of strut2.
                    if (this.tenorBridge > 650.0f)
                    {
                        this.tenorBridge = avg;
                    }
                    else if (this.strut1 > 650.0f)
                    {
                        this.strut1 = avg;
                    }
                    else
                    {
                        this.strut2 = avg;
                    }
                }
            }
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ed_premeasure);

        listView = (ListView) findViewById(R.id.listView);
        // items starts empty on every create and is rebuilt from Overpull below.
        items = new ArrayList<>();

        adapter = new PremeasureAdapter(this, items);
        listView.setAdapter(adapter);

        /*
         *  Clicking an item offers to delete it
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View disregard,
                             final int position, long id) {
                PremeasureEntry pme = (PremeasureEntry)parent.getItemAtPosition(position);
                // For a reading, pme.code is the key index; confirmDelete returns at once for
                // section headers.
                confirmDelete(position, pme.code);
            }
        });

        /*
         * Generate a list of items,
         * with a section header for each bridge and strut.
         */
        computeAverages();
        // Builds the list in key order: the bass bridge header first, then each key's reading,
        // then, after a break key, the header of the following section. Entries therefore fall
        // under the same sections computeAverages uses.
        for (int n = 0 ; n < 88 ; ++n)
        {
            /*
             *  Bass Bridge:
             */
            if (n == 0)
            {
                // The value given to a header is stored but not displayed, because toString reads
                // the average fields instead.
                addItem(new PremeasureEntry(200, this.bassBridge));
            }

            /*
             *  Any pre-measurements:
             */
            if (Overpull.hasPitch[n] != 0)
            {
                addItem(new PremeasureEntry(n, Overpull.pitches[n]));
            }

            /*
             *   Section header after each break:
             */
            if (n != 0)
            {
                PremeasureEntry pme = null;
                // Header codes are 200 bass bridge, 201 tenor bridge, 202 strut 1 and 203 strut 2.
                if (n == TuningState.bassBridgeHighest)
                {
                    pme = new PremeasureEntry(201, this.tenorBridge);
                }
                else if (n == TuningState.strutsFirst)
                {
                    pme = new PremeasureEntry(202, this.strut1);
                }
                else if (n == TuningState.strutsSecond)
                {
                    pme = new PremeasureEntry(203, this.strut2);
                }
                if (pme != null)
                {
                    addItem(pme);
                }
            }
        }


        /*
         * Restore scroll position:
         */
        int total = items.size();
        // The bass bridge header is always added, so total is at least 1. A saved position past
        // the end of a shorter list falls back to the top.
        if (scrollPosition > total - 1)
        {
            scrollPosition = 0;
        }
        listView.setSelection(scrollPosition);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // No need to use this method
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Records the first visible row so the next create can restore it.
                scrollPosition = firstVisibleItem;
            }
        });
    }



    /**
     * Uses the section_header layout for headers and premeasure_item for readings.
     */
    public class PremeasureAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<PremeasureEntry> entries;

        /**
         * Keeps the list it is given rather than a copy, so changes made through addItem and
         * confirmDelete appear after notifyDataSetChanged.
         */
        public PremeasureAdapter(Context context, ArrayList<PremeasureEntry> entries)
        {
            this.context = context;
            this.entries = entries;
        }

        @Override
        public int getCount()
        {
            return entries.size();
        }

        @Override
        public Object getItem(int position)
        {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so ids shift when an earlier row is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            TextView tv;
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; isSection picks the layout and its title view,
            // and the text comes from the entry's toString.
            if (entries.get(position).isSection())
            {
                view = layoutInflater.inflate(R.layout.section_header, parent, false);
                tv = (TextView) view.findViewById(R.id.tvSectionTitle);
            }
            else
            {
                view = layoutInflater.inflate(R.layout.premeasure_item, parent, false);
                tv = (TextView) view.findViewById(R.id.tvItemTitle);
            }
            tv.setText(entries.get(position).toString());
            return view;
        }
    }



    /**
     * Appends to items and notifies the adapter after each single addition.
     */
    private void addItem(PremeasureEntry pme)
    {
        items.add(pme);
        adapter.notifyDataSetChanged();
    }



    /**
     * One list row. Codes 0 to 87 are key indices with the reading in value, codes above 199 are
     * section headers, and a negative code gives the placeholder text.
     */
    public class PremeasureEntry
    {
        final int code;
        private final float value;

        public PremeasureEntry(int code, float value)
        {
            this.code = code;
            this.value = value;
        }

        public boolean isSection()
        {
            if (code > 199)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public String toString()
        {
            String text = "";
            float avg;
            if (code < 0)
            {
                text = "-no pre-measurements-";
            }
            else if (code < 88)
            {
                text = String.format(MyApp.appContext.getString(R.string.PreMe_1),
                        TuningState.noteName(this.code), this.value);
            }
            else
            {
                String name;
                // Code 203 keeps these Strut 2 defaults.
                avg = strut2; //  Defaults to "Strut 2"
                name = "Strut 2";
                if (this.code == 200)
                {
                    avg = bassBridge;
                    name = "Bass Bridge";
                }
                else if (this.code == 201)
                {
                    avg = tenorBridge;
                    name = "Tenor Bridge";
                }
                else if (this.code == 202)
                {
                    avg = strut1;
                    name = "Strut 1";
                }
                // Below 500 the average is printed to one decimal, so 12.34 gives "avg=12.3"; the
                // 600 and 700 markers show as "(nothing)".
                if (avg < 500.0f)
                {
                    text = String.format("%s (avg=%3.1f):", name, avg);
                }
                else
                {
                    text = String.format("%s (nothing)", name);
                }
            }
            return text;
        }
    }



    /**
     * position indexes items, and instance is that entry's key index, used to show its note name
     * and reading in the prompt.
     */
    private void confirmDelete(final int position, final int instance)
    {

        // Headers have no reading to delete.
        if (items.get(position).isSection())
        {
            return; // don't bother
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Delete?");
        alertDialog.setMessage(String.format(getString(R.string.EdPre_1), TuningState.noteName(instance), Overpull.pitches[instance]));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes, delete it",
            new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The code is read again from items at position when the user confirms, using the
                // position the dialog captured when it was built.
                int code = items.get(position).code;
                items.remove(position);
                // Clearing measured drops the key from the averages and the email; its reading
                // stays in Overpull.pitches.
                Overpull.hasPitch[code] = 0;
                // Raises Overpull.pending. computeAverages then updates the fields the header rows
                // read, and notifyDataSetChanged redraws both the removed row and the headers.
                Overpull.pending = true;
                computeAverages();
                adapter.notifyDataSetChanged(); // Indicate to the ListView that the data has changed
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        alertDialog.show();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.more_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The same item ids arrive here from the action bar and from the popup opened by
        // action_more.
        if (handleMenuItem(id))
        {
            return true;
        }
        if (id == R.id.action_more)
        {
            View menuItemView = findViewById(R.id.action_more); // SAME ID AS MENU ITEM
            showMoreMenu(menuItemView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    private boolean handleMenuItem(int id)
    {
        if (id == R.id.menu_send_by_email)
        {
            sendByEmail();
            return true;
        }
        else if (id == R.id.menu_help_this_page)
        {
            Help.showTopic(this, 38);
            return true;
        }
        return false;
    }



    private void showMoreMenu(View v)
    {
        // The popup takes its context and anchor from getMenuContext and getMenuAnchor.
        PopupMenu popupMenu = new PopupMenu(getMenuContext(), getMenuAnchor());
        popupMenu.getMenuInflater().inflate(R.menu.moremenu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        // Returns true even when handleMenuItem matches no item, so the popup
                        // consumes every click.
                        handleMenuItem(menuItem.getItemId());
                        return true;
                    }
                });
        popupMenu.show();
    }



    private void sendByEmail()
    {
        String subject;
        String body;
        String dateStr;

        subject = String.format(Locale.US,
                "Pre-measurements for %s",
                TuningState.tuningName);
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateStr = dateFormat.format(date);

        // The body holds the subject line, a ".Date:" line, a ".Breaks at" line with the three
        // break indices, then one line per measured key. Each key line has the note name cut or
        // padded to three characters and the reading as %6.1f, so 12.34 becomes "  12.3".
        StringBuilder sb = new StringBuilder(
                String.format(Locale.US,
                        "%s\n" +
                                ".Date: %s\n" +
                                ".Breaks at %1d %1d %1d\n",
                        subject,
                        dateStr,
                        TuningState.bassBridgeHighest,
                        TuningState.strutsFirst,
                        TuningState.strutsSecond));
        for (int n = 0 ; n < 88 ; ++n)
        {
            if (Overpull.hasPitch[n] != 0)
            {
                sb.append(String.format("%-3.3s  %6.1f\n", TuningState.noteName(n), Overpull.pitches[n]));
            }

        }
        body = sb.toString();
        // Subject and body are URI-encoded and cc is left empty; an ACTION_SENDTO intent with a
        // mailto URI is offered to mail apps.
        String emailURI = "mailto:?" +
                "cc=" + "" +
                "&subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(body);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(emailURI));
        try
        {
            startActivity(emailIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            // When no activity handles mailto, startActivity throws ActivityNotFoundException, and
            // a toast is shown instead.
            Toast toast = Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT);
            toast.show();
        }

    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is cleared before the dialog is shown, so each time it is set the warning
        // appears once, even if the activity resumes again.
        if (EdPremeasure.warningPending == 1)
        {
            EdPremeasure.warningPending = 0;
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Warning...");
            alertDialog.setMessage("Some over-pull pre-measurements differ from nearby pre-measurements by more than 80 cents. " +
                  "If this is a mistake, delete the erroneous readings, or simply redo the pre-measurements.");
            // A null Message means pressing OK only dismisses the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (Message) null);
            alertDialog.show();
        }
    }
}
