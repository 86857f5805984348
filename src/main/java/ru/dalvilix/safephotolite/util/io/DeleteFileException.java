/*
 * Checked exception that XFile.delete throws when File.delete reports failure.
 */
package ru.dalvilix.safephotolite.util.io;

public class DeleteFileException extends Exception {
    public DeleteFileException(String message) {
        super(message);
    }
}
