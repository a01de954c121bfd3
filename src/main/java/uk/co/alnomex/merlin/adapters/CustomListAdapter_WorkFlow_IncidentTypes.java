/*
 * Renders incident types as list rows, each showing a title, a brief description template and an
 * icon. The constructor copies myType from the owning activity, which must be a
 * ViewWorkFlow_IncidentTypes_ListActivity because of the cast. getView reuses or inflates a row
 * and fills its text. It also starts a DownloadImageTask for the row, which reads the icon from
 * the merlincache folder on external storage or downloads it. In onPostExecute the task shows the
 * icon only if the row is still tagged with that icon, and then writes the icon to the cache.
 * Tapping a headline routes by myType: CREATE_INCIDENT opens CreateWorkFlowIncidentReport, and
 * VIEW_INCIDENT opens ViewWorkFlow_Incidents_ListActivity.
 */
package uk.co.alnomex.merlin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.CreateWorkFlowIncidentReport;
import uk.co.alnomex.merlin.MainActivity;
import uk.co.alnomex.merlin.R;
import uk.co.alnomex.merlin.ViewWorkFlow_IncidentTypes_ListActivity;
import uk.co.alnomex.merlin.ViewWorkFlow_Incidents_ListActivity;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_Type;

public class CustomListAdapter_WorkFlow_IncidentTypes extends ArrayAdapter<WorkFlow_Incident_Type> {	// CUSTOM LIMITED ROW

    private static final String HASHES="###### ";
    private static final String TAG = "CustomListAdapter_WorkFlow_IncidentTypes";

    /**
     * The same list given to the ArrayAdapter superclass; the position argument of getView indexes
     * into it.
     */
    private ArrayList<WorkFlow_Incident_Type> items;
    LayoutInflater inflater;
    Context context;
    Activity activity;


    /**
     * The only view type, matching getViewTypeCount returning 1.
     */
    final int NORMAL_ROW = 0;
    /**
     * Shared across rows and reassigned on every getView call, so the task and click listener
     * created in that call get the current row's ImageView.
     */
    ImageView img;

    int myType;


    /**
     * When true, each task deletes the cached file before loading, which forces a fresh download.
     */
    boolean DELETE_CACHE=false;



    public CustomListAdapter_WorkFlow_IncidentTypes(Context context, int textViewResourceId, ArrayList<WorkFlow_Incident_Type> items,Activity activity) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context=context;
        this.activity=activity;

        __ ("-------------CustomListAdapter_WorkFlow_IncidentTypes made-------------");

        // Throws ClassCastException if the adapter is built with any other activity class.
        myType=((ViewWorkFlow_IncidentTypes_ListActivity) activity).myType;

        switch (myType) {
            case MainActivity.CREATE_INCIDENT:
                __("this type is CREATE_INCIDENT");
                break;

            case MainActivity.VIEW_INCIDENT:
                __("this type is VIEW_INCIDENT");
                break;

            case MainActivity.VIEW_INCIDENT_WORKFLOW:
                __("this type is VIEW_INCIDENT_WORKFLOW");
                break;

            default:
                __("**********WARNING UNKNOWN TYPE HERE!!!!!!!!! "+myType);
                break;
        }




    }



    @Override
    public int getViewTypeCount() {
        return 1;//Count of different layouts
    }


    @Override
    public int getItemViewType(int position) {
        // Both branches return NORMAL_ROW, so every row uses the same layout.
        if(position==0) {
            return NORMAL_ROW;
        } else {
            return NORMAL_ROW;
        }
    }




    public View getView(final int position, View convertView, ViewGroup parent) {	// THIS IS THE CALL THAT FIRES ONCE PER LINE ITEM IN THE LIST

        // A recycled row is reused as is, and only a null convertView causes inflation.
        View v = convertView;

        // MAKE BLANK ROW
        if (v == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.row_workflow_incident_type, null);
        }

        WorkFlow_Incident_Type customListElement = items.get(position);

        TextView headline = null;
        TextView date = null;

        // FIND THE TEXT VIEWS
        headline = (TextView) v.findViewById(R.id.textView_Main);
        date = (TextView) v.findViewById(R.id.textView_lastUpdated);

        // LOAD THE ICON
        img = (ImageView)v.findViewById(R.id.imageView_pic);
        // Starts a new download for each getView call, including recycled rows. The row is tagged
        // with the icon it now shows, so an earlier task that finishes later leaves it alone.
        img.setTag(customListElement.icon);
        new DownloadImageTask(img).execute(customListElement.icon);






        // A new listener is attached on each call, so a recycled row always captures its current
        // position.
        headline.setOnClickListener( new View.OnClickListener() {							// THIS HANDLES USER TAPS ON THE ROW HEADLINE
            public void onClick(View view) {

                __("******************************************");
                __("******************************************");
                __("******************************************");
                __("******************************************");
                __("********* USER TAPPED ROW ****************");
                __("******************************************");
                __("******************************************");
                __("******************************************");
                __("******************************************");
                __("////////////////////////////////////////");
                __("GO TO THE ITEM THEY CLICKED ("+position+") WHICH WAS ");
                __("////////////////////////////////////////");

                WorkFlow_Incident_Type wi = items.get(position);
                __("WorkFlow_Incident_Type -> "+wi.title+" ");

                Intent goto_intent=null;
                switch (myType) {
                    case MainActivity.CREATE_INCIDENT:
                        __("this type is CREATE_INCIDENT");

                        __("OK LETS CREATE A REPORT FOR THE USER");
                        __("we will need incidentID, companyId, branchId to make a report.");
                        __("We will pass in -> "+wi.title+" incidentID:"+wi.id+" companyId:"+wi.companyId+" branchId:<we define this in next screen when they select a location>");
                        // Passes the type id, the company id and the list position; the branch is
                        // chosen on the next screen.
                        goto_intent = new Intent().setClass(context, CreateWorkFlowIncidentReport.class);
                        goto_intent.putExtra("incidentid",wi.id);
                        goto_intent.putExtra("companyid",wi.companyId);
                        goto_intent.putExtra("incident_index_we_want",position);
                         context.startActivity(goto_intent);


                        break;

                    case MainActivity.VIEW_INCIDENT:
                        __("this type is VIEW_INCIDENT");

                        // ViewWorkFlow_Incidents_ListActivity reads these two extras under the
                        // same keys and sends position + 1 as incident_id.
                        goto_intent = new Intent().setClass(context, ViewWorkFlow_Incidents_ListActivity.class);
                        goto_intent.putExtra("type_for_view_flow_incidents_screen",myType);
                        goto_intent.putExtra("position",position);
                        context.startActivity(goto_intent);

                        break;

                    // VIEW_INCIDENT_WORKFLOW only logs and opens nothing.
                    case MainActivity.VIEW_INCIDENT_WORKFLOW:
                        __("this type is VIEW_INCIDENT_WORKFLOW");
                        break;

                    default:
                        __("**********WARNING UNKNOWN TYPE HERE!!!!!!!!! "+myType);
                        break;
                }


            }
        });


        // Tapping the icon only logs.
        img.setOnClickListener( new View.OnClickListener() {									// THIS HANDLES USER TAPPING ON THE PICTURE
            public void onClick(View view) {
                __("******************************************");
                __("******************************************");
                __("******************************************");
                __("******************************************");
                __("********* USER TAPPED SYNC BUTTON ********");
                __("******************************************");
                __("******************************************");
                __("******************************************");
                __("******************************************");

            }
        });




        if (customListElement != null) {
            switch (getItemViewType(position)) {

                case NORMAL_ROW:
                    headline.setText(customListElement.title);
                    // The view with the lastUpdated id shows the type's brief description
                    // template, not a date.
                    date.setText(customListElement.brief_description_template);
                    break;

            }
        }

        return v;															// SEND BACK THE NEW ROW THUS LOOP ROUNDS ADDING A ROW
    }

    private Bitmap loadImageFromCache(String filename) {
        // decodeFile returns null when the file is missing or can't be decoded, and that null
        // makes the task download the image instead.
        String photoPath = Environment.getExternalStorageDirectory()+"/merlincache/"+filename;
        __("loadImageFromCache->"+photoPath);


        return BitmapFactory.decodeFile(photoPath);
    }






    /**
     * Runs on the UI thread from onPostExecute. If the download failed and result is null,
     * compress throws and the outer catch logs it.
     */
    private void saveImageToCache(String filename,Bitmap result) {
        __("saveImageToCache-> "+filename);

        __("isExternalStorageAvailable? "+Tools.isExternalStorageAvailable());
        __("isExternalStorageReadOnly? "+Tools.isExternalStorageReadOnly());



        try {
            File outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/merlincache/",filename);

            if (!outputFile.exists()) {
                // Creates the merlincache folder on first use.
                outputFile.getParentFile().mkdirs();
                try {
                    outputFile.createNewFile();
                } catch (IOException e) {
                    __("WARNING THERE WERE PROBLEMS OUTPUTING THE IMAGE!!! "+e.getMessage());
                    e.printStackTrace();
                }
            }

            __("Path will be -> "+outputFile.getAbsolutePath());

            try {
                // createNewFile returns false for an existing file, and FileOutputStream then
                // truncates it before the PNG is written.
                outputFile.createNewFile();
                OutputStream out = new FileOutputStream(outputFile);
                try {
                    result.compress(Bitmap.CompressFormat.PNG,100,out);
                    out.flush();
                } finally {
                    out.close();
                }
                __("File created!");

            } catch (IOException e) {
                __("Cannot output file! "+e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            __("WARNING PROBLEMS SAVINGI MAGE TO CACHE!!! "+e.getMessage());
            e.printStackTrace();
        }

    }



    /**
     * Debug logging that is silent unless Tools.DEBUG is set.
     */
    static void __(String s) {
        if (Tools.DEBUG) Log.d("MyApp",TAG+HASHES+s);

    }





    /**
     * One task per getView call; it takes the icon URL as its single parameter.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String cachePath="";
        String url;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            url = urldisplay;
            Bitmap bitmap = null;

            // cache file name is the last path segment of the url
            cachePath=urldisplay;
            // Keeps the text after the last slash, so "/img/icons/alarm.png" becomes "alarm.png".
            // A URL with no slash is kept whole, and URLs that end in the same name share one
            // cache file.
            cachePath=cachePath.substring(cachePath.lastIndexOf("/")+1,cachePath.length());

            if (DELETE_CACHE) {
                __("DELETE_CACHE IS ON TURN ME OFF!!");
                File outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/merlincache/",cachePath);
                outputFile.delete();
            }


            // Checking the cache first avoids a network fetch for icons already saved.
            Bitmap cached = loadImageFromCache(cachePath);

            if (cached!=null) {
                __("GOT BITMAP FROM CACHE FINE ");
                bitmap = cached;
            } else {
                __("bitmap not found in cache, downloading it.");

                try {
                    __("Downloading image from "+urldisplay);
                    InputStream in = new URL(urldisplay).openStream();
                    // decodeStream returns null for data that isn't an image, so bitmap can still
                    // be null here.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }

            // Null when neither the cache nor the download produced a bitmap.
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Only while the row still shows the item this icon was fetched for.
            if (url.equals(bmImage.getTag())) bmImage.setImageBitmap(result);
            // Runs on every completion, including cache hits, so the cached file is rewritten each
            // time.
            saveImageToCache(cachePath,result);
        }
    }





}
