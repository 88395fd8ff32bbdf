/*
 * Lists three help topics and opens a form with the matching body text when one is selected. The
 * titles and bodies arrays follow the same order as the list rows, so the selected index picks
 * both. One back command is shared by the list and each topic form: from a topic it returns to the
 * list, and from the list it returns to the contact manager.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class HelpMenu extends List
    implements CommandListener {

  private Command backCommand = new Command(Strings.instance.getString(
      64), Command.BACK, 1);

  private static final String[] titles ={Strings.instance.getString(89),
      Strings.instance.getString(90), Strings.instance.getString(91)};

  private static final String[] bodies ={Strings.instance.getString(92),
      Strings.instance.getString(93),
      Strings.instance.getString(94)
  };

  public HelpMenu() {
    super(Strings.instance.getString(37), List.IMPLICIT);

    this.append(Strings.instance.getString(89), null);
    this.append(Strings.instance.getString(90), null);
    this.append(Strings.instance.getString(91), null);

    this.addCommand(backCommand);
    this.setCommandListener(this);

    IMLoader.showScreen(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == List.SELECT_COMMAND) {
      int index = this.getSelectedIndex();
      // With no row selected, nothing is opened.
      if (index < 0) {
        return;

      }
      new HelpTopicForm(titles[index],
          bodies[index]);

    }
    else if (c == backCommand) {
      IMLoader.showScreen(IMLoader.getContactManager());
      // When not connected, the main screen is started after the contact manager is shown.
      if (!IMLoader.getConnectionManager().connected) {
        IMLoader.getInstance().startMainScreen();
      }
    }
  }

  class HelpTopicForm extends Form
      implements CommandListener {

    public HelpTopicForm(String title, String body) {
      super(title);

      this.append(body);

      this.addCommand(backCommand);
      this.setCommandListener(this);
      IMLoader.showScreen(this);
    }

    public void commandAction(Command c, Displayable d) {
      if (c == backCommand) {
        IMLoader.showScreen(HelpMenu.this);
      }
    }

  }

}
