/*
 * Runs as a thread that opens either a plain socket to a host and port or a prepared HTTP(S)
 * connection to a URL, depending on which constructor built it. The result is left in public
 * fields: soc or urlConnection on success, or exp with the failure kind and message, in which case
 * both handles are closed and cleared. setVersion must be called before start for its value to
 * become the User-Agent. Only secure URLs are actually connected here; plain HTTP ones are only
 * configured.
 */
package com.ibm.sa.cm.util.trans;

import javax.net.ssl.HttpsURLConnection;
import com.ibm.sa.cm.util.log.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class Connect extends Thread
{
    /**
     * Defaults to true; only the URL constructor sets it false, which sends run into the URL
     * branch.
     */
    boolean issoc= true;
    String host;
    int port;
    /**
     * Null after a successful run; on failure holds the exception kind, a colon and the exception
     * message, e.g. "ConnectException:" followed by that message.
     */
    public String exp = null;
    public Socket soc=null;
    private URL url;
    private String requesttype="POST";
    private String version;
    public URLConnection urlConnection=null;
    private boolean issecure;

    public Connect(String host,int port)
    {
        this.host = host;
        this.port = port;
        issoc = true;
    }

    private boolean isSecure(String surl)
    {
        return surl.toLowerCase().startsWith("https:");
    }

    public Connect(URL url, String requesttype)
    {
        this.url = url;
        this.requesttype=requesttype;
        issoc = false;

        Log.debug("Request method.."+requesttype);
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void run()
    {
        Throwable cause=null;
        try
        {
            if (issoc && host!=null)
                soc = new Socket(host,port);
            else
            if (url!=null)
            {
                issecure = isSecure(url.toString());

                urlConnection = url.openConnection();
                // The custom socket factory is installed only when EnvUtils does not report Java
                // 1.1 and the URL is https; the cast relies on an https URL yielding an
                // HttpsURLConnection.
                if (!EnvUtils.isJavaVersion(EnvUtils.JAVA_1_1))
                {
                    if ( issecure )
                        ((HttpsURLConnection)urlConnection).setSSLSocketFactory( EnvUtils.getSdrSocketFactory() );
                }
                urlConnection.setDoInput(true);
                // Only the exact string "POST" enables output; any other method leaves the
                // connection read-only.
                if (requesttype.equals("POST"))
                    urlConnection.setDoOutput(true);
                else
                    urlConnection.setDoOutput(false);
                urlConnection.setUseCaches(false);
                urlConnection.setDefaultUseCaches(false);
                urlConnection.setAllowUserInteraction(false);
                ((HttpURLConnection)urlConnection).setRequestMethod(requesttype);
                urlConnection.setRequestProperty("Connection","close");
                urlConnection.setRequestProperty("Content-type", "application/octet-stream");

                // A null or blank version falls back to a fixed agent string; the field itself is
                // overwritten, so later reads see the fallback.
                if (version==null || version.trim().length() <= 0)
                {
                    version = "pSeries SA";
                }

                urlConnection.setRequestProperty("User-Agent", version);
                urlConnection.setRequestProperty("X-XML-Character-Encoding", "UTF8");
                urlConnection.setRequestProperty("X-XML-Document-Name", "sessionless-sdr-request-v2");

                // Proxy credentials are applied after every header is set and before any connect.
                ProxyUtil.authenticate(urlConnection);

                // Plain HTTP connections stay unconnected here; URLConnection connects them
                // implicitly when a stream is first requested.
                if (issecure)
                    open();
            }
        } catch (ConnectException ce) {
            // The catches run from most specific upward: ConnectException extends SocketException,
            // which extends IOException, so reordering them would not compile.
            cause = ce;
            exp="ConnectException";
        } catch (SocketException se) {
            cause = se;
            exp="SocketException";
        } catch (UnknownHostException uhe) {
            cause = uhe;
            exp="UnknownHostException";
        } catch (IOException io) {
            cause = io;
            exp="IOException";
        } catch (Exception e) {
            cause = e;
            exp="Exception";
        } catch (Throwable t) {
            cause = t;
            exp="Throwable";
        } finally {
            // The message is appended only when an exception was caught, turning e.g.
            // "IOException" into "IOException:" plus the message.
            if(cause!=null && exp!=null)
                exp=exp+":"+cause.getMessage();
            if(exp!=null && exp.trim().length()>0)
            {
                // A failed run therefore leaves both urlConnection and soc null, so exp is the
                // only result a caller sees.
                close();
                if(soc!=null)
                {
                    try
                    {
                        soc.close();
                        soc = null;
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        }
    }

    public void close()
    {
        IOUtil.close(urlConnection);
        urlConnection=null;
    }

    public void open()
    throws Exception
    {
        // Does nothing when no URL connection was created, as in socket mode.
        if(urlConnection!=null)
        ((HttpURLConnection)urlConnection).connect();
    }
}
