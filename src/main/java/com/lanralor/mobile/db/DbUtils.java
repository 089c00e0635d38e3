package com.lanralor.mobile.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * Shows utilities that may be useful when interacting with local stodrage of any kind. 
 *
 */
public class DbUtils {

	/**
	 * Thjs method executes a delete on the given URI and uses the IN SQL statement .. this has the issue that the SQL command can only support
	 * 999 parameters so for the case where there are more than that many parameters, a series of delete clauses is run, each one of which
	 * does a subset of the given ID values.
	 * 
	 * @param contentResolver
	 * @param uri - the location to delete against : this is generally the the uri of a content provider
	 * @param whereClause - this is the left side of the where of the delete statement .. the right hand side is all the ID values
	 * @param sqlClauses - a datataructure constructed from buildInClauses that holds the IN clauses for specific subsets of the full ID list
	 * @param deleteItems - the ID values for each IN clause, also constructed from buildInClauses
	 * @return the total number of rows deleted
	 */
	public static int deleteRows( ContentResolver contentResolver, Uri uri, String whereClause, ArrayList sqlClauses, ArrayList deleteItems )
	{
		// sqlClauses and deleteItems are parallel lists. Entry i of one holds the IN clause and
		// entry i of the other holds its ID strings, so both must come from the same
		// buildInClauses call. Empty lists issue no delete and return 0.
		int totalRowsAffected = 0;
		int chunkIndex = 0;

		for (; chunkIndex < sqlClauses.size(); ++chunkIndex) 
		{
			String inClause = (String) sqlClauses.get(chunkIndex);

			String[] whereArgs = (String[]) deleteItems.get(chunkIndex);
			
			Log.d("LanralorDbUtils", "Performing " + uri + " delete, rows=" + whereArgs.length );			
			
			// whereClause must end at the column name, e.g. "_id" plus " IN (?,?)" gives "_id IN
			// (?,?)". Each chunk is its own delete call, so chunks already run stay deleted if a
			// later one throws.
			totalRowsAffected += contentResolver.delete(uri, whereClause + inClause, whereArgs );
			
			Log.d("LanralorDbUtils", totalRowsAffected + " rows affected");				

		}
		
		return totalRowsAffected;
		
    }
	
	/**
	 * This just builds a data structure of SQL IN clauses for the given IDs, with at most 999 parameters in each IN clause.
	 * 
	 * @param pkeyArray
	 * @param sqlClauses
	 * @param deleteItems
	 */
	public static void buildInClauses( Long[] pkeyArray, ArrayList sqlClauses, ArrayList deleteItems )
	{
		// Appends to the given lists without clearing them. For example, 2500 IDs give chunks of
		// 999, 999 and 502, and an empty array adds nothing. A null element fails when it is
		// unboxed.
		int length = pkeyArray.length;

		while (length > 0) 
		{
			// An IN clause takes at most 999 parameters
			int maxLength = Math.min(length, 999);
			String[] deleteArray = new String[ maxLength ];

			StringBuilder buffer = new StringBuilder(" IN (");
			// Offset counts the IDs already placed in earlier chunks, so the second chunk of 2500
			// starts at index 999.
			int offset = pkeyArray.length - length;

			// Build the final SQL string
			int index = 0;
			for (int i = offset; i < pkeyArray.length; ++i) 
			{
				deleteArray[index] = Long.toString(pkeyArray[i]);
				buffer.append("?,");
				++index;
				if (index >= maxLength )
					break;
			}

			// Remove the last comma
			buffer.deleteCharAt( buffer.length() - 1);
			buffer.append(")");

			// How many fileIds left to delete
			length -= (index);

			if (index > 0 ) 
			{
				sqlClauses.add( buffer.toString() );
				deleteItems.add( deleteArray );
			}

		}// END while (length > 0)		

	}
    
}
