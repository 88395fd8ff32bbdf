/*
 * Shows a message chosen by mode with an exit command and displays itself on construction. In mode
 * 1 it also adds a Yes command that asks the connection manager to reconnect.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.Ticker;

/** Dialog that shows a message together with an exit option.
*/

public class InfoForm extends Form implements CommandListener
{
	private Command cmdDisconnect = new Command( Strings.instance.getString(Strings.EXIT_AND_DISCONNECT), Command.SCREEN, 100 );
	private Command cmdOk = new Command( Strings.instance.getString(Strings.YES), Command.SCREEN, 100 );
	
	public InfoForm(String text)
	{
		// A form built from text alone is the retry prompt of mode 1.
		this((byte)1,text);
	}
	
	/**
	* @param mode 1: ask to retry the connection, 2: show the application info,
	* 3: show the text itself, otherwise: report an unknown error
	*/
	public InfoForm( byte mode, String text )
	{
		// text becomes the form title in every mode; mode 3 also shows it as the body.
		super(text);
		
		String message=null;
		switch ( mode )
		{
			case 1:
				message=Strings.instance.getString(Strings.TRY_AGAIN);
				break;
			case 2:
				message="";
				break;
			case 3:
				message=text;
				break;
			default:
				message=Strings.instance.getString(Strings.UNKNOWN_ERROR);
				break;
		}
		
		if (mode==2)
		{
			// In mode 2 the title is removed and text scrolls in a ticker instead; the connection
			// is reset and the body is the BUY_FULL_VERSION string followed by the MIDlet-Info-URL
			// property.
			setTitle(null);
			setTicker(new Ticker(text));
			IMLoader.getConnectionManager().getConnection().reset();
			message="";
			String info = IMLoader.getInstance().getAppPropertyOrDefault("MIDlet-Info-URL");
			message+=Strings.instance.getString(Strings.BUY_FULL_VERSION)+info;
			
		}
		
		append( message );
		addCommand(cmdDisconnect);
		
		if (mode==1) addCommand( cmdOk );
		setCommandListener(this);
		IMLoader.showScreen(this);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if(c== cmdDisconnect)
		{
			IMLoader.getInstance().exitApp(true);
		}
		else if (c== cmdOk)
		{
			IMLoader.getConnectionManager().reconnect();
		}
	}
	
}
