/*
 * Exercises WorkOrderProvider, ServiceProvider and SurveyProvider through the application's
 * ContentResolver, as well as the WorkOrdersDbHelper upgrade and the fromCursor mappings that turn
 * rows into WorkOrder and ServiceRecord objects. values builds ContentValues from alternating
 * names and strings, and column reads one column sorted ascending. The provider test also counts
 * change notifications on the work-order URI. The fromCursor test fills each text column with its
 * own name, so every expected field value names the column it was read from.
 */
package com.lanralor.customer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25: the work-order, service and survey providers, and what fromCursor reads from their rows. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Takes name, value pairs: values("a", "1", "b", "2") puts a=1 and b=2; an odd count makes
	 * pairs[i + 1] run past the end and throw.
	 */
	private static ContentValues values(String... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			cv.put(pairs[i], pairs[i + 1]);
		}
		return cv;
	}

	private List<String> column(Uri uri, String column) {
		List<String> result = new ArrayList<>();
		// Ascending order on the queried column keeps the result independent of row ids.
		Cursor c = resolver.query(uri, new String[] { column }, null, null, column + " ASC");
		while (c.moveToNext()) {
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}

	@Test
	public void providersQueryInsertUpdateAndDeleteByUri() {
		// the work-order list's cursor is told of each insert and update
		int[] changes = { 0 };
		// Registered with notifyForDescendants true, so changes to item URIs under contentUri
		// count as well; a null Handler means onChange is not posted to a looper.
		resolver.registerContentObserver(WorkOrderProvider.contentUri, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		// insert returns the new row's URI, which the steps below use to update, read and delete
		// only that row.
		Uri order = resolver.insert(WorkOrderProvider.contentUri, values("workOrderId", "W1", "workOrderNumber", "1"));
		resolver.insert(WorkOrderProvider.contentUri, values("workOrderId", "W2", "workOrderNumber", "2"));
		// One notification per insert gives 2 here, and the update below brings it to 3.
		assertEquals(2, changes[0]);
		// Updating by item URI with no selection touches exactly that row, hence the count of 1.
		assertEquals(1, resolver.update(order, values("status", "Done"), null, null));
		assertEquals(3, changes[0]);
		assertEquals(Arrays.asList("Done"), column(order, "status"));
		// Deleting W1 by its URI leaves W2 as the only work order.
		assertEquals(1, resolver.delete(order, null, null));
		assertEquals(Arrays.asList("W2"), column(WorkOrderProvider.contentUri, "workOrderId"));

		Uri service = resolver.insert(ServiceProvider.contentUri, values("workOrderId", "W2", "workOrderNumber", "2",
				"serviceId", "S1", "serviceName", "Check", "surveyTemplateId", "TPL-1"));
		resolver.insert(ServiceProvider.contentUri, values("workOrderId", "W2", "workOrderNumber", "2",
				"serviceId", "S2", "serviceName", "Photos", "surveyTemplateId", "TPL-1"));
		resolver.insert(ServiceProvider.contentUri, values("workOrderId", "W2", "workOrderNumber", "2",
				"serviceId", "S3", "serviceName", "Pool", "surveyTemplateId", "TPL-2"));
		// The distinct path gives each surveyTemplateId once: three services over two templates
		// yield two values.
		assertEquals(Arrays.asList("TPL-1", "TPL-2"),
				column(Uri.withAppendedPath(ServiceProvider.contentUri, "distinct"), "surveyTemplateId"));
		// The row is named both by item URI and by a serviceId selection; the count of 1 shows
		// both pick S1.
		assertEquals(1, resolver.update(service, values("status", "Done"), "serviceId=?", new String[] { "S1" }));
		assertEquals(Arrays.asList("Done"), column(service, "status"));
		// With S1 deleted, S2 and S3 remain.
		assertEquals(1, resolver.delete(service, null, null));
		assertEquals(Arrays.asList("S2", "S3"), column(ServiceProvider.contentUri, "serviceId"));

		// SurveyProvider follows the same item-URI pattern; after its only row is deleted the
		// table is empty.
		Uri survey = resolver.insert(SurveyProvider.contentUri,
				values("surveyTemplateId", "TPL-1", "surveyName", "Check", "surveyJSON", "{}"));
		assertEquals(Arrays.asList("Check"), column(survey, "surveyName"));
		assertEquals(1, resolver.delete(survey, null, null));
		assertEquals(Arrays.asList(), column(SurveyProvider.contentUri, "surveyName"));
	}

	/** A version-19 database is rebuilt on upgrade and keeps its rows, client code included. */
	@Test
	public void upgradeFromVersion19KeepsTheRows() {
		// A separate file, v19.db, is created at version 19 and given one row through the raw
		// WORK_ORDERS table.
		SQLiteDatabase db = new WorkOrdersDbHelper(RuntimeEnvironment.getApplication(), "v19.db", null, 19).getWritableDatabase();
		db.insert("WORK_ORDERS", null, values("workOrderId", "W1", "clientCode", "ACME", "workOrderNumber", "1"));
		db.close();
		// Reopening the same file at version 21 makes the helper upgrade it; the row must come
		// back with its id, clientCode and number unchanged.
		db = new WorkOrdersDbHelper(RuntimeEnvironment.getApplication(), "v19.db", null, 21).getWritableDatabase();
		Cursor c = db.query("WORK_ORDERS", new String[] { "workOrderId", "clientCode", "workOrderNumber" }, null, null,
				null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(Arrays.asList("W1", "ACME", "1"), Arrays.asList(c.getString(0), c.getString(1), c.getString(2)));
		c.close();
		db.close();
	}

	@Test
	public void fromCursorFillsTheFieldsTheScreensRead() {
		// Each listed text column holds its own name, so when street and address both come back as
		// "address1", they were both read from address1.
		ContentValues cv = new ContentValues();
		for (String column : ("workOrderId clientCode workOrderNumber status invoiceNumber address1 address2 city state"
				+ " zip country notes attribute1 attribute6 attribute7 attribute8 attribute9 attribute10 attribute11"
				+ " attribute12 attribute13 attribute14 crew owningUser serviceSearch workOrderInfo broker lastAction"
				+ " instructions").split(" ")) {
			cv.put(column, column);
		}
		// Coordinates are given as decimal strings; fromCursor turns them into the string fields
		// and into location objects.
		cv.put("gpsLatitude", "30.5");
		cv.put("gpsLongitude", "-97.5");
		cv.put("dueDate", "1767225600");
		cv.put("unpublished", 3);
		resolver.insert(WorkOrderProvider.contentUri, cv);
		Cursor c = resolver.query(WorkOrderProvider.contentUri, null, null, null, null);
		c.moveToFirst();
		WorkOrder wo = WorkOrderProvider.fromCursor(c);
		// Reading the pairs: orderId repeats workOrderId, street and address read address1, info
		// reads workOrderInfo and workOrderType reads lastAction.
		assertEquals(Arrays.asList("workOrderId", "workOrderId", "clientCode", "workOrderNumber", "status", "address1",
				"address1", "address1", "address2", "city", "state", "zip", "attribute6", "attribute8", "attribute9",
				"attribute10", "attribute11", "attribute12", "attribute13", "workOrderInfo", "broker", "lastAction",
				"instructions", "30.5", "-97.5"),
				Arrays.asList(wo.workOrderId, wo.orderId, wo.clientCode, wo.workOrderNumber, wo.status, wo.address1,
						wo.street, wo.address, wo.address2, wo.city, wo.state, wo.zip, wo.attribute6, wo.attribute8,
						wo.attribute9, wo.attribute10, wo.attribute11, wo.attribute12, wo.attribute13, wo.info,
						wo.broker, wo.workOrderType, wo.instructions, wo.latitude, wo.longitude));
		// id is 1 for the only row stored, and completeCount matches unpublished, the only column
		// set to 3.
		assertEquals(1, wo.id);
		assertEquals(3, wo.completeCount);
		// location and mapLocation are both built from the same pair of coordinates.
		assertEquals(30.5, wo.location.getLatitude(), 0);
		assertEquals(-97.5, wo.mapLocation.getLongitude(), 0);

		// "0","0" is no location; an empty coordinate clears both
		resolver.update(WorkOrderProvider.contentUri, values("gpsLatitude", "0", "gpsLongitude", "0"), null, null);
		// requery reloads the open cursor so fromCursor sees the updated values.
		c.requery();
		c.moveToFirst();
		assertNull(WorkOrderProvider.fromCursor(c).location);
		resolver.update(WorkOrderProvider.contentUri, values("gpsLatitude", "30.5", "gpsLongitude", ""), null, null);
		c.requery();
		c.moveToFirst();
		wo = WorkOrderProvider.fromCursor(c);
		c.close();
		assertNull(wo.latitude);
		assertNull(wo.longitude);

		// The same values go in twice, differing only in surveyComplete, 1 then 2; sorting by _id
		// keeps the first insert first.
		ContentValues sv = values("workOrderId", "W1", "workOrderNumber", "1", "serviceId", "S1", "serviceName", "Pool",
				"attribute1", "A1", "attribute2", "A2", "owningUser", "me", "surveyTemplateId", "TPL-1",
				"instructions", "Check the pump");
		sv.put("surveyComplete", 1);
		resolver.insert(ServiceProvider.contentUri, sv);
		sv.put("surveyComplete", 2);
		resolver.insert(ServiceProvider.contentUri, sv);
		c = resolver.query(ServiceProvider.contentUri, null, null, null, "_id");
		c.moveToFirst();
		ServiceRecord done = ServiceProvider.fromCursor(c);
		c.moveToNext();
		ServiceRecord other = ServiceProvider.fromCursor(c);
		c.close();
		// serviceInstructions is read from the instructions column.
		assertEquals(Arrays.asList("W1", "1", "S1", "Pool", "A1", "TPL-1", "Check the pump"),
				Arrays.asList(done.workOrderId, done.workOrderNumber, done.serviceId, done.serviceName, done.attribute1,
						done.surveyTemplateId, done.serviceInstructions));
		assertEquals(1, done._id);
		// A stored 1 reads as true and a stored 2 as false, so the field is not a plain nonzero
		// test.
		assertTrue(done.surveyComplete);
		assertFalse(other.surveyComplete);
	}
}
