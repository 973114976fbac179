/* Stand-in for the platform, compile-only: the attachment service. */
package kd.bos.mservice.attachment;

public interface IAttachmentService {
}
