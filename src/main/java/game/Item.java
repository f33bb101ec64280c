/*
 * Plain record of an id, name buffer, level, race and gender.
 */
package game;

final class Item
{

    Item()
    {
        name = new StringBuffer();
    }

    int id;
    StringBuffer name;
    short level;
    byte race;
    byte gender;
}
