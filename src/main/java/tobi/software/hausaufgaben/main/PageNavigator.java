/*
 * Lets hosted pages switch the shown page and set the toolbar title.
 */
package tobi.software.hausaufgaben.main;

public interface PageNavigator
{
    void openPage(int id);
    void setToolbarTitle(String title);
}
