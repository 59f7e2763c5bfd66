/*
 * Edits, in a grid, the per-key partial numbers held in TuningState.partials, and lets them be
 * saved as defaults. onCreate builds a fixed octave header above a scrolling table of twelve note
 * rows by seven octave columns. Each cell's view id equals its key index, so refreshText,
 * selectView, adjustPartial and duplicatePartial use the id directly as the array index. Clicks
 * reach onClick, which handles the five buttons and treats any other view as a cell to select. The
 * chosen cell lives in selectedView and is mirrored in TuningState.selectedPartial, which onCreate
 * reads to restore the highlight. Defaults pass through TuningState.defaultPartials: the static
 * loadDefaults fills it and saveDefaults writes it out as one number per line.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import weldatro.calibration.BaseActivity;

public class EdPartials extends BaseActivity
    implements View.OnClickListener
{
    /**
     * Cell currently highlighted. It stays null until a cell is chosen, and while it is null the
     * minus, plus and dup buttons do nothing.
     */
    private TextView selectedView = null;
    /**
     * Table of note rows, kept so duplicatePartial can search its cells for the view whose id is
     * the next key.
     */
    private TableLayout tableLayout;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int n;
        TextView tv;
        TextView octLabel;
        TableRow tr;
        LayoutParams tvParams;
        LayoutParams linParams;
        LayoutParams blp;
        LinearLayout linLayout;

        super.onCreate(savedInstanceState);

        // Shared by the outer layout, the scrolling table and the final addContentView call.
        linParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        blp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // One params object is given to all five buttons, and weight 1 makes them split the button
        // row equally.
        tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvParams.weight = 1.0f;
        tvParams.gravity = Gravity.CENTER_VERTICAL;

        linLayout = new LinearLayout(this);
        linLayout.setOrientation(LinearLayout.VERTICAL);
        linLayout.setLayoutParams(linParams);

        /*
         *  The header that labels the octave columns:
         */
        TableLayout headerLayout = new TableLayout(this);
        headerLayout.setLayoutParams(blp);

        tr = new TableRow(this);

        octLabel = new TextView(this);
        octLabel.setText("Oct:");

        octLabel.setTextSize(24);
        octLabel.setBackgroundColor(0xFF80C0D0);
        octLabel.setTextColor(0xFF000000);
        tr.addView(octLabel);

        // The "Oct:" label takes column 0 and octaves 0 to 6 fill columns 1 to 7, matching the
        // note name plus seven cells of each table row below.
        for (n = 0 ; n <= 6 ; ++n)
        {
            TextView headerView = new TextView(this);
            headerView.setTextSize(24);
            String str;
            // The last octave label gets three trailing spaces, the same padding refreshText adds
            // to values whose octave is above 5, so header and cells in that column are formatted
            // alike.
            if (n==6)
            {
                str = String.format("%1d   ", n);
            }
            else
            {
                str = String.format("%1d", n);
            }
            headerView.setText(str);
            headerView.setBackgroundColor(0xFF80C0D0);
            headerView.setTextColor(0xFF000000);
            tr.addView(headerView);
        }
        headerLayout.addView(tr);

        // Indices 0 to 6 cover the label column and octaves 0 to 5; column 7, the last octave, is
        // not made stretchable here.
        for (n = 0 ; n <= 6 ; ++n)
        {
            headerLayout.setColumnStretchable(n, true);
        }

        linLayout.addView(headerLayout);

        /*
         *  The scrollable table containing the partials:
         */
        ScrollView scrollView = new ScrollView(this);
        LayoutParams scroll_params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Weight 1 lets the scroll view take the height left between the header and the button
        // row.
        scroll_params.weight = 1f;
        scrollView.setLayoutParams(scroll_params);

        tableLayout = new TableLayout(this);
        tableLayout.setLayoutParams(linParams);

        /*
         *  Create a row for each note:
         */
        for (n = 0; n < 12; ++n)
        {
            // Rows are notes and columns are octaves; the row label comes from
            // TuningState.noteName(n + 3), so row 0 uses noteName(3).
            tr = new TableRow(this);
            int noteNum = n+3;
            String noteName;

            TextView tvNote = new TextView(this);
            noteName = String.format("%-4.4s", TuningState.noteName(noteNum));
            tvNote.setText(noteName);
            tvNote.setTextSize(24);
            tr.addView(tvNote);

            /*
             *  Add a view for each octave:
             */
            for (int oct = 0; oct <= 6; ++oct)
            {
                tv = new TextView(this);
                tv.setTextSize(24);
                // Key index of the cell, which is also its view id and its partials index. For
                // example, oct 4 and n 0 give 48 + 0 - 9 = 39. Ids run from -9 (oct 0, n 0) to 74
                // (oct 6, n 11). refreshText and selectView reject negative ids, so those cells
                // stay blank and cannot be selected.
                int id = oct*12 + n - 9;
                tv.setId(id);
                refreshText(tv);
                tr.addView(tv);
                // Re-highlights the cell chosen before the activity was last built, because
                // selectView stores its id in TuningState.selectedPartial.
                if (id == TuningState.selectedPartial)
                {
                    selectView(tv);
                }
                // Cells share the activity's onClick with the buttons; an id that matches no
                // button falls through to selection.
                tv.setOnClickListener(this);
            }
            tableLayout.addView(tr);
        }

        for (n = 0 ; n <= 6 ; ++n)
        {
            tableLayout.setColumnStretchable(n, true);
        }

        scrollView.addView(tableLayout);
        linLayout.addView(scrollView);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button defButton = new Button(this);
        defButton.setText("store as\ndefault");
        defButton.setSingleLine(false);
        defButton.setId(R.id.defButton);
        defButton.setOnClickListener(this);
        defButton.setLayoutParams(tvParams);
        buttonLayout.addView(defButton);

        Button minButton = new Button(this);
        minButton.setText("-");
        minButton.setId(R.id.minusButton);
        minButton.setOnClickListener(this);
        minButton.setLayoutParams(tvParams);
        buttonLayout.addView(minButton);

        Button plusButton = new Button(this);
        plusButton.setText("+");
        plusButton.setId(R.id.plusButton);
        plusButton.setOnClickListener(this);
        plusButton.setLayoutParams(tvParams);
        buttonLayout.addView(plusButton);

        Button dupButton = new Button(this);
        dupButton.setText("dup");
        dupButton.setId(R.id.dupButton);
        dupButton.setOnClickListener(this);
        dupButton.setLayoutParams(tvParams);
        buttonLayout.addView(dupButton);

        Button mainButton = new Button(this);
        mainButton.setText("main");
        mainButton.setId(R.id.mainButton);
        mainButton.setOnClickListener(this);
        mainButton.setLayoutParams(tvParams);
        buttonLayout.addView(mainButton);

        linLayout.addView(buttonLayout);

        // addContentView adds the tree alongside any content already on the window rather than
        // replacing it.
        this.addContentView(linLayout, linParams);

    }



    /*
     *  Copy the selected partial to the next note and select that note.
     */
    private void duplicatePartial()
    {
        if (selectedView == null)
        {
            return;
        }
        int id = selectedView.getId();
        // Key 87 is the last key, so it has no next key to copy into; negative ids come from the
        // blank cells.
        if (id < 0 || id >= 87)
        {
            return;
        }

        // Value to copy, clamped below to the next key's limit. For example, a partial of 8 copied
        // to a key whose maxPartials is 6 is stored as 6.
        int I = TuningState.partials[id];

        int idNext = id + 1;
        // The next key is found by scanning every row and cell for its view id. If no cell carries
        // that id (as for id 74, since no cell is numbered 75), nothing is written and the
        // selection stays put.
        int rows = this.tableLayout.getChildCount();
        for (int r = 0; r < rows; ++r)
        {
            TableRow row = (TableRow)this.tableLayout.getChildAt(r);
            int cols = row.getChildCount();
            TextView tv;
            boolean found = false;
            for (int c = 0; c < cols; ++c)
            {
                tv = (TextView)row.getChildAt(c);
                if (tv.getId() == idNext)
                {
                    if (I > TuningState.maxPartials[idNext])
                    {
                        I = TuningState.maxPartials[idNext];
                    }
                    TuningState.partials[idNext] = I;
                    refreshText(tv);
                    selectView(tv);
                    found = true;
                    break;
                }
            }
            if (found)
            {
                break;
            }
        }
    }



    /**
     * Adds adj (-1 or +1 from onClick) to the selected key's partial only when the result stays
     * within 1 to maxPartials[id]. A press that would leave that range is ignored, so a partial of
     * 1 is never lowered to 0.
     */
    private void adjustPartial(int adj)
    {
        if (selectedView != null)
        {
            int id = selectedView.getId();
            if (id >= 0 && id < 88)
            {
                int I = TuningState.partials[id] + adj;
                if (I > 0 && I <= TuningState.maxPartials[id])
                {
                    TuningState.partials[id] = I;
                    refreshText(selectedView);
                }
            }
        }
    }



    /**
     * Shows partials[id] in the cell. Ids outside 0 to 87 leave the text unset, which keeps the
     * blank cells empty.
     */
    private void refreshText(TextView tv)
    {
        int num;

        int id = tv.getId();
        if (id < 0 || id >= 88)
        {
            return;
        }
        num = TuningState.partials[id];
        int oct = TuningState.octaveOf(id);
        String str;
        // Cells above octave 5 get three trailing spaces, matching the padded header label of the
        // last column.
        if (oct > 5)
        {
            str = String.format("%1d   ", num);
        }
        else
        {
            str = String.format("%1d", num);
        }
        tv.setText(str);
    }



    /**
     * Moves the highlight to tv and records its id in both selectedView and
     * TuningState.selectedPartial. An invalid id returns before anything changes, so clicking a
     * blank cell keeps the current selection.
     */
    private void selectView(TextView tv)
    {
        int id = tv.getId();
        if (id < 0 || id >= 88)
        {
            return;
        }
        if (selectedView != null)
        {
            // The previous cell goes back to black before the new one is coloured, so at most one
            // cell is highlighted.
            selectedView.setBackgroundColor(0xFF000000);
        }
        tv.setBackgroundColor(0xFF009070);
        selectedView = tv;
        TuningState.selectedPartial = tv.getId();
    }



    /**
     * Reads default partials from defpartials.dpa under FileExplorer.rootPath, one integer per
     * line for keys 0 to 87 in order. A value outside 1 to maxPartials[n] is skipped and that key
     * keeps its existing default. A short file stops at its last line, and the first line that is
     * not an integer stops reading. A missing or unreadable file is caught as an IOException and
     * leaves the defaults unchanged.
     */
    public static void loadDefaults()
    {
        int n;
        int I;
        BufferedReader br;

        File file = new File(FileExplorer.rootPath, "defpartials.dpa");
        try
        {
            br = new BufferedReader(new FileReader(file));
            for (n = 0 ; n < 88 ; ++n)
            {
                String line = br.readLine();
                if (line == null)
                {
                    break;
                }
                else
                {
                    try
                    {
                        // trim lets right-aligned lines such as " 5", as written by saveDefaults,
                        // parse.
                        I = Integer.parseInt(line.trim());
                        if ((I > 0) && (I <= TuningState.maxPartials[n]))
                        {
                            TuningState.defaultPartials[n] = I;
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        break;
                    }
                }
            }
            br.close();
        }
        catch (IOException e)
        {
        }
    }



    /**
     * Writes all 88 entries of TuningState.defaultPartials to defpartials.dpa in the app's private
     * files area. MODE_PRIVATE does not append, so any earlier content is replaced. Write errors
     * are swallowed, and the finally block still flushes and closes the stream if it was opened.
     */
    private void saveDefaults()
    {
        BufferedOutputStream bos;
        String line;
        int n;
        FileOutputStream fos;

        bos = null;
        try
        {
            fos = openFileOutput("defpartials.dpa", Context.MODE_PRIVATE);
            bos = new BufferedOutputStream(fos);
            for (n = 0 ; n < 88 ; ++n)
            {
                // Each number is right-aligned in two characters and ended by CR LF, so 5 becomes
                // " 5\r\n". Locale.US keeps the digits ASCII so parseInt can read them back.
                line = String.format(Locale.US, "%2d\r\n", TuningState.defaultPartials[n]);
                bos.write(line.getBytes());
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (bos != null)
            {
                try
                {
                    bos.flush();
                    bos.close();
                } catch (IOException e)
                {
                }
            }
        }
    }



    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // Asks for confirmation first. OK copies every current partial into the defaults and saves
        // them; CANCEL only dismisses the dialog.
        if (id == R.id.defButton)
        {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle("Store as Default?");
            ad.setMessage("Are you sure you want to store the current table of partials as the default to be used whenever a new tuning is created?");
            ad.setButton(ad.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    int i;
                    for (i = 0; i < 88 ; ++i)
                    {
                        TuningState.defaultPartials[i] = TuningState.partials[i];
                    }
                    saveDefaults();
                }
            });
            ad.setButton(ad.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            ad.show();
        }
        else if (id == R.id.minusButton)
        {
            adjustPartial(-1); // This changes the "partials"
        }
        else if (id == R.id.plusButton)
        {
            adjustPartial(1); // This changes the "partials"
        }
        else if (id == R.id.dupButton)
        {
            duplicatePartial(); // This changes the "partials"
        }
        else if (id == R.id.mainButton)
        {
            // Result code 5 goes back to the starting activity, then the editor closes.
            setResult(5);
            finish();
        }
        else // It just selects an entry:
        {
            // Any other clicked view must be a table cell, because only the cells and the five
            // buttons have this listener.
            selectView((TextView) v);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.helponly_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up button closes the editor without setting a result, help opens topic 5, and any
        // other item goes to the superclass.
        int id = item.getItemId();

        // Handle item selection
        switch (id)
        {
            case android.R.id.home: // Support for the "up" button
                finish();
                return true;
            case R.id.action_help:
                Help.showTopic(this, 5);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
