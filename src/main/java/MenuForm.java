/*
 * A titled Form that also carries an integer menu identifier.
 */
import javax.microedition.lcdui.Form;

public class MenuForm extends Form {
    int menuId;
    public MenuForm(String title, int menuId) {
        super(title);
        this.menuId = menuId;
    }
}
