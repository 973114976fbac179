/* Stand-in for the platform, compile-only: an attachment record (named only by an unused method). */
package kd.bos.mservice.attachment;

public class AttachmentInfo {

    public void setAppId(String appId) {
    }

    public void setEntityNum(String entityNum) {
    }

    public void setDownloadUrl(String downloadUrl) {
    }

    public void setSyncStatus(SyncStatus syncStatus) {
    }

    public void setFieldType(FieldType fieldType) {
    }

    public void setWriteMapping(boolean writeMapping) {
    }
}
