/*
 * Syncs the app's events for one account in two passes over the app's own SQLite store, taken from
 * AppClass, and not through the sync provider. The upload pass runs first, so that rows still
 * waiting to go up (parse_sync 0) are skipped by the download pass and are not overwritten. The
 * download pass keeps the highest updatedAt in the "lastact" preference, which marks where the
 * next sync starts. Alarms are rescheduled and a refresh broadcast is sent only when the server
 * returned changes.
 */
package com.valtaren.calephant.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.valtaren.calephant.AppClass;
import com.valtaren.calephant.Elemento;
import com.valtaren.calephant.EventRepository;
import com.valtaren.calephant.EventosDbHelper.EventTable;
import com.valtaren.calephant.util.CalendarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the app's events between the store and the account on the server. Rows written in the app
 * (parse_sync 0) go up first: a row never synced is created, a changed row modified, a deleted row
 * passed on as parseDeleted and then dropped. Then what the server changed since the last sync
 * (pref lastact, the latest updatedAt seen) comes down, matched to the rows by objectId.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
							  SyncResult syncResult) {
		try {
			AccountManager am = AccountManager.get(getContext());
			// This goes through Authenticator.getAuthToken. With notifyAuthFailure true, a case
			// that needs the sign-in screen posts a notification instead of opening it.
			String authToken = am.blockingGetAuthToken(account, "Full access", true);
			// AuthenticatorActivity stored this id in the account's user data at sign-in.
			String userObjectId = am.getUserData(account, "userObjectId");
			ParseComServerAccessor server = new ParseComServerAccessor();
			EventRepository store = ((AppClass) getContext().getApplicationContext()).getStore();
			SQLiteDatabase db = store.database;

			for (Elemento e : read(db, EventTable.parseSync + " = ?", "0")) {
				String objectId = e.objectId;
				// An empty objectId means the row was never uploaded, and putElemento returns the
				// id the server gave it. A failed modify is turned into an empty id as well, so
				// both failures are handled by the check below.
				if (objectId.length() == 0)
					objectId = server.putElemento(authToken, userObjectId, e);
				else if (!server.modifyElemento(authToken, userObjectId, e))
					objectId = "";
				// A row that failed keeps parse_sync 0, so it is picked up again by the next sync.
				if (objectId.length() == 0)
					continue; // stays for the next sync
				if (e.parseDeleted == 1) {
					// A deleted row is removed from the store only after the server has taken the
					// deletion.
					db.delete(EventTable.tableName, EventTable.id + " = ?", new String[]{"" + e.id});
				} else {
					ContentValues values = new ContentValues();
					values.put(EventTable.objectId, objectId);
					values.put(EventTable.parseSync, 1);
					db.update(EventTable.tableName, values, EventTable.id + " = ?", new String[]{"" + e.id});
				}
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// An empty lastact, as on the first sync, downloads every event; otherwise only those
			// changed since that mark.
			String lastact = prefs.getString("lastact", "");
			List<Elemento> changes = lastact.length() == 0 ? server.getElementos(authToken)
					: server.getUltimosElementos(authToken, lastact);
			ArrayList<Long> changed = new ArrayList<>();
			ArrayList<Long> removed = new ArrayList<>();
			for (Elemento e : changes) {
				// updatedAt is compared as a string. After the loop, lastact holds the greatest
				// value in this batch, or its old value if the batch is empty.
				if (e.updatedAt.compareTo(lastact) > 0)
					lastact = e.updatedAt;
				List<Elemento> local = read(db, EventTable.objectId + " = ?", e.objectId);
				long id = local.isEmpty() ? -1 : local.get(0).id;
				// A local edit not yet uploaded wins over the server copy; the server version is
				// skipped here.
				if (id != -1 && local.get(0).parseSync == 0)
					continue; // changed here meanwhile: it goes up next time
				if (e.parseDeleted == 1) {
					if (id != -1) {
						db.delete(EventTable.tableName, EventTable.id + " = ?", new String[]{"" + id});
						removed.add(id);
					}
					continue;
				}
				// parseSync is set to 1 before getContentValues, so the stored row counts as
				// synced and is not sent back up.
				e.parseSync = 1;
				if (id == -1)
					id = db.insert(EventTable.tableName, null, e.getContentValues());
				else
					db.update(EventTable.tableName, e.getContentValues(), EventTable.id + " = ?", new String[]{"" + id});
				changed.add(id);
			}
			prefs.edit().putString("lastact", lastact).commit();
			if (!changes.isEmpty()) {
				store.rescheduleAlarms(changed, removed);
				CalendarUtils.sendRefreshBroadcast(getContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			syncResult.stats.numIoExceptions++;
		}
	}

	/**
	 * The caller gives one selection argument; the query returns every column, and each row is
	 * turned into an Elemento.
	 */
	private static List<Elemento> read(SQLiteDatabase db, String selection, String arg) {
		List<Elemento> rows = new ArrayList<>();
		Cursor c = db.query(EventTable.tableName, null, selection, new String[]{arg}, null, null, null);
		while (c.moveToNext())
			rows.add(Elemento.fromCursor(c));
		c.close();
		return rows;
	}
}
