/*
 * Full-screen canvas for one image fetch: while bytes arrive it draws a progress screen, then the
 * finished image, each frame composed in a fresh off-screen buffer and then copied to the screen.
 * The fetcher thread drives it through setProgress and setImage, which set the mode flags and
 * request a repaint. keyPressed passes the user's keys back to that same fetcher.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

final class ImageCanvas extends GameCanvas implements CommandListener
{
	ImageFetcher worker=null;
	
	Image image=null;
	boolean imageError=false;
	
	boolean downloading=false;	
	
	int downloadedSize =0;
	/**
	 * Total length passed in by the fetcher; -1 when the HTTP response gave no length, which paint
	 * shows as plain text with no bar.
	 */
	int imageSize =0;
	
    int framesDrawn=0;
	
	Image buffer =null;
	Graphics b =null;
	
	Font f=null;
    
    public ImageCanvas(MIDlet midlet,ImageFetcher worker)
	{
		super(false);
		
		this.worker=worker;
		
		try{
			setFullScreenMode(true);
		}catch(Exception e){
		
		}   
	}
 
	public final void keyPressed(int keyCode) {
            // Key 0 leaves for the results list and ends the fetch loop; key 5 clears waiting,
            // which releases the manual-refresh wait in the fetcher's run loop.
            if(keyCode==KEY_NUM0)
                 worker.returnToResults();
            if(keyCode==KEY_NUM5)
                    worker.waiting=false;
        }
	
	final void setProgress(int d,int s){
		downloadedSize=d;
		imageSize=s;
		downloading=true;
		repaint();	
	}
	
	final void setImage(Image image){
		this.image = image;
		imageError=false;	
		downloading=false;	
		repaint();	
				
	}
	
    public final void paint(Graphics g) {
         
         
        try{ 
    	 framesDrawn++;
    	  
    	//handle a downloading canvas
    	  if(downloading){
    		  buffer = Image.createImage(getWidth(),getHeight());
    		  b = buffer.getGraphics();
     	  
     	b.setColor(0,0,0);
 		b.fillRect(0,0,getWidth(),getHeight());
  				  
  				  String loadStr="Fetching..";
  				  
  				if(imageSize==-1)
  				{
                      b.setColor(255,255,0);
  					b.drawString(loadStr,0,0,0);
  					System.out.println("787");
  				}
  				else
  				try{
  					// An imageSize of 0 makes the division below throw; this catch prints it, and
  					// the black buffer with no bar is still copied out.
  					f =Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
  					  int width = getWidth();
  					  // Percent read. With 10000 total and 2500 read, the ratio is 25 and the bar
  					  // is a quarter of barWidth.
  					  int ratio =downloadedSize*100/imageSize;
                 
  					  //make bar up by 80% of screen
  					  int barWidth=( width-(width/5) );
  					  // With a screen 240 wide, barWidth is 192 and startX is 24, so the outline
  					  // is centred and a ratio of 25 fills 48 pixels of it.
  					  int bar=barWidth*ratio/100;
  					  int startX=( width-barWidth)/2;
  	   	    	  
  					  int startY=  getHeight()/2;
  					  
  					  b.setColor(255,0,0);
  					  b.fillRect(startX,startY, bar, 10);
  					  b.setColor(255,255,255);
  					  b.drawRect(startX,startY,barWidth, 10);
  					  
  					  // On a screen 320 high, startY is 160, infoStartY is 80 and the title is
  					  // drawn at y 60.
  					  int infoStartY=startY/2;
  					  
  					  int titleY=infoStartY-20;
  					  
  					  b.setColor(255, 255, 0);
                      b.setFont(f);
  					  
  					  // The fetcher's last progress call reports one byte fewer than it read, so
  					  // adding 1 shows the full count at end of stream.
  					  String loadedStr=(downloadedSize+1)+"/"+imageSize+" KB";
                   int loadedX =centerTextX(f,loadedStr);
                    b.drawString(loadedStr, loadedX, 5, 0);
                    
  					 
  					  String descrStr="Downloading...";
                  
  					  int descX=centerTextX(f,descrStr);
          
  					  b.drawString(descrStr,descX,titleY,0);
  					  
  					  // Because of that same offset, this holds on the final progress call when
  					  // the body matched the header length; the title row is blacked out and
  					  // "Rendering..." is written over it.
  					  if(imageSize==(downloadedSize+1))
  					  {
  						  String renderStr="Rendering...";
  						  int renderX =centerTextX(f,renderStr);
  						  b.setColor(0,0,0);
  						  b.fillRect(0,(titleY-2),getWidth(),(f.getHeight()+4));
                          b.setColor(255,255,0);
                          b.drawString(renderStr, renderX, titleY, 0);
  	   	    
  					  }
  				}catch(Exception e){e.printStackTrace();};
  				  
        		
  				  g.drawImage(buffer,0, 0, Graphics.TOP |Graphics.LEFT);
  				  buffer=null;
  				  System.gc();
            
                  
     	  
    	  }
    	  else if(imageError==false){
    		  
              buffer = Image.createImage(getWidth(),getHeight());
    	      b = buffer.getGraphics();
    	      b.setColor(0xFFFF00);
    	      b.drawString("Fetching...",0,0,0);
    	      b.drawImage(image, 0, 0,0);
    	      g.drawImage(buffer, 0, 0,0);
    	      buffer=null;
    	   
    	      System.gc();
    	   
    	  }
    	  else {
                   	        
    		  buffer = Image.createImage(getWidth(),getHeight());
    	      b = buffer.getGraphics();

              b.setColor(0xFFFF00);
              b.drawString("Couldn't load image",0,0,0);
              g.drawImage(buffer, 0, 0,0);
              buffer=null;
         
              System.gc();
    	           	  
    	  }
     	 image=null;
     	 System.gc();
     	   
    }catch(Exception e){
    	e.printStackTrace();
    }
    }

    private int centerTextX(Font f,String s){
    	int txtWidth = f.stringWidth(s);		  
        // On a screen 240 wide, a string 100 pixels wide starts at x 70.
        return getWidth()/2-txtWidth/2;
    }
    
	final public void commandAction(Command c, Displayable s) {
	}
    
}
