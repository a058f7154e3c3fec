/*
 * Holds the arguments of one export run in final fields that the constructor sets once; a runner
 * reads them to zip and upload the database and then clear it.
 */
package app.telemetry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A manual export of a given database handle (DbExporter.start2). The runner hands
 * reportEndpoint to DbExporter.export as the zip prefix and userGid as its endpoint (the
 * deployment key), so the constructor stores start2's zip prefix and endpoint that way.
 */
public class ExportRequest
{
	public final Context context;
	public final String reportEndpoint;
	public final String userGid;
	public final SQLiteDatabase database;
	public final boolean isManual;

	/**
	 * @param endpoint  the deployment key the upload is made under
	 * @param database  the database that is cleared after the upload
	 * @param zipPrefix the database's name, which prefixes the zip ("TNData")
	 * @param isManual  whether a user asked for the export
	 */
	public ExportRequest(Context context, String endpoint, SQLiteDatabase database, String zipPrefix, boolean isManual)
	{
		this.context = context;
		// The assignments follow the class contract rather than the parameter order: endpoint goes
		// into userGid and zipPrefix into reportEndpoint.
		this.userGid = endpoint;
		this.database = database;
		this.reportEndpoint = zipPrefix;
		this.isManual = isManual;
	}
}
