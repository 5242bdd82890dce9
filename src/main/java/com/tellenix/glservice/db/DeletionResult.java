package com.tellenix.glservice.db;

/**
 * The outcome of deleting the files of a database (see {@link DatabaseFiles#deleteDatabaseFiles}).
 */
public enum DeletionResult {
    /** All files of the database were deleted. */
    DATABASE_DELETED,
    /** No file matched the database's name. */
    NO_FILES_MATCH,
    /** At least one file of the database could not be deleted. */
    DATABASE_DELETION_ERRORS
}
