/*
 * Lists the entries of App.sops through SOPAdapter, drawn in black. A tap takes the adapter's
 * entry at that position and asks the system for an app that can view its file as a PDF.
 */
package uk.co.alnomex.merlin;

import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import uk.co.ralletor.merlinlib.SOP;
import uk.co.ralletor.merlinlib.SOPAdapter;
import uk.co.alnomex.merlin.Common.Tools;

/**
 * Lists the downloaded SOP documents; tapping one opens its PDF in a viewer.
 */
public class SOPFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new SOPAdapter(getActivity(), App.sops, Color.BLACK));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SOP sop = (SOP) getListAdapter().getItem(position);
        __("opening " + sop.file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is always application/pdf, whatever the file is. If no installed app
        // handles it, startActivity throws ActivityNotFoundException.
        intent.setDataAndType(Uri.fromFile(new File(sop.file)), "application/pdf");
        startActivity(intent);
    }

    private static void __(String s) {
        if (Tools.DEBUG) {
            Log.d("App", "SOPFragment#######" + s);
        }
    }
}
