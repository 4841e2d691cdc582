/*
 * Fetches one stream from an already opened socket or URL connection on its own thread, leaving it
 * in the public in or out field, or a failure description in exp. When both flags are set only the
 * input stream is fetched. Input from a TLS socket is relayed through a pipe so that its
 * available() reflects received bytes. A caught failure closes and clears the URL connection and
 * the socket.
 */
package com.ibm.sa.cm.util.trans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.URLConnection;

import javax.net.ssl.SSLSocket;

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
        Throwable cause=null;
        try{
            // The socket takes precedence; the URL connection is used only when no socket was
            // given.
            if(soc!=null){
                if(getin)
                    in=(soc instanceof SSLSocket)?pipe(soc.getInputStream()):soc.getInputStream();
                else
                if(getout)
                    out=soc.getOutputStream();
            }else
                if(url!=null){
                    // For a URL connection not yet connected, getInputStream or getOutputStream
                    // performs the connect, so connection errors surface here and land in exp.
                    if(getin)
                        in=url.getInputStream();
                    else
                    if(getout)
                        out=url.getOutputStream();

            }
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
                if(cause!=null && exp!=null)
                    exp=exp+":"+cause.getMessage();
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

    /**
     * A TLS stream counts in available() only what it has decrypted: a thread
     * copies it into a pipe, whose available() counts what has arrived.
     */
    private static InputStream pipe(final InputStream tls) throws IOException
    {
        // The pipe buffers up to 65536 bytes; when the reader falls behind, the copier blocks in
        // write, so memory stays bounded.
        final PipedOutputStream out=new PipedOutputStream();
        InputStream piped=new PipedInputStream(out,65536);
        new Thread(){
            public void run(){
                byte[] b=new byte[16384];
                int n;
                try{
                    // read returns -1 at end of stream, ending the loop; an IOException from
                    // either side also ends it silently.
                    while((n=tls.read(b))>0)
                        out.write(b,0,n);
                }catch(IOException e){
                }finally{
                    // Closing the writer lets the reader see end of stream once the buffer drains,
                    // instead of blocking.
                    try{out.close();}catch(IOException e){}
                }
            }
        }.start();
        return piped;
    }

    public void close()
    {
        IOUtil.close(url);
        url = null;
    }
}
