/*
 * Builds a new DefaultHttpClient on every call, with connect and read timeouts. The override
 * property is read each time a client is built, so changing it affects only clients made
 * afterwards. When the property is set, the client's own route planner is wrapped rather than
 * replaced, so hosts outside the list keep their normal routing.
 */
package com.baidu.pcs;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.net.URI;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the HTTP client of every cloud request. When the system property gallery.cloud.server
 * holds a base URL (scheme://host:port), requests to the cloud hosts go to that server instead.
 */
public class HttpClientFactory {
    private static final String TAG = "HttpClientFactory";

    public static final String SERVER_PROPERTY = "gallery.cloud.server";

    /**
     * Each name is compared case-insensitively with the whole target host name; a subdomain does
     * not match.
     */
    private static final String[] CLOUD_HOSTS = {
            "cloudpic.example", "gallery-api.example", "pcs.baidu.com" };

    /**
     * 30000 ms, applied to both connecting and waiting for data.
     */
    private static final int TIMEOUT = 30 * 1000;

    public static HttpClient makeHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        DefaultHttpClient client = new DefaultHttpClient(params);

        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && server.length() > 0) {
            // URI.create throws IllegalArgumentException on a malformed value, and that exception
            // escapes makeHttpClient. A URL without a port gives -1, which HttpHost treats as the
            // scheme's default port.
            URI uri = URI.create(server);
            final HttpHost serverHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
            // Captured before being replaced so that non-matching hosts still get the default
            // route.
            final HttpRoutePlanner planner = client.getRoutePlanner();
            client.setRoutePlanner(new HttpRoutePlanner() {
                @Override
                public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context)
                        throws HttpException {
                    for (String host : CLOUD_HOSTS) {
                        if (host.equalsIgnoreCase(target.getHostName())) {
                            CloudDebugger.d(TAG, target.getHostName() + " -> " + serverHost);
                            // The route is direct, so any proxy the default planner would have
                            // chosen is skipped for these hosts.
                            return new HttpRoute(serverHost);
                        }
                    }
                    return planner.determineRoute(target, request, context);
                }
            });
        }
        return client;
    }
}
