/*
 * A header row in the homework list that sorts among Homework items: compareTo casts its argument
 * to ListItem and delegates to compareWith, and the type given at construction is both what
 * getItemType reports and what decides the header's place.
 */
package tobi.software.hausaufgaben.hausaufgaben;

public class HeaderItem implements com.brandongogetap.stickyheaders.exposed.StickyHeader, Comparable, ListItem {

    String title;
    int type;

    public HeaderItem(String title, int type){
        this.title = title;
        this.type = type;
    }

    public int compareWith(ListItem other) {
        int order = -1;
        // the header of type 1 always comes first; other headers go below the open homework
        if (this.type != 1) {
            if (other instanceof Homework) {
                if (!((Homework) other).isSticky()) {
                    order = 1;
                }
            }else{
                // Against any item that is not Homework, including another header, a header whose
                // type is not 1 returns 1.
                order = 1;
            }
        }
        return order;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(Object another) {
        return this.compareWith((ListItem) another);
    }

    @Override
    public int getItemType() {
        return this.type;
    }

}
