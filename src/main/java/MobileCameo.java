/*
 * MIDlet that builds the app's screens and routes their commands: a main menu leading to a search
 * form or an options form, and a searching form shown while a SearchThread fetches results.
 * startApp creates every screen and command and shows the menu; commandAction then moves between
 * screens and starts or cancels a SearchThread. resultsList, rowLinks, searchForm, searchingForm
 * and refreshChoice are shared with SearchThread and ImageFetcher.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MobileCameo extends MIDlet implements CommandListener{
	
	protected Display display;
	protected Form searchForm;
	protected Form searchingForm;
	protected SearchThread searchThread;
	
	private Command exitCommand;
	private Command searchCommand;
	private Command cancelCommand;
	private Command backCommand;
	
	protected TextField queryField;
	
	protected List resultsList=null;
	protected List mainMenu=null;
	/**
	 * Index 0 is Auto and 1 is Manual; ImageFetcher waits for key 5 while 1 is selected.
	 */
	ChoiceGroup refreshChoice;
	Form optionsForm;
	protected Hashtable rowLinks;
	
	String version="v1.1";
	
	public MobileCameo() {

		
	}

	public final void startApp() {
	
		
		display=Display.getDisplay(this);
		
		exitCommand=new Command("Exit",Command.EXIT,0);
		searchCommand=new Command("Search",Command.SCREEN,0);
		cancelCommand=new Command("Cancel",Command.CANCEL,0);
		// Back serves both the options form and the search form, and leads to the main menu.
		backCommand=new Command("Back",Command.CANCEL,0);
		String refreshChoiceStr[] = {"Auto","Manual"};
		optionsForm=new Form("Options");
		refreshChoice = new ChoiceGroup("Image Refreshing",Choice.EXCLUSIVE,refreshChoiceStr,null);
		optionsForm.append(refreshChoice);
		
		optionsForm.addCommand(backCommand);
		optionsForm.setCommandListener(this);
		
		searchingForm=new Form("Searching...");
		searchingForm.addCommand(cancelCommand);
		searchingForm.setCommandListener(this);
		
		
		//init main menu
		String mainMenuStr[] ={"Search","Options"};
		mainMenu= new List("Main Menu",Choice.IMPLICIT,mainMenuStr,null);
		mainMenu.addCommand(exitCommand);
		mainMenu.setCommandListener(this);
		display.setCurrent(mainMenu);
	} 

	public final void pauseApp() {
	}

	public final void destroyApp(boolean t) {
	}

	public final void commandAction(Command com, Displayable d) {
		
		System.out.println("command:"+com.getCommandType());
		// Exit is tested first, since the main menu carries it and the branch below would
		// otherwise take it.
		if(com==exitCommand){
			notifyDestroyed();
		}
		// Any other command that arrives while the main menu is showing counts as a menu selection.
		// The implicit List fires its select command here: index 0 opens search and every other
		// index opens options.
		else if(Display.getDisplay(this).getCurrent()==mainMenu){
				
			//search		
			if(mainMenu.getSelectedIndex()==0){ 
				
				System.out.println(refreshChoice.getSelectedIndex());
				
				// A new form is built on each visit, so the query field starts empty.
				searchForm=new Form("MobileCameo "+version);
				queryField=new TextField("Enter a place:","",100,0);
				searchForm.append(queryField);
				
				
				searchForm.addCommand(backCommand);
				searchForm.addCommand(searchCommand);
				
				searchForm.setCommandListener(this);
				display.setCurrent(searchForm);
				
			}
			//options
			else {
					Display.getDisplay(this).setCurrent(optionsForm);
				}
		
		}
		
		
		else if(com==searchCommand){
			display.setCurrent(searchingForm);
			searchThread=new SearchThread(this,queryField.getString(),1);
			searchThread.start();
		}
		else if(com==cancelCommand){
			// Cancel appears only on the searching form; it returns to the search form and closes
			// the running search's connection.
			display.setCurrent(searchForm);
			if(searchThread!=null)
				searchThread.cancel();
		}
		else if(com==backCommand){
			display.setCurrent(mainMenu);
		}
		
		
	}
}
