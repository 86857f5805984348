/*
 * Holds the metadata that is written as JSON beside an encrypted database backup: the format
 * version, hand or auto type, encryption flag, creation time in milliseconds and a user comment.
 */
package ru.dalvilix.safephotolite.backup;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class BackupContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    public Type type;

    @Expose
    public List<String> backup;

    @Expose
    public String version;

    @Expose
    public boolean isEncrypted;

    @Expose
    public long date;

    @Expose
    public String comment;

    /**
     * Replaces a null comment with an empty string, stores it, and returns it.
     */
    public String getComment() {
        if (comment == null) {
            comment = "";
        }
        return comment;
    }

    public String dirName;


    public enum Type {
        HAND, AUTO;

    }

}
