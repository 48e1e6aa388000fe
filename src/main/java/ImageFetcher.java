/*
 * Repeatedly downloads one camera image over HTTP, decodes it, fits it to the screen and hands it
 * to an ImageCanvas, which the constructor creates and shows before the thread starts. Each round
 * of run calls loadImage, which uses downloadBytes and scaleImage and leaves its result in the
 * image field. A null there replaces the canvas with an error form and ends the loop. Between
 * rounds the thread sleeps secsToRefresh seconds in Auto mode, or in Manual mode polls until key 5
 * clears waiting. The UI thread ends it through returnToResults, which clears running and
 * imageCanvas, both read by this thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class ImageFetcher extends Thread implements CommandListener
{
	SearchThread searchThread;
	String url;
	int  secsToRefresh;
	int rowIndex;
	
	/**
	 * Cleared by returnToResults and by the error path in run; both the loop and the manual wait
	 * stop on it.
	 */
	boolean running=true;
	
	ImageCanvas imageCanvas;
	Command cancelCommand;
	
	/**
	 * Cleared by key 5 on the canvas and set again by run before each manual wait.
	 */
	boolean waiting=true;
	/**
	 * Counts calls to loadImage; downloadBytes reports progress only while it is 1.
	 */
	int attempts=0;
	
	//vars used when fetching image
	ByteArrayOutputStream cameoOutput=null;
	Image image=null;
	Graphics g= null;
	byte[] cameoB=null;
	Image bufferImg=null;
	
	public ImageFetcher(SearchThread searchThread,String url,int secsToRefresh,int rowIndex)
	{
		this.searchThread=searchThread;
		this.url=url;
		this.secsToRefresh=secsToRefresh;
		this.rowIndex=rowIndex;
		cancelCommand=new Command("Cancel",Command.SCREEN,0);
		
		imageCanvas = new ImageCanvas(searchThread.app,this);
		
		Display.getDisplay(searchThread.app).setCurrent(imageCanvas);		
		
		
	}
	
	public final void run()
	{ 
		while(running)
		{
			try{
				 loadImage();
			}catch(Exception e){
			
		}	
			// After key 0 this fetch shows nothing more.
			if(!running)
				break;
			
			// loadImage clears image once the download returns, so a failed download or decode
			// leaves it null here; a later failure in rotating or scaling keeps the unscaled
			// decoded image.
			if(image==null)
			{
				imageCanvas=null;
				
				running=false;
				searchThread.collectGarbage();
				System.gc();
				
				Form errorForm = new Form("Error 4");
				errorForm.append("There was an error when trying to fetch the image." +
								" Either the camera is down or the image encoding is not supported.");
				// The form's Cancel command returns to the results list through commandAction.
				errorForm.setCommandListener(this);
				errorForm.addCommand(cancelCommand);
				Display.getDisplay(searchThread.app).setCurrent(errorForm);
			}
			else
				imageCanvas.setImage(image);
	           

			System.gc();

			//if manual selected then wait until user pressed 5, or key 0 or an error ends the fetch. Else by timer
			if(searchThread.app.refreshChoice.getSelectedIndex()==1){
			// Setting waiting back to true keeps a press of 5 during the download from skipping
			// this wait; index 1 of refreshChoice is Manual.
			if(waiting==false)
				waiting=true;
			while(waiting&&running)
				try{
					Thread.sleep(50);
				}catch(Exception ignore){};
			}
			else 
			{
				System.out.println("Waiting "+secsToRefresh*1000);
                try{
                // A value of 60 sleeps 60000 ms; a returnToResults during the sleep ends the loop
                // when it wakes.
                Thread.sleep(secsToRefresh*1000);
                }catch(Exception f){}     
			}
		} 
		}
	
	/**
	 * Resizes by drawing the whole source through a 1x1 clip for each target pixel, offset so that
	 * source pixel (iw,ih) lands at (j,i). When h2 is -1 the aspect is kept: 320x240 scaled to
	 * width 160 gives height 120.
	 */
	private Image scaleImage(Image img,int w2,int h2)
    {
        int w = img.getWidth();
        int h = img.getHeight();

        //if h2=-1 => height follows the aspect ratio of the width
        if(h2==-1)
            h2=((w2*h)/ w);
        
        // bufferImg and g are fields, so the returned image also stays in bufferImg until the next
        // call.
        bufferImg = Image.createImage(w2, h2);
        
        
        g =bufferImg.getGraphics();
        
        for(int i=0;i<h2;i++){
            for(int j=0;j<w2;j++){
                 g.setClip(j,i,1,1);//sets clipping for scaling
                // Scaling from 320 to 160 wide, target column 10 takes source column 20, drawn at
                // x -10 so only that pixel falls inside the clip; each target pixel costs one full
                // drawImage.
                int iw=(j*w)/w2;
                int ih=(i*h)/h2;
               g.drawImage(img,j-iw,i-ih,Graphics.TOP | Graphics.LEFT);
            }
        }
        
        return bufferImg;
    }
    
	final public void commandAction(Command c, Displayable s) {
		if(c==cancelCommand){
			returnToResults();			
		}
	}
	
	private void loadImage() throws java.io.IOException{
		
		attempts++;
		
		System.gc();
		try{
				cameoB = downloadBytes(url);
				System.out.println("got img");
				
				image=null;
				System.gc();
			
				image = Image.createImage(cameoB,0,cameoB.length); 
				System.out.println("made img");

				cameoOutput=null;
				 cameoB =null;
				 System.gc();	
				
				// The size comes from whatever screen is current, normally this fetcher's
				// full-screen canvas.
				int dispW=Display.getDisplay(searchThread.app).getCurrent().getWidth();
          int dispH=Display.getDisplay(searchThread.app).getCurrent().getHeight();
		
			   int imgW=image.getWidth();
        int imgH=image.getHeight();
       
        System.out.println(dispW+","+dispH+" "+imgW+","+imgH);
        
        // A portrait screen showing a landscape image gets the image turned 90 degrees first; both
        // paths then stretch to exactly dispW by dispH, because h2 is never -1 here.
        if(dispW<dispH&&imgW>imgH)
        {
              System.out.println("Spinning..");
            image = scaleImage(Image.createImage(image,0,0,imgW,imgH,Sprite.TRANS_ROT90),dispW,dispH);
            System.out.println("spin");
        }
	    else
	      {
	      	image = scaleImage(image,dispW,dispH);
	          System.out.println(" no spin");
	          
	      }
		}catch(Exception e){
			e.printStackTrace();
		}
	
}
	private byte[] downloadBytes(String imgURL) {
        if (imgURL == null) {
            return null;
        }

        InputStream cameoIS        = null;
        HttpConnection cameoConnect    = null;

      
        try {
            //connect to server
            cameoConnect    = (HttpConnection)Connector.open(imgURL);
            cameoIS        = cameoConnect.openInputStream();
         } 
        catch(IOException iox)
        {
            System.err.println("Can't get stream: imgURL=" + imgURL+" :"+ iox);  
            try {
                cameoConnect.close();
            } catch (Exception e) {
            }
            return null;
        } 
    
        
        // -1 when the response has no length, which the canvas shows without a bar.
        int imageNumBytes = (int)cameoConnect.getLength();
     
       System.out.println("getting img");
       
       byte[] chunk = new byte[1024];
       cameoOutput=new ByteArrayOutputStream(chunk.length);
       int totalBytesRead=0;
       int bytesRead;
    
       while(true)
       {
           try {
        	   bytesRead= cameoIS.read(chunk);
               
        	   totalBytesRead += bytesRead;
        		
        	   // Progress is drawn only on the first attempt, so timed refreshes keep showing the
        	   // last image, and only while the canvas is shown.
        	   if(attempts==1&&imageCanvas!=null)
        		   imageCanvas.setProgress(totalBytesRead,imageNumBytes);

        	   if(bytesRead == -1)
        		   break;
        	   
        	        cameoOutput.write(chunk, 0, bytesRead);
               }
           catch(IOException iox) 
              {
            	  System.err.println("Can't get image data: imgURL=" + imgURL+" :"+ iox);  
            	  try {
            		  cameoIS.close();
            		  cameoConnect.close();
            	  } catch (Exception e) {
            	  }
            	  // A read failure returns null, which loadImage turns into a null image and run
            	  // turns into the error form.
            	  return null;
              }
               }     
       
       System.out.println("getting img 2");
       
       try {
           cameoConnect.close();
       } catch (Exception e) {
       	
       }
       try {
           cameoIS.close();
       } catch (Exception e) {
       	//ignore
       }
       try {
           cameoOutput.close();
       } catch (Exception e) {
       	//ignore
          }
       return cameoOutput.toByteArray();
    }

	/**
	 * Runs on the UI thread from key 0 and the Cancel command. Clearing running ends run at its
	 * next check, after loadImage or a wait; clearing imageCanvas stops progress updates from a
	 * download still under way. rowIndex reselects the row that started this fetch.
	 */
	final void returnToResults(){
		Display.getDisplay(searchThread.app).setCurrent(searchThread.app.resultsList);
		searchThread.app.resultsList.setSelectedIndex(rowIndex,true);
		imageCanvas=null;
		running=false;
		searchThread.collectGarbage();
		System.gc();
	}
}
