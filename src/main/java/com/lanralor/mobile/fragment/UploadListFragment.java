package com.lanralor.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.mobile.HandlerRegistry;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.resources.StringResources;
import com.lanralor.mobile.util.Pluralizer;
import com.lanralor.mobile.view.UploadCursorAdapter;

import java.util.Locale;

/**
 * This fragment serves the upload listview.
 *
 */
public class UploadListFragment extends SherlockListFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks
{

    /** Loader ID of the uploads cursor. */
    private final int uploadsLoaderId = 0;

    /**
     * WHERE clause to limit items displayed in list. Set based on
     * intent data.
     */
    private String selection;

    /** WHERE clause arguments. */
    private String[] selectionArgs;

    /** Content provider to access upload database. */
    ContentResolver contentResolver;

    /** Custom cursor adapter displays rows from uploads database. */
    private UploadCursorAdapter adapter;

    /** List view displays upload data. */
    ListView listView;

    /** Selected item, or {@code -1} if no item is selected. */
    long selectedId = -1;

    /** ActionMode used for selection mode. */
    ActionMode actionMode;
    /**
     * Menu of the action mode, in which updateSubtitle looks up item 3.
     */
    Menu actionModeMenu;

    /** Flag indicates whether this fragment is in selection mode. */
    boolean inSelectionMode;

    /** Flag indicates whether retry is allowed.  If set to true, the retry menu item is enabled. */
    boolean allowRetry = true;

    /** Flag indicates whether all items are selected. */
    boolean allSelected;

    /** Stores reference to options menu. */
    private Menu optionsMenu;

    /** Listens for user purge confirmation. */
    private UploadListDialogListener dialogListener;

    /** FLAG that determines if errored uploadwork is present to show proper menu option */
    private boolean hasErrorUploads = false;

    /** FLAG that determines if completed upload work is present to show proper menu option */
    private boolean hasCompletedUploads = false;

    /**
     * Upload count above which onResume offers the purge dialog. It is read from preferences
     * there, with a default of 1000.
     */
    private int purgeWarningThreshold = 0;

    /**
     * Updates the subtitle of the action mode or the action bar.
     */
    final void updateSubtitle() 
    {
        // The checked IDs drive the count. When every row is checked, item 3 becomes "Select None"
        // and allSelected turns true; otherwise it reads "Select All".
        if (inSelectionMode && actionMode != null)
        {
            // AB in selection mode.
            int count = listView.getCheckedItemIds().length;
            actionMode.setSubtitle( Integer.toString(count) 
                    + Pluralizer.pluralize(" Item", count) + " Selected" );

            // Set title to "deselect all" if they clicked the last one
            if ( listView.getCount() == listView.getCheckedItemIds().length )
            {
                MenuItem item = actionModeMenu.findItem(3);
                if (item != null)
                    item.setTitle( "Select None" );
                allSelected = true;
            } 
            else 
            {
                MenuItem item = actionModeMenu.findItem(3);
                if ( item != null )
                    item.setTitle( "Select All" );
                allSelected = false;
            }

            // item selected, update options menu
            actionMode.invalidate();
        } 
        else 
        {
            // AB not in selection mode.
            ActionBar actionBar = getSherlockActivity().getSupportActionBar();
            // Outside selection mode the subtitle shows the adapter's row count, or the empty-list
            // message when the count is zero.
            int itemCount = listView.getAdapter().getCount();

            if (itemCount > 0)
            {
                String subTitle = Integer.toString(itemCount) + " Items";
                actionBar.setSubtitle(subTitle);
            } 
            else
            {
                actionBar.setSubtitle("Your uploads list is empty.");
            }
        }
    }

    /**
     * Turns selection mode on or off.
     * @param enable Enables or disables selection mode.
     */
    void setSelectionMode(boolean enable)
    {
        // Does nothing when the mode already matches, so choices are not cleared without need.
        if (inSelectionMode != enable) 
        {
            inSelectionMode = enable;

            if (inSelectionMode)
            {
                // Choices are cleared before the choice mode changes so that old checks do not
                // carry into the new mode.
                listView.clearChoices();
                listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
                adapter.setCheckable(true);
                getLoaderManager().restartLoader(uploadsLoaderId, null, this);
            } 
            else 
            {
                listView.clearChoices();
                listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
                adapter.setCheckable(false);
                getLoaderManager().restartLoader(uploadsLoaderId, null, this);
            }

            updateSubtitle();
        }
    }

    /**
     * Acts on the upload in selectedId. Rows already uploaded (UPLOAD_COMPLETE,
     * PENDING_MARK_COMPLETE, PENDING_SURVEY_COMPLETE) are left alone. Surveys open their survey
     * screen, tracking rows are reset to PENDING_UPLOAD with no broadcast, and all other rows are
     * reset and a RETRY_FAILED broadcast is sent.
     */
    final void retrySelectedUpload()
    {
        Uri contentUri = ContentUris.withAppendedId( UploadsProvider.contentUri, selectedId );

        // This column order sets the getString indexes below: 0 fileType, 1 parentId, 2 key3, 3
        // uploadStatus.
        final String[] cols = { "fileType", "parentId", "key3", "uploadStatus" };
        Cursor cursor = contentResolver.query(contentUri, cols, null, null, null);
        boolean isSurveyFileType;
        boolean isTrackingFileType;
        boolean hasUploaded = false;
        String surveyId;
        String surveyUuid;

        try 
        {
            /*
             * Read the file type, parent ID, key and upload status of the
             * selected upload.
             */
            cursor.moveToFirst();
            isSurveyFileType = "survey".equalsIgnoreCase(cursor.getString(0));
            isTrackingFileType = "tracking".equalsIgnoreCase(cursor.getString(0));
            String uploadStatus = cursor.getString(3);

            // Check to see if we've uploaded and are waiting for mobile
            // completion.
            hasUploaded = "UPLOAD_COMPLETE".equals(uploadStatus)
                    || "PENDING_MARK_COMPLETE".equals(uploadStatus)
                    || "PENDING_SURVEY_COMPLETE".equals(uploadStatus);

            // The survey is opened with parentId as its ID and key3 as its UUID.
            surveyId = cursor.getString(1);
            surveyUuid = cursor.getString(2);
        } 
        finally 
        {
            cursor.close();
        }

        if ( !hasUploaded ) 
        {
            if ( isSurveyFileType ) 
            {
                Intent intent = HandlerRegistry.getInstance().createWorkOrderIntent( this.getActivity().getApplicationContext(), surveyId, surveyUuid );

                if ( intent != null )
                    startActivity(intent);
            } 
            else if (isTrackingFileType) 
            {
                // Reset the upload status.
                ContentValues values = new ContentValues();
                values.put("failureCount", 0);
                values.put("uploadStatus", "PENDING_UPLOAD");
                contentResolver.update(contentUri, values, null, null);
            } 
            else 
            {
                // Reset the upload status.
                ContentValues values = new ContentValues();
                values.put( "failureCount", 0 );
                values.put( "uploadStatus", "PENDING_UPLOAD" );
                contentResolver.update( contentUri, values, null, null );

                // Tell the upload manager to retry.
                Intent retryIntent = new Intent( getActivity().getPackageName() + ".RETRY_FAILED" );
                // The action name is prefixed with the app's package name, so receivers must
                // listen for the same prefixed name.
                getActivity().sendBroadcast(retryIntent);
            }
        }
    }

    /** Creates the loader for the uploads list. */
    @Override
    public android.support.v4.content.Loader onCreateLoader(int id, Bundle args)
    {
        // Index 8 of this projection is uploadStatus, which updateCursor reads by position.
        String[] projection = { "_id", "gpsTimestamp", "fileType", "key2", "key3", "key4", "evidenceType", "failureCount", "uploadStatus", "errorMsg", "recNo" };

        // Errors and pending rows are listed first, in this order: VERSION, UPLOAD_ERROR,
        // PENDING_MARK_COMPLETE, PENDING_SURVEY_COMPLETE, PENDING_UPLOAD, then the rest. Within
        // each group the newest _id comes first.
        String sortOrder = "CASE  WHEN uploadStatus LIKE 'VERSION' THEN 1  WHEN uploadStatus LIKE 'UPLOAD_ERROR' THEN 2  WHEN uploadStatus LIKE 'PENDING_MARK_COMPLETE' THEN 3  WHEN uploadStatus LIKE 'PENDING_SURVEY_COMPLETE' THEN 4  WHEN uploadStatus LIKE 'PENDING_UPLOAD' THEN 5  ELSE 6 END, _id DESC";
        
        // Selection and its args come from onActivityCreated, and a null selection lists every
        // upload.
        return new android.support.v4.content.CursorLoader( getActivity(), UploadsProvider.contentUri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Shows a dialog. 
     * @param id Dialog ID: 1 upload details, 2 purge, 3 refresh progress, 4 too many uploads
     */
    void showDialog( int id ) 
    {
        android.support.v4.app.DialogFragment newFragment = null;

        android.support.v4.app.FragmentManager fm = getFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

        // Remove any previously displayed dialogs.
        Fragment prev =  fm.findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.commit();

        // Prepare the appropriate dialog.
        switch (id)
        {
            case 1:
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                String woLabel = sharedPrefs.getString( ConfigKey.wo_label.toString(), "Work Order");
                String surveyLabel = sharedPrefs.getString( ConfigKey.survey_label.toString(), "Survey");

                Uri contentUri = ContentUris.withAppendedId( UploadsProvider.contentUri, selectedId );
                // With a null projection the indexes below follow the UPLOADS column order: 10
                // key2, 12 key4, 47 recNo, 52 fileType, 53 uploadStatus.
                Cursor cursor = contentResolver.query( contentUri, null, null, null, null );
                String message;
                BitmapDrawable icon;

                // Without a matching row newFragment stays null, so no dialog is shown.
                if (cursor != null && cursor.moveToFirst()) 
                {
                    if (cursor.getString(52).equalsIgnoreCase("survey"))
                    {
                        // Surveys show the survey and work order labels
                        // followed by key2.
                        message = surveyLabel + " for " + woLabel.toLowerCase(Locale.US) + " "
                                + cursor.getString(10);
                    }
                    else 
                    {
                        // Anything else shows key2 and key4.
                        message = cursor.getString(10) 
                                + " " + cursor.getString(12);
                    }

                    // Get the thumbbail icon from the content provider.
                    long thumbnailId = cursor.getLong(47);
                    // recNo serves as the thumbnail image ID. A negative value or a completion
                    // upload falls back to the logo, which the cast requires to be a bitmap
                    // drawable.
                    if ( thumbnailId >= 0 && !cursor.getString(52).equalsIgnoreCase("completion"))
                    {
                        Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail( contentResolver, thumbnailId, MediaStore.Images.Thumbnails.MINI_KIND, null );
                        icon = new BitmapDrawable( getResources(), thumbnail );
                    }
                    else
                    {
                        icon = (BitmapDrawable) getResources().getDrawable( Drawables.lanralor_logo );
                    }

                    String uploadStatus = cursor.getString( 53 );
                    newFragment = UploadEditDialogFragment.newInstance(1, message, icon, dialogListener );

                    // These statuses match the already-uploaded set in retrySelectedUpload, so keep both
                    // lists in step. The cast requires UploadEditDialogFragment to be a
                    // MessageDialogFragment.
                    if ( !allowRetry || "UPLOAD_COMPLETE".equals( uploadStatus ) || "PENDING_MARK_COMPLETE".equals( uploadStatus ) || "PENDING_SURVEY_COMPLETE".equals( uploadStatus ) )
                    {
                        ((MessageDialogFragment)newFragment).setPositiveEnabled(false);
                    }

                    cursor.close();
                }
                break;

            case 2:
                newFragment = MessageDialogFragment.newConfirmInstance( id, getString(StringResources.purgeCompletedUploadsMessage),
                        getString(StringResources.purgeCompletedUploadsTitle), getString(StringResources.purgeCompletedYesButton), "No",
                        dialogListener );
                break;

            case 3:
                newFragment = ProgressDialogFragment.newInstance( getString(StringResources.woRefreshProgress), null, true );
                break;
            case 4:
                // Shown from onResume when the list holds more than purgeWarningThreshold uploads.
                newFragment = MessageDialogFragment.newConfirmInstance(4, "You have more than " + purgeWarningThreshold +  " images saved to your SD card, which may degrade performance. Would you like to delete all items that have already been successfully uploaded?" ,
                        getString( StringResources.tooManyUploadsDialogTitle ), getString(StringResources.purgeCompletedYesButton), "No", dialogListener
                );
                break;
        }

        // Display the prepared dialog.
        if ( newFragment != null )
            newFragment.show( fm, "dialog" );
    }

    /** Clears the adapter when the loader is reset. */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) 
    {
        adapter.swapCursor(null);
    }

    /** Called when there is a new cursor containing the most recent uploads table information. */
    public void updateCursor(android.support.v4.content.Loader loader, Cursor result)
    {
        Log.d( "LanralorUploadManager", "Load finished." );

        switch ( loader.getId() ) 
        {
            // uploadsLoaderId is a private final int with a constant initializer, which is what
            // lets it serve as a case label. Only a value equal to it (0) updates the adapter.
            case uploadsLoaderId:
                adapter.swapCursor( result );

                // update the error status.
                hasErrorUploads = false;
                // Index 8 is uploadStatus in the loader projection. Each scan stops at the first
                // match, and an empty cursor leaves both flags false.
                if ( result.moveToFirst() )
                {
                    do
                    {
                        if (result.getString(8).equals("UPLOAD_ERROR"))
                        {
                            hasErrorUploads = true;
                            break;
                        }
                    }
                    while (result.moveToNext());
                }

                // update completed uploads flag
                hasCompletedUploads = false;
                if ( result.moveToFirst() )
                {
                    do
                    {
                        if (result.getString(8).equals("UPLOAD_COMPLETE"))
                        {
                            hasCompletedUploads = true;
                            break;
                        }
                    }
                    while (result.moveToNext());
                }
                // Puts the cursor back on its first row after the scans, since the adapter holds
                // this same cursor.
                result.moveToFirst();

                // optionsMenu is null until onCreateOptionsMenu runs. Once it is set, the refresh
                // lets onPrepareOptionsMenu show or hide Purge and Retry from the new flags.
                if (optionsMenu!= null)
                {
                    //forces the framework to refresh the menu.
                    getSherlockActivity().invalidateOptionsMenu();
                }

                break;

            default:
                break;
        }
    }

    /** Quotes a column name so that it is read as a single SQL identifier. */
    private static String quoteIdentifier(String name)
    {
        // Doubles any embedded quotes, so a"b becomes "a""b" and an extras key stays a single
        // column name.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Passes the finished load on to {@link #updateCursor}. */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object result) 
    {
        updateCursor(loader, (Cursor) result);
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        allowRetry = true;

        // Save all of the intent data to build the selection mechanism.
        Bundle extras = getActivity().getIntent().getExtras();
        // Each remaining extra becomes an equality test on the column of the same name, ANDed
        // after the tracking exclusion.
        if ( extras != null && !extras.isEmpty() )
        {
            if ( extras.containsKey( "ALLOW_RETRY") )
            {
                if ( !extras.getBoolean( "ALLOW_RETRY" ) )
                {
                    allowRetry = false;
                }
                // The flag is no column, so keep it out of the selection.
                extras.remove( "ALLOW_RETRY" );
            }

            // ALLOW_RETRY is removed before the args array is sized, so the size counts only
            // column keys. For example, extras {key2: "123"} give fileType!=? AND "key2"=? with
            // args ["tracking", "123"]. Without extras, selection stays null and tracking uploads
            // are listed too.
            selection = "fileType!=?";
            selectionArgs = new String[extras.keySet().size() + 1];
            selectionArgs[0] = "tracking";
            int i = 1;
            for (String key : extras.keySet()) 
            {
                // Selection is never empty here, so every key gets a leading AND.
                if (selection.length() > 0)
                    selection += " AND ";

                selection += quoteIdentifier(key) + "=?";
                selectionArgs[i] = extras.getString(key);
                ++i;
            }
        }

        contentResolver = getActivity().getApplicationContext().getContentResolver();

        listView = getListView();

        getSherlockActivity().getSupportActionBar().setSubtitle("No Uploads Pending");

        adapter = new UploadCursorAdapter(getActivity(), null);
        UploadListObserver observer = new UploadListObserver( this );
        adapter.registerDataSetObserver( observer );
        // onCreateLoader builds the loader from selection and selectionArgs, so both are set above
        // before this point.
        getLoaderManager().initLoader(uploadsLoaderId, null, this);

        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(adapter);
        listView.setFocusable(false);
        listView.setOnItemClickListener( new UploadItemClickListener( this ) );
        listView.setOnItemLongClickListener( new UploadListLongClickListener( this ) );

        updateSubtitle();
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called at all.
        setHasOptionsMenu( true );

        // Made here so it already exists when onCreateView hands it to a dialog still showing.
        dialogListener = new UploadListDialogListener( this );
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        // Create menu items and set visibility
        menu.add( 0, 0, 0, "Edit" ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Purge and retry get their own group IDs, so we can easily set
        // visibility for them. See onPrepareOptionsMenu and onOptionsItemSelected below.
        menu.add( 1, 1, 1, "Purge" ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        menu.add( 2, 2, 2, "Retry All Failed" ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

        // Item IDs 0 Edit, 1 Purge and 2 Retry match the cases in onOptionsItemSelected. Purge and
        // Retry use group IDs equal to their item IDs so that onPrepareOptionsMenu can toggle them
        // by group.
        super.onCreateOptionsMenu(menu, inflater);

        // Kept so that updateCursor knows a menu exists before refreshing it.
        optionsMenu = menu;
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
    {
        // Make the dialog listener aware of the newly created dialog
        MessageDialogFragment fragment = (MessageDialogFragment)getFragmentManager().findFragmentByTag("dialog");
        // Hands the current listener to any dialog still shown under the "dialog" tag, the tag
        // that showDialog uses.
        if ( fragment != null )
            fragment.setListener(dialogListener);

        return inflater.inflate( ResourceLayouts.upload_list_fragment, container, false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result = false;
        switch ( item.getItemId() ) 
        {
            case 0:
                // start ActionBar selection mode
                setSelectionMode(true);
                ActionMode.Callback listener = new UploadListActionModeCallback( this );
                getSherlockActivity().startActionMode(listener);

                result = true;
                break;
            case 1:
                showDialog(2);
                result = true;
                break;
            case 2: //retry all
                // Runs retrySelectedUpload for every listed failed row (UPLOAD_ERROR or VERSION, read at
                // index 8 of the list's own row), so pending rows are neither reset nor opened.
                // selectedId is left at the last failed row.
                for ( int i = 0; i <listView.getCount(); i++ ) 
                {
                    String status = ((Cursor) listView.getItemAtPosition(i)).getString(8);
                    if ( "UPLOAD_ERROR".equals(status) || "VERSION".equals(status) )
                    {
                        selectedId = listView.getItemIdAtPosition(i);
                        retrySelectedUpload();
                    }
                }

                result = true;
                break;

            default:
                // do nothing
                break;
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() 
    {
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Group 2 (Retry All Failed) is shown only when there are failed uploads and retry is
        // allowed. Group 1 (Purge) is shown only when there are completed uploads.
        if( hasErrorUploads && allowRetry )
        {
            /*
             * NOTE id 2 here is the MENU VIEW GROUP id not the option ID
             */
            if (allowRetry) 
            {
                menu.setGroupVisible(2,true);
            }
        }
        else
        {
            menu.setGroupVisible(2, false);
        }

        if( hasCompletedUploads )
        {
            /*
             * NOTE id 1 here is the MENU VIEW GROUP id not the option ID
             */

            menu.setGroupVisible( 1, true );
        }
        else
        {
            menu.setGroupVisible( 1, false );
        }

        super.onPrepareOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() 
    {
        super.onResume();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The threshold is reread from preferences on each resume, defaulting to 1000, and a count
        // above it offers the purge dialog.
        purgeWarningThreshold = sharedPrefs.getInt( ConfigKey.upload_purge_warning_threshold.toString(), 1000 );

        if ( this.adapter.getCount() > purgeWarningThreshold ) 
        {
            showDialog( 4 );
        }
    }

}
