// Stand-in for the host platform's attachment micro-service; its calls go through DispatchServiceHelper.
package kd.bos.mservice.attachment;

public interface IAttachmentService {
}
