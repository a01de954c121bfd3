package uk.co.alnomex.merlin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.appearance.simple.SwingLeftInAnimationAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;

import uk.co.ralletor.merlinlib.MerlinError;
import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.adapters.TaskAdapter;
import uk.co.alnomex.merlin.dataobjs.workflows.RefreshEvent;
import uk.co.alnomex.merlin.dataobjs.workflows.Task;

//uses the android.app.Fragment, not the other one!

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */

@EFragment
public class TaskFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tag for Log.v calls; the __ helper logs under "App" instead and only when Tools.DEBUG is
     * set.
     */
    private final static String TAG = "TaskFragment";

    @InstanceState
    Task currentTask; //when we edit a row, this is saved for use by others, and kept for a scan result that comes back after the screen was recreated
    private View currentTaskView; //same as above

	private OnFragmentInteractionListener mListener;
	/**
	 * Static so refreshDone, which is static, can reach the list; it holds whichever instance last
	 * ran onCreate and is null until the first one does.
	 */
	private static TaskAdapter mAdapter;
    /**
     * Static for the same reason as mAdapter; refreshDone only reaches it when mAdapter is
     * non-null, so both must be set before a refresh can finish.
     */
    private static SwipeRefreshLayout mSwipeRefreshLayout;

    View _rootView;

	private ListView mListView;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment TaskFragment.
	 */
	public static TaskFragment newInstance() {
		// Builds the generated TaskFragment_ subclass, so the @Background and @UiThread methods
		// below switch threads; a plain TaskFragment would run them on the caller's thread.
		TaskFragment fragment = new TaskFragment_();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public TaskFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		__("onCreate");

		// The list is copied from App.tasks, so removing rows in animate leaves App.tasks
		// untouched until the next refreshDone replaces the whole list.
		mAdapter = new TaskAdapter(getActivity(), new ArrayList<Task>(Arrays.asList(App.tasks)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		__("onCreateView");

		// R.layout.fragment_task_list has ID :android:id/list,
		// which gets inflated below
		View view = inflater.inflate(R.layout.fragment_task_list, container, false);

		mListView = (ListView) view.findViewById(android.R.id.list);
		// The swing-in adapter wraps mAdapter, so data changes go through mAdapter and the wrapper
		// only adds the entry animation.
		SwingLeftInAnimationAdapter animAdapter = new SwingLeftInAnimationAdapter(mAdapter);
		animAdapter.setAbsListView(mListView);

		mListView.setAdapter(animAdapter);

        mListView.setOnItemClickListener(this);


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipetask);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The empty view must be set before setEmptyText, which reads it back from the list and
        // does nothing unless it is a TextView.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        setEmptyText("No tasks. Pull to refresh.");

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		__("onAttach");

		super.onAttach(activity);
		try {
			// Throws at attach time if the host activity lacks the interface, so onItemClick can
			// rely on mListener whenever it is attached.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request code 0 is the QR scan started in onItemClick; other codes and cancelled results
		// are ignored.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				String task_id = data.getStringExtra("task_id");
				// The scanned id must match the tapped task's taskId, compared as text ignoring
				// case, before the task is marked done; the comment is empty for scanned tasks.
				if (task_id.equalsIgnoreCase(String.valueOf(currentTask.taskId))) {
					taskDone(currentTask, currentTaskView, "");
				} else {
					toast("Error: incorrect task id");
				}
			}
		}
	}

	/**
	 * Runs off the UI thread because the App.app calls do network work; toast and animate post
	 * back to the UI thread themselves. The task and its row are handed in, as currentTask and
	 * currentTaskView change when another row is tapped meanwhile.
	 */
	@Background
	void taskDone(Task task, View taskView, String comment) {
		Log.v(TAG, "taskDone " + task.toString());

		try {
			// Scannable tasks are closed by their task record and no comment; others by id with
			// the typed comment.
			if(task.isScannable()){
				App.app.taskDoneWithTaskId(task);
			} else {
				App.app.taskDoneWithId(task.id, comment);
			}

			// Reached only when the update call threw nothing, so the row is removed only after
			// the server accepted it.
			animate(task, taskView);
		} catch (MerlinError e){
			toast("Error updating task: " + e.m);
			e.printStackTrace();
			// Returning here keeps "Task done" from showing after a failure.
			return;
		} catch (Exception e){
			toast("Unknown error updating task");
			e.printStackTrace();
			return;
		}

		toast("Task done");
	}

	@UiThread
	void animate(final Task task, View taskView){
		// The section may have been left while the update was sent; its list is gone then.
		if (getActivity() == null) return;
		Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
		anim.setDuration(300);

		// Looked up by task id, so this is -1 if a refresh since the row was tapped no longer
		// lists the task.
		final int position = mAdapter.tasks.indexOf(task);
		if(position == -1){
			toast("Error: Kangaroo");
		} else {
			Log.v(TAG, "animate position " + position  + "selected " + mListView.getSelectedItemId() + " view " + mListView.getSelectedItem());

			//we have to animate in separate views because the ListView animates new views in and they don't show
			// A task done from a scan after the screen was recreated has no row view of its own.
			if (taskView != null) taskView.startAnimation(anim);

			// The 300 ms delay matches the animation length, so the row is removed from the data
			// just as it finishes sliding out.
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Removed by task, not by the position found before the delay, as a refresh
					// in those 300 ms may have replaced the list.
					mAdapter.tasks.remove(task);
					mAdapter.notifyDataSetChanged();
				}
				}
			, 300);

		}
	}

	@UiThread
	void toast(String in){
		// The fragment may have been left before a background call ends; there is no screen to toast on then.
		if (getActivity() == null) return;
		Toast t = Toast.makeText(getActivity(), in, Toast.LENGTH_LONG);
		t.getView().setBackgroundColor(Color.RED);
		t.show();
	}


	//implements the AdapterView onclick
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (null != mListener) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
		}

		Log.v(TAG, "itemclick " + position + " " + id);
		// currentTask and currentTaskView stay set after the click; the dialog's buttons and
		// onActivityResult hand them on to taskDone and addComment.
		currentTask = (Task) mAdapter.getItem(position);
        currentTaskView = view;
		if(currentTask.isScannable()){
			__("its a scannable, need qrcode reader");
            Intent i = new Intent(getActivity(), QRCodeActivity.class);
            startActivityForResult(i, 0);
		} else {
            showTaskDoneDialog();
		}
	}

	private void showTaskDoneDialog() {

		// One text field serves both Done, which sends it as the completion comment, and Add
		// comment, which sends it without closing the task.
		final EditText commentText = new EditText(getActivity());

		new AlertDialog.Builder(getActivity()).setTitle("Task done?")
				.setView(commentText)
				.setMessage(currentTask.title)
				.setPositiveButton("Done", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						taskDone(currentTask, currentTaskView, commentText.getText().toString());
					}
				})
				.setNegativeButton("Back", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setNeutralButton("Add comment", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User wants to add a comment but not complete
						if(commentText.getText().length()>0) {
							addComment(currentTask, commentText.getText().toString());
						}
					}
				})
				.setIcon(R.drawable.clock).show();
	}

	@Background
	public void addComment(Task task, String comment) {
		Log.v(TAG, "addComment " + task.toString());

		try {
			App.app.taskCommentWithId(task.id, comment);
		} catch (MerlinError e){
			toast("Error updating task: " + e.m);
			e.printStackTrace();
			return;
		} catch (Exception e){
			toast("Unknown error updating task");
			e.printStackTrace();
			return;
		}
		toast("Comment added");
	}

	public void setEmptyText(CharSequence emptyText) {
		View emptyView = mListView.getEmptyView();

		if (emptyView instanceof TextView) {
			((TextView)emptyView).setText(emptyText);
		}
	}

    @Override
    public void onRefresh() {
        Log.v(TAG, "requesting update");
        __("requesting update");

        App.networkState = Tools.NETWORK_CALL_GETASSETS;
        __("network state is now NETWORK_CALL_GETASSETS");

        App.requestUpdate();

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    //called when networking has finished so the list can be updated
    public static void refreshDone(){
        Log.v(TAG, "refresh done");

        __("//////////////////////refreshDone//////////////////////////");
        // Null until some TaskFragment has run onCreate, so there is no list to refresh yet.
        if(mAdapter == null){
            __("mAdapter is null wont refresh list");
        } else {
            // Swaps in a fresh copy of App.tasks, replacing any rows removed locally by animate.
            mAdapter.tasks = new ArrayList<Task>(Arrays.asList(App.tasks));
            mAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    //stops the refresh indicator
    void refreshFailed(){
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void onEventMainThread(RefreshEvent event) {
        Log.v(TAG, "event/////////////////////");

        // Only failures are handled here; on success the spinner is stopped by refreshDone.
        if (event.sucessful == false){
            refreshFailed();
        }
    }

    /**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(String id);
	}

	private static void __(String tolog) {
		if (Tools.DEBUG) {
			Log.d("App", "TaskFragment#######" + tolog);
		}
	}

}
