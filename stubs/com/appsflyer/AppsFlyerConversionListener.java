// Stand-in for the AppsFlyer attribution SDK (the service cannot be had here): told the install's
// conversion data.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);
}
