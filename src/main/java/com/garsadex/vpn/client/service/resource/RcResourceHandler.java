package com.garsadex.vpn.client.service.resource;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Map;

/**
 * Web resources (type 0), typed addresses and searches: all open in the browser.
 */
public class RcResourceHandler extends BaseResource {

    @Override
    public boolean isSupported(Map resource) {
        return false;
    }

    /**
     * Opens the resource's "host"; a host without a scheme gets the resource's service (http or
     * https) as its scheme.
     */
    @Override
    public VisitResult visit(Context context, Map resource) {
        String url = (String) resource.get("host");
        if (url == null || url.trim().length() == 0) {
            return VisitResult.failure;
        }
        url = url.trim();
        Object svc = resource.get("svc");
        if (url.indexOf("://") < 0 && svc != null) {
            url = svc.toString().toLowerCase() + "://" + url;
        }
        Log.d("resource", "visit web resource.");
        handleInput(context, url);
        return VisitResult.success;
    }

    /**
     * The notice shown after login is a web resource of its own.
     */
    public void showNotice(Activity activity, Map notice) {
        visit(activity, notice);
    }

    /**
     * Opens a typed address; without a scheme it is taken as http.
     */
    public static void handleInput(Context context, String input) {
        if (input == null || input.trim().length() == 0) {
            return;
        }
        String url = input.trim();
        if (url.indexOf("://") < 0) {
            url = "http://" + url;
        }
        openUrl(context, url);
    }

    /**
     * Hands the keyword to a web search; an empty keyword does nothing, and a missing search app
     * is only logged.
     */
    public static void search(Context context, String keyword) {
        if (keyword == null || keyword.trim().length() == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, keyword.trim());
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("resource", "no web search for the keyword");
        }
    }
}
