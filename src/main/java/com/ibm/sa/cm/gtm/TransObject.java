package com.ibm.sa.cm.gtm;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.IOUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is the parent object for Transaction processors
 *
 */
public abstract class TransObject {

	/**
	 * Reference to the client object.
	 */
	protected Socket client;
	
	/**
	 * Reference to the input stream coming from client.
	 */	
	protected InputStream in;
	
	/**
	 * Reference to the header object retrieved from the ClientHandler
	 */	
	protected Hashtable header;

	/**
	 * Constructor -- stores the client socket, input stream and header
	 * @param client Socket Object<br>in InputStream<br>header Hashtable
	 */
	public TransObject(Socket client,InputStream in,Hashtable header){
		// Stores the references only; the socket is closed later by replyToClient, so each
		// instance can send one reply.
		this.client=client;
		this.in=in;
		this.header=header;
	}

	/**
	 * Abstract method to be implemented by the child object.
	 * @exception Exception
	 */
	protected abstract void execute() throws Exception; 

	/**
	 * Method to send acknowledgement back to client
	 * @param Hashtable
	 * @exception Exception
	 */
	protected void replyToClient(Hashtable data)throws Exception{

		// The socket is always closed in the finally block, even when nothing was sent. Any
		// Throwable, Errors included, is rethrown as a plain Exception carrying only its
		// toString(), so the original stack trace is lost.
		try{

      Log.debug("In  TransObject.. replyToClient");

			String retCode=null;
			String details=null;

			// With a null client or null data, no reply is written, but the socket is still closed
			// below.
			if( client!=null &&
					data!=null){

		    if(data.containsKey("RetCode") && data.get("RetCode")!=null){
						retCode=(String)data.get("RetCode");
				}
		    if(data.containsKey("Details") && data.get("Details")!=null){
						details=(String)data.get("Details");
				}

		    // A missing or null RetCode or Details is sent as an empty string, so getXml never
		    // receives null.
		    if(retCode==null){
						retCode="";
				}
		    if(details==null){
						details="";
				}

				// The timeout is passed in milliseconds; a GATEWAYREADTIMEOUT of 60 becomes 60000.
				sendHeader(IOUtil.getOutputStream(client,null,false,true,CMConf.GATEWAYREADTIMEOUT*1000) ,retCode,details);
			}
	
		}catch(Throwable th){
				throw new Exception(th.toString());
		}finally{
				try{
        if(client!=null)client.close();}
        catch (Exception e){}
		}
	}

	/**
	 * Method to send acknowledgement back to client for configuration
	 * @param Hashtable,String,String
	 * @exception Exception
	 */
	protected void replyToClient(Hashtable data,String sacmCfg,String dialerCfg)throws Exception{

		try{
	
      Log.debug("In  TransObject.. replyToClient");
	
			String retCode=null;
			String details=null;
	
			if( client!=null &&
					data!=null){
	
			    if(data.containsKey("RetCode") && data.get("RetCode")!=null){
							retCode=(String)data.get("RetCode");
					}
			    if(data.containsKey("Details") && data.get("Details")!=null){
							details=(String)data.get("Details");
					}
	
			    if(retCode==null){
							retCode="";
					}
			    if(details==null){
							details="";
					}
                // Both config strings become "" rather than null. This makes sendHeader always
                // take the getCfgXml branch for this overload, even when no config was given.
                if(dialerCfg==null){
				    dialerCfg="";
				}
                if(sacmCfg==null){
                    sacmCfg="";
                }
				sendHeader(IOUtil.getOutputStream(client,null,false,true,CMConf.GATEWAYREADTIMEOUT*1000) ,retCode,details,sacmCfg,dialerCfg);
			}

		}catch(Throwable th){
				throw new Exception(th.toString());
		}finally{
				try{
        if(client!=null)client.close();}
        catch (Exception e){}
		}
	}

	/**
	 * Method to build an attribute string (key="value" pairs) from the given table.
	 * Values are XML escaped; keys starting with "[" are skipped.
	 * @param Hashtable
	 * @return String
	 */
	protected String getCfg(Hashtable data){
        // Builds one " key=\"value\"" entry per pair, each with a leading space. For example,
        // {ip="a<b"} gives ` ip="a&lt;b"`. Pair order follows Hashtable enumeration, not insertion
        // order. A non-String value is sent as "", and a non-String key drops its pair.
        String cfg="";
        try{
            Enumeration keys=data.keys();
            while(keys.hasMoreElements()){
                try{
                    String key=(String)keys.nextElement();
                    String val=null;
                    try{
                        val=(String)data.get(key);
                        // "&" must be escaped first; otherwise the "&" of the entities added below
                        // would be escaped again, turning "&lt;" into "&amp;lt;".
                        val=repChars(val,"&","&amp;");
                        val=repChars(val,">","&gt;");
                        val=repChars(val,"<","&lt;");
                        val=repChars(val,"'","&apos;");
                        val=repChars(val,"\"","&quot;");
                    }catch(Exception ex){
                    }
                    if(val==null){
                        val="";
                    }
                    // Keys starting with "[" after trimming are left out of the attribute string
                    // but are still escaped above.
                    if(!key.trim().startsWith("[")){
                        cfg=cfg+" "+key+"=\""+val+"\"";
                    }
                }catch(Exception ex){
                }
            }
        }catch(Exception ex){
        }
        if(cfg==null){
            cfg="";
        }
        return(cfg);
    }
	
	/**
	 * Method to send acknowledgement back to client
	 * @param OutputStream,String,String
	 * @exception Exception
	 */
	private void sendHeader(OutputStream oos,String retCode, String details)throws Exception{
    sendHeader(oos,retCode,details,null,null);
  }

  /**
   * Writes an HTTP/1.0 status line, the headers and a blank line, then the XML body. Strings are
   * encoded with the platform default charset.
   */
  private void sendHeader(OutputStream oos,String retCode, String details,String sacmCfg,String dialerCfg)throws Exception{

        String msg;

        //HttpStatus line
        msg="HTTP/1.0 200 OK\r\n";
        oos.write(msg.getBytes());
        oos.flush();

        //character encoding
        msg="x-xml-character-encoding:UTF8\r\n";
        oos.write(msg.getBytes());
        oos.flush();

        //Allow Ranges
        msg="accept-ranges:bytes\r\n";
        oos.write(msg.getBytes());
        oos.flush();

        //Content Type
        msg="Content-Type:application/octet-stream\r\n";
        oos.write(msg.getBytes());
        oos.flush();

        //Language
        msg="Content-Language:en\r\n";
        oos.write(msg.getBytes());
        oos.flush();

        //new line
        msg="\r\n";
        oos.write(msg.getBytes());
        oos.flush();

        //send the actual xml
        if(sacmCfg==null && dialerCfg==null){
            oos.write(IOUtil.getXml(details,retCode).getBytes());
        }else{
    			oos.write(IOUtil.getCfgXml(details,retCode,sacmCfg,dialerCfg).getBytes());
        }
        oos.flush();
        // Every reply holds the caller for 500 ms before replyToClient closes the socket.
        Thread.sleep(500);
	}

	/**
	 * Method to parse input xml	
	 * @param BufferedReader,String,Hashtable
	 * @exception Exception
	 */
    protected void parseTransaction(BufferedReader br,String endTag,Hashtable data)throws Exception{

        //read until the end tag is reached
        String line;
        // Reads lines until one contains "</endTag>". Each other line is expected as
        // "<key>value</key>". A parsed pair is stored only when the next line is read, or after
        // the loop ends. Duplicate keys overwrite earlier ones. The null checks matter because
        // Hashtable.put rejects null.
        String key=null;
        String val=null;
        //use the input stream passed to us
        while((line=IOUtil.readLine(in,br))!=null){

            line=line.trim();

            Log.debug("From Client..2.."+line);

            // The end-tag test comes before parsing, so a pair on the same line as the end tag is
            // dropped. For example, "<a>1</a></req>" stores nothing for a.
            if(line.indexOf("</"+endTag+">")>=0){
                break;
            }else{
                //save in hashtable for further processing
                if(key!=null && val!=null){
                    data.put(key,val);
                }

                key=null;
                val=null;
                //get key
                key=getKey(line);
                //get value
                val=getVal(line);

                if(key!=null)key=key.trim();

                if(val!=null){
                    // Entities are decoded after trimming. A line with a key but no value is
                    // stored with "".
                    val=remXml(val.trim()).trim();
                }else{
                    val="";
                }
            }
        }

        //save in hashtable for further processing
        if(key!=null && val!=null){
            data.put(key,val);
        }
    }

	/**
	* Internal helper methods
	*/	
    private String getKey(String line){
        try{
            int f=line.indexOf("</");
            int l=line.lastIndexOf(">");
            if(f>0 && l>0 && l>f+2){
                return(line.substring(f+2,l));
            }
        }catch(Exception ex){
            Log.debug("TransObject:getKey",ex);
        }
        return(null);
    }
	
    private String getVal(String line){
        try{
            int f=line.indexOf(">");
            int l=line.indexOf("</");
            if(f>0 && l>0 && l>f+1){
                return(line.substring(f+1,l));
            }
        }catch(Exception ex){
            Log.debug("TransObject:getVal",ex);
        }
        return(null);
    }

    private String remXml(String s){
        try{
            //look for ampersand
            int p1=s.indexOf("&");
            //look for semi-colon
            int p2=s.indexOf(";");
            // Decoding is skipped unless both "&" and ";" appear somewhere in the string.
            if(p1<0 || p2<0)
                return(s);
            //note that this is only for special characters
            s=repChars(s,"&gt;",'>');
            s=repChars(s,"&lt;",'<');
            s=repChars(s,"&apos;",'\'');
            s=repChars(s,"&quot;",'"');
            // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
            s=repChars(s,"&amp;",'&');
        }catch(Exception ex){
            Log.debug("TransObject:getVal",ex);
        }
        return(s);
    }

    private String repChars(String s,String pat,char c){
        int end=-1;

        // The search resumes one position after the inserted character, so that character is never
        // rescanned.
        while((end=s.indexOf(pat,end+1))>=0){
            try{
                s=s.substring(0,end)+c+(s.length()>pat.length()?s.substring(end+pat.length()):"");
            }catch(Exception ex){
            }
        }
        return(s);
    }

    private String repChars(String s,String pat,String rep){
        int start=0;
        int end=-1;

        try{
            // The search resumes pat.length() past the match, which is inside or after the
            // inserted text. The calls in getCfg rely on no replacement containing its pattern
            // after its first character.
            while((end=s.indexOf(pat,start))>=0){
                try{
                    start=end+pat.length();
                    s=s.substring(0,end)+rep+(s.length()>pat.length()?s.substring(start):"");
                }catch(Exception ex){
                }
            }
        }catch(Exception ex){
        }
        return(s);
    }
}
