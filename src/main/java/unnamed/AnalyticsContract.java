/*
 * Protobuf message view exposing a version number, controller info as raw bytes, builders for
 * status and device info, and a setter taking an output stream.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface AnalyticsContract extends MessageLiteOrBuilder {
  int getVersion();

  ByteString getControllerInfo();

  MessageLite.Builder getStatusInfo();

  MessageLite.Builder getDeviceInfo();

  void setAnalyticsEvent(CodedOutputStream event);
}
