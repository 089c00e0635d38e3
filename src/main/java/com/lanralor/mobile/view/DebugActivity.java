/*
 * Debug screen that generates test services, uploads and ad hoc work orders through background
 * tasks, each with its own progress dialog. Each generate method resets its progress and total,
 * disables its button, shows the matching managed dialog and starts the task. The task's progress
 * callbacks store the count and call showDialog again, which makes onPrepareDialog push the stored
 * value into the existing dialog, while the done callbacks remove the dialog and re-enable the
 * button. Dialog id 0 is uploads, 1 is services and 2 is work orders, and onCreateDialog builds
 * each one from the stored progress and total.
 */
package com.lanralor.mobile.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.service.WorkOrdersGenerationListener;
import com.lanralor.mobile.service.GenerateWorkOrdersTask;
import com.lanralor.mobile.service.GenerateServicesTask;
import com.lanralor.mobile.service.GenerateUploadsTask;
import com.lanralor.mobile.service.ServicesGenerationListener;
import com.lanralor.mobile.service.UploadEntry;
import com.lanralor.mobile.service.UploadsGenerationListener;

public class DebugActivity extends SherlockActivity implements
		ServicesGenerationListener, UploadsGenerationListener, WorkOrdersGenerationListener
{

	EditText uploadErrorsField;
	EditText uploadPendingField;
	EditText uploadCompleteField;
	EditText workOrderServiceCountField;
	EditText virtualWorkOrderCountField;

	private Button generateServiceCountButton;
	private Button generateUploadsButton;
	private Button generateVirtualWoButton;

	private SharedPreferences prefs;

	/**
	 * Progress and total for each kind of generation; onCreateDialog and onPrepareDialog read
	 * them, so they must be set before showDialog is called.
	 */
	private int uploadsProgress = 0;
	private int uploadsTotal = 0;

	private int servicesProgress = 0;
	private int servicesTotal = 0;

	private int workOrdersProgress = 0;
	private int workOrdersTotal = 0;

	/**
	 * Cancelling this dialog only dismisses it; the task keeps running, and its next progress
	 * callback shows the dialog again.
	 */
	private ProgressDialog createProgressDialog(String message,
			int progress, int total)
	{
		ProgressDialog prog = new ProgressDialog(this);
		prog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		prog.setMessage(message);
		prog.setMax(total);
		prog.setProgress(progress);
		prog.setCancelable(true);
		prog.setCanceledOnTouchOutside(true);
		return prog;
	}

	void generateServices(int serviceCount)
	{
		servicesProgress = 0;
		servicesTotal = serviceCount;

		// A zero or negative total only shows a toast, so no task starts and the button stays
		// enabled.
		if (servicesTotal < 1)
		{
			Toast.makeText(this, "No services to generate.",
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			generateServiceCountButton.setEnabled(false);
			showDialog(1);

			GenerateServicesTask task = new GenerateServicesTask(this,
					serviceCount, this);
			task.execute();
		}
	}

	void generateUploads(int errorsCount, int pendingCount,
			int completeCount)
	{
		uploadsProgress = 0;
		// The total is the sum of the three counts; for example 2 errors, 3 pending and 5 complete
		// give 10, which becomes the dialog maximum.
		uploadsTotal = errorsCount + pendingCount + completeCount;

		if (uploadsTotal < 1)
		{
			Toast.makeText(this, "No uploads to generate.",
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			generateUploadsButton.setEnabled(false);
			showDialog(0);

			// One entry per status: error entries are pending uploads with an error message,
			// pending ones have no message, and complete ones are marked complete. An entry is
			// built even when its count is zero.
			UploadEntry[] entries = new UploadEntry[3];
			entries[0] = new UploadEntry(errorsCount, "PENDING_UPLOAD",
					"ERROR: Debug Error Status Set");
			entries[1] = new UploadEntry(pendingCount, "PENDING_UPLOAD",
					null);
			entries[2] = new UploadEntry(completeCount, "UPLOAD_COMPLETE",
					null);

			GenerateUploadsTask task = new GenerateUploadsTask(this,
					uploadsTotal, this);
			task.execute(entries);
		}
	}

	void generateWorkOrders(int workOrderCount)
	{
		workOrdersProgress = 0;
		workOrdersTotal = workOrderCount;

		if (workOrdersTotal < 1)
		{
			Toast.makeText(this, "No work orders to generate.",
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			generateVirtualWoButton.setEnabled(false);
			showDialog(2);

			GenerateWorkOrdersTask task = new GenerateWorkOrdersTask(this, workOrderCount,
					this);
			task.execute();
		}
	}

	private void loadPreferences()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onServicesGenerationDone()
	{
		// removeDialog rather than dismissDialog, so the next run builds a fresh dialog whose
		// maximum matches the new total.
		removeDialog(1);

		generateServiceCountButton.setEnabled(true);
	}

	@Override
	public void onServicesGenerationProgress(Integer progress)
	{
		servicesProgress = progress;
		// Skipped while the activity is finishing, so no dialog is shown on an activity that is
		// going away.
		if (!isFinishing())
			showDialog(1);
	}

	@Override
	public void onGenerationDone()
	{
		removeDialog(0);

		generateUploadsButton.setEnabled(true);
	}

	@Override
	public void onGenerationProgress(Integer progress)
	{
		uploadsProgress = progress;
		if (!isFinishing())
			showDialog(0);
	}

	@Override
	public void onWorkOrdersGenerationDone()
	{
		removeDialog(2);

		generateVirtualWoButton.setEnabled(true);
	}

	@Override
	public void onWorkOrdersGenerationProgress(Integer progress)
	{
		workOrdersProgress = progress;
		if (!isFinishing())
			showDialog(2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(ResourceLayouts.debug);

		loadPreferences();

		// The views are looked up only after setContentView; the buttons are kept in fields
		// because the callbacks toggle them.
		uploadErrorsField = (EditText) findViewById(ResourceIds.dbgUploadErrors);
		uploadPendingField = (EditText) findViewById(ResourceIds.dbgUploadPending);
		uploadCompleteField = (EditText) findViewById(ResourceIds.dbgUploadComplete);
		generateUploadsButton = (Button) findViewById(ResourceIds.dbgGenUploads);
		generateUploadsButton.setOnClickListener(new GenerateUploadsClickListener(
				this));

		workOrderServiceCountField = (EditText) findViewById(ResourceIds.dbgWoSvcCount);
		generateServiceCountButton = (Button) findViewById(ResourceIds.dbgGenSvcCount);
		generateServiceCountButton.setOnClickListener(new GenerateServicesClickListener(
				this));

		virtualWorkOrderCountField = (EditText) findViewById(ResourceIds.dbgVirtualWoCount);
		generateVirtualWoButton = (Button) findViewById(ResourceIds.dbgGenVirtualWo);
		generateVirtualWoButton.setOnClickListener(new GenerateWorkOrdersClickListener(
				this));
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 1:
				return createProgressDialog("Creating debug services for one work order",
						servicesProgress, servicesTotal);
			case 0:
				return createProgressDialog("Creating debug uploads",
						uploadsProgress, uploadsTotal);
			case 2:
				return createProgressDialog("Creating ad hoc work orders",
						workOrdersProgress, workOrdersTotal);
			default:
				break;
		}
		return null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Runs on every showDialog for an already created dialog and updates only the progress; the
	 * maximum stays as it was when the dialog was created.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case 1:
				((ProgressDialog) dialog).setProgress(servicesProgress);
				break;
			case 0:
				((ProgressDialog) dialog).setProgress(uploadsProgress);
				break;
			case 2:
				((ProgressDialog) dialog).setProgress(workOrdersProgress);
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		loadPreferences();
	}
}
