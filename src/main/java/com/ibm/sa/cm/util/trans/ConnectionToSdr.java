/*
 * Opens the HTTP connection to the SDR server for one request, using entries of the header table
 * gathead to choose the URL and User-Agent. connect() POSTs to the configured server, or to a
 * redirect named in the header, with up to two attempts; connect(String) GETs a given download
 * URL. Both return true with urlc set on success, and on failure put a return code and details
 * into the reply table. close releases urlc.
 */
package com.ibm.sa.cm.util.trans;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.log.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class ConnectionToSdr {
    public URLConnection urlc;
    public Socket gatc;
    public InputStream gatin;
    public Hashtable gathead;
    /**
     * Receives RetCode and Details on failure; when null, a failure shows only in the false return
     * value.
     */
    private Hashtable reply;

    private String version;  //version info sent from the client workstation

    public ConnectionToSdr(Socket gatc,InputStream gatin,Hashtable gathead,Hashtable reply)
    {
        this.gatc=gatc;
        this.gatin=gatin;
        this.gathead=gathead;
        this.reply=reply;
    }

    public String getUrl(String defaultUrl)
    {
        try
        {
            if(gathead!=null)
            {
                // A RedirectUrl entry overrides the default unless blank, e.g. "  " yields
                // defaultUrl; a Hashtable holds no null values, and a non-String value falls to
                // the catch and also yields the default.
                if(gathead.containsKey("RedirectUrl")==true)
                {
                    String rd =(String)(gathead.get("RedirectUrl"));
                    Log.debug("Redirected Url "+ rd);
                    if (rd.trim().length()>0)
                        return rd;
                    else
                        return defaultUrl;
                }
            }
            return defaultUrl;
         }
         catch(Exception e)
         {
             Log.debug("ConnectionToSdr:getUrl ",e);
             return defaultUrl;
         }
    }

    /**
     * Returns nothing: it copies the Version header into the version field, and without that key
     * the field keeps its earlier value, null at first.
     */
    public void getVersion()
    {
        try
        {
            if(gathead!=null)
            {
                if(gathead.containsKey("Version")==true)
                    this.version =(String)(gathead.get("Version"));
            }
            Log.debug("Version "+ this.version);
        }
        catch(Exception e)
        {
            Log.debug("ConnectionToSdr:getVersion ",e);
        }
    }



    public boolean connect()
    {
        boolean ret=false;
        String urlString = null;
        URL url = null;
        String error = "No SDR server configured";
        try
        {

            // This setting is static, so it turns off redirect following for every
            // HttpURLConnection in the JVM, not just this one.
            HttpURLConnection.setFollowRedirects(false);

            // At most two attempts; the server is re-read from CMConf each pass, and a success
            // breaks out early.
            for(int count =0; count < 2; count++)
            {

                String sdrServer = CMConf.getSdrServer();

                if(sdrServer == null)
                {
                    // On the first pass this keeps the initial "No SDR server configured" error;
                    // on the second it keeps the first attempt's failure message.
                    break;
                }

                Log.debug("==> Attempting connection to URL = " + sdrServer);

                // Cleared before each attempt so that a success leaves it null; a failure sets it
                // again from the exception.
                error = null;
                try
                {
                    // A redirect from the header replaces the configured server on both attempts.
                    urlString=getUrl(sdrServer);

                    getVersion();

                    url = new URL(urlString);
                    // The configured timeout is multiplied by 1000 before being passed, e.g. 30
                    // becomes 30000.
                    urlc = IOUtil.openURLConnection( url,
                                    CMConf.SDRCONNECTTIMEOUT*1000,
                                    "POST",
                                    this.version); // version passed to this function


                    Log.debug("==> Successfully connected to URL = " + sdrServer);

                    break;
                }
                catch (Exception e)
                {

                    if (e != null)
                        error = e.getMessage();
                    Log.debug("==> Failed connecting to URL = " + sdrServer );
                    Log.error("ConnectToSdr:failed in connect():"+ urlString, e);
                }
            }
            // A non-null error means no attempt succeeded; throwing it routes it into the catch
            // that fills the reply.
            if (error != null)
                throw new Exception (error);
            ret=true;
        }
        catch(Throwable e)
        {
            if (reply!=null)
            {
                // Failures of this POST path report RETCODE56 with a "SDR Connection Problem"
                // prefix on the details.
                reply.put("RetCode",CMDefConf.RETCODE56);
                if(e!=null)
                    reply.put("Details","SDR Connection Problem : "+e.getMessage());
           }
       }
       return ret;
    }

    public boolean connect(String urlString)
    {
        boolean ret=false;
        String error = null;
        try
        {
            // A null or blank URL fails at once and reports RETCODE5000 with this fixed message.
            if(urlString == null || (urlString.trim()).equals(""))
                throw(new Exception(" Download site not available. Retry later."));

             HttpURLConnection.setFollowRedirects(false);

             getVersion();

             try
             {
                urlc = IOUtil.openURLConnection(new URL(urlString),
                                    CMConf.SDRCONNECTTIMEOUT*1000,
                                    "GET",
                                    this.version);
             }
             catch (Exception e)
             {
                if (e != null)
                    error = e.getMessage();

                Log.error("ConnectToSdr:connect():"+ urlString, e);
             }
             if (error != null)
                 throw new Exception (error);


            ret=true;
        }
        catch(Throwable e)
        {
            if (reply!=null)
            {
                // Unlike connect(), the details carry the bare exception message with no prefix.
                reply.put("RetCode",CMDefConf.RETCODE5000);
                if(e!=null)
                    reply.put("Details",e.getMessage());
           }
       }
       return ret;
    }

    public void close()
    {
        IOUtil.close(urlc);
        urlc=null;
    }
}
