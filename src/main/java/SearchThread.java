import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Fetches one page of results, builds the results list and handles its commands.
 */
public final class SearchThread extends Thread implements CommandListener{
	protected   MobileCameo app;
	private  String query;
	private  HttpConnection connection;
	private Command backCommand,selectCommand;
	private Command nextCommand;
	private int page;
	/**
	 * run calls fetchResults only once, because running is cleared after the first pass.
	 */
	boolean running=true;
    String hasAds="";
    
 
	public SearchThread(MobileCameo app,String query,int page) {
		this.app=app;
		this.query=query;
		this.page=page;
		
		backCommand=new Command("Back",Command.BACK,0);
		selectCommand =new Command("Select Item",Command.ITEM,1);
		nextCommand =new Command("Next Page>",Command.SCREEN,1);
	}

	final void collectGarbage() {
		System.gc();
	}
	
	private void stopRunning(){
		collectGarbage();
		running=false;
	}
	

	/**
	 * Closing the connection from the UI thread makes a blocked read in fetchResults throw, which
	 * ends the fetch. The search is marked stopped first, so the woken fetch sees it cancelled.
	 */
	public final void cancel(){
		running=false;
		try {
			if(connection!=null)
				connection.close();
			stopRunning();
		} catch (IOException e) {
			stopRunning();
		}
	}
	
	public final void run() {
		while(running){
			try{	
				fetchResults();
			} catch(Exception e){
				try {
					if(connection!=null)
						connection.close();
					e.printStackTrace();
					stopRunning();
				} catch (IOException ignore) {
					stopRunning();
				}
			}
			running=false;
			}
	}
	

	/**
	 * The first line is "count:category". Each later line is either an advert line holding the
	 * marker, with the title between \0 and \1 and the URL after \1, or a camera line of
	 * url\0coordinate\1refresh\2title.
	 */
	private void fetchResults() throws IOException
	{
		int hasNextPage=0;
		
		// rowLinks is replaced on every page. Its keys are list positions as strings, so they match
		// resultsList indexes.
		app.rowLinks=new Hashtable();
		hasAds="";
		
		InputStream is=null;	
		HttpConnection conn=null;
		int rowIndex=0;
		
   //Generate task url
		String encodedQuery = UrlEncoder.encode(query);
		System.out.println("passed:"+encodedQuery);
		
		//get the platform
		String platformString="";
		try{
			platformString=System.getProperty("microedition.platform");
		}catch(Exception e){ System.out.println("na");};
		if(platformString==null)
		 platformString="na";
		String encodedPlatformString = UrlEncoder.encode(platformString);
		//send request to servlet + platform
	
		try {   
	
			// The server's address comes from the MobileCameo-Server property of the JAD when it has one.
			String server=app.getAppProperty("MobileCameo-Server");
			if(server==null)
				server="http://203.0.113.10:20006";
			String sendreq = server+"/servlet/MobileCameoServ?q="+encodedQuery+"&p="+page+"&s=n&mobile="+encodedPlatformString;
										
			try {
				conn = (HttpConnection)Connector.open(sendreq);
				// cancel closes this field, so it holds the running connection.
				connection=conn;
				is=conn.openInputStream();
			 } catch(Exception e3){
				Form maintenanceForm =new Form("Server Maintenance");
				maintenanceForm.append("The server is currently undergoing maintenance"+
									" and will be up shortly\n"+e3);
				maintenanceForm.addCommand(backCommand);
				maintenanceForm.setCommandListener(this);
				
				try{
					is.close();
				}catch(Exception ignore){};
				
				// A cancelled search shows no screen of its own.
				if(running)
					Display.getDisplay(app).setCurrent(maintenanceForm);
				return;
			}
			
			conn.getLength();
			String strNumResults="";
			String categoryStr="";
	   
			int ch;
			
			String strLine="";
			boolean firstLineFound=false;
			
			
			
			while ((ch = is.read()) != -1) {       
	     
				is.available();
			
				char currentChar = (char)ch;
	     
				if((currentChar == '\n') && firstLineFound==false){
					firstLineFound = true;
					
				    // A next page exists when the count is greater than page*10. For example, 25
				    // results give pages 1 and 2 a next page, and 20 results give only page 1.
				    strNumResults = strLine.substring(0,strLine.indexOf(":"));
				    
				    //more results than the pages shown so far (10 per page)
				    if(Integer.parseInt(strNumResults)>page*10)
				     hasNextPage=1;
				    
				    categoryStr   = strLine.substring(strLine.indexOf(":")+1,strLine.length());
					strLine="";
				    					

				    String title=strNumResults+" results for \""+categoryStr+"\"";
					// The list is created only when the first line ends.
					app.resultsList= new List(title,Choice.IMPLICIT);
					app.resultsList.setFitPolicy(Choice.TEXT_WRAP_ON);
					
					}
				 else if(currentChar == '\n'){
				    String delim0="\0";
				    String delim1="\1";
				    String delim2="\2";
					//GET INFO
		            if(strLine.indexOf("iADVERTi")!=-1)
				    {
					 String adTitle=strLine.substring(strLine.indexOf(delim0)+1,strLine.indexOf(delim1));
					              
	                 String adURL=strLine.substring(strLine.indexOf(delim1)+1,strLine.length());
					
	                 app.resultsList.append(adTitle,null);	                  
	                 //List the place url
	            	 app.rowLinks.put(rowIndex+"",adURL);
	                 hasAds="yes";
	            	 rowIndex++;      
	            	 strLine="";
				    	
				  }else{
				       String cameoURL=strLine.substring(0,strLine.indexOf(delim0));
				  	   String coordinate=strLine.substring(strLine.indexOf(delim0)+1,strLine.indexOf(delim1));
				  	   String REFRESHSECS=strLine.substring(strLine.indexOf(delim1)+1,strLine.indexOf(delim2));
				       String cameoTitle=strLine.substring(strLine.indexOf(delim2)+1,strLine.length());
				             
				       //refresh period given as a number of seconds
				       if(REFRESHSECS.indexOf("m")==-1 && REFRESHSECS.indexOf("?")==-1){
				       	try{
				  	   		Integer.parseInt(REFRESHSECS);
				       	}catch(Exception rex){
				       	   	   //means the value is not set as a number
				       		   }
				       }
				              
				        //List the camera title
				        //List the place url
						app.resultsList.append(cameoTitle+"\n(UTC):"+coordinate
								+", Refresh:"+REFRESHSECS
													,null);
				        // Stored as "refresh|url". Selection splits it at the first '|'.
				        app.rowLinks.put(rowIndex+"",REFRESHSECS+"|"+cameoURL);
				           
				    	strLine="";
				    	rowIndex++;
				    	}
				       			   
					}
				    else{
	     	
				    strLine = strLine +currentChar;}   
				}   
			
		   } 
			 catch(Exception e2)
				 {
				 e2.printStackTrace();
				 // A broken answer ends the fetch here, so neither a partial nor an earlier list is shown.
				 throw e2;
				 }
			
			finally {
				if(is!=null)
					is.close();
				if(conn!=null)
					conn.close();
	            }
			 app.resultsList.addCommand(backCommand);
			 if(hasNextPage!=0)
				 app.resultsList.addCommand(nextCommand);
			 app.resultsList.addCommand(selectCommand);
			 app.resultsList.setCommandListener(this);
		   
			 // Each row gets a small font. Devices that refuse setFont are ignored per row.
			 for(int i=0;i<app.resultsList.size();i++){
				 try{
					 app.resultsList.setFont(i,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				  }catch(Exception re){
					 
				  }
			}
			 if(running)
				 Display.getDisplay(app).setCurrent(app.resultsList);
		
	 
	 try{
	 is.close();
	 }catch(Exception ignore){};
	 
	 stopRunning();
	 
	 
     }
	
	
	
	public final void commandAction(Command com, Displayable d) {
		System.out.println("command:"+com.getCommandType()+":"+com.getLabel()+":"+com.toString()+":"+com.getClass());
		
		if(com==selectCommand){
				String ref = (String)app.rowLinks.get(app.resultsList.getSelectedIndex()+"")	;
				//if an advert
			 
				if(app.resultsList.getSelectedIndex()==(app.resultsList.size()-1)&&(hasAds.length()>1)){
					  try{
				    	  app.platformRequest(ref);
					  }catch(Exception e){
						  Alert alert = new Alert("Error");
						  alert.setString("Browser could not be loaded.");
						  Display.getDisplay(app).setCurrent(alert);
						  
						  return;
					  }

				}else{
						// The refresh falls back to 60 seconds when the field is not a number.
						int REFRESHSECS=60;
						String refreshStr=ref.substring(0,ref.indexOf("|"));
						try{
							REFRESHSECS=Integer.parseInt(refreshStr);
						}catch(Exception e5){
							}
						
						String cameoURL = ref.substring(ref.indexOf("|")+1,ref.length());
	              
					System.out.println("FETCH:"+cameoURL);  
					
					// The selected index is passed along so that going back reselects the same
					// row.
					ImageFetcher worker = new ImageFetcher(this,cameoURL,REFRESHSECS,app.resultsList.getSelectedIndex());
					worker.start();
	  			
				} 
			
			
		}
		//back to the search form
		else if(com==backCommand)
		{
			System.out.println("back");
			Display.getDisplay(app).setCurrent(app.searchForm);
			stopRunning();
		}
		else if(com==nextCommand)
		{
			Display.getDisplay(app).setCurrent(app.searchingForm);
			page++;
			System.out.println("next worker:"+query+",p:"+page);
			// The next page runs in a new thread with the same query, and this one stops.
			app.searchThread=new SearchThread(app, query, page);
			app.searchThread.start();
			stopRunning();
		}
		}

		
	
}
