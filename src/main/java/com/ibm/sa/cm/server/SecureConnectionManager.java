package com.ibm.sa.cm.server;

import com.ibm.net.ssl.SSLContext;
import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.EnvUtils;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

    /**
     * This class is responsible for starting up the secure version of CM
     *
     */
    public class SecureConnectionManager extends ConnectionManager{

        /**
         * Constructor : CM server gets initialized as in ConnectionManager, <br>
         * with a secure listening socket at the specified port <br>
         * <br>
         * @see com.ibm.sa.cm.server.ConnectionManager
         * @param the port number
         */
        public SecureConnectionManager(int port)throws Exception{
            super(port);
        }


        /**
         * Method to initialize the secure server socket
         * @param the port number
         * @exception Exception
         */
        public void createServerSocket(int port)throws Exception{
        // This runs from the ConnectionManager constructor, before the body of the
        // SecureConnectionManager constructor.
        Log.message("SecureConnectionManager completing initialization.Please wait...");

        Log.message("Loading Configuration ..");

        // Waits with no timeout, once a second, until a keystore path is set.
        while(CMDefConf.KEYSTORE==null){Log.message(".");Thread.sleep(1000);}

        Log.message("Creating secure server socket...");

            if(!EnvUtils.isJsseAvailable()){
                throw new Exception("IBM JSSE Provider not available");
            }

            SSLServerSocketFactory factory=null;

            // Before Java 1.4, the IBM SSLContext loads a PKCS#12 store. From 1.4 on, the store is
            // read as JKS, so the keystore format depends on the Java version.
            if(!(EnvUtils.isJavaVersion(EnvUtils.JAVA_1_4))){

                //Get ssl context
                Log.message("Get SSL context...");
                SSLContext ctx=null;

                //attempt to get ssl context
                ctx=SSLContext.getInstance("SSL","IBMJSSE");

                if(ctx==null){
                    throw new Exception("SSLContext not available");
                }

                Log.message("Adding key store...");
                //add the key store and key store passwords
                ctx.init("PKCS#12",CMDefConf.KEYSTORE,CMDefConf.KEYSTOREPW);

                //get the server socket factory
                factory=ctx.getServerSocketFactory();

            }else{
                //Get ssl context
                Log.message("Get SSL context...");

                javax.net.ssl.SSLContext ctx=javax.net.ssl.SSLContext.getInstance("SSL","IBMJSSE");
                if(ctx==null){
                    throw new Exception("SSLContext not available");
                }
                Log.message("Adding key store...");

                KeyStore savedStore=KeyStore.getInstance("JKS");

                // KEYSTOREPW opens the store and KEYPW unlocks the private key. The same store
                // also serves as the trust store below.
                savedStore.load(new FileInputStream(CMDefConf.KEYSTORE),CMDefConf.KEYSTOREPW.toCharArray());

                KeyManagerFactory kmf=null;
                kmf=KeyManagerFactory.getInstance("IbmX509");

                if(kmf==null){
                    throw new Exception("KeyStore not available");
                }

                kmf.init(savedStore,CMDefConf.KEYPW.toCharArray());

                TrustManagerFactory tmf=TrustManagerFactory.getInstance("IbmX509");
                tmf.init(savedStore);

                ctx.init(kmf.getKeyManagers(),tmf.getTrustManagers(),null);

                factory=ctx.getServerSocketFactory();
            }

            if(factory==null){
                throw new Exception("Cannot create ServerSocketFactory");
            }

            SSLServerSocket socket=(SSLServerSocket)getServerSocket(factory,port);
            // Client certificates are not requested, and the socket handshakes in server mode.
            socket.setNeedClientAuth(false);
    
            socket.setEnableSessionCreation(true);

            socket.setUseClientMode(false);

            ssoc=socket;

            int finalport=ssoc.getLocalPort();

        Log.message("Listening on secure port "+finalport);
        }
        
        /**
         * Method to get host from -Dcmhost=value and
         * create server socket with it
         * @see com.ibm.sa.cm.server.ConnectionManager
         */
        private Object getServerSocket(ServerSocketFactory factory,int port)throws Exception{

            // This uses the same binding rules as ConnectionManager.getServerSocket: a backlog of
            // 50 on cmhost, otherwise all interfaces.
            try{
                String cmhost=(String)System.getProperties().get("cmhost");
                if(cmhost!=null && cmhost.trim().length()>0){
                    return(factory.createServerSocket(port,50,InetAddress.getByName(cmhost.trim())));
                }
            }catch(Throwable t){
            	Log.debug("SecureConnectionManager:getServerSocket",t);
            	throw new Exception("Cannot listen on cmhost : "+t);
            }

            return(factory.createServerSocket(port));
        }
    }
