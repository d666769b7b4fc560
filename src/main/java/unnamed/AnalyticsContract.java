package unnamed;

import com.google.android.gms.internal.measurement.zzhi;

/**
 * Read accessors plus one setter for the analytics event.
 */
public interface AnalyticsContract extends ContractBase {
  int getVersion();

  ControllerInfo getControllerInfo();

  InfoRecord getStatusInfo();

  InfoRecord getDeviceInfo();

  void setAnalyticsEvent(zzhi event);
}
