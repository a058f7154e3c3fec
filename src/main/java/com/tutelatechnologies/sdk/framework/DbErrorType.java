/*
 * Lists the database error kinds handed to DbRecovery, plus NOT_DB_ERROR for every other
 * throwable.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Kinds of database error that DbRecovery repairs; NOT_DB_ERROR marks a throwable that is not one.
 * CommonUtils.getDatabaseErrorType maps a throwable onto them.
 */
public enum DbErrorType
{
	DB_READ_ONLY,
	DB_LOCKED,
	DB_SQL_EXCEPTION,
	DB_CANTOPEN,
	DB_SQL_CONSTRAINT_EXCEPTION,
	DB_DISK_MALFORMED,
	DB_DISK_IO_ERROR,
	DB_DISK_FULL,
	NOT_DB_ERROR
}
