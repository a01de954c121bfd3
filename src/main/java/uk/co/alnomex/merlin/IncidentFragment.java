package uk.co.alnomex.merlin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.appearance.simple.SwingLeftInAnimationAdapter;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.apache.commons.io.IOUtils;

import uk.co.ralletor.merlinlib.MerlinError;
import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.adapters.IncidentAdapter;
import uk.co.alnomex.merlin.dataobjs.workflows.Incident;
import uk.co.alnomex.merlin.dataobjs.workflows.RefreshEvent;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the { OnFragmentInteractionListener}
 * interface.
 */

@EFragment
public class IncidentFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "IncidentFragment";
    private OnFragmentInteractionListener mListener;
    private ListView mListView;
    private IncidentAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    @InstanceState
    int currentIncidentId;

    @InstanceState
    String mCurrentPhotoPath;
    static final int REQUEST_TAKE_PHOTO = 2;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment IncidentFragment.
     */
    public static IncidentFragment newInstance() {
        // The factory returns the AndroidAnnotations-generated subclass, which is what makes
        // @Background, @UiThread and @InstanceState work. Constructing IncidentFragment directly
        // would skip them.
        IncidentFragment fragment = new IncidentFragment_();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so RefreshEvents are only delivered while the
        // fragment is visible. A refresh that finishes while the fragment is stopped leaves the
        // spinner state until the next event.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public IncidentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter gets its own list copy, so later replacements of App.incidents are not seen
        // until refreshDone copies them again.
        mAdapter = new IncidentAdapter(getActivity(),
                new ArrayList<Incident>(Arrays.asList(App.incidents)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dob_list, container, false);

        // Set the adapter
        mListView = (ListView) view.findViewById(android.R.id.list);
        SwingLeftInAnimationAdapter animAdapter = new SwingLeftInAnimationAdapter(mAdapter);
        animAdapter.setAbsListView(mListView);
        mListView.setAdapter(animAdapter);
        mListView.setOnItemClickListener(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipedob);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // This must come after setEmptyView, because setEmptyText reads the empty view back from
        // the list.
        setEmptyText(
                "No entries. Touch button to add entry.");
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // This fails fast when the host activity does not implement the callback interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        Log.v(TAG,"click");
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            // The id comes from the adapter's own list, which is what the row shows.
            mListener.onFragmentInteraction(""+((Incident) mAdapter.getItem(position)).id);
        }
        Log.v(TAG,"click2");
        Incident incident = (Incident) mAdapter.getItem(position);
        showIncident(incident);
    }

    private void showIncident(final Incident incident) {
        // This is stored in instance state so uploadFile still knows which entry the photo belongs
        // to after the camera activity returns, even if the fragment was recreated in the
        // meantime.
        currentIncidentId = incident.id;
        final EditText commentText = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(incident.description);
        builder.setMessage("comment");

        builder.setPositiveButton("Submit comment",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty comment is not sent. Attach photo still proceeds to the picker
                        // even with no comment.
                        if( commentText.getText().length()>0) {
                            addComment(incident, commentText.getText());
                        }
                    }
                });
        builder.setNeutralButton("Attach photo",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if( commentText.getText().length()>0) {
                            addComment(incident, commentText.getText());
                        }
                        addPhoto(incident);
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setView(commentText);

        builder.show();

    }

    /**
     * This runs off the UI thread through the generated subclass. Errors are reported by toast
     * instead of being thrown back to the dialog.
     */
    @Background
    public void addComment(Incident incident, Editable editable) {
        try {
            App.app.addComment(incident.id, editable.toString());
            toast("Added comment");
        }
        catch( MerlinError merlinError) {
            toast("Error adding comment "+merlinError.m);
            merlinError.printStackTrace();
        }
        catch( Exception e) {
            toast("Unknown error ");
            Log.e(TAG,"error",e);
        }
    }


    private void addPhoto(Incident incident) {
        dispatchTakePictureIntent();
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            Log.d(TAG,"photfile "+photoFile);
            if (photoFile != null) {
                // The chooser offers the gallery as its main intent, with the camera added as an
                // extra initial choice. The camera writes to photoFile, while the gallery returns
                // a content Uri.
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT,
                        null);
                pickIntent.setType("image/*");
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                Intent takePhotoIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                takePhotoIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile( photoFile ) );

                // Let the user choose between the gallery and the camera
                Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                chooser.putExtra(Intent.EXTRA_INTENT, pickIntent);
                chooser.putExtra(Intent.EXTRA_TITLE, "Image source");

                Intent[] intentArray =  { takePhotoIntent };
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooser, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the camera result can be read back from it
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    void uploadFile(String base64){
        Tools t = new Tools();
        String filename = UUID.randomUUID().toString() + ".jpg";
        __("will use "+currentIncidentId);
        // The body is built by string concatenation. Only the filename and inner keys are quoted,
        // and the base64 text is embedded as a data URI under dob_id.
        String jsonReq = "{req: \"uploadfile\", uploadfile:{\"filename\":\""+filename+"\", " +
                "base64string:\"data:image/jpeg;base64,"+base64+"\", " +
                "dob_id:"+currentIncidentId +"}}\n";
        __("JSON is as follows:");
        __("\n" + jsonReq + "\n");
        boolean needProgressBar = false;
        // The upload is passed through to Tools.doNetworkCall as it stands, with no progress
        // bar shown.
        t.doNetworkCall(Tools.NETWORK_CALL_UPLOAD_PHOTO,
                App.getServer() + "/api/request/token/"+ App.tokenCache,
                getActivity(), jsonReq, needProgressBar);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Uri selectedImage;
            if( data==null || data.getData()==null) {
                // Some camera apps return no Intent, or one without a Uri, when EXTRA_OUTPUT was
                // given. The photo is then read back from the path saved in createImageFile, which
                // survives recreation through @InstanceState.
                selectedImage = Uri.fromFile( new File( mCurrentPhotoPath ) );
            }
            else
                selectedImage = data.getData();
            Bitmap bitmap = null;
            try {
                bitmap = getBitmap(selectedImage);
                if (bitmap == null) throw new FileNotFoundException("no picture could be decoded from " + selectedImage);
                uploadFile(processBitmap(bitmap));
            }catch (FileNotFoundException e)
            {
                Log.e(TAG, "error uploading photo ", e);
            }
        }
    }

    String processBitmap(Bitmap imageBitmap) {
        // This is called on the UI thread from onActivityResult, so a large compress and encode
        // will block it.
        toast("Scaled image to " + imageBitmap.getWidth() + " " + imageBitmap.getHeight());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 50 keeps the base64 payload small, and Base64.DEFAULT inserts line breaks
        // every 76 characters.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    private Bitmap getBitmap(Uri selectedImage) throws FileNotFoundException {
        InputStream in = getActivity().getContentResolver().openInputStream(selectedImage);
        Log.d(TAG, "getbitmap ");
        int targetW = 550;
        // First pass only reads the image dimensions
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this returns no pixels and only fills outWidth and
        // outHeight, so the stream is spent and has to be opened again before the real decode.
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
        IOUtils.closeQuietly(in);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Integer division, so a 2000-pixel-wide photo gives 2000/550 = 3 and anything narrower
        // than 1100 gives 1. An image under 550 wide gives 0, which the decoder treats like 1 and
        // leaves at full size.
        int scaleFactor = photoW/targetW;
        Log.e(TAG,"scale factor "+scaleFactor);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        in = getActivity().getContentResolver().openInputStream(selectedImage);

        // This is the second stream, opened fresh from the same Uri. The first was consumed by the
        // bounds pass. The result can be null if the content cannot be decoded.
        bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
        IOUtils.closeQuietly(in);
        Log.e(TAG,"the bitmap we got is "+bitmap);
        return bitmap;
    }


    /**
     * shows a toast on the main UI thread on the screen.
     */
    @UiThread
    void toast(String result) {
        // Because of @UiThread, this is safe to call from the background addComment. getActivity()
        // is null if the fragment was detached in the meantime, and there is no screen to toast on.
        if (getActivity() == null) return;
        Toast t = Toast.makeText(getActivity(),result,Toast.LENGTH_LONG);
        t.getView().setBackgroundColor(Color.RED);
        t.show();
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /* *
     * A callback method,think of this as an onClick listener, when the
     * dashboard activity invokes setRefreshing for spinning circle it calls
     * this callback
     */
    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh");
        // Completion arrives as a RefreshEvent in onEventMainThread.
        App.networkState = Tools.NETWORK_CALL_GETASSETS;
        __("network state is now NETWORK_CALL_GETASSETS");
        App.requestUpdate();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * show the incidents, after we've done the refresh
     */
    void refreshDone() {
        /**
         * The underlying data array has been replaced, so the adapter's list
         * has to be set again before notifying it.
         */
        mAdapter.incidents = new ArrayList<Incident>(Arrays.asList(App.incidents));
        mAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * We have failed to refresh
     */
    void refreshFailed() {
        mSwipeRefreshLayout.setRefreshing(false);
    }


    /**
     * this is called when the background task is done, and relays the info back to the UI
     */
    public void onEventMainThread(RefreshEvent event) {

        if (event.sucessful)
            refreshDone();

        else refreshFailed();

    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }
    /**
     * log stuff
     */
    private static void __(String s) {
        if (Tools.DEBUG) {
            Log.d("App", "IncidentFragment#######" + s);
        }
    }

}
