/*
 * Maps path "/mifi/ucloudlink/manager" in group "mifi" to SIMManager as a provider route, which
 * ARouter reads when it loads this group.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.fenrorex.mifi.ucloudlink.sim.SIMManager;

import java.util.Map;

public class ARouter$$Group$$mifi implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The routes of group "mifi", keyed by path.
    atlas.put("/mifi/ucloudlink/manager", RouteMeta.build(RouteType.PROVIDER, SIMManager.class, "/mifi/ucloudlink/manager", "mifi", null, -1, Integer.MIN_VALUE));
  }
}
