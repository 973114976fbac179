/* Stand-in for the platform, compile-only: the sync status of an attachment. */
package kd.bos.mservice.attachment;

public enum SyncStatus {
    Success
}
