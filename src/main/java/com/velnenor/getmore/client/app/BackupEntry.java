package com.velnenor.getmore.client.app;

/**
 * A backup entry containing the values and properties of a backup entry.
 */
class BackupEntry {
    /**
     * One user store row, passed field by field to putRestoredValue on restore.
     */
    public String type;
    public String name;
    public String key;
    public String value;
    public long timestamp;
}
