/*
 * Rows of the homework list; getItemType tells them apart, 0 meaning homework.
 */
package tobi.software.hausaufgaben.hausaufgaben;

public interface ListItem extends Comparable {
    int getItemType();
}
