/*
 * Declares five named Cast features, each at version 1, and collects them into one array for code
 * that needs the full set.
 */
package unnamed;

import com.google.android.gms.common.Feature;

public final class CastFeatures {
  
  public static final Feature cxlessClientMinimal = new Feature("cxless_client_minimal", 1);
  
  public static final Feature cxlessCafControl = new Feature("cxless_caf_control", 1);
  
  public static final Feature moduleFlagControl = new Feature("module_flag_control", 1);
  
  public static final Feature discoveryHintSupply = new Feature("discovery_hint_supply", 1);
  
  public static final Feature relayCastingSetActiveAccount =
      new Feature("relay_casting_set_active_account", 1);

  /**
   * A feature is in this list only if it is added here as well as declared as a field above.
   */
  public static final Feature[] features = {
      cxlessClientMinimal,
      cxlessCafControl,
      moduleFlagControl,
      discoveryHintSupply,
      relayCastingSetActiveAccount
  };
}
