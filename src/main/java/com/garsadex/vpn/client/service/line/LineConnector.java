package com.garsadex.vpn.client.service.line;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Finds the line to the gateway address the user typed (host[:port], with or without scheme):
 * it is tried over HTTPS; when that fails, over HTTP, whose redirect to an https address is
 * followed. The listener hears the https address that answered or a failure code, unless the
 * selection was cancelled.
 */
public class LineConnector
{
    private static final String TAG = "LineConnector";
    private static final int TIMEOUT = 10000;

    private LineSelectListener listener = null;
    private volatile boolean cancelled = false;

    public LineConnector init()
    {
        cancelled = false;
        return this;
    }

    public void setListener(LineSelectListener listener)
    {
        this.listener = listener;
    }

    public void cancel()
    {
        cancelled = true;
    }

    /** Runs on the caller's thread. */
    public void selectLine(String address)
    {
        String addr = address == null ? "" : address.trim();
        int scheme = addr.indexOf("://");
        String hostPort = scheme >= 0 ? addr.substring(scheme + 3) : addr;
        int slash = hostPort.indexOf('/');
        if (slash >= 0)
            hostPort = hostPort.substring(0, slash);
        String host = hostPort;
        int port = 443;
        int colon = hostPort.lastIndexOf(':');
        try
        {
            if (colon >= 0)
            {
                host = hostPort.substring(0, colon);
                port = Integer.parseInt(hostPort.substring(colon + 1));
            }
            if (host.isEmpty() || port <= 0 || port > 65535)
            {
                finish(null, -1);
                return;
            }
            InetAddress.getByName(host);
        }
        catch (NumberFormatException e)
        {
            finish(null, -1);
            return;
        }
        catch (UnknownHostException e)
        {
            Log.w(TAG, "unknown host: " + host);
            finish(null, -3);
            return;
        }

        String line = "https://" + host + ":" + port;
        if (probe(line) != null)
        {
            finish(line, 0);
            return;
        }
        String location = probe("http://" + host + ":" + (colon >= 0 ? port : 80));
        if (location != null && location.startsWith("https://"))
        {
            URI uri = URI.create(location);
            finish("https://" + uri.getHost() + ":" + (uri.getPort() > 0 ? uri.getPort() : 443), 0);
            return;
        }
        finish(null, -2);
    }

    /**
     * GETs url/ without following redirects: the redirect's Location, or url itself for any other
     * answer; null when nothing answers.
     */
    private String probe(String url)
    {
        if (cancelled)
            return null;
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "/").openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setInstanceFollowRedirects(false);
            try
            {
                int status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                return (status / 100 == 3 && location != null) ? location : url;
            }
            finally
            {
                conn.disconnect();
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "no answer from " + url + ": " + e);
            return null;
        }
    }

    private void finish(String line, int code)
    {
        if (cancelled || listener == null)
            return;
        if (line != null)
            listener.onSelectLineSuccess(line);
        else
            listener.onSelectLineFailed(code);
    }
}
