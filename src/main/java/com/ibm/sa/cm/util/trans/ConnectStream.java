package com.ibm.sa.cm.util.trans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;

public class ConnectStream extends Thread
{
    public String exp = null;
    public Socket soc=null;
    private URLConnection url=null;
    public InputStream in=null;
    public OutputStream out=null;
    private boolean getin = false;
    private boolean getout = false;

    public ConnectStream(Socket soc,boolean getin,boolean getout)
    {
        this.soc=soc;
        this.getin=getin;
        this.getout=getout;
    }

    public ConnectStream(URLConnection url,boolean getin,boolean getout)
    {
        this.url=url;
        this.getin=getin;
        this.getout=getout;
    }

    public void run()
    {
        Throwable loop=null;
        try{
            if(soc!=null){
                if(getin)
                    in=soc.getInputStream();
                else
                if(getout)
                    out=soc.getOutputStream();
            }else
                if(url!=null){
                    if(getin)
                        in=url.getInputStream();
                    else
                    if(getout)
                        out=url.getOutputStream();

            }
        } catch (IOException io) {
            loop = io;
            exp="IOException";
        } catch (Exception e) {
            loop = e;
            exp="Exception";
        } catch (Throwable t) {
            loop = t;
            exp="Throwable";
        } finally {
                if(loop!=null && exp!=null)
                    exp=exp+":"+loop.getMessage();
                if(exp!=null && exp.trim().length()>0){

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
        IOUtil.close(url);
        url = null;
    }
}
