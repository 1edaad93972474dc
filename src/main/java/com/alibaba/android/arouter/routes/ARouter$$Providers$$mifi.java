/*
 * Registers a single provider route, so a lookup by the ISIMManager interface name resolves to
 * SIMManager in group mifi.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.fenrorex.mifi.ucloudlink.sim.SIMManager;

import java.util.Map;

public class ARouter$$Providers$$mifi implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    // The key is the interface's qualified name as a string; path, group, null params, -1 and
    // Integer.MIN_VALUE go to RouteMeta.build.
    providers.put("com.fenrorex.bridge.sim.ISIMManager", RouteMeta.build(RouteType.PROVIDER, SIMManager.class, "/mifi/ucloudlink/manager", "mifi", null, -1, Integer.MIN_VALUE));
  }
}
