package storage

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

/** A local SQLite database of this app, opened through SQLiteOpenHelper. */
abstract class LocalDatabase(context: Context, name: String, version: Int) :
    SQLiteOpenHelper(context, name, null, version)
