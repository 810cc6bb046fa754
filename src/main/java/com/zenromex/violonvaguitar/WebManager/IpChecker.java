package com.zenromex.violonvaguitar.WebManager;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * A Volley request to the IP-country service: iran for an address in Iran, outside for any other
 * country, failed when the service can't answer.
 */
public class IpChecker extends JsonObjectRequest {
    public static final String URL = "http://ipcheck.example/json";

    public IpChecker(IPCheckerListener listener) {
        super(Request.Method.GET, URL, null,
                response -> listener.onIpChecked(
                        "IR".equalsIgnoreCase(response.optString("countryCode")) ? IpStatus.iran : IpStatus.outside),
                error -> listener.onIpChecked(IpStatus.failed));
    }
}
