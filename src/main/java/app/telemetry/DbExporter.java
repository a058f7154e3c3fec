/*
 * Exports collected data by copying a prepared zip into a timestamped file, uploading it, and
 * reporting the outcome. start2 runs ExportDbRunnable on a new thread. The runnable calls export,
 * clears the database when the returned Bundle asks for it, and hands the upload result to
 * sendResult, which broadcasts it through LocalBroadcaster. export calls TempFiles.deleteTempFiles
 * before each of its returns.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.ExportGate;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.TempFiles;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.util.ExceptionLogger;

public final class DbExporter {
   /**
    * Only thread creation happens on the caller's thread. InternalError and OutOfMemoryError from
    * it are logged and dropped, so no result broadcast follows. Other throwables reach the caller.
    */
   public static void start2(Context context, String endpoint, SQLiteDatabase db, String zipPath, boolean isManual) {
      try {
         ExportRequest request = new ExportRequest(context, endpoint, db, zipPath, isManual);
         new Thread(new ExportDbRunnable(request)).start();
      } catch (InternalError e) {
         AppLogger.log(LogLevel.WARNING.code, "TUExportDB", "InternalError while starting exportDB thread.", (Throwable)null);
      } catch (OutOfMemoryError e) {
         AppLogger.log(LogLevel.WARNING.code, "TUExportDB", "OOM while starting exportDB thread.", (Throwable)null);
      }

   }

   /**
    * Both flags are unboxed first, so a null argument throws inside the try and is only logged,
    * and no broadcast goes out. A true result also clears ExportGate.flagged before broadcasting.
    */
   public static void sendResult(Context context, Boolean resultsFlag, Boolean isManual) {
      try {
         boolean result = resultsFlag;
         boolean manual = isManual;
         if (result) {
            ExportGate.flagged = false;
         }

         Intent intent = new Intent();
         intent.setAction("tusdk_6");
         intent.putExtra("tusdk_3", result);
         intent.putExtra("tusdk_4", manual);
         LocalBroadcaster.getInstance(context).sendBroadcast(intent);
      } catch (Exception e) {
         int level = LogLevel.WARNING.code;
         ExceptionLogger.appendMessageAndLog(e, new StringBuilder("Warning: "), level, "TUExportDB", e);
      }

   }

   /**
    * Returns an empty Bundle when nothing was uploaded and no database clear is wanted, and
    * readers treat missing keys as false. fromArchive chooses between preparing a fresh export and
    * checking the existing TEMPZIP.zip against retentionMs.
    */
   public static Bundle export(Context context, String zipPrefix, String endpoint, boolean fromArchive, long retentionMs) {
      Bundle result = new Bundle();
      ZipInputStream zin = null;
      boolean isSuccessful = false;

      try {
         long currentTime = System.currentTimeMillis() / 1000L;
         File sdcard = new File(context.getFilesDir() + "/TEMPZIP.zip");

         if (!fromArchive) {
            CommonUtils.prepareExport(context, zipPrefix, retentionMs);
         } else {
            try {
               // When this check returns true the archive is not uploaded: temp files are removed
               // and an empty Bundle comes back.
               if (CommonUtils.isArchiveReady(context, sdcard)) {
                  TempFiles.deleteTempFiles(context, (String)null);
                  return result;
               }

               zin = new ZipInputStream(new FileInputStream(sdcard));
               // Only the first entry is inspected. An empty zip yields a null entry, and the
               // resulting NullPointerException lands in the catch below, which returns empty.
               ZipEntry ze = zin.getNextEntry();
               String fileName = ze.getName();
               if (fileName.contains("TNData_")) {
                  int lastUnderscoreIndex = fileName.lastIndexOf("TNData_");
                  int lastDotSqliteIndex = fileName.lastIndexOf(".sqlite");
                  // The 7 skips the length of "TNData_", so "TNData_1234.sqlite" parses to 1234. A
                  // name without ".sqlite", or with non-digits in between, throws and is treated
                  // like any other read failure.
                  long archiveTimeStamp = Long.parseLong(fileName.substring(lastUnderscoreIndex + 7, lastDotSqliteIndex));
                  // With retentionMs 2000, a stamp of 1234 falls below the cutoff, so the archive
                  // is discarded without being uploaded.
                  if (archiveTimeStamp < retentionMs) {
                     AppLogger.log(LogLevel.DEBUG.code, "TUExportDB", "Duplicate DB file detected in archive #2", (Throwable)null);
                     TempFiles.deleteTempFiles(context, (String)null);
                     return result;
                  }
               }
            } catch (Exception e) {
               TempFiles.deleteTempFiles(context, (String)null);
               return result;
            } finally {
               CommonUtils.closeQuietly(zin);
            }
         }

         // Both modes continue here with TEMPZIP.zip. If it is missing, nothing is uploaded and
         // the Bundle stays empty.
         if (sdcard.exists() && sdcard.isFile()) {
            String currentZipPath = context.getFilesDir() + "/" + zipPrefix + "_" + currentTime + ".zip";
            File zipFile = new File(currentZipPath);
            if (CommonUtils.copyFile(sdcard, zipFile) && zipFile.exists() && zipFile.length() != 0L) {
               boolean fileExplicitlyDeleted = false;
               isSuccessful = ReportUploader.upload(context, endpoint, RemoteSettings.getInstance(context).uploadUrl(), zipFile, fileExplicitlyDeleted);

               if (isSuccessful) {
                  if (!TempFiles.deleteTempFiles(context, (String)null)) {
                     AppLogger.log(LogLevel.WARNING.code, "TUExportDB", "Could not delete dbFile 2)", (Throwable)null);
                  }
               } else {
                  result.putBoolean("CONNECTIVITY_ISSUE_Flag", true);
                  // After a failed upload, the TEMPZIP path is passed to deleteTempFiles instead
                  // of null.
                  if (!TempFiles.deleteTempFiles(context, sdcard.getAbsolutePath())) {
                     AppLogger.log(LogLevel.WARNING.code, "TUExportDB", "Could not delete temp files 3", (Throwable)null);
                  }
               }

               result.putBoolean("Export_Result_Flag", isSuccessful);
               // The clear request is set whether or not the upload worked, so any completed
               // upload attempt leads ExportDbRunnable to clear the database.
               result.putBoolean("DB_CLEAR_REQUEST_Flag", true);
               return result;
            } else {
               TempFiles.deleteTempFiles(context, (String)null);
               return result;
            }
         } else {
            TempFiles.deleteTempFiles(context, (String)null);
            return result;
         }
      } catch (Exception e) {
         LogLevel warning = LogLevel.WARNING;
         int level = warning.code;
         ExceptionLogger.appendMessageAndLog(e, new StringBuilder("Exception during Exporting files: "), level, "TUExportDB", e);

         try {
            if (!TempFiles.deleteTempFiles(context, (String)null)) {
               AppLogger.log(warning.code, "TUExportDB", "Could not delete temp files 4", (Throwable)null);
            }
         } catch (Exception e1) {
            AppLogger.log(LogLevel.ERROR.code, "TUExportDB", "Could not delete temp files 5.", e1);
         }

         result.putBoolean("CONNECTIVITY_ISSUE_Flag", true);
         // On the exception path the database is cleared only if the upload had already reported
         // success.
         result.putBoolean("DB_CLEAR_REQUEST_Flag", isSuccessful);
         return result;
      }
   }

   public static class ExportDbRunnable implements Runnable {
      public ExportRequest _request;

      public ExportDbRunnable(ExportRequest request) {
         this._request = request;
      }

      public void run() {
         try {
            ExportRequest request = this._request;
            // The runnable always prepares fresh data (fromArchive false) and passes a retention
            // value of zero.
            Bundle result = DbExporter.export(request.context, request.reportEndpoint, request.userGid, false, 0L);
            if (result.getBoolean("DB_CLEAR_REQUEST_Flag", false)) {
               try {
                  ExportGate.clearDatabase(this._request.database, true);
                  // After the clear, this calls DatabaseHelper.open(true) if the handle is null or closed.
                  RuntimeState.getDatabase();
               } catch (Exception e) {
                  // A failed clear is logged, but the result broadcast below still goes out.
                  AppLogger.log(LogLevel.ERROR.code, "TUExportDB", "Cannot clear DB after manual export attempt", e);
               }
            }

            // A Bundle without this key, as returned on early exits, is reported as a failed
            // export.
            boolean resultCode = result.getBoolean("Export_Result_Flag", false);
            DbExporter.sendResult(this._request.context, resultCode, this._request.isManual);
         } catch (Exception e) {
            AppLogger.log(LogLevel.ERROR.code, "TUExportDB", "Exception during manual export(ExportDBRunnable).", e);
         }

      }
   }
}
