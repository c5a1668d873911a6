/*
 * Keeps the given context, and onUpgrade accepts a nullable database and a version but changes
 * neither.
 */
package app.alrofen.schema

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class SchemaUpgrader(context: Context) {
  private val appContext = context

  fun onUpgrade(
    database: SQLiteDatabase?,
    version: Int
  ) {
    // No schema changes to apply.
  }

}
