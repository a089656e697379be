package com.garsadex.vpn.client.service.resource;

import android.app.Activity;
import android.content.Context;

import com.garsadex.vpn.client.phone.resource.RcListBaseActivity;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * Web resources (type 0) and typed addresses, which open in the browser, and the resource search.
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
     * The global search: the keyword is looked for in the names of all the user's resources, and
     * what is found is shown in the searching screen (nothing found leaves it empty).
     */
    public static void search(Context context, String keyword) {
        if (keyword == null || keyword.trim().length() == 0) {
            return;
        }
        String key = keyword.trim().toLowerCase();
        FavoriteManager manager = FavoriteManager.getInstance();
        ArrayList found = new ArrayList();
        for (Object group : manager.getGroups()) {
            for (Object rc : manager.getGroupResources((String) ((Map) group).get("id"))) {
                String name = (String) ((Map) rc).get("name");
                if (name != null && name.toLowerCase().contains(key)) {
                    found.add(rc);
                }
            }
        }
        Log.d("resource", "search found " + found.size());
        if (context instanceof RcListBaseActivity) {
            ((RcListBaseActivity) context).showSearchResult(found);
        }
    }
}
