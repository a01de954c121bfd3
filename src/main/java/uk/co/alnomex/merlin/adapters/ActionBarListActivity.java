/*
 * Gives an ActionBarActivity the list helpers of ListActivity. The list is looked up in the layout
 * on first use, and its item clicks are routed to onListItemClick, which subclasses override.
 */
package uk.co.alnomex.merlin.adapters;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An ActionBarActivity that works like a ListActivity: its layout holds the list
 * android.R.id.list, and taps on the list's items reach onListItemClick.
 */
public class ActionBarListActivity extends ActionBarActivity {

    private ListView mListView;

    /**
     * The first call must come after setContentView, because the lookup runs once and is cached;
     * if android.R.id.list is absent, the lookup gives null and setting the listener throws.
     */
    protected ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }
        return mListView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
