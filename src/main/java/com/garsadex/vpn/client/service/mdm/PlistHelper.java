/*
 * Builds the plist dictionaries the MDM client sends to the server, each tagged with platform
 * Android and the configured device id.
 */
package com.garsadex.vpn.client.service.mdm;

import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistKey;
import com.garsadex.vpn.client.service.utils.plist.PlistString;

public class PlistHelper {
  public static PlistDict makeBaseResponse(PlistDict request, String status) {
    String commandUuid = null;
    if (request != null)
      commandUuid = ((PlistString) request.get("CommandUUID", new PlistKey[] { PlistString.DEFAULT_VALUE })).getValue();
    return makeBaseResponse(commandUuid, status);
  }

  /**
   * The commandUuid argument is stored as CommandUUID. The device id goes under both UDID and mobileid. A
   * null status leaves out Status.
   */
  public static PlistDict makeBaseResponse(String commandUuid, String status) {
    PlistDict response = new PlistDict();
    response.put("Platform", "Android");
    response.put("UDID", MdmConfig.getProperty("device_id"));
    response.put("mobileid", MdmConfig.getProperty("device_id"));
    if (commandUuid != null)
      response.put("CommandUUID", commandUuid);
    if (status != null)
      response.put("Status", status);
    return response;
  }

  /**
   * Unlike a response, it carries no mobileid and no CommandUUID, and its Status is always Idle.
   */
  public static PlistDict makeIdleRequest() {
    PlistDict request = new PlistDict();
    request.put("Platform", "Android");
    request.put("UDID", MdmConfig.getProperty("device_id"));
    request.put("Status", "Idle");
    return request;
  }
}
