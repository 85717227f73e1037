/*
 * Defines the SQLite database "Eventosdb" with three tables (events, birthdays and alarms) and
 * publishes their table and column names as static strings for other code to build queries with.
 * The CREATE statements are assembled from those names, and the Android open-helper framework
 * calls onCreate on a fresh install and onUpgrade when the stored version is below 21. An upgrade
 * from version 19 or earlier sets migrationPending, and EventRepository must later read that flag
 * to finish moving data once the database is open.
 */
package com.valtaren.calephant;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every open through this helper checks the stored schema version against the number passed in the
 * constructor.
 */
public class EventosDbHelper extends SQLiteOpenHelper {

	Context context;
	// Set by the v19 upgrade step until EventRepository has moved the pending birthday years.
	boolean migrationPending;

	/**
	 * CREATE_EVENT_TABLE is built from these names, so renaming a value changes the SQL only for
	 * new installs; existing databases keep the old column name unless an upgrade step renames it.
	 */
	public static class EventTable {

		public static String tableName = "eventos";
		public static String id = "_id";

		public static String subject = "asunto";
		public static String type = "tipo";
		public static String start = "inicio";
		public static String startMinute = "iniciomin";
		public static String end = "final";
		public static String endMinute = "finalmin";
		public static String repetitions = "repeticiones";
		public static String repetitionStart = "inicio_repeticiones";
		public static String repetitionEnd = "final_repeticiones";
		public static String repetitionCount = "num_repeticiones";
		public static String duration = "duracion";
		public static String color = "color";
		public static String location = "ubicacion";
		public static String description = "descripcion";
		public static String participants = "participantes";
		public static String alarms = "alarmas";
		public static String alarms2 = "alarmas2";
		public static String alarms3 = "alarmas3";
		public static String alarms4 = "alarmas4";
		public static String alarms5 = "alarmas5";
		public static String sound = "sound";
		public static String selfDestruct = "autodestruccion";
		public static String icon = "icon";
		public static String synced = "sincronizado";
		public static String objectId = "object_id";
		/**
		 * objectId, parseSync and deleted reach upgraded databases through the version 18 step,
		 * with defaults '', 0 and 0.
		 */
		public static String parseSync = "parse_sync";
		public static String deleted = "deleted";

		/**
		 * On upgraded databases these three columns come from the version 19 step, which fills
		 * existing rows with an empty string.
		 */
		public static String custom1 = "custom1";
		public static String custom2 = "custom2";
		public static String custom3 = "custom3";

		/**
		 * Added by the version 21 step with default '', so older rows read as an empty string
		 * rather than null.
		 */
		public static String exceptions = "excepciones";

	}

	/**
	 * The relation column is NOT NULL, so every insert must supply it; the year column may be left
	 * null.
	 */
	public static class BirthdayTable {
		public static String tableName = "cumpleanos";
		public static String id = "_id";
		public static String year = "ano";
		public static String relation = "rel";
	}

	/**
	 * Created in the version 20 step for databases that already existed, or in onCreate for fresh
	 * installs.
	 */
	public static class AlarmTable {
		public static String tableName = "alarmas";
		public static String id = "_id";
		public static String eventId = "evento_id";
		public static String day = "dia";
		public static String minute = "minuto";
		public static String originalDay = "dia_original";
		public static String originalMinute = "minuto_original";
		public static String type = "tipo";
		public static String notif = "notif";
		public static String alarm = "alarma";
		public static String alarmNumber = "numalarma";
		public static String used = "used";
	}

	/**
	 * The four start and end columns are NOT NULL, so an insert that leaves any of them out fails.
	 */
	private static final String CREATE_EVENT_TABLE = "CREATE TABLE " + EventTable.tableName + "("
			+ EventTable.id + " integer primary key autoincrement, " + EventTable.subject + " TEXT, "
			+ EventTable.type + " integer, "
			+ EventTable.start + " integer NOT NULL, "
			+ EventTable.startMinute + " integer NOT NULL, "
			+ EventTable.end + " integer NOT NULL, "
			+ EventTable.endMinute + " integer NOT NULL, "
			+ EventTable.repetitions + " TEXT, "
			+ EventTable.repetitionStart + " integer, "
			+ EventTable.repetitionEnd + " integer, "
			+ EventTable.repetitionCount + " integer, "
			+ EventTable.color + " integer, "
			+ EventTable.location + " TEXT, "
			+ EventTable.description + " TEXT, "
			+ EventTable.participants + " TEXT, "
			+ EventTable.alarms + " TEXT, "
			+ EventTable.alarms2 + " TEXT, "
			+ EventTable.alarms3 + " TEXT, "
			+ EventTable.alarms4 + " TEXT, "
			+ EventTable.alarms5 + " TEXT, "
			+ EventTable.selfDestruct + " TEXT, "
			+ EventTable.sound + " TEXT, "
			+ EventTable.icon + " TEXT, "
			+ EventTable.synced + " integer, "
			+ EventTable.objectId + " TEXT, "
			+ EventTable.parseSync + " integer, "
			+ EventTable.deleted + " integer, " +
			EventTable.custom1 + " TEXT, " +
			EventTable.custom2 + " TEXT, " +
			EventTable.custom3 + " TEXT," + EventTable.exceptions + " TEXT );";

	private static final String CREATE_BIRTHDAY_TABLE = "CREATE TABLE " + BirthdayTable.tableName + "("
			+ BirthdayTable.id + " integer primary key autoincrement, " + BirthdayTable.year + " integer ,"
			+ BirthdayTable.relation + " integer not null);";

	private static final String CREATE_ALARM_TABLE= "CREATE TABLE " + AlarmTable.tableName + "("
			+ AlarmTable.id + " integer primary key autoincrement, " + AlarmTable.eventId + " integer ,"
			+ AlarmTable.used + " integer,"
			+ AlarmTable.day + " integer, "
			+ AlarmTable.minute + " integer ,"
			+ AlarmTable.originalDay + " integer , "
			+ AlarmTable.originalMinute + " integer ,"
			+ AlarmTable.type + " integer,"
			+ AlarmTable.alarm + " text,"
			+ AlarmTable.alarmNumber + " integer,"
			+ AlarmTable.notif + " text);";

	public EventosDbHelper( Context context) {
		// The number 21 must match the last oldVersion guard in onUpgrade; raising it without
		// adding a matching block leaves existing databases without the new schema.
		super(context, "Eventosdb", null, 21);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// None of the three tables references another, so their creation order does not matter.
		db.execSQL(CREATE_EVENT_TABLE);
		db.execSQL(CREATE_BIRTHDAY_TABLE);
		db.execSQL(CREATE_ALARM_TABLE);
	}

	/**
	 * Each step is guarded by oldVersion < N and runs in ascending order, so a database at any
	 * older version from 16 on replays every later step in sequence; one below 16 is rebuilt at the
	 * current schema and skips them. A new version needs one more block at the end, never a change
	 * to an earlier one.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For any database below version 16, the events table is dropped and all its rows are lost
		// before onCreate rebuilds the schema.
		if(oldVersion<16){
			db.execSQL("DROP TABLE IF EXISTS " + EventTable.tableName);
			onCreate(db);
			return;
		}
		//se agrega cumpleaños
		if (oldVersion < 17) {
			db.execSQL(CREATE_BIRTHDAY_TABLE);
		}
		if (oldVersion < 18) {
			// ALTER TABLE ADD COLUMN with a DEFAULT gives every existing row that default value,
			// so older events read 0, 0 and '' here.
			db.execSQL("ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.parseSync + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.deleted + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.objectId + " TEXT DEFAULT ''");
		}
		if (oldVersion < 19) {
			// If any of these ALTERs throws, the exception is swallowed and the remaining
			// statements in the block are skipped. migrationPending is still set either way.
			try {
				db.execSQL("ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.custom1 + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.custom2 + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.custom3 + " TEXT DEFAULT ''");
			} catch (Exception e) {

			}
			// The data move reads columns added by later steps, so it runs once the database is
			// open (EventRepository.addMissingColumns).
			migrationPending = true;
		}
		if(oldVersion < 20){
			// This creates an empty alarm table, and nothing is copied into it from existing
			// events.
			db.execSQL(CREATE_ALARM_TABLE);
		}
		if(oldVersion<21){
			// An oldVersion of 20 runs only this step. An oldVersion of 16 runs every step from 17
			// through 21 in order.
			db.execSQL("ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.exceptions + " TEXT DEFAULT ''");
		}
	}
}
